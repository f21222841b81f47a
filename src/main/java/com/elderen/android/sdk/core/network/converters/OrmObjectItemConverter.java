/*
 * Base converter for items that belong to an owning object. The one-argument deserialize methods
 * are final and only delegate, so subclasses put their logic in the owner-aware overloads. Those
 * overloads take the parent K and fall back to it when the JSON names no owner. Serialization
 * writes the owner as a type string and an id.
 */
package com.elderen.android.sdk.core.network.converters;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.sdk.core.models.core.OrmObject;
import com.elderen.android.sdk.core.models.core.OrmObjectItem;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.util.List;
import java.util.UUID;

public abstract class OrmObjectItemConverter<K extends OrmObject, T extends OrmObjectItem> extends OrmModelConverter<T> {
    public OrmObjectItemConverter(ClientHelper clientHelper, final Class<T> classToDeserialize) {
        super(clientHelper, classToDeserialize);
    }

    /**
     * Declared final so subclasses cannot override the ownerless path. The model it returns has
     * only its id and sync state set, and no owner.
     */
    @Override
    public final T deserialize(final JsonObject jsonObject) {
        return super.deserialize(jsonObject);
    }

    @Override
    public final List<T> deserialize(final JsonArray jsonArray) {
        return super.deserialize(jsonArray);
    }

    /**
     * Unlike the inherited array version, this loop has no null or empty check, so jsonArray must
     * be non-null. Each element goes through the owner-aware deserialize, which subclasses may
     * override.
     */
    public List<T> deserialize(final K owner, final JsonArray jsonArray) {
        final List<T> modelList = new OrmCollection<T>();

        for(JsonElement elem : jsonArray)
            modelList.add(deserialize(owner, elem.getAsJsonObject()));

        return modelList;
    }

    public T deserialize(final K owner, final JsonObject jsonObject) {
        // Calls OrmModelConverter's version directly, which creates the model with its id and
        // VERIFIED state before the owner is resolved.
        final T modelObject = super.deserialize(jsonObject);
        final ClientHelper clientHelper = getClientHelper();

        final OrmObject ownerObject = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "owner");

        if (ownerObject != null) {
            modelObject.setOwner(ownerObject);
        }
        else {
            final String ownerType = ConverterHelper.deserializeString(clientHelper, jsonObject, "ownerType");
            final UUID ownerId = OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "ownerId"));

            // The owner is taken first from a nested "owner" object, then from ownerType plus
            // ownerId when both are present, and otherwise from the owner passed in. For example,
            // JSON with ownerType set but no ownerId still attaches the item to the caller's
            // owner.
            if (ownerType == null || ownerId == null)
                modelObject.setOwner(owner);
            else
                modelObject.setOwner(ownerType, ownerId);
        }

        return modelObject;
    }

    @Override
    public JsonObject serialize(final T modelObject) {
        final JsonObject jsonObject = super.serialize(modelObject);

        jsonObject.addProperty("ownerType", modelObject.getOwnerType());
        jsonObject.addProperty("ownerId", StringHelper.toString(modelObject.getOwnerId()));

        return jsonObject;
    }
}
