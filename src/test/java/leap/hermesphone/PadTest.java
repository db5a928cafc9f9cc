/*
 * Drives the on-screen pad opened with APP_SWITCH, moving its cursor with the d-pad and picking
 * cells with CENTER. pick() walks rows first, then columns, from wherever the cursor is, so each
 * test gives cells by row and column of the current page. The tests check that romaji picked on
 * the pad goes through Kana, that the page keys and special cells work, and that leaving the pad
 * commits pending romaji.
 */
package leap.hermesphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PadTest {

    private static final int UP = KeyEvent.KEYCODE_DPAD_UP, DOWN = KeyEvent.KEYCODE_DPAD_DOWN,
            LEFT = KeyEvent.KEYCODE_DPAD_LEFT, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT,
            CENTER = KeyEvent.KEYCODE_DPAD_CENTER;

    /** Moves the pad cursor from where it is to row, col and picks that cell. */
    private static void pick(Phone p, int row, int col) {
        while (p.tv.panelRow > row) p.press(UP);
        while (p.tv.panelRow < row) p.press(DOWN);
        while (p.tv.panelCol > col) p.press(LEFT);
        while (p.tv.panelCol < col) p.press(RIGHT);
        p.press(CENTER);
    }

    @Test public void padTypesRomajiEmojiAndSends() throws Exception {
        Phone p = new Phone();
        p.press(KeyEvent.KEYCODE_APP_SWITCH);
        assertEquals(TermView.M_PANEL, p.tv.mode);
        assertEquals(TermView.P_KANA, p.tv.page);
        pick(p, 2, 1); pick(p, 1, 2);                  // k a
        pick(p, 3, 0); pick(p, 2, 0); pick(p, 0, 7);   // n j i
        assertEquals("かん", p.tv.draft.toString());
        // ji is still pending in the Kana buffer until the 変換 cell flushes it.
        assertEquals("ji", p.tv.kana.buffer());
        pick(p, 4, 0);                                 // 変換
        assertEquals("かんじ", p.tv.draft.toString());
        pick(p, 4, 1);                                 // 大小
        // 大小 switches Kana into its small mode.
        assertTrue(p.tv.kana.upper());

        p.press(KeyEvent.KEYCODE_2);                   // 絵字
        pick(p, 0, 0);
        p.press(KeyEvent.KEYCODE_STAR);                // to 英数
        assertEquals(TermView.P_SYM, p.tv.page);
        pick(p, 0, 1);                                 // b
        // SPC then DEL leaves the draft as it was, so only b is added after the emoji.
        pick(p, 5, 0);                                 // SPC
        pick(p, 5, 1);                                 // DEL
        // The emoji is one surrogate pair in the draft.
        assertEquals("かんじ\ud83d\ude00b", p.tv.draft.toString());
        p.press(KeyEvent.KEYCODE_1);
        assertEquals(TermView.P_KANA, p.tv.page);
        // SEN sends the draft and returns to M_BODY.
        pick(p, 5, 3);                                 // SEN
        assertEquals(TermView.M_BODY, p.tv.mode);
        assertTrue(p.await(() -> p.read("hp_up.txt").endsWith("\n")));
        assertEquals("かんじ\ud83d\ude00b", new JSONObject(p.read("hp_up.txt")).getString("text"));
    }

    @Test public void leavingThePadCommitsTheRomajiAndBackOnlyCloses() {
        Phone p = new Phone();
        p.press(KeyEvent.KEYCODE_APP_SWITCH);
        pick(p, 3, 0);                                 // n
        // Closing the pad flushes the pending n as ん instead of dropping it.
        p.press(KeyEvent.KEYCODE_BACK);
        assertEquals(TermView.M_BODY, p.tv.mode);
        assertEquals("ん", p.tv.draft.toString());
    }
}
