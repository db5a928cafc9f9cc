/*
 * Carries JSON commands and events between the app and the host through two text files in the
 * app's files directory. send() turns each command into one JSON line and hands it to a single
 * worker that appends it to hp_up.txt, so lines land in call order and a write error reaches the
 * listener as link down. start() launches a daemon thread that polls hp_down.txt from its current
 * length, parses each newline-ended line and posts it to the listener on the main thread. stop()
 * clears reader, which makes that thread leave its loop. Only the reader thread touches failing
 * and the read offset.
 */
package leap.hermesphone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

/**
 * USB file pipe: the host bridge on a computer reaches the app's files dir over USB with
 * "adb shell run-as". Commands are appended as JSON lines to files/hp_up.txt on one worker
 * thread, in call order. A poll thread reads complete JSON lines from files/hp_down.txt. Listener callbacks always run on the main thread.
 */
final class UsbPipe implements Net.Pipe {

    /**
     * Pause between polls; a line appended to hp_down.txt is noticed at most about this long
     * later.
     */
    private static final int POLL_MS = 200;

    private final File up, down;
    private final Net.Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The one poll thread that may read; start() and stop() replace it, and a thread that is no
     * longer this one leaves its loop.
     */
    private volatile Thread reader;
    /**
     * True while polls keep failing; only the reader thread reads and writes it, so each outage
     * and each recovery is reported once.
     */
    private boolean failing;

    /**
     * One thread runs the appends in submission order, so bytes from two send() calls never
     * interleave.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(
            new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "usbpipe-up");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Only resolves the two paths; nothing is opened or created until send() or the poll runs.
     */
    UsbPipe(Context ctx, Net.Listener l) {
        File dir = ctx.getFilesDir();
        this.up = new File(dir, "hp_up.txt");
        this.down = new File(dir, "hp_down.txt");
        this.listener = l;
    }

    /**
     * Synchronized with stop() so a start racing a stop can't leave two readers; a second start
     * while one runs does nothing.
     */
    @Override public synchronized void start() {
        if (reader != null) return;
        // Old events are not replayed: reading begins at the file's end as it is now.
        final long end = down.length();
        reader = new Thread(new Runnable() {
            @Override public void run() { loop(end); }
        }, "usbpipe-down");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Clearing reader is what ends the loop; the interrupt only cuts the sleep short, and a thread
     * that wakes later sees it is no longer reader and returns.
     */
    @Override public synchronized void stop() {
        Thread t = reader;
        reader = null;
        if (t != null) t.interrupt();
    }

    /**
     * The line is built on the caller's thread; the file is reopened for each line, and a failed
     * write becomes onLink(false, ...) instead of an exception to the caller.
     */
    @Override public void send(JSONObject cmd) {
        final String line = cmd.toString() + "\n";
        writer.execute(new Runnable() { @Override public void run() {
            try {
                FileOutputStream os = new FileOutputStream(up, true);
                try { os.write(line.getBytes("UTF-8")); } finally { os.close(); }
            } catch (Exception e) {
                postLink(false, "write " + up.getName() + ": " + e.getMessage());
            }
        }});
    }

    /**
     * If building the JSON object throws, the command is dropped and nothing is written.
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
     * offset is the position just past the last delivered line, so a partial last line waits for a
     * later poll that sees its newline.
     */
    private void loop(long offset) {
        Thread me = Thread.currentThread();
        while (reader == me) {
            try {
                long len = down.length();
                // A file that shrank was replaced by the host: read it again from the start.
                if (len < offset) offset = 0;
                // Example: offset 100, len 130, one newline at byte 120: that line is delivered
                // and offset becomes 121, leaving 9 bytes unread.
                if (len > offset) offset = read(offset, me);
                if (failing) { failing = false; postLink(true, "usb"); }
            } catch (Exception e) {
                // Link-down is posted only on the first failure of an outage.
                if (!failing) postLink(false, "read " + down.getName() + ": " + e.getMessage());
                failing = true;
            }
            try { Thread.sleep(POLL_MS); } catch (InterruptedException e) { }
        }
    }

    /** Delivers the complete lines after from; returns the offset past the last one. */
    private long read(long from, Thread me) throws Exception {
        RandomAccessFile f = new RandomAccessFile(down, "r");
        byte[] b;
        try {
            // The length comes from the open file, so bytes appended after the caller's length
            // check are read as well.
            b = new byte[(int) (f.length() - from)];
            f.seek(from);
            f.readFully(b);
        } finally { f.close(); }
        int start = 0;
        for (int i = 0; i < b.length; i++) {
            if (b[i] != '\n') continue;
            String line = new String(b, start, i - start, "UTF-8").trim();
            start = i + 1;
            // A stale thread skips delivery, but start still advances past each line.
            if (line.length() == 0 || reader != me) continue;
            try {
                final JSONObject ev = new JSONObject(line);
                main.post(new Runnable() { @Override public void run() { listener.onEvent(ev); } });
            } catch (Exception e) {
                // A malformed line is logged, cut to 120 chars, and skipped; its bytes still count
                // toward the offset, so it is never read again.
                Log.w("usbpipe", "bad line: " + line.substring(0, Math.min(120, line.length())));
            }
        }
        // Points at the first byte of the unfinished line, or at the end when the block ended with
        // a newline.
        return from + start;
    }

    /**
     * Posting keeps onLink on the main thread, whether the writer or the reader reports.
     */
    private void postLink(final boolean up, final String detail) {
        main.post(new Runnable() {
            @Override public void run() { listener.onLink(up, detail); }
        });
    }
}
