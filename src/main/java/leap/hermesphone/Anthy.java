/*
 * Prepares a native conversion engine once per process and exposes its convert, predict and
 * version calls as Java strings. ready() must succeed first: it unpacks the dictionary and config
 * assets into the app files directory, copies and loads two shared libraries, then calls
 * nativeInit. The result is cached in static flags so later calls return at once. convert and
 * predict return empty arrays until ready has succeeded, and split the native reply, which
 * separates candidates with NUL characters, into an array.
 */
package leap.hermesphone;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public final class Anthy {

    private static final String TAG = "hermesphone";
    private static final String SO  = "hermesanthy";

    /**
     * Shared process-wide state: tried is set before any work starts, so a failed setup is never
     * retried in this process; failure holds the reason shown by problem() and version().
     */
    private static boolean tried = false;
    private static boolean usable = false;
    private static String  failure = "";

    /**
     * Synchronized so concurrent first callers run setup once; every later call returns the cached
     * usable flag.
     */
    public static synchronized boolean ready(Context ctx) {
        if (tried) return usable;
        tried = true;
        try {
            unpackDictionary(ctx);
            loadLibrary(ctx);
            usable = nativeInit() == 0;
            if (!usable) failure = "anthy_init returned non-zero";
        } catch (Throwable t) {
            usable = false;
            failure = String.valueOf(t.getMessage());
            Log.w(TAG, "anthy unavailable: " + t);
        }
        Log.i(TAG, "anthy ready=" + usable
                + (usable ? "" : " (" + failure + ")"));
        return usable;
    }

    /**
     * Libraries are loaded by absolute path from files/lib, and libanthy.so is loaded before
     * libhermesanthy.so.
     */
    private static void loadLibrary(Context ctx) throws Exception {
        File libDir = new File(ctx.getFilesDir(), "lib");
        if (!libDir.isDirectory() && !libDir.mkdirs()) {
            throw new IllegalStateException("cannot create " + libDir);
        }
        File anthySo = new File(libDir, "libanthy.so");
        // A copy that is missing or under 1000 bytes is rewritten from assets; any larger existing
        // file is reused as is.
        if (!anthySo.isFile() || anthySo.length() < 1000) {
            copyAsset(ctx, "libanthy.so", anthySo, false);
        }
        System.load(anthySo.getAbsolutePath());
        File hermesSo = new File(libDir, "libhermesanthy.so");
        if (!hermesSo.isFile() || hermesSo.length() < 1000) {
            // The asset name has no lib prefix, but it is written out as libhermesanthy.so.
            copyAsset(ctx, "hermesanthy.so", hermesSo, false);
        }
        System.load(hermesSo.getAbsolutePath());
    }

    public static String problem() { return failure; }

    /**
     * Setup is skipped only when the dictionary exceeds 17,000,000 bytes and the marker file
     * exists.
     */
    private static void unpackDictionary(Context ctx) throws Exception {
        File filesDir = ctx.getFilesDir();
        File dic = new File(filesDir, "anthy.dic");
        File ok  = new File(filesDir, "anthy.dic.ok");
        if (dic.isFile() && ok.isFile() && dic.length() > 17000000) return;

        copyAsset(ctx, "anthy.dic.gz", dic, true);
        copyAsset(ctx, "anthy-conf", new File(filesDir, "anthy-conf"), false);

        File words = new File(filesDir, "words");
        // An empty words file is created if absent; a failure to create it is ignored.
        if (!words.isFile()) {
            try { words.createNewFile(); } catch (Throwable ignore) {}
        }

        // The marker is written last, so a copy cut short leaves no marker and the next run
        // unpacks again.
        new FileOutputStream(ok, false).close();
    }

    /**
     * Overwrites dest completely; with gunzip true the asset is decompressed while copying.
     */
    private static void copyAsset(Context ctx, String asset, File dest,
                                  boolean gunzip) throws Exception {
        InputStream in = ctx.getAssets().open(asset);
        if (gunzip) in = new GZIPInputStream(in);
        FileOutputStream out = new FileOutputStream(dest, false);
        try {
            byte[] buf = new byte[65536];
            // Copying stops at the first read that returns zero or less, which includes end of
            // stream.
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
        } finally {
            try { in.close(); } catch (Throwable ignore) {}
            try { out.close(); } catch (Throwable ignore) {}
        }
    }

    /**
     * An empty array is returned when setup did not succeed, when the input is null or empty, or
     * when the native call throws.
     */
    public static String[] convert(String yomi) {
        if (!usable || yomi == null || yomi.length() == 0) {
            return new String[0];
        }
        try {
            return split(nativeConvert(yomi));
        } catch (Throwable t) {
            Log.w(TAG, "convert failed: " + t);
            return new String[0];
        }
    }

    public static String[] predict(String yomi) {
        if (!usable || yomi == null || yomi.length() == 0) {
            return new String[0];
        }
        try {
            return split(nativePredict(yomi));
        } catch (Throwable t) {
            Log.w(TAG, "predict failed: " + t);
            return new String[0];
        }
    }

    /**
     * If the native call throws, the fixed text "anthy" is returned instead.
     */
    public static String version() {
        if (!usable) return "unavailable: " + failure;
        try {
            return nativeVersion();
        } catch (Throwable t) {
            return "anthy";
        }
    }

    /**
     * Empty segments are dropped and a tail with no closing NUL is kept; for example "a\0\0b"
     * gives ["a", "b"], and null or "" gives an empty array.
     */
    private static String[] split(String s) {
        ArrayList<String> out = new ArrayList<>();
        if (s == null || s.length() == 0) return new String[0];
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\0') {
                if (i > start) out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        if (s.length() > start) out.add(s.substring(start));
        return out.toArray(new String[out.size()]);
    }

    /**
     * These are resolved from the libraries loaded in loadLibrary, so calling them before ready
     * succeeds throws.
     */
    private static native int    nativeInit();
    private static native String nativeConvert(String yomi);
    private static native String nativePredict(String yomi);
    private static native String nativeVersion();
}
