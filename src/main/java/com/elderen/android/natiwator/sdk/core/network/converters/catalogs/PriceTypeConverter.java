/*
 * Converts price type catalog records between JSON and OrmPriceType models through
 * OrmCatalogConverter. For ELEMENT records it adds the pricing and rounding enumerations, the base
 * price type and currency references, three decimal settings and several flags; other element
 * types carry only the base fields. References are read nested and written as ids, and
 * enumerations are written only when set.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPriceTypeStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPricingOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmRoundingOption;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class PriceTypeConverter extends OrmCatalogConverter<OrmPriceType> {

    public PriceTypeConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmPriceType.class);
    }

    @Override
    public OrmPriceType deserialize(JsonObject object) {
        // super.deserialize must run first: it creates the model and sets the element type that
        // gates every field below.
        OrmPriceType model = super.deserialize(object);
        ClientHelper clientHelper = getClientHelper();
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            model.setPricingOption(ConverterHelper.deserializeEnumeration(clientHelper, object, "pricingOption", OrmPricingOption.class, null));
            // The base price type refers to another OrmPriceType, read as a nested object and
            // written back below only as "basePriceTypeId".
            model.setBasePriceType(ConverterHelper.deserializeModel(clientHelper, object, "basePriceType", OrmPriceType.class));
            model.setCurrency(ConverterHelper.deserializeModel(clientHelper, object, "currency", OrmCurrency.class));
            // Decimal fields take no default argument, unlike the booleans, which pass the model's
            // current value.
            model.setDiscountMarkupPercent(ConverterHelper.deserializeDecimal(clientHelper, object, "discountMarkupPercent"));
            model.setRoundOff(ConverterHelper.deserializeBoolean(clientHelper, object, "roundOff", model.isRoundOff()));
            model.setRoundingAccuracy(ConverterHelper.deserializeDecimal(clientHelper, object, "roundingAccuracy"));
            model.setRoundingPsychological(ConverterHelper.deserializeDecimal(clientHelper, object, "roundingPsychological"));
            model.setRoundingOption(ConverterHelper.deserializeEnumeration(clientHelper, object, "roundingOption", OrmRoundingOption.class, null));
            model.setUseWhenSellingToCustomers(ConverterHelper.deserializeBoolean(clientHelper, object, "useWhenSellingToCustomers", model.isUseWhenSellingToCustomers()));
            model.setUseWhenMakeBasedOn(ConverterHelper.deserializeBoolean(clientHelper, object, "useWhenMakeBasedOn", model.isUseWhenMakeBasedOn()));
            model.setStatus(ConverterHelper.deserializeEnumeration(clientHelper, object, "status", OrmPriceTypeStatus.class, null));
            // Serialize writes this flag under the same key it is read from, as it does for every
            // boolean here.
            model.setPriceIncludeVat(ConverterHelper.deserializeBoolean(clientHelper, object, "priceIncludeVat", model.isPriceIncludeVat()));
        }
        return model;
    }

    @Override
    public JsonObject serialize(OrmPriceType model) {
        JsonObject result = super.serialize(model);
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            // Each enumeration (pricing option, rounding option, status) is written as its id
            // under a key ending in "Id", and only when non-null, so a null enum drops the key.
            // Reference ids instead always get a key, null or not.
            if (model.getPricingOption() != null) {
                String pricingOptionId = model.getPricingOption().getId();
                result.addProperty("pricingOptionId", pricingOptionId);
            }
            String basePriceTypeId = OrmHelper.extractStringId(model.getBasePriceType());
            result.addProperty("basePriceTypeId", basePriceTypeId);
            String currencyId = OrmHelper.extractStringId(model.getCurrency());
            result.addProperty("currencyId", currencyId);
            // The three decimals are converted with doubleValue() with no null check, so
            // discountMarkupPercent, roundingAccuracy and roundingPsychological must be non-null
            // for any ELEMENT price type being serialized. They go out as JSON numbers; for
            // example, a stored 12.50 is written as 12.5.
            result.addProperty("discountMarkupPercent", model.getDiscountMarkupPercent().doubleValue());
            result.addProperty("roundOff", model.isRoundOff());
            result.addProperty("roundingAccuracy", model.getRoundingAccuracy().doubleValue());
            result.addProperty("roundingPsychological", model.getRoundingPsychological().doubleValue());
            if (model.getRoundingOption() != null) {
                String roundingOptionId = model.getRoundingOption().getId();
                result.addProperty("roundingOptionId", roundingOptionId);
            }
            result.addProperty("useWhenSellingToCustomers", model.isUseWhenSellingToCustomers());
            result.addProperty("useWhenMakeBasedOn", model.isUseWhenMakeBasedOn());
            if (model.getStatus() != null) {
                String statusId = model.getStatus().getId();
                result.addProperty("statusId", statusId);
            }
            result.addProperty("priceIncludeVat", model.isPriceIncludeVat());
        }
        return result;
    }
}
