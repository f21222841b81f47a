/*
 * Converts text between Cyrillic letters and a Latin spelling, with one table per language. The
 * table is picked by the ordinal of the Language enum. Cyrillic to Latin walks the input one char
 * at a time and looks each char up in a map. It looks one char ahead to shorten "cz", and leaves
 * unmapped chars as they are. Latin to Cyrillic runs an ordered list of literal substring
 * replacements over the whole string, so each row's order decides which spelling wins. Both
 * directions return null or empty input unchanged and treat a null language as Unknown; each call
 * builds its own converter over static tables that the shown code only reads.
 */
package com.elderen.android.sdk.shared.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Has no fields of its own; the four static methods are the public entry points, and each builds a
 * one-call converter from the nested classes below.
 */
public class Translit {
    /**
     * Shorthand that passes a null language, so the Unknown table is used. That table carries
     * letters of several alphabets at once, with its own spelling for some of them (for example г
     * is "g" here but "h" in the Belorussian table).
     */
    public static String CyrillicToLatin(String source) {
        return CyrillicToLatin(source, null);
    }

    /**
     * Worked example: CyrillicToLatin("Щука", Russian) gives "Shhuka" (Щ to "Shh", у to "u", к to
     * "k", а to "a"), while Bulgarian gives "Shtuka" because its table maps Щ to "Sht".
     */
    public static String CyrillicToLatin(String source, Language language) {
        // Null is replaced here because the converter constructor calls language.ordinal() without
        // a check, which would throw NullPointerException.
        if (language == null) {
            language = Language.Unknown;
        }

        // A new converter per call, so nothing computed for one call leaks into another; only the
        // static tables are shared.
        CyrillicToLatinConverter converter = new CyrillicToLatinConverter(source, language);
        return converter.convert();
    }

    /**
     * Shorthand that passes a null language, so the Unknown row of replacement rules is used.
     */
    public static String LatinToCyrillic(String source) {
        return LatinToCyrillic(source, null);
    }

    /**
     * Worked example: LatinToCyrillic("Shhuka", Russian) gives "Щука": the "Shh" rule runs before
     * any rule for "S" or "h", then "u", "k" and "a" are replaced one rule at a time.
     */
    public static String LatinToCyrillic(String source, Language language) {
        // Same null rule as the other direction; the converter indexes its rows with
        // language.ordinal(), which would fail on null.
        if (language == null) {
            language = Language.Unknown;
        }
        // The converter keeps only the source text and the rule row for this language.
        LatinToCyrillicConverter converter = new LatinToCyrillicConverter(source, language);
        return converter.convert();
    }

    /**
     * Maps each Cyrillic char to a Latin string through a per-language HashMap, then applies one
     * lookahead rule that can drop the 'z' of "cz".
     */
    private static class CyrillicToLatinConverter {
        /**
         * Six maps, one per Language constant and in the same order as the enum (Unknown, Russian,
         * Belorussian, Ukrainian, Bulgarian, Macedonian), because the constructor picks one with
         * language.ordinal(). Keys are single chars, so upper and lower case need separate
         * entries; a capital yields a string with only its first letter capitalised, e.g. Щ gives
         * "Shh". The maps are filled once, by instance-initializer blocks of anonymous subclasses,
         * when this class is initialised.
         */
        private static List<HashMap<Character, String>> rules =  new ArrayList<HashMap<Character, String>>() {
            {
                // Unknown
                add(new HashMap<Character, String>() {
                    {
                        // Unknown table. A trailing backtick marks a Latin spelling that would
                        // otherwise clash with a plainer letter, e.g. э is "e`" next to е as "e",
                        // which lets the reverse rules tell them apart.
                        put('а', "a");
                        put('А', "A");
                        put('б', "b");
                        put('Б', "B");
                        put('в', "v");
                        put('В', "V");
                        put('г', "g");
                        put('Г', "G");
                        put('ѓ', "g`");
                        put('Ѓ', "G`");
                        // ґ gets the same "g`" as ѓ above, so the two cannot both be recovered;
                        // the Unknown reverse row lists ѓ first and so turns every "g`" into ѓ.
                        put('ґ', "g`");
                        put('Ґ', "G`");
                        put('д', "d");
                        put('Д', "D");
                        put('е', "e");
                        put('Е', "E");
                        // Multi-letter values make the output longer than the input, e.g. "ёж"
                        // becomes "yozh".
                        put('ё', "yo");
                        put('Ё', "Yo");
                        put('є', "ye");
                        put('Є', "Ye");
                        put('ж', "zh");
                        put('Ж', "Zh");
                        put('з', "z");
                        put('З', "Z");
                        put('s', "z`");
                        put('S', "Z`");
                        put('и', "i");
                        put('И', "I");
                        // й is "j", not "y", which keeps the y-spellings free for ё, ю, я and the
                        // like.
                        put('й', "j");
                        put('Й', "J");
                        put('j', "j");
                        put('J', "J");
                        put('i', "i");
                        put('I', "I");
                        put('ї', "yi");
                        put('Ї', "Yi");
                        put('к', "k");
                        put('К', "K");
                        put('ќ', "k`");
                        put('Ќ', "K`");
                        put('л', "l");
                        put('Л', "L");
                        put('љ', "l`");
                        put('Љ', "L`");
                        put('м', "m");
                        put('М', "M");
                        put('н', "n");
                        put('Н', "N");
                        put('њ', "n`");
                        put('Њ', "N`");
                        put('о', "o");
                        put('О', "O");
                        put('п', "p");
                        put('П', "P");
                        put('р', "r");
                        put('Р', "R");
                        put('с', "s");
                        put('С', "S");
                        put('т', "t");
                        put('Т', "T");
                        put('у', "u");
                        put('У', "U");
                        put('ў', "u`");
                        put('Ў', "U`");
                        put('ф', "f");
                        put('Ф', "F");
                        put('х', "x");
                        put('Х', "X");
                        // "cz" is the only two-letter value ending in 'z', which is what
                        // checkSpecificRules tests for before it may shorten it to "c".
                        put('ц', "cz");
                        put('Ц', "Cz");
                        put('ч', "ch");
                        put('Ч', "Ch");
                        put('џ', "dh");
                        put('Џ', "Dh");
                        put('ш', "sh");
                        put('Ш', "Sh");
                        put('щ', "shh");
                        put('Щ', "Shh");
                        // ъ and Ъ both give "``", so case is lost; the reverse rules list
                        // lowercase ъ first and therefore always restore "``" as ъ.
                        put('ъ', "``");
                        put('Ъ', "``");
                        put('ы', "y`");
                        put('Ы', "Y`");
                        // ь and Ь both give a single backtick; as with the hard sign, the reverse
                        // direction restores the lowercase letter.
                        put('ь', "`");
                        put('Ь', "`");
                        put('э', "e`");
                        put('Э', "E`");
                        put('ю', "yu");
                        put('Ю', "Yu");
                        put('я', "ya");
                        put('Я', "Ya");
                        // The typographic apostrophe becomes a plain ASCII apostrophe, and the
                        // reverse rules turn every ASCII apostrophe back into ’.
                        put('’', "'");
                        // ѣ shares "ye" with є; in the Unknown reverse row є comes first and takes
                        // every "ye".
                        put('ѣ', "ye");
                        put('Ѣ', "Ye");
                        put('ѳ', "fh");
                        put('Ѳ', "Fh");
                        put('ѵ', "yh");
                        put('Ѵ', "Yh");
                        put('ѫ', "о`");
                        put('Ѫ', "О`");
                        // № becomes "#", so a plain '#' in Latin input turns into № when converted
                        // back.
                        put('№', "#");
                    }
                });

                // Russian
                add(new HashMap<Character, String>() {
                    {
                        // Russian table. It has none of the letters from other alphabets, such as
                        // ў or ї, so those chars are copied through unchanged.
                        put('а', "a");
                        put('А', "A");
                        put('б', "b");
                        put('Б', "B");
                        put('в', "v");
                        put('В', "V");
                        put('г', "g");
                        put('Г', "G");
                        put('д', "d");
                        put('Д', "D");
                        put('е', "e");
                        put('Е', "E");
                        put('ё', "yo");
                        put('Ё', "Yo");
                        put('ж', "zh");
                        put('Ж', "Zh");
                        put('з', "z");
                        put('З', "Z");
                        put('и', "i");
                        put('И', "I");
                        put('й', "j");
                        put('Й', "J");
                        put('i', "i");
                        put('I', "I");
                        put('к', "k");
                        put('К', "K");
                        put('л', "l");
                        put('Л', "L");
                        put('м', "m");
                        put('М', "M");
                        put('н', "n");
                        put('Н', "N");
                        put('о', "o");
                        put('О', "O");
                        put('п', "p");
                        put('П', "P");
                        put('р', "r");
                        put('Р', "R");
                        put('с', "s");
                        put('С', "S");
                        put('т', "t");
                        put('Т', "T");
                        put('у', "u");
                        put('У', "U");
                        put('ф', "f");
                        put('Ф', "F");
                        put('х', "x");
                        put('Х', "X");
                        put('ц', "cz");
                        put('Ц', "Cz");
                        put('ч', "ch");
                        put('Ч', "Ch");
                        put('ш', "sh");
                        put('Ш', "Sh");
                        put('щ', "shh");
                        put('Щ', "Shh");
                        put('ъ', "``");
                        put('Ъ', "``");
                        put('ы', "y`");
                        put('Ы', "Y`");
                        put('ь', "`");
                        put('Ь', "`");
                        put('э', "e`");
                        put('Э', "E`");
                        put('ю', "yu");
                        put('Ю', "Yu");
                        put('я', "ya");
                        put('Я', "Ya");
                        put('’', "'");
                        put('ѣ', "ye");
                        put('Ѣ', "Ye");
                        put('ѳ', "fh");
                        put('Ѳ', "Fh");
                        put('ѵ', "yh");
                        put('Ѵ', "Yh");
                        put('№', "#");
                    }
                });

                // Belorussian
                add(new HashMap<Character, String>() {
                    {
                        // Belorussian table. It has no entries for и, щ or ъ, so those chars pass
                        // through as they are.
                        put('а', "a");
                        put('А', "A");
                        put('б', "b");
                        put('Б', "B");
                        put('в', "v");
                        put('В', "V");
                        // г maps to "h" here, unlike the Russian and Unknown tables; the
                        // Belorussian reverse row maps "h" back to г.
                        put('г', "h");
                        put('Г', "H");
                        put('д', "d");
                        put('Д', "D");
                        put('е', "e");
                        put('Е', "E");
                        put('ё', "yo");
                        put('Ё', "Yo");
                        put('ж', "zh");
                        put('Ж', "Zh");
                        put('з', "z");
                        put('З', "Z");
                        put('й', "j");
                        put('Й', "J");
                        put('i', "i");
                        put('I', "I");
                        put('к', "k");
                        put('К', "K");
                        put('л', "l");
                        put('Л', "L");
                        put('м', "m");
                        put('М', "M");
                        put('н', "n");
                        put('Н', "N");
                        put('о', "o");
                        put('О', "O");
                        put('п', "p");
                        put('П', "P");
                        put('р', "r");
                        put('Р', "R");
                        put('с', "s");
                        put('С', "S");
                        put('т', "t");
                        put('Т', "T");
                        put('у', "u");
                        put('У', "U");
                        put('ў', "u`");
                        put('Ў', "U`");
                        put('ф', "f");
                        put('Ф', "F");
                        put('х', "x");
                        put('Х', "X");
                        put('ц', "cz");
                        put('Ц', "Cz");
                        put('ч', "ch");
                        put('Ч', "Ch");
                        put('ш', "sh");
                        put('Ш', "Sh");
                        put('ы', "y`");
                        put('Ы', "Y`");
                        put('ь', "`");
                        put('Ь', "`");
                        put('э', "e`");
                        put('Э', "E`");
                        put('ю', "yu");
                        put('Ю', "Yu");
                        put('я', "ya");
                        put('Я', "Ya");
                        put('’', "'");
                        put('№', "#");
                    }
                });

                // Ukrainian
                add(new HashMap<Character, String>() {
                    {
                        // Ukrainian table. It has no ё, ы, э or ъ entries, so those pass through
                        // unchanged.
                        put('а', "a");
                        put('А', "A");
                        put('б', "b");
                        put('Б', "B");
                        put('в', "v");
                        put('В', "V");
                        put('г', "h");
                        put('Г', "H");
                        put('ґ', "g`");
                        put('Ґ', "G`");
                        put('д', "d");
                        put('Д', "D");
                        put('е', "e");
                        put('Е', "E");
                        put('є', "ye");
                        put('Є', "Ye");
                        put('ж', "zh");
                        put('Ж', "Zh");
                        put('з', "z");
                        put('З', "Z");
                        // и is spelled "y`" in this table instead of "i", and the Ukrainian
                        // reverse row maps "y`" back to и.
                        put('и', "y`");
                        put('И', "Y`");
                        put('й', "j");
                        put('Й', "J");
                        put('i', "i");
                        put('I', "I");
                        put('ї', "yi");
                        put('Ї', "Yi");
                        put('к', "k");
                        put('К', "K");
                        put('л', "l");
                        put('Л', "L");
                        put('м', "m");
                        put('М', "M");
                        put('н', "n");
                        put('Н', "N");
                        put('о', "o");
                        put('О', "O");
                        put('п', "p");
                        put('П', "P");
                        put('р', "r");
                        put('Р', "R");
                        put('с', "s");
                        put('С', "S");
                        put('т', "t");
                        put('Т', "T");
                        put('у', "u");
                        put('У', "U");
                        put('ф', "f");
                        put('Ф', "F");
                        put('х', "x");
                        put('Х', "X");
                        put('ц', "cz");
                        put('Ц', "Cz");
                        put('ч', "ch");
                        put('Ч', "Ch");
                        put('ш', "sh");
                        put('Ш', "Sh");
                        put('щ', "shh");
                        put('Щ', "Shh");
                        put('ь', "`");
                        put('Ь', "`");
                        put('ю', "yu");
                        put('Ю', "Yu");
                        put('я', "ya");
                        put('Я', "Ya");
                        put('’', "'");
                        put('№', "#");
                    }
                });

                // Bulgarian
                add(new HashMap<Character, String>() {
                    {
                        // Bulgarian table. It has no ё, ы or э entries, so those pass through
                        // unchanged.
                        put('а', "a");
                        put('А', "A");
                        put('б', "b");
                        put('Б', "B");
                        put('в', "v");
                        put('В', "V");
                        put('г', "g");
                        put('Г', "G");
                        put('д', "d");
                        put('Д', "D");
                        put('е', "e");
                        put('Е', "E");
                        put('ж', "zh");
                        put('Ж', "Zh");
                        put('з', "z");
                        put('З', "Z");
                        put('и', "i");
                        put('И', "I");
                        put('й', "j");
                        put('Й', "J");
                        put('i', "i");
                        put('I', "I");
                        put('к', "k");
                        put('К', "K");
                        put('л', "l");
                        put('Л', "L");
                        put('м', "m");
                        put('М', "M");
                        put('н', "n");
                        put('Н', "N");
                        put('о', "o");
                        put('О', "O");
                        put('п', "p");
                        put('П', "P");
                        put('р', "r");
                        put('Р', "R");
                        put('с', "s");
                        put('С', "S");
                        put('т', "t");
                        put('Т', "T");
                        put('у', "u");
                        put('У', "U");
                        put('ф', "f");
                        put('Ф', "F");
                        put('х', "x");
                        put('Х', "X");
                        put('ц', "cz");
                        put('Ц', "Cz");
                        put('ч', "ch");
                        put('Ч', "Ch");
                        put('ш', "sh");
                        put('Ш', "Sh");
                        // Three-letter "sht" is not touched by checkSpecificRules, which only
                        // looks at two-letter values ending in 'z'.
                        put('щ', "sht");
                        put('Щ', "Sht");
                        // The hard sign is spelled "a`" in this table rather than "``".
                        put('ъ', "a`");
                        put('Ъ', "A`");
                        put('ь', "`");
                        put('Ь', "`");
                        put('ю', "yu");
                        put('Ю', "Yu");
                        put('я', "ya");
                        put('Я', "Ya");
                        put('’', "'");
                        put('ѣ', "ye");
                        put('Ѣ', "Ye");
                        put('ѳ', "fh");
                        put('Ѳ', "Fh");
                        put('ѵ', "yh");
                        put('Ѵ', "Yh");
                        put('ѫ', "о`");
                        put('Ѫ', "О`");
                        put('№', "#");
                    }
                });

                // Macedonian
                add(new HashMap<Character, String>() {
                    {
                        // Macedonian table. It has no entries for й, ъ, ь, щ, ю, я, ё, ы or э, so
                        // any of those in the input are copied unchanged.
                        put('а', "a");
                        put('А', "A");
                        put('б', "b");
                        put('Б', "B");
                        put('в', "v");
                        put('В', "V");
                        put('г', "g");
                        put('Г', "G");
                        put('ѓ', "g`");
                        put('Ѓ', "G`");
                        put('д', "d");
                        put('Д', "D");
                        put('е', "e");
                        put('Е', "E");
                        put('ж', "zh");
                        put('Ж', "Zh");
                        put('з', "z");
                        put('З', "Z");
                        put('s', "z`");
                        put('S', "Z`");
                        put('и', "i");
                        put('И', "I");
                        put('j', "j");
                        put('J', "J");
                        put('к', "k");
                        put('К', "K");
                        put('ќ', "k`");
                        put('Ќ', "K`");
                        put('л', "l");
                        put('Л', "L");
                        put('љ', "l`");
                        put('Љ', "L`");
                        put('м', "m");
                        put('М', "M");
                        put('н', "n");
                        put('Н', "N");
                        put('њ', "n`");
                        put('Њ', "N`");
                        put('о', "o");
                        put('О', "O");
                        put('п', "p");
                        put('П', "P");
                        put('р', "r");
                        put('Р', "R");
                        put('с', "s");
                        put('С', "S");
                        put('т', "t");
                        put('Т', "T");
                        put('у', "u");
                        put('У', "U");
                        put('ф', "f");
                        put('Ф', "F");
                        put('х', "x");
                        put('Х', "X");
                        put('ц', "cz");
                        put('Ц', "Cz");
                        put('ч', "ch");
                        put('Ч', "Ch");
                        put('џ', "dh");
                        put('Џ', "Dh");
                        put('ш', "sh");
                        put('Ш', "Sh");
                        put('’', "'");
                        put('№', "#");
                    }
                });
            }
        };

        private Language language;
        /**
         * The map for this call's language; convert only reads it.
         */
        private HashMap<Character, String> ruleSet;
        /**
         * Text to convert; may be null or empty, which convert returns as is.
         */
        private String source;

        /**
         * language must be non-null because of the ordinal() call. If a constant is added to
         * Language without a matching map at the same position in rules, List.get throws
         * IndexOutOfBoundsException here.
         */
        public CyrillicToLatinConverter(String source, Language language) {
            this.ruleSet = rules.get(language.ordinal());
            this.language = language;
            this.source = source;
        }

        /**
         * Builds the Latin text one source char at a time: a mapped char is replaced by its
         * (possibly shortened) string, any other char is appended unchanged.
         */
        public String convert() {
            // Null in gives null out and "" gives "", with no exception and no allocation.
            if (source == null || source.isEmpty()) {
                return source;
            }

            // Each mapped char may add up to three Latin letters (e.g. "shh"), so the result can
            // be longer than the source.
            StringBuilder buffer = new StringBuilder();
            // Walks UTF-16 chars, so a character outside the Basic Multilingual Plane arrives as
            // two surrogate chars; neither is a key, so both are copied through in order.
            for (int i = 0; i < source.length(); i++) {
                // The char is boxed to Character for the lookup; a null result means this language
                // has no rule for it.
                String converted =  ruleSet.get(source.charAt(i));
                if (converted != null) {
                    // A space stands in for the char after the last one, so a final ц stays "cz":
                    // "ц" alone gives "cz".
                    Character nextChar = ' ';
                    if (source.length() > i + 1) {
                        nextChar = source.charAt(i + 1);
                    }
                    // The lookahead uses the original next source char, not its Latin form.
                    // Example in Russian: "ци" gives "ci" (ц to "cz", then и is in the vowel list,
                    // so "c"), while "цу" gives "czu".
                    converted = this.checkSpecificRules(converted, nextChar);

                    buffer.append(converted);
                }
                else {
                    // Latin letters, digits, punctuation and Cyrillic letters absent from this
                    // language's table are copied verbatim.
                    buffer.append(source.charAt(i));
                }
            }

            // Returns a new string; source is left unchanged.
            return buffer.toString();
        }

        // "cz" is shortened to "c" before soft vowels
        private String checkSpecificRules(String converted, Character nextChar) {
            // Only a two-letter result ending in 'z' can be shortened; in these tables that is
            // "cz" or "Cz", so "zh", "sh", "shh" and every other value return at once.
            if (converted.length() != 2 || converted.charAt(1) != 'z') {
                return converted;
            }

            // Switches on the unboxed char; nextChar is never null because it starts as a space
            // and is otherwise set from charAt.
            switch (nextChar) {
                case 'я':
                case 'Я':
                case 'э':
                case 'Э':
                case 'е':
                case 'Е':
                case 'ы':
                case 'Ы':
                case 'и':
                case 'И':
                case 'ю':
                case 'Ю':
                case 'й':
                case 'Й':
                case 'ё':
                case 'Ё':
                case 'i':
                case 'I':
                case 'ѣ':
                case 'Ѣ':
                case 'ѵ':
                case 'Ѵ':
                    // Keeps the first letter, so the case of ц is kept: "Це" gives "Ce" and "це"
                    // gives "ce".
                    return converted.substring(0, 1);
            }

            // Any other following char, including the space used at the end of the text, keeps the
            // full "cz".
            return converted;
        }
    }

    /**
     * Reverses the Latin spelling by replacing every occurrence of each rule's Latin pattern with
     * its Cyrillic text, one rule after another, over the whole string.
     */
    private static class LatinToCyrillicConverter {
        /**
         * One replacement: every occurrence of latin is swapped for cyrillic.
         */
        private static class ConvertRule {
            private String cyrillic;
            private String latin;

            /**
             * Cyrillic comes first and Latin second; swapping the arguments in a table entry would
             * silently make that rule work in the other direction.
             */
            public ConvertRule(String cyrillic, String latin) {
                this.cyrillic = cyrillic;
                this.latin = latin;
            }
        }

        /**
         * One row per Language constant, indexed by ordinal and in enum order. Within a row, order
         * decides the result because each rule runs on the output of the ones before it. Longer
         * and backtick-marked patterns therefore come first: "shh" before "sh" and "s", "cz"
         * before the plain "c" near the end, and "u`"-style pairs before the lone "`". If "sh" ran
         * first, "shh" would become "шh". When two rules share a pattern, such as "g`" or "``" in
         * the Unknown row, the earlier one takes every occurrence and the later one finds nothing
         * left.
         */
        private static ConvertRule[][] rules = {
                { // Unknown
                        new ConvertRule("щ", "shh"),
                        new ConvertRule("Щ", "Shh"),
                        new ConvertRule("ѓ", "g`"),
                        new ConvertRule("Ѓ", "G`"),
                        new ConvertRule("ґ", "g`"),
                        new ConvertRule("Ґ", "G`"),
                        new ConvertRule("ё", "yo"),
                        new ConvertRule("Ё", "Yo"),
                        new ConvertRule("є", "ye"),
                        new ConvertRule("Є", "Ye"),
                        new ConvertRule("ж", "zh"),
                        new ConvertRule("Ж", "Zh"),
                        new ConvertRule("s", "z`"),
                        new ConvertRule("S", "Z`"),
                        new ConvertRule("ї", "yi"),
                        new ConvertRule("Ї", "Yi"),
                        new ConvertRule("ќ", "k`"),
                        new ConvertRule("Ќ", "K`"),
                        new ConvertRule("љ", "l`"),
                        new ConvertRule("Љ", "L`"),
                        new ConvertRule("њ", "n`"),
                        new ConvertRule("Њ", "N`"),
                        new ConvertRule("ў", "u`"),
                        new ConvertRule("Ў", "U`"),
                        new ConvertRule("ц", "cz"),
                        new ConvertRule("Ц", "Cz"),
                        new ConvertRule("ч", "ch"),
                        new ConvertRule("Ч", "Ch"),
                        new ConvertRule("џ", "dh"),
                        new ConvertRule("Џ", "Dh"),
                        new ConvertRule("ш", "sh"),
                        new ConvertRule("Ш", "Sh"),
                        new ConvertRule("ъ", "``"),
                        new ConvertRule("Ъ", "``"),
                        new ConvertRule("ы", "y`"),
                        new ConvertRule("Ы", "Y`"),
                        new ConvertRule("э", "e`"),
                        new ConvertRule("Э", "E`"),
                        new ConvertRule("ю", "yu"),
                        new ConvertRule("Ю", "Yu"),
                        new ConvertRule("я", "ya"),
                        new ConvertRule("Я", "Ya"),
                        new ConvertRule("ѣ", "ye"),
                        new ConvertRule("Ѣ", "Ye"),
                        new ConvertRule("ѳ", "fh"),
                        new ConvertRule("Ѳ", "Fh"),
                        new ConvertRule("ѵ", "yh"),
                        new ConvertRule("Ѵ", "Yh"),
                        new ConvertRule("ѫ", "о`"),
                        new ConvertRule("Ѫ", "О`"),
                        new ConvertRule("а", "a"),
                        new ConvertRule("А", "A"),
                        new ConvertRule("б", "b"),
                        new ConvertRule("Б", "B"),
                        new ConvertRule("в", "v"),
                        new ConvertRule("В", "V"),
                        new ConvertRule("г", "g"),
                        new ConvertRule("Г", "G"),
                        new ConvertRule("д", "d"),
                        new ConvertRule("Д", "D"),
                        new ConvertRule("е", "e"),
                        new ConvertRule("Е", "E"),
                        new ConvertRule("з", "z"),
                        new ConvertRule("З", "Z"),
                        new ConvertRule("и", "i"),
                        new ConvertRule("И", "I"),
                        new ConvertRule("й", "j"),
                        new ConvertRule("Й", "J"),
                        new ConvertRule("j", "j"),
                        new ConvertRule("J", "J"),
                        new ConvertRule("i", "i"),
                        new ConvertRule("I", "I"),
                        new ConvertRule("к", "k"),
                        new ConvertRule("К", "K"),
                        new ConvertRule("л", "l"),
                        new ConvertRule("Л", "L"),
                        new ConvertRule("м", "m"),
                        new ConvertRule("М", "M"),
                        new ConvertRule("н", "n"),
                        new ConvertRule("Н", "N"),
                        new ConvertRule("о", "o"),
                        new ConvertRule("О", "O"),
                        new ConvertRule("п", "p"),
                        new ConvertRule("П", "P"),
                        new ConvertRule("р", "r"),
                        new ConvertRule("Р", "R"),
                        new ConvertRule("с", "s"),
                        new ConvertRule("С", "S"),
                        new ConvertRule("т", "t"),
                        new ConvertRule("Т", "T"),
                        new ConvertRule("у", "u"),
                        new ConvertRule("У", "U"),
                        new ConvertRule("ф", "f"),
                        new ConvertRule("Ф", "F"),
                        new ConvertRule("х", "x"),
                        new ConvertRule("Х", "X"),
                        new ConvertRule("ц", "c"),
                        new ConvertRule("Ц", "C"),
                        new ConvertRule("ь", "`"),
                        new ConvertRule("Ь", "`"),
                        new ConvertRule("’", "'"),
                        new ConvertRule("№", "#")
                },

                { // Russian

                        new ConvertRule("щ", "shh"),
                        new ConvertRule("Щ", "Shh"),
                        new ConvertRule("ё", "yo"),
                        new ConvertRule("Ё", "Yo"),
                        new ConvertRule("ж", "zh"),
                        new ConvertRule("Ж", "Zh"),
                        new ConvertRule("ц", "cz"),
                        new ConvertRule("Ц", "Cz"),
                        new ConvertRule("ч", "ch"),
                        new ConvertRule("Ч", "Ch"),
                        new ConvertRule("ш", "sh"),
                        new ConvertRule("Ш", "Sh"),
                        new ConvertRule("ъ", "``"),
                        new ConvertRule("Ъ", "``"),
                        new ConvertRule("ы", "y`"),
                        new ConvertRule("Ы", "Y`"),
                        new ConvertRule("э", "e`"),
                        new ConvertRule("Э", "E`"),
                        new ConvertRule("ю", "yu"),
                        new ConvertRule("Ю", "Yu"),
                        new ConvertRule("я", "ya"),
                        new ConvertRule("Я", "Ya"),
                        new ConvertRule("ѣ", "ye"),
                        new ConvertRule("Ѣ", "Ye"),
                        new ConvertRule("ѳ", "fh"),
                        new ConvertRule("Ѳ", "Fh"),
                        new ConvertRule("ѵ", "yh"),
                        new ConvertRule("Ѵ", "Yh"),
                        new ConvertRule("а", "a"),
                        new ConvertRule("А", "A"),
                        new ConvertRule("б", "b"),
                        new ConvertRule("Б", "B"),
                        new ConvertRule("в", "v"),
                        new ConvertRule("В", "V"),
                        new ConvertRule("г", "g"),
                        new ConvertRule("Г", "G"),
                        new ConvertRule("д", "d"),
                        new ConvertRule("Д", "D"),
                        new ConvertRule("е", "e"),
                        new ConvertRule("Е", "E"),
                        new ConvertRule("з", "z"),
                        new ConvertRule("З", "Z"),
                        new ConvertRule("и", "i"),
                        new ConvertRule("И", "I"),
                        new ConvertRule("й", "j"),
                        new ConvertRule("Й", "J"),
                        new ConvertRule("i", "i"),
                        new ConvertRule("I", "I"),
                        new ConvertRule("к", "k"),
                        new ConvertRule("К", "K"),
                        new ConvertRule("л", "l"),
                        new ConvertRule("Л", "L"),
                        new ConvertRule("м", "m"),
                        new ConvertRule("М", "M"),
                        new ConvertRule("н", "n"),
                        new ConvertRule("Н", "N"),
                        new ConvertRule("о", "o"),
                        new ConvertRule("О", "O"),
                        new ConvertRule("п", "p"),
                        new ConvertRule("П", "P"),
                        new ConvertRule("р", "r"),
                        new ConvertRule("Р", "R"),
                        new ConvertRule("с", "s"),
                        new ConvertRule("С", "S"),
                        new ConvertRule("т", "t"),
                        new ConvertRule("Т", "T"),
                        new ConvertRule("у", "u"),
                        new ConvertRule("У", "U"),
                        new ConvertRule("ф", "f"),
                        new ConvertRule("Ф", "F"),
                        new ConvertRule("х", "x"),
                        new ConvertRule("Х", "X"),
                        new ConvertRule("ц", "c"),
                        new ConvertRule("Ц", "C"),
                        new ConvertRule("ь", "`"),
                        new ConvertRule("Ь", "`"),
                        new ConvertRule("’", "'"),
                        new ConvertRule("№", "#")
                },

                { // Belorussian

                        new ConvertRule("ё", "yo"),
                        new ConvertRule("Ё", "Yo"),
                        new ConvertRule("ж", "zh"),
                        new ConvertRule("Ж", "Zh"),
                        new ConvertRule("ў", "u`"),
                        new ConvertRule("Ў", "U`"),
                        new ConvertRule("ц", "cz"),
                        new ConvertRule("Ц", "Cz"),
                        new ConvertRule("ч", "ch"),
                        new ConvertRule("Ч", "Ch"),
                        new ConvertRule("ш", "sh"),
                        new ConvertRule("Ш", "Sh"),
                        new ConvertRule("ы", "y`"),
                        new ConvertRule("Ы", "Y`"),
                        new ConvertRule("э", "e`"),
                        new ConvertRule("Э", "E`"),
                        new ConvertRule("ю", "yu"),
                        new ConvertRule("Ю", "Yu"),
                        new ConvertRule("я", "ya"),
                        new ConvertRule("Я", "Ya"),
                        new ConvertRule("а", "a"),
                        new ConvertRule("А", "A"),
                        new ConvertRule("б", "b"),
                        new ConvertRule("Б", "B"),
                        new ConvertRule("в", "v"),
                        new ConvertRule("В", "V"),
                        new ConvertRule("г", "h"),
                        new ConvertRule("Г", "H"),
                        new ConvertRule("д", "d"),
                        new ConvertRule("Д", "D"),
                        new ConvertRule("е", "e"),
                        new ConvertRule("Е", "E"),
                        new ConvertRule("з", "z"),
                        new ConvertRule("З", "Z"),
                        new ConvertRule("й", "j"),
                        new ConvertRule("Й", "J"),
                        new ConvertRule("i", "i"),
                        new ConvertRule("I", "I"),
                        new ConvertRule("к", "k"),
                        new ConvertRule("К", "K"),
                        new ConvertRule("л", "l"),
                        new ConvertRule("Л", "L"),
                        new ConvertRule("м", "m"),
                        new ConvertRule("М", "M"),
                        new ConvertRule("н", "n"),
                        new ConvertRule("Н", "N"),
                        new ConvertRule("о", "o"),
                        new ConvertRule("О", "O"),
                        new ConvertRule("п", "p"),
                        new ConvertRule("П", "P"),
                        new ConvertRule("р", "r"),
                        new ConvertRule("Р", "R"),
                        new ConvertRule("с", "s"),
                        new ConvertRule("С", "S"),
                        new ConvertRule("т", "t"),
                        new ConvertRule("Т", "T"),
                        new ConvertRule("у", "u"),
                        new ConvertRule("У", "U"),
                        new ConvertRule("ф", "f"),
                        new ConvertRule("Ф", "F"),
                        new ConvertRule("х", "x"),
                        new ConvertRule("Х", "X"),
                        new ConvertRule("ц", "c"),
                        new ConvertRule("Ц", "C"),
                        new ConvertRule("ь", "`"),
                        new ConvertRule("Ь", "`"),
                        new ConvertRule("’", "'"),
                        new ConvertRule("№", "#")
                },

                { // Ukrainian

                        new ConvertRule("щ", "shh"),
                        new ConvertRule("Щ", "Shh"),
                        new ConvertRule("ґ", "g`"),
                        new ConvertRule("Ґ", "G`"),
                        new ConvertRule("є", "ye"),
                        new ConvertRule("Є", "Ye"),
                        new ConvertRule("ж", "zh"),
                        new ConvertRule("Ж", "Zh"),
                        new ConvertRule("и", "y`"),
                        new ConvertRule("И", "Y`"),
                        new ConvertRule("ї", "yi"),
                        new ConvertRule("Ї", "Yi"),
                        new ConvertRule("ц", "cz"),
                        new ConvertRule("Ц", "Cz"),
                        new ConvertRule("ч", "ch"),
                        new ConvertRule("Ч", "Ch"),
                        new ConvertRule("ш", "sh"),
                        new ConvertRule("Ш", "Sh"),
                        new ConvertRule("ю", "yu"),
                        new ConvertRule("Ю", "Yu"),
                        new ConvertRule("я", "ya"),
                        new ConvertRule("Я", "Ya"),
                        new ConvertRule("а", "a"),
                        new ConvertRule("А", "A"),
                        new ConvertRule("б", "b"),
                        new ConvertRule("Б", "B"),
                        new ConvertRule("в", "v"),
                        new ConvertRule("В", "V"),
                        new ConvertRule("г", "h"),
                        new ConvertRule("Г", "H"),
                        new ConvertRule("д", "d"),
                        new ConvertRule("Д", "D"),
                        new ConvertRule("е", "e"),
                        new ConvertRule("Е", "E"),
                        new ConvertRule("з", "z"),
                        new ConvertRule("З", "Z"),
                        new ConvertRule("й", "j"),
                        new ConvertRule("Й", "J"),
                        new ConvertRule("i", "i"),
                        new ConvertRule("I", "I"),
                        new ConvertRule("к", "k"),
                        new ConvertRule("К", "K"),
                        new ConvertRule("л", "l"),
                        new ConvertRule("Л", "L"),
                        new ConvertRule("м", "m"),
                        new ConvertRule("М", "M"),
                        new ConvertRule("н", "n"),
                        new ConvertRule("Н", "N"),
                        new ConvertRule("о", "o"),
                        new ConvertRule("О", "O"),
                        new ConvertRule("п", "p"),
                        new ConvertRule("П", "P"),
                        new ConvertRule("р", "r"),
                        new ConvertRule("Р", "R"),
                        new ConvertRule("с", "s"),
                        new ConvertRule("С", "S"),
                        new ConvertRule("т", "t"),
                        new ConvertRule("Т", "T"),
                        new ConvertRule("у", "u"),
                        new ConvertRule("У", "U"),
                        new ConvertRule("ф", "f"),
                        new ConvertRule("Ф", "F"),
                        new ConvertRule("х", "x"),
                        new ConvertRule("Х", "X"),
                        new ConvertRule("ц", "c"),
                        new ConvertRule("Ц", "C"),
                        new ConvertRule("ь", "`"),
                        new ConvertRule("Ь", "`"),
                        new ConvertRule("’", "'"),
                        new ConvertRule("№", "#")
                },

                { // Bulgarian

                        new ConvertRule("щ", "sht"),
                        new ConvertRule("Щ", "Sht"),
                        new ConvertRule("ж", "zh"),
                        new ConvertRule("Ж", "Zh"),
                        new ConvertRule("ц", "cz"),
                        new ConvertRule("Ц", "Cz"),
                        new ConvertRule("ч", "ch"),
                        new ConvertRule("Ч", "Ch"),
                        new ConvertRule("ш", "sh"),
                        new ConvertRule("Ш", "Sh"),
                        new ConvertRule("ъ", "a`"),
                        new ConvertRule("Ъ", "A`"),
                        new ConvertRule("ю", "yu"),
                        new ConvertRule("Ю", "Yu"),
                        new ConvertRule("я", "ya"),
                        new ConvertRule("Я", "Ya"),
                        new ConvertRule("ѣ", "ye"),
                        new ConvertRule("Ѣ", "Ye"),
                        new ConvertRule("ѳ", "fh"),
                        new ConvertRule("Ѳ", "Fh"),
                        new ConvertRule("ѵ", "yh"),
                        new ConvertRule("Ѵ", "Yh"),
                        new ConvertRule("ѫ", "о`"),
                        new ConvertRule("Ѫ", "О`"),
                        new ConvertRule("а", "a"),
                        new ConvertRule("А", "A"),
                        new ConvertRule("б", "b"),
                        new ConvertRule("Б", "B"),
                        new ConvertRule("в", "v"),
                        new ConvertRule("В", "V"),
                        new ConvertRule("г", "g"),
                        new ConvertRule("Г", "G"),
                        new ConvertRule("д", "d"),
                        new ConvertRule("Д", "D"),
                        new ConvertRule("е", "e"),
                        new ConvertRule("Е", "E"),
                        new ConvertRule("з", "z"),
                        new ConvertRule("З", "Z"),
                        new ConvertRule("и", "i"),
                        new ConvertRule("И", "I"),
                        new ConvertRule("й", "j"),
                        new ConvertRule("Й", "J"),
                        new ConvertRule("i", "i"),
                        new ConvertRule("I", "I"),
                        new ConvertRule("к", "k"),
                        new ConvertRule("К", "K"),
                        new ConvertRule("л", "l"),
                        new ConvertRule("Л", "L"),
                        new ConvertRule("м", "m"),
                        new ConvertRule("М", "M"),
                        new ConvertRule("н", "n"),
                        new ConvertRule("Н", "N"),
                        new ConvertRule("о", "o"),
                        new ConvertRule("О", "O"),
                        new ConvertRule("п", "p"),
                        new ConvertRule("П", "P"),
                        new ConvertRule("р", "r"),
                        new ConvertRule("Р", "R"),
                        new ConvertRule("с", "s"),
                        new ConvertRule("С", "S"),
                        new ConvertRule("т", "t"),
                        new ConvertRule("Т", "T"),
                        new ConvertRule("у", "u"),
                        new ConvertRule("У", "U"),
                        new ConvertRule("ф", "f"),
                        new ConvertRule("Ф", "F"),
                        new ConvertRule("х", "x"),
                        new ConvertRule("Х", "X"),
                        new ConvertRule("ц", "c"),
                        new ConvertRule("Ц", "C"),
                        new ConvertRule("ь", "`"),
                        new ConvertRule("Ь", "`"),
                        new ConvertRule("’", "'"),
                        new ConvertRule("№", "#")
                },

                { // Macedonian

                        new ConvertRule("ѓ", "g`"),
                        new ConvertRule("Ѓ", "G`"),
                        new ConvertRule("ж", "zh"),
                        new ConvertRule("Ж", "Zh"),
                        new ConvertRule("s", "z`"),
                        new ConvertRule("S", "Z`"),
                        new ConvertRule("ќ", "k`"),
                        new ConvertRule("Ќ", "K`"),
                        new ConvertRule("љ", "l`"),
                        new ConvertRule("Љ", "L`"),
                        new ConvertRule("њ", "n`"),
                        new ConvertRule("Њ", "N`"),
                        new ConvertRule("ц", "cz"),
                        new ConvertRule("Ц", "Cz"),
                        new ConvertRule("ч", "ch"),
                        new ConvertRule("Ч", "Ch"),
                        new ConvertRule("џ", "dh"),
                        new ConvertRule("Џ", "Dh"),
                        new ConvertRule("ш", "sh"),
                        new ConvertRule("Ш", "Sh"),
                        new ConvertRule("а", "a"),
                        new ConvertRule("А", "A"),
                        new ConvertRule("б", "b"),
                        new ConvertRule("Б", "B"),
                        new ConvertRule("в", "v"),
                        new ConvertRule("В", "V"),
                        new ConvertRule("г", "g"),
                        new ConvertRule("Г", "G"),
                        new ConvertRule("д", "d"),
                        new ConvertRule("Д", "D"),
                        new ConvertRule("е", "e"),
                        new ConvertRule("Е", "E"),
                        new ConvertRule("з", "z"),
                        new ConvertRule("З", "Z"),
                        new ConvertRule("и", "i"),
                        new ConvertRule("И", "I"),
                        new ConvertRule("j", "j"),
                        new ConvertRule("J", "J"),
                        new ConvertRule("к", "k"),
                        new ConvertRule("К", "K"),
                        new ConvertRule("л", "l"),
                        new ConvertRule("Л", "L"),
                        new ConvertRule("м", "m"),
                        new ConvertRule("М", "M"),
                        new ConvertRule("н", "n"),
                        new ConvertRule("Н", "N"),
                        new ConvertRule("о", "o"),
                        new ConvertRule("О", "O"),
                        new ConvertRule("п", "p"),
                        new ConvertRule("П", "P"),
                        new ConvertRule("р", "r"),
                        new ConvertRule("Р", "R"),
                        new ConvertRule("с", "s"),
                        new ConvertRule("С", "S"),
                        new ConvertRule("т", "t"),
                        new ConvertRule("Т", "T"),
                        new ConvertRule("у", "u"),
                        new ConvertRule("У", "U"),
                        new ConvertRule("ф", "f"),
                        new ConvertRule("Ф", "F"),
                        new ConvertRule("х", "x"),
                        new ConvertRule("Х", "X"),
                        new ConvertRule("ц", "c"),
                        new ConvertRule("Ц", "C"),
                        new ConvertRule("’", "'"),
                        new ConvertRule("№", "#"),
                }
        };

        /**
         * Text to convert; may be null or empty.
         */
        private String source;
        /**
         * The ordered rule row for this call's language.
         */
        private ConvertRule[] ruleSet;

        /**
         * language must be non-null. A Language constant without a row at the same index makes the
         * array access throw ArrayIndexOutOfBoundsException.
         */
        public LatinToCyrillicConverter(String source, Language language) {
            this.ruleSet = rules[language.ordinal()];
            this.source = source;
        }

        /**
         * Applies every rule of the row in order and returns the final string.
         */
        public String convert() {
            // Null in gives null out and "" gives "", matching the other direction.
            if (source == null || source.isEmpty())
                return source;

            // Strings are immutable, so each replace returns a new string and destination is
            // reassigned to carry it to the next rule.
            String destination = source;
            // One full pass over the text per rule, in table order, so the cost grows with the row
            // length times the text length. Later rules see text already changed by earlier ones,
            // which is why order matters.
            for (ConvertRule rule : ruleSet) {
                // String.replace with CharSequence arguments is literal and case-sensitive, and it
                // matches without overlap from left to right. Examples: "SHH" is not matched by
                // "Shh", and in the Russian row "````" becomes "ъъ". Russian trace for "cena": no
                // rule matches until "e", "n" and "a" become е, н and а, then the late "c" rule
                // gives "цена".
                destination = destination.replace(rule.latin, rule.cyrillic);
            }
            // The result after the last rule; characters no rule matched stay as they were.
            return destination;
        }
    }

    /**
     * Selects a table by ordinal in both converters, so the order of these constants must match
     * the map order in CyrillicToLatinConverter.rules and the row order in
     * LatinToCyrillicConverter.rules. Adding or reordering constants means changing both tables
     * the same way.
     */
    public enum Language {
        /**
         * Ordinal 0; used whenever a caller passes a null language.
         */
        Unknown,
        Russian,
        Belorussian,
        Ukrainian,
        Bulgarian,
        Macedonian
    }
}
