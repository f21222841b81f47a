/*
 * Base converter for document models that adds posting period, posted flag and time, sequence
 * number, owner and responsible party to the fields OrmObjectConverter maps. Owner and responsible
 * are each resolved from a nested polymorphic object when one is present, and otherwise from a
 * type string plus an id. Serialization writes flat ids and timestamps formatted with the shared
 * JSON date-time formatter.
 */
package com.elderen.android.sdk.core.network.converters;

import com.google.gson.JsonObject;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

public abstract class OrmDocumentConverter<T extends OrmDocument> extends OrmObjectConverter<T> {

    public OrmDocumentConverter(final ClientHelper clientHelper, final Class<T> classToDeserialize){
        super(clientHelper, classToDeserialize);
    }

    @Override
    public T deserialize(JsonObject jsonObject) {
        final T modelObject = super.deserialize(jsonObject);
        final ClientHelper clientHelper = getClientHelper();

        modelObject.setPeriodAt(ConverterHelper.deserializeDateTime(clientHelper, jsonObject, "periodAt"));
        modelObject.setPosted(ConverterHelper.deserializeBoolean(clientHelper, jsonObject, "posted", modelObject.isPosted()));
        modelObject.setPostedAt(ConverterHelper.deserializeDateTime(clientHelper,jsonObject, "postedAt"));
        modelObject.setSequenceNumber(ConverterHelper.deserializeString(clientHelper, jsonObject, "sequenceNumber"));

        // A nested "owner" object takes precedence over the flat ownerType and ownerId keys.
        final OrmDocument owner = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "owner");

        if(owner != null) {
            modelObject.setOwner(owner);
        }
        else {
            modelObject.setOwner(ConverterHelper.deserializeString(clientHelper, jsonObject, "ownerType"), OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "ownerId")));
        }

        final OrmCatalog responsible = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "responsible");

        if(responsible != null) {
            modelObject.setResponsible(responsible);
        }
        else {
            // When there is no nested "responsible" object and "responsibleType" is missing, the
            // type falls back to "OrmEmployee". A JSON object with only "responsibleId" is
            // therefore bound to an employee.
            String responsibleType = ConverterHelper.deserializeString(clientHelper, jsonObject, "responsibleType");

            if(responsibleType == null) {
                responsibleType = "OrmEmployee";
            }

            modelObject.setResponsible(responsibleType, OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "responsibleId")));
        }

        return modelObject;
    }

    @Override
    public JsonObject serialize(T modelObject) {
        final JsonObject jsonObject = super.serialize(modelObject);

        // periodAt is printed without a null check, unlike postedAt below, so a document must
        // carry a period before it is serialized.
        jsonObject.addProperty("periodAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(modelObject.getPeriodAt()));
        jsonObject.addProperty("posted", modelObject.isPosted());
        // A missing postedAt becomes a JSON null here, because Gson's addProperty stores a null
        // string as JsonNull.
        jsonObject.addProperty("postedAt", modelObject.getPostedAt() != null ? StaticHelper.JSON_DATE_TIME_FORMATTER.print(modelObject.getPostedAt()) : null);
        jsonObject.addProperty("sequenceNumber", modelObject.getSequenceNumber());

        jsonObject.addProperty("ownerType", modelObject.getOwnerType());
        jsonObject.addProperty("ownerId", StringHelper.toString(modelObject.getOwnerId(), null));

        // Only the responsible id is written and no responsibleType key is sent. When this JSON is
        // read back, the type therefore resolves to "OrmEmployee".
        jsonObject.addProperty("responsibleId", StringHelper.toString(modelObject.getResponsibleId(), null));

        return jsonObject;
    }
}
