package com.braritro.searchbox.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Builds the search keys of a name: its pinyin, its initials and their phone-keypad digits.
 */
public abstract class PinyinUtils {
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
    // Letters a to z on the keypad: abc 2, def 3, ghi 4, jkl 5, mno 6, pqrs 7, tuv 8, wxyz 9.
    private static final String T9_DIGITS = "22233344455566677778889999";

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * The first reading of a Chinese character, or null for any other character.
     */
    private static String syllable(char c) {
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            return readings == null || readings.length == 0 ? null : readings[0];
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            return null;
        }
    }

    /**
     * Each Chinese character as its pinyin, syllables separated by spaces; any other character
     * kept, lowercased. For example, "微信" gives "wei xin". null gives "".
     */
    public static String toPinyin(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            String syllable = syllable(c);
            if (syllable == null) {
                sb.append(Character.toLowerCase(c));
            } else {
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
                    sb.append(' ');
                }
                sb.append(syllable).append(' ');
            }
        }
        return sb.toString().trim();
    }

    /**
     * The first letter of each syllable or word: "微信" gives "wx", "Google Chrome" gives "GC".
     */
    public static String toHeadChars(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean inWord = false;
        for (char c : s.toCharArray()) {
            String syllable = syllable(c);
            if (syllable != null) {
                sb.append(syllable.charAt(0));
                inWord = false;
            } else if (Character.isLetterOrDigit(c)) {
                if (!inWord) {
                    sb.append(c);
                }
                inWord = true;
            } else {
                inWord = false;
            }
        }
        return sb.toString();
    }

    /**
     * Each letter as its phone-keypad digit, digits kept, anything else left out.
     */
    public static String toT9(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : s.toLowerCase().toCharArray()) {
            if (c >= 'a' && c <= 'z') {
                sb.append(T9_DIGITS.charAt(c - 'a'));
            } else if (c >= '0' && c <= '9') {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
