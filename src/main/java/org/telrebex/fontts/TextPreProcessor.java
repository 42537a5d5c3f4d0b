/*
 * Rewrites text into a speakable Cyrillic form by replacing phone numbers, spelled letters,
 * consonant clusters, Georgian script, emojis and non-Russian letters step by step, with each
 * regex pass feeding the next. A caller sets the public language field first, because loadEmojis
 * and processText both call equals on it and throw on null. loadEmojis must run before processText
 * is called with speakEmojis on, since only it assigns the emoji map. The value "ukr" picks the
 * emoji file, changes two letter names and adds a final Ukrainian pass; any other value uses the
 * Russian rules.
 */
package org.telrebex.fontts;

import android.content.Context;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextPreProcessor {
    private Context mContext;

    /**
     * Compared only against "ukr"; the volatile keyword lets a value set on one thread be seen by
     * another.
     */
    public volatile String language;

    /**
     * Assigned only by loadEmojis, so it stays null until that method runs.
     */
    private MyHashMap<String, String> emojis;

    private MyHashMap<String, String> georgianChars;

    private MyHashMap<String, String> singleChars;

    /**
     * Created lazily on the first processText call with convertNumbers set, then reused by later
     * calls.
     */
    private PhoneNumberUtil util = null;

    public TextPreProcessor(Context context) {
        mContext = context;
        language = null;
    }

    //loading emojis
    public void loadEmojis() {
        // "ukr" reads the asset emojis_uk; every other language reads emojis_ru.
        String filename = "emojis_uk";
        if (!language.equals("ukr")) {
            filename = "emojis_ru";
        }
        BufferedReader reader = null;

        // A new map is made on each call, so reloading after a language change drops the old
        // entries.
        emojis = new MyHashMap<String, String>();

        try {
            reader = new BufferedReader(
                    new InputStreamReader(mContext.getAssets().open(filename), "UTF-8"));

            // read key=value lines until end of file
            String mLine;
            while ((mLine = reader.readLine()) != null) {
                //process line
                String[] temp = mLine.split("=");
                // Each line must be key=value: text after a second "=" is dropped, and a line with
                // no "=" throws ArrayIndexOutOfBoundsException, which the IOException handler does
                // not catch.
                emojis.put(temp[0], temp[1]);
            }
        } catch (IOException e) {
            // ignored
        } finally {
            // A read error leaves the map holding only the lines read before it; the reader is
            // still closed here.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Returns the rewritten text. Only convertNumbers, spellE and speakEmojis are read in the
     * body.
     */
    public String processText(String text, boolean decimalSeparatorIsPoint,
                              boolean decimalSeparatorIsComma, boolean spellE,
                              boolean convertNumbers, boolean speakEmojis) {
        // Both tables are rebuilt on every call, so singleChars always follows the current
        // language.
        georgianChars = new MyHashMap<String, String>();
        georgianChars.put("ა", "а");
        georgianChars.put("ბ", "б");
        georgianChars.put("გ", "г");
        georgianChars.put("დ", "д");
        georgianChars.put("ე", "э");
        georgianChars.put("ვ", "в");
        georgianChars.put("ზ", "з");
        georgianChars.put("თ", "т");
        georgianChars.put("ი", "и");
        georgianChars.put("კ", "к");
        georgianChars.put("ლ", "л");
        georgianChars.put("მ", "м");
        georgianChars.put("ნ", "н");
        georgianChars.put("ო", "о");
        georgianChars.put("პ", "п");
        georgianChars.put("ჟ", "ж");
        georgianChars.put("რ", "р");
        georgianChars.put("ს", "с");
        georgianChars.put("ტ", "т");
        georgianChars.put("უ", "у");
        georgianChars.put("ფ", "п");
        georgianChars.put("ქ", "к");
        georgianChars.put("ღ", "г");
        georgianChars.put("ყ", "к");
        georgianChars.put("შ", "ш");
        georgianChars.put("ჩ", "ч");
        georgianChars.put("ც", "ц");
        georgianChars.put("ძ", "дз");
        georgianChars.put("წ", "ц");
        georgianChars.put("ჭ", "ч");
        georgianChars.put("ხ", "х");
        georgianChars.put("ჯ", "дж");
        georgianChars.put("ჰ", "х");

        singleChars = new MyHashMap<String, String>();
        singleChars.put("б", "бэ");
        singleChars.put("в", "вэ");
        singleChars.put("ґ", "Твёрдая гэ");
        singleChars.put("є", "йэ");
        // In "ukr" the letter і is named like Russian и and и like ы, matching their Ukrainian
        // sounds.
        if (language.equals("ukr")) {
            singleChars.put("і", "и");
            singleChars.put("и", "ы");
        } else {
            singleChars.put("і", "и десятиричное");
        }
        singleChars.put("ї", "йи");
        singleChars.put("с", "эс");
        singleChars.put("к", "ка");
        singleChars.put("ь", "мягкий знак");
        singleChars.put("ъ", "твёрдый знак");
        singleChars.put("ў", "у краткое");
        singleChars.put("ѣ", "ять");
        singleChars.put("ѳ", "фита");
        singleChars.put("a", "эй");
        singleChars.put("b", "би");
        singleChars.put("c", "си");
        singleChars.put("d", "ди");
        singleChars.put("e", "и");
        singleChars.put("f", "эф");
        singleChars.put("g", "джи");
        singleChars.put("h", "эйчь");
        singleChars.put("i", "ай");
        singleChars.put("j", "джей");
        singleChars.put("k", "кей");
        singleChars.put("l", "эл");
        singleChars.put("m", "эм");
        singleChars.put("n", "эн");
        singleChars.put("o", "оу");
        singleChars.put("p", "пи");
        singleChars.put("q", "къю");
        singleChars.put("r", "ар");
        singleChars.put("s", "эс");
        singleChars.put("t", "ти");
        singleChars.put("u", "ю");
        singleChars.put("v", "ви");
        singleChars.put("w", "даблъю");
        singleChars.put("x", "экс");
        singleChars.put("y", "вай");
        singleChars.put("z", "зэт");

        if (convertNumbers) {
            if (util == null) {
                util = PhoneNumberUtil.createInstance(mContext);
            }
            // Matches a plus sign followed by 9 to 25 digits; the null region works because the
            // leading plus carries the country code. INTERNATIONAL format splits the digits into
            // groups with spaces, and numbers that fail to parse stay as matched.
            Pattern p = Pattern.compile("\\+\\d{9,25}");
            Matcher m = p.matcher(text);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String temp;
                try {
                    PhoneNumberUtil.PhoneNumberFormat numberInIntrl =
                            PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL;
                    Phonenumber.PhoneNumber phoneNumber = util.parse(m.group(), null);
                    temp = util.format(phoneNumber, numberInIntrl);
                } catch (NumberParseException e) {
                    temp = m.group();
                }
                m.appendReplacement(sb, temp);
            }
            m.appendTail(sb);
            text = sb.toString();
        }

        // Quotes and brackets become spaces; the plus left by phone numbers is read out as the
        // word "плюс".
        text = text.replace("\"", " ");
        text = text.replace("(", " ");
        text = text.replace(")", " ");
        text = text.replace("+", " плюс ");

        // Input of exactly one character becomes its letter name, e.g. "B" becomes "би"; unmapped
        // characters stay as they are.
        if (text.length() == 1) {
            text = singleChars.getDefault(text.toLowerCase(), text);
        }
        // Splits camel case, e.g. "fooBar" becomes "foo Bar".
        text = text.replaceAll("([a-z])([A-Z])", "$1 $2");
        // Splits an uppercase run from the next capitalised word, e.g. "HTMLParser" becomes "HTML
        // Parser".
        text = text.replaceAll("([A-Z])([A-Z][a-z])", "$1 $2");
        // Separates word characters from trailing digits, e.g. "ab12" becomes "ab 12".
        text = text.replaceAll("((?:(?=\\D)\\w)+)(\\d+)", "$1 $2");

        // A lone Latin letter, ь or ъ with no letter on either side is read by name, e.g. "plan a"
        // becomes "plan эй". One-letter Cyrillic words such as "в" are not matched.
        Pattern p = Pattern.compile("(?<![а-яёґєіїўѣѳa-z])[a-zьъ](?![а-яёґєіїўѣѳa-z])",
                Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, singleChars.getDefault(m.group().toLowerCase(), m.group().toLowerCase()));
        }
        m.appendTail(sb);
        text = sb.toString();

        // A lone Georgian consonant gets "э" appended so it reads as a letter, e.g. "ბ" becomes
        // "бэ"; longer runs are transliterated letter by letter, e.g. "გზა" becomes "гза".
        p = Pattern.compile("[ა-ჰ]+");
        m = p.matcher(text);
        sb = new StringBuffer();
        while (m.find()) {
            String temp = "";
            if ((m.group().length() == 1) && (isGeorgianConsonant(m.group()))) {
                temp = georgianChars.getDefault(m.group(), m.group()) + "э";
            } else {
                for (int i = 0; i < m.group().length(); i++) {
                    temp = temp + georgianChars.getDefault(String.valueOf(m.group().charAt(i)), String.valueOf(m.group().charAt(i)));
                }
            }
            m.appendReplacement(sb, temp);
        }
        m.appendTail(sb);
        text = sb.toString();

        // The abbreviations б., в., к. and с. become the letter name and the period is dropped,
        // e.g. "с." becomes "эс".
        p = Pattern.compile("\\b([бвкс])\\.", Pattern.CASE_INSENSITIVE);
        m = p.matcher(text);
        sb = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(sb, singleChars.getDefault(m.group(1).toLowerCase(), m.group(1).toLowerCase()));
        }
        m.appendTail(sb);
        text = sb.toString();

        // Standalone runs of two or more consonants are spelled out with a space after each
        // letter, e.g. "BBC" becomes "би би си ". Letters missing from singleChars stay
        // lowercased.
        p = Pattern.compile("(?<![а-яёґєіїўѣѳa-z])[bcdfghjklmnpqrstvwxzбвгджзклмнпрстфхцчшщ]{2,}(?![а-яёґєіїўѣѳa-z])", Pattern.CASE_INSENSITIVE);
        m = p.matcher(text);
        sb = new StringBuffer();
        while (m.find()) {
            String temp = "";
            for (int i = 0; i < m.group().length(); i++) {
                temp = temp + singleChars.getDefault(String.valueOf(m.group().charAt(i)).toLowerCase(), String.valueOf(m.group().charAt(i)).toLowerCase()) + " ";
            }
            m.appendReplacement(sb, temp);
        }
        m.appendTail(sb);
        text = sb.toString();

        // Each emoji is replaced by its padded description; this dereferences the map that
        // loadEmojis fills.
        if (speakEmojis) {
            for (Map.Entry<String, String> e : emojis.entrySet()) {
                text = text.replace(e.getKey(), " " + e.getValue() + " ");
            }
        }

        // Latin w, x, y and j in either case get Cyrillic spellings here; other Latin letters pass
        // through this step unchanged.
        text = text.replace("w", "в");
        text = text.replace("x", "кс");
        text = text.replace("y", "ы");

        text = text.replace("W", "в");
        text = text.replace("X", "кс");
        text = text.replace("Y", "ы");

        text = text.replace("j", "дж");
        text = text.replace("J", "дж");

        // Letters outside the Russian alphabet are mapped to the closest Russian letter or pair.
        text = text.replace("ґ", "г");
        text = text.replace("Ґ", "г");
        text = text.replace("є", "йэ");
        text = text.replace("Є", "йэ");
        text = text.replace("ї", "йи");
        text = text.replace("Ї", "йи");
        text = text.replace("ў", "у");
        text = text.replace("Ў", "у");
        text = text.replace("ѣ", "е");
        text = text.replace("Ѣ", "е");
        text = text.replace("ѳ", "ф");
        text = text.replace("Ѳ", "ф");

        // Without spellE, Latin e is left as it is, except in the Ukrainian pass below.
        if (spellE) {
            text = text.replace("e", "э");
            text = text.replace("E", "э");
        }

        // The text is lowercased first so the replacements below only need lowercase forms. Order
        // matters here. "и" must become "ы" before "ці" becomes "тси" and "і" becomes "и",
        // otherwise every converted "і" would end up as "ы". "ці" must become "тси" before "і" is
        // mapped.
        if (language.equals("ukr")) {
            text = text.toLowerCase();
            text = text.replace("ця", "тся");
            text = text.replace("цю", "тсю");
            text = text.replace("и", "ы");
            text = text.replace("ці", "тси");
            text = text.replace("е", "э");
            text = text.replace("і", "и");
            // The soft sign before о is merged into ё, so "ьо" is read as one sound.
            text = text.replace("ьо", "ё");
            text = text.replace("ць", "тсь");
            // An apostrophe becomes a hard sign plus a space, keeping the consonant before it
            // apart from the following vowel.
            text = text.replace("'", "ъ ");
            // After lowercasing, this catches every Latin e, upper or lower case, even when spellE
            // is off.
            text = text.replace("e", "э");
        } else {
            // Outside "ukr" the text is not lowercased, so both cases of і are mapped.
            text = text.replace("і", "и");
            text = text.replace("І", "и");
        }

        return text;
    }

    /**
     * Returns true for any string not in the five-vowel set; it is only called with
     * single-character matches.
     */
    private boolean isGeorgianConsonant(String c) {
        String s = "აეიოუ";
        return !s.contains(c);
    }
}
