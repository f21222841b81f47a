/*
 * Converts delivery-state register records to and from JSON, adding the linked document and the
 * delivery status to the fields handled by the generic register converter. The document is
 * accepted either as a full nested object or as separate type and id strings, and on output only
 * the type and id are sent.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.registers;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmDeliveryStatus;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmDeliveryState;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmRegisterConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

public class DeliveryStateConverter extends OrmRegisterConverter<OrmDeliveryState> {
    public DeliveryStateConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmDeliveryState.class);
    }

    @Override
    public OrmDeliveryState deserialize(JsonObject jsonObject) {
        // Shared register fields are filled by the base converter before the document and status
        // are attached.
        OrmDeliveryState result = super.deserialize(jsonObject);
        ClientHelper clientHelper = getClientHelper();
        // The nested "document" object is tried first; only when it yields null is the record
        // linked by "documentType" plus "documentId", with the id string parsed by OrmHelper.
        OrmDocument document = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "document");
        if (document != null) {
            result.setDocument(document);
        } else {
            result.setDocument(ConverterHelper.deserializeString(clientHelper, jsonObject, "documentType"),
                    OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "documentId")));
        }
        result.setStatus(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "status", OrmDeliveryStatus.class, null));
        return result;
    }

    @Override
    public JsonObject serialize(OrmDeliveryState model) {
        JsonObject result = super.serialize(model);
        result.addProperty("documentType", model.getDocumentType());
        // The document id leaves as a string, with null given to StringHelper as its second
        // argument.
        result.addProperty("documentId", StringHelper.toString(model.getDocumentId(), null));
        // With no status set, "statusId" is not written at all.
        if (model.getStatus() != null) {
            result.addProperty("statusId", model.getStatus().getId());
        }
        return result;
    }
}
