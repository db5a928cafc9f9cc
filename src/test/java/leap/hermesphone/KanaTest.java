/*
 * Unit tests for Kana's romaji-to-kana conversion, without Robolectric. type() appends every
 * feed() result and then flush() for whatever is still pending, so each test sees the whole output
 * a user would get after typing the string.
 */
package leap.hermesphone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KanaTest {

    private static String type(Kana k, String romaji) {
        StringBuilder b = new StringBuilder();
        for (char c : romaji.toCharArray()) b.append(k.feed(c));
        return b.append(k.flush()).toString();
    }

    private static String type(String romaji) { return type(new Kana(), romaji); }

    @Test public void plainSyllablesSpecialsAndN() {
        assertEquals("か", type("ka"));
        assertEquals("あ", type("a"));
        assertEquals("わを", type("wawo"));
        assertEquals("すし", type("sushi"));
        assertEquals("かんじ", type("kanji"));
        assertEquals("こんにちは", type("konnichiha"));
        assertEquals("ありがとう", type("arigatou"));
        // Together these show nn before a vowel yielding ん plus a new syllable, and nn before a
        // consonant yielding a single ん.
        assertEquals("なんな", type("nanna"));
        assertEquals("かんき", type("kannki"));
        assertEquals("にゃりょ", type("nyaryo"));
        assertEquals("ん", type("n"));
        assertEquals("ー", type("-"));
    }

    @Test public void doubledConsonantGivesSmallTsu() {
        // A doubled consonant gives っ and keeps one letter for the next syllable.
        assertEquals("って", type("tte"));
        assertEquals("っか", type("kka"));
    }

    @Test public void pendingRomajiAndPassThrough() {
        Kana k = new Kana();
        assertEquals("", k.feed('n'));
        assertEquals("ん", k.feed('k'));     // the letter that breaks "n" starts the next one
        assertEquals("k", k.buffer());
        assertEquals("か", k.feed('a'));
        // Characters with no romaji meaning pass through unchanged, and a pending n is flushed as
        // ん before them.
        assertEquals("?!/", type("?!/"));
        assertEquals("ん?", type("n?"));
    }

    @Test public void smallToggleMakesEveryKanaWithASmallFormSmall() {
        Kana k = new Kana();
        k.setUpper(true);
        // In small mode ka and ke become ゕ and ゖ; in kyaki the ゃ is small while き, which has no
        // small form, stays full size.
        assertEquals("ぁぃぅぇぉゃゅょっゎゕゖ", type(k, "aiueoyayuyotsuwakake"));
        assertEquals("きゃき", type(k, "kyaki"));
    }
}
