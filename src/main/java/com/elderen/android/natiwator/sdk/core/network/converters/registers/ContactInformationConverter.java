/*
 * Converts contact-information register records to and from JSON, including optional nested
 * address and phone-number details. The generic register converter handles the common fields, and
 * this class adds type, kind, display text and the two detail blocks. The details are handled by
 * two item converters created once per instance with the same client helper, and both directions
 * reuse them. A detail block appears in the output only when the model holds one, and it is read
 * only when the JSON has a non-null value for it.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.registers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContactType;
import com.elderen.android.natiwator.sdk.core.models.other.OrmAddressItem;
import com.elderen.android.natiwator.sdk.core.models.other.OrmPhoneNumberItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.natiwator.sdk.core.network.converters.other.AddressItemConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.other.PhoneNumberItemConverter;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmRegisterConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class ContactInformationConverter extends OrmRegisterConverter<OrmContactInformation> {
    /**
     * Created in the constructor and reused for every call, both when reading and when writing
     * "detailAddress".
     */
    private AddressItemConverter addressItemConverter;
    /**
     * Created in the constructor and reused for every call, for both directions of
     * "detailPhoneNumber".
     */
    private PhoneNumberItemConverter phoneNumberItemConverter;

    public ContactInformationConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmContactInformation.class);
        addressItemConverter = new AddressItemConverter(clientHelper);
        phoneNumberItemConverter = new PhoneNumberItemConverter(clientHelper);
    }

    @Override
    public OrmContactInformation deserialize(JsonObject jsonObject) {
        OrmContactInformation result = super.deserialize(jsonObject);
        ClientHelper clientHelper = getClientHelper();
        // The type is read as an enumeration value, with null passed as the last argument to the
        // helper.
        result.setType(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "type", OrmContactType.class, null));
        result.setKind(ConverterHelper.deserializeModel(clientHelper, jsonObject, "kind", OrmContactKind.class));
        result.setView(ConverterHelper.deserializeString(clientHelper, jsonObject, "view"));
        JsonElement element;
        element = jsonObject.get("detailAddress");
        // An absent key and an explicit JSON null are both skipped, so the setter is never called
        // and the model keeps whatever value the base converter left. A value that is present but
        // is not a JSON object makes getAsJsonObject throw.
        if (element != null && !element.isJsonNull()) {
            result.setDetailAddress(addressItemConverter.deserialize(element.getAsJsonObject()));
        }
        element = jsonObject.get("detailPhoneNumber");
        if (element != null && !element.isJsonNull()) {
            result.setDetailPhoneNumber(phoneNumberItemConverter.deserialize(element.getAsJsonObject()));
        }
        return result;
    }

    @Override
    public JsonObject serialize(OrmContactInformation model) {
        JsonObject result = super.serialize(model);
        // "typeId" is omitted when the type is null, instead of being sent as null.
        if (model.getType() != null) {
            result.addProperty("typeId", model.getType().getId());
        }
        result.addProperty("kindId", OrmHelper.extractStringId(model.getKind()));
        result.addProperty("view", model.getView());
        OrmAddressItem addressItem = model.getDetailAddress();
        // Detail blocks are nested as whole objects built by the item converters, unlike kind,
        // which is reduced to a string id.
        if (addressItem != null) {
            result.add("detailAddress", addressItemConverter.serialize(addressItem));
        }
        OrmPhoneNumberItem phoneNumberItem = model.getDetailPhoneNumber();
        if (phoneNumberItem != null) {
            result.add("detailPhoneNumber", phoneNumberItemConverter.serialize(phoneNumberItem));
        }
        return result;
    }
}
