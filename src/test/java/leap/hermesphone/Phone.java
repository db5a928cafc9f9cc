/*
 * Launches MainActivity under Robolectric and drives it with KeyEvents the way the phone's
 * hardware keys would. Main-looper time moves only when idle() advances it, while the UsbPipe
 * threads run on the wall clock; await() bridges the two by running the looper and sleeping until
 * a condition holds. File helpers read and append in the files dir the pipe uses, and screen()
 * reads TermView's private segs by reflection.
 */
package leap.hermesphone;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import hostbridge.HostBridge;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: launches MainActivity and drives it as the phone does, with hardware key events. */
class Phone {
    final MainActivity app;
    final TermView tv;
    Bitmap frame;

    Phone() {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = app.findViewById(android.R.id.content);
        // TermView is the first child of the content root's first child; a layout change there
        // breaks every test.
        tv = (TermView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** Attaches the host bridge stand-in to the USB file pipe and waits for its hello. */
    Phone attach(HostBridge host) throws Exception {
        host.attachUsb(app.getFilesDir());
        // linkState reads usb up only after the hello line has been read from hp_down.txt and
        // posted to the main thread.
        if (!await(new Callable<Boolean>() { public Boolean call() { return tv.linkState.equals("usb up"); } }))
            throw new AssertionError("no hello from the host");
        return this;
    }

    /** Taps each key: down, then up, with the main looper run after each. */
    Phone press(int... codes) {
        for (int c : codes) hold(c, 0);
        return this;
    }

    /** Holds a key for ms, with the auto-repeat events a real key sends every 50 ms. */
    Phone hold(int code, long ms) {
        long t0 = SystemClock.uptimeMillis();
        app.dispatchKeyEvent(new KeyEvent(t0, t0, KeyEvent.ACTION_DOWN, code, 0));
        // Example: ms 700 gives repeats r = 1..14, 50 ms apart, then idle(0) for the remainder; ms
        // 0 sends only down and up.
        for (int r = 1; r * 50L <= ms; r++) {
            idle(50);
            // Repeats keep the first down time and raise repeatCount.
            app.dispatchKeyEvent(new KeyEvent(t0, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, r));
        }
        idle(ms % 50);
        app.dispatchKeyEvent(new KeyEvent(t0, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        // Runs whatever the key up posted for now, before the frame is drawn.
        idle(0);
        return draw();
    }

    /** Draws the TermView, as the phone's screen does after each key: it lays out its rows then. */
    Phone draw() {
        frame = Bitmap.createBitmap(tv.getWidth(), tv.getHeight(), Bitmap.Config.ARGB_8888);
        tv.draw(new Canvas(frame));
        return this;
    }

    /** Advances the main looper's clock by ms, running what falls due. */
    Phone idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        return this;
    }

    /** Runs the main looper until cond holds (pipe threads post to it), 10 s at most. */
    boolean await(Callable<Boolean> cond) throws Exception {
        // 500 rounds with 20 ms sleeps bound the wait near 10 s.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    boolean awaitScreen(final String text) throws Exception {
        return await(new Callable<Boolean>() { public Boolean call() { return screen().contains(text); } });
    }

    boolean awaitStatus(final String text) throws Exception {
        return await(new Callable<Boolean>() { public Boolean call() { return tv.status.contains(text); } });
    }

    /** The body's text; each segment starts on a row of its own, as TermView lays them out. */
    String screen() {
        StringBuilder b = new StringBuilder();
        try {
            Field f = TermView.class.getDeclaredField("segs");
            f.setAccessible(true);
            for (Object seg : (List<?>) f.get(tv)) {
                // A segment that doesn't end in a newline gets one, so the next starts on its own
                // line.
                if (b.length() > 0 && b.charAt(b.length() - 1) != '\n') b.append('\n');
                b.append(((TermView.Seg) seg).sb);
            }
        } catch (Exception e) { throw new AssertionError(e); }
        return b.toString();
    }

    File file(String name) { return new File(app.getFilesDir(), name); }

    String read(String name) throws Exception {
        File f = file(name);
        // A missing file reads as the empty string.
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    void append(String name, String text) throws Exception {
        // Appending lets the pipe's reader see only the new bytes past its offset.
        FileOutputStream os = new FileOutputStream(file(name), true);
        try { os.write(text.getBytes(StandardCharsets.UTF_8)); } finally { os.close(); }
    }

    /** Types a digit string with the phone's digit keys. */
    Phone digits(String ds) {
        // Each char becomes KEYCODE_0 plus its digit, so non-digit characters give other key
        // codes.
        for (char c : ds.toCharArray()) press(KeyEvent.KEYCODE_0 + (c - '0'));
        return this;
    }
}
