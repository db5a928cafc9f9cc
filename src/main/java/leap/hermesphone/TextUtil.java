/*
 * Breaks a string into display cells, each a base code point plus any marks or joiners after it,
 * one or two columns wide, then measures, wraps, clips and pads by summing those widths. Every
 * helper goes through cells(), so measuring and cutting agree on where a cell ends, and a base is
 * never split from its marks.
 */
package leap.hermesphone;

import java.util.ArrayList;
import java.util.List;

/**
 * Display string helpers for a monospace grid: combining marks, variation
 * selectors and ZWJ attach to the previous cell, wide characters take two
 * columns, wrap never splits a cell, clip works in columns.
 */
final class TextUtil {

    private TextUtil() { }

    static boolean isContinuation(int cp) {
        // The explicit ranges are checked first; anything else counts as a continuation when its
        // general category is non-spacing mark, enclosing mark or format.
        if ((cp >= 0x0300 && cp <= 0x036F) || (cp >= 0x1AB0 && cp <= 0x1AFF)
                || (cp >= 0x1DC0 && cp <= 0x1DFF) || (cp >= 0x20D0 && cp <= 0x20FF)
                || (cp >= 0xFE20 && cp <= 0xFE2F)) return true; // combining diacritics
        if (cp == 0x200D || cp == 0xFE0F || cp == 0xFE0E || cp == 0xFEFF) return true;
        if (cp >= 0x1F3FB && cp <= 0x1F3FF) return true; // fitzpatrick modifiers
        if (cp >= 0xE0100 && cp <= 0xE01EF) return true; // variation selectors sup.
        int t = Character.getType(cp);
        return t == Character.NON_SPACING_MARK
                || t == Character.ENCLOSING_MARK
                || t == Character.FORMAT;
    }

    /**
     * Width is 1 or 2 for a visible cell, 4 for a tab and 0 for a line break.
     */
    static final class Cell {
        final String text;
        final int width;
        Cell(String t, int w) { text = t; width = w; }
    }

    /**
     * Example: "e" followed by a combining mark, then "x", gives two cells of width 1, "e" with
     * its mark and "x"; a mark with no base before it is dropped.
     */
    static List<Cell> cells(String s) {
        List<Cell> out = new ArrayList<Cell>(s.length() + 8);
        StringBuilder cur = null;
        int curW = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            int len = Character.charCount(cp);
            if (isContinuation(cp)) {
                if (cur != null) cur.appendCodePoint(cp);
                // else a leading mark is dropped
            } else {
                // A new base or a line break closes the pending cell first, so marks never attach
                // across them.
                if (cur != null) { out.add(new Cell(cur.toString(), curW)); cur = null; }
                if (cp == '\n' || cp == '\r' || cp == '\t') {
                    // Line breaks are zero-width cells of their own. Both \r and \n become "\n",
                    // and "\r\n" gives one break; a tab becomes four spaces, four columns wide.
                    if (cp != '\r' || !s.startsWith("\n", i + 1))
                        out.add(cp == '\t' ? new Cell("    ", 4) : new Cell("\n", 0));
                } else {
                    cur = new StringBuilder();
                    cur.appendCodePoint(cp);
                    curW = isWide(cp) ? 2 : 1;
                }
            }
            // Advances by two chars for a surrogate pair, so supplementary code points stay whole.
            i += len;
        }
        // The last pending cell has no following base to close it.
        if (cur != null) out.add(new Cell(cur.toString(), curW));
        return out;
    }

    static int widthOf(String s) {
        int w = 0;
        // Line-break cells count zero and a tab four, as in wrap().
        for (Cell c : cells(s)) w += c.width;
        return w;
    }

    static List<String> wrap(String s, int cols) {
        List<String> out = new ArrayList<String>();
        // With this floor even a four-column tab cell fits on an empty line, so no output line is
        // wider than cols.
        if (cols < 4) cols = 4;
        StringBuilder ln = new StringBuilder();
        int lnW = 0;
        for (Cell c : cells(s)) {
            // '\n' ends the line.
            if (c.width == 0 && c.text.charAt(0) == '\n') {
                out.add(ln.toString()); ln.setLength(0); lnW = 0; continue;
            }
            // The lnW > 0 test keeps a too-wide first cell from emitting an empty line ahead of
            // it.
            if (lnW + c.width > cols && lnW > 0) {
                out.add(ln.toString()); ln.setLength(0); lnW = 0;
            }
            ln.append(c.text); lnW += c.width;
        }
        // Example: "ab\n" gives "ab" followed by an empty line, and an empty string gives one
        // empty line.
        out.add(ln.toString());
        return out;
    }

    static String clip(String s, int cols) {
        if (cols <= 0) return "";
        // Text that already fits comes back unchanged, without the marker.
        if (widthOf(s) <= cols) return s;
        StringBuilder b = new StringBuilder();
        int w = 0;
        for (Cell c : cells(s)) {
            // One column is kept for the '~'. Example: "あいう" with cols 4 has width 6. あ fits the 3
            // free columns, but い would bring the total to 4, so the result is "あ~", three columns
            // wide. The loop stops at the first cell that does not fit, and no later, narrower
            // cell is tried.
            if (w + c.width > cols - 1) break;
            b.append(c.text); w += c.width;
        }
        return b.append('~').toString();
    }

    static String pad(String s, int cols) {
        int w = widthOf(s);
        // Never truncates: text at or over cols is returned as it is.
        if (w >= cols) return s;
        StringBuilder b = new StringBuilder(s);
        while (w < cols) { b.append(' '); w++; }
        return b.toString();
    }

    /** East Asian wide/fullwidth ranges plus common emoji. */
    static boolean isWide(int c) {
        // Anything below the first listed range is narrow, which skips the long chain for most
        // Latin text.
        if (c < 0x1100) return false;
        return (c >= 0x1100 && c <= 0x115F)
                || (c >= 0x2E80 && c <= 0x303E)
                || (c >= 0x3041 && c <= 0x33FF)
                || (c >= 0x3400 && c <= 0x4DBF)
                || (c >= 0x4E00 && c <= 0xA4CF)
                || (c >= 0xA960 && c <= 0xA97F)
                || (c >= 0xAC00 && c <= 0xD7A3)
                || (c >= 0xF900 && c <= 0xFAFF)
                || (c >= 0xFE10 && c <= 0xFE19)
                || (c >= 0xFE30 && c <= 0xFE6F)
                || (c >= 0xFF00 && c <= 0xFF60)
                || (c >= 0xFFE0 && c <= 0xFFE6)
                || (c >= 0x1F004 && c <= 0x1F004)
                || (c >= 0x1F0CF && c <= 0x1F0CF)
                || (c >= 0x1F18E && c <= 0x1F18E)
                || (c >= 0x1F191 && c <= 0x1F19A)
                || (c >= 0x1F200 && c <= 0x1F320)
                || (c >= 0x1F32D && c <= 0x1F335)
                || (c >= 0x1F337 && c <= 0x1F37C)
                || (c >= 0x1F37E && c <= 0x1F393)
                || (c >= 0x1F3A0 && c <= 0x1F3CA)
                || (c >= 0x1F3CF && c <= 0x1F3D3)
                || (c >= 0x1F3E0 && c <= 0x1F3F0)
                || (c >= 0x1F3F4 && c <= 0x1F3F4)
                || (c >= 0x1F3F8 && c <= 0x1F43E)
                || (c >= 0x1F440 && c <= 0x1F440)
                || (c >= 0x1F442 && c <= 0x1F4FC)
                || (c >= 0x1F4FF && c <= 0x1F53D)
                || (c >= 0x1F54B && c <= 0x1F54E)
                || (c >= 0x1F550 && c <= 0x1F567)
                || (c >= 0x1F57A && c <= 0x1F57A)
                || (c >= 0x1F595 && c <= 0x1F596)
                || (c >= 0x1F5A4 && c <= 0x1F5A4)
                || (c >= 0x1F5FB && c <= 0x1F64F)
                || (c >= 0x1F680 && c <= 0x1F6C5)
                || (c >= 0x1F6CC && c <= 0x1F6CC)
                || (c >= 0x1F6D0 && c <= 0x1F6D2)
                || (c >= 0x1F6EB && c <= 0x1F6EC)
                || (c >= 0x1F6F4 && c <= 0x1F6FC)
                || (c >= 0x1F7E0 && c <= 0x1F7EB)
                || (c >= 0x1F90C && c <= 0x1F93A)
                || (c >= 0x1F93C && c <= 0x1F945)
                || (c >= 0x1F947 && c <= 0x1F9FF)
                || (c >= 0x1FA70 && c <= 0x1FAFF)
                || (c >= 0x20000 && c <= 0x3FFFD);
    }
}
