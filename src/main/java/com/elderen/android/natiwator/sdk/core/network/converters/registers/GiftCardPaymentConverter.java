/*
 * Maps gift-card payment register records to and from JSON, adding organization, partner,
 * warehouse, gift-card product, its serial number and the paid amount to the shared fields handled
 * by the base converter. Each of the five references is read as a nested object and written as a
 * flat string id under a key ending in "Id", for example "giftCard" on input and "giftCardId" on
 * output. The amount is read through the currency helper and written as a double.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.registers;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmGiftCardPayment;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmRegisterConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class GiftCardPaymentConverter extends OrmRegisterConverter<OrmGiftCardPayment> {
    public GiftCardPaymentConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmGiftCardPayment.class);
    }

    @Override
    public OrmGiftCardPayment deserialize(JsonObject jsonObject) {
        // The base converter fills the common register fields before the payment-specific
        // references are attached.
        OrmGiftCardPayment result = super.deserialize(jsonObject);
        ClientHelper clientHelper = getClientHelper();
        result.setOrganization(ConverterHelper.deserializeModel(clientHelper, jsonObject, "organization", OrmOrganization.class));
        result.setPartner(ConverterHelper.deserializeModel(clientHelper, jsonObject, "partner", OrmPartner.class));
        result.setWarehouse(ConverterHelper.deserializeModel(clientHelper, jsonObject, "warehouse", OrmWarehouse.class));
        // The gift card is stored as a product reference, and the serial number is a separate
        // reference that identifies the individual card.
        result.setGiftCard(ConverterHelper.deserializeModel(clientHelper, jsonObject, "giftCard", OrmProduct.class));
        result.setGiftCardSerialNumber(ConverterHelper.deserializeModel(clientHelper, jsonObject, "giftCardSerialNumber", OrmSerialNumber.class));
        result.setAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));
        return result;
    }

    @Override
    public JsonObject serialize(OrmGiftCardPayment model) {
        JsonObject result = super.serialize(model);
        // References are written only as string ids pulled from the linked models, never as nested
        // objects.
        result.addProperty("organizationId", OrmHelper.extractStringId(model.getOrganization()));
        result.addProperty("partnerId", OrmHelper.extractStringId(model.getPartner()));
        result.addProperty("warehouseId", OrmHelper.extractStringId(model.getWarehouse()));
        result.addProperty("giftCardId", OrmHelper.extractStringId(model.getGiftCard()));
        result.addProperty("giftCardSerialNumberId", OrmHelper.extractStringId(model.getGiftCardSerialNumber()));
        // The amount must be non-null when serializing, because doubleValue() is called on it
        // without a check.
        result.addProperty("amount", Double.valueOf(model.getAmount().doubleValue()));
        return result;
    }
}
