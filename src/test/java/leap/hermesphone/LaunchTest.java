/*
 * Covers launch, the USB pipe round trip, drawing bounds and the boot receiver. The pipe test
 * types やま, sends it with CALL, and reads hp_up.txt for exactly the history and prompt commands in
 * that order. The two drawing tests use native graphics at a fixed screen size: one scans the
 * bottom pixel rows for one color, the other draws through a Canvas subclass that records
 * rectangle and text positions by paint color. The last test checks that only BOOT_COMPLETED
 * starts MainActivity.
 */
package leap.hermesphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import hostbridge.HostBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test public void launchShowsTheTerminalAndTalksOverTheUsbPipe() throws Exception {
        Phone p = new Phone();
        assertTrue(p.screen().startsWith("Hermes terminal / NP701KC"));
        assertTrue(p.tv.debugState().contains("hdr=\"Hermes\""));

        // The stand-in appends hello and sessions to hp_down.txt; the header shows them.
        HostBridge host = new HostBridge(null);
        p.attach(host);
        // debugState shows the link as up once the host's hello has been read.
        assertTrue(p.tv.debugState().contains("link=usb up"));

        p.digits("8").idle(1000).digits("7").press(KeyEvent.KEYCODE_CALL);
        assertTrue(p.awaitScreen("> やま\nyou said: やま\n"));
        // done comes after the host has read the prompt, so by then the prompt line is in
        // hp_up.txt.
        assertTrue(p.awaitStatus("calls=1"));
        String up = p.read("hp_up.txt");
        String[] lines = up.split("\n");
        assertEquals("history", new JSONObject(lines[0]).getString("cmd"));
        assertEquals(new JSONObject().put("cmd", "prompt").put("text", "やま").toString(), lines[1]);
        // Exactly two lines: the history request first, then the prompt.
        assertEquals(2, lines.length);
        host.stop();
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w320dp-h569dp-hdpi")
    public void theLegendEndsAboveTheBottomEdgeWithThePadClosedAndOpen() {
        Phone p = new Phone();
        // With the pad closed and in M_PANEL mode alike, the bottom four rows must be in the
        // background color.
        assertTrue(bottomIsBackground(p.draw().frame));
        p.press(KeyEvent.KEYCODE_APP_SWITCH);
        assertEquals(TermView.M_PANEL, p.tv.mode);
        assertTrue(bottomIsBackground(p.frame));
    }

    /**
     * The candidate rows and every row of a long draft are drawn inside the input box. The
     * candidates are set as predictKey sets them, so Anthy stays unloaded in this sandbox.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w320dp-h569dp-hdpi")
    public void candidatesAndAWrappedDraftStayInsideTheInputBox() {
        Phone p = new Phone();
        p.digits("234567892345678923456789");
        // Twenty-four digits make a draft long enough to wrap; candidates and selection are set
        // directly, so Anthy is never used.
        p.tv.setCandidateList(Arrays.asList("山", "やま", "耶麻"));
        p.tv.candMove(1);
        final float[] box = new float[2];
        final List<float[]> at = new ArrayList<float[]>();   // x, y of the draft's (FG) and pick's text
        final StringBuilder drawn = new StringBuilder();
        p.tv.draw(new Canvas(Bitmap.createBitmap(p.tv.getWidth(), p.tv.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawRect(float l, float t, float r, float b, Paint paint) {
                // The last rectangle drawn in this color wins, and its top and bottom serve as the
                // box bounds.
                if (paint.getColor() == 0xFF101821) { box[0] = t; box[1] = b; }
            }
            @Override public void drawText(String s, float x, float y, Paint paint) {
                if (paint.getColor() == 0xFFDCE7F0) drawn.append(s);
                // Text in either color is recorded by position, but only text in the first color
                // goes into drawn, which must equal the draft.
                if (paint.getColor() == 0xFFDCE7F0 || paint.getColor() == 0xFFFFC777) at.add(new float[] {x, y});
            }
        });
        assertEquals(p.tv.draft.toString(), drawn.toString());
        HashSet<Float> rows = new HashSet<Float>();
        for (float[] xy : at) {
            // Every recorded text starts left of the view's right edge and has its baseline
            // strictly inside the box.
            assertTrue(xy[0] < p.tv.getWidth() && xy[1] > box[0] && xy[1] < box[1]);
            rows.add(xy[1]);
        }
        assertTrue(rows.size() > 2);    // the pick's row and the draft's rows
    }

    private static boolean bottomIsBackground(Bitmap bm) {
        // Checks every column of the bottom four pixel rows against one exact color.
        for (int y = bm.getHeight() - 4; y < bm.getHeight(); y++)
            for (int x = 0; x < bm.getWidth(); x++) if (bm.getPixel(x, y) != 0xFF0A0E13) return false;
        return true;
    }

    @Test public void bootCompletedStartsTheTerminalAndNothingElseDoes() {
        Application ctx = RuntimeEnvironment.getApplication();
        BootReceiver r = new BootReceiver();
        // Neither of these actions starts an activity.
        r.onReceive(ctx, new Intent("android.intent.action.PRE_BOOT_COMPLETED"));
        r.onReceive(ctx, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(ctx).getNextStartedActivity());

        r.onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(ctx).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Only one activity start is queued.
        assertNull(shadowOf(ctx).getNextStartedActivity());
    }
}
