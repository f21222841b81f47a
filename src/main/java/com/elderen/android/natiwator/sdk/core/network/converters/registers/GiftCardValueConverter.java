/*
 * Converts gift-card value register records to and from JSON, holding a card's product, its serial
 * number, the amount and the reserved amount. The two references are read as nested objects but
 * written as flat string ids, and both amounts pass through the currency helper on input and are
 * written as doubles on output.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.registers;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardValue;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmRegisterConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class GiftCardValueConverter extends OrmRegisterConverter<OrmGiftCardValue> {
    public GiftCardValueConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmGiftCardValue.class);
    }

    @Override
    public OrmGiftCardValue deserialize(JsonObject jsonObject) {
        // Shared register fields are filled by the base converter first.
        OrmGiftCardValue result = super.deserialize(jsonObject);
        ClientHelper clientHelper = getClientHelper();
        result.setGiftCard(ConverterHelper.deserializeModel(clientHelper, jsonObject, "giftCard", OrmProduct.class));
        result.setGiftCardSerialNumber(ConverterHelper.deserializeModel(clientHelper, jsonObject, "giftCardSerialNumber", OrmSerialNumber.class));
        result.setAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));
        // The reserved amount is read separately from the main amount through the same currency
        // helper.
        result.setAmountReserve(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amountReserve"));
        return result;
    }

    @Override
    public JsonObject serialize(OrmGiftCardValue model) {
        JsonObject result = super.serialize(model);
        result.addProperty("giftCardId", OrmHelper.extractStringId(model.getGiftCard()));
        result.addProperty("giftCardSerialNumberId", OrmHelper.extractStringId(model.getGiftCardSerialNumber()));
        // Both the amount and the reserved amount must be non-null when serializing, because
        // doubleValue() is called on each of them.
        result.addProperty("amount", Double.valueOf(model.getAmount().doubleValue()));
        result.addProperty("amountReserve", Double.valueOf(model.getAmountReserve().doubleValue()));
        return result;
    }
}
