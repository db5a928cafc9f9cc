/*
 * Checks that TextUtil measures, wraps, clips and pads text in terminal columns: a tab counts four
 * cells, kana and an emoji with its modifier count two, a combining mark counts none, and line
 * breaks count zero.
 */
package leap.hermesphone;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class TextUtilTest {

    @Test public void widthWrapAndClipWorkInColumns() {
        String thumbs = "\ud83d\udc4d\ud83c\udffd";      // emoji + skin-tone modifier: one wide cell
        String eAcute = "e\u0301";                      // combining mark rides its base
        assertEquals(3, TextUtil.widthOf("abc"));
        assertEquals(4, TextUtil.widthOf("かな"));
        assertEquals(2, TextUtil.widthOf(thumbs));
        assertEquals(1, TextUtil.widthOf(eAcute));
        assertEquals(10, TextUtil.widthOf("abc\tdef"));
        assertEquals(0, TextUtil.widthOf("\n\r"));

        assertEquals(Arrays.asList("abcd", "ef"), TextUtil.wrap("abcdef", 4));
        // After "abc" only one cell is left, so the four-cell tab starts a new row and comes back
        // as four spaces.
        assertEquals(Arrays.asList("abc", "    ", "def"), TextUtil.wrap("abc\tdef", 4));
        assertEquals(Arrays.asList("aか", "な"), TextUtil.wrap("aかな", 4));
        // CR LF counts as a single break, not two.
        assertEquals(Arrays.asList("ab", "c"), TextUtil.wrap("ab\r\nc", 4));
        // Width 2 + 1 = 3 fits one row, and the trailing newline leaves an empty last row.
        assertEquals(Arrays.asList(thumbs + eAcute, ""), TextUtil.wrap(thumbs + eAcute + "\n", 4));

        assertEquals("abc", TextUtil.clip("abc", 3));
        // あ takes 2; adding い reaches 4, leaving no room for the one-cell ~, so the result stops
        // at あ~ (3 cells).
        assertEquals("あ~", TextUtil.clip("あいう", 4));
        assertEquals("ab~", TextUtil.clip("ab\tc", 5));
        // The tab brings "ab" to 6 cells, so one space pads it to 7.
        assertEquals("ab\t ", TextUtil.pad("ab\t", 7));
    }
}
