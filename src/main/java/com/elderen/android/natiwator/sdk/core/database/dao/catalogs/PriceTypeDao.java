/*
 * Rounds prices according to a price type and orders price types by their derivation from a base
 * price type. The price-type overloads of applyRounding first round to a multiple of the rounding
 * accuracy, then apply psychological rounding. Separate OrmDecimal and OrmCurrencyNumber versions
 * repeat the same arithmetic. buildPriceTypeDependencyList loads all price types and groups them
 * into levels, so that each level depends only on earlier ones.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPricingOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmRoundingOption;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.core.types.OrmNumber;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PriceTypeDao extends CatalogDao<OrmPriceType> {

    // section constants

    /**
     * PREDEFINED KEYS
     */
    public static final String PREDEFINED_DEFAULT_PRICE_TYPE = "DefaultPriceType";

    // section constructors

    public PriceTypeDao(Class<OrmPriceType> type) throws SQLException {
        super(type);
    }

    public PriceTypeDao(ConnectionSource connectionSource, Class<OrmPriceType> type) throws SQLException {
        super(connectionSource, type);
    }

    // section rounding

    public static OrmDecimal applyRounding(OrmDecimal value, OrmPriceType priceType) {
        // Order matters: the value is first snapped to the accuracy grid, and only then is the
        // psychological amount subtracted from it.
        OrmDecimal markedRoundedValue = applyRounding(
                value,
                priceType.getRoundingAccuracy(),
                priceType.getRoundingOption()
        );
        return applyRoundingPsychological(markedRoundedValue, priceType.getRoundingPsychological());
    }

    public static OrmCurrencyNumber applyRounding(OrmCurrencyNumber value, OrmPriceType priceType) {
        OrmCurrencyNumber markedRoundedValue = applyRounding(
                value,
                priceType.getRoundingAccuracy(),
                priceType.getRoundingOption()
        );
        return applyRoundingPsychological(markedRoundedValue, priceType.getRoundingPsychological());
    }

    /**
     * Rounds value to a multiple of accuracy. Example with value 12.34 and accuracy 0.5: the
     * quotient is 24.68 and truncates to 24. In favor of the enterprise this gives 25 × 0.5 =
     * 12.5; in favor of the client, 24 × 0.5 = 12.0; any other option rounds half up to 25, giving
     * 12.5.
     */
    public static OrmDecimal applyRounding(OrmDecimal value, OrmDecimal accuracy, OrmRoundingOption roundingOption) {
        // A null rounding option leaves the value untouched.
        if (roundingOption == null) return value;
        OrmDecimal quotient = OrmDecimal.ZERO;
        // A zero accuracy keeps the quotient at zero, which equals its own truncation, so the
        // value is returned unchanged instead of dividing by zero.
        if (!accuracy.isZero()) {
            quotient = value.divide(accuracy);
        }
        OrmDecimal round = quotient.setScale(0, BigDecimal.ROUND_DOWN);
        // A quotient that is already whole means the value is already on the grid, so it is
        // returned as is.
        if (!(quotient.compareTo(round) == 0)) {
            if (roundingOption.equals(OrmRoundingOption.AlwaysInFavorOfTheEnterprise)) {
                round = round.add(OrmDecimal.ONE);
                return round.multiply(accuracy);
            } else if (roundingOption.equals(OrmRoundingOption.AlwaysInFavorOfTheClient)) {
                return round.multiply(accuracy);
            } else {
                round = quotient.setScale(0, BigDecimal.ROUND_HALF_UP);
                return round.multiply(accuracy);
            }
        }
        return value;
    }

    /**
     * Same algorithm as the OrmDecimal overload, with the quotient kept as OrmCurrencyNumber so
     * the result keeps the currency type.
     */
    public static OrmCurrencyNumber applyRounding(OrmCurrencyNumber value, OrmDecimal accuracy, OrmRoundingOption roundingOption) {
        if (roundingOption == null) return value;
        OrmCurrencyNumber quotient = OrmCurrencyNumber.ZERO;
        if (!accuracy.isZero()) {
            quotient = value.divide(accuracy);
        }
        OrmCurrencyNumber round = quotient.setScale(0, BigDecimal.ROUND_DOWN);
        if (!(quotient.compareTo(round) == 0)) {
            if (roundingOption.equals(OrmRoundingOption.AlwaysInFavorOfTheEnterprise)) {
                round = round.add(OrmCurrencyNumber.ONE);
                return round.multiply(accuracy);
            } else if (roundingOption.equals(OrmRoundingOption.AlwaysInFavorOfTheClient)) {
                return round.multiply(accuracy);
            } else {
                round = quotient.setScale(0, BigDecimal.ROUND_HALF_UP);
                return round.multiply(accuracy);
            }
        }
        return value;
    }

    /**
     * Subtracts the psychological amount, for example 12.5 − 0.01 = 12.49. A zero amount returns
     * the value unchanged.
     */
    public static <T extends OrmNumber<T>> T applyRoundingPsychological(T value, OrmDecimal psychological) {
        if (!(psychological.compareTo(OrmDecimal.ZERO) == 0)) {
            T proposedValue = value.subtract(psychological);
            // The result is accepted only when it does not exceed the original. A negative amount
            // would raise the price, so in that case the value is returned unchanged.
            if (proposedValue.compareTo(value) <= 0) {
                return proposedValue;
            }
        }
        return value;
    }

    // section classification

    public List<List<OrmPriceType>> buildPriceTypeDependencyList() throws SQLException {
        List<List<OrmPriceType>> result = new ArrayList<>();
        // Loads every price type, including ones with no base.
        List<OrmPriceType> priceTypeList = queryBuilder().query();
        Multimap<OrmPriceType, OrmPriceType> basePriceTypePriceTypeMap = ArrayListMultimap.create();
        for (OrmPriceType priceType : priceTypeList) {
            // Manual price types, ones without a pricing option (treated as Manual), and null
            // entries are filed under the null key. These form the first level.
            OrmPriceType key = null;
            if (priceType != null) {
                OrmPricingOption pricingOption = priceType.getPricingOption();
                if (pricingOption == null) pricingOption = OrmPricingOption.Manual;
                if (!pricingOption.equals(OrmPricingOption.Manual))
                    key = priceType.getBasePriceType();
            }
            basePriceTypePriceTypeMap.put(key, priceType);
        }
        // Level 0 holds the null-key group. Each later level collects the types whose base is in
        // the previous level. Example: A is manual, B is based on A, and C is based on B, which
        // gives [[A], [B], [C]]. With no price types the result is a single empty list.
        List<OrmPriceType> keySet = new ArrayList<>(basePriceTypePriceTypeMap.get(null));
        result.add(keySet);
        while (!keySet.isEmpty()) {
            List<OrmPriceType> newKeySet = new ArrayList<>();
            for (OrmPriceType basePriceType : keySet) {
                newKeySet.addAll(basePriceTypePriceTypeMap.get(basePriceType));
            }
            keySet = newKeySet;
            // The loop ends once a level has no dependants, and that empty level is not added.
            if (!keySet.isEmpty()) result.add(keySet);
        }
        return result;
    }

}
