/*
 * Builds a fixed table of GS1 Application Identifier descriptions and an index from tag string to
 * description. Each public constant is produced by createAITag while the class initializes, and
 * that same call stores the new object in the shared TAGS map. As a result, getByTag can find
 * every constant once any member of the class is first used. Each entry records a leading fixed
 * part and a trailing variable part, each with a length and a type code, plus a separator flag and
 * a decimal-places flag. A tag ending in "n" is stored under its digit prefix and flagged for
 * decimal places, while any other letter suffix is expanded into ten digit keys.
 */
package com.elderen.android.natiwator.sdk.markingcode.models.code;

import java.util.HashMap;
import java.util.Map;

/**
 * The constructor is private and only createAITag calls it, so every instance is created during
 * class initialization. Callers only ever receive the shared objects held by the constants or
 * returned by getByTag.
 */
public class SupportedAI {

    /**
     * This is the type code that createAITag falls back to when no type is given. Every entry
     * whose type argument is null or empty therefore reports "N" for that part.
     */
    public static String TypeGS1Number() {
        return "N";
    }

    /**
     * Call sites pass this code explicitly for the parts that take "X". No default in this class
     * ever produces "X".
     */
    public static String TypeGS1String() {
        return "X";
    }

    /**
     * Only createAITag writes to this map, and it is private and runs only from the static
     * initializers below, so all writes happen during class initialization. The map must stay
     * declared above the first constant, because static initializers run in source order. If it
     * were moved below, TAGS would still be null when SSCC calls createAITag, and class
     * initialization would fail with a NullPointerException. A repeated key would replace the
     * earlier object in the map, while the earlier constant kept its own instance.
     */
    private static final Map<String, SupportedAI> TAGS = new HashMap<>();

    /*
     * A trailing "n" marks an AI whose last digit gives the decimal places and registers the prefix only;
     * any other non-digit suffix registers the prefix followed by each digit from 0 to 9.
     */
    private static SupportedAI createAITag(String tag, String name, int fixedLength, int variableLength, String fixedValueType, String variableValueType, boolean hasSeparator) {

        // Null and empty strings both fall back to "N". Passing null, as most constants do, gives
        // the same result as passing TypeGS1Number(), so SSCC and GDTI both end up with
        // fixedValueType "N".
        String _fixedValueType = (fixedValueType == null || fixedValueType.isEmpty()) ? TypeGS1Number() : fixedValueType;
        // The same fallback applies to the variable part. MTO_VARIANT passes null here and gets
        // "N", while BATCH_LOT passes TypeGS1String() and keeps "X".
        String _variableValueType = (variableValueType == null || variableValueType.isEmpty()) ? TypeGS1Number() : variableValueType;

        if (variableLength > 0) {
            hasSeparator = false;
        }

        // This takes the last character as a one-character string. An empty tag would make
        // substring(-1) throw, and a null tag would fail on length(), so each tag needs at least
        // one character. Every call in this class passes two to four characters.
        String AiprefixStrr = tag.substring(tag.length() - 1);

        // Because the tested string is exactly one character long, contains works as an "is a
        // digit" check. Tags that end in a digit, such as "00" or "7001", skip to the final branch
        // unchanged.
        if (! "0123456789".contains(AiprefixStrr)) {

            // The suffix letter is dropped before any key is built, so "310n" becomes "310" and
            // "703s" becomes "703".
            tag = tag.substring(0, tag.length() - 1);

            // The comparison is case-sensitive, so only a lower-case "n" takes this branch. An
            // "s", or an upper-case "N", falls through to the ten-key expansion instead.
            if (AiprefixStrr.equals("n")) {

                // The object's own tag is the stripped prefix, so NET_WEIGHT_KG.getTag() returns
                // "310" and not "310n".
                SupportedAI obj = new SupportedAI(tag, name, fixedLength, variableLength, _fixedValueType, _variableValueType, hasSeparator);
                // The constructor always starts this flag at false and has no parameter for it, so
                // it is set here instead. This happens before the object is stored or returned, so
                // no reader of TAGS or of the constant can see the false value.
                obj.hasDecimalPlaces = true;

                // Only one key, the three-digit prefix, is stored for the whole decimal-place
                // family that shares it.
                TAGS.put(tag, obj);

                return obj;

            } else {

                SupportedAI obj = null;

                // The loop runs exactly ten times, for suffix digits 0 through 9, so a single call
                // adds ten keys to TAGS.
                for (int i = 0; i < 10; i++) {

                    // For the prefix "703", this yields "7030", "7031" and so on up to "7039".
                    // Each object's getTag() returns its own full key.
                    String newTag = tag + String.valueOf(i);

                    // Each pass builds a new object, so the ten keys never share an instance.
                    obj = new SupportedAI(newTag, name, fixedLength, variableLength, _fixedValueType, _variableValueType, hasSeparator);

                    // None of these ten objects has hasDecimalPlaces set, unlike the object built
                    // in the "n" branch.
                    TAGS.put(newTag, obj);

                }

                // Only the last object built in the loop is returned, so the constant holds the
                // entry for the prefix plus "9". For "703s", PROCESSOR_S.getTag() is "7039", while
                // "7030" to "7038" map to separate objects with the same settings.
                return obj;

            }

        } else {

            // Tags that end in a digit are stored and reported exactly as written, so "00" maps to
            // SSCC and "8200" maps to PRODUCT_URL.
            SupportedAI obj = new SupportedAI(tag, name, fixedLength, variableLength, _fixedValueType, _variableValueType, hasSeparator);

            TAGS.put(tag, obj);

            return obj;

        }


    }


    /**
     * Matches whole keys only and returns null for anything not registered. That includes
     * four-digit forms of the "n" AIs such as "3103".
     */
    public static SupportedAI getByTag(String tag) {
        // This reads the map filled during class initialization. Calling this static method itself
        // triggers that initialization, so the map already holds every constant on the first call.
        // The returned object is the same instance as the matching constant, so getByTag("01") ==
        // GTIN.
        return TAGS.get(tag);
    }


    public static final String SSCC_TAG_NAME = "SSCC";
    /**
     * This is a fixed-only entry: an 18-long fixed part typed "N" and no variable part. The false
     * separator argument survives because variableLength is 0.
     */
    public static final SupportedAI SSCC = createAITag("00", SSCC_TAG_NAME, 18, 0, null, null, false);

    public static final String GTIN_TAG_NAME = "GTIN";
    public static final SupportedAI GTIN = createAITag("01", GTIN_TAG_NAME, 14, 0, null, null, false);

    public static final String CONTENT_TAG_NAME = "CONTENT";
    public static final SupportedAI CONTENT = createAITag("02", CONTENT_TAG_NAME, 14, 0, null, null, false);

    public static final String BATCH_LOT_TAG_NAME = "BATCH_LOT";
    /**
     * This is a variable-only entry: fixedLength is 0 with the default fixed type "N", and the
     * variable part is up to 20 typed "X". Because variableLength is above 0, the constructor sets
     * hasSeparator to true even though false is passed.
     */
    public static final SupportedAI BATCH_LOT = createAITag("10", BATCH_LOT_TAG_NAME, 0, 20, null, TypeGS1String(), false);

    public static final String PROD_DATE_TAG_NAME = "PROD_DATE";
    public static final SupportedAI PROD_DATE = createAITag("11", PROD_DATE_TAG_NAME, 6, 0, null, null, false);

    public static final String DUE_DATE_TAG_NAME = "DUE_DATE";
    public static final SupportedAI DUE_DATE = createAITag("12", DUE_DATE_TAG_NAME, 6, 0, null, null, false);

    public static final String PACK_DATE_TAG_NAME = "PACK_DATE";
    public static final SupportedAI PACK_DATE = createAITag("13", PACK_DATE_TAG_NAME, 6, 0, null, null, false);

    public static final String BEST_BEFORE_TAG_NAME = "BEST_BEFORE";
    public static final SupportedAI BEST_BEFORE = createAITag("15", BEST_BEFORE_TAG_NAME, 6, 0, null, null, false);

    public static final String SELL_BY_TAG_NAME = "SELL_BY";
    public static final SupportedAI SELL_BY = createAITag("16", SELL_BY_TAG_NAME, 6, 0, null, null, false);

    public static final String EXPIRE_TAG_NAME = "EXPIRE";
    public static final SupportedAI EXPIRE = createAITag("17", EXPIRE_TAG_NAME, 6, 0, null, null, false);

    public static final String VARIANT_TAG_NAME = "VARIANT";
    public static final SupportedAI VARIANT = createAITag("20", VARIANT_TAG_NAME, 2, 0, null, null, false);

    public static final String SERIAL_TAG_NAME = "SERIAL";
    public static final SupportedAI SERIAL = createAITag("21", SERIAL_TAG_NAME, 0, 20, null, TypeGS1String(), false);

    public static final String CPV_TAG_NAME = "CPV";
    public static final SupportedAI CPV = createAITag("22", CPV_TAG_NAME, 0, 20, null, TypeGS1String(), false);

    public static final String ADDITIONAL_ID_TAG_NAME = "ADDITIONAL_ID";
    public static final SupportedAI ADDITIONAL_ID = createAITag("240", ADDITIONAL_ID_TAG_NAME, 0, 30, null, TypeGS1String(), false);

    public static final String CUSTOMER_PART_NO_TAG_NAME = "CUSTOMER_PART_NO";
    public static final SupportedAI CUSTOMER_PART_NO = createAITag("241", CUSTOMER_PART_NO_TAG_NAME, 0, 30, null, TypeGS1String(), false);

    public static final String MTO_VARIANT_TAG_NAME = "MTO_VARIANT";
    /**
     * Unlike most variable parts, this one passes null for its type, so its variable part of 6 is
     * typed "N" rather than "X".
     */
    public static final SupportedAI MTO_VARIANT = createAITag("242", MTO_VARIANT_TAG_NAME, 0, 6, null, null, false);

    public static final String PCN_TAG_NAME = "PCN";
    public static final SupportedAI PCN = createAITag("243", PCN_TAG_NAME, 0, 20, null, TypeGS1String(), false);

    public static final String SECONDARY_SERIAL_TAG_NAME = "SECONDARY_SERIAL";
    public static final SupportedAI SECONDARY_SERIAL = createAITag("250", SECONDARY_SERIAL_TAG_NAME, 0, 30, null, TypeGS1String(), false);

    public static final String REF_TO_SOURCE_TAG_NAME = "REF_TO_SOURCE";
    public static final SupportedAI REF_TO_SOURCE = createAITag("251", REF_TO_SOURCE_TAG_NAME, 0, 30, null, TypeGS1String(), false);

    public static final String GDTI_TAG_NAME = "GDTI";
    /**
     * This is a mixed entry: 13 typed "N" followed by up to 17 typed "X", so the two lengths add
     * up to 13 + 17 = 30. Its separator flag ends up true because it has a variable part.
     */
    public static final SupportedAI GDTI = createAITag("253", GDTI_TAG_NAME, 13, 17, TypeGS1Number(), TypeGS1String(), false);

    public static final String GLN_EXTENSION_COMPONENT_TAG_NAME = "GLN_EXTENSION_COMPONENT";
    public static final SupportedAI GLN_EXTENSION_COMPONENT = createAITag("254", GLN_EXTENSION_COMPONENT_TAG_NAME, 0, 20, null, TypeGS1String(), false);

    public static final String GCT_TAG_NAME = "GCT";
    /**
     * Both type arguments are null, so the fixed 13 and the variable 12 are both typed "N".
     */
    public static final SupportedAI GCT = createAITag("255", GCT_TAG_NAME, 13, 12, null, null, false);

    public static final String VAR_COUNT_TAG_NAME = "VAR_COUNT";
    /**
     * The tag "30" ends in a digit, so it is stored as "30" and is not expanded. It stays separate
     * from the three-digit prefixes "310" to "369" registered below.
     */
    public static final SupportedAI VAR_COUNT = createAITag("30", VAR_COUNT_TAG_NAME, 0, 8, null, null, false);

    // 31n - 36n
    public static final String NET_WEIGHT_KG_TAG_NAME = "NET_WEIGHT_kg";
    /**
     * The tag "310n" stores the single key "310" with hasDecimalPlaces true. Every "n" tag through
     * "369n" follows the same pattern and adds one three-digit key each.
     */
    public static final SupportedAI NET_WEIGHT_KG = createAITag("310n", NET_WEIGHT_KG_TAG_NAME, 6, 0, null, null, false);

    public static final String LENGTH_M_TAG_NAME = "LENGTH_m";
    public static final SupportedAI LENGTH_M = createAITag("311n", LENGTH_M_TAG_NAME, 6, 0, null, null, false);

    public static final String WIDTH_M_TAG_NAME = "WIDTH_m";
    public static final SupportedAI WIDTH_M = createAITag("312n", WIDTH_M_TAG_NAME, 6, 0, null, null, false);

    public static final String HEIGHT_M_TAG_NAME = "HEIGHT_m";
    public static final SupportedAI HEIGHT_M = createAITag("313n", HEIGHT_M_TAG_NAME, 6, 0, null, null, false);

    public static final String AREA_M2_TAG_NAME = "AREA_m2";
    public static final SupportedAI AREA_M2 = createAITag("314n", AREA_M2_TAG_NAME, 6, 0, null, null, false);

    public static final String NET_VOLUME_L_TAG_NAME = "NET_VOLUME_l";
    public static final SupportedAI NET_VOLUME_L = createAITag("315n", NET_VOLUME_L_TAG_NAME, 6, 0, null, null, false);

    public static final String NET_VOLUME_M3_TAG_NAME = "NET_VOLUME_m3";
    public static final SupportedAI NET_VOLUME_M3 = createAITag("316n", NET_VOLUME_M3_TAG_NAME, 6, 0, null, null, false);

    public static final String NET_WEIGHT_LB_TAG_NAME = "NET_WEIGHT_lb";
    public static final SupportedAI NET_WEIGHT_LB = createAITag("320n", NET_WEIGHT_LB_TAG_NAME, 6, 0, null, null, false);

    public static final String LENGTH_I_TAG_NAME = "LENGTH_i";
    public static final SupportedAI LENGTH_I = createAITag("321n", LENGTH_I_TAG_NAME, 6, 0, null, null, false);

    public static final String LENGTH_F_TAG_NAME = "LENGTH_f";
    public static final SupportedAI LENGTH_F = createAITag("322n", LENGTH_F_TAG_NAME, 6, 0, null, null, false);

    public static final String LENGTH_Y_TAG_NAME = "LENGTH_y";
    public static final SupportedAI LENGTH_Y = createAITag("323n", LENGTH_Y_TAG_NAME, 6, 0, null, null, false);

    public static final String WIDTH_I_TAG_NAME = "WIDTH_i";
    public static final SupportedAI WIDTH_I = createAITag("324n", WIDTH_I_TAG_NAME, 6, 0, null, null, false);

    public static final String WIDTH_F_TAG_NAME = "WIDTH_f";
    public static final SupportedAI WIDTH_F = createAITag("325n", WIDTH_F_TAG_NAME, 6, 0, null, null, false);

    public static final String WIDTH_Y_TAG_NAME = "WIDTH_y";
    public static final SupportedAI WIDTH_Y = createAITag("326n", WIDTH_Y_TAG_NAME, 6, 0, null, null, false);

    public static final String HEIGHT_I_TAG_NAME = "HEIGHT_i";
    public static final SupportedAI HEIGHT_I = createAITag("327n", HEIGHT_I_TAG_NAME, 6, 0, null, null, false);

    public static final String HEIGHT_F_TAG_NAME = "HEIGHT_f";
    public static final SupportedAI HEIGHT_F = createAITag("328n", HEIGHT_F_TAG_NAME, 6, 0, null, null, false);

    public static final String HEIGHT_Y_TAG_NAME = "HEIGHT_y";
    public static final SupportedAI HEIGHT_Y = createAITag("329n", HEIGHT_Y_TAG_NAME, 6, 0, null, null, false);

    public static final String GROSS_WEIGHT_KG_TAG_NAME = "GROSS_WEIGHT_kg";
    public static final SupportedAI GROSS_WEIGHT_KG = createAITag("330n", GROSS_WEIGHT_KG_TAG_NAME, 6, 0, null, null, false);

    public static final String LENGTH_M_LOG_TAG_NAME = "LENGTH_m_log";
    public static final SupportedAI LENGTH_M_LOG = createAITag("331n", LENGTH_M_LOG_TAG_NAME, 6, 0, null, null, false);

    public static final String WIDTH_M_LOG_TAG_NAME = "WIDTH_m_log";
    public static final SupportedAI WIDTH_M_LOG = createAITag("332n", WIDTH_M_LOG_TAG_NAME, 6, 0, null, null, false);

    public static final String HEIGHT_M_LOG_TAG_NAME = "HEIGHT_m_log";
    public static final SupportedAI HEIGHT_M_LOG = createAITag("333n", HEIGHT_M_LOG_TAG_NAME, 6, 0, null, null, false);

    public static final String AREA_M2_LOG_TAG_NAME = "AREA_m2_log";
    public static final SupportedAI AREA_M2_LOG = createAITag("334n", AREA_M2_LOG_TAG_NAME, 6, 0, null, null, false);

    public static final String VOLUME_L_LOG_TAG_NAME = "VOLUME_l_log";
    public static final SupportedAI VOLUME_L_LOG = createAITag("335n", VOLUME_L_LOG_TAG_NAME, 6, 0, null, null, false);

    public static final String VOLUME_M3_LOG_TAG_NAME = "VOLUME_m3_log";
    public static final SupportedAI VOLUME_M3_LOG = createAITag("336n", VOLUME_M3_LOG_TAG_NAME, 6, 0, null, null, false);

    public static final String KG_PER_M2_TAG_NAME = "KG_PER_m2";
    public static final SupportedAI KG_PER_M2 = createAITag("337n", KG_PER_M2_TAG_NAME, 6, 0, null, null, false);

    public static final String GROSS_WEIGHT_LB_TAG_NAME = "GROSS_WEIGHT_lb";
    public static final SupportedAI GROSS_WEIGHT_LB = createAITag("340n", GROSS_WEIGHT_LB_TAG_NAME, 6, 0, null, null, false);

    public static final String LENGTH_I_LOG_TAG_NAME = "LENGTH_i_log";
    public static final SupportedAI LENGTH_I_LOG = createAITag("341n", LENGTH_I_LOG_TAG_NAME, 6, 0, null, null, false);

    public static final String LENGTH_F_LOG_TAG_NAME = "LENGTH_f_log";
    public static final SupportedAI LENGTH_F_LOG = createAITag("342n", LENGTH_F_LOG_TAG_NAME, 6, 0, null, null, false);

    public static final String LENGTH_Y_LOG_TAG_NAME = "LENGTH_y_log";
    public static final SupportedAI LENGTH_Y_LOG = createAITag("343n", LENGTH_Y_LOG_TAG_NAME, 6, 0, null, null, false);

    public static final String WIDTH_I_LOG_TAG_NAME = "WIDTH_i_log";
    public static final SupportedAI WIDTH_I_LOG = createAITag("344n", WIDTH_I_LOG_TAG_NAME, 6, 0, null, null, false);

    public static final String WIDTH_F_LOG_TAG_NAME = "WIDTH_f_log";
    public static final SupportedAI WIDTH_F_LOG = createAITag("345n", WIDTH_F_LOG_TAG_NAME, 6, 0, null, null, false);

    public static final String WIDTH_Y_LOG_TAG_NAME = "WIDTH_y_log";
    public static final SupportedAI WIDTH_Y_LOG = createAITag("346n", WIDTH_Y_LOG_TAG_NAME, 6, 0, null, null, false);

    public static final String HEIGHT_I_LOG_TAG_NAME = "HEIGHT_i_log";
    public static final SupportedAI HEIGHT_I_LOG = createAITag("347n", HEIGHT_I_LOG_TAG_NAME, 6, 0, null, null, false);

    public static final String HEIGHT_F_LOG_TAG_NAME = "HEIGHT_f_log";
    public static final SupportedAI HEIGHT_F_LOG = createAITag("348n", HEIGHT_F_LOG_TAG_NAME, 6, 0, null, null, false);

    public static final String HEIGHT_Y_LOG_TAG_NAME = "HEIGHT_y_log";
    public static final SupportedAI HEIGHT_Y_LOG = createAITag("349n", HEIGHT_Y_LOG_TAG_NAME, 6, 0, null, null, false);

    public static final String AREA_I2_TAG_NAME = "AREA_i2";
    public static final SupportedAI AREA_I2 = createAITag("350n", AREA_I2_TAG_NAME, 6, 0, null, null, false);

    public static final String AREA_F2_TAG_NAME = "AREA_f2";
    public static final SupportedAI AREA_F2 = createAITag("351n", AREA_F2_TAG_NAME, 6, 0, null, null, false);

    public static final String AREA_Y2_TAG_NAME = "AREA_y2";
    public static final SupportedAI AREA_Y2 = createAITag("352n", AREA_Y2_TAG_NAME, 6, 0, null, null, false);

    public static final String AREA_I2_LOG_TAG_NAME = "AREA_i2_log";
    public static final SupportedAI AREA_I2_LOG = createAITag("353n", AREA_I2_LOG_TAG_NAME, 6, 0, null, null, false);

    public static final String AREA_F2_LOG_TAG_NAME = "AREA_f2_log";
    public static final SupportedAI AREA_F2_LOG = createAITag("354n", AREA_F2_LOG_TAG_NAME, 6, 0, null, null, false);

    public static final String AREA_Y2_LOG_TAG_NAME = "AREA_y2_log";
    public static final SupportedAI AREA_Y2_LOG = createAITag("355n", AREA_Y2_LOG_TAG_NAME, 6, 0, null, null, false);

    public static final String NET_WEIGHT_T_TAG_NAME = "NET_WEIGHT_t";
    public static final SupportedAI NET_WEIGHT_T = createAITag("356n", NET_WEIGHT_T_TAG_NAME, 6, 0, null, null, false);

    public static final String NET_VOLUME_OZ_TAG_NAME = "NET_VOLUME_oz";
    public static final SupportedAI NET_VOLUME_OZ = createAITag("357n", NET_VOLUME_OZ_TAG_NAME, 6, 0, null, null, false);

    public static final String NET_VOLUME_Q_TAG_NAME = "NET_VOLUME_q";
    public static final SupportedAI NET_VOLUME_Q = createAITag("360n", NET_VOLUME_Q_TAG_NAME, 6, 0, null, null, false);

    public static final String NET_VOLUME_G_TAG_NAME = "NET_VOLUME_g";
    public static final SupportedAI NET_VOLUME_G = createAITag("361n", NET_VOLUME_G_TAG_NAME, 6, 0, null, null, false);

    public static final String VOLUME_Q_TAG_NAME = "VOLUME_q";
    public static final SupportedAI VOLUME_Q = createAITag("362n", VOLUME_Q_TAG_NAME, 6, 0, null, null, false);

    public static final String VOLUME_G_TAG_NAME = "VOLUME_g";
    public static final SupportedAI VOLUME_G = createAITag("363n", VOLUME_G_TAG_NAME, 6, 0, null, null, false);

    public static final String VOLUME_I3_TAG_NAME = "VOLUME_i3";
    public static final SupportedAI VOLUME_I3 = createAITag("364n", VOLUME_I3_TAG_NAME, 6, 0, null, null, false);

    public static final String VOLUME_F3_TAG_NAME = "VOLUME_f3";
    public static final SupportedAI VOLUME_F3 = createAITag("365n", VOLUME_F3_TAG_NAME, 6, 0, null, null, false);

    public static final String VOLUME_Y3_TAG_NAME = "VOLUME_y3";
    public static final SupportedAI VOLUME_Y3 = createAITag("366n", VOLUME_Y3_TAG_NAME, 6, 0, null, null, false);

    public static final String VOLUME_I3_LOG_TAG_NAME = "VOLUME_i3_log";
    public static final SupportedAI VOLUME_I3_LOG = createAITag("367n", VOLUME_I3_LOG_TAG_NAME, 6, 0, null, null, false);

    public static final String VOLUME_F3_LOG_TAG_NAME = "VOLUME_f3_log";
    public static final SupportedAI VOLUME_F3_LOG = createAITag("368n", VOLUME_F3_LOG_TAG_NAME, 6, 0, null, null, false);

    public static final String VOLUME_Y3_LOG_TAG_NAME = "VOLUME_y3_log";
    public static final SupportedAI VOLUME_Y3_LOG = createAITag("369n", VOLUME_Y3_LOG_TAG_NAME, 6, 0, null, null, false);

    public static final String COUNT_TAG_NAME = "COUNT";
    /**
     * This is a two-digit variable-only entry, stored under "37", with a variable part of 8 typed
     * "N".
     */
    public static final SupportedAI COUNT = createAITag("37", COUNT_TAG_NAME, 0, 8, null, null, false);

    public static final String AMOUNT_TAG_NAME = "AMOUNT";
    /**
     * This is a decimal-places entry with only a variable part. It is stored under "390", with
     * fixedLength 0 and up to 15 typed "N", and its separator flag is forced to true.
     */
    public static final SupportedAI AMOUNT = createAITag("390n", AMOUNT_TAG_NAME, 0, 15, null, null, false);

    public static final String AMOUNT_ISO_TAG_NAME = "AMOUNT_ISO";
    /**
     * This entry is stored under "391" with hasDecimalPlaces true. It has a fixed part of 3 typed
     * "N" followed by up to 15 typed "N".
     */
    public static final SupportedAI AMOUNT_ISO = createAITag("391n", AMOUNT_ISO_TAG_NAME, 3, 15, null, null, false);

    public static final String PRICE_TAG_NAME = "PRICE";
    public static final SupportedAI PRICE = createAITag("392n", PRICE_TAG_NAME, 0, 15, null, null, false);

    public static final String PRICE_ISO_TAG_NAME = "PRICE_ISO";
    public static final SupportedAI PRICE_ISO = createAITag("393n", PRICE_ISO_TAG_NAME, 3, 15, null, null, false);

    public static final String PRCNT_OFF_TAG_NAME = "PRCNT_OFF";
    /**
     * This is a fixed-only "n" entry that passes true. It is stored under "394" with a fixed
     * length of 4, and hasSeparator stays true because the constructor keeps the passed value when
     * variableLength is 0.
     */
    public static final SupportedAI PRCNT_OFF = createAITag("394n", PRCNT_OFF_TAG_NAME, 4, 0, null, null, true);

    public static final String ORDER_NUMBER_TAG_NAME = "ORDER_NUMBER";
    public static final SupportedAI ORDER_NUMBER = createAITag("400", ORDER_NUMBER_TAG_NAME, 0, 30, null, TypeGS1String(), false);

    public static final String GINC_TAG_NAME = "GINC";
    public static final SupportedAI GINC = createAITag("401", GINC_TAG_NAME, 0, 30, null, TypeGS1String(), false);

    public static final String GSIN_TAG_NAME = "GSIN";
    /**
     * This is fixed-only, but the separator flag is passed as true. So isHasSeparator() is true
     * even though variableLength is 0, which is the one kind of case where the caller's flag
     * decides the result.
     */
    public static final SupportedAI GSIN = createAITag("402", GSIN_TAG_NAME, 17, 0, null, null, true);

    public static final String ROUTE_TAG_NAME = "ROUTE";
    public static final SupportedAI ROUTE = createAITag("403", ROUTE_TAG_NAME, 0, 30, null, TypeGS1String(), false);

    public static final String SHIP_TO_LOC_TAG_NAME = "SHIP_TO_LOC";
    public static final SupportedAI SHIP_TO_LOC = createAITag("410", SHIP_TO_LOC_TAG_NAME, 13, 0, null, null, false);

    public static final String BILL_TO_TAG_NAME = "BILL_TO";
    public static final SupportedAI BILL_TO = createAITag("411", BILL_TO_TAG_NAME, 13, 0, null, null, false);

    public static final String PURCHASE_FROM_TAG_NAME = "PURCHASE_FROM";
    public static final SupportedAI PURCHASE_FROM = createAITag("412", PURCHASE_FROM_TAG_NAME, 13, 0, null, null, false);

    public static final String SHIP_FOR_LOC_TAG_NAME = "SHIP_FOR_LOC";
    public static final SupportedAI SHIP_FOR_LOC = createAITag("413", SHIP_FOR_LOC_TAG_NAME, 13, 0, null, null, false);

    public static final String LOC_NO_TAG_NAME = "LOC_No";
    public static final SupportedAI LOC_NO = createAITag("414", LOC_NO_TAG_NAME, 13, 0, null, null, false);

    public static final String PAY_TO_TAG_NAME = "PAY_TO";
    public static final SupportedAI PAY_TO = createAITag("415", PAY_TO_TAG_NAME, 13, 0, null, null, false);

    public static final String PROD_SERV_LOC_TAG_NAME = "PROD_SERV_LOC";
    public static final SupportedAI PROD_SERV_LOC = createAITag("416", PROD_SERV_LOC_TAG_NAME, 13, 0, null, null, false);

    public static final String SHIP_TO_POST_TAG_NAME = "SHIP_TO_POST";
    public static final SupportedAI SHIP_TO_POST = createAITag("420", SHIP_TO_POST_TAG_NAME, 0, 20, null, TypeGS1String(), false);

    public static final String SHIP_TO_POST_ISO_TAG_NAME = "SHIP_TO_POST_ISO";
    /**
     * This entry has 3 typed "N" followed by up to 9 typed "X", so its two parts use different
     * type codes.
     */
    public static final SupportedAI SHIP_TO_POST_ISO = createAITag("421", SHIP_TO_POST_ISO_TAG_NAME, 3, 9, null, TypeGS1String(), false);

    public static final String ORIGIN_TAG_NAME = "ORIGIN";
    /**
     * This is a fixed-only entry of 3 that passes true, so it keeps a separator flag without
     * having any variable part.
     */
    public static final SupportedAI ORIGIN = createAITag("422", ORIGIN_TAG_NAME, 3, 0, null, null, true);

    public static final String CONTRY_INITIAL_PROCESS_TAG_NAME = "CONTRY_INITIAL_PROCESS";
    public static final SupportedAI CONTRY_INITIAL_PROCESS = createAITag("423", CONTRY_INITIAL_PROCESS_TAG_NAME, 3, 12, null, null, false);

    public static final String CONTRY_PROCESS_TAG_NAME = "CONTRY_PROCESS";
    public static final SupportedAI CONTRY_PROCESS = createAITag("424", CONTRY_PROCESS_TAG_NAME, 3, 0, null, null, true);

    public static final String CONTRY_DISASSEMBLY_TAG_NAME = "CONTRY_DISASSEMBLY";
    public static final SupportedAI CONTRY_DISASSEMBLY = createAITag("425", CONTRY_DISASSEMBLY_TAG_NAME, 3, 12, null, null, false);

    public static final String CONTRY_FULL_PROCESS_TAG_NAME = "CONTRY_FULL_PROCESS";
    public static final SupportedAI CONTRY_FULL_PROCESS = createAITag("426", CONTRY_FULL_PROCESS_TAG_NAME, 3, 0, null, null, true);

    public static final String ORIGIN_SUBDIVISION_TAG_NAME = "ORIGIN_SUBDIVISION";
    /**
     * This is a variable-only entry whose variable part is short, up to 3, and typed "X".
     */
    public static final SupportedAI ORIGIN_SUBDIVISION = createAITag("427", ORIGIN_SUBDIVISION_TAG_NAME, 0, 3, null, TypeGS1String(), false);

    public static final String NSN_TAG_NAME = "NSN";
    /**
     * The first four-digit tag ends in a digit, so it is stored as "7001". It has a fixed part of
     * 13 with the separator flag passed as true.
     */
    public static final SupportedAI NSN = createAITag("7001", NSN_TAG_NAME, 13, 0, null, null, true);

    public static final String MEAT_CUT_TAG_NAME = "MEAT_CUT";
    public static final SupportedAI MEAT_CUT = createAITag("7002", MEAT_CUT_TAG_NAME, 0, 30, null, TypeGS1String(), false);

    public static final String EXPIRY_TIME_TAG_NAME = "EXPIRY_TIME";
    public static final SupportedAI EXPIRY_TIME = createAITag("7003", EXPIRY_TIME_TAG_NAME, 10, 0, null, null, true);

    public static final String ACTIVE_POTENCY_TAG_NAME = "ACTIVE_POTENCY";
    public static final SupportedAI ACTIVE_POTENCY = createAITag("7004", ACTIVE_POTENCY_TAG_NAME, 0, 4, null, null, false);

    public static final String CATCH_AREA_TAG_NAME = "CATCH_AREA";
    public static final SupportedAI CATCH_AREA = createAITag("7005", CATCH_AREA_TAG_NAME, 0, 12, null, TypeGS1String(), false);

    public static final String FIRST_FREEZE_DATE_TAG_NAME = "FIRST_FREEZE_DATE";
    public static final SupportedAI FIRST_FREEZE_DATE = createAITag("7006", FIRST_FREEZE_DATE_TAG_NAME, 6, 0, null, null, true);

    public static final String HARVEST_DATE_TAG_NAME = "HARVEST_DATE";
    /**
     * Both parts here are 6 long and typed "N", and the variable part forces the separator flag to
     * true.
     */
    public static final SupportedAI HARVEST_DATE = createAITag("7007", HARVEST_DATE_TAG_NAME, 6, 6, null, null, false);

    public static final String AQUATIC_SPECIES_TAG_NAME = "AQUATIC_SPECIES";
    public static final SupportedAI AQUATIC_SPECIES = createAITag("7008", AQUATIC_SPECIES_TAG_NAME, 0, 3, null, TypeGS1String(), false);

    public static final String FISHING_GEAR_TYPE_TAG_NAME = "FISHING_GEAR_TYPE";
    public static final SupportedAI FISHING_GEAR_TYPE = createAITag("7009", FISHING_GEAR_TYPE_TAG_NAME, 0, 10, null, TypeGS1String(), false);

    public static final String PROD_METHOD_TAG_NAME = "PROD_METHOD";
    public static final SupportedAI PROD_METHOD = createAITag("7010", PROD_METHOD_TAG_NAME, 0, 2, null, TypeGS1String(), false);

    public static final String REFURB_LOT_TAG_NAME = "REFURB_LOT";
    public static final SupportedAI REFURB_LOT = createAITag("7020", REFURB_LOT_TAG_NAME, 0, 20, null, TypeGS1String(), false);

    public static final String FUNC_STAT_TAG_NAME = "FUNC_STAT";
    public static final SupportedAI FUNC_STAT = createAITag("7021", FUNC_STAT_TAG_NAME, 0, 20, null, TypeGS1String(), false);

    public static final String REV_STAT_TAG_NAME = "REV_STAT";
    public static final SupportedAI REV_STAT = createAITag("7022", REV_STAT_TAG_NAME, 0, 20, null, TypeGS1String(), false);

    public static final String GIAI_ASSEMBLY_TAG_NAME = "GIAI_ASSEMBLY";
    public static final SupportedAI GIAI_ASSEMBLY = createAITag("7023", GIAI_ASSEMBLY_TAG_NAME, 0, 30, null, TypeGS1String(), false);

    /**
     * This name is shared by all ten objects "7030" to "7039". getName() cannot tell them apart,
     * but getTag() can.
     */
    public static final String PROCESSOR_S_TAG_NAME = "PROCESSOR_s";
    /**
     * The "s" suffix is not "n", so this registers "7030" to "7039" without decimal places, and
     * the constant is the "7039" entry.
     */
    public static final SupportedAI PROCESSOR_S = createAITag("703s", PROCESSOR_S_TAG_NAME, 3, 27, TypeGS1Number(), TypeGS1String(), false);

    public static final String NHRN_PZN_TAG_NAME = "NHRN_PZN";
    public static final SupportedAI NHRN_PZN = createAITag("710", NHRN_PZN_TAG_NAME, 0, 20, null, TypeGS1String(), false);

    public static final String NHRN_CIP_TAG_NAME = "NHRN_CIP";
    public static final SupportedAI NHRN_CIP = createAITag("711", NHRN_CIP_TAG_NAME, 0, 20, null, TypeGS1String(), false);

    public static final String NHRN_CN_TAG_NAME = "NHRN_CN";
    public static final SupportedAI NHRN_CN = createAITag("712", NHRN_CN_TAG_NAME, 0, 20, null, TypeGS1String(), false);

    public static final String NHRN_DRN_TAG_NAME = "NHRN_DRN";
    public static final SupportedAI NHRN_DRN = createAITag("713", NHRN_DRN_TAG_NAME, 0, 20, null, TypeGS1String(), false);

    public static final String DIMENSIONS_TAG_NAME = "DIMENSIONS";
    /**
     * This is a fixed-only entry of 14 typed "N" with the separator flag passed as true.
     */
    public static final SupportedAI DIMENSIONS = createAITag("8001", DIMENSIONS_TAG_NAME, 14, 0, null, null, true);

    public static final String CMT_NO_TAG_NAME = "CMT_No";
    public static final SupportedAI CMT_NO = createAITag("8002", CMT_NO_TAG_NAME, 0, 20, null, TypeGS1String(), false);

    public static final String GRAI_TAG_NAME = "GRAI";
    /**
     * This is a mixed entry: 14 typed "N" followed by up to 16 typed "X", which adds up to 30.
     */
    public static final SupportedAI GRAI = createAITag("8003", GRAI_TAG_NAME, 14, 16, TypeGS1Number(), TypeGS1String(), false);

    public static final String GIAI_TAG_NAME = "GIAI";
    public static final SupportedAI GIAI = createAITag("8004", GIAI_TAG_NAME, 0, 30, null, TypeGS1String(), false);

    public static final String PRICE_PER_UNIT_TAG_NAME = "PRICE_PER_UNIT";
    public static final SupportedAI PRICE_PER_UNIT = createAITag("8005", PRICE_PER_UNIT_TAG_NAME, 6, 0, null, null, true);

    public static final String ITIP_OR_GCTIN_TAG_NAME = "ITIP_or_GCTIN";
    public static final SupportedAI ITIP_OR_GCTIN = createAITag("8006", ITIP_OR_GCTIN_TAG_NAME, 18, 0, null, null, true);

    public static final String IBAN_TAG_NAME = "IBAN";
    public static final SupportedAI IBAN = createAITag("8007", IBAN_TAG_NAME, 0, 34, null, TypeGS1String(), false);

    public static final String PROD_TIME_TAG_NAME = "PROD_TIME";
    /**
     * This entry passes true, but its variable part of 4 would force the separator flag to true
     * anyway.
     */
    public static final SupportedAI PROD_TIME = createAITag("8008", PROD_TIME_TAG_NAME, 8, 4, null, null, true);

    public static final String CPID_TAG_NAME = "CPID";
    public static final SupportedAI CPID = createAITag("8010", CPID_TAG_NAME, 0, 30, null, TypeGS1String(), false);

    public static final String CPID_SERIAL_TAG_NAME = "CPID_SERIAL";
    /**
     * The variable part of 12 passes a null type, so it is typed "N".
     */
    public static final SupportedAI CPID_SERIAL = createAITag("8011", CPID_SERIAL_TAG_NAME, 0, 12, null, null, false);

    public static final String VERSION_TAG_NAME = "VERSION";
    public static final SupportedAI VERSION = createAITag("8012", VERSION_TAG_NAME, 0, 20, null, TypeGS1String(), false);

    public static final String GSRN_PROVIDER_TAG_NAME = "GSRN_PROVIDER";
    public static final SupportedAI GSRN_PROVIDER = createAITag("8017", GSRN_PROVIDER_TAG_NAME, 18, 0, null, null, true);

    public static final String GSRN_RECIPIENT_TAG_NAME = "GSRN_RECIPIENT";
    public static final SupportedAI GSRN_RECIPIENT = createAITag("8018", GSRN_RECIPIENT_TAG_NAME, 18, 0, null, null, true);

    public static final String SRIN_TAG_NAME = "SRIN";
    public static final SupportedAI SRIN = createAITag("8019", SRIN_TAG_NAME, 0, 10, null, null, false);

    public static final String REF_NO_TAG_NAME = "REF_No";
    public static final SupportedAI REF_NO = createAITag("8020", REF_NO_TAG_NAME, 0, 25, null, TypeGS1String(), false);

    public static final String COUPON_CODE_ID_TAG_NAME = "COUPON_CODE_ID";
    /**
     * This entry has one of the longest variable parts in the table, up to 70 typed "X", and no
     * fixed part.
     */
    public static final SupportedAI COUPON_CODE_ID = createAITag("8110", COUPON_CODE_ID_TAG_NAME, 0, 70, null, TypeGS1String(), false);

    public static final String POINTS_TAG_NAME = "POINTS";
    public static final SupportedAI POINTS = createAITag("8111", POINTS_TAG_NAME, 4, 0, null, null, true);

    public static final String COUPON_CODE_ID1_TAG_NAME = "PAPPERLESS_COUPON_CODE_ID";
    public static final SupportedAI COUPON_CODE_ID1 = createAITag("8112", COUPON_CODE_ID1_TAG_NAME, 0, 70, null, TypeGS1String(), false);

    public static final String PRODUCT_URL_TAG_NAME = "PRODUCT_URL";
    public static final SupportedAI PRODUCT_URL = createAITag("8200", PRODUCT_URL_TAG_NAME, 0, 70, null, TypeGS1String(), false);

    public static final String INTERNAL_TAG_NAME = "INTERNAL";
    /**
     * The tags "90" to "99" each end in a digit, so each one gets its own key. "90" allows up to
     * 30, while "91" to "99" each allow up to 90.
     */
    public static final SupportedAI INTERNAL = createAITag("90", INTERNAL_TAG_NAME, 0, 30, null, TypeGS1String(), false);

    public static final String INTERNAL_1_TAG_NAME = "INTERNAL1";
    /**
     * This entry allows up to 90 typed "X" with no fixed part, and the same settings repeat for
     * "92" through "99".
     */
    public static final SupportedAI INTERNAL_1 = createAITag("91", INTERNAL_1_TAG_NAME, 0, 90, null, TypeGS1String(), false);

    public static final String INTERNAL_2_TAG_NAME = "INTERNAL2";
    public static final SupportedAI INTERNAL_2 = createAITag("92", INTERNAL_2_TAG_NAME, 0, 90, null, TypeGS1String(), false);

    public static final String INTERNAL_3_TAG_NAME = "INTERNAL3";
    public static final SupportedAI INTERNAL_3 = createAITag("93", INTERNAL_3_TAG_NAME, 0, 90, null, TypeGS1String(), false);

    public static final String INTERNAL_4_TAG_NAME = "INTERNAL4";
    public static final SupportedAI INTERNAL_4 = createAITag("94", INTERNAL_4_TAG_NAME, 0, 90, null, TypeGS1String(), false);

    public static final String INTERNAL_5_TAG_NAME = "INTERNAL5";
    public static final SupportedAI INTERNAL_5 = createAITag("95", INTERNAL_5_TAG_NAME, 0, 90, null, TypeGS1String(), false);

    public static final String INTERNAL_6_TAG_NAME = "INTERNAL6";
    public static final SupportedAI INTERNAL_6 = createAITag("96", INTERNAL_6_TAG_NAME, 0, 90, null, TypeGS1String(), false);

    public static final String INTERNAL_7_TAG_NAME = "INTERNAL7";
    public static final SupportedAI INTERNAL_7 = createAITag("97", INTERNAL_7_TAG_NAME, 0, 90, null, TypeGS1String(), false);

    public static final String INTERNAL_8_TAG_NAME = "INTERNAL8";
    public static final SupportedAI INTERNAL_8 = createAITag("98", INTERNAL_8_TAG_NAME, 0, 90, null, TypeGS1String(), false);

    public static final String INTERNAL_9_TAG_NAME = "INTERNAL9";
    public static final SupportedAI INTERNAL_9 = createAITag("99", INTERNAL_9_TAG_NAME, 0, 90, null, TypeGS1String(), false);

    /**
     * This is a name string only. No createAITag call uses it, so no entry in TAGS carries this
     * name and getByTag never returns an object with it.
     */
    public static final String UNSUPPORTED_AI_TAG_NAME = "Unknown AI";

    // properties

    private final String tag;
    /**
     * This is the name passed to createAITag. For letter-suffix families such as "703s", all ten
     * objects share the same name.
     */
    private final String name;
    /**
     * This is the length of the leading fixed part, where 0 means there is none, as in BATCH_LOT.
     */
    private final int fixedLength;
    /**
     * This is never null. It is "N" unless the caller passed a non-empty code, as GDTI does.
     */
    private final String fixedValueType;
    /**
     * This is the length of the trailing variable part, where 0 means the entry is fixed-only. It
     * also decides hasSeparator in the constructor.
     */
    private final int variableLength;
    /**
     * Like the fixed type, this is never null, and it is "X" only where a call site passed
     * TypeGS1String().
     */
    private final String variableValueType;
    /**
     * This is fixed once in the constructor. For any entry with a variable part, it is always
     * true.
     */
    private final boolean hasSeparator;
    /**
     * This field is not final because createAITag sets it after construction. It has no setter, so
     * it cannot change once class initialization is finished.
     */
    private boolean hasDecimalPlaces;

    /**
     * The parameter order is both lengths first, then both types, which differs from the field
     * order. Swapping two arguments of the same type would still compile, so check the order when
     * adding calls.
     */
    private SupportedAI(String tag, String name, int fixedLength, int variableLength, String fixedValueType, String variableValueType, boolean hasSeparator) {

        this.tag = tag;
        this.name = name;

        // The fixed length is stored as given, with no range check, so 0 is accepted and means the
        // entry has no fixed part.
        this.fixedLength = fixedLength;

        if (fixedValueType != null) {
            this.fixedValueType = fixedValueType;
        } else {
            this.fixedValueType = TypeGS1Number();
        }

        this.variableLength = variableLength;

        if (variableValueType != null) {
            this.variableValueType = variableValueType;
        } else {
            this.variableValueType = TypeGS1Number();
        }

        // Any entry with a variable part reports true whatever argument is passed. The argument
        // only decides fixed-only entries, so GSIN ends up true and GTIN ends up false.
        this.hasSeparator = (variableLength > 0) ?  true : hasSeparator;

        // The flag always starts false here. Only the "n" branch of createAITag turns it on,
        // immediately after construction.
        this.hasDecimalPlaces = false;

    }

    /**
     * For "n" entries this returns the three-digit prefix, and for all others it returns the full
     * key. It always matches the key the object was stored under, so getByTag(x.getTag()) returns
     * x.
     */
    public String getTag() {
        return tag;
    }

    public String getName() {
        return name;
    }

    public int getFixedLength() {
        return fixedLength;
    }

    public String getFixedValueType() {
        return fixedValueType;
    }

    public int getVariableLength() {
        return variableLength;
    }

    public String getVariableValueType() {
        return variableValueType;
    }

    /**
     * This is true for every entry with variableLength above 0, plus fixed-only entries created
     * with true, such as GSIN, ORIGIN and NSN.
     */
    public boolean isHasSeparator() {
        return hasSeparator;
    }

    /**
     * This is true only for objects built from "n" tags, such as NET_WEIGHT_KG and AMOUNT. It is
     * false for PROCESSOR_S and for every tag that ends in a digit.
     */
    public boolean isHasDecimalPlaces() {
        return hasDecimalPlaces;
    }
}
