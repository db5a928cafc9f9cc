/*
 * JNI glue between leap.hermesphone.Anthy and the Anthy library.
 * Results are one string with the candidates separated by U+0000.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <anthy/anthy.h>

static anthy_context_t ac;

/* UTF-16 result under construction. */
struct out { jchar *p; int n, cap; };

static void put(struct out *o, unsigned int c) {
    if (o->n == o->cap) {
        o->cap = o->cap ? o->cap * 2 : 256;
        o->p = realloc(o->p, o->cap * sizeof(jchar));
    }
    o->p[o->n++] = (jchar) c;
}

/* Appends UTF-8 text as UTF-16. */
static void put_utf8(struct out *o, const char *s) {
    const unsigned char *p = (const unsigned char *) s;
    while (*p) {
        unsigned int c = *p++;
        int extra = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
        if (extra) c &= 0x3F >> extra;
        while (extra-- > 0 && (*p & 0xC0) == 0x80) c = (c << 6) | (*p++ & 0x3F);
        if (c >= 0x10000) { c -= 0x10000; put(o, 0xD800 + (c >> 10)); put(o, 0xDC00 + (c & 0x3FF)); }
        else put(o, c);
    }
}

static jstring finish(JNIEnv *env, struct out *o) {
    jstring s = (*env)->NewString(env, o->p ? o->p : (jchar *) "", o->n);
    free(o->p);
    return s;
}

static char *reading(JNIEnv *env, jstring yomi) {
    const char *s = (*env)->GetStringUTFChars(env, yomi, NULL);
    char *copy = s ? strdup(s) : NULL;
    if (s) (*env)->ReleaseStringUTFChars(env, yomi, s);
    return copy;
}

/* The files dir: this library lives in files/lib/libhermesanthy.so. */
static int files_dir(char *dir, size_t n) {
    Dl_info info;
    if (!dladdr((void *) files_dir, &info) || !info.dli_fname) return -1;
    snprintf(dir, n, "%s", info.dli_fname);
    for (int i = 0; i < 2; i++) {
        char *slash = strrchr(dir, '/');
        if (!slash) return -1;
        *slash = 0;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_leap_hermesphone_Anthy_nativeInit(JNIEnv *env, jclass cls) {
    char dir[4096], path[4200];
    if (ac) return 0;
    if (files_dir(dir, sizeof dir)) return -1;
    snprintf(path, sizeof path, "%s/anthy-conf", dir);
    anthy_conf_override("CONFFILE", path);
    snprintf(path, sizeof path, "%s/anthy.dic", dir);
    anthy_conf_override("DIC_FILE", path);
    anthy_conf_override("HOME", dir);
    if (anthy_init() != 0) return -2;
    ac = anthy_create_context();
    if (!ac) return -3;
    anthy_context_set_encoding(ac, ANTHY_UTF8_ENCODING);
    return 0;
}

/* Candidate k of the whole reading joins candidate k of every segment (its last where it has fewer). */
JNIEXPORT jstring JNICALL Java_leap_hermesphone_Anthy_nativeConvert(JNIEnv *env, jclass cls, jstring yomi) {
    struct out o = {0};
    struct anthy_conv_stat cs;
    struct anthy_segment_stat ss;
    char buf[1024];
    char *r = reading(env, yomi);
    if (r && anthy_set_string(ac, r) == 0 && anthy_get_stat(ac, &cs) == 0) {
        int most = 0;
        for (int s = 0; s < cs.nr_segment; s++)
            if (anthy_get_segment_stat(ac, s, &ss) == 0 && ss.nr_candidate > most) most = ss.nr_candidate;
        for (int k = 0; k < most; k++) {
            if (k > 0) put(&o, 0);
            for (int s = 0; s < cs.nr_segment; s++) {
                anthy_get_segment_stat(ac, s, &ss);
                int c = k < ss.nr_candidate ? k : ss.nr_candidate - 1;
                if (anthy_get_segment(ac, s, c, buf, sizeof buf) >= 0) put_utf8(&o, buf);
            }
        }
    }
    free(r);
    return finish(env, &o);
}

JNIEXPORT jstring JNICALL Java_leap_hermesphone_Anthy_nativePredict(JNIEnv *env, jclass cls, jstring yomi) {
    struct out o = {0};
    struct anthy_prediction_stat ps;
    char buf[1024];
    char *r = reading(env, yomi);
    if (r && anthy_set_prediction_string(ac, r) == 0 && anthy_get_prediction_stat(ac, &ps) == 0) {
        for (int k = 0; k < ps.nr_prediction; k++) {
            if (k > 0) put(&o, 0);
            if (anthy_get_prediction(ac, k, buf, sizeof buf) >= 0) put_utf8(&o, buf);
        }
    }
    free(r);
    return finish(env, &o);
}

JNIEXPORT jstring JNICALL Java_leap_hermesphone_Anthy_nativeVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, anthy_get_version_string());
}
