/*
 * Holds fixed lengths, character sets, the group-separator character in raw and escaped form, and
 * shared regex patterns and date formatters for marking-code checks. Everything is static, the
 * class cannot be instantiated, and callers reach the patterns and formatters through getters.
 */
package com.elderen.android.natiwator.sdk.markingcode;

import com.elderen.android.sdk.core.types.OrmCurrencyNumber;

import java.util.regex.Pattern;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class Constants {

    //description: 'markingCode'
    public static final int ENCODED_MRP_STRING_LENGTH = 4;
    public static final int NUMBER_MRP_STRING_LENGTH = 6;

    /**
     * MRP_PLACE_VALUE_CHARACTERS below holds exactly 80 distinct characters, one for each value of
     * this base.
     */
    public static final OrmCurrencyNumber MRP_BASE = OrmCurrencyNumber.valueOf(80L);

    public static final String MRP_PLACE_VALUE_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"%&'*+-./_,:;=<>?";
    /**
     * The ASCII group separator control character itself; GS1_CAPITAL and GS1_SMALL are its
     * six-character escaped text forms with upper- and lower-case hex digits.
     */
    public static final String GS1 = "\u001D";
    public static final String GS1_CAPITAL = "\\u001D";
    public static final String GS1_SMALL = "\\u001d";

    /**
     * A regex class matching a single character from the listed ASCII ranges; SERIAL_PATTERN adds
     * + to match a run of one or more.
     */
    public static final String ALLOWED_SYMBOLS = "[!-\"%-/0-9:-?A-Z_a-z]";
    public static final int MIN_DATA_MATRIX_LENGTH = 21;
    /**
     * Exceeds MIN_DATA_MATRIX_LENGTH by exactly ENCODED_MRP_STRING_LENGTH, since 21 + 4 = 25.
     */
    public static final int MIN_DATA_MATRIX_WITH_MRP_LENGTH = 25;
    public static final int GTIN_LENGTH = 14;

    //description: 'tobaccoPackCodeValidator'
    public static final int TOBACCO_PACK_DATA_MATRIX_LENGTH = 29;
    public static final int TOBACCO_PACK_VALIDATION_KEY_LENGTH = 4;
    public static final int TOBACCO_PACK_SERIAL_LENGTH = 7;
    //description: end


    private static final Pattern GTIN_PATTERN = Pattern.compile("\\d{14}");
    private static final Pattern SERIAL_PATTERN = Pattern.compile(ALLOWED_SYMBOLS + "+");

    /**
     * Joda formatters are immutable and thread-safe, so single shared instances are reused; this
     * one reads ten digits down to the minute, the long form six digits with no time.
     */
    private static final DateTimeFormatter SHORT_SHELF_LIFE_FORMAT = DateTimeFormat.forPattern("yyMMddHHmm");
    private static final DateTimeFormatter LONG_SHELF_LIFE_FORMAT = DateTimeFormat.forPattern("yyMMdd");

    public static Pattern getGtinPattern() {
        return GTIN_PATTERN;
    }

    public static Pattern getSerialPattern() {
        return SERIAL_PATTERN;
    }

    public static DateTimeFormatter getShortShelfLifeFormat() {
        return SHORT_SHELF_LIFE_FORMAT;
    }

    public static DateTimeFormatter getLongShelfLifeFormat() {
        return LONG_SHELF_LIFE_FORMAT;
    }

    private Constants() {

    }

}
//description: end
