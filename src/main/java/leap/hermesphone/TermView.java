/*
 * Draws a terminal-like screen on an Android View. Text arrives as styled segments, either whole
 * or as streamed deltas, and buildLines wraps it into rows that scroll under a two-row header.
 * Candidate, draft, status and legend rows sit at the foot, with an optional panel grid and menu,
 * help and list overlays drawn on top. Controller code sets the package-private fields and calls
 * the action methods, and those methods call invalidate so onDraw repaints. Layout is lazy:
 * mutators set layoutDirty, and onDraw rebuilds the rows and clamps scroll before painting, sizing
 * the body from whatever the foot areas leave.
 */
package leap.hermesphone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Terminal-style renderer: styled segments wrapped to rows, a scrollable body
 * under a two-row header, and candidate, draft, status and legend rows at the foot.
 */
public class TermView extends View {

    // Terminal grid.
    static final int M_BODY = 0, M_PANEL = 2;
    /**
     * Matches the three page constants below; gridFor maps each page to its grid.
     */
    static final int PAGE_COUNT = 3;
    static final int P_SYM = 0, P_KANA = 1, P_EMOJI = 2;
    /**
     * charsetName maps these values to labels, and any other value is shown as the kana label.
     */
    static final int CS_KANA = 0, CS_ALPHA = 1, CS_KATA = 2;

    // Palette (dark terminal).
    private static final int COL_BG     = 0xFF0A0E13;
    private static final int COL_FG     = 0xFFDCE7F0;
    private static final int COL_DIM    = 0xFF6B8299;
    private static final int COL_USER   = 0xFF86E39B;
    private static final int COL_TOOL   = 0xFFFFC777;
    private static final int COL_ERR    = 0xFFFF7B72;
    private static final int COL_CUR    = 0xFF5CD1FF;
    private static final int COL_INPUT_BG = 0xFF101821;
    private static final int COL_SEL    = 0xFF15334F;
    private static final int COL_ACC    = 0xFF5CD1FF;

    // Semantic segment kinds; colors resolve at draw time.
    static final int S_TEXT = 0, S_USER = 1, S_TOOL = 2, S_ERR = 3, S_NOTE = 4, S_HEAD = 5;

    /**
     * A run of text drawn in one style; open stays true only for the live stream segment until
     * streamEnd closes it.
     */
    static final class Seg {
        final int style;
        final StringBuilder sb = new StringBuilder();
        boolean open;
        Seg(int style, boolean open) { this.style = style; this.open = open; }
    }

    /**
     * Kept in arrival order, and buildLines wraps each segment in turn; lineCount reports
     * segments, not wrapped rows.
     */
    private final ArrayList<Seg> segs = new ArrayList<Seg>();

    /**
     * cellW is the mono width of "0" and at least 1, lineH is textSize times 1.42 rounded, and
     * cols is the view width over cellW with a floor of 8. At 22sp, lineH is round(31.24) = 31.
     */
    private float textSize;
    private int cellW, lineH, cols;

    // Row-level layout of the segments so far.
    private ArrayList<String> lineText = new ArrayList<String>();
    /**
     * Parallel to lineText: the style at index i colors row i.
     */
    private ArrayList<Integer> lineStyle = new ArrayList<Integer>();
    /**
     * Set by every change to segments or font; onDraw rebuilds the rows only when it is true.
     */
    private boolean layoutDirty = true;

    // State.
    int mode = M_BODY, page = P_KANA;
    /**
     * Index into FONT_SIZES; 3 selects 22sp.
     */
    int fontIdx = 3;
    int scroll = 0;            // top visible body line when !followTail
    /**
     * While true, clampScroll pins scroll to the last page of rows, so new text stays in view.
     */
    boolean followTail = true;
    String title = "";
    String status = "", statusKind = "";
    String lastKey = "";
    // Header meta: sessions + connection state.
    String streamState = "";
    /**
     * Four fixed slots; headerState caps the current index at 3 and lists at most four sessions.
     */
    String[] sessName = {"-", "-", "-", "-"};
    boolean[] sessBusy = {false, false, false, false};
    int sessCount = 1, sessCur = 0;
    String linkState = "connecting";
    // Menu overlay.
    boolean menuOpen = false;
    int menuSel = 0;
    /**
     * drawMenu labels item i with the digit i+1, and the tenth item (index 9) with 0.
     */
    String[] menuItems = {"continue", "sessions", "model", "new session",
            "stop turn", "transport", "credentials", "reconnect", "about", "clear screen"};
    // Keys help overlay (NP701KC mapping cheat-sheet).
    boolean helpOpen = false;
    // Auth entry: the draft row is shown with an "auth" prefix.
    boolean authEntry = false;
    // Generic selection overlay.
    boolean listOpen = false;
    String listTitle = "";
    ArrayList<String> listItems = new ArrayList<String>();
    /**
     * listTop is the first visible item; drawList moves it so that listSel stays inside the
     * visible window.
     */
    int listSel = 0, listTop = 0;
    // Live stream segment: deltas append to their own style-0 segment until closed.
    private Seg streamSeg;
    long streamStartMs;

    /**
     * The first entry is drawn in the accent color as a title; drawHelp draws only the rows that
     * fit its box.
     */
    private static final String[] HELP = {
            "NP701KC keys", "",
            "D-pad UP/DOWN   scroll",
            "D-pad LEFT/RIGHT  session 1-4",
            "1 2 3 4          session n",
            "CENTER          decide (row/cand)",
            "CALL  receiver   send",
            "STAR            pad page cycle",
            "POUND           space / panel",
            "BACK            del one (hold: all)",
            "", "F1  predict candidate up",
            "F3  predict candidate down",
            "F2  charset かな abc KATA",
            "F4  menu (0-9 pick)", "",
            "digits type directly; no ENTER", "to edit needed first.",
            "", "POUND or CENTER closes",
    };

    // Candidate strip + draft line.
    String candStrip = "";
    /**
     * candStrip is the one-row text; candList is the expanded list; candSel is -1 when nothing is
     * highlighted.
     */
    boolean candActive = false;
    ArrayList<String> candList = new ArrayList<String>();
    int candSel = -1;
    boolean candExpanded = false;
    // Charset F2 cycles: kana -> alpha -> kata.
    int charset = CS_KANA;

    // Virtual-panel cursor; the last grid row holds the action keys.
    static final int PANEL_ROWS = 6, PANEL_COLS = 8;
    /**
     * Row 5, the last row in each of the three grids, which holds the action keys.
     */
    static final int PANEL_ACTION_ROW = PANEL_ROWS - 1;
    int panelRow = 0, panelCol = 0;
    /**
     * caret is an index into draft in UTF-16 units, so a surrogate-pair emoji spans two positions.
     */
    final StringBuilder draft = new StringBuilder();
    int caret = 0;
    final Kana kana = new Kana();

    /**
     * Any page value other than kana or emoji falls back to the symbol grid.
     */
    static String[][] gridFor(int p) {
        return p == P_KANA ? G_KANA : p == P_EMOJI ? G_EMOJI : G_SYM;
    }

    static String panelCell(int p, int row, int col) {
        String[][] grid = gridFor(p);
        // Out-of-range coordinates yield "", which callers treat the same as an empty cell.
        return row < 0 || row >= grid.length || col < 0 || col >= grid[row].length
                ? "" : grid[row][col];
    }

    static boolean panelCellEmpty(int p, int row, int col) {
        return panelCell(p, row, col).length() == 0;
    }

    static int panelGridRows(int p) { return gridFor(p).length; }

    static boolean panelIsAction(int row) { return row == PANEL_ACTION_ROW; }

    void panelClamp() {
        // Each grid has 6 rows, so the row is clamped to 0..5 and the column to 0..7. A clamped
        // cell can still be empty, such as kana row 3, columns 2 to 7.
        panelRow = Math.max(0, Math.min(panelGridRows(page) - 1, panelRow));
        panelCol = Math.max(0, Math.min(PANEL_COLS - 1, panelCol));
    }

    // Panel pages: character rows above a final action row.
    private static final String[][] G_SYM = {
            {"a","b","c","d","e","f","g","h"},
            {"i","j","k","l","m","n","o","p"},
            {"q","r","s","t","u","v","w","x"},
            {"y","z","0","1","2","3","4","5"},
            {"6","7","8","9","-","_","/",":"},
            {"SPC","DEL","ENT","SEN","かな","絵字","英数","戻る"},
    };
    /**
     * The empty strings in row 3 are skipped by drawPanel and reported by panelCellEmpty.
     */
    private static final String[][] G_KANA = {
            {"q","w","e","r","t","y","u","i"},
            {"o","p","a","s","d","f","g","h"},
            {"j","k","l","z","x","c","v","b"},
            {"n","m","","","","","",""},
            {"変換","大小","-",".",",","?","!","/"},
            {"SPC","DEL","ENT","SEN","絵字","記号","?","戻る"},
    };

    /**
     * Each entry is a surrogate pair encoding one code point above 0x2000, so it is drawn with the
     * wide paint.
     */
    private static final String[][] G_EMOJI = {
            {"\ud83d\ude00","\ud83d\ude03","\ud83d\ude04","\ud83d\ude01","\ud83d\ude06","\ud83d\ude05","\ud83e\udd23","\ud83d\ude02"},
            {"\ud83d\ude42","\ud83d\ude43","\ud83d\ude09","\ud83d\ude0a","\ud83d\ude07","\ud83e\udd70","\ud83d\ude0d","\ud83e\udd29"},
            {"\ud83d\ude18","\ud83d\ude17","\ud83d\ude1a","\ud83d\ude19","\ud83d\ude0b","\ud83d\ude1b","\ud83d\ude1c","\ud83e\udd2a"},
            {"\ud83d\ude1d","\ud83e\udd17","\ud83e\udd2d","\ud83e\udd14","\ud83d\ude10","\ud83d\ude11","\ud83d\ude0f","\ud83d\ude12"},
            {"\ud83d\ude44","\ud83d\ude34","\ud83d\ude22","\ud83d\ude2d","\ud83d\ude31","\ud83d\ude24","\ud83e\udd2f","\ud83e\udd73"},
            {"SPC","DEL","ENT","SEN","かな","絵字","記号","戻る"},
    };

    private final Paint mono = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Proportional font for wide glyphs (code point >= 0x2000); ASCII stays on the mono grid.
    private final Paint wide = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared paints that are recolored on every stroke or fill call and returned, so each result
     * is only good until the next call.
     */
    private final Paint sp = new Paint();
    private final Paint fp = new Paint();

    /**
     * Sizes in the unit that cycleFont reports as sp; fontIdx indexes this array.
     */
    private static final float[] FONT_SIZES = {14f, 16f, 19f, 22f, 26f};

    public TermView(Context c) { super(c); init(); }
    public TermView(Context c, AttributeSet a) { super(c, a); init(); }

    /**
     * The typefaces must be set before applyFont measures "0", or cellW would come from the
     * default typeface.
     */
    private void init() {
        setBackgroundColor(COL_BG);
        mono.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
        wide.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        applyFont();
    }

    private void applyFont() {
        // fontIdx is clamped so that an out-of-range value picks the nearest end size instead of
        // throwing.
        textSize = FONT_SIZES[Math.max(0, Math.min(FONT_SIZES.length - 1, fontIdx))];
        mono.setTextSize(textSize);
        wide.setTextSize(textSize);
        cellW = Math.max(1, (int) Math.ceil(mono.measureText("0")));
        lineH = Math.round(textSize * 1.42f);
        // getWidth is 0 before layout, so cols falls back to 8 here; onDraw calls applyFont again
        // once the width gives a different count.
        cols = Math.max(8, getWidth() / cellW);
        layoutDirty = true;
    }

    void cycleFont() {
        // Wraps from the last size back to 14sp.
        fontIdx = (fontIdx + 1) % FONT_SIZES.length;
        applyFont();
        // Shows the new size and column count, for example "font 26sp (18 cols)".
        setNote("font " + (int) FONT_SIZES[fontIdx] + "sp (" + cols + " cols)");
    }

    // --- stream model ---

    void addSeg(int style, String text) {
        // A closed segment. If a stream is open, its segment keeps its place, so later deltas land
        // above this text.
        segs.add(new Seg(style, false));
        segs.get(segs.size() - 1).sb.append(text);
        // Any new text turns tail-follow back on, pulling a scrolled-back view to the bottom.
        layoutDirty = true; followTail = true;
        invalidate();
    }

    /** Forget all rows. */
    void clearScreen() {
        // Dropping the stream reference means the next delta starts a fresh segment instead of
        // writing to a removed one.
        segs.clear();
        streamSeg = null;
        layoutDirty = true; followTail = true; scroll = 0;
        invalidate();
    }

    void streamStart() {
        // Stream text always uses the plain S_TEXT style.
        streamSeg = new Seg(S_TEXT, true);
        segs.add(streamSeg);
        layoutDirty = true; followTail = true;
        invalidate();
    }

    void streamDelta(String text) {
        // A delta without a prior streamStart opens the stream itself.
        if (streamSeg == null) streamStart();
        streamSeg.sb.append(text);
        layoutDirty = true; followTail = true;
        invalidate();
    }

    void streamEnd() {
        if (streamSeg != null) {
            streamSeg.open = false;
            // Removes or ends the stream segment, wherever it stands in the list. A stream that
            // received no text leaves no row behind. A non-empty one gets a trailing newline, so
            // the next segment starts on a fresh row.
            if (streamSeg.sb.length() == 0) segs.remove(streamSeg);
            else streamSeg.sb.append('\n');
            // Clearing the reference sends later deltas to a new segment.
            streamSeg = null;
        }
        layoutDirty = true; followTail = true;
        invalidate();
    }

    /**
     * setNote clears statusKind so the status draws dim, while setErr's "err" draws it in the
     * error color.
     */
    void setNote(String s) { status = s; statusKind = ""; invalidate(); }
    void setErr(String s) { status = s; statusKind = "err"; invalidate(); }

    // --- geometry ---

    private int rowsTotal() { return Math.max(6, getHeight() / lineH); }
    /**
     * Zero outside panel mode. For example, 20 total rows give min(7, 11) = 7, the title plus all
     * six grid rows, and 12 rows give min(7, 3) = 3, the title plus two grid rows.
     */
    private int panelRows() {
        if (mode != M_PANEL) return 0;
        // One title row above the page's grid rows.
        return Math.min(panelGridRows(page) + 1,
                Math.max(0, rowsTotal() - 9));
    }
    private int legendRows() {
        // Wrapped at no fewer than 10 columns, then held to 1..3 rows, the same cap the legend
        // loop in onDraw uses.
        return Math.max(1, Math.min(3, TextUtil.wrap(legend(), Math.max(10, cols)).size()));
    }
    private int candRows() {
        if (!candActive || candStrip.length() == 0) return 0;
        // An expanded list takes up to 3 rows; collapsed, the strip takes one.
        if (candExpanded) return Math.min(3, candList.size());
        return 1;
    }
    private int draftRows() {
        int width = Math.max(10, cols - 2);
        // The draft takes 1..4 rows at two columns narrower than the body.
        return Math.max(1, Math.min(4, TextUtil.wrap(draftText(), width).size()));
    }
    private int bodyRows() {
        // Two header rows and every foot area are taken from the screen rows, with at least 3 rows
        // left for the body. For example, 20 total, one candidate, one draft, one status, two
        // legend and no panel rows leave 20-2-1-1-1-2-0 = 13.
        return Math.max(3, rowsTotal() - 2 - candRows() - draftRows() - 1 - legendRows() - panelRows());
    }
    /**
     * The body starts below the two header rows.
     */
    private int bodyTop() { return lineH * 2; }
    private int bodyBottom() { return bodyTop() + bodyRows() * lineH; }
    private int panelTop() { return bodyBottom(); }

    private void buildLines() {
        // Fresh lists are built each time rather than cleared in place.
        lineText = new ArrayList<String>();
        lineStyle = new ArrayList<Integer>();
        int width = Math.max(10, cols);
        for (Seg s : segs) {
            for (String line : TextUtil.wrap(s.sb.toString(), width)) {
                // Once a row exists, every empty string from wrap is dropped, so blank lines
                // inside or between segments take no row.
                if (line.length() == 0 && lineText.size() > 0) continue;
                lineText.add(line);
                lineStyle.add(s.style);
            }
        }
        // Leaves at least one row, so the scroll math and the drawing loop never work on an empty
        // list.
        if (lineText.isEmpty()) { lineText.add(""); lineStyle.add(S_NOTE); }
        layoutDirty = false;
    }

    private void clampScroll() {
        // For example, 40 rows with 13 body rows give maxScroll 27, so the view can show rows
        // 27..39 at most.
        int maxScroll = Math.max(0, lineText.size() - bodyRows());
        if (followTail) scroll = maxScroll;
        else if (scroll > maxScroll) scroll = maxScroll;
        // Guards the case where the body holds every row and maxScroll is 0.
        if (scroll < 0) scroll = 0;
    }

    // --- header / foot text ---

    private String headerText() {
        // Falls back to "Hermes" when no title is set.
        return title.length() == 0 ? "Hermes" : title;
    }

    private String headerState() {
        StringBuilder b = new StringBuilder();
        // Current session name clipped to 8 cells, then the numbers with brackets around the
        // current one and '*' after busy ones. With names "main", count 2, cur 0 and session 0
        // busy, the result is "main[1* 2]"; with cur 1 it is "main 1[2]".
        b.append(TextUtil.clip(sessName[Math.min(sessCur, 3)], 8));
        for (int i = 0; i < sessCount && i < 4; i++) {
            b.append(i == sessCur ? '[' : ' ').append(i + 1);
            if (sessBusy[i]) b.append('*');
        }
        b.append(']');
        // A non-empty streamState overrides linkState.
        String st = streamState.length() > 0 ? streamState : linkState;
        // The state text gets the columns left after the session part, but never fewer than 4
        // cells.
        int rem = Math.max(4, cols - TextUtil.widthOf(b.toString()) - 1);
        b.append(' ').append(TextUtil.clip(st, rem));
        return b.toString();
    }

    private String draftText() {
        return (authEntry ? "auth " : "") + draft.toString();
    }

    private String legend() {
        // The panel legend replaces the typing legend while in panel mode.
        if (mode == M_PANEL) {
            return "Dpad move  ENTER pick  * page\n0 英数  1 かな  2 絵字  F1 close";
        }
        return "digits type  # sp  * pad  BACK del/hold-clear\n"
                + "F1/F3 predict  F2 charset  F4 menu  CALL send";
    }

    // --- drawing ---

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        // Nothing is drawn until the view has a width, since cols depends on it.
        if (getWidth() == 0) return;
        // Refits the font when the width gives a different column count, which also marks the rows
        // for a rebuild.
        if (cellW <= 1 || cols != Math.max(8, getWidth() / cellW)) applyFont();
        // Rows must be rebuilt before clampScroll, because the scroll bounds come from the row
        // count.
        if (layoutDirty) buildLines();
        clampScroll();

        int x0 = x0();

        // Header: title row and session/link state row.
        drawLine(c, headerText(), x0, lineH - 4, colorFor(S_HEAD));
        drawLine(c, headerState(), x0, lineH * 2 - 4, COL_DIM);

        // Body.
        int bodyTop = bodyTop(), rows = bodyRows();
        // Draws only the window of rows from scroll to scroll plus the body rows.
        int first = scroll, last = Math.min(lineText.size(), scroll + rows);
        for (int i = first; i < last; i++) {
            int y = bodyTop + (i - first) * lineH + lineH - 4;
            drawLine(c, lineText.get(i), x0, y, colorFor(lineStyle.get(i)));
        }
        // A "v" at the right edge marks rows hidden below the body.
        if (scroll + rows < lineText.size()) {
            c.drawText("v", getWidth() - cellW - 2, bodyTop + rows * lineH - 4,
                    paint(COL_ACC, true));
        }

        if (mode == M_PANEL) drawPanel(c, panelTop());

        // Composing overlay.
        int footTop = bodyTop + rows * lineH + panelRows() * lineH;
        int candH = candRows() * lineH, draftH = draftRows() * lineH;
        int y = footTop + lineH - 4;
        // With lineH 31, y is footTop+27 and boxTop is footTop+27-31+15-6 = footTop+5.
        int boxTop = y - lineH + lineH / 2 - 6;
        // The box covers the candidate rows plus the draft rows and the status row.
        c.drawRect(0, boxTop, getWidth(),
                boxTop + candH + draftH + lineH, fill(COL_INPUT_BG));
        final boolean shown = candRows() > 0;
        // The candidate rows come first, then the draft rows below them.
        y += candH;
        if (shown && candExpanded && candSel >= 0) {
            // Highlighted list: the chosen candidate stays visible.
            int max = candRows();
            // The window starts one row before the selection, clamped to the list. With 10 items
            // and 3 rows, sel 0 gives start 0, sel 5 gives rows 4..6, and sel 9 gives rows 7..9.
            int start = Math.max(0, Math.min(candSel - 1, candList.size() - max));
            for (int i = 0; i < max && start + i < candList.size(); i++) {
                boolean sel = (start + i) == candSel;
                String row = (sel ? ">" : " ") + candList.get(start + i);
                drawLine(c, TextUtil.clip(row, cols - 1), x0,
                        y - lineH * (max - i), sel ? COL_TOOL : COL_DIM);
            }
        } else if (shown) {
            drawLine(c, TextUtil.clip(candStrip, cols - 1), x0, y - lineH, COL_TOOL);
        }
        // The draft wraps into its rows; a draft longer than those shows its end.
        List<String> draftLines = TextUtil.wrap(draftText(), Math.max(10, cols - 2));
        int from = draftLines.size() - draftH / lineH;
        for (int i = from; i < draftLines.size(); i++) {
            drawLine(c, draftLines.get(i), x0, y + lineH * (i - from), authEntry ? COL_TOOL : COL_FG);
        }
        y += draftH - 4;
        // Status row: persistent mode + typing state.
        StringBuilder st = new StringBuilder();
        st.append('[').append(charsetName()).append(']');
        // Pending romaji is shown after the charset label.
        boolean rom = kana.hasBuffer();
        if (rom) st.append(" romaji: ").append(kana.buffer());
        String statusText;
        // A status message wins over the last key, and pending romaji also hides the last key.
        if (status != null && status.length() > 0) {
            statusText = st.toString() + "  " + status;
        } else if (rom) {
            statusText = st.toString();
        } else if (lastKey.length() > 0) {
            statusText = st.append("  key ").append(lastKey).toString();
        } else {
            statusText = st.toString();
        }
        drawLine(c, statusText, x0, y, "err".equals(statusKind) ? COL_ERR : COL_DIM);
        y += lineH - 4;

        List<String> legendLines = TextUtil.wrap(legend(), Math.max(10, cols));
        // Draws at most 3 legend lines, matching legendRows.
        for (int i = 0; i < legendLines.size() && i < 3; i++) {
            drawLine(c, legendLines.get(i), x0, y + lineH * i, COL_DIM);
        }

        // Overlays are drawn last so they cover the screen; the list, drawn last, sits on top of
        // the others.
        if (menuOpen) drawMenu(c);
        if (helpOpen) drawHelp(c);
        if (listOpen) drawList(c);
    }

    private void drawList(Canvas c) {
        // An empty list shows only its title on the second row, with no box.
        if (listItems.isEmpty()) {
            drawLine(c, listTitle, x0(), lineH + lineH, COL_ACC);
            return;
        }
        // At least 3 rows are reserved even for fewer items; the loop stops at the list's end.
        int visible = Math.max(3, Math.min(listItems.size(), bodyRows() - 4));
        int w = Math.min(getWidth() - 6, cellW * (cols - 2));
        int h = (visible + 2) * lineH;
        int x = (getWidth() - w) / 2;
        int y = Math.max(lineH, (getHeight() - h) / 2);
        c.drawRect(x, y, x + w, y + h, fill(0xFF0C141C));
        drawLine(c, listTitle, x + 4, y + lineH - 4, COL_ACC);
        // For example, with 5 visible rows, listTop 0 and listSel 7, listTop becomes 3, showing
        // items 3..7.
        if (listSel < listTop) listTop = listSel;
        if (listSel >= listTop + visible) listTop = listSel - visible + 1;
        for (int i = 0; i < visible; i++) {
            int idx = listTop + i;
            if (idx >= listItems.size()) break;
            int rowY = y + (i + 2) * lineH - 4;
            boolean sel = idx == listSel;
            drawLine(c, TextUtil.clip(listItems.get(idx), cols - 3), x + 4,
                    rowY, sel ? COL_TOOL : COL_FG);
        }
    }

    private void drawHelp(Canvas c) {
        int w = Math.min(getWidth() - 8, cellW * 30);
        // Room for every help line plus two rows, but no taller than the view allows.
        int h = Math.min(getHeight() - 8, HELP.length * lineH + lineH * 2);
        int x = (getWidth() - w) / 2, y = (getHeight() - h) / 2;
        c.drawRect(x, y, x + w, y + h, fill(0xFF0B1119));
        int ty = y + lineH - 4;
        // Draws only as many lines as fit inside the box's height.
        for (int i = 0; i < HELP.length && i < h / lineH - 1; i++) {
            drawLine(c, HELP[i], x + 6, ty + i * lineH,
                    i == 0 ? COL_ACC : COL_FG);
        }
    }

    // Panel emulation: a title row for the current page, then its grid of 8 columns.
    private void drawPanel(Canvas c, int pt) {
        // panelRows can be 0 when the screen is too short, and then nothing is drawn.
        int rows = panelRows();
        if (rows <= 0) return;
        c.drawRect(0, pt, getWidth(), pt + lineH, fill(0xFF10202E));
        String label = page == P_KANA ? "-- かな -- " + kana.buffer()
                : page == P_EMOJI ? "-- 絵字 --" : "-- 英数 --";
        drawLine(c, label, x0(), pt + lineH - 4, COL_ACC);
        int gridRows = panelGridRows(page);
        // The width is split into 8 equal columns, and each glyph is centered in its column.
        int cw = getWidth() / PANEL_COLS;
        // The first grid baseline sits half a row below the title row.
        int py0 = pt + lineH + lineH / 2;
        // Only the grid rows that fit under the title row are drawn.
        for (int r = 0; r < gridRows && r < rows - 1; r++) {
            for (int col = 0; col < PANEL_COLS; col++) {
                int x = col * cw;
                int y = py0 + r * lineH;
                boolean selc = mode == M_PANEL && r == panelRow && col == panelCol;
                String s = panelCell(page, r, col);
                if (s == null || s.length() == 0) continue;
                // Glyphs from code point 0x2000 up use the proportional paint; lower ones use the
                // mono paint.
                boolean wide = s.codePointAt(0) >= 0x2000;
                Paint pp = paint(selc ? COL_TOOL : COL_FG, wide);
                float tw = measure(s, pp);
                c.drawText(s, x + (cw - tw) / 2f, y, pp);
            }
        }
        // Clamps the cursor after drawing, so a page change cannot leave it outside the grid for
        // the next key.
        panelClamp();
    }

    private void drawMenu(Canvas c) {
        int n = menuItems.length;
        // Up to 26 cells wide, and at least 40px narrower than the view.
        int w = Math.min(getWidth() - 40, cellW * 26);
        int h = lineH * (n + 2);
        int x = (getWidth() - w) / 2, y = (getHeight() - h) / 2;
        c.drawRect(x, y, x + w, y + h, fill(0xFF0F1A24));
        drawLine(c, "menu", x + 4, y + lineH - 4, COL_ACC);
        for (int i = 0; i < n; i++) {
            int ry = y + lineH * (i + 2) - 4;
            // The marker is drawn 4px higher than its item text.
            if (i == menuSel) drawLine(c, ">", x + 2, ry - 4, COL_TOOL);
            drawLine(c, (i == 9 ? "0 " : (i + 1) + " ") + menuItems[i], x + 6, ry,
                    i == menuSel ? COL_FG : COL_DIM);
        }
    }

    private static int x0() { return 2; }

    /**
     * Advances by cellW times each cell's width, so wide glyphs drawn with the proportional paint
     * still line up on the mono grid.
     */
    private void drawLine(Canvas c, String line, int x, int y, int color) {
        if (line == null || line.length() == 0) return;
        List<TextUtil.Cell> cells = TextUtil.cells(line);
        for (int i = 0; i < cells.size(); i++) {
            TextUtil.Cell cc = cells.get(i);
            if (cc.width == 0) continue; // combining mark rides previous cell
            boolean wideGlyph = cc.text.codePointAt(0) >= 0x2000;
            Paint p = paint(color, wideGlyph);
            c.drawText(cc.text, x, y, p);
            x += cellW * cc.width;
        }
    }

    private float measure(String s, Paint p) {
        return p.measureText(s);
    }

    /**
     * Returns one of two shared paints after recoloring it, so the color holds only until the next
     * call.
     */
    private Paint paint(int color, boolean wideGlyph) {
        Paint p = wideGlyph ? wide : mono;
        p.setColor(color);
        p.setFakeBoldText(false);
        return p;
    }

    private Paint stroke(int color) {
        sp.setColor(color); sp.setStyle(Paint.Style.STROKE); sp.setStrokeWidth(2f);
        return sp;
    }

    private Paint fill(int color) {
        fp.setColor(color); fp.setStyle(Paint.Style.FILL);
        return fp;
    }

    /**
     * Maps a semantic style to its palette color; unknown styles and S_TEXT use the foreground
     * color.
     */
    private static int colorFor(int style) {
        switch (style) {
            case S_USER: return COL_USER;
            case S_TOOL: return COL_TOOL;
            case S_ERR: return COL_ERR;
            case S_NOTE: return COL_DIM;
            case S_HEAD: return COL_ACC;
            default: return COL_FG;
        }
    }

    // --- accessors ---

    int lineCount() { return segs.size(); }
    int getCols() { return cols; }
    int getBodyRows() { return bodyRows(); }

    // --- controller actions ---

    /** Append selected IME text at the caret without sending it. */
    void appendDraft(String s) {
        // Inserts at the caret, clamped to the draft length, then advances the caret. Draft "ab",
        // caret 1 and s "xy" give "axyb" with caret 3.
        if (s == null || s.length() == 0) return;
        draft.insert(Math.min(caret, draft.length()), s);
        caret = caret + s.length();
        invalidate();
    }
    /** Replace the composing draft. */
    void replaceDraft(String s) {
        // The caret moves to the end of the new text.
        draft.setLength(0);
        if (s != null) draft.append(s);
        caret = draft.length();
        invalidate();
    }
    /**
     * Clamped to 0..draft length.
     */
    void setCaret(int pos) { caret = Math.max(0, Math.min(pos, draft.length())); invalidate(); }

    /** Show the candidate strip. */
    void setCandidates(String list) {
        // A null list is treated as empty and hides the strip.
        candStrip = list == null ? "" : list;
        candActive = candStrip.length() > 0;
        invalidate();
    }
    /** Show an explicit candidate list; empty entries are skipped. */
    void setCandidateList(List<String> items) {
        // The first non-empty item becomes both the highlight and the strip text.
        candList.clear();
        if (items != null) {
            for (String it : items) if (it != null && it.length() > 0) candList.add(it);
        }
        candSel = candList.isEmpty() ? -1 : 0;
        candStrip = candList.isEmpty() ? "" : candList.get(0);
        candActive = !candList.isEmpty();
        invalidate();
    }
    String charsetName() {
        switch (charset) {
            case CS_ALPHA: return "abc";
            case CS_KATA: return "KATA";
            default: return "かな";
        }
    }
    /** F1/F3 move the highlight through the candidate set. */
    boolean candMove(int dir) {
        // The first move expands the list. From no selection, a negative dir picks the last item
        // and any other dir picks the first; after that, the selection wraps, so size 4, sel 0 and
        // dir -1 give (0-1+4)%4 = 3.
        int size = candList.size();
        if (size == 0) { candSel = -1; return false; }
        if (!candExpanded) candExpanded = true;
        candSel = candSel < 0 ? (dir < 0 ? candList.size() - 1 : 0)
                : (candSel + dir + candList.size()) % candList.size();
        candStrip = candList.get(candSel);
        candActive = true;
        invalidate();
        return true;
    }
    /** Highlighted candidate, or null when none is selected. */
    String candChoice() {
        // Returns null for -1 or for an index left stale by a shorter list.
        return candSel >= 0 && candSel < candList.size() ? candList.get(candSel) : null;
    }
    /** Delete one char of the pending romaji, or else the character before the caret. */
    void backspaceDraft() {
        // Pending romaji is deleted first; the draft is untouched until the buffer is empty.
        if (kana.hasBuffer()) kana.backspace();
        else if (draft.length() > 0 && caret > 0) {
            int end = Math.min(caret, draft.length());
            int idx = end - 1;
            // Removes both halves of a surrogate pair. For draft "a" plus one emoji (3 units) with
            // caret 3, idx steps from 2 to 1, units 1..3 are deleted, and the caret becomes 1.
            if (idx > 0 && Character.isLowSurrogate(draft.charAt(idx))
                    && Character.isHighSurrogate(draft.charAt(idx - 1))) idx--;
            draft.delete(idx, end); caret = idx;
        }
        invalidate();
    }
    /**
     * Clears the pending romaji too, so none of it survives into the next draft.
     */
    void clearDraft() { draft.setLength(0); caret = 0; kana.reset(); invalidate(); }

    /** Flushed+draft text for sending; clears the draft line. */
    String takeDraft() {
        // The pending kana is flushed before reset(), or the romaji still being typed would be
        // lost. The flushed text goes in at the caret, where it was being typed.
        appendDraft(kana.flush());
        // Read after the flush, so the text includes any romaji that was still being typed.
        String text = draft.toString();
        draft.setLength(0); caret = 0; kana.reset();
        invalidate();
        // The returned text is trimmed, but the draft is cleared whether or not anything is left.
        return text.trim();
    }

    /** Scroll by lines; returns true if the view actually moved. */
    boolean scrollBy(int lines) {
        // Any manual scroll turns off tail-follow; reaching the bottom does not turn it back on,
        // and toTail does that.
        int before = scroll;
        followTail = false;
        scroll = scroll + lines;
        clampScroll();
        invalidate();
        // Returns false when clamping held the view in place, for example scrollBy(-1) at the top.
        return scroll != before;
    }

    /**
     * Compact one-line dump of mode, panel cursor, scroll, draft, stream and status, with text
     * fields clipped to 40 cells.
     */
    String debugState() {
        return "mode=" + modeName() + " page=" + pageName()
                + " panel=" + panelRow + "," + panelCol
                + " scroll=" + scroll + "/" + lineText.size() + " tail=" + followTail
                + " draft=" + draftLen() + " busy=" + streamingFlag()
                + " link=" + linkState + " key=" + lastKey
                + " hdr=\"" + TextUtil.clip(headerText(), 40) + "\""
                + " status=\"" + TextUtil.clip(status, 40) + "\"";
    }
    /**
     * For example "auth/12/kana3" for an auth draft of 12 units with 3 romaji pending.
     */
    private String draftLen() { return (authEntry ? "auth/" : "") + draft.length()
            + (kana.hasBuffer() ? "/kana" + kana.buffer().length() : ""); }
    private String modeName() { return mode == M_PANEL ? "panel" : "body"; }
    private String pageName() { return page == P_KANA ? "kana" : page == P_EMOJI ? "emoji" : "sym"; }
    /**
     * True only while a stream segment is open.
     */
    private boolean streamingFlag() { return streamSeg != null && streamSeg.open; }

    /** Resume tail-follow. */
    void toTail() { followTail = true; clampScroll(); invalidate(); }
}
