/*
 * A start command run as a Robolectric test: it starts HostBridge on HTTP and writes its URL to
 * hp_url.txt before MainActivity is built, then attaches the same host to the USB pipe. Keys from
 * -Dkeys are looked up by the names MainActivity.keyName returns and pressed or held through
 * Phone, with settle() after each so both pipe threads and looper timers advance. It ends by
 * printing debugState and the files dir and saving a PNG of the whole window.
 */
package leap.hermesphone;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import hostbridge.HostBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README), kept out of the test run: launches MainActivity as Android does,
 * with the host bridge stand-in on the USB file pipe and on HTTP (files/hp_url.txt), presses the
 * keys named in -Dkeys (D0..D9, STAR, CALL, ..., BACK:700 holds, WAIT:ms waits), then prints the
 * screen state and writes a PNG of the window. -DhostAuth=user:password makes the stand-in's
 * HTTP relay require those credentials.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h569dp-hdpi")
public class StartApp {

    @Test public void start() throws Exception {
        HostBridge host = new HostBridge(System.getProperty("hostAuth"));
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // Written before Phone() builds the activity, so the file already exists when MainActivity
        // starts.
        FileOutputStream url = new FileOutputStream(new File(files, "hp_url.txt"));
        url.write(("http://127.0.0.1:" + host.startHttp() + "\n").getBytes("UTF-8"));
        url.close();
        Phone p = new Phone();
        host.attachUsb(files);
        settle(p, 500);

        Map<String, Integer> codes = new HashMap<String, Integer>();
        Method name = MainActivity.class.getDeclaredMethod("keyName", int.class);
        name.setAccessible(true);
        // Maps names to codes over every key code; when a name belongs to several codes, the
        // highest one wins.
        for (int c = 1; c <= KeyEvent.getMaxKeyCode(); c++) codes.put((String) name.invoke(null, c), c);

        // Entries are split on whitespace or commas; NAME:ms holds the key for ms, and WAIT:ms
        // only waits.
        for (String k : System.getProperty("keys", "").trim().split("[\\s,]+")) {
            if (k.isEmpty()) continue;
            String[] kv = k.split(":");
            long ms = kv.length > 1 ? Long.parseLong(kv[1]) : 0;
            if ("WAIT".equals(kv[0])) { settle(p, ms); continue; }
            Integer code = codes.get(kv[0]);
            if (code == null) throw new IllegalArgumentException("unknown key " + k);
            p.hold(code, ms);
            // 200 ms after each key lets host replies arrive and be drawn.
            settle(p, 200);
        }

        View win = p.app.getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(win.getWidth(), win.getHeight(), Bitmap.Config.ARGB_8888);
        win.draw(new Canvas(bm));
        // The path is relative to the working directory.
        File png = new File("target/screen.png").getAbsoluteFile();
        FileOutputStream os = new FileOutputStream(png);
        bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
        System.out.println("state: " + p.tv.debugState());
        System.out.println("screen: " + png);
        System.out.println("files dir: " + files);
        host.stop();
    }

    /** Lets ms pass, on the wall clock for the pipes and on the main looper's clock, then draws. */
    private static void settle(Phone p, long ms) throws Exception {
        // Example: ms 500 gives 25 rounds of 20 ms sleep plus 20 ms of looper time; ms 0 only runs
        // the looper and draws.
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            p.idle(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        p.draw();
    }
}
