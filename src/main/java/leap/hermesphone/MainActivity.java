/*
 * Runs a keypad-driven chat terminal. Key events arrive in onKeyDown and onKeyUp, and handle
 * routes each one to the list, help, menu, pad or body handler in that order of precedence; the
 * typing helpers then edit the draft held by the TermView. Typing state (the multi-tap run, the
 * replaceable pending character and the symbol run) lives in fields shared by those helpers, and
 * handle calls commitPending before routing most keys so no half-typed character stays
 * replaceable. Outgoing commands go through the current Net.Pipe. Host replies come back through
 * onLink and onEvent, which update the view's sessions, lists, stream and notes. A single Handler
 * schedules both the multi-tap commit and the model-request timeout.
 */
package leap.hermesphone;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Terminal activity: draws the conversation with the host bridge and maps the
// phone's hardware keys to typing, the symbol pad, lists and the menu.
//   * body : digits type (kana multi-tap, alpha or katakana by charset),
//            STAR/POUND step symbol pages, F1/F3 predict, F2 charset,
//            F4 menu, LEFT/RIGHT session, CALL sends.
//   * pad  : Dpad moves, CENTER picks, STAR/POUND change page.
//   * menu : F4, digits or Dpad + CENTER.
public class MainActivity extends Activity implements Net.Listener {

    /**
     * The view that holds the draft, caret, transcript, overlay flags and mode; key handlers read
     * and change its public fields and then call invalidate to redraw.
     */
    private TermView tv;
    /**
     * Transport used by every outgoing command; toggleTransport and saveAuth can swap it for an
     * HttpPipe.
     */
    private Net.Pipe pipe;
    /**
     * Kept apart from pipe so the USB transport can still be stopped or restarted by reference;
     * onCreate and toggleTransport set pipe to it whenever usbOn becomes true.
     */
    private Net.Pipe usbPipe;
    /**
     * Created on the activity's thread, so the multi-tap commit and the model-request timeout it
     * posts run on the same thread as the key handlers.
     */
    private final Handler h = new Handler();

    // input state
    private int t9Digit = -1; private int t9Idx; private long t9At; private int pendingLen; private int pendingPos = -1;
    /**
     * Prompts sent during this run, in order, plus the user messages restored by a history reply.
     */
    private final ArrayList<String> sent = new ArrayList<String>();
    private int sentIdx = -1;                    // -1 = not browsing history
    /**
     * Symbol-run state: symPage indexes SYMS, symDigit holds that page while a STAR/POUND run is
     * open and -1 otherwise, symIdx is the position last typed on the page and symAt the uptime of
     * that tap.
     */
    private int symPage; private int symDigit = -1; private int symIdx; private long symAt;
    /**
     * Zero-based index of the session in use; switchSession and the sessions event keep it inside
     * 0..sessCount-1.
     */
    private int curSession;
    /**
     * Uptime stamps: the first BACK down, and the start of the current reply, which the done note
     * turns into seconds.
     */
    private long backDownAt, turnStart;
    private boolean backEdits;                   // BACK went down in the body, not to close
    /**
     * True from the first user or delta event of a turn until a tool start or done event.
     */
    private boolean streaming;
    /**
     * Set once history has been requested, so later sessions events do not ask again until a
     * session switch or transport change clears it.
     */
    private boolean askedHistory;
    /**
     * True while the USB transport is the one in pipe; toggleTransport picks its direction from
     * this flag.
     */
    private boolean usbOn;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // The screen stays on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        tv = new TermView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Weight 1 with zero height gives the terminal all the height not taken by the candidate
        // view and the bottom padding.
        root.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Candidate source view: kept 1x1, its candidates are drawn by TermView.
        imeCands = new ImeCandidates(this, new ImeCandidates.Listener() {
            // Each candidate blob from the IME source is handed to the TermView, which draws it.
            @Override public void onCandidates(String blob) { tv.setCandidates(blob); }
        });
        // At 1x1 the source view stays in the layout without taking visible room.
        root.addView(imeCands.view(), new LinearLayout.LayoutParams(1, 1));
        // Reserve the navigation bar's height at the bottom; 48dp when unknown.
        int navResId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, so nav stays 0 and the
        // fallback below applies.
        int nav = navResId > 0 ? getResources().getDimensionPixelSize(navResId) : 0;
        // Fallback converted to pixels: at density 1.5 this is 72 px.
        if (nav <= 0) nav = (int)(48 * getResources().getDisplayMetrics().density);
        root.setPadding(0, 0, 0, nav);
        Log.i("hermesphone", "nav bar reserved: " + nav + "px");
        setContentView(root);
        // Keep the soft keyboard hidden and the layout fixed; the window stays
        // focusable so hardware keys reach the activity.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        root.setFocusableInTouchMode(true);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Runs once now; onWindowFocusChanged repeats it each time the window regains focus.
        hideIme();
        // The title is the first screen line; the history request and reply both test lineCount()
        // <= 1 to spot a screen holding only it.
        tv.addSeg(TermView.S_HEAD, titleText());

        // The app starts on the USB transport, with pipe, usbPipe and usbOn set together so
        // toggleTransport reads a consistent state.
        usbPipe = new UsbPipe(this, this); pipe = usbPipe; usbOn = true;
        pipe.start();
        Log.i("hermesphone", "start transport=" + transportName()
            + " detail=" + transportDetail() + " | " + tv.debugState());
    }

    // Transport identity for the start log line; only says whether auth is set.
    private String transportDetail() {
        // Only an HttpPipe has a base address and auth flag to show; any other pipe gets the fixed
        // text below.
        if (pipe instanceof HttpPipe) {
            HttpPipe hp = (HttpPipe) pipe;
            return hp.base() + " auth=" + (hp.hasAuth() ? "yes" : "NO");
        }
        return "files/hp_up.txt + files/hp_down.txt via run-as";
    }

    private String titleText() {
        // Added as the head segment at launch and again after the menu's clear screen.
        return "Hermes terminal / NP701KC\n"
            + "digits type  # sp  * pad  F1/F3 predict  F2 charset\n"
            + "CALL/ENTER send  F4 menu  LEFT/RIGHT session\n";
    }

    @Override protected void onDestroy() {
        // Stops whichever transport pipe holds when the activity is destroyed.
        if (pipe != null) pipe.stop();
        super.onDestroy();
    }

    // ---------- keys ----------

    @Override public boolean onKeyDown(int code, KeyEvent e) {
        // Records the code and name on the view before repeats are filtered, so held keys show
        // there too.
        tv.lastKey = code + ":" + keyName(code);
        // BACK does its work on key up, where the time since this stamp tells a hold from a tap.
        // Only the first down is stamped; a BACK that closes an overlay does no editing.
        if (code == KeyEvent.KEYCODE_BACK && e.getRepeatCount() == 0) {
            backDownAt = SystemClock.uptimeMillis();
            backEdits = !tv.listOpen && !tv.menuOpen && !tv.helpOpen && tv.mode != TermView.M_PANEL;
        }
        // Auto-repeat downs are swallowed: a held key acts once, and a held BACK is measured on
        // key up instead.
        if (e.getRepeatCount() > 0) return true;
        handle(code);
        Log.i("hermesphone", "key " + code + ":" + keyName(code) + " | " + tv.debugState());
        // Every key down is consumed, so the platform's default handling, including BACK finishing
        // the activity, never runs.
        return true;
    }

    @Override public boolean onKeyUp(int code, KeyEvent e) {
        if (code == KeyEvent.KEYCODE_BACK) {
            if (backEdits) {
                // Example: a 750 ms hold clears the whole draft, while a 200 ms tap deletes one
                // character.
                long held = SystemClock.uptimeMillis() - backDownAt;
                if (tv.draft.length() > 0) {
                    // commitPending after clearing drops the pending-character markers and appends
                    // any kana-buffer text to the now empty draft.
                    if (held >= 600) { tv.clearDraft(); commitPending(); tv.setNote("draft cleared (held BACK)"); tv.invalidate();
                        Log.i("hermesphone", "back hold " + held + "ms -> draft cleared"); }
                    else deleteOne();
                } else {
                    // With an empty draft, BACK calls tv.toTail instead of editing.
                    tv.toTail();
                }
            }
            return true;
        }
        // Other key ups are consumed with no action; all key work happens on key down.
        return true;
    }

    private void handle(int code) {
        boolean digit = code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9;
        // Any non-digit key ends a multi-tap or kana run before it is routed. This keeps a list,
        // menu or send from seeing a half-typed character that a later tap would replace. In the
        // pad, Dpad moves and CENTER leave the romaji pending so that letters combine.
        boolean padMove = tv.mode == TermView.M_PANEL && !tv.listOpen && !tv.helpOpen && !tv.menuOpen
            && code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_CENTER;
        if (!digit && !padMove) commitPending();
        // Any key but STAR or POUND ends a symbol run, so the next STAR or POUND steps to a new
        // page instead of cycling the last one.
        if (code != KeyEvent.KEYCODE_STAR && code != KeyEvent.KEYCODE_POUND) symDigit = -1;

        // Overlays are checked from the top down: an open list takes every key, then help, then
        // the menu, then the pad; only when none is open does the body see the key.
        if (tv.listOpen) { listKey(code); return; }
        // Help closes on POUND, BACK, CENTER or F4 and ignores every other key.
        if (tv.helpOpen) { if (code == KeyEvent.KEYCODE_POUND || code == KeyEvent.KEYCODE_BACK
                || code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_F4) { tv.helpOpen = false; tv.invalidate(); } return; }
        if (tv.menuOpen) { menuKey(code); return; }
        if (tv.mode == TermView.M_PANEL) { panelKey(code, digit); return; }

        bodyKey(code, digit);
    }

    private void bodyKey(int code, boolean digit) {
        // Keys matched here return; anything else falls to the digit check below and, failing
        // that, gets an unbound-key note.
        switch (code) {
            // ---- draft / send ----
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                sendOrExplain();
                return;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // During credential entry CENTER saves the draft as user:password instead of
                // sending.
                if (tv.authEntry) saveAuth();
                else if (tv.listOpen || tv.menuOpen || tv.helpOpen || candidateHighlighted()) {
                    sendOrExplain();
                } else {
                    tv.setNote("CENTER decides in a list; CALL sends");
                }
                return;
            case KeyEvent.KEYCODE_BACK:
                return;                     // see onKeyUp
            case KeyEvent.KEYCODE_CAMERA:
                about();
                return;
            case KeyEvent.KEYCODE_APP_SWITCH:
                // Opens the pad on the page it last showed.
                openPanel(tv.page);
                return;
            case KeyEvent.KEYCODE_F11:
                tv.setNote("F11 is an OEM key here: it opens Yahoo Maps"); return;
            case KeyEvent.KEYCODE_F12:
                tv.setNote("F12 is an OEM key here: it opens Settings"); return;

            // ---- screen nav ----
            case KeyEvent.KEYCODE_DPAD_UP:
                // scrollBy reports whether the view moved; the note tells the user when it could
                // not.
                if (tv.scrollBy(-1)) tv.setNote(""); else tv.setNote("nothing above to scroll"); return;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (tv.scrollBy(1)) tv.setNote(""); else tv.setNote("already at the newest line"); return;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // switchSession wraps, so LEFT on the first session goes to the last.
                switchSession(curSession - 1); return;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                switchSession(curSession + 1); return;

            // ---- predict ----
            case KeyEvent.KEYCODE_F3:
                predictKey(1); return;
            case KeyEvent.KEYCODE_F1:
                predictKey(-1); return;
            case KeyEvent.KEYCODE_F2:
                cycleCharset(); return;
            case KeyEvent.KEYCODE_F4:
                // The selection restarts at the first item each time the menu opens.
                tv.menuOpen = true; tv.menuSel = 0; tv.setNote("menu -- 0-9 or Dpad, CENTER pick");
                tv.invalidate(); return;

            // ---- hole keys ----
            case KeyEvent.KEYCODE_STAR: {
                // During credential entry STAR types the colon that saveAuth needs between user
                // and password.
                if (tv.authEntry) { insert(":"); tv.invalidate(); return; }
                // Example with 15 pages: a fresh STAR on page index 14 moves to (14+1)%15 = 0,
                // while a STAR within T9_MS on the same run stays on the page and cycles its
                // symbols.
                if (!symRepeat()) symPage = (symPage + 1) % SYMS.length;
                insertNextSymbol(SYMS[symPage], "sym " + (symPage + 1) + "/" + SYMS.length);
                return; }
            case KeyEvent.KEYCODE_POUND: {
                // POUND closes the IME prediction, which sends what it committed.
                if (imeCands != null && imeCands.isUp()) { togglePrediction(); return; }
                // Stepping back adds SYMS.length - 1 so the index never goes negative: from page
                // index 0 it gives 14.
                if (!symRepeat()) symPage = (symPage + SYMS.length - 1) % SYMS.length;
                insertNextSymbol(SYMS[symPage], "sym " + (symPage + 1) + "/" + SYMS.length);
                return; }
        }

        // KEYCODE_0 to KEYCODE_9 are consecutive, so subtracting KEYCODE_0 gives the digit 0-9.
        if (digit) { typeDigit(code - KeyEvent.KEYCODE_0); return; }
        tv.setNote("unbound key " + code);
    }

    // True only when candidates show and one is highlighted, so
    // CENTER never sends the line while candidates are showing.
    private boolean candidateHighlighted() {
        return tv.candActive && tv.candChoice() != null; }

    // STAR or POUND again within T9_MS, with no other key between, stays on the page.
    private boolean symRepeat() { return symDigit == symPage && SystemClock.uptimeMillis() - symAt <= T9_MS; }

    // Inserts a symbol of the given page; a repeat on the same page within
    // T9_MS replaces the symbol just typed with the next of that page. labelPrefix
    // is shown in the note ("sym N/N").
    private void insertNextSymbol(String page, String labelPrefix) {
        long now = SystemClock.uptimeMillis();
        int idx;
        // Example on page '・。、': the first press types '・', a second within T9_MS removes it and
        // types '。', a third types '、' and a fourth wraps to '・'.
        if (symRepeat()) {
            idx = (symIdx + 1) % page.length();
            tv.backspaceDraft();
        } else {
            // A new run first fixes any multi-tap character, then records this page as the one
            // whose repeats cycle.
            commitPending(); idx = 0; symDigit = symPage;
        }
        symIdx = idx; symAt = now;
        insert(page.substring(idx, idx + 1));
        tv.setNote(labelPrefix + "  " + page.substring(idx, idx + 1) + "  (again for next)");
        tv.invalidate();
    }

    private void cycleCharset() {
        // Steps through the three charset numbers; resetting the kana buffer and t9Digit keeps a
        // run from the old charset from continuing in the new one.
        tv.charset = (tv.charset + 1) % 3;
        tv.kana.reset(); t9Digit = -1;
        tv.setNote("charset " + tv.charsetName());
        tv.invalidate();
    }

    // F3 moves down and F1 up through the candidates. With Anthy the list is
    // built from the draft (or the kana buffer); otherwise the IME candidate
    // window is used, and toggled when it is not up.
    private void predictKey(int dir) {
        if (Anthy.ready(this)) {
            if (!tv.candMove(dir)) {
                // The reading is the draft when it has text, otherwise the kana buffer.
                String pre = tv.draft.length() > 0 ? tv.draft.toString() : tv.kana.buffer();
                List<String> cands = Arrays.asList(Anthy.convert(pre));
                // Prediction is tried only when conversion gives no candidates.
                if (cands.isEmpty()) cands = Arrays.asList(Anthy.predict(pre));
                // The list is set even when empty, and the note then names the reading that found
                // nothing.
                tv.setCandidateList(cands);
                if (cands.isEmpty()) tv.setNote("no candidates for " + pre);
            }
        } else if (imeCands != null && imeCands.isUp()) {
            if (!tv.candMove(dir)) tv.setNote("no candidates yet -- keep typing");
        } else {
            // With no candidate window up, F1 or F3 opens it instead of moving.
            togglePrediction();
        }
    }

    // ---------- numbers ----------

    private void typeDigit(int d) {
        // The charset picks the source: alpha and katakana go through cycleSet, any other value
        // through kana multi-tap.
        switch (tv.charset) {
            case TermView.CS_ALPHA: putPending(alphaFor(d)); break;
            case TermView.CS_KATA: putPending(kataFor(d)); break;
            default: multiTap(d); break;
        }
        tv.invalidate();
    }

    // Per-digit cyclers for alpha and katakana: a press on the same digit
    // advances to the next character in that digit's set.
    private String alphaFor(int d) { return cycleSet(ALPHA[d], d); }
    private String kataFor (int d) { return cycleSet(KATA [d], d); }

    private String cycleSet(String set, int d) {
        if (set.length() == 0) return "";
        // A one-character set such as '0' has nothing to cycle, so it ends any run and is typed as
        // is.
        if (set.length() == 1) { commitPending(); return set; }
        // Adding 100 keeps these runs apart from kana multi-tap, which stores the bare digit.
        // There is no elapsed-time test here; the run ends when the t9Timeout that putPending
        // posts calls commitPending and resets t9Digit.
        if (t9Digit == (100 + d)) {
            // Example on ALPHA[2] 'abc': successive presses give a, then b, then c, then a again.
            t9Idx = (t9Idx + 1) % set.length();
        } else {
            commitPending();
            t9Digit = 100 + d; t9Idx = 0;
        }
        t9At = SystemClock.uptimeMillis();
        return set.substring(t9Idx, t9Idx + 1);
    }

    /**
     * Window in milliseconds for a repeat press to keep cycling; shared by kana multi-tap, the
     * charset cyclers and the symbol pages.
     */
    private static final long T9_MS = 900;
    /**
     * Posted by putPending: after T9_MS with no further tap, the pending character is fixed in the
     * draft.
     */
    private final Runnable t9Timeout = new Runnable() { public void run() { commitPending(); } };

    // Multi-tap kana: repeated presses of the same digit within T9_MS replace
    // the pending character with the next one of that key's set.
    private void multiTap(int d) {
        long now = SystemClock.uptimeMillis();
        String set = KANA[d];
        if (set.length() == 0) { commitPending(); insert(" "); return; }
        int idx;
        // Both the same digit and a gap under T9_MS are needed: on digit 2 ('かきくけこ') three quick
        // presses leave 'く', while a press 900 ms or more later starts a new 'か'.
        if (t9Digit == d && now - t9At < T9_MS) {
            idx = (t9Idx + 1) % set.length();
            t9Idx = idx;
        } else {
            // New digit: the previous character is committed.
            commitPending();
            t9Digit = d; t9Idx = 0;
            idx = 0;
        }
        t9At = now;
        putPending(set.substring(idx, idx + 1));
    }

    // Puts a multi-tap character in the draft; while one is still pending (the same key again
    // within T9_MS) it is replaced.
    private void putPending(String ch) {
        // Replace the previous in-flight tap with the new member.
        if (pendingLen > 0 && pendingPos >= 0) {
            // Example: pending 'か' at position 4 with pendingLen 1; the next tap deletes 4..5,
            // inserts 'き' there and moves the caret to 5.
            tv.draft.delete(pendingPos, pendingPos + pendingLen);
            tv.draft.insert(pendingPos, ch);
            pendingLen = ch.length();
            tv.setCaret(pendingPos + pendingLen);
        } else {
            // A new character is remembered by the caret position it goes in, so the next tap can
            // find and replace it.
            pendingPos = tv.caret;
            insert(ch);
            pendingLen = ch.length();
        }
        tv.invalidate();
        // Each tap restarts the commit timer, so it fires T9_MS after the last tap rather than the
        // first.
        h.removeCallbacks(t9Timeout);
        h.postDelayed(t9Timeout, T9_MS);
    }

    private void deleteOne() {
        tv.backspaceDraft();
        tv.setNote("delete 1"); }

    private void insert(String s) {
        tv.appendDraft(s);
        // While the candidate source is up, it gets the typed text too.
        if (imeCands != null && imeCands.isUp()) imeCands.feed(s);
    }

    private void commitPending() {
        // Cancelling the timer first keeps a stale timeout from acting on the next run.
        h.removeCallbacks(t9Timeout);
        // The pending character stays in the draft; only the markers that let a later tap replace
        // it are cleared.
        if (pendingLen > 0) { pendingLen = 0; pendingPos = -1; }
        t9Digit = -1;
        // Text held in the kana buffer is flushed to the draft as well.
        if (tv.kana.hasBuffer()) { tv.appendDraft(tv.kana.flush()); tv.invalidate(); }
    }

    // Hides a soft keyboard the activity did not ask for; leaves it alone
    // while the candidate source is up.
    private void hideIme() {
        if (imeCands != null && imeCands.isUp()) return;
        try {
            View content = findViewById(android.R.id.content);
            // Without a content view there is no window token to hide the keyboard from.
            if (content == null) return;
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            // Any failure is swallowed; hiding is tried again on the next focus gain.
            if (imm != null) imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
        } catch (Throwable ignored) {}
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideIme();
    }

    /**
     * Candidate source whose isUp state decides whether typed text is fed to it and what POUND and
     * F1/F3 do.
     */
    private ImeCandidates imeCands;

    // Opens or closes the IME candidate window. Closing takes its committed
    // text as the draft and sends it; opening feeds it the current draft.
    private void togglePrediction() {
        if (imeCands == null) { tv.setNote("prediction unavailable"); return; }
        if (imeCands.isUp()) {
            // The committed text is read before close.
            String c = imeCands.commit();
            imeCands.close();
            tv.mode = TermView.M_BODY;
            tv.setNote("prediction off");
            // Non-empty committed text replaces the draft and is sent at once; an empty commit
            // only closes the window.
            if (c.length() > 0) { tv.replaceDraft(c); send(); } else tv.invalidate();
        } else if (imeCands.open()) {
            tv.mode = TermView.M_BODY;
            tv.setNote("prediction on -- type, ENTER accept, POUND close");
            // The window starts from the whole current draft; later typing reaches it through
            // insert.
            imeCands.feed(tv.draft.toString());
            tv.invalidate();
        } else {
            tv.setNote("IME did not come up -- is iWnn enabled in Settings?");
        }
    }

    // ---------- modes ----------

    private void enterDraft() {
        tv.mode = TermView.M_BODY;
        tv.setNote("pad types  2-9 kana  0 sp  # sp  * case\n"
            + "BACK del  CALL send  F3 model  F4 sess");
        tv.invalidate();
    }

    private void openPanel(int page) {
        // Fixes any pending input before the pad takes the keys.
        commitPending();
        // The cursor restarts at the top-left cell, and panelClamp is then applied for the chosen
        // page.
        tv.page = page; tv.panelRow = 0; tv.panelCol = 0;
        tv.mode = TermView.M_PANEL; tv.panelClamp();
        tv.setNote("pad: " + (page == TermView.P_KANA ? "kana" : page == TermView.P_EMOJI ? "emoji" : "symbols") + "  * page  CENTER pick");
        tv.invalidate();
    }

    private void toggleIme() {
        tv.setNote("platform IME off by design -- 2-9 kana, F1 pad, ENTER type");
    }

    private void panelKey(int code, boolean digit) {
        // Row and column are read once, so each branch moves from the position before this key.
        int row = tv.panelRow, col = tv.panelCol;
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // UP from the top row leaves the pad, fixing any pending input first.
                if (row == 0) { commitPending(); tv.mode = TermView.M_BODY; tv.setNote("pad closed"); }
                else tv.panelRow = row - 1;
                tv.panelClamp(); tv.invalidate(); return;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Rows and columns stop at the pad edges instead of wrapping.
                tv.panelRow = Math.min(TermView.PANEL_ROWS - 1, row + 1); tv.panelClamp(); tv.invalidate(); return;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                tv.panelCol = Math.max(0, col - 1); tv.invalidate(); return;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                tv.panelCol = Math.min(TermView.PANEL_COLS - 1, col + 1); tv.invalidate(); return;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                pick(); return;
            case KeyEvent.KEYCODE_STAR:
                // STAR and POUND wrap through the pad pages with nextPage and prevPage.
                tv.page = nextPage(tv.page); tv.panelClamp(); tv.invalidate(); return;
            case KeyEvent.KEYCODE_POUND:
                tv.page = prevPage(tv.page); tv.panelClamp(); tv.invalidate(); return;
            case KeyEvent.KEYCODE_F1:
            case KeyEvent.KEYCODE_F4:
            case KeyEvent.KEYCODE_APP_SWITCH:
            case KeyEvent.KEYCODE_BACK:
                // These keys close the pad without sending; BACK does no editing here, as
                // onKeyDown saw the pad open.
                tv.mode = TermView.M_BODY; tv.setNote("pad closed");
                return;
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                // CALL sends straight from the pad, with no candidate check.
                send(); return;
        }
        if (digit) {
            // Digits 0-2 pick the pad page.
            int p = code - KeyEvent.KEYCODE_0;
            if (p < TermView.PAGE_COUNT) { tv.page = p; tv.panelClamp(); tv.invalidate(); }
        }
    }

    private void pick() {
        int page = tv.page, row = tv.panelRow, col = tv.panelCol;
        // An empty cell does nothing.
        String cell = TermView.panelCell(page, row, col);
        if (cell.length() == 0) return;
        // Cells outside the action row, but for 変換 and 大小, are typed. On the kana page each cell
        // goes through the kana buffer, so it can combine with what comes next.
        if (!TermView.panelIsAction(row) && !"変換".equals(cell) && !"大小".equals(cell)) {
            // On the kana page the cell's first character goes through tv.kana.feed and whatever
            // it returns is inserted now; other pages fix pending input and insert the whole cell.
            if (page == TermView.P_KANA) insert(tv.kana.feed(cell.charAt(0)));
            else { commitPending(); insert(cell); }
            tv.invalidate();
            return;
        } else {
            // 大小 leaves pending input alone so the case change applies to what is being built;
            // every other action fixes pending input first.
            if (!"大小".equals(cell)) commitPending();
            if ("SPC".equals(cell)) insert(" ");
            else if ("DEL".equals(cell)) deleteOne();
            else if ("ENT".equals(cell)) tv.mode = TermView.M_BODY;
            else if ("SEN".equals(cell)) send();
            else if ("かな".equals(cell)) tv.page = TermView.P_KANA;
            else if ("絵字".equals(cell)) tv.page = TermView.P_EMOJI;
            else if ("記号".equals(cell) || "英数".equals(cell)) tv.page = TermView.P_SYM;
            else if ("戻る".equals(cell)) tv.mode = TermView.M_BODY;
            else if ("変換".equals(cell)) { commitPending(); tv.appendDraft(tv.kana.flush()); }
            else if ("大小".equals(cell)) tv.kana.setUpper(!tv.kana.upper());
        }
        tv.panelClamp();
        tv.invalidate();
    }

    /**
     * Wraps forward: the last page goes back to 0.
     */
    private static int nextPage(int p) { return (p + 1) % TermView.PAGE_COUNT; }
    /**
     * Adding PAGE_COUNT - 1 is one step back without a negative value. Example: 0 gives 2.
     */
    private static int prevPage(int p) { return (p + TermView.PAGE_COUNT - 1) % TermView.PAGE_COUNT; }

    private void menuKey(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_F1:
            case KeyEvent.KEYCODE_F3:
            case KeyEvent.KEYCODE_F4:
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_F11:
            case KeyEvent.KEYCODE_F12:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_APP_SWITCH:
            case KeyEvent.KEYCODE_STAR:
            case KeyEvent.KEYCODE_POUND:
                // These keys close the menu; all but F4 are then handled as if the menu had not
                // been open. For example, STAR or POUND steps the symbol page.
                tv.menuOpen = false; tv.invalidate();
                // handle runs after menuOpen is cleared, so the key reaches the next layer instead
                // of coming back here.
                if (code != KeyEvent.KEYCODE_F4) handle(code);
                return;
            // The selection stops at the first and last items.
            case KeyEvent.KEYCODE_DPAD_UP: tv.menuSel = Math.max(0, tv.menuSel - 1); tv.invalidate(); return;
            case KeyEvent.KEYCODE_DPAD_DOWN: tv.menuSel = Math.min(MENU.length - 1, tv.menuSel + 1); tv.invalidate(); return;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                tv.menuOpen = false; tv.invalidate();
                // Items are matched by their text in MENU, so a label changed there needs the same
                // change here.
                String item = MENU[tv.menuSel];
                // menuWasOpenBeforeList makes closing the list reopen the menu.
                if ("sessions".equals(item)) { menuWasOpenBeforeList = true; openSessions(); }
                else if ("model".equals(item)) { menuWasOpenBeforeList = true; openModels(); }
                else if ("new session".equals(item)) pipe.send("new");
                else if ("continue".equals(item)) { pipe.send("clear"); tv.setNote("history cleared -- next prompt starts fresh"); }
                else if ("stop turn".equals(item)) pipe.send("stop");
                else if ("reconnect".equals(item)) { pipe.stop(); pipe.start(); if (usbOn && usbPipe != null) { usbPipe.stop(); usbPipe.start(); } }
                else if ("transport".equals(item)) toggleTransport();
                else if ("credentials".equals(item)) { tv.authEntry = true; tv.clearDraft(); tv.mode = TermView.M_BODY; tv.setNote("user:password then CENTER saves, * is colon"); }
                else if ("about".equals(item)) about();
                else if ("clear screen".equals(item)) { tv.clearScreen(); tv.addSeg(TermView.S_HEAD, titleText()); tv.setNote("screen cleared"); }
                else tv.setNote("menu closed");
                return;
        }
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
            // 1-9 pick items 1-9, 0 picks item 10.
            int idx = code == KeyEvent.KEYCODE_0 ? 10 : code - KeyEvent.KEYCODE_1 + 1;
            // Example: 3 selects index 2 ('model'), 0 selects index 9 ('clear screen'); numbers
            // past MENU.length are ignored, and CENTER is then replayed through this method.
            if (idx <= MENU.length) { tv.menuOpen = false; tv.menuSel = idx - 1; menuKey(KeyEvent.KEYCODE_DPAD_CENTER); }
        }
    }
    /**
     * Set when a list is opened from the menu; closeList clears it and brings the menu back.
     */
    private boolean menuWasOpenBeforeList;

    // ---------- sessions ----------

    private void openSessions() {
        // Clearing modelPicker makes CENTER in the list switch session instead of choosing a
        // model.
        modelPicker = false;
        ArrayList<String> items = new ArrayList<String>();
        // At most four rows, matching the four slots the sessions event fills.
        for (int i = 0; i < tv.sessCount && i < 4; i++) {
            StringBuilder b = new StringBuilder();
            b.append(i == curSession ? "* " : "  ");
            // Row text is '* 2 name' for the current session and '  2 name' otherwise; listKey
            // reads the number back from column 2.
            b.append(i + 1).append(" ").append(tv.sessName[i]);
            if (tv.sessBusy[i]) b.append(" [busy]");
            items.add(b.toString());
        }
        if (items.isEmpty()) { tv.setNote("no sessions yet"); return; }
        tv.listTitle = "session  (ENTER pick, POUND close)";
        tv.listItems = items;
        // Starts on the current session, or on the last row when curSession is past the list.
        tv.listSel = Math.min(curSession, items.size() - 1);
        tv.listTop = 0;
        tv.listOpen = true;
        tv.setNote("pick a session");
        tv.invalidate();
    }

    private void switchSession(int pick) {
        // Zero known sessions count as one, so the modulo below never divides by zero.
        int total = Math.max(1, tv.sessCount);
        // The double modulo wraps negative picks: with 3 sessions, -1 gives ((-1 % 3) + 3) % 3 =
        // 2.
        pick = ((pick % total) + total) % total;
        if (pick == curSession) { tv.setNote("already on session " + (pick + 1)); return; }
        curSession = pick;
        tv.sessCur = pick;
        // followTail is set and askedHistory cleared so the view follows new output and the next
        // sessions event may fetch this session's history.
        tv.followTail = true;
        askedHistory = false;
        // Sends the host command 'use' with 'i' and the zero-based index.
        pipe.send("use", "i", pick);
        tv.setNote("session " + (pick + 1) + " of " + total);
        tv.invalidate();
    }

    // ---------- models ----------

    private boolean modelPicker;
    /**
     * Posted by openModels for 6000 ms and cancelled when a models event arrives.
     */
    private final Runnable askTimeout = new Runnable() { public void run() {
        // The host never answered 'models': close the empty picker and say so.
        if (modelPicker && tv.listOpen && tv.listItems.isEmpty()) {
            tv.listOpen = false;
            tv.setNote("no reply from the host (" + tv.linkState + ") -- is the bridge running?");
            tv.setErr("host did not answer the model request");
            tv.invalidate();
        } } };

    private void openModels() {
        modelPicker = true;
        pipe.send("models");
        tv.listTitle = "model  (asking the host)";
        // An empty list is what askTimeout checks to tell that no reply came.
        tv.listItems = new ArrayList<String>();
        tv.listSel = 0; tv.listTop = 0; tv.listOpen = true;
        tv.setNote("asking the host for models");
        tv.invalidate();
        // Removing before posting keeps a single timeout pending when the picker is reopened.
        h.removeCallbacks(askTimeout);
        h.postDelayed(askTimeout, 6000);
    }

    private void listKey(int code) {
        int n = tv.listItems.size();
        // With no rows only POUND, BACK or CENTER close the list; other keys are ignored.
        if (n == 0) {
            if (code == KeyEvent.KEYCODE_POUND || code == KeyEvent.KEYCODE_BACK
                    || code == KeyEvent.KEYCODE_DPAD_CENTER) { closeList(); }
            return;
        }
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: tv.listSel = Math.max(0, tv.listSel - 1); tv.invalidate(); return;
            case KeyEvent.KEYCODE_DPAD_DOWN: tv.listSel = Math.min(n - 1, tv.listSel + 1); tv.invalidate(); return;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // The row is read before closeList, which may reopen the menu.
                String row = tv.listItems.get(tv.listSel);
                closeList();
                if (modelPicker) {
                    // The '* ' mark of the current model and the two-space indent of the others
                    // are stripped to give the name.
                    String name = row.startsWith("* ") ? row.substring(2) : row;
                    name = name.trim();
                    pipe.send("model", "name", name);
                    tv.setNote("model -> " + name);
                } else {
                    try {
                        // Example: row '* 2 S2' gives '2' at column 2, so pick 1; only one digit
                        // is read, which fits the four-row limit.
                        int pick = Integer.parseInt(row.substring(2, 3).trim()) - 1;
                        switchSession(pick);
                    } catch (Exception e) {
                        tv.setErr("bad row");
                    }
                }
                tv.invalidate();
                return;
        }
        // Any other key closes a non-empty list.
        closeList(); tv.invalidate();
    }

    private void closeList() {
        tv.listOpen = false; tv.invalidate();
        if (menuWasOpenBeforeList) { menuWasOpenBeforeList = false; tv.menuOpen = true; tv.setNote("menu"); }
    }

    // ---------- transport / auth ----------

    private String transportName() { return pipe instanceof HttpPipe ? "http" : "usb"; }

    private void toggleTransport() {
        // The direction comes from usbOn, not from the type of pipe.
        if (usbOn) {
            if (usbPipe != null) usbPipe.stop();
            if (pipe != null && pipe != usbPipe) pipe.stop();
            // A fresh HttpPipe is built on each switch to http.
            pipe = new HttpPipe(this, this);
            usbOn = false;
            tv.linkState = "http";
            tv.setNote("transport: http");
        } else {
            if (pipe != null) pipe.stop();
            // A fresh UsbPipe is built on each switch back, and usbPipe follows pipe again.
            usbPipe = new UsbPipe(this, this);
            pipe = usbPipe;
            usbOn = true;
            tv.linkState = "usb";
            tv.setNote("transport: usb pipe");
        }
        askedHistory = false;
        // start runs only after pipe has been replaced.
        pipe.start();
        tv.invalidate();
    }

    private void saveAuth() {
        // Pending input is fixed first so it is part of the saved line.
        commitPending();
        String line = tv.takeDraft().trim();
        // Needs at least three characters and a colon after the first character: 'a:b' passes,
        // while ':pw' and 'ab' fail.
        if (line.length() < 3 || line.indexOf(':') <= 0) { tv.setErr("need user:password"); return; }
        try {
            // A non-null result is treated as a failure message and shown in the error line.
            String p = SecretStore.save(this, line);
            if (p != null) { tv.setErr("save failed: " + p); return; }
            // Once stored, the hp_auth.txt file in the app's files directory is deleted.
            new File(getFilesDir(), "hp_auth.txt").delete();
        } catch (Exception e) {
            tv.setErr("save failed: " + e.getMessage()); return; }
        tv.authEntry = false; tv.mode = TermView.M_BODY;
        if (pipe instanceof HttpPipe) { ((HttpPipe) pipe).reloadAuth(this); }
        else { pipe = new HttpPipe(this, this); pipe.start(); }
        askedHistory = false;
        // Only the user part before the colon is shown.
        tv.setNote("credentials saved for " + line.substring(0, line.indexOf(':')));
        tv.invalidate();
    }

    private void about() {
        String mode = pipe instanceof HttpPipe ? ((HttpPipe) pipe).base() : "usb file pipe";
        tv.addSeg(TermView.S_NOTE, "NP701KC / Android 5.1.1 / API 22\n"
            + "480x854 @240dpi, " + tv.getCols() + " cols, " + tv.getBodyRows() + " body rows\n"
            + "transport: " + (usbOn ? "usb" : "http") + "  " + tv.linkState + "\n"
            + mode + "\n"
            + "POUND = all keys.  CALL = menu, transport there.\n");
        // Opens help, so the next POUND, BACK, CENTER or F4 closes it.
        tv.helpOpen = true; tv.invalidate();
    }

    // ---------- draft ----------

    private void send() {
        // Pending input is committed so the last tapped character is part of the prompt.
        commitPending();
        String prompt = tv.takeDraft();
        // The draft has already been taken, so an empty one sends nothing and is not recorded.
        if (prompt.length() == 0) { tv.setNote("empty"); return; }
        sent.add(prompt);
        // The history cursor is put one past the newest entry.
        sentIdx = sent.size();
        pipe.send("prompt", "text", prompt);
        tv.mode = TermView.M_BODY;
        tv.setNote("sent");
        tv.invalidate();
    }

    private void sendOrExplain() {
        // With candidates showing, CALL/HOOK puts the highlighted candidate in place of the
        // reading they were built from (the draft), clears the candidate list and returns
        // without sending.
        if (candidateHighlighted()) {
            // Insert the highlighted candidate instead of sending.
            String c = tv.candChoice();
            tv.setCandidates("");
            if (c != null) tv.replaceDraft(c);
            tv.candList.clear(); tv.candSel = -1; tv.candExpanded = false;
            tv.setNote("candidate inserted");
            tv.invalidate();
            return;
        }
        // With no candidate and an empty draft, nothing is sent.
        if (tv.draft.length() == 0) { tv.setNote("nothing to send -- digits type, pad types"); return; }
        send();
    }

    private void recall(int dir) {
        if (sent.isEmpty()) { tv.setNote("no history"); return; }
        commitPending();
        if (sentIdx == -1) sentIdx = sent.size();
        sentIdx += dir;
        if (sentIdx < 0) sentIdx = 0;
        if (sentIdx >= sent.size()) { sentIdx = sent.size(); tv.clearDraft(); tv.setNote("history end"); return; }
        tv.clearDraft(); tv.appendDraft(sent.get(sentIdx));
        tv.setNote("history " + (sentIdx + 1) + "/" + sent.size());
    }

    // ---------- transport rx ----------

    @Override public void onLink(boolean up, String detail) {
        // A down link shows the detail text after 'DOWN'.
        tv.linkState = transportName() + (up ? " up" : " DOWN " + detail);
        tv.setNote(tv.linkState);
        Log.i("hermesphone", "link " + tv.linkState + " | " + tv.debugState());
        tv.invalidate();
    }

    @Override public void onEvent(JSONObject ev) {
        // Events are told apart by the 'ev' string; a missing or unknown one matches no branch and
        // is ignored.
        String e = ev.optString("ev", "");

        if ("hello".equals(e)) {
            tv.linkState = transportName() + " up";
            tv.setNote("host bridge up, cwd=" + ev.optString("cwd", "?"));
            return;
        }

        if ("sessions".equals(e)) {
            JSONArray list = ev.optJSONArray("list");
            int n = 0;
            if (list != null) {
                // Entries past the fourth are skipped; a non-object entry leaves its slot as it
                // was.
                for (int i = 0; i < list.length() && i < 4; i++) {
                    JSONObject s = list.optJSONObject(i);
                    if (s == null) continue;
                    tv.sessName[i] = s.optString("name", "S" + (i + 1));
                    tv.sessBusy[i] = s.optBoolean("busy", false);
                    // The count comes from the highest 'i' field, falling back to the position:
                    // indices 0, 1 and 2 give 3 sessions.
                    n = Math.max(n, s.optInt("i", i) + 1);
                }
            }
            // An empty or missing list still counts as one session.
            tv.sessCount = Math.max(1, n);
            // A session index past the new count falls back to 0.
            if (curSession >= tv.sessCount) curSession = 0;
            tv.sessCur = curSession;
            // History is asked for once per launch, session switch or transport change, and only
            // while the screen holds nothing but the title.
            if (!askedHistory && tv.lineCount() <= 1) {
                askedHistory = true;
                pipe.send("history");   // restore this screen on a fresh launch
            }
            tv.invalidate();
            return;
        }

        if ("models".equals(e)) {
            // The reply cancels the timeout before anything else.
            h.removeCallbacks(askTimeout);
            modelPicker = true;
            JSONArray arr = ev.optJSONArray("list");
            String current = ev.optString("current", "");
            ArrayList<String> rows = new ArrayList<String>();
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    String name = arr.optString(i, "");
                    if (name.length() == 0) continue;
                    // Blank names are skipped; the current model is marked '* ' and the rest are
                    // indented to the same width.
                    rows.add((name.equals(current) ? "* " : "  ") + name);
                }
            }
            if (rows.isEmpty()) {
                // With no names the picker closes and the error line says so.
                tv.listOpen = false;
                tv.setErr("the host offered no models");
            } else {
                tv.listItems = rows;
                tv.listSel = 0;
                // The selection lands on the marked row, or stays on the first when none matches.
                for (int i = 0; i < rows.size(); i++) if (rows.get(i).startsWith("* ")) tv.listSel = i;
                tv.listTitle = "model  ENTER pick POUND close";
                tv.listOpen = true;
                tv.setNote("model " + current);
            }
            tv.invalidate();
            return;
        }

        if ("history".equals(e)) {
            JSONArray msgs = ev.optJSONArray("messages");
            // The history is applied only to a screen with nothing but the title, so a late or
            // repeated reply does not duplicate lines. User messages also go into the sent list.
            if (msgs != null && msgs.length() > 0 && tv.lineCount() <= 1) {
                for (int i = 0; i < msgs.length(); i++) {
                    JSONObject m = msgs.optJSONObject(i);
                    if (m == null) continue;
                    String role = m.optString("role", "");
                    String text = m.optString("text", "");
                    if (text.length() == 0) continue;
                    if ("user".equals(role)) { tv.addSeg(TermView.S_USER, "> " + text + "\n"); sent.add(text); }
                    else if ("assistant".equals(role)) tv.addSeg(TermView.S_TEXT, text + "\n");
                }
                // The count includes messages skipped for empty text or other roles.
                tv.setNote("restored " + msgs.length() + " messages");
            }
            return;
        }

        if ("user".equals(e)) {
            // A user event starts a turn, and the timer for the done note begins here.
            streaming = true; turnStart = SystemClock.uptimeMillis();
            tv.streamState = "working";
            tv.addSeg(TermView.S_USER, "> " + ev.optString("text", "") + "\n");
            return;
        }

        if ("delta".equals(e)) {
            // A delta with no user event before it starts the turn timer itself.
            if (!streaming) { streaming = true; turnStart = SystemClock.uptimeMillis(); }
            tv.streamDelta(ev.optString("text", ""));
            return;
        }

        if ("reason".equals(e)) {
            return; // reasoning text is not shown
        }

        if ("tool".equals(e)) {
            String ph = ev.optString("phase", "");
            String name = ev.optString("name", "tool");
            String detail = ev.optString("detail", "");
            if ("start".equals(ph)) {
                // Clearing streaming here means the next delta restarts turnStart, so the done
                // note counts from that delta.
                tv.streamEnd();
                streaming = false;
                tv.streamState = "";
                tv.addSeg(TermView.S_TOOL, "* " + name + (detail.length() > 0 ? "  " + detail : "") + "\n");
            } else {
                // Any phase other than 'start' is shown as done.
                tv.addSeg(TermView.S_TOOL, "  . " + name + " done\n");
            }
            return;
        }

        if ("status".equals(e)) {
            tv.setNote(ev.optString("text", ""));
            return;
        }

        if ("clarify".equals(e)) {
            StringBuilder sb = new StringBuilder("[?] ").append(ev.optString("q", ""));
            JSONArray ch = ev.optJSONArray("choices");
            if (ch != null && ch.length() > 0) {
                sb.append('\n');
                // Choices are numbered from 1, one per line.
                for (int i = 0; i < ch.length(); i++)
                    sb.append("   ").append(i + 1).append(") ").append(ch.optString(i)).append('\n');
            }
            tv.addSeg(TermView.S_NOTE, sb.toString());
            tv.setNote("CALL sends your draft as the answer");
            return;
        }

        if ("done".equals(e)) {
            tv.streamEnd();
            streaming = false;
            // Example: 2500 ms since the turn started shows as 'done 2s', since integer division
            // drops the remainder.
            long ms = SystemClock.uptimeMillis() - turnStart;
            tv.streamState = "";
            tv.setNote("done " + (ms / 1000) + "s  calls=" + ev.optInt("api_calls", 0));
            return;
        }

        if ("error".equals(e)) {
            tv.addSeg(TermView.S_ERR, "[error] " + ev.optString("text", "") + "\n");
            // The error goes both into the transcript and into the error line.
            tv.setErr(ev.optString("text", ""));
            return;
        }

        if ("notice".equals(e)) {
            tv.addSeg(TermView.S_NOTE, ev.optString("text", "") + "\n");
        }
    }

    // ---------- tables ----------

    private static final String[] KANA = {
        "をんわ、。・？！", "あいうえお、。？！・ー「」",
        "かきくけこ", "さしすせそ", "たちつてと",
        "なにぬねの", "はひふへほ", "まみむめも",
        "やゆよ", "らりるれろ", "をんわ、。・？！"
    };
    /**
     * Indexed by digit; '0' is a single character, so digit 0 types it at once without cycling.
     */
    private static final String[] ALPHA = {
        "0", ".,-!?", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"
    };
    /**
     * Katakana per digit for the katakana charset, cycled through cycleSet like ALPHA.
     */
    private static final String[] KATA  = {
        "0", "。、・ー", "アイウエオ", "カキクケコ",
        "サシスセソ", "タチツテト", "ナニヌネノ",
        "ハヒフヘホ", "マミムメモ", "ヤユヨラリルレロワヲン"
    };

    // Symbol pages; STAR / POUND step through them.
    private static final String[] SYMS = {
        "・。、",            // p1: kana punctuation
        "「」『』",          // p2: brackets & quotes
        "！？…",            // p3: exclamation / question / ellipsis
        "ー～",              // p4: long mark & wave dash
        "＋－×÷＝",         // p5: math-ish
        "＃＆",              // p6: hash & ampersand
        "％＄",              // p7: percent & dollar
        "＠＠",              // p8: at-signs
        "／＼",              // p9: slashes
        "（）〔〕",          // p10: parentheses variants
        "〈〉《》",          // p11: angle brackets
        "【】",              // p12: lenticular brackets
        "〒→←↑↓",            // p13: postal mark & arrows
        "℃￥＄",            // p14: unit symbols
        "①②③④⑤"            // p15: enclosed numbers
    };

    /**
     * The order sets the digit shortcuts: 1 picks 'continue' and 0 the tenth item, 'clear screen'.
     */
    private static final String[] MENU = {
        "continue", "sessions", "model", "new session", "stop turn",
        "transport", "credentials", "reconnect", "about", "clear screen"
    };

    /**
     * Short names for the log line and tv.lastKey; digits become D0-D9 and unnamed codes '?'.
     */
    private static String keyName(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: return "UP";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "DOWN";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "LEFT";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "RIGHT";
            case KeyEvent.KEYCODE_DPAD_CENTER: return "CENTER";
            case KeyEvent.KEYCODE_CALL: return "CALL";
            case KeyEvent.KEYCODE_STAR: return "STAR";
            case KeyEvent.KEYCODE_POUND: return "POUND";
            case KeyEvent.KEYCODE_BACK: return "BACK";
            case KeyEvent.KEYCODE_F1: return "F1";
            case KeyEvent.KEYCODE_F2: return "F2";
            case KeyEvent.KEYCODE_F3: return "F3";
            case KeyEvent.KEYCODE_F4: return "F4";
            case KeyEvent.KEYCODE_F11: return "F11";
            case KeyEvent.KEYCODE_F12: return "F12";
            case KeyEvent.KEYCODE_CAMERA: return "CAMERA";
            case KeyEvent.KEYCODE_ENDCALL: return "ENDCALL";
            case KeyEvent.KEYCODE_HEADSETHOOK: return "HOOK";
            case KeyEvent.KEYCODE_APP_SWITCH: return "APPSW";
        }
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) return "D" + (code - KeyEvent.KEYCODE_0);
        return "?";
    }
}
