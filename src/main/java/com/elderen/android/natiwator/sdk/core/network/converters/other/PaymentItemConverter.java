/*
 * Converts a payment line between JSON and PaymentItem on top of the base ORM converter.
 * Deserialize reads the option type as an enumeration, the gift card product and its serial number
 * as nested models, and three currency amounts. Serialize writes the type and links back as ids
 * under keys ending in Id, and writes the amounts as plain numbers.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.other;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.natiwator.sdk.core.models.other.PaymentItem;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmModelConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class PaymentItemConverter extends OrmModelConverter<PaymentItem> {

    public PaymentItemConverter(ClientHelper clientHelper) {
        super(clientHelper, PaymentItem.class);
    }

    @Override
    public PaymentItem deserialize(JsonObject jsonObject) {
        PaymentItem item = super.deserialize(jsonObject);

        ClientHelper clientHelper = getClientHelper();

        // Null is passed as the fallback for the option type.
        item.setPaymentOptionType(
                ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "paymentOptionType", OrmPaymentOptionType.class, null));

        item.setGiftCard(
                ConverterHelper.deserializeModel(clientHelper, jsonObject, "giftCard", OrmProduct.class));

        item.setGiftCardSerialNumber(
                ConverterHelper.deserializeModel(clientHelper, jsonObject, "giftCardSerialNumber", OrmSerialNumber.class));

        item.setAmount(
                ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));

        item.setGiftCardAmount(
                ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "giftCardAmount"));

        item.setGiftCardAmountReserve(
                ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "giftCardAmountReserve"));

        return item;
    }

    @Override
    public JsonObject serialize(PaymentItem item) {
        JsonObject jsonObject = super.serialize(item);

        // No paymentOptionTypeId key is written when the type is unset.
        if (item.getPaymentOptionType() != null) {
            jsonObject.addProperty("paymentOptionTypeId", item.getPaymentOptionType().getId());
        }

        // Gift card links are written even when unset, because extractStringId receives each model
        // as it is.
        jsonObject.addProperty("giftCardId", OrmHelper.extractStringId(item.getGiftCard()));

        jsonObject.addProperty("giftCardSerialNumberId", OrmHelper.extractStringId(item.getGiftCardSerialNumber()));

        // The three amounts are dereferenced without a null check, so all of them must be set
        // before serializing. doubleValue sends each one as a JSON number.
        jsonObject.addProperty("amount", item.getAmount().doubleValue());

        jsonObject.addProperty("giftCardAmount", item.getGiftCardAmount().doubleValue());

        jsonObject.addProperty("giftCardAmountReserve", item.getGiftCardAmountReserve().doubleValue());

        return jsonObject;
    }

}
