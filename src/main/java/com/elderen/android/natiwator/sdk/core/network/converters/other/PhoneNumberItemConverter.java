/*
 * Copies the four phone number string fields between JSON and OrmPhoneNumberItem after the base
 * ORM converter has handled the shared fields. Each field uses the same key in both directions.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.other;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.other.OrmPhoneNumberItem;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmModelConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class PhoneNumberItemConverter extends OrmModelConverter<OrmPhoneNumberItem> {

    public PhoneNumberItemConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmPhoneNumberItem.class);
    }

    @Override
    public OrmPhoneNumberItem deserialize(JsonObject jsonObject) {
        OrmPhoneNumberItem item = super.deserialize(jsonObject);

        ClientHelper clientHelper = getClientHelper();

        // The full number and its split parts (calling code, national number, extension) are read
        // independently, and nothing here checks that they agree.
        item.setNumber(
                ConverterHelper.deserializeString(clientHelper, jsonObject, "number"));

        item.setCountryCallingCode(
                ConverterHelper.deserializeString(clientHelper, jsonObject, "countryCallingCode"));

        item.setNationalNumber(
                ConverterHelper.deserializeString(clientHelper, jsonObject, "nationalNumber"));

        item.setExtension(
                ConverterHelper.deserializeString(clientHelper, jsonObject, "extension"));

        return item;
    }

    @Override
    public JsonObject serialize(OrmPhoneNumberItem item) {
        JsonObject jsonObject = super.serialize(item);

        // Gson's addProperty maps a null string to JsonNull, so an unset field appears as a JSON
        // null rather than a missing key.
        jsonObject.addProperty("number", item.getNumber());

        jsonObject.addProperty("countryCallingCode", item.getCountryCallingCode());

        jsonObject.addProperty("nationalNumber", item.getNationalNumber());

        jsonObject.addProperty("extension", item.getExtension());

        return jsonObject;
    }

}
