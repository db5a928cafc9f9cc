/*
 * Hosts an invisible EditText for the soft keyboard to type into, and after every text change
 * reports the span the keyboard marks as composing. open focuses the host and asks the input
 * method to show; feed appends text; commit takes and clears the whole buffer; close hides the
 * keyboard and clears both the listener's reading and the text. Clearing the text fires the
 * watcher again, so commit and close also report an empty reading.
 */
package leap.hermesphone;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class ImeCandidates {

    interface Listener {
        void onCandidates(String reading);
    }

    private final Listener listener;
    private final InputMethodManager imm;
    private final EditText host;
    private boolean up;

    ImeCandidates(Context ctx, Listener l) {
        this.listener = l;
        imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        host = new EditText(ctx);
        host.setVisibility(View.INVISIBLE);
        host.setBackgroundColor(Color.TRANSPARENT);
        host.setTextColor(Color.TRANSPARENT);
        host.setCursorVisible(false);
        host.setSingleLine(true);

        // Turns off the extract view and fullscreen mode, so the keyboard does not cover the
        // screen with its own edit box.
        host.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_ACTION_NONE);
        host.setFocusable(true);
        host.setFocusableInTouchMode(true);
        host.setSingleLine(true);

        host.setInputType(
              InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        host.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a,
                                                    int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a,
                                                int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                publish(s);
            }
        });
    }

    View view() { return host; }

    /**
     * Without a valid composing span the reading is ""; for text "abc" with composing 1..3, it is
     * "bc".
     */
    private void publish(Editable s) {
        String reading = "";
        try {
            int a = BaseInputConnection.getComposingSpanStart(s);
            int b = BaseInputConnection.getComposingSpanEnd(s);
            if (a >= 0 && b > a && b <= s.length()) {
                reading = s.subSequence(a, b).toString();
            }
        } catch (Throwable ignore) {}
        listener.onCandidates(reading);
    }

    boolean open() {
        if (imm == null) return false;
        host.requestFocus();
        try {
            // up records whether the input method accepted the request; it is false when no
            // manager exists or the call throws.
            up = imm.showSoftInput(host, 0);
            return up;
        } catch (Throwable t) {
            up = false;
            return false;
        }
    }

    void close() {
        up = false;
        // The listener is told "" before the keyboard hides, and setText then reports "" again
        // through the watcher.
        listener.onCandidates("");
        if (imm != null) {
            try { imm.hideSoftInputFromWindow(host.getWindowToken(), 0); }
            catch (Throwable ignore) {}
        }

        host.setText("");
    }

    void feed(String s) {
        if (s == null || s.length() == 0) return;
        Editable e = host.getText();
        e.insert(e.length(), s);

        // Moving the selection to the end makes the next keyboard input follow the appended text.
        host.setSelection(e.length());
    }

    String commit() {
        String s = host.getText().toString();
        host.setText("");
        return s;
    }

    boolean isUp() { return up; }
}
