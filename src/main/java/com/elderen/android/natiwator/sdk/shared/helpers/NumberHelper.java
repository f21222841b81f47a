/*
 * Formats numbers as text in two ways: as locale-aware digit strings through three shared
 * NumberFormat instances, and as Russian words for integers and ruble amounts. init() configures
 * the formatters and must run before the format methods for its fraction-digit and grouping
 * settings to take effect. Each digit formatter treats null as 0. russian() validates the type
 * through AbstractNumeral.checkSupported, then Russian.formatImpl splits the digit string into
 * triples with Util.groups and names each triple with its scale word. russianRubles() converts
 * through Util.toBigDecimal, rounds to kopecks and adds ruble and kopeck noun forms chosen by the
 * last digits.
 */
package com.elderen.android.natiwator.sdk.shared.helpers;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.NumberFormat;

public class NumberHelper {
    /**
     * All three are shared static default-locale number formats, so separators and the decimal
     * mark follow the device locale. They keep the library defaults until init() applies the
     * settings.
     */
    private static final NumberFormat roundFormatter = NumberFormat.getNumberInstance();
    private static final NumberFormat standartFormatter = NumberFormat.getNumberInstance();
    private static final NumberFormat printerFormatter = NumberFormat.getNumberInstance();

    /**
     * Sets standart to exactly two fraction digits with grouping left on, round to 0–10 fraction
     * digits without grouping, and printer to two digits without grouping. All three round half
     * up, e.g. 0.125 becomes 0.13 under standart and printer.
     */
    public static void init() {
        standartFormatter.setMinimumFractionDigits(2);
        standartFormatter.setMaximumFractionDigits(2);
        standartFormatter.setRoundingMode(RoundingMode.HALF_UP);

        roundFormatter.setMinimumFractionDigits(0);
        roundFormatter.setMaximumFractionDigits(10);
        roundFormatter.setGroupingUsed(false);
        roundFormatter.setRoundingMode(RoundingMode.HALF_UP);

        printerFormatter.setMinimumFractionDigits(2);
        printerFormatter.setMaximumFractionDigits(2);
        printerFormatter.setGroupingUsed(false);
        printerFormatter.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * Null is treated as 0, giving zero with two fraction digits. A non-Number argument makes
     * NumberFormat.format throw IllegalArgumentException.
     */
    public static String standartFormat(Object number) {
        if (number == null) number = 0D;
        // Drops a leading minus when the number after it is all zeros, so a negative value that
        // rounds to zero prints as "0,00", not "-0,00". The "." matches any separator, so any
        // locale's decimal mark fits.
        return standartFormatter.format(number).replaceAll("^-(?=0(.0*)?+(?!\\d))", "");
    }

    /**
     * Formats the value with the grouped two-digit formatter, then passes it and the currency's
     * text as the two arguments of the format_currency string resource. The minus pattern is
     * anchored at the start of the whole result, so it only acts when that resource text begins
     * with the number.
     */
    public static String currencyFormat(Object value, OrmCurrency currency) {
        if (value == null) value = 0D;
        return ElderenPlatform.instance().getContext().getString(R.string.format_currency, standartFormatter.format(value), StringHelper.toString(currency, "")).replaceAll("^-(?=0(.0*)?+(?!\\d))", "");
    }

    /**
     * Prints up to ten fraction digits with no trailing zeros and no grouping, e.g. 1500 gives
     * "1500" and 0.125 keeps all three digits.
     */
    public static String roundFormat(Object number) {
        if (number == null) number = 0D;
        return roundFormatter.format(number).replaceAll("^-(?=0(.0*)?+(?!\\d))", "");
    }

    /**
     * Uses the same two-digit half-up rounding as standartFormat but without grouping separators,
     * e.g. 1234.5 prints as 1234, the decimal mark, then 50.
     */
    public static String printerFormat(Object number) {
        if (number == null) number = 0D;
        return printerFormatter.format(number).replaceAll("^-(?=0(.0*)?+(?!\\d))", "");
    }

    /**
     * Spells an integer in Russian words, e.g. 21 gives "двадцать один". Floating-point values,
     * BigDecimal, and a BigInteger beyond MAX_SUPPORTED throw IllegalArgumentException.
     */
    public static String russian(Number number) {
        return new Russian().format(number);
    }

    /**
     * Accepts any type Util.toBigDecimal handles, so fractional values work here. Returns the sum
     * in words for rubles plus two-digit kopecks; null throws IllegalArgumentException.
     */
    public static String russianRubles(Number number) {
        BigDecimal decimal = Util.toBigDecimal(number);
        return new Russian().amount(decimal);
    }

    private static class Util {
        /**
         * Splits a string of decimal digits into rows of a fixed width and left-pads the first row
         * with zeros so each row is full. For example, "1234" with width 3 gives {0,0,1},{2,3,4},
         * because one leftover digit makes onFirst 2. Any character outside 0–9, including a sign
         * or decimal point, throws IllegalArgumentException.
         */
        static byte[][] groups(String string, int groups) {
            byte[][] results;
            int outter = string.length() / groups;
            int inner = string.length() % groups;
            int onFirst = 0;
            if (inner > 0) {
                outter = outter + 1;
                onFirst = groups - inner;
            }
            results = new byte[outter][groups];
            for (int i = 0, currentGroup = 0, currentPosition = onFirst; i < string.length(); i++) {
                byte justdigit = (byte) (string.charAt(i) - '0');
                if (justdigit < 0 || justdigit > 9) {
                    throw new IllegalArgumentException("Wrong string:" + string);
                }
                results[currentGroup][currentPosition] = justdigit;
                if (currentPosition == groups - 1) {
                    currentGroup++;
                    currentPosition = 0;
                } else {
                    currentPosition++;
                }
            }
            return results;
        }

        static int search(String[] bunch, String search) {
            for (int i = 0; i < bunch.length; i++) if (bunch[i].equals(search)) return i;
            return -1;
        }

        /**
         * Needs a non-empty builder, since charAt(0) throws otherwise.
         */
        static void toUpperCaseFirstLetter(StringBuilder builder) {
            char currentChar = builder.charAt(0);
            builder.setCharAt(0, Character.toUpperCase(currentChar));
        }

        /**
         * Converts the SDK decimal and currency types through their own toBigDecimal and integral
         * boxes through long. Float and Double go through BigDecimal.valueOf, which uses the
         * double's decimal string, so 0.1 stays 0.1. Byte and any other Number type throw.
         */
        static BigDecimal toBigDecimal(Number number) {
            if (number == null) {
                throw new IllegalArgumentException("Your number is null");
            } else if (number instanceof OrmDecimal) {
                return ((OrmDecimal) number).toBigDecimal();
            } else if (number instanceof OrmCurrencyNumber) {
                return ((OrmCurrencyNumber) number).toBigDecimal();
            } else if (number instanceof BigDecimal) {
                return (BigDecimal) number;
            } else if (number instanceof BigInteger) {
                return new BigDecimal((BigInteger) number);
            } else if (number instanceof Short || number instanceof Long || number instanceof Integer) {
                return BigDecimal.valueOf(number.longValue());
            } else if (number instanceof Float || number instanceof Double) {
                return BigDecimal.valueOf(number.doubleValue());
            } else {
                throw new IllegalArgumentException("Unsupported type:" + number);
            }
        }
    }

    private static class Russian extends AbstractNumeral {
        private static final char lastNonWhitespace(final CharSequence line) {
            final int length = line.length();
            for (int i = length - 1; i >= 0; i--) {
                final char c = line.charAt(i);
                if (!Character.isWhitespace(c)) return c;
            }
            return 0;
        }

        private static final String[] EDINICHI = {"ноль", "один", "два", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять"};
        private static final String[] DESYAT = {"десять", "одиннадцать", "двенадцать", "тринадцать", "четырнадцать", "пятнадцать", "шестнадцать", "семнадцать", "восемнадцать", "девятнадцать"};
        private static final String[] DESYATKI = {"", "десять", "двадцать", "тридцать", "сорок", "пятьдесят", "шестьдесят", "семьдесят", "восемьдесят", "девяносто"};
        private static final String[] SOTNI = {"", "сто", "двести", "триста", "четыреста", "пятьсот", "шестьсот", "семьсот", "восемьсот", "девятьсот"};
        private static final String[] LIONS = {"", "тысяча", "миллион", "миллиард", "триллион", "квадриллион", "квинтиллион", "секстиллион", "септиллион", "октиллион", "нониллион", "дециллион"};

        /**
         * Chooses the plural ending for million and larger scale words. A tens digit of 1 gives
         * -ов, a units digit of 2–4 adds -а, a units digit of 1 adds nothing, and anything else
         * gives -ов; e.g. 21 → миллион, 3 → миллиона, 15 → миллионов. The group index picks the
         * LIONS entry; formatImpl never passes group 1 here.
         */
        static String lions(int sotni, int desyatki, int edinichi, int group) {
            StringBuilder builder = new StringBuilder();
            builder.append(LIONS[group]);
            if (desyatki != 0 && desyatki <= 1) {
                builder.append("ов");
            }
            else if ((edinichi == 2) || (edinichi == 3) || (edinichi == 4)) {
                builder.append("а");
            }
            else if (edinichi != 1) {
                builder.append("ов");
            }
            return builder.toString();
        }

        /**
         * Applies the same agreement rule to the thousands word: units 1 gives тысяча, 2–4 gives
         * тысячи, and teens or any other units digit give тысяч; e.g. 12 → тысяч, 22 → тысячи.
         */
        static String tisyachi(int sotni, int desyatki, int edinichi) {
            if ((desyatki == 0) || (desyatki > 1)) {
                if (edinichi == 1) {
                    return "тысяча";
                }
                if ((edinichi == 2) || (edinichi == 3) || (edinichi == 4)) {
                    return "тысячи";
                }
            }
            return "тысяч";
        }

        /**
         * Takes the fraction as whole hundredths: absolute value, times 100, remainder 100,
         * rounded half up; e.g. -3.07 → 307 → 7. amount passes a value already scaled to two
         * places, so the rounding changes nothing there.
         */
        private static int roundKopeyki(BigDecimal sum) {
            BigDecimal copySum = sum.abs();
            return (copySum.multiply(BigDecimal.valueOf(100))).remainder(BigDecimal.valueOf(100)).setScale(0, RoundingMode.HALF_UP).intValue();
        }

        /**
         * Picks the kopeck noun for 0–99: 11–19 always take копеек, otherwise the last digit
         * decides. So 1 and 21 give копейка, 3 gives копейки, and 0 and 10 give копеек.
         */
        private static String kopeyki(int lastTwo) {
            if (lastTwo > 10 && lastTwo < 20) {
                return "копеек";
            }

            switch (lastTwo % 10) {
                case 1:
                    return "копейка";
                case 2:
                case 3:
                case 4:
                    return "копейки";
                default:
                    return "копеек";
            }
        }

        /**
         * Applies the kopeyki rule to the integer part's absolute value mod 100, e.g. 112.40 → 12
         * → рублей, 21 → рубль, 1234 → 34 → рубля.
         */
        private static String rubley(BigDecimal value) {
            // Берём целую часть числа, отбрасывая дробную
            BigDecimal tRubley = value.setScale(0, RoundingMode.DOWN);
            // Проверяем от 10 до 20 ли это значение
            BigInteger hunderts = tRubley.toBigInteger().abs().remainder(BigInteger.valueOf(100));
            if (hunderts.compareTo(BigInteger.TEN) > 0 && hunderts.compareTo(BigInteger.valueOf(20)) < 0) {
                return "рублей";
            }
            int lastDigit = hunderts.remainder(BigInteger.TEN).intValue();
            switch (lastDigit) {
                case 1:
                    return "рубль";
                case 2:
                case 3:
                case 4:
                    return "рубля";
                default:
                    return "рублей";
            }
        }

        /**
         * checkSupported limits the input to integer types, so toString yields only an optional
         * minus and digits, which formatImpl and Util.groups require.
         */
        @Override
        public String format(Number source) {
            checkSupported(source);
            return formatImpl(source.toString());
        }

        /**
         * Walks the triples from most to least significant, where group is the scale index (0
         * units, 1 thousands, 2 millions…). For example, "1234" gives group 1 for {0,0,1} and
         * group 0 for {2,3,4}, producing "одна тысяча двести тридцать четыре". Only the exact
         * string "0" yields ноль, and the trailing space is trimmed at the end.
         */
        private String formatImpl(String number) {
            if ("0".equals(number)) return EDINICHI[0];
            StringBuilder builder = new StringBuilder();
            if (number.startsWith("-")) {
                builder.append("минус ");
                number = number.substring(1);
            }
            byte[][] groups = Util.groups(number, 3);
            for (int i = 0; i < groups.length; i++) {
                int group = groups.length - i - 1;
                byte sotni = groups[i][0];
                byte desyatki = groups[i][1];
                byte edinichi = groups[i][2];
                // An all-zero triple adds neither digits nor its scale word, so 1000000 reads
                // "один миллион" with no тысяч.
                if (sotni == 0 && desyatki == 0 && edinichi == 0) continue;
                if (sotni > 0) {
                    builder.append(SOTNI[sotni]);
                    builder.append(" ");
                }
                if (desyatki == 0) {
                    if (edinichi > 0) {
                        // в разряде тысяч пишется `одна`/`две`, а не `один`/`два`
                        builder.append((group == 1) ? (edinichi == 1) ? "одна" : (edinichi == 2) ? "две" : EDINICHI[edinichi] : EDINICHI[edinichi]);
                        builder.append(" ");
                    }
                } else if (desyatki == 1) {
                    // With a tens digit of 1, the units digit indexes the 10–19 words, so 15 gives
                    // пятнадцать and no separate units word follows.
                    builder.append(DESYAT[edinichi]);
                    builder.append(" ");
                } else if (desyatki > 1) {
                    builder.append(DESYATKI[desyatki]);
                    if (edinichi > 0) {
                        builder.append(" ");
                        builder.append((group == 1) ? (edinichi == 1) ? "одна" : (edinichi == 2) ? "две" : EDINICHI[edinichi] : EDINICHI[edinichi]);
                    }
                    builder.append(" ");
                }
                // Group 1 goes to tisyachi because the feminine тысяча forms differ from the LIONS
                // endings.
                if (group > 0) {
                    if ((sotni + desyatki + edinichi) > 0) {
                        if (group == 1)
                            builder.append(tisyachi(sotni, desyatki, edinichi));
                        else
                            builder.append(lions(sotni, desyatki, edinichi, group));
                        builder.append(" ");
                    }
                }
            }
            return builder.toString().trim();
        }

        /**
         * Rounds to kopecks first, then spells only the integer part and appends the ruble noun,
         * the kopecks as two digits and the kopeck noun. For example, 1234.567 → 1234.57 → "Одна
         * тысяча двести тридцать четыре рубля 57 копеек".
         */
        @Override
        public String amount(BigDecimal source) {
            source = source.setScale(2, RoundingMode.HALF_UP);
            StringBuilder sb = new StringBuilder();
            String plain = source.toPlainString();
            int dot = plain.indexOf('.');
            // The fraction is cut off here because Util.groups rejects the decimal point.
            if (dot > 0) {
                plain = plain.substring(0, dot);
            }
            sb.append(this.formatImpl(plain));
            //Рубли
            sb.append(" ");
            sb.append(rubley(source));
            //Копейки
            sb.append(" ");
            final int copeys = roundKopeyki(source);
            // Pads single-digit kopecks, so 5 prints as 05.
            if (copeys < 10) {
                sb.append("0");
                sb.append(copeys);
            } else {
                sb.append(copeys);
            }

            // Копейки
            sb.append(" ");
            sb.append(kopeyki(copeys));

            // sb always holds the ruble text at this point, so the builder is non-empty for the
            // capitalisation.
            Util.toUpperCaseFirstLetter(sb);
            return sb.toString();
        }

    }

    private abstract static class AbstractNumeral {
        /**
         * 10^36 − 1 has 36 digits, or 12 triples, whose top scale index 11 is the last LIONS
         * entry.
         */
        public static final BigInteger MAX_SUPPORTED = new BigInteger("1000000000000000000000000000000000000").subtract(BigInteger.ONE);

        /**
         * Integer, Long, Short and Byte pass without a range check, since at most 19 digits need
         * only 7 triples. A BigInteger passes only when its absolute value is at most
         * MAX_SUPPORTED, and every other type, including BigDecimal, throws.
         */
        protected void checkSupported(Number number) {
            if (number instanceof Integer || number instanceof Long || number instanceof Short || number instanceof Byte) return;
            if (number instanceof BigInteger) {
                if (((BigInteger) number).abs().compareTo(MAX_SUPPORTED) > 0)
                    throw new IllegalArgumentException("Max supported number:" + MAX_SUPPORTED);
            } else {
                throw new IllegalArgumentException("Support only Integer numbers: BigInteger, Integer, Long and Short." + "Floating-point is not supported");
            }
        }

        /**
         * Converts via Util.toBigDecimal and delegates to the subclass's BigDecimal overload, so
         * unlike format it accepts fractional values.
         */
        public String amount(Number number) {
            BigDecimal value = Util.toBigDecimal(number);
            return amount(value);
        }

        public abstract String format(Number source);

        public abstract String amount(BigDecimal source);
    }

}
