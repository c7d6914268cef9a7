/*
 * Pins PinyinUtils's three conversions: space-separated pinyin with Latin words lowercased,
 * initials of each syllable or word, and phone keypad digits; null gives "" for each.
 */
package com.braritro.searchbox.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class PinyinUtilsTest {

    @Test
    public void pinyinSpellsChineseBySyllableAndKeepsOtherCharacters() {
        assertEquals("wei xin", PinyinUtils.toPinyin("微信"));
        assertEquals("qq yin le", PinyinUtils.toPinyin("QQ音乐"));
        assertEquals("google chrome", PinyinUtils.toPinyin("Google Chrome"));
        assertEquals("", PinyinUtils.toPinyin(null));
    }

    @Test
    public void headCharsTakeTheFirstLetterOfEachSyllableOrWord() {
        assertEquals("wx", PinyinUtils.toHeadChars("微信"));
        assertEquals("zfb", PinyinUtils.toHeadChars("支付宝"));
        assertEquals("gc", PinyinUtils.toHeadChars("Google Chrome").toLowerCase());
        // Latin letters keep their case in the initials: QQ gives Q, then yin and le give y and l.
        assertEquals("Qyl", PinyinUtils.toHeadChars("QQ音乐"));
        assertEquals("", PinyinUtils.toHeadChars(null));
    }

    @Test
    public void t9MapsLettersToTheirKeysAndKeepsDigits() {
        assertEquals("22233344455566677778889999", PinyinUtils.toT9("abcdefghijklmnopqrstuvwxyz"));
        assertEquals("9349462", PinyinUtils.toT9("WeiXin2"));
        assertEquals("", PinyinUtils.toT9(null));
    }
}
