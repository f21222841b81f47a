/*
 * Turns a scanned marking-code string into a MarkingCode model, and turns a MarkingCode back into
 * a normalized string. fromDataMatrixString rejects strings shorter than 21 characters. It then
 * sends fixed-length tobacco/nicotine strings to a positional parser and all other strings to GS1
 * parsing. GS1 parsing picks the bracketed reader or the GS-separated reader by the first
 * character and yields an ordered map from AI tag to value. parseDM then infers the candidate
 * accounting options and code formats from the serial length and the lengths of other AI values.
 * restoreNormalizedStringCode rebuilds a canonical string from a MarkingCode, its accounting
 * option and a NormalizationParams; the parser itself holds no per-instance state.
 */
package com.elderen.android.natiwator.sdk.markingcode.parsers;

import android.text.TextUtils;

import com.google.common.collect.Sets;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductAccountingOption;
import com.elderen.android.natiwator.sdk.markingcode.Constants;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCode;
import com.elderen.android.natiwator.sdk.markingcode.models.code.MarkingCodeFormat;
import com.elderen.android.natiwator.sdk.markingcode.models.code.SupportedAI;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.val;

/**
 * Парсер и валидатор кода маркировки
 */
public class MarkingCodeParser {
    /**
     * Lazily created shared instance. It is volatile so that a reference written inside the lock
     * is visible to threads reading it outside the lock.
     */
    private static volatile MarkingCodeParser instance;

    /**
     * Получение текущего инстанса
     *
     * @return текущий инстанс
     */
    public static MarkingCodeParser instance() {
        // The lock is taken only while no instance has been stored yet; once one exists, every
        // call returns the stored reference without synchronising.
        if (instance == null) {
            synchronized (MarkingCodeParser.class) {
                instance = new MarkingCodeParser();
            }
        }
        return instance;
    }

    /**
     * Разбор строки с кодом маркировки
     *
     * @param stringCode строка с кодом маркировки
     * @return модель кода маркировки
     * @throws Exception исключение с ошибкой
     */
    public MarkingCode fromDataMatrixString(String stringCode) throws Exception {
        // Delegates with null as the product-group option, so the choice of parser and the
        // AI-based classification are unchanged by this overload.
        return fromDataMatrixString(stringCode, null);
    }

    /**
     * Разбор строки с кодом маркировки
     *
     * @param stringCode        строка с кодом маркировки
     * @param optionProductType опция группы товаров
     * @return модель кода маркировки
     * @throws Exception исключение с ошибкой
     */
    public MarkingCode fromDataMatrixString(String stringCode, OrmProductAccountingOption optionProductType) throws Exception {
        // A string shorter than 21 characters gives null rather than an exception. A null
        // stringCode throws NullPointerException here, because length() is called on it.
        if (!couldBeDM(stringCode)) {
            return null;
        }

        // Tobacco/nicotine strings are recognised only by total length and prefix: 29 characters
        // without a GS prefix, 30 with one, or 21/25 characters that start with neither GS nor the
        // GTIN tag. Such strings are read by position, not by AI tags.
        if (isTobaccoPackDM(stringCode) || isShortTobaccoOrNicotine(stringCode)) {
            //табак/никотин
            return parseTobaccoOrNicotineDM(stringCode, optionProductType);
        } else {
            // Every other string, whether bracketed or GS-prefixed GS1, goes through AI-based
            // parsing and classification.
            return parseDM(stringCode, optionProductType);
        }
    }

    /**
     * Проверка кода маркировки с указанием группы товара
     *
     * @param markingCode       код маркировки
     * @param optionProductType опция группы товаров
     * @param stringCode        исходная строка кода маркировки
     * @return признак корректности кода с указанием группы товара
     */
    public boolean isMarkingCodeValidWithType(MarkingCode markingCode, OrmProductAccountingOption optionProductType, String stringCode) {
        // Both branches below overwrite this value, so the initial true is never what gets
        // returned.
        boolean valid = true;
        // optionProductType must be non-null, because equals is called on it. For either tobacco
        // option, the code must allow the whole tobacco group-pack set, not just the requested
        // option. For any other option, that option alone must be among the code's possible
        // options.
        if (optionProductType.equals(OrmProductAccountingOption.TobaccoProducts) || optionProductType.equals(OrmProductAccountingOption.AltTobaccoProducts)) {
            valid = markingCode.getPossibleAccoutingOptions().containsAll(OrmProductAccountingOption.getAllTobaccoGroupPackSet());
        } else {
            valid = markingCode.getPossibleAccoutingOptions().contains(optionProductType);
        }

        if (stringCode != null && startsWithFNC1(stringCode)) {
            stringCode = stringCode.substring(stringCode.startsWith("\u001D") ? 1 : 6);
        }

        // The result is true only when the option check passed and the code, re-rendered through
        // withAccountingOption(optionProductType).restoreStringCode(), equals the stripped input
        // character for character. A single differing character fails the check.
        return valid && java.util.Objects.equals(markingCode.withAccountingOption(optionProductType).restoreStringCode(), stringCode);
    }

    // region ПриватныеМетоды

    private MarkingCode parseDM(String input, OrmProductAccountingOption optionProductType) throws Exception {
        // parseGS1 returns null only for empty input or a lone prefix. Malformed AI data surfaces
        // as an exception, not as null.
        val aiSet = parseGS1(input);
        if (aiSet == null) {
            return null;
        }

        // GTIN and serial are mandatory. If either is missing or empty, the result is null, not a
        // partial code.
        String gtin = aiSet.get(SupportedAI.GTIN.getTag()), serial = aiSet.get(SupportedAI.SERIAL.getTag());
        if (gtin == null || gtin.isEmpty() || serial == null || serial.isEmpty()) {
            return null;
        }

        // The AI values read below drive the shape-based classification; only their presence and
        // lengths are inspected, never their contents.
        String aiPerUnitValue = aiSet.get(SupportedAI.VOLUME_L_LOG.getTag());
        String tobaccoPriceValue = aiSet.get(SupportedAI.PRICE_PER_UNIT.getTag());
        String tobaccoPack1 = aiSet.get(SupportedAI.INTERNAL_1.getTag());
        String groupPackAggregatingValue = aiSet.get(SupportedAI.INTERNAL_2.getTag());
        val shoeAggregatingValue = aiSet.get(SupportedAI.INTERNAL_3.getTag());
        // When INTERNAL_2 is absent, the INTERNAL_3 value takes its place, so every length check
        // below treats either AI as the aggregating value.
        if (groupPackAggregatingValue == null) groupPackAggregatingValue = shoeAggregatingValue;
        val weightValue = aiSet.get(SupportedAI.NET_WEIGHT_KG.getTag());
        val expire1Value = aiSet.get(SupportedAI.EXPIRY_TIME.getTag());
        val expire2Value = aiSet.get(SupportedAI.EXPIRE.getTag());
        // EXPIRY_TIME takes precedence over EXPIRE. Below, only whether one of them exists
        // matters.
        String expire = expire1Value;
        if (expire == null) expire = expire2Value;

        // When none of price, INTERNAL_1, aggregate, weight or expiry is present, the code is a
        // plain one and gets null possible options. The volume AI alone does not count here.
        if (tobaccoPriceValue == null && tobaccoPack1 == null &&
                groupPackAggregatingValue == null &&
                weightValue == null &&
                expire == null) {
            //модель обычной группы товаров
            return new MarkingCode(aiSet, null, optionProductType, null);
        }

        // The shape checks run in this order and the first match returns, so a code fitting
        // several rules gets the earliest one. Example: a 20-character serial with a 44-character
        // aggregate gives photo equipment only.
        if (serial.length() == 20 && groupPackAggregatingValue != null && groupPackAggregatingValue.length() == 44) {
            //модель фототехники
            val accountingOptionsFromAIs = Sets.newHashSet(OrmProductAccountingOption.PhotoEquipmentProducts);
            return new MarkingCode(aiSet, accountingOptionsFromAIs, optionProductType, null);
        }

        // For 13-character serials, aggregate lengths 4, 44 and 88 select three different option
        // sets. Any other aggregate length matches none of the later serial-length checks and ends
        // at the empty-set result.
        if (serial.length() == 13) {
            if (groupPackAggregatingValue != null && groupPackAggregatingValue.length() == 4) {
                //модель автожидкости
                val accountingOptionsFromAIs = Sets.newHashSet(OrmProductAccountingOption.WaterProducts,
                        OrmProductAccountingOption.AntisepticProducts,
                        OrmProductAccountingOption.DietarySupplementsProducts,
                        OrmProductAccountingOption.SoftDrinkProducts,
                        OrmProductAccountingOption.VetpharmaProducts,
                        OrmProductAccountingOption.VegetableOilProducts,
                        OrmProductAccountingOption.AutoFluidsProducts,
                        OrmProductAccountingOption.FurSlpProducts);
                return new MarkingCode(aiSet, accountingOptionsFromAIs, optionProductType, null);
            }

            if (groupPackAggregatingValue != null && groupPackAggregatingValue.length() == 44) {
                //модель инвалидные кресла и вода
                val accountingOptionsFromAIs = Sets.newHashSet(OrmProductAccountingOption.WaterProducts,
                        OrmProductAccountingOption.LightIndustryProducts,
                        OrmProductAccountingOption.PerfumeryProducts,
                        OrmProductAccountingOption.TireProducts,
                        OrmProductAccountingOption.DietarySupplementsProducts,
                        OrmProductAccountingOption.AntisepticProducts,
                        OrmProductAccountingOption.WheelchairsProducts,
                        OrmProductAccountingOption.BikeProducts,
                        OrmProductAccountingOption.MedicalDevicesProducts,
                        OrmProductAccountingOption.MedicineProducts,
                        OrmProductAccountingOption.VetpharmaProducts,
                        OrmProductAccountingOption.VegetableOilProducts,
                        OrmProductAccountingOption.AutoFluidsProducts,
                        OrmProductAccountingOption.FurSlpProducts);
                return new MarkingCode(aiSet, accountingOptionsFromAIs, optionProductType, null);
            }

            if (groupPackAggregatingValue != null && groupPackAggregatingValue.length() == 88) {
                //модель обуви
                val accountingOptionsFromAIs = Sets.newHashSet(OrmProductAccountingOption.ShoeProducts);
                return new MarkingCode(aiSet, accountingOptionsFromAIs, optionProductType, null);
            }
        }

        // For 6-character serials, a 4-character aggregate allows milk, while a 44-character
        // aggregate gives the same set without milk.
        if (serial.length() == 6) {

            if (groupPackAggregatingValue != null && groupPackAggregatingValue.length() == 4) {
                //модель молочки, морепродуктов,  кормов, химии
                val accountingOptionsFromAIs = Sets.newHashSet(OrmProductAccountingOption.MilkProducts,
                        OrmProductAccountingOption.SeaFoodProducts,
                        OrmProductAccountingOption.PetFoodProducts,
                        OrmProductAccountingOption.ChemistryProducts);
                return new MarkingCode(aiSet, accountingOptionsFromAIs, optionProductType, null);
            }

            if (groupPackAggregatingValue != null && groupPackAggregatingValue.length() == 44) {
                //модель морепродуктов, кормов, химии
                val accountingOptionsFromAIs = Sets.newHashSet(OrmProductAccountingOption.SeaFoodProducts,
                        OrmProductAccountingOption.PetFoodProducts,
                        OrmProductAccountingOption.ChemistryProducts);
                return new MarkingCode(aiSet, accountingOptionsFromAIs, optionProductType, null);
            }
        }

        // An 8-character serial with a 4-character aggregate can only be milk.
        if (serial.length() == 8 && groupPackAggregatingValue != null && groupPackAggregatingValue.length() == 4) {
            //модель молочки
            val accountingOptionsFromAIs = Sets.newHashSet(OrmProductAccountingOption.MilkProducts);
            return new MarkingCode(aiSet, accountingOptionsFromAIs, optionProductType, null);
        }

        // For 7-character serials, a 6-character price is checked before the aggregate and marks a
        // tobacco group pack. A price of any other length falls through to the aggregate check.
        if (serial.length() == 7) {
            if (tobaccoPriceValue != null && tobaccoPriceValue.length() == 6) {
                val accountingOptionsFromAIs = OrmProductAccountingOption.getAllTobaccoGroupPackSet();
                val markingCodeFormats = MarkingCodeFormat.getTobaccoGroupPack();
                return new MarkingCode(aiSet, accountingOptionsFromAIs, optionProductType, markingCodeFormats);
            }

            if (groupPackAggregatingValue != null && groupPackAggregatingValue.length() == 4) {
                //единичная упаковка
                Set<OrmProductAccountingOption> accountingOptions;
                Set<MarkingCodeFormat> markingCodeFormats;
                // Without a volume value, the 7/4 shape is ambiguous, so the tobacco group-pack
                // options plus beer are offered with tobacco type-2 and BEER_ALCOHOL formats. With
                // a volume value, only beer with BEER_ALCOHOL_WITH_VOLUME remains. Copying into
                // new LinkedHashSets keeps insertion order and leaves the sets returned by the
                // shared getters unmodified.
                if (aiPerUnitValue == null || aiPerUnitValue.isEmpty()) {
                    accountingOptions = new LinkedHashSet<>(OrmProductAccountingOption.getAllTobaccoGroupPackSet());
                    accountingOptions.add(OrmProductAccountingOption.BeerMarkedProducts);
                    markingCodeFormats = new LinkedHashSet<>(MarkingCodeFormat.getTobaccoSinglePackType2());
                    markingCodeFormats.add(MarkingCodeFormat.BEER_ALCOHOL);
                } else {
                    accountingOptions = new LinkedHashSet<>();
                    accountingOptions.add(OrmProductAccountingOption.BeerMarkedProducts);
                    markingCodeFormats = new LinkedHashSet<>();
                    markingCodeFormats.add(MarkingCodeFormat.BEER_ALCOHOL_WITH_VOLUME);
                }
                return new MarkingCode(aiSet, accountingOptions, optionProductType, markingCodeFormats);
            }
        }

        // Codes that carry extra AIs but fit no known shape get an empty option set. This differs
        // from the plain code above, which passes null.
        return new MarkingCode(aiSet, new HashSet<>(), optionProductType, null);
    }

    /**
     * Разбор сообщения, закодированного в символику GS1
     *
     * @param input входное сообщение
     * @return таблица пар идентификатор применения/значение
     * @throws Exception исключение с ошибкой
     */
    private Map<String, String> parseGS1(String input) throws Exception {
        // Public callers never reach this with empty input, because fromDataMatrixString requires
        // at least 21 characters first.
        if (input.isEmpty()) {
            return null;
        }

        // A leading "(" selects the human-readable bracketed form. Anything else is read as raw
        // GS1, with an optional GS prefix.
        if (startsWithBracket(input)) {
            return parseGS1WithBracket(input);
        } else {
            return parseGS1WithFNC1(input);
        }
    }

    /**
     * Парсинг всего набора идентификаторов применения, включенных в DataMatrix-код
     *
     * @param input входное сообщение
     * @return Таблица идентификаторов применения
     * @throws Exception исключение с ошибкой
     */
    public Map<String, String> parseGS1WithBracket(String input) throws Exception {
        // LinkedHashMap keeps AIs in scan order. A repeated AI overwrites the earlier value but
        // keeps its first position.
        Map<String, String> applicationIdentifiers = new LinkedHashMap<>();

        val length = input.length();
        int i = 0;

        // Each pass consumes one "(AI)value" group. The input must be an unbroken sequence of such
        // groups, with nothing before the first "(".
        while (i < length) {
            if (input.charAt(i) != '(') {
                val error = String.format(
                        Locale.getDefault(),
                        "Символ #%s, отсутствует \"(\"",
                        i
                );
                throw new Exception(error);
            }

            i++;

            // The AI runs up to the first ")" after the opening bracket. Its text must be 2 to 4
            // characters long, otherwise parsing stops with an exception.
            val idx = input.indexOf(')', i);
            if (idx == -1) {
                val error = String.format(
                        Locale.getDefault(),
                        "Символ #%s, отсутствует \")\"",
                        i
                );
                throw new Exception(error);
            }

            val aiCode = input.substring(i, idx);

            val aiLength = aiCode.length();
            if (aiLength < 2 || aiLength > 4) {
                val error = String.format(
                        Locale.getDefault(),
                        "Символ #%s, неизвестный идентификатор применения(AI) %s \")\"",
                        i,
                        aiCode
                );
                throw new Exception(error);
            }

            var tag = SupportedAI.getByTag(aiCode);
            var decimalPlaces = 0;

            //Для идентификаторов длиной 4
            //первые три цифры определяют идентификатор,
            //а последняя — положение запятой для переданного значения.
            if (tag == null && aiLength == 4) {
                // For an AI such as 3103 that has no entry of its own, tag 310 is looked up and 3
                // becomes decimalPlaces. A non-digit last character makes Integer.parseInt throw
                // NumberFormatException.
                tag = SupportedAI.getByTag(aiCode.substring(0, 3));

                //Получаем указанное в [AI] количество десятичных знаков
                String lastDigit = aiCode.substring(aiLength - 1, aiLength);
                decimalPlaces = Integer.parseInt(lastDigit);
            }

            if (tag == null) {
                val error = String.format(
                        Locale.getDefault(),
                        "Символ #%s, неизвестный идентификатор применения(AI) %s \")\"",
                        i,
                        aiCode
                );
                throw new Exception(error);
            }

            // i now points at the first character of the value, just after ")".
            i = idx + 1;

            var data = "";

            if (tag.getFixedLength() > 0) {
                // The fixed part is exactly getFixedLength characters. When the fixed type is
                // numeric, it must be digits only.
                data = input.substring(i, i + tag.getFixedLength());
                if (data.length() != tag.getFixedLength()) {
                    val error = String.format(
                            Locale.getDefault(),
                            "Символ #%s, длина значения (%s) для идентификатора применения(AI) \"%s %s\" меньше требуемой (%s)",
                            i,
                            data.length(),
                            aiCode,
                            tag.getName(),
                            tag.getFixedLength()
                    );
                    throw new Exception(error);
                }

                if (java.util.Objects.equals(tag.getFixedValueType(), SupportedAI.TypeGS1Number()) &&
                        !TextUtils.isDigitsOnly(data)) {
                    val error = String.format(
                            Locale.getDefault(),
                            "Символ #%s, значение (%s) для идентификатора применения(AI) \"\"%s %s\"\" должно содержать только цифры",
                            i,
                            data,
                            aiCode,
                            tag.getName()
                    );
                    throw new Exception(error);
                }

                i += tag.getFixedLength();
            }

            // The variable part ends at the next "(" that opens a plausible AI: 2 to 4 digits
            // closed by ")". Other brackets stay in the value. Example: "(21)ab(c)(17)…" skips
            // "(c)" because "c" is not a valid AI, stops at "(17)", and gives varData "ab(c)".
            if (tag.getVariableLength() > 0 && idx < length) {
                var nextStartIndex = input.indexOf('(', i);

                var isValidAi = false;
                while (nextStartIndex > -1 && !isValidAi) {
                    val nextEndIndex = input.indexOf(')', nextStartIndex);
                    // With no ")" after a "(", no further AI can follow, so the value runs to the
                    // end of the input.
                    if (nextEndIndex == -1) {
                        nextStartIndex = -1;
                        break;
                    }
                    val potentialAi = input.substring(nextStartIndex + 1, nextEndIndex);
                    isValidAi = potentialAi.length() > 1 &&
                            potentialAi.length() < 5 &&
                            TextUtils.isDigitsOnly(potentialAi);
                    if (nextStartIndex >= length) {
                        nextStartIndex = -1;
                    } else if (!isValidAi) {
                        nextStartIndex = input.indexOf('(', nextStartIndex + 1);
                    }
                }

                String varData;

                if (nextStartIndex > -1) {
                    varData = input.substring(i, nextStartIndex);
                } else {
                    varData = input.substring(i);
                }

                // A variable value longer than the tag's maximum is an error; shorter values are
                // accepted.
                if (varData.length() > tag.getVariableLength()) {
                    val error = String.format(
                            Locale.getDefault(),
                            "Символ #%s, длина значения (%s) переменной части для идентификатора применения(AI) \"%s %s\" больше требуемой (%s)",
                            i,
                            varData.length(),
                            aiCode,
                            tag.getName(),
                            tag.getVariableLength()
                    );
                    throw new Exception(error);
                }

                if (java.util.Objects.equals(tag.getVariableValueType(), SupportedAI.TypeGS1Number()) &&
                        !TextUtils.isDigitsOnly(varData)) {
                    val error = String.format(
                            Locale.getDefault(),
                            "Символ #%s, значение (%s) для идентификатора применения(AI) \"\"%s %s\"\" должно содержать только цифры",
                            i,
                            varData,
                            aiCode,
                            tag.getName()
                    );
                    throw new Exception(error);
                }

                // The cursor moves past the variable part, and the fixed and variable parts are
                // joined into one stored value.
                i += varData.length();

                data += varData;
            }

            // The value is left-padded with zeros to at least decimalPlaces characters, then a
            // point is placed decimalPlaces from the right. Example: "000125" with 3 gives
            // "000.125". "5" with 3 pads to "005" and gives ".005", whose whole part is empty.
            if (decimalPlaces > 0) {
                int padding = decimalPlaces - data.length();
                for (int j = 0; j < padding; j++) {
                    data = "0" + data;
                }

                val wholePart = data.substring(0, data.length() - decimalPlaces);
                val fpart = data.substring(data.length() - decimalPlaces);

                data = wholePart + "." + fpart;
            }

            // The value is stored under tag.getTag() of the matched entry, not under the AI text
            // as written. For a four-character AI, the decimal digit is reflected only in the
            // inserted point.
            applicationIdentifiers.put(tag.getTag(), data);
        }

        return applicationIdentifiers;
    }

    /**
     * Парсинг всего набора идентификаторов применения, включенных в DataMatrix-код
     *
     * @param gs1Message входное сообщение
     * @return Таблица идентификаторов применения
     * @throws Exception исключение с ошибкой
     */
    public Map<String, String> parseGS1WithFNC1(String gs1Message) throws Exception {
        // The map keeps AIs in the order they are read, as in the bracketed parser.
        Map<String, String> applicationIdentifiers = new LinkedHashMap<>();

        // Prefix removal matches startsWithFNC1: 1 character for a real GS, 6 for the escaped text
        // form.
        if (startsWithFNC1(gs1Message)) {
            gs1Message = gs1Message.substring(gs1Message.startsWith("\u001D") ? 1 : 6);
        }

        // A string that was only a prefix yields null, which parseDM treats as "not a marking
        // code".
        if (gs1Message.isEmpty()) {
            return null;
        }

        // ASCII 29 (GS) separates fields, and each piece is parsed independently. Consecutive
        // separators produce empty pieces, which the while loop skips because their length is 0.
        val separator = (char) 29;

        for (val piece : gs1Message.split(Character.toString(separator))) {

            val length = piece.length();
            int i = 0;

            while (i < length) {

                // AI length is found shortest-first: 2, then 3, then 4 characters. A 2-character
                // match wins even when a longer AI begins with the same characters.
                String aiCode = piece.substring(i, i + 2);

                var tag = SupportedAI.getByTag(aiCode);

                if (tag == null) {
                    aiCode = piece.substring(i, i + 3);
                    tag = SupportedAI.getByTag(aiCode);
                    if (tag == null) {
                        aiCode = piece.substring(i, i + 4);
                        tag = SupportedAI.getByTag(aiCode);
                    }
                }

                if (tag == null) {
                    val error = String.format(
                            Locale.getDefault(),
                            "Символ #%s, неизвестный идентификатор применения(AI) %s \")\"",
                            i,
                            aiCode
                    );
                    throw new Exception(error);
                }

                // i moves past the AI characters actually matched, whether 2, 3 or 4.
                i += aiCode.length();
                int decimalPlaces = 0;

                // For tags flagged with decimal places, the single digit after the AI gives the
                // decimal count and is consumed before the value. In the bracketed form, that
                // digit is part of the four-character AI instead.
                if (tag.isHasDecimalPlaces()) {
                    decimalPlaces = Integer.parseInt(piece.substring(i, i+1));
                    i += 1;
                }

                var data = "";

                // The fixed-part rules are the same as in the bracketed parser: exact length, and
                // digits only for numeric types.
                if (tag.getFixedLength() > 0) {
                    data = piece.substring(i, i + tag.getFixedLength());
                    if (data.length() != tag.getFixedLength()) {
                        val error = String.format(
                                Locale.getDefault(),
                                "Символ #%s, длина значения (%s) для идентификатора применения(AI) \"%s %s\" меньше требуемой (%s)",
                                i,
                                data.length(),
                                aiCode,
                                tag.getName(),
                                tag.getFixedLength()
                        );
                        throw new Exception(error);
                    }

                    if (java.util.Objects.equals(tag.getFixedValueType(), SupportedAI.TypeGS1Number()) &&
                            !TextUtils.isDigitsOnly(data)) {
                        val error = String.format(
                                Locale.getDefault(),
                                "Символ #%s, значение (%s) для идентификатора применения(AI) \"\"%s %s\"\" должно содержать только цифры",
                                i,
                                data,
                                aiCode,
                                tag.getName()
                        );
                        throw new Exception(error);
                    }

                    i += tag.getFixedLength();
                }

                // A variable part takes the rest of the piece. No AI can follow a variable-length
                // value in the same piece; the next AI must come after a GS.
                if (tag.getVariableLength() > 0) {
                    String varData = piece.substring(i);

                    if (varData.length() > tag.getVariableLength()) {
                        val error = String.format(
                                Locale.getDefault(),
                                "Символ #%s, длина значения (%s) переменной части для идентификатора применения(AI) \"%s %s\" больше требуемой (%s)",
                                i,
                                varData.length(),
                                aiCode,
                                tag.getName(),
                                tag.getVariableLength()
                        );
                        throw new Exception(error);
                    }

                    if (java.util.Objects.equals(tag.getVariableValueType(), SupportedAI.TypeGS1Number()) &&
                            !TextUtils.isDigitsOnly(varData)) {
                        val error = String.format(
                                Locale.getDefault(),
                                "Символ #%s, значение (%s) для идентификатора применения(AI) \"\"%s %s\"\" должно содержать только цифры",
                                i,
                                varData,
                                aiCode,
                                tag.getName()
                        );
                        throw new Exception(error);
                    }

                    i += varData.length();
                    data += varData;
                }

                // Decimal formatting is the same as in the bracketed parser; for example, "5" with
                // 2 places becomes ".05".
                if (decimalPlaces > 0) {
                    int padding = decimalPlaces - data.length();
                    for (int j = 0; j < padding; j++) {
                        data = "0" + data;
                    }

                    val wholePart = data.substring(0, data.length() - decimalPlaces);
                    val fpart = data.substring(data.length() - decimalPlaces);

                    data = wholePart + "." + fpart;
                }

                applicationIdentifiers.put(tag.getTag(), data);
            }
        }

        return applicationIdentifiers;
    }


    /**
     * Разбор построчного сообщения по табакам/никотину
     *
     * @param input             входное сообщение
     * @param optionProductType опция группы товаров
     * @return код маркировки
     */
    private MarkingCode parseTobaccoOrNicotineDM(String input, OrmProductAccountingOption optionProductType) {
        // The positional layout is 14 GTIN, 7 serial, 4 price and 4 aggregate characters: 21 =
        // 14+7, 25 adds the price, 29 adds the aggregate. A leading GS advances the start by one
        // character.
        int index = 0;

        if (startsWithFNC1(input)) {
            index = 1;
        }

        Map<String, String> ais = new LinkedHashMap<>();

        val gtinRaw = input.substring(index, index + 14);

        // The GTIN must match Constants.getGtinPattern() in full, otherwise the whole result is
        // null.
        val gtinSubstring = takeIfMatchesPattern(gtinRaw, Constants.getGtinPattern());
        if (gtinSubstring == null || gtinSubstring.isEmpty()) {
            return null;
        }
        ais.put(SupportedAI.GTIN.getTag(), gtinSubstring);
        index += 14;

        val serialRaw = input.substring(index, index + 7);

        // The serial must be exactly 7 characters from the allowed set in
        // createAiValidationPattern, otherwise the result is null.
        val serialSubstring = takeIfMatchesPattern(serialRaw, createAiValidationPattern(7));

        if (serialSubstring == null || serialSubstring.isEmpty()) {
            return null;
        }

        ais.put(SupportedAI.SERIAL.getTag(), serialSubstring);

        index += 7;

        Set<MarkingCodeFormat> md_markingCodeFormats = null;

        String tobaccoPrice = null;

        // The price is read only when 4 more characters exist. A 4-character piece that fails the
        // pattern also leaves tobaccoPrice null.
        if (input.length() >= index + 4) {
            val tobaccoPriceRaw = input.substring(index, index + 4);
            val tobaccoPriceSubstring = takeIfMatchesPattern(tobaccoPriceRaw, createAiValidationPattern(4));
            tobaccoPrice = tobaccoPriceSubstring;
        }

        // The PRICE_PER_UNIT key is stored even when its value is null, so a 21-character code
        // still has the key, mapped to null.
        ais.put(SupportedAI.PRICE_PER_UNIT.getTag(), tobaccoPrice);

        // A valid price marks the code as tobacco single-pack type 1. Without a price, the formats
        // stay null.
        if (tobaccoPrice != null && !tobaccoPrice.isEmpty()) {
            md_markingCodeFormats = MarkingCodeFormat.getTobaccoSinglePackType1();
        }

        // index advances even when no price was read. For a 21-character code, the next length
        // check then fails.
        index += 4;

        String groupPackUnavailability = null;

        if (input.length() >= index + 4) {
            val groupPackUnavailabilityRaw = input.substring(index, index + 4);
            val groupPackUnavailabilitySubstring = takeIfMatchesPattern(groupPackUnavailabilityRaw, createAiValidationPattern(4));
            groupPackUnavailability = groupPackUnavailabilitySubstring;
        }

        // A valid 4-character aggregate gives the full tobacco group-pack option set. Without one,
        // the options passed are null.
        if (groupPackUnavailability != null && !groupPackUnavailability.isEmpty()) {
            ais.put(SupportedAI.INTERNAL_2.getTag(), groupPackUnavailability);
            return new MarkingCode(ais, OrmProductAccountingOption.getAllTobaccoGroupPackSet(), optionProductType, md_markingCodeFormats);
        }

        return new MarkingCode(ais, null, optionProductType, md_markingCodeFormats);
    }

    /**
     * 21 equals the 14-character GTIN plus the 7-character serial that parseTobaccoOrNicotineDM
     * requires.
     */
    private boolean couldBeDM(String stringCode) {
        return stringCode.length() >= 21;
    }

    /**
     * && binds tighter than ||, so this means: 29 characters with no prefix, or 30 with one. The
     * 30 counts a prefix of one character, as written by a real GS.
     */
    private boolean isTobaccoPackDM(String stringCode) {
        return !startsWithFNC1(stringCode) && stringCode.length() == 29 ||
                startsWithFNC1(stringCode) && stringCode.length() == 30;
    }

    /**
     * The whole input must match, not just a prefix of it. The input is returned unchanged, or
     * null if it does not match.
     */
    private String takeIfMatchesPattern(String input, Pattern pattern) {
        val matcher = pattern.matcher(input);
        if (matcher.matches()) {
            return input;
        }

        return null;
    }

    /**
     * Exactly valueLength characters from: '!', '"', '%' through '/', digits, ':' through '?',
     * A–Z, '_' and a–z. For example, "AB12%_x" matches a length of 7, but "AB 12cd" fails on the
     * space.
     */
    private Pattern createAiValidationPattern(int valueLength) {
        return Pattern.compile("[!-\"%-/0-9:-?A-Z_a-z]{" + valueLength + "}");
    }

    /**
     * Excluding strings that start with the GTIN tag keeps a GS1 string without a prefix, which
     * begins directly with that AI, from being read as the positional form.
     */
    private boolean isShortTobaccoOrNicotine(String stringCode) {
        return !startsWithFNC1(stringCode) &&
                !stringCode.startsWith(SupportedAI.GTIN.getTag()) &&
                (stringCode.length() == 21 || stringCode.length() == 25);
    }

    private boolean startsWithFNC1(String input) {
        return input.startsWith("\u001D") || input.startsWith("\\u001d") || input.startsWith("\\u001D");
    }

    private boolean startsWithBracket(String input) {
        return input.startsWith("(");
    }

    // endregion

    // region Нормализация кода

    /**
     * Формирование конструктора параметров для создания нормализованного сообщения
     *
     * @param optionProductType опция группы товаров
     * @return конструктор параметров
     */
    public NormalizationParams markingCodeParserNormalizationHashParams(OrmProductAccountingOption optionProductType) {
        // region По умолчанию.
        NormalizationParams parameters = new NormalizationParams();
        // These defaults differ from the NormalizationParams field defaults: no brackets, no
        // price, expiry kept. The same values are returned for every product option.
        parameters.setStartsWithBracket(false);
        parameters.setIncludeMRP(false);
        parameters.setIncludeExpiry(true);
        // endregion

        return parameters;
    }

    /**
     * Формирование нормализованного кода маркировки
     *
     * @param markingCode код маркировки
     * @param parameters  параметры нормализации
     * @return нормализованный код маркировки
     */
    public String restoreNormalizedStringCode(MarkingCode markingCode, NormalizationParams parameters) throws Exception {
        // A null code is reported as an exception rather than a null result.
        if (markingCode == null) {
            throw new Exception("Код маркировки не указан");
        }

        // The output layout is chosen by the code's own accounting option, not by which AIs it
        // happens to contain.
        val optionProductType = markingCode.getAccountingOption();

        // With null parameters, the defaults above apply, so tobacco output leaves out the price
        // and every layout is unbracketed.
        val normalizationParameters = parameters != null ? parameters : markingCodeParserNormalizationHashParams( optionProductType);

        if (Objects.equals(optionProductType, OrmProductAccountingOption.TobaccoProducts)) {
            // The price is added only when the parameters ask for it and the code has a
            // PRICE_PER_UNIT entry.
            val hasTobaccoPivotalIdentifier = normalizationParameters.isIncludeMRP() &&
                    markingCode.hasAi(SupportedAI.PRICE_PER_UNIT.getTag());

            val markingCodeFormats = markingCode.getMarkingCodeFormat();

            // Type-1 single packs are written positionally, with GTIN, serial and optionally price
            // and no tags or brackets. This applies whatever startsWithBracket says, matching the
            // positional form read by parseTobaccoOrNicotineDM.
            if (markingCodeFormats != null && markingCodeFormats.containsAll(MarkingCodeFormat.getTobaccoSinglePackType1())) {
                // Табачная единичная упаковка 1-го типа.
                if (hasTobaccoPivotalIdentifier) {
                    return String.format(
                            Locale.getDefault(),
                            "%s%s%s",
                            markingCode.getGtin(),
                            markingCode.getSerial(),
                            markingCode.getMRP()
                    );
                }

                return String.format(
                        Locale.getDefault(),
                        "%s%s",
                        markingCode.getGtin(),
                        markingCode.getSerial()
                );
            } else if (hasTobaccoPivotalIdentifier) {
                // Non-type-1 tobacco codes are written with AI tags. Example with brackets:
                // "(gtinTag)gtin(serialTag)serial(priceTag)price"; without brackets, the same
                // parts joined with no separators.
                if (normalizationParameters.isStartsWithBracket()) {
                    return String.format(
                            Locale.getDefault(),
                            "(%s)%s(%s)%s(%s)%s",
                            SupportedAI.GTIN.getTag(),
                            markingCode.getGtin(),
                            SupportedAI.SERIAL.getTag(),
                            markingCode.getSerial(),
                            SupportedAI.PRICE_PER_UNIT.getTag(),
                            markingCode.getMRP()
                    );
                } else {
                    return String.format(
                            Locale.getDefault(),
                            "%s%s%s%s%s%s",
                            SupportedAI.GTIN.getTag(),
                            markingCode.getGtin(),
                            SupportedAI.SERIAL.getTag(),
                            markingCode.getSerial(),
                            SupportedAI.PRICE_PER_UNIT.getTag(),
                            markingCode.getMRP()
                    );
                }
            } else {
                if (normalizationParameters.isStartsWithBracket()) {
                    return String.format(
                            Locale.getDefault(),
                            "(%s)%s(%s)%s",
                            SupportedAI.GTIN.getTag(),
                            markingCode.getGtin(),
                            SupportedAI.SERIAL.getTag(),
                            markingCode.getSerial()
                    );
                } else {
                    return String.format(
                            Locale.getDefault(),
                            "%s%s%s%s",
                            SupportedAI.GTIN.getTag(),
                            markingCode.getGtin(),
                            SupportedAI.SERIAL.getTag(),
                            markingCode.getSerial()
                    );
                }
            }
        } else if (java.util.Objects.equals(optionProductType, OrmProductAccountingOption.AltTobaccoProducts)) {
            // Alternative tobacco follows the tobacco rules but never includes the price, whatever
            // includeMRP says.
            val markingCodeFormats = markingCode.getMarkingCodeFormat();

            if (markingCodeFormats != null && markingCodeFormats.containsAll(MarkingCodeFormat.getTobaccoSinglePackType1())) {
                return String.format(
                        Locale.getDefault(),
                        "%s%s",
                        markingCode.getGtin(),
                        markingCode.getSerial()
                );
            } else {
                if (normalizationParameters.isStartsWithBracket()) {
                    return String.format(
                            Locale.getDefault(),
                            "(%s)%s(%s)%s",
                            SupportedAI.GTIN.getTag(),
                            markingCode.getGtin(),
                            SupportedAI.SERIAL.getTag(),
                            markingCode.getSerial()
                    );
                } else {
                    return String.format(
                            Locale.getDefault(),
                            "%s%s%s%s",
                            SupportedAI.GTIN.getTag(),
                            markingCode.getGtin(),
                            SupportedAI.SERIAL.getTag(),
                            markingCode.getSerial()
                    );
                }
            }
        } else if (java.util.Objects.equals(optionProductType, OrmProductAccountingOption.ShoeProducts)) {
            // Shoe codes keep ADDITIONAL_ID as a third tagged field when the code has it.
            if (markingCode.hasAi(SupportedAI.ADDITIONAL_ID.getTag())) {
                if (normalizationParameters.isStartsWithBracket()) {
                    return String.format(
                            Locale.getDefault(),
                            "(%s)%s(%s)%s(%s)%s",
                            SupportedAI.GTIN.getTag(),
                            markingCode.getGtin(),
                            SupportedAI.SERIAL.getTag(),
                            markingCode.getSerial(),
                            SupportedAI.ADDITIONAL_ID.getTag(),
                            markingCode.getAiValue(SupportedAI.ADDITIONAL_ID.getTag())
                    );
                } else {
                    return String.format(
                            Locale.getDefault(),
                            "%s%s%s%s%s%s",
                            SupportedAI.GTIN.getTag(),
                            markingCode.getGtin(),
                            SupportedAI.SERIAL.getTag(),
                            markingCode.getSerial(),
                            SupportedAI.ADDITIONAL_ID.getTag(),
                            markingCode.getAiValue(SupportedAI.ADDITIONAL_ID.getTag())
                    );
                }
            } else {
                if (normalizationParameters.isStartsWithBracket()) {
                    return String.format(
                            Locale.getDefault(),
                            "(%s)%s(%s)%s",
                            SupportedAI.GTIN.getTag(),
                            markingCode.getGtin(),
                            SupportedAI.SERIAL.getTag(),
                            markingCode.getSerial()
                    );
                } else {
                    return String.format(
                            Locale.getDefault(),
                            "%s%s%s%s",
                            SupportedAI.GTIN.getTag(),
                            markingCode.getGtin(),
                            SupportedAI.SERIAL.getTag(),
                            markingCode.getSerial()
                    );
                }
            }
        } else if (java.util.Objects.equals(optionProductType, OrmProductAccountingOption.MilkProducts)) {
            // Milk codes keep an expiry only when the parameters allow it and the code has either
            // expiry AI. EXPIRY_TIME wins over EXPIRE, the same precedence as in parseDM.
            if (normalizationParameters.isIncludeExpiry() && (markingCode.hasAi(SupportedAI.EXPIRE.getTag()) || markingCode.hasAi(SupportedAI.EXPIRY_TIME.getTag()))) {
                String expireTag;
                String expireValue;

                if (markingCode.hasAi(SupportedAI.EXPIRY_TIME.getTag())) {
                    expireTag = SupportedAI.EXPIRY_TIME.getTag();
                    expireValue = markingCode.getAiValue(SupportedAI.EXPIRY_TIME.getTag());
                } else {
                    expireTag = SupportedAI.EXPIRE.getTag();
                    expireValue = markingCode.getAiValue(SupportedAI.EXPIRE.getTag());
                }

                if (normalizationParameters.isStartsWithBracket()) {
                    return String.format(
                            Locale.getDefault(),
                            "(%s)%s(%s)%s(%s)%s",
                            SupportedAI.GTIN.getTag(),
                            markingCode.getGtin(),
                            SupportedAI.SERIAL.getTag(),
                            markingCode.getSerial(),
                            expireTag,
                            expireValue
                    );
                } else {
                    return String.format(
                            Locale.getDefault(),
                            "%s%s%s%s%s%s",
                            SupportedAI.GTIN.getTag(),
                            markingCode.getGtin(),
                            SupportedAI.SERIAL.getTag(),
                            markingCode.getSerial(),
                            expireTag,
                            expireValue
                    );
                }
            } else {
                if (normalizationParameters.isStartsWithBracket()) {
                    return String.format(
                            Locale.getDefault(),
                            "(%s)%s(%s)%s",
                            SupportedAI.GTIN.getTag(),
                            markingCode.getGtin(),
                            SupportedAI.SERIAL.getTag(),
                            markingCode.getSerial()
                    );
                } else {
                    return String.format(
                            Locale.getDefault(),
                            "%s%s%s%s",
                            SupportedAI.GTIN.getTag(),
                            markingCode.getGtin(),
                            SupportedAI.SERIAL.getTag(),
                            markingCode.getSerial()
                    );
                }
            }
        } else {
            // All other options keep only GTIN and serial. The unbracketed form joins tags and
            // values with no GS between fields.
            if (normalizationParameters.isStartsWithBracket()) {
                return String.format(
                        Locale.getDefault(),
                        "(%s)%s(%s)%s",
                        SupportedAI.GTIN.getTag(),
                        markingCode.getGtin(),
                        SupportedAI.SERIAL.getTag(),
                        markingCode.getSerial()
                );
            } else {
                return String.format(
                        Locale.getDefault(),
                        "%s%s%s%s",
                        SupportedAI.GTIN.getTag(),
                        markingCode.getGtin(),
                        SupportedAI.SERIAL.getTag(),
                        markingCode.getSerial()
                );
            }
        }
    }

    /**
     * Класс параметров нормализации
     */
    public static class NormalizationParams {

        /**
         * Признак того, что код начинается со скобки
         */
        private boolean startsWithBracket = true;

        /**
         * Признак включения цены табака
         */
        private boolean includeMRP = true;

        /**
         * Признак включения цены табака по умолчанию
         */
        private boolean includeDefaultMRP = false;

        /**
         * Признак включения срока годности
         */
        private boolean includeExpiry = true;

        /**
         * Признак включения нулей перед кодом маркировки
         */
        private boolean includeLeadingZeros = false;

        /**
         * Keeps the field defaults: brackets, price and expiry on; default price and leading zeros
         * off.
         */
        public NormalizationParams() {}

        /**
         * Sets all five flags at once, in the same order as the fields are declared.
         */
        public NormalizationParams(
                boolean startsWithBracket,
                boolean includeMRP,
                boolean includeDefaultMRP,
                boolean includeExpiry,
                boolean includeLeadingZeros
        ) {
            this.startsWithBracket = startsWithBracket;
            this.includeMRP = includeMRP;
            this.includeDefaultMRP = includeDefaultMRP;
            this.includeExpiry = includeExpiry;
            this.includeLeadingZeros = includeLeadingZeros;
        }

        /**
         * Признак того, что код начинается со скобки
         */
        public boolean isStartsWithBracket() {
            return startsWithBracket;
        }
        /**
         * Instances are mutable. Changing a shared NormalizationParams affects every later
         * restoreNormalizedStringCode call that receives it.
         */
        public void setStartsWithBracket(boolean startsWithBracket) {
            this.startsWithBracket = startsWithBracket;
        }

        /**
         * Признак включения цены табака
         */
        public boolean isIncludeMRP() {
            return includeMRP;
        }
        public void setIncludeMRP(boolean includeMRP) {
            this.includeMRP = includeMRP;
        }

        /**
         * Признак включения цены табака по умолчанию
         */
        public boolean isIncludeDefaultMRP() {
            return includeDefaultMRP;
        }
        public void setIncludeDefaultMRP(boolean includeDefaultMRP) {
            this.includeDefaultMRP = includeDefaultMRP;
        }

        /**
         * Признак включения срока годности
         */
        public boolean isIncludeExpiry() {
            return includeExpiry;
        }
        public void setIncludeExpiry(boolean includeExpiry) {
            this.includeExpiry = includeExpiry;
        }

        /**
         * Признак включения нулей перед кодом маркировки
         */
        public boolean isIncludeLeadingZeros() {
            return includeLeadingZeros;
        }
        public void setIncludeLeadingZeros(boolean includeLeadingZeros) {
            this.includeLeadingZeros = includeLeadingZeros;
        }
    }

    // endregion
}
