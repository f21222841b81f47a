/*
 * Converts loyalty program catalog entries between JsonObject and OrmLoyaltyProgram on top of the
 * base catalog converter. For ELEMENT entries it adds a maximum bonus percentage, a conversion
 * rate, a currency and a flag named earnPointsWhenYouPayWithBonuses. The numeric fields are read
 * as decimals and written back as JSON numbers through double. The currency is read as a nested
 * value and written back as its id under "currencyId".
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class LoyaltyProgramConverter extends OrmCatalogConverter<OrmLoyaltyProgram> {

    public LoyaltyProgramConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmLoyaltyProgram.class);
    }

    @Override
    public OrmLoyaltyProgram deserialize(JsonObject json) {
        OrmLoyaltyProgram model = super.deserialize(json);
        ClientHelper clientHelper = getClientHelper();
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            // Both numbers are read with the decimal helper; serialize later turns them into
            // doubles.
            model.setMaxBonusPercentage(ConverterHelper.deserializeDecimal(clientHelper, json, "maxBonusPercentage"));
            model.setConversionRate(ConverterHelper.deserializeDecimal(clientHelper, json, "conversionRate"));
            model.setCurrency(ConverterHelper.deserializeModel(clientHelper, json, "currency", OrmCurrency.class));
            // The helper gets the flag value the model already holds after the base pass, next to
            // the key.
            model.setEarnPointsWhenYouPayWithBonuses(ConverterHelper.deserializeBoolean(clientHelper, json, "earnPointsWhenYouPayWithBonuses", model.isEarnPointsWhenYouPayWithBonuses()));
        }
        return model;
    }

    @Override
    public JsonObject serialize(OrmLoyaltyProgram model) {
        JsonObject result = super.serialize(model);
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            // doubleValue() is called with no null check, so both decimal fields must be set
            // before serialize is called on an ELEMENT entry. The values pass through double, so
            // digits beyond double precision are not kept: for example, a conversion rate of 1.5
            // is written as 1.5, but a value with twenty significant digits is rounded.
            result.addProperty("maxBonusPercentage", model.getMaxBonusPercentage().doubleValue());
            result.addProperty("conversionRate", model.getConversionRate().doubleValue());
            result.addProperty("currencyId", OrmHelper.extractStringId(model.getCurrency()));
            result.addProperty("earnPointsWhenYouPayWithBonuses", model.isEarnPointsWhenYouPayWithBonuses());
        }
        return result;
    }

}
