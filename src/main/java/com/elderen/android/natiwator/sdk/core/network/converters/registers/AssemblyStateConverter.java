/*
 * Converts assembly-state register records between the local model and the JSON used by the
 * network layer, building on the generic register converter, which handles the shared register
 * fields before this class adds its own. Reading expects nested objects under "author", "slot" and
 * "document", while writing sends only flat keys such as "authorId" and "slotId", so the two
 * directions use different key names. The linked document can arrive either as a full nested
 * object or as a type name plus an id, and both forms are accepted.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.registers;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmAssemblyStatus;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmAssemblyState;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmRegisterConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

public class AssemblyStateConverter extends OrmRegisterConverter<OrmAssemblyState> {
    public AssemblyStateConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmAssemblyState.class);
    }

    @Override
    public OrmAssemblyState deserialize(JsonObject jsonObject) {
        // The base converter creates the instance and fills the common register fields first; the
        // lines below only add the fields specific to assembly states.
        OrmAssemblyState result = super.deserialize(jsonObject);
        ClientHelper clientHelper = getClientHelper();
        result.setAuthor(ConverterHelper.deserializeModel(clientHelper, jsonObject, "author", OrmEmployee.class));
        result.setSlot(ConverterHelper.deserializeModel(clientHelper, jsonObject, "slot", OrmWarehouseSlot.class));
        // A full nested document takes priority, and only when it comes back null are the separate
        // "documentType" and "documentId" strings used. The id string is parsed through OrmHelper,
        // so the record still refers to its document by type and id even when the object itself
        // was not sent.
        OrmDocument document = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "document");
        if (document != null) {
            result.setDocument(document);
        } else {
            result.setDocument(ConverterHelper.deserializeString(clientHelper, jsonObject, "documentType"),
                    OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "documentId")));
        }
        result.setStatus(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "status", OrmAssemblyStatus.class, null));
        return result;
    }

    @Override
    public JsonObject serialize(OrmAssemblyState model) {
        JsonObject result = super.serialize(model);
        // Author and slot go out as string ids taken from the linked models, not as nested
        // objects.
        result.addProperty("authorId", OrmHelper.extractStringId(model.getAuthor()));
        result.addProperty("slotId", OrmHelper.extractStringId(model.getSlot()));
        result.addProperty("documentType", model.getDocumentType());
        // The document id is sent as a string, with null given to StringHelper as its second
        // argument.
        result.addProperty("documentId", StringHelper.toString(model.getDocumentId(), null));
        // When no status is set, "statusId" is left out entirely rather than written as null.
        if (model.getStatus() != null) {
            result.addProperty("statusId", model.getStatus().getId());
        }
        return result;
    }
}
