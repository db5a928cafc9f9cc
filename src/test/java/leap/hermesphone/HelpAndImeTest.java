/*
 * Checks the key help overlay and the fallback to the input method's prediction when Anthy cannot
 * load. The help test opens the help with CAMERA or with the menu's 9, shows that digits are
 * swallowed, and closes it with POUND. The IME test puts a file that is not a loadable library at
 * the library path, drives the InputConnection's composing and commit calls, and checks that the
 * committed text goes out in hp_up.txt.
 */
package leap.hermesphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A sandbox apart from AnthyTest's (graphics mode), so that Anthy's one load attempt fails here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpAndImeTest {

    @Test public void aboutOpensTheKeyHelpAndPoundClosesIt() {
        Phone p = new Phone();
        p.press(KeyEvent.KEYCODE_CAMERA);
        assertTrue(p.tv.helpOpen);
        assertTrue(p.screen().contains("NP701KC / Android 5.1.1 / API 22\n"));
        p.digits("2");                      // swallowed while the help is open
        assertEquals("", p.tv.draft.toString());
        p.press(KeyEvent.KEYCODE_POUND);
        assertFalse(p.tv.helpOpen);
        // F4 opens the menu, and its item 9 opens the help as well.
        p.press(KeyEvent.KEYCODE_F4, KeyEvent.KEYCODE_9);
        assertTrue(p.tv.helpOpen);
    }

    @Test public void imePredictionWhenAnthyIsBroken() throws Exception {
        Phone p = new Phone();
        File lib = new File(p.app.getFilesDir(), "lib");
        lib.mkdirs();
        // The file at lib/libanthy.so can't be loaded, so F1 falls back to IME prediction.
        FileOutputStream os = new FileOutputStream(new File(lib, "libanthy.so"));
        os.write(new byte[4096]);
        os.close();

        p.press(KeyEvent.KEYCODE_F1);
        assertFalse(Anthy.ready(p.app));
        assertEquals("prediction on -- type, ENTER accept, POUND close", p.tv.status);
        // The content root's first child is the TermView, as Phone finds it; the second child
        // takes IME input.
        ViewGroup root = (ViewGroup) ((ViewGroup) p.app.findViewById(android.R.id.content)).getChildAt(0);
        InputConnection ic = root.getChildAt(1).onCreateInputConnection(new EditorInfo());
        ic.setComposingText("かんじ", 1);
        assertEquals("かんじ", p.tv.candStrip);
        ic.commitText("漢字", 1);
        // POUND ends prediction, sends the committed text and empties the strip.
        p.press(KeyEvent.KEYCODE_POUND);
        assertEquals("sent", p.tv.status);
        assertEquals("", p.tv.candStrip);
        assertTrue(p.await(() -> p.read("hp_up.txt").endsWith("\n")));
        assertEquals("漢字", new JSONObject(p.read("hp_up.txt")).getString("text"));
    }
}
