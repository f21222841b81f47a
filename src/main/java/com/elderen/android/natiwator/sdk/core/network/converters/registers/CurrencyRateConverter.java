/*
 * Maps currency-rate register records to and from JSON, adding the currency reference and the rate
 * to the shared register fields handled by the base converter. The currency is read as a nested
 * object but written as a flat "currencyId".
 */
package com.elderen.android.natiwator.sdk.core.network.converters.registers;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCurrencyRate;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmRegisterConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class CurrencyRateConverter extends OrmRegisterConverter<OrmCurrencyRate> {
    public CurrencyRateConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmCurrencyRate.class);
    }

    @Override
    public OrmCurrencyRate deserialize(JsonObject jsonObject) {
        OrmCurrencyRate result = super.deserialize(jsonObject);
        ClientHelper clientHelper = getClientHelper();
        result.setCurrency(ConverterHelper.deserializeModel(clientHelper, jsonObject, "currency", OrmCurrency.class));
        // The rate is read through the same currency helper used for money amounts.
        result.setRate(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "rate"));
        return result;
    }

    @Override
    public JsonObject serialize(OrmCurrencyRate model) {
        JsonObject result = super.serialize(model);
        result.addProperty("currencyId", OrmHelper.extractStringId(model.getCurrency()));
        // The rate must be non-null when serializing, because doubleValue() is called on it
        // directly; it is written as a double.
        result.addProperty("rate", Double.valueOf(model.getRate().doubleValue()));
        return result;
    }
}
