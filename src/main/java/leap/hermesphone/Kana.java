package leap.hermesphone;

/**
 * Romaji -> ひらがな converter.
 *
 * Letters accumulate in a buffer while they could still grow into a longer
 * match (single consonant "k" -> could become "kya" ...). Otherwise the buffer
 * is committed and transliterated, taking the first matching entry at each
 * position. A doubled consonant turns into a small っ.
 */
final class Kana {

    /**
     * Indexed by consonant: in translit a consonant picks the CONS column and the vowel after it
     * picks the row. Example: "ka" gives column 2 and row 0, so the result is CONS[0].charAt(2),
     * which is か. Column 1 is the vowel alone; '_' marks columns no pair reaches.
     */
    private static final String CONSONANTS = "x_kgsztdnhbpm_yr_w";
    private static final String VOWELS = "aiueo";
    private static final String SOKUON_OK = "kstph";
    private static final String SOKUON_VOICED = "gzdjb";
    /**
     * One row per vowel, in VOWELS order, one column per CONSONANTS letter. Every row has 18 or
     * more chars, so the lookup always stays in range.
     */
    private static final String[] CONS = {
        "ぁあかがさざただなはばぱまゃやらゎわヵ",
        "ぃいきぎしじちぢにひびぴみぃいりゐゑゔ",
        "ぅうくぐすずつづぬふぶぷむゅゆるゔゥ",
        "ぇえけげせぜてでねへべぺめぇえれゑヶ",
        "ぉおこごそぞとどのほぼぽもょよろをヲ",
    };

    // Special romaji sequences, matched in this order.
    private static final String[][] SPECIAL = {
        { "kya","きゃ" },{ "kyu","きゅ" },{ "kyo","きょ" },{ "kwa","くぁ" },
        { "gya","ぎゃ" },{ "gyu","ぎゅ" },{ "gyo","ぎょ" },
        { "sha","しゃ" },{ "shu","しゅ" },{ "sho","しょ" },{ "shi","し" },{ "chi","ち" },{ "ji","じ" },
        { "sya","しゃ" },{ "syu","しゅ" },{ "syo","しょ" },
        { "cha","ちゃ" },{ "chu","ちゅ" },{ "cho","ちょ" },
        { "cya","ちゃ" },{ "cyu","ちゅ" },{ "cyo","ちょ" },
        { "tsu","つ" },{ "tsa","つぁ" },{ "tse","つぇ" },{ "tso","つぉ" },
        { "thi","てぃ" },{ "dhi","でぃ" },{ "dhu","でゅ" },{ "twu","とぅ" },
        { "nya","にゃ" },{ "nyu","にゅ" },{ "nyo","にょ" },
        { "hya","ひゃ" },{ "hyu","ひゅ" },{ "hyo","ひょ" },
        { "bya","びゃ" },{ "byu","びゅ" },{ "byo","びょ" },
        { "pya","ぴゃ" },{ "pyu","ぴゅ" },{ "pyo","ぴょ" },
        { "mya","みゃ" },{ "myu","みゅ" },{ "myo","みょ" },
        { "rya","りゃ" },{ "ryu","りゅ" },{ "ryo","りょ" },
        { "ja","じゃ" },{ "ju","じゅ" },{ "jo","じょ" },
        { "jya","じゃ" },{ "jyu","じゅ" },{ "jyo","じょ" },
        { "fu","ふ" },{ "fa","ふぁ" },{ "fe","ふぇ" },{ "fo","ふぉ" },
        { "vu","ゔ" },{ "va","ゔぁ" },{ "ve","ゔぇ" },{ "vo","ゔぉ" },
        { "wi","うぃ" },{ "we","うぇ" },{ "wu","う" },{ "whu","う" },{ "wo","を" },
        { "qa","くぁ" },{ "qi","くぃ" },{ "qe","くぇ" },{ "qo","くぉ" },
        { "nn","ん" },{ "n","ん" },{ "xn","ん" },
        { "-","ー" },{ ".","。" },{ ",","、" },{ "[","「" },{ "]","」" },
        { "[1","「" },{ "]1","」" },{ "z.","…" },{ "z,","‥" },{ "z-","〜" },
        { "z/","・" },
    };

    /**
     * Holds lowercased romaji that is not yet committed; canExtend() decides whether it may keep
     * waiting.
     */
    private final StringBuilder buf = new StringBuilder();
    private boolean upper = false;
    private boolean pendingDot = false;

    String buffer() { return buf.toString(); }
    boolean hasBuffer() { return buf.length() > 0; }

    void setUpper(boolean upper) { this.upper = upper; }
    boolean upper() { return upper; }

    /**
     * Drops the pending romaji without transliterating it.
     */
    void reset() { buf.setLength(0); }

    /** Removes the last raw romaji char still in the buffer (not yet committed). */
    void backspace() {
        if (buf.length() > 0) buf.setLength(buf.length() - 1);
    }

    /**
     * Feed one char. Returns the kana committed by this feed (possibly empty).
     * {@link #buffer()} always reflects the pending (not yet committed) romaji.
     */
    String feed(char raw) {
        // Space and newline both commit the pending romaji and emit a single space, so a newline
        // is not passed through.
        if (raw == ' ' || raw == '\n') {
            return commit() + " ";
        }
        // SPECIAL keys are lowercase. Upper-case output comes only from setUpper(), never from the
        // case of raw.
        char c = Character.toLowerCase(raw);
        buf.append(c);

        // Doubled consonant: the first of the pair becomes a small っ, everything
        // before the last char is committed and the last char stays pending.
        if (buf.length() >= 2 && buf.charAt(buf.length() - 2) == buf.charAt(buf.length() - 1)) {
            char dup = buf.charAt(buf.length() - 2);
            // Both consonant sets yield the same っ. A doubled char outside them, such as "nn" or
            // "aa", takes the normal path below.
            String small = SOKUON_OK.indexOf(dup) >= 0 ? "っ" : SOKUON_VOICED.indexOf(dup) >= 0 ? "っ" : null;
            if (small != null) {
                buf.deleteCharAt(buf.length() - 2); // drop first of the pair
                // Example: "kk" leaves "k", which commitPartialKeepLast returns as "" while
                // keeping it pending. The result is "っ" with "k" still buffered.
                return small + commitPartialKeepLast();
            }
        }

        // Still a possible prefix: nothing is committed and the caller gets "".
        if (canExtend()) return "";
        // A vowel ends the syllable. Any other char that breaks the match is kept pending, as it
        // may start the next one.
        if (VOWELS.indexOf(c) >= 0) return commit();
        String out = commitPartialKeepLast();
        return canExtend() ? out : out + commit();
    }

    /** Commits whatever remains. */
    String flush() { return commit(); }

    private boolean canExtend() {
        String s = buf.toString();
        // No SPECIAL key is longer than three chars, so four chars can never grow further.
        if (s.length() >= 4) return false;
        // Example: "n" waits because "nya" and "nn" start with it, while "nz" matches no key and
        // is committed.
        for (String[] sp : SPECIAL) if (sp[0].startsWith(s)) return true;
        // a single known letter may still grow
        if (s.length() == 1) {
            char c = s.charAt(0);
            // Any listed single consonant waits for its vowel.
            return "kstnhmyrwgzdbpjfvcxql".indexOf(c) >= 0 || c == 'y' || c == 'x';
        }
        return false;
    }

    /** Commit all but the last raw char, then keep that last char pending. */
    private String commitPartialKeepLast() {
        String s = buf.toString();
        // With one char or less there is nothing to commit, and the buffer stays as it is.
        if (s.length() <= 1) { return ""; }
        String rest = s.substring(0, s.length() - 1);
        char keep = s.charAt(s.length() - 1);
        String out = translit(rest);
        buf.setLength(0);
        buf.append(keep);
        return out;
    }

    private String commit() {
        String s = buf.toString();
        buf.setLength(0);
        return translit(s);
    }

    private String translit(String src) {
        if (src == null || src.length() == 0) return "";
        String s = src.toLowerCase();
        StringBuilder out = new StringBuilder();
        int p = 0;
        while (p < s.length()) {
            String hit = null;
            int used = 0;
            // Array order decides, not key length: the first key found at p wins, so moving
            // entries changes the output.
            // A lone "n" or "nn" is ん only where no vowel or y follows it; "na" is な, "nna" is
            // んな and "nn" alone is one ん.
            boolean nSyllable = p + 1 < s.length() && "aiueoy".indexOf(s.charAt(p + 1)) >= 0;
            boolean nnSyllable = p + 2 < s.length() && "aiueoy".indexOf(s.charAt(p + 2)) >= 0;
            for (String[] sp : SPECIAL) {
                if (nSyllable && "n".equals(sp[0]) || nnSyllable && "nn".equals(sp[0])) continue;
                if (s.startsWith(sp[0], p)) { hit = sp[1]; used = sp[0].length(); break; }
            }
            // a lone vowel gives column 1 of its row
            if (hit == null && VOWELS.indexOf(s.charAt(p)) >= 0) {
                hit = String.valueOf(CONS[VOWELS.indexOf(s.charAt(p))].charAt(1));
                used = 1;
            }
            // consonant + vowel: the vowel picks the CONS row, the consonant the column
            if (hit == null && p + 1 < s.length()) {
                int col = CONSONANTS.indexOf(s.charAt(p));
                int row = VOWELS.indexOf(s.charAt(p + 1));
                if (col >= 0 && row >= 0) {
                    hit = String.valueOf(CONS[row].charAt(col));
                    used = 2;
                }
            }
            // A char that matches nothing passes through as it is, such as "?" or a lone consonant.
            if (hit == null) { out.append(s.charAt(p++)); continue; }
            out.append(applyCase(hit));
            p += used;
        }
        return out.toString();
    }

    private String applyCase(String kana) {
        if (!upper) return kana;
        // Every kana that has a small form comes out small; the rest stay as they are.
        StringBuilder b = new StringBuilder(kana);
        for (int i = 0; i < b.length(); i++) {
            char c = b.charAt(i);
            if ("あいうえおやゆよつわ".indexOf(c) >= 0) b.setCharAt(i, (char) (c - 1));
            else if (c == 'か') b.setCharAt(i, 'ゕ');
            else if (c == 'け') b.setCharAt(i, 'ゖ');
        }
        return b.toString();
    }

    /**
     * '-' counts as romaji because SPECIAL maps it to ー.
     */
    static boolean isRomaji(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '-';
    }
}
