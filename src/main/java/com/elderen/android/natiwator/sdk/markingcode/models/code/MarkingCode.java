/*
 * Models one scanned marking code as a map from application identifier tags to their values, plus
 * an accounting option and a recognized format set that decide how the code is rebuilt. Named
 * getters read the map through getAiValue. restoreStringCode picks a short or a full builder,
 * which branches on the accounting option and, for tobacco and beer, on the format set.
 * toDisplayString follows the short builder's branching but wraps tags in parentheses. Instances
 * pass between Android components as Parcelables, copy builds changed instances by falling back to
 * current values, and equality and hashing use only GTIN and serial.
 */
package com.elderen.android.natiwator.sdk.markingcode.models.code;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductAccountingOption;
import com.elderen.android.natiwator.sdk.markingcode.Constants;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Код маркировки: пары AI-значение, возможные бухгалтерские опции, бухгалтерская опция и формат маркировки.
 * Предоставляет доступ к значениям по AI и к стандартным полям маркировки, восстанавливает строку кода.
 * Поля не переприсваиваются, новое состояние получается копированием - {@link #copy(Map, Set, OrmProductAccountingOption, Set)}.
 */
public class MarkingCode implements Parcelable {
    /**
     * Разделитель групп (GS)
     */
    private static final String SUPPORTED_AI_GR_SEP = "\u001d";
    /**
     * Пары AI-значение
     */
    private final Map<String/*AI*/, String/*value*/> valueByAi;
    /**
     * Набор возможных бухгалтерских опций для кода.
     */
    private final Set<OrmProductAccountingOption> possibleAccoutingOptions;
    /**
     * Бухгалтерская опция, определяющая формат восстанавливаемого кода маркировки.
     * */
    private final OrmProductAccountingOption accountingOption;
    /**
     * Распознанный формат маркировки.
     */
    private final Set<MarkingCodeFormat> markingCodeFormat;

    /**
     * Stores all four arguments by reference without checks; any of them may be null, and the
     * lookups and builders below test for null before using them.
     */
    public MarkingCode(Map<String, String> valueByAi,
                       Set<OrmProductAccountingOption> possibleAccoutingOptions,
                       OrmProductAccountingOption accountingOption,
                       Set<MarkingCodeFormat> markingCodeFormat) {
        this.valueByAi = valueByAi;
        this.possibleAccoutingOptions = possibleAccoutingOptions;
        this.accountingOption = accountingOption;
        this.markingCodeFormat = markingCodeFormat;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (string map, option set,
     * single option, format enum set); changing one order without the other makes parcels
     * unreadable.
     */
    public MarkingCode(Parcel in) {
        valueByAi = ParcelableHelper.readStringMap(in);
        possibleAccoutingOptions = ParcelableHelper.readParcelableSet(in, OrmProductAccountingOption.class.getClassLoader());
        accountingOption = (OrmProductAccountingOption) ParcelableHelper.readParcelable(in, OrmProductAccountingOption.class.getClassLoader());
        markingCodeFormat = ParcelableHelper.readEnumSet(in, MarkingCodeFormat.class);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableHelper.write(dest, valueByAi);
        ParcelableHelper.write(dest, possibleAccoutingOptions, flags);
        ParcelableHelper.write(dest, accountingOption, flags);
        ParcelableHelper.write(dest, markingCodeFormat);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances and arrays from a Parcel, so
     * the field name and type must stay as they are.
     */
    public static final Creator<MarkingCode> CREATOR = new Creator<MarkingCode>() {
        @Override
        public MarkingCode createFromParcel(Parcel in) {
            return new MarkingCode(in);
        }

        @Override
        public MarkingCode[] newArray(int size) {
            return new MarkingCode[size];
        }
    };

    /**
     * Returns the stored map itself, not a copy, so edits made through it change what every getter
     * and builder here reads.
     */
    public Map<String, String> getValueByAi() {
        return valueByAi;
    }

    public Set<OrmProductAccountingOption> getPossibleAccoutingOptions() {
        return possibleAccoutingOptions;
    }

    public OrmProductAccountingOption getAccountingOption() {
        return accountingOption;
    }

    public Set<MarkingCodeFormat> getMarkingCodeFormat() {
        return markingCodeFormat;
    }

    /**
     * Получить значение по AI.
     *
     * @return Значение по AI
     */
    public String getAiValue(String ai) {
        // A null map behaves like an empty one, and every lookup returns null.
        if (valueByAi == null) {
            return null;
        }
        return valueByAi.get(ai);
    }

    /**
     * Содержит ли код AI?
     *
     * @return прав/лож
     */
    public boolean hasAi(String ai) {
        // Treats an empty value the same as an absent one. getAiValue and the named getters still
        // return an empty string unchanged.
        String value = getAiValue(ai);
        return value != null && !value.isEmpty();
    }

    /**
     * Получить AI-значение поля GTIN
     *
     * @return AI-значение поля GTIN
     */
    public String getGtin() {
        return getAiValue(SupportedAI.GTIN.getTag());
    }

    public String getSerial() {
        return getAiValue(SupportedAI.SERIAL.getTag());
    }

    /**
     * The MRP comes from the PRICE_PER_UNIT tag as a raw string; decoding it into money happens in
     * parseMrp.
     */
    public String getMRP() {
        return getAiValue(SupportedAI.PRICE_PER_UNIT.getTag());
    }

    /**
     * Prefers the EXPIRY_TIME value and falls back to EXPIRE only when the first is null or empty;
     * if both are missing, the EXPIRE lookup result (null or empty) is returned.
     */
    public String getExpiryDate() {
        String date = getAiValue(SupportedAI.EXPIRY_TIME.getTag());
        if (date != null && !date.isEmpty()) {
            return date;
        }
        return getAiValue(SupportedAI.EXPIRE.getTag());
    }

    public String getValidationKey() {
        // INTERNAL_2 wins over INTERNAL_3 when both are present. The builders below write
        // getValidationKey under whichever tag their layout uses, so the value printed under the
        // INTERNAL_3 tag can come from INTERNAL_2.
        String key = getAiValue(SupportedAI.INTERNAL_2.getTag());
        if (key != null && !key.isEmpty()) {
            return key;
        }
        return getAiValue(SupportedAI.INTERNAL_3.getTag());
    }

    public String getValidationKeyId() {
        return getAiValue(SupportedAI.INTERNAL_1.getTag());
    }

    public String getVolume() {
        return getAiValue(SupportedAI.VOLUME_L_LOG.getTag());
    }

    public String getWeight() {
        return getAiValue(SupportedAI.NET_WEIGHT_KG.getTag());
    }

    /**
     * The short form is chosen only when all five optional fields are null. An empty string counts
     * as present here, unlike in hasAi, so a code whose MRP is "" goes to the full builder. Volume
     * is not among the checks, so a code with only GTIN, serial and volume takes the short path.
     */
    public String restoreStringCode() {
        if (getMRP() == null && getValidationKeyId() == null && getValidationKey() == null
                && getWeight() == null && getExpiryDate() == null) {
            return restoreShortStringCode();
        } else {
            return restoreFullStringCode();
        }
    }

    /**
     * A null option gives the plain GTIN plus serial form, Standart gives "", and tobacco depends
     * on the format set; every other option gets the same form as null. Java concatenation writes
     * an absent GTIN or serial as the text "null".
     */
    private String restoreShortStringCode() {
        if (accountingOption == null) {
            return SupportedAI.GTIN.getTag() + getGtin()
                    + SupportedAI.SERIAL.getTag() + getSerial();
        } else if (accountingOption.equals(OrmProductAccountingOption.Standart)) {
            return "";
        } else if (accountingOption.equals(OrmProductAccountingOption.TobaccoProducts)
                || accountingOption.equals(OrmProductAccountingOption.AltTobaccoProducts)) {
            return restoreTobaccoShortStringCode();
        } else {
            return SupportedAI.GTIN.getTag() + getGtin()
                    + SupportedAI.SERIAL.getTag() + getSerial();
        }
    }

    /**
     * Unlike the short builder, a null option gives "" here, as does Standart and any option not
     * listed. Tag-value pairs after the serial are separated by the GS character, while the GTIN
     * and serial pairs are joined directly.
     */
    private String restoreFullStringCode() {
        if (accountingOption == null) {
            return "";
        } else if (accountingOption.equals(OrmProductAccountingOption.TobaccoProducts)
                || accountingOption.equals(OrmProductAccountingOption.AltTobaccoProducts)) {
            return restoreTobaccoFullStringCode();
        } else if (accountingOption.equals(OrmProductAccountingOption.ShoeProducts)
                || accountingOption.equals(OrmProductAccountingOption.LightIndustryProducts)
                || accountingOption.equals(OrmProductAccountingOption.PhotoEquipmentProducts)
                || accountingOption.equals(OrmProductAccountingOption.PerfumeryProducts)
                || accountingOption.equals(OrmProductAccountingOption.MedicalDevicesProducts)
                || accountingOption.equals(OrmProductAccountingOption.MedicineProducts)
                || accountingOption.equals(OrmProductAccountingOption.TireProducts)
                || accountingOption.equals(OrmProductAccountingOption.BikeProducts)
                || accountingOption.equals(OrmProductAccountingOption.WheelchairsProducts)
                || accountingOption.equals(OrmProductAccountingOption.VetpharmaProducts)
                || accountingOption.equals(OrmProductAccountingOption.FurSlpProducts)) {
            // Example: with GTIN g, serial s, key id k and key v, the result is GTIN tag, g,
            // SERIAL tag, s, GS, INTERNAL_1 tag, k, GS, INTERNAL_2 tag, v. Because
            // getValidationKey falls back, a code holding only INTERNAL_3 still prints that value
            // under the INTERNAL_2 tag.
            return SupportedAI.GTIN.getTag() + getGtin()
                    + SupportedAI.SERIAL.getTag() + getSerial() + SUPPORTED_AI_GR_SEP
                    + SupportedAI.INTERNAL_1.getTag() + getValidationKeyId() + SUPPORTED_AI_GR_SEP
                    + SupportedAI.INTERNAL_2.getTag() + getValidationKey();
        } else if (accountingOption.equals(OrmProductAccountingOption.WaterProducts)
                || accountingOption.equals(OrmProductAccountingOption.MilkProducts)
                || accountingOption.equals(OrmProductAccountingOption.SoftDrinkProducts)) {
            // Only the key is written, under the INTERNAL_3 tag; an INTERNAL_1 value is left out
            // even when present.
            return SupportedAI.GTIN.getTag() + getGtin()
                    + SupportedAI.SERIAL.getTag() + getSerial() + SUPPORTED_AI_GR_SEP
                    + SupportedAI.INTERNAL_3.getTag() + getValidationKey();
        } else if (accountingOption.equals(OrmProductAccountingOption.AntisepticProducts)
                || accountingOption.equals(OrmProductAccountingOption.DietarySupplementsProducts)
                || accountingOption.equals(OrmProductAccountingOption.SeaFoodProducts)
                || accountingOption.equals(OrmProductAccountingOption.PetFoodProducts)
                || accountingOption.equals(OrmProductAccountingOption.VegetableOilProducts)
                || accountingOption.equals(OrmProductAccountingOption.ChemistryProducts)
                || accountingOption.equals(OrmProductAccountingOption.AutoFluidsProducts)) {

            // Only null selects the shorter layout; an empty key id still produces the
            // INTERNAL_1/INTERNAL_2 form with an empty id.
            if (getValidationKeyId() == null) {
                //без идентификатора ключа проверки - только ключ проверки
                return SupportedAI.GTIN.getTag() + getGtin()
                        + SupportedAI.SERIAL.getTag() + getSerial() + SUPPORTED_AI_GR_SEP
                        + SupportedAI.INTERNAL_3.getTag() + getValidationKey();
            }

            return SupportedAI.GTIN.getTag() + getGtin()
                    + SupportedAI.SERIAL.getTag() + getSerial() + SUPPORTED_AI_GR_SEP
                    + SupportedAI.INTERNAL_1.getTag() + getValidationKeyId() + SUPPORTED_AI_GR_SEP
                    + SupportedAI.INTERNAL_2.getTag() + getValidationKey();
        } else if (accountingOption.equals(OrmProductAccountingOption.BeerProducts)
                || accountingOption.equals(OrmProductAccountingOption.BeerMarkedProducts)
                || accountingOption.equals(OrmProductAccountingOption.BeerKegMarkedProducts)) {
            return restoreBeerFullStringCode();
        } else {
            return "";
        }
    }


    /**
     * Whole groups are tested with containsAll in the order type 1, type 2, group pack, so a set
     * covering several groups resolves to the earliest. Example: {TOBACCO_SINGLE_PACK_TYPE_2,
     * OTP_SINGLE_PACK_TYPE_2} lacks TOBACCO_SINGLE_PACK_TYPE_1, fails the first test and matches
     * type 2. A set holding only part of every group matches none and gives "".
     */
    private String restoreTobaccoShortStringCode() {
        Set<MarkingCodeFormat> markingCodeFormat = getMarkingCodeFormat();

        if (markingCodeFormat == null) {
            return "";
        } else if (markingCodeFormat.containsAll(MarkingCodeFormat.getTobaccoSinglePackType1())) {
            // Type 1 is a bare concatenation with no tags or separators; a null MRP appears as the
            // text "null".
            return getGtin() + getSerial() + getMRP();
        } else if (markingCodeFormat.containsAll(MarkingCodeFormat.getTobaccoSinglePackType2())) {
            return SupportedAI.GTIN.getTag() + getGtin()
                    + SupportedAI.SERIAL.getTag() + getSerial();
        } else if (markingCodeFormat.containsAll(MarkingCodeFormat.getTobaccoGroupPack())) {
            return SupportedAI.GTIN.getTag() + getGtin()
                    + SupportedAI.SERIAL.getTag() + getSerial() + SUPPORTED_AI_GR_SEP + SupportedAI.PRICE_PER_UNIT.getTag()
                    + getMRP();
        } else {
            return "";
        }
    }

    /**
     * Uses the same group tests in the same order as the short tobacco builder; each full layout
     * adds the validation key.
     */
    private String restoreTobaccoFullStringCode() {
        Set<MarkingCodeFormat> markingCodeFormat = getMarkingCodeFormat();
        if (markingCodeFormat == null) {
            return "";
        } else if (markingCodeFormat.containsAll(MarkingCodeFormat.getTobaccoSinglePackType1())) {
            // This is the only branch that replaces a null MRP with "". Example: GTIN g, serial s,
            // no MRP and key v give g+s+v.
            return getGtin() + getSerial() +
                    (getMRP() != null ? getMRP() : "") + getValidationKey();
        } else if (markingCodeFormat.containsAll(MarkingCodeFormat.getTobaccoSinglePackType2())) {
            return SupportedAI.GTIN.getTag() + getGtin()
                    + SupportedAI.SERIAL.getTag() + getSerial() + SUPPORTED_AI_GR_SEP
                    + SupportedAI.INTERNAL_3.getTag() + getValidationKey();
        } else if (markingCodeFormat.containsAll(MarkingCodeFormat.getTobaccoGroupPack())) {
            return SupportedAI.GTIN.getTag() + getGtin()
                    + SupportedAI.SERIAL.getTag() + getSerial() + SUPPORTED_AI_GR_SEP
                    + SupportedAI.PRICE_PER_UNIT.getTag() + getMRP() + SUPPORTED_AI_GR_SEP
                    + SupportedAI.INTERNAL_3.getTag() + getValidationKey();
        } else {
            return "";
        }
    }

    /**
     * Beer formats are tested by single membership, with BEER_ALCOHOL first, so a set containing
     * both values produces the layout without volume.
     */
    private String restoreBeerFullStringCode() {
        Set<MarkingCodeFormat> markingCodeFormat = getMarkingCodeFormat();

        if (markingCodeFormat == null) {
            return "";
        } else if (markingCodeFormat.contains(MarkingCodeFormat.BEER_ALCOHOL)) {
            return SupportedAI.GTIN.getTag() + getGtin()
                    + SupportedAI.SERIAL.getTag() + getSerial() + SUPPORTED_AI_GR_SEP
                    + SupportedAI.INTERNAL_3.getTag() + getValidationKey();
        } else if (markingCodeFormat.contains(MarkingCodeFormat.BEER_ALCOHOL_WITH_VOLUME)) {
            // The volume goes last, after a second GS, under the VOLUME_L_LOG tag.
            return SupportedAI.GTIN.getTag() + getGtin()
                    + SupportedAI.SERIAL.getTag() + getSerial() + SUPPORTED_AI_GR_SEP
                    + SupportedAI.INTERNAL_3.getTag() + getValidationKey() + SUPPORTED_AI_GR_SEP
                    + SupportedAI.VOLUME_L_LOG.getTag() + getVolume();
        } else {
            return "";
        }
    }

    /**
     * @return Предназначен для отрисовки.
     */
    public String toDisplayString() {
        // Each tag is shown in parentheses before its value, for example (GTIN tag)g(SERIAL tag)s.
        // Only GTIN and serial are shown, with the same branching on the option as the short
        // builder, including "" for Standart.
        if (accountingOption == null) {
            return '(' + SupportedAI.GTIN.getTag() + ')' + getGtin()
                    + '(' + SupportedAI.SERIAL.getTag() + ')' + getSerial();
        } else if (accountingOption.equals(OrmProductAccountingOption.Standart)) {
            return "";
        } else if (accountingOption.equals(OrmProductAccountingOption.TobaccoProducts)
                || accountingOption.equals(OrmProductAccountingOption.AltTobaccoProducts)) {
            return this.toDisplayStringTobacco();
        } else {
            return '(' + SupportedAI.GTIN.getTag() + ')' + getGtin()
                    + '(' + SupportedAI.SERIAL.getTag() + ')' + getSerial();
        }
    }

    /**
     * Matches the short tobacco builder group by group, except that the group pack form has no GS
     * between the serial and the MRP tag.
     */
    private String toDisplayStringTobacco() {
        Set<MarkingCodeFormat> markingCodeFormat = getMarkingCodeFormat();

        if (markingCodeFormat == null) {
            return "";
        } else if (markingCodeFormat.containsAll(MarkingCodeFormat.getTobaccoSinglePackType1())) {
            return getGtin() + getSerial() + getMRP();
        } else if (markingCodeFormat.containsAll(MarkingCodeFormat.getTobaccoSinglePackType2())) {
            return SupportedAI.GTIN.getTag() + getGtin()
                    + SupportedAI.SERIAL.getTag() + getSerial();
        } else if (markingCodeFormat.containsAll(MarkingCodeFormat.getTobaccoGroupPack())) {
            return SupportedAI.GTIN.getTag() + getGtin()
                    + SupportedAI.SERIAL.getTag() + getSerial()
                    + SupportedAI.PRICE_PER_UNIT.getTag() + getMRP();
        } else {
            return "";
        }
    }


    /**
     * Null or empty input gives null. Input that OrmDecimal rejects is recorded in Crashlytics and
     * also gives null, so callers cannot tell a missing value from a malformed one.
     */
    private OrmDecimal parseVolume(String volume) {
        if (volume != null && !volume.isEmpty()) {
            try {
                return OrmDecimal.valueOf(volume);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Не удалось разобрать идентификатор применения марки объем - " + volume));
                return null;
            }
        }
        return null;
    }

    /**
     * The length picks the decoding: 4 characters use the alphabet scheme and 6 the decimal one.
     * Any other length gives null without recording, and an exception from either decoder is
     * recorded and gives null.
     */
    private OrmCurrencyNumber parseMrp(String mrp) {
        if (mrp != null && !mrp.isEmpty()) {
            try {
                if (mrp.length() == 4) {//4 - буквенно-числовой
                    return parseMrp4len(mrp);
                } else if (mrp.length() == 6) {//6 - числовой
                    return parseMrp6len(mrp);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Не удалось разобрать идентификатор применения марки МРЦ - " + mrp));
            }
        }
        return null;
    }

    /**
     * Каждый символ - разряд в системе счисления с основанием {@link Constants#MRP_BASE},
     * значение разряда - индекс символа в алфавите МРЦ.
     */
    private OrmCurrencyNumber parseMrp4len(String mrp) throws IllegalArgumentException {
        // Position i is multiplied by MRP_BASE to the power 3 - i, so the first character is the
        // most significant. Example: "AAAB" gives digits 0, 0, 0, 1 and a sum of 1, which the
        // final division by 100 turns into 0.01.
        OrmCurrencyNumber result = OrmCurrencyNumber.ZERO;
        for (int i = 0; i < mrp.length(); i++) {
            final int placeValue = defineMrpPlaceValue(mrp.charAt(i));
            final int pow = 3 - i;//порядок на который умножается
            result = result.add(Constants.MRP_BASE.pow(pow).multiply(OrmCurrencyNumber.valueOf(placeValue)));
        }
        //убрать разряд
        return result.divide(OrmCurrencyNumber.valueOf(100), 2, RoundingMode.HALF_UP);
    }

    private OrmCurrencyNumber parseMrp6len(String mrp) throws IllegalArgumentException {
        // isDigitsOnly rejects signs and spaces before parseLong runs. Example: "012345" parses to
        // 12345 and, divided by 100 with two decimals half-up, becomes 123.45.
        if (!TextUtils.isDigitsOnly(mrp)) {
            throw new IllegalArgumentException("Значение МРЦ должно содержать только цифры");
        }

        long cents = Long.parseLong(mrp);
        //убрать разряд
        return OrmCurrencyNumber.valueOf(cents).divide(OrmCurrencyNumber.valueOf(100), 2, RoundingMode.HALF_UP);
    }

    private int defineMrpPlaceValue(char placeValue) throws IllegalArgumentException {
        // A character's position in this string is its digit value. A character not in the string
        // throws, and parseMrp catches that.
        final String mrpPlaces = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"%&'*+-./_,:;=<>?";//индекс символа - значение разряда
        final int result = mrpPlaces.indexOf(placeValue);
        if (result < 0) {
            throw new IllegalArgumentException("Недействительный формат МРЦ");
        }
        return result;
    }


    /**
     * The text is parsed as whole grams and divided by 1000 to three decimals, half-up; for
     * example "1250" becomes 1.250. Non-numeric text is recorded and gives null.
     */
    private OrmDecimal parseWeight(String weight) {
        if (weight != null && !weight.isEmpty()) {
            try {
                long w = Long.parseLong(weight);
                //у нас везде килограммы, а в коде граммы
                return OrmDecimal.valueOf(w).divide(OrmDecimal.valueOf(1000), 3, RoundingMode.HALF_UP);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Не удалось разобрать идентификатор применения марки вес - " + weight));
                return null;
            }

        }
        return null;
    }

    /**
     * Length 10 is parsed with getShortShelfLifeFormat and length 6 with getLongShelfLifeFormat.
     * Other lengths give null without recording, and parse failures are recorded and give null.
     */
    private DateTime parseShelfLifeDate(String shelfLifeTime) {
        if (shelfLifeTime != null && !shelfLifeTime.isEmpty()) {
            try {
                if (shelfLifeTime.length() == 10) {
                    return DateTime.parse(shelfLifeTime, Constants.getShortShelfLifeFormat());
                } else if (shelfLifeTime.length() == 6) {
                    return DateTime.parse(shelfLifeTime, Constants.getLongShelfLifeFormat());
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Не удалось разобрать идентификатор применения марки срок годности - " + shelfLifeTime));
                return null;
            }
        }
        return null;
    }

    /**
     * Passes null for the possible options and the format, so the four-argument copy keeps the
     * current ones; the AI map is merged into a new LinkedHashMap.
     */
    public MarkingCode withAccountingOption(OrmProductAccountingOption accountingOption) {
        return copy(valueByAi, null, accountingOption, null);
    }

    public MarkingCode copy(Map<String, String> valueByAi,
                            OrmProductAccountingOption accountingOption,
                            Set<MarkingCodeFormat> markingCodeFormat) {
        // Unlike the four-argument copy, this stores valueByAi as given, without merging it with
        // current values. It always sets the possible options to null and keeps a null format as
        // null.
        return new MarkingCode(valueByAi, null, accountingOption, markingCodeFormat);
    }

    /**
     * Создает новый объект; для непереданных значений используются текущие.
     *
     * @param valueByAi            Значения по AI. Если null или пусто, копируются текущие значения.
     *                             Пустые и null значения заменяются текущими по тому же ключу.
     * @param accoutingOptions     Возможные бухгалтерские опции. Если null или пусто, используются текущие.
     * @param accountingOption     Бухгалтерская опция. Если null, используется текущая.
     * @param markingCodeFormat    Формат маркировки. Если null, используется текущий.
     * @return Новый объект с переданными данными
     */
    public MarkingCode copy(Map<String, String> valueByAi,
                            Set<OrmProductAccountingOption> accoutingOptions,
                            OrmProductAccountingOption accountingOption,
                            Set<MarkingCodeFormat> markingCodeFormat) {

        Map<String, String> newValueByAi;
        if (valueByAi != null && !valueByAi.isEmpty()) {
            newValueByAi = new LinkedHashMap<>(valueByAi.size());
            for (Map.Entry<String, String> keyValue : valueByAi.entrySet()) {
                String key = keyValue.getKey();
                String newValue = keyValue.getValue();
                // A non-empty passed value wins; otherwise the current value for that key is used,
                // or null if the key is absent here. Current keys not in the passed map are
                // dropped. Example: current {x:"1", y:"2"} and passed {x:"", z:"3"} give {x:"1",
                // z:"3"}.
                String value = (newValue != null && !newValue.isEmpty()) ? newValue : getAiValue(key);
                newValueByAi.put(key, value);
            }
        } else {
            // A null or empty argument copies the current map, or starts empty when it is null, so
            // the new object's map is never null.
            newValueByAi = this.valueByAi == null ? new LinkedHashMap<>() : new LinkedHashMap<>(this.valueByAi);
        }

        // The option set is shared by reference with this object or with the argument, not copied.
        Set<OrmProductAccountingOption> newAccountingOptions = accoutingOptions == null || accoutingOptions.isEmpty() ? this.possibleAccoutingOptions : accoutingOptions;
        OrmProductAccountingOption newAccountingOption = accountingOption == null ? this.accountingOption : accountingOption;
        Set<MarkingCodeFormat> newMarkingCodeFormat = markingCodeFormat == null ? this.markingCodeFormat : markingCodeFormat;
        return new MarkingCode(newValueByAi, newAccountingOptions, newAccountingOption, newMarkingCodeFormat);
    }


    /**
     * Сравнение по GTIN и серийному номеру.
     *
     * @return прав/лож
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MarkingCode)) {
            return false;
        }
        MarkingCode that = (MarkingCode) o;
        // Accounting option, format and all other AIs are ignored, so two codes that both lack
        // GTIN and serial are equal.
        return Objects.equals(getGtin(), that.getGtin()) &&
                Objects.equals(getSerial(), that.getSerial());
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal codes get equal hash codes.
        return Objects.hashCode(getGtin()) * 31 + Objects.hashCode(getSerial());
    }

    @Override
    public String toString() {
        // Returns the display form, so a code with the Standart option prints as "".
        return this.toDisplayString();
    }
}
