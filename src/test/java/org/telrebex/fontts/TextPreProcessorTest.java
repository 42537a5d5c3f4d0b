/*
 * Checks TextPreProcessor's text clean-up for Russian and Ukrainian: phone numbers and signs,
 * emojis, letters spoken by name, word splitting and transliteration.
 */
package org.telrebex.fontts;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextPreProcessorTest {
    private final TextPreProcessor processor = new TextPreProcessor(RuntimeEnvironment.getApplication());

    private String clean(String language, String text, boolean spellE, boolean convertNumbers, boolean speakEmojis) {
        // The emoji table is reloaded after the language is set, so emoji words follow the
        // language, as in the Ukrainian case.
        processor.language = language;
        processor.loadEmojis();
        // The first two flags are always true here; only e-spelling, number conversion and emoji
        // speaking vary.
        return processor.processText(text, true, true, spellE, convertNumbers, speakEmojis);
    }

    @Test
    public void phoneNumbersAreFormattedAndSignsDropped() {
        // Quotes and brackets become spaces, and "+" is spoken as "плюс". With number conversion
        // on, the phone number is grouped 7 916 123-45-67; with it off, the digits stay whole.
        assertEquals("Звоните  нам   плюс 7 916 123-45-67  сейчас ",
                clean("rus", "Звоните \"нам\" +79161234567 (сейчас)", false, true, false));
        assertEquals(" плюс 79161234567", clean("rus", "+79161234567", false, false, false));
    }

    @Test
    public void emojisAreReadInTheTextLanguage() {
        assertEquals("Это  огонь ", clean("rus", "Это 🔥", false, false, true));
        assertEquals("цэ  вогонь ", clean("ukr", "Це 🔥", false, false, true));
        assertEquals("Это 🔥", clean("rus", "Это 🔥", false, false, false));
    }

    @Test
    public void lettersAreSpelledByName() {
        // Single Latin letters, letter-only abbreviations and the hard sign are spoken by name,
        // "в." before a number becomes "вэ", and Georgian is transliterated.
        assertEquals("би", clean("rus", "b", false, false, false));
        assertEquals("Буква би и эс эм эс  и твёрдый знак", clean("rus", "Буква b и sms и ъ", false, false, false));
        assertEquals("ул. Ленина, вэ 2", clean("rus", "ул. Ленина, в. 2", false, false, false));
        assertEquals("гамарджоба бэ", clean("rus", "გამარჯობა ბ", false, false, false));
    }

    @Test
    public void wordsAreSplitAndLettersTransliterated() {
        // camelCase is split at the case change and letters are split from digits. Latin and old
        // Cyrillic letters get Russian readings, and with spellE a Latin e becomes э.
        assertEquals("camel Case abc 123", clean("rus", "camelCase abc123", false, false, false));
        assertEquals("boкс джazz е у ф г йэ", clean("rus", "box jazz ѣ ў ѳ ґ є", false, false, false));
        assertEquals("Hello", clean("rus", "Hello", false, false, false));
        assertEquals("Hэllo", clean("rus", "Hello", true, false, false));
    }

    @Test
    public void ukrainianIsReadByItsRules() {
        // Ukrainian letters are rewritten for Russian reading rules: the apostrophe becomes ъ, and
        // Є at a word start becomes йэ.
        assertEquals("тсина сынёго мъ яча тэпэр", clean("ukr", "Ціна синього м'яча тепер", false, false, false));
        assertEquals("йэвропа", clean("ukr", "Європа", false, false, false));
    }
}
