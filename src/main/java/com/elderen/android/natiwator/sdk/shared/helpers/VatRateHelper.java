/*
 * Maps VAT rate enum values to fractional rates and uses them to compute VAT amounts and to
 * convert amounts and prices between VAT-inclusive and VAT-exclusive forms. Whether VAT applies
 * comes from the organization's flag combined with the predefined AllowVatAccounting constant read
 * through ConstantDao. fetchVatRate returns null when VAT is off, and each calc method returns its
 * input unchanged for a null rate.
 */
package com.elderen.android.natiwator.sdk.shared.helpers;

import com.elderen.android.natiwator.sdk.core.database.dao.other.ConstantDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;

public class VatRateHelper {
    private final static OrmCurrencyNumber Vat5RateValue = OrmCurrencyNumber.valueOf("0.05");
    private final static OrmCurrencyNumber Vat7RateValue = OrmCurrencyNumber.valueOf("0.07");
    private final static OrmCurrencyNumber Vat10RateValue = OrmCurrencyNumber.valueOf("0.1");
    private final static OrmCurrencyNumber Vat20RateValue = OrmCurrencyNumber.valueOf("0.2");
    private final static OrmCurrencyNumber Vat22RateValue = OrmCurrencyNumber.valueOf("0.22");

    public static OrmCurrencyNumber getVatRateValue(OrmVatRate vatRate) {
        // A null rate and any rate not listed below, such as NoVat, map to zero.
        if (vatRate == null) return OrmCurrencyNumber.ZERO;

        if (vatRate.equals(OrmVatRate.Vat5))
            return Vat5RateValue;
        else if (vatRate.equals(OrmVatRate.Vat7))
            return Vat7RateValue;
        else if (vatRate.equals(OrmVatRate.Vat10))
            return Vat10RateValue;
        else if (vatRate.equals(OrmVatRate.Vat20))
            return Vat20RateValue;
        else if (vatRate.equals(OrmVatRate.Vat22))
            return Vat22RateValue;
        else
            return OrmCurrencyNumber.ZERO;
    }

    /**
     * Passes no organization, so only the AllowVatAccounting constant decides.
     */
    public static boolean isUseVat() {
        return isUseVat(null);
    }

    public static boolean isUseVat(OrmOrganization organization) {
        // An organization whose own flag is off short-circuits before the constant is read, while
        // a null organization counts as allowed.
        return (organization != null ? organization.isUseVat() : true) && ConstantDao.getPredefinedConstant("AllowVatAccounting", false);
    }

    /**
     * Returns null when VAT is off; otherwise returns the product's rate. A missing product or
     * rate falls back to NoVat, which getVatRateValue turns into zero.
     */
    public static OrmVatRate fetchVatRate(OrmOrganization organization, OrmProduct product) {
        if (!isUseVat(organization)) return null;

        OrmVatRate vatRate = (product != null ? product.getVatRate() : null);
        if (vatRate == null) vatRate = OrmVatRate.NoVat;

        return vatRate;
    }

    /**
     * For an inclusive amount the VAT is amount − amount/(1+rate), e.g. 120 at Vat20 gives 120 −
     * 100 = 20. For an exclusive amount it is amount × rate, e.g. 100 → 20.
     */
    public static OrmCurrencyNumber calcVatAmount(OrmCurrencyNumber amount, boolean amountIncludeVat, OrmVatRate vatRate) {
        if (vatRate == null) return amount;

        final OrmCurrencyNumber vatValue = getVatRateValue(vatRate);

        if (amountIncludeVat)
            return amount.subtract(amount.divide(OrmCurrencyNumber.ONE.add(vatValue)));
        else
            return amount.multiply(vatValue);
    }

    /**
     * Adds VAT only to an exclusive amount, e.g. 100 at Vat20 → 120; an inclusive amount is
     * returned as is.
     */
    public static OrmCurrencyNumber calcAmountWithVat(OrmCurrencyNumber amount, boolean amountIncludeVat, OrmVatRate vatRate) {
        if (vatRate == null) return amount;

        final OrmCurrencyNumber vatValue = getVatRateValue(vatRate);

        return !amountIncludeVat ? amount.add(amount.multiply(vatValue)) : amount;
    }

    public static OrmCurrencyNumber calcAmountWithoutVat(OrmCurrencyNumber amount, boolean amountIncludeVat, OrmVatRate vatRate) {
        if (vatRate == null) return amount;

        final OrmCurrencyNumber vatValue = getVatRateValue(vatRate);

        return !amountIncludeVat ? amount.divide(vatValue.add(OrmCurrencyNumber.ONE)) : amount;
    }

    /**
     * Converts only when the two flags differ: exclusive to inclusive multiplies by 1+rate (100 →
     * 120 at Vat20), and inclusive to exclusive divides by it (120 → 100).
     */
    public static OrmCurrencyNumber calcPrice(OrmCurrencyNumber price, boolean priceIncludeVat, boolean calcIncludeVat, OrmVatRate vatRate) {
        if (vatRate == null) return price;

        final OrmCurrencyNumber vatValue = getVatRateValue(vatRate);

        if (calcIncludeVat && priceIncludeVat == false)
            return price.multiply(OrmCurrencyNumber.ONE.add(vatValue));
        else if (!calcIncludeVat && priceIncludeVat == true)
            return price.divide(OrmCurrencyNumber.ONE.add(vatValue));
        else
            return price;
    }

}
