/*
 * Checks UsbPipe against two files in the app's files dir: it reads events as JSON lines appended
 * to hp_down.txt and writes commands as JSON lines to hp_up.txt. The test writes the down file by
 * hand. After each write, settle gives the pipe's reader time and drains the main looper, so the
 * listener records every event name delivered so far. Stop and start are repeated before any data
 * arrives, so a reader left over from an earlier start would show up as a doubled event.
 */
package leap.hermesphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UsbPipeTest {

    /**
     * Event names in delivery order; the listener also asserts each arrives on the main thread.
     */
    private final List<String> got = new ArrayList<String>();
    private final Net.Listener rec = new Net.Listener() {
        @Override public void onEvent(JSONObject ev) {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            got.add(ev.optString("ev"));
        }
        @Override public void onLink(boolean up, String detail) { }
    };

    private void write(File f, String s, boolean append) throws Exception {
        FileOutputStream os = new FileOutputStream(f, append);
        os.write(s.getBytes("UTF-8"));
        os.close();
    }

    /**
     * Twenty-five rounds of 20 ms give the reader about half a second, with queued main-thread
     * callbacks run each round.
     */
    private void settle() throws Exception {
        for (int i = 0; i < 25; i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
    }

    @Test public void readsCompleteLinesFromTheEndOnceAfterReconnects() throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        File down = new File(ctx.getFilesDir(), "hp_down.txt");
        // This line exists before start, so the pipe must begin at the file's end and never
        // deliver "old".
        write(down, "{\"ev\":\"old\"}\n", false);
        UsbPipe pipe = new UsbPipe(ctx, rec);
        pipe.start();
        // reconnect, as the menu does it
        pipe.stop(); pipe.start(); pipe.stop(); pipe.start();
        // Only a is a complete JSON line here: the non-JSON and empty lines yield nothing, and b
        // lacks its newline, so it must wait.
        write(down, "{\"ev\":\"a\"}\nnot json\n\n{\"ev\":\"b\"", true);
        settle();
        assertEquals("[a]", got.toString());
        // The newline completes b, which is then delivered alone, without repeating a.
        write(down, "}\n", true);
        settle();
        assertEquals("[a, b]", got.toString());
        // The host started a new file: read again from 0.
        write(down, "{\"ev\":\"c\"}\n", false);
        settle();
        assertEquals("[a, b, c]", got.toString());

        // Commands land in call order, one JSON line each, with the Japanese text written as
        // UTF-8, as the expected string shows.
        pipe.send("use", "i", 2);
        pipe.send("prompt", "text", "ねこ");
        settle();
        assertEquals("{\"cmd\":\"use\",\"i\":2}\n{\"cmd\":\"prompt\",\"text\":\"ねこ\"}\n",
                new String(java.nio.file.Files.readAllBytes(new File(ctx.getFilesDir(), "hp_up.txt").toPath()), "UTF-8"));
        pipe.stop();
    }
}
