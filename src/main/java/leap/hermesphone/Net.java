/*
 * Keeps one TCP connection to host:port on a daemon thread and reconnects after each failure or
 * close. Each incoming line is parsed as a JSON object, and each object and each link change is
 * posted to the main looper. send() writes one JSON object per line through the current output
 * stream and drops the command when no connection is up. start() and stop() pair up through
 * wantOpen and rxThread, and a thread from an earlier cycle quits once it is no longer rxThread.
 */
package leap.hermesphone;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Single long-lived TCP connection with the bridge: line-delimited JSON.
 *
 *  - The rx thread reconnects with backoff until stop() is called.
 *  - Events and link status are delivered on the main thread.
 *  - send() may be called from any thread; writes are synchronized.
 */
public final class Net {

    /**
     * Both callbacks run through the main-thread Handler, in the order the rx thread posted them.
     */
    public interface Listener {
        void onEvent(JSONObject ev);
        void onLink(boolean up, String detail);
    }

    interface Pipe {
        void send(String op);
        void send(String op, String key, int val);
        void send(String op, String key, String val);
        void send(JSONObject cmd);
        void start();
        void stop();
    }

    private static final int CONNECT_TIMEOUT_MS = 4000;

    private final String host;
    private final int port;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Set by start() and cleared by stop(); the compareAndSet makes a second start() without a
     * stop() a no-op.
     */
    private final AtomicBoolean wantOpen = new AtomicBoolean(false);

    private volatile Socket sock;
    private volatile OutputStream out;
    /**
     * The rx thread of the current start/stop cycle; stop() clears it, and an rx thread that is no
     * longer this one leaves its loop without touching the new one's socket.
     */
    private volatile Thread rxThread;
    /**
     * Delay before the next connect attempt: 500, 1000, 2000, 4000, then 8000 ms from there on. It
     * goes back to 500 after each successful connect.
     */
    private int backoffMs = 500;

    Net(String host, int port, Listener l) { this.host = host; this.port = port; this.listener = l; }

    public void start() {
        if (!wantOpen.compareAndSet(false, true)) return;
        rxThread = new Thread(new Runnable() { public void run() { loop(); } }, "bridge-rx");
        rxThread.setDaemon(true);
        rxThread.start();
    }

    public void stop() {
        wantOpen.set(false);
        // Clearing rxThread before closing the socket makes the old thread's loop checks fail, and
        // the close unblocks its readLine with an exception.
        rxThread = null;
        closeSocket();
    }

    private void closeSocket() {
        Socket s = sock; sock = null; out = null;
        if (s != null) try { s.close(); } catch (Exception e) { }
    }

    private void loop() {
        final Thread me = Thread.currentThread();
        while (wantOpen.get() && rxThread == me) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                s.setTcpNoDelay(true);
                BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"), 8192);
                synchronized (this) {
                    // If stop() ran during the connect, the break skips publishing the socket, and
                    // the finally block still closes s.
                    if (rxThread != me) break;
                    sock = s;
                    out = s.getOutputStream();
                }
                backoffMs = 500;
                postLink(true, "connected");
                String line;
                while (wantOpen.get() && rxThread == me && (line = r.readLine()) != null) {
                    if (line.length() == 0) continue;
                    try {
                        final JSONObject ev = new JSONObject(line);
                        main.post(new Runnable() { public void run() { listener.onEvent(ev); } });
                    } catch (Exception e) {
                        Log.w("hermesnet", "bad line: " + line.substring(0, Math.min(120, line.length())));
                    }
                }
                // Reached when readLine returns null or the loop condition fails, and both cases
                // report this same detail.
                postLink(false, "closed by peer");
            } catch (Exception e) {
                // Connect timeouts, refused connections and a read aborted by stop() closing the
                // socket all end here.
                postLink(false, e.getClass().getSimpleName() + ": " + e.getMessage());
            } finally {
                // Clears the shared fields only while they still hold this socket.
                synchronized (this) { if (sock == s) { sock = null; out = null; } }
                try { s.close(); } catch (Exception e) { }
            }
            if (!wantOpen.get() || rxThread != me) break;
            try { Thread.sleep(backoffMs); } catch (InterruptedException e) { break; }
            if (backoffMs < 8000) backoffMs *= 2;
        }
    }

    private void postLink(final boolean up, final String detail) {
        main.post(new Runnable() { public void run() { listener.onLink(up, detail); } });
    }

    public void send(JSONObject cmd) {
        // Read once into a local so a concurrent closeSocket cannot null the stream mid-write; a
        // write to a closed stream throws, and the command is lost without notice.
        OutputStream o = out;
        if (o == null) return;
        try {
            byte[] b = (cmd.toString() + "\n").getBytes("UTF-8");
            // Holding the lock keeps lines from different threads from interleaving.
            synchronized (this) { o.write(b); o.flush(); }
        } catch (Exception e) {
        }
    }

    public void send(String op) {
        try { send(new JSONObject().put("cmd", op)); } catch (Exception e) { }
    }
    public void send(String op, String key, String val) {
        try { send(new JSONObject().put("cmd", op).put(key, val)); } catch (Exception e) { }
    }
    public void send(String op, String key, int val) {
        try { send(new JSONObject().put("cmd", op).put(key, val)); } catch (Exception e) { }
    }
}
