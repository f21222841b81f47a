/*
 * Root of the ORM converter chain. On input it creates the model instance, copies the "id" key and
 * marks the result VERIFIED; on output it writes the model id. Subclasses call super first in both
 * directions and then add their own fields. The list overloads loop over the single-object
 * methods, so subclass overrides apply to every element.
 */
package com.elderen.android.sdk.core.network.converters;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

import java.util.List;

public abstract class OrmModelConverter<T extends OrmModel> extends JsonObjectConverter<T> {

    public OrmModelConverter(final ClientHelper clientHelper, final Class<T> classToDeserialize) {
        super(clientHelper, classToDeserialize);
    }

    @Override
    public JsonObject serialize(final T modelObject) {
        final JsonObject jsonObject = super.serialize(modelObject);

        jsonObject.addProperty("id", OrmHelper.extractStringId(modelObject));

        return jsonObject;
    }

    /**
     * A null or empty list gives an empty JsonArray, not null.
     */
    public JsonArray serialize(final List<T> modelList) {
        final JsonArray jsonArray = new JsonArray();

        if(modelList != null && !modelList.isEmpty()) {
            for (T model : modelList) {
                jsonArray.add(serialize(model));
            }
        }

        return jsonArray;
    }

    @Override
    public T deserialize(final JsonObject jsonObject) {
        final T modelObject = createObject(getClassToDeserialize());
        final JsonElement idElement = extract(jsonObject, "id");

        // A missing or JSON-null id leaves the id as createObject set it.
        if(idElement != null && !idElement.isJsonNull()) {
            modelObject.setId(idElement.getAsString());
        }

        modelObject.setSyncState(OrmModel.SyncState.VERIFIED);

        return modelObject;
    }

    public List<T> deserialize(final JsonArray jsonArray) {
        final List<T> modelList = new OrmCollection<T>();

        // Null or empty input yields an empty OrmCollection. Every element must be a JSON object,
        // because Gson's getAsJsonObject throws IllegalStateException for anything else, such as a
        // bare string.
        if(jsonArray != null && !jsonArray.isEmpty()) {
            for(JsonElement elem : jsonArray) {
                modelList.add(deserialize(elem.getAsJsonObject()));
            }
        }

        return modelList;
    }
}
