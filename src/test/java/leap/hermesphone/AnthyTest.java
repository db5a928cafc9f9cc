/*
 * Tests Anthy conversion through Phone key presses. F3 and F1 move through the candidates for the
 * kana draft, DPAD_CENTER replaces the reading with the pick, and CALL sends it over the USB file
 * pipe. A reflective check fixes how Anthy.split cuts native results at NUL characters.
 */
package leap.hermesphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnthyTest {

    private static final int F1 = KeyEvent.KEYCODE_F1, F3 = KeyEvent.KEYCODE_F3;

    @Test public void convertsTheDraftAndThePickTakesTheReadingsPlace() throws Exception {
        Phone p = new Phone();
        p.digits("8").idle(1000).digits("7");
        p.press(F3);
        // Anthy.problem() is the failure message, so a library that did not load shows why.
        assertTrue(Anthy.problem(), Anthy.ready(p.app));
        int yama = p.tv.candList.indexOf("山");
        assertTrue(p.tv.candList.toString(), yama >= 0);
        assertEquals(0, p.tv.candSel);
        p.press(F3);
        assertEquals(1, p.tv.candSel);
        p.press(F1, F1);                    // wraps to the last
        assertEquals(p.tv.candList.size() - 1, p.tv.candSel);
        while (p.tv.candSel != yama) p.press(F3);
        p.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("山", p.tv.draft.toString());
        assertFalse(p.tv.candActive);

        p.press(KeyEvent.KEYCODE_CALL);
        // The writer thread appends asynchronously, so the test waits for the trailing newline
        // before parsing the file as one JSON object.
        assertTrue(p.await(() -> p.read("hp_up.txt").endsWith("\n")));
        assertEquals("山", new JSONObject(p.read("hp_up.txt")).getString("text"));
    }

    @Test public void noCandidatesForAnEmptyReading() {
        Phone p = new Phone();
        p.press(F3);
        assertEquals("no candidates for ", p.tv.status);
        assertFalse(p.tv.candActive);
    }

    @Test public void nativeResultsSplitAtEveryNul() throws Exception {
        Method split = Anthy.class.getDeclaredMethod("split", String.class);
        split.setAccessible(true);
        // Runs of NULs give no empty pieces, a final NUL changes nothing, and an empty string
        // gives an empty array.
        assertArrayEquals(new String[] {"a", "b"}, (String[]) split.invoke(null, "a\0\0b\0"));
        assertArrayEquals(new String[] {"a", "b"}, (String[]) split.invoke(null, "a\0b"));
        assertArrayEquals(new String[0], (String[]) split.invoke(null, ""));
    }
}
