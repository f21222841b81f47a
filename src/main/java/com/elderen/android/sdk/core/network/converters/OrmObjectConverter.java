/*
 * Adds the fields common to ORM objects on top of the id handling in OrmModelConverter: the
 * deleted and predefined flags, created and updated timestamps, predefined name and note. The
 * catalog and document converters build on it, so their models pass through both methods here
 * before their own fields are added.
 */
package com.elderen.android.sdk.core.network.converters;

import com.google.gson.JsonObject;
import com.elderen.android.sdk.core.models.core.OrmObject;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;

public abstract class OrmObjectConverter<T extends OrmObject> extends OrmModelConverter<T> {

    public OrmObjectConverter(final ClientHelper clientHelper, final Class<T> classToDeserialize) {
        super(clientHelper, classToDeserialize);
    }

    @Override
    public T deserialize(final JsonObject jsonObject) {
        final T modelObject = super.deserialize(jsonObject);
        final ClientHelper clientHelper = getClientHelper();

        // For both boolean flags, the helper receives the freshly created object's current value
        // along with the JSON key.
        modelObject.setDeleted(ConverterHelper.deserializeBoolean(clientHelper, jsonObject, "deleted", modelObject.isDeleted()));
        modelObject.setCreatedAt(ConverterHelper.deserializeDateTime(clientHelper, jsonObject, "createdAt"));
        modelObject.setUpdatedAt(ConverterHelper.deserializeDateTime(clientHelper, jsonObject, "updatedAt"));
        modelObject.setPredefined(ConverterHelper.deserializeBoolean(clientHelper, jsonObject, "predefined", modelObject.isPredefined()));
        modelObject.setPredefinedName(ConverterHelper.deserializeString(clientHelper, jsonObject, "predefinedName"));
        modelObject.setNote(ConverterHelper.deserializeString(clientHelper, jsonObject, "note"));

        return modelObject;
    }

    @Override
    public JsonObject serialize(T modelObject) {
        final JsonObject jsonObject = super.serialize(modelObject);

        jsonObject.addProperty("deleted", modelObject.isDeleted());

        // Null timestamps are left out entirely. A null predefinedName or note is written as a
        // JSON null by Gson's addProperty, so consumers see an absent key for the first case and a
        // null value for the second.
        if(modelObject.getCreatedAt() != null) {
            jsonObject.addProperty("createdAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(modelObject.getCreatedAt()));
        }

        if(modelObject.getUpdatedAt() != null) {
            jsonObject.addProperty("updatedAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(modelObject.getUpdatedAt()));
        }

        jsonObject.addProperty("predefined", modelObject.isPredefined());
        jsonObject.addProperty("predefinedName", modelObject.getPredefinedName());
        jsonObject.addProperty("note", modelObject.getNote());

        return jsonObject;
    }
}
