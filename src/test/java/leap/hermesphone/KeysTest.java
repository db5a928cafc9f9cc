/*
 * Drives MainActivity with key presses through Phone and checks the draft, status line, overlays
 * and scrolling that TermView exposes. Timing matters: multi-tap cycling on one key ends after
 * idle(1000), and held keys and request timeouts run on the main looper's clock. Tests that need
 * the host attach a HostBridge to the USB file pipe, wait for its replies with await, and stop it
 * at the end.
 */
package leap.hermesphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import hostbridge.HostBridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Typing, editing, the menu, lists and the screen, through MainActivity's keys. */
@RunWith(RobolectricTestRunner.class)
public class KeysTest {

    private static final int STAR = KeyEvent.KEYCODE_STAR, POUND = KeyEvent.KEYCODE_POUND,
            F4 = KeyEvent.KEYCODE_F4, BACK = KeyEvent.KEYCODE_BACK, CENTER = KeyEvent.KEYCODE_DPAD_CENTER,
            UP = KeyEvent.KEYCODE_DPAD_UP, DOWN = KeyEvent.KEYCODE_DPAD_DOWN;

    private static String draft(Phone p) { return p.tv.draft.toString(); }

    @Test public void kanaMultiTapCyclesAndTimesOut() {
        Phone p = new Phone();
        p.digits("11");
        assertEquals("い", draft(p));
        p.idle(1000).digits("1");           // after the timeout: a new character
        p.digits("2");                      // another key commits at once
        p.digits("2222");                   // か き く け こ
        assertEquals("いあこ", draft(p));
    }

    @Test public void abcAndKataCycleOnTheSameDigit() {
        Phone p = new Phone();
        p.press(KeyEvent.KEYCODE_F2);
        assertEquals("abc", p.tv.charsetName());
        // Two taps on 0 give two zeros, so 0 does not cycle in this charset.
        p.digits("222").digits("3").idle(1000).digits("3").digits("00");
        assertEquals("cdd00", draft(p));
        p.press(KeyEvent.KEYCODE_F2).digits("22");
        assertEquals("cdd00イ", draft(p));
    }

    @Test public void symbolPagesGiveTheNextSymbolWhenPressedAgain() {
        Phone p = new Phone();
        p.press(STAR, STAR);                // page 2: 「 then 」
        p.idle(1000).press(STAR, POUND);    // page 3: ！ then ？
        p.idle(1000).press(POUND);          // back to page 2
        assertEquals("」？「", draft(p));
        p.digits("2").press(STAR);          // a key between: the next page, nothing replaced
        assertEquals("」？「か！", draft(p));
    }

    @Test public void backDeletesOneClearsOnHoldAndOnlyClosesOverlays() {
        Phone p = new Phone();
        p.digits("2").idle(1000).digits("3").idle(1000).digits("4");
        // BACK removes only the last character: かさた becomes かさ.
        p.press(BACK);
        assertEquals("かさ", draft(p));
        // With the menu open, BACK only closes it and the draft keeps its text.
        p.press(F4, BACK);
        assertFalse(p.tv.menuOpen);
        assertEquals("かさ", draft(p));
        // A 700 ms hold sends 14 auto-repeat downs through Phone.hold, and that clears the whole
        // draft.
        p.hold(BACK, 700);
        assertEquals("", draft(p));
        assertEquals("draft cleared (held BACK)", p.tv.status);
    }

    @Test public void upAndDownScrollOneLineWithANoteAtEachEdge() throws Exception {
        Phone p = new Phone();
        StringBuilder ev = new StringBuilder();
        // Thirty notice lines are more than fit on screen, so the tail scroll position is above 0.
        for (int i = 0; i < 30; i++) ev.append("{\"ev\":\"notice\",\"text\":\"line ").append(i).append("\"}\n");
        p.append("hp_down.txt", ev.toString());
        assertTrue(p.awaitScreen("line 29"));
        // scroll is set while rows are laid out in draw, so the test draws before reading it.
        int tail = p.draw().tv.scroll;
        assertTrue(tail > 0);
        p.press(UP);
        assertEquals(tail - 1, p.tv.scroll);
        assertFalse(p.tv.followTail);
        // The second DOWN is past the tail, so scroll stays and the status notes it.
        p.press(DOWN, DOWN);
        assertEquals(tail, p.tv.scroll);
        assertEquals("already at the newest line", p.tv.status);
        // tail presses reach 0, and the extra press hits the top and sets the note.
        for (int i = 0; i <= tail; i++) p.press(UP);
        assertEquals(0, p.tv.scroll);
        assertEquals("nothing above to scroll", p.tv.status);
        p.press(BACK);                      // empty draft: back to the newest line
        assertTrue(p.tv.followTail);
        assertEquals(tail, p.tv.scroll);
    }

    @Test public void menuPicksByDigitAndCenterAndClosesOnF4() throws Exception {
        Phone p = new Phone();
        // null means no HTTP credentials, as in StartApp when hostAuth is unset.
        HostBridge host = new HostBridge(null);
        p.attach(host);
        p.press(F4);
        assertTrue(p.tv.menuOpen);
        p.press(F4);
        assertFalse(p.tv.menuOpen);
        // Three DOWNs move from the first item to the fourth, and CENTER picks it.
        p.press(F4, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, CENTER);
        assertFalse(p.tv.menuOpen);         // item 4: new session
        // The host's answer comes back through hp_down.txt on the reader thread, so the test waits
        // for it.
        assertTrue(p.await(() -> p.tv.sessCount == 2));
        p.press(F4, KeyEvent.KEYCODE_5);    // stop turn
        p.press(F4, KeyEvent.KEYCODE_1);    // continue: the host forgets the history
        assertTrue(p.awaitScreen("history cleared\n"));
        p.press(F4, KeyEvent.KEYCODE_0);    // clear screen
        // After clear, only the three header lines remain.
        assertEquals("Hermes terminal / NP701KC\n" + "digits type  # sp  * pad  F1/F3 predict  F2 charset\n"
                + "CALL/ENTER send  F4 menu  LEFT/RIGHT session\n", p.screen());
        String cmds = host.received.toString();
        // The three commands are adjacent in what the host received, so continue wrote no command
        // between stop and clear.
        assertTrue(cmds, cmds.contains("{\"cmd\":\"new\"}, {\"cmd\":\"stop\"}, {\"cmd\":\"clear\"}"));
        host.stop();
    }

    @Test public void modelPickedFromTheHostsList() throws Exception {
        Phone p = new Phone();
        HostBridge host = new HostBridge(null);
        p.attach(host);
        p.press(F4, KeyEvent.KEYCODE_3);
        // The list arrives from the host later; the current model is marked with * and
        // preselected.
        assertTrue(p.await(() -> p.tv.listItems.size() == 2));
        assertEquals("* agent-small", p.tv.listItems.get(p.tv.listSel));
        p.press(KeyEvent.KEYCODE_DPAD_DOWN, CENTER);
        assertTrue(p.awaitStatus("model agent-large"));
        assertTrue(p.tv.menuOpen);          // the list returns to the menu it came from
        host.stop();
    }

    @Test public void modelRequestTimesOutWithoutAHost() {
        Phone p = new Phone();
        p.press(F4, KeyEvent.KEYCODE_3);
        assertTrue(p.tv.listOpen);
        // 6100 ms on the looper clock passes the model request's timeout, which closes the list.
        p.idle(6100);
        assertFalse(p.tv.listOpen);
        assertEquals("host did not answer the model request", p.tv.status);
    }

    @Test public void sessionsSwitchAndHistoryIsRestored() throws Exception {
        HostBridge host = new HostBridge(null);
        // The host holds a prompt and a second session before the phone starts, so attaching
        // restores that history.
        host.handle(new JSONObject().put("cmd", "prompt").put("text", "old"));
        host.handle(new JSONObject().put("cmd", "new"));
        Phone p = new Phone();
        p.attach(host);
        assertTrue(p.awaitScreen("> old\nyou said: old\n"));
        assertEquals("restored 2 messages", p.tv.status);
        assertEquals(2, p.tv.sessCount);

        p.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, p.tv.sessCur);
        p.press(KeyEvent.KEYCODE_DPAD_RIGHT);   // wraps to the first
        assertEquals(0, p.tv.sessCur);
        p.press(F4, KeyEvent.KEYCODE_2);
        // The list numbers sessions from 1 and marks the current one with *.
        assertEquals("* 1 main", p.tv.listItems.get(0));
        p.press(KeyEvent.KEYCODE_DPAD_DOWN, CENTER);
        assertEquals(1, p.tv.sessCur);
        // Picking the second session makes use with index 1 the last command the host received.
        assertTrue(p.await(() -> host.received.toString().endsWith("{\"cmd\":\"use\",\"i\":1}]")));
        host.stop();
    }

    @Test public void hostEventsShowOnScreen() throws Exception {
        Phone p = new Phone();
        // One event of each kind: reason text never reaches the screen, the deltas join into
        // Hello, the empty delta adds nothing, and done sets the status with the time and the call
        // count.
        p.append("hp_down.txt", "{\"ev\":\"user\",\"text\":\"q\"}\n{\"ev\":\"delta\",\"text\":\"Hel\"}\n"
                + "{\"ev\":\"reason\",\"text\":\"hidden\"}\n{\"ev\":\"delta\",\"text\":\"lo\"}\n"
                + "{\"ev\":\"tool\",\"phase\":\"start\",\"name\":\"grep\",\"detail\":\"x\"}\n"
                + "{\"ev\":\"tool\",\"phase\":\"end\",\"name\":\"grep\"}\n{\"ev\":\"delta\",\"text\":\"\"}\n"
                + "{\"ev\":\"notice\",\"text\":\"fyi\"}\n{\"ev\":\"clarify\",\"q\":\"which?\",\"choices\":[\"a\",\"b\"]}\n"
                + "{\"ev\":\"error\",\"text\":\"boom\"}\n{\"ev\":\"status\",\"text\":\"thinking\"}\n"
                + "{\"ev\":\"done\",\"api_calls\":3}\n");
        assertTrue(p.awaitStatus("done 0s  calls=3"));
        assertTrue(p.screen(), p.screen().endsWith("> q\nHello\n* grep  x\n  . grep done\nfyi\n"
                + "[?] which?\n   1) a\n   2) b\n[error] boom\n"));
        // streamState is empty once done has ended the turn.
        assertEquals("", p.tv.streamState);
    }
}
