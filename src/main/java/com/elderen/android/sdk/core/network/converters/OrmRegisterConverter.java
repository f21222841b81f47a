/*
 * Base converter for register records, which carry a raw id, a period and an owner but none of the
 * object fields. Both directions bypass OrmModelConverter's logic: deserialize creates the model
 * itself and serialize starts from a fresh JSON object. The id is therefore handled here as a raw
 * string.
 */
package com.elderen.android.sdk.core.network.converters;

import com.google.gson.JsonObject;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmObject;
import com.elderen.android.sdk.core.models.core.OrmRegister;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import org.joda.time.DateTime;

public abstract class OrmRegisterConverter<T extends OrmRegister> extends OrmModelConverter<T> {

    public OrmRegisterConverter(final ClientHelper clientHelper, final Class<T> classToDeserialize) {
        super(clientHelper, classToDeserialize);
    }

    @Override
    public T deserialize(final JsonObject jsonObject) {
        final T modelObject = createObject(getClassToDeserialize());
        final ClientHelper clientHelper = getClientHelper();

        // The id is stored through setRawId as the raw string, including null when the key is
        // absent, instead of through the parent's setId path.
        modelObject.setRawId(ConverterHelper.deserializeString(clientHelper, jsonObject, "id"));
        modelObject.setPeriod(ConverterHelper.deserializeDateTime(clientHelper, jsonObject, "period"));

        final OrmObject ownerObject = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "owner");

        if(ownerObject != null) {
            modelObject.setOwner(ownerObject);
        }
        else {
            modelObject.setOwner(ConverterHelper.deserializeString(clientHelper, jsonObject, "ownerType"), OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "ownerId")));
        }

        // Set here because OrmModelConverter.deserialize, which would otherwise mark the model
        // VERIFIED, is not called.
        modelObject.setSyncState(OrmModel.SyncState.VERIFIED);

        return modelObject;
    }

    @Override
    public JsonObject serialize(final T modelObject) {
        // Starts from createObject(getClassToSerialize()) rather than super.serialize, so the
        // parent's "id" from extractStringId is never written. Only a non-empty rawId goes out.
        final JsonObject jsonObject = createObject(getClassToSerialize());

        final String rawId = modelObject.getRawId();

        if(rawId != null && !rawId.isEmpty()) {
            jsonObject.addProperty("id", rawId);
        }

        final DateTime period = modelObject.getPeriod();

        if(period != null) {
            jsonObject.addProperty("period", StaticHelper.JSON_DATE_TIME_FORMATTER.print(period));
        }

        // The owner keys are written only as a pair. A null or empty type, or a null id, leaves
        // out both.
        if(modelObject.getOwnerType() != null && !modelObject.getOwnerType().isEmpty() && modelObject.getOwnerId() != null) {
            jsonObject.addProperty("ownerType", modelObject.getOwnerType());
            jsonObject.addProperty("ownerId", StringHelper.toString(modelObject.getOwnerId()));
        }

        return jsonObject;
    }
}
