/*
 * Implements Net.Pipe over plain HTTP: commands go out as one-line JSON POSTs to base/cmd on a
 * single sender thread, and events come in by polling base/events with a sequence cursor on a
 * separate poll thread. The base URL comes from hp_url.txt or a default, and credentials come from
 * SecretStore or a migrated hp_auth.txt, sent as a Basic Authorization header. Events and link
 * up/down changes are posted to the main looper, so the listener runs on the UI thread. start and
 * stop toggle wantOpen, which the loop checks on each pass; stop and reloadAuth reset the cursor
 * to -1.
 */
package leap.hermesphone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

final class HttpPipe implements Net.Pipe {

    /**
     * Timeouts in milliseconds; POLL_MS is the pause after each successful poll.
     */
    private static final int READ_TIMEOUT = 20000;
    private static final int CONNECT_TIMEOUT = 8000;
    private static final int POLL_MS = 250;
    private static final String DEFAULT_BASE =
            "https://relay.example/pipe";

    private final Net.Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Volatile because the poll and sender threads read these while other threads change them.
     */
    private volatile String base;
    private volatile String authHeader;
    private volatile boolean wantOpen;
    private volatile boolean tlsDowngraded;

    /**
     * -1 asks the server for events from the start; otherwise it holds the last "to" or "seq"
     * value. fails counts consecutive failed polls.
     */
    private long cursor = -1;
    private Thread pollThread;
    private int fails;

    /**
     * One thread sends every POST, so commands go out one at a time in the order send was called;
     * it is a daemon, so it does not keep the process alive.
     */
    private final ExecutorService poster = Executors.newSingleThreadExecutor(
            new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "httppipe-post");
            t.setDaemon(true);
            return t;
        }
    });

    HttpPipe(Context ctx, Net.Listener l) {
        String b = DEFAULT_BASE;
        try {
            File f = new File(ctx.getFilesDir(), "hp_url.txt");
            if (f.isFile()) {
                BufferedReader r = new BufferedReader(new InputStreamReader(
                        new FileInputStream(f), "UTF-8"));
                String line = r.readLine();
                r.close();
                if (line != null && line.trim().length() > 8) b = line.trim();
            }
        } catch (Exception ignore) {}
        this.base = b.endsWith("/") ? b.substring(0, b.length() - 1) : b;
        this.listener = l;

        loadAuth(ctx);
    }

    /**
     * SecretStore takes precedence; the legacy file is read only when the store returns null. It
     * is migrated and deleted only if it has a colon after the first character.
     */
    private void loadAuth(Context ctx) {
        String userpass = SecretStore.load(ctx);
        if (userpass == null) {
            try {
                File legacy = new File(ctx.getFilesDir(), "hp_auth.txt");
                if (legacy.isFile()) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(
                            new FileInputStream(legacy), "UTF-8"));
                    userpass = r.readLine();
                    r.close();
                    if (userpass != null && userpass.indexOf(':') > 0) {
                        userpass = userpass.trim();
                        SecretStore.save(ctx, userpass);
                        legacy.delete();
                    }
                }
            } catch (Exception ignore) {}
        }
        if (userpass != null && userpass.indexOf(':') > 0) {
            this.authHeader = basic(userpass.trim());
        }
    }

    /**
     * The header is cleared first, so if no credential is found afterwards, requests are sent
     * without one.
     */
    void reloadAuth(Context ctx) {
        this.authHeader = null;
        loadAuth(ctx);
        this.cursor = -1;
    }

    boolean hasAuth() {
        return authHeader != null;
    }

    /**
     * NO_WRAP keeps the header on one line; "u:p" gives "Basic dTpw".
     */
    private static String basic(String userpass) {
        try {
            return "Basic " + Base64.encodeToString(
                    userpass.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The header is read once into a local, so a concurrent reloadAuth cannot clear it between the
     * check and the use.
     */
    private void apply(HttpURLConnection c) {
        String h = authHeader;
        if (h != null) c.setRequestProperty("Authorization", h);
    }

    String base() { return base; }

    @Override
    public void start() {
        // wantOpen is set before the alive check, so a loop that is still running keeps going
        // instead of exiting.
        wantOpen = true;
        // At most one poll thread runs at a time; a new one replaces one whose loop has ended.
        if (pollThread != null && pollThread.isAlive()) return;
        pollThread = new Thread(new Runnable() {
            @Override public void run() { loop(); }
        }, "httppipe-poll");
        pollThread.setDaemon(true);
        pollThread.start();
    }

    /**
     * The poll thread is not interrupted; it exits after its current request or sleep, when it
     * next checks wantOpen.
     */
    @Override public void stop() {
        wantOpen = false;
        cursor = -1;
    }

    /**
     * The reply body is read and discarded. Any failure reports the link as down, naming the
     * exception class.
     */
    @Override public void send(JSONObject cmd) {
        final String body = cmd.toString() + "\n";
        poster.execute(new Runnable() { @Override public void run() {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(base + "/cmd").openConnection();
                // the streaming length must be the encoded byte count, not the char count
                byte[] payload = body.getBytes("UTF-8");
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(payload.length);
                c.setConnectTimeout(CONNECT_TIMEOUT);
                c.setReadTimeout(READ_TIMEOUT);
                c.setRequestProperty("Content-Type", "application/x-ndjson");
                apply(c);
                OutputStream os = c.getOutputStream();
                os.write(payload);
                os.flush();
                os.close();
                InputStream is = c.getInputStream();
                drain(is);
                is.close();
            } catch (Exception e) {
                postLink(false, e.getClass().getSimpleName());
            } finally {
                if (c != null) c.disconnect();
            }
        }});
    }

    /**
     * If building the JSON throws, the command is dropped without notice.
     */
    @Override public void send(String cmd) {
        try { send(new JSONObject().put("cmd", cmd)); } catch (Exception ignore) {}
    }

    @Override public void send(String cmd, String key, String value) {
        try { send(new JSONObject().put("cmd", cmd).put(key, value)); }
        catch (Exception ignore) {}
    }

    @Override public void send(String cmd, String key, int value) {
        try { send(new JSONObject().put("cmd", cmd).put(key, value)); }
        catch (Exception ignore) {}
    }

    /**
     * Backoff doubles while under 5000 ms: 400, 800, 1600, 3200, then 6400, where it stays.
     * Link-down is reported only on the first failure, and after the fifth failure in a row the
     * cursor resets to -1. The first success after any failure resets the count and backoff and
     * reports the link up.
     */
    private void loop() {
        int backoff = 400;
        while (wantOpen) {
            try {
                String body = get("/events?since=" + cursor);
                if (body == null) {
                    fails++;
                    if (fails == 1) postLink(false, "no reply");
                    if (fails > 4) cursor = -1;
                    sleep(backoff);
                    if (backoff < 5000) backoff *= 2;
                    continue;
                }
                if (fails > 0) {
                    fails = 0; backoff = 400;
                    postLink(true, "http");
                }
                cursor = dispatch(body);
                sleep(POLL_MS);
            } catch (Throwable t) {
                Log.w("httppipe", "poll: " + t);
                sleep(500);
            }
        }
    }

    /**
     * Returns null on 401 or 403, after reporting the link as down with a hint, or on any
     * exception. Other error statuses make getInputStream throw, so they also return null.
     */
    private String get(String path) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(base + path).openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout(CONNECT_TIMEOUT);
            c.setReadTimeout(READ_TIMEOUT);
            c.setRequestProperty("Accept", "application/json");
            apply(c);
            int code = c.getResponseCode();
            if (code == 401 || code == 403) {
                postLink(false, "auth " + code
                        + " -- F4 menu > credentials");
                drainQuietly(c.getErrorStream());
                return null;
            }
            InputStream is = new BufferedInputStream(c.getInputStream(), 16384);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096]; int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            is.close();
            return new String(bo.toByteArray(), "UTF-8");
        } catch (Exception e) {
            // A TLS-looking failure is only logged; the caller still receives null.
            if (base.startsWith("https://") && looksLikeTls(e)) {
                Log.w("httppipe", "TLS refused (" + e + ")");
            }
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * A text heuristic over the message and class name; a null message is checked as "null".
     */
    private static boolean looksLikeTls(Exception e) {
        String m = String.valueOf(e.getMessage()).toLowerCase();
        String nm = e.getClass().getName();
        return m.contains("ssl") || m.contains("certificate")
                || m.contains("trust") || m.contains("handshake")
                || m.contains("x509") || nm.contains("SSL")
                || nm.contains("Cert");
    }

    /**
     * A "reset" envelope sets the cursor to its seq without delivering events. Otherwise each
     * object in "events" is posted on its own and non-objects are skipped. The new cursor is "to"
     * if present, so {"events":[...],"to":42} makes the next poll use since=42. An unparsable body
     * keeps the cursor, so the same range is requested again.
     */
    private long dispatch(String body) {
        try {
            JSONObject env = new JSONObject(body);
            if ("reset".equals(env.optString("ev", ""))) {
                return env.optLong("seq", 0);
            }
            JSONArray events = env.optJSONArray("events");
            if (events != null) {
                for (int i = 0; i < events.length(); i++) {
                    final JSONObject ev = events.optJSONObject(i);
                    if (ev == null) continue;
                    main.post(new Runnable() {
                        @Override public void run() { listener.onEvent(ev); }
                    });
                }
            }
            return env.optLong("to", cursor);
        } catch (Exception e) {
            Log.w("httppipe", "bad body: " + body.substring(
                    0, Math.min(120, body.length())));
            return cursor;
        }
    }

    private void postLink(final boolean up, final String detail) {
        main.post(new Runnable() {
            @Override public void run() { listener.onLink(up, detail); }
        });
    }

    private static void drainQuietly(InputStream is) {
        if (is == null) return;
        try { drain(is); } catch (Exception ignore) {}
    }

    /**
     * Reads until the stream ends so the whole response is consumed.
     */
    private static void drain(InputStream is) throws Exception {
        byte[] buf = new byte[2048];
        while (is.read(buf) > 0) {}
    }

    /**
     * Restores the interrupt flag; the poll loop still continues, because it checks only wantOpen.
     */
    private static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
