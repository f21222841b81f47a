/*
 * Base converter for catalog models that adds sequence number, parent, element type, localized
 * names, priority and owner to the object-level JSON mapping. Deserialization reads each field
 * after OrmObjectConverter has created the model and filled the common fields. Serialization adds
 * the same fields, but writes parent and owner as ids rather than nested objects.
 */
package com.elderen.android.sdk.core.network.converters;

import com.google.gson.JsonObject;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;
import java.util.UUID;

public abstract class OrmCatalogConverter<T extends OrmCatalog> extends OrmObjectConverter<T> {

    public OrmCatalogConverter(final ClientHelper clientHelper, final Class<T> classToDeserialize) {
        super(clientHelper, classToDeserialize);
    }

    @Override
    public T deserialize(JsonObject jsonObject) {
        final T modelObject = super.deserialize(jsonObject);
        final ClientHelper clientHelper = getClientHelper();

        modelObject.setSequenceNumber(ConverterHelper.deserializeString(clientHelper, jsonObject, "sequenceNumber"));
        // The parent is deserialized as the same concrete class this converter builds, so a
        // catalog's parent has the catalog's own type.
        modelObject.setParent(ConverterHelper.deserializeModel(clientHelper, jsonObject, "parent", getClassToDeserialize()));
        modelObject.setElementType(OrmCatalog.ElementType.parse(ConverterHelper.deserializeInt(clientHelper, jsonObject, "elementType")));
        modelObject.setName(ConverterHelper.deserializeLocalizedString(jsonObject, "name"));
        modelObject.setDisplayName(ConverterHelper.deserializeLocalizedString(jsonObject, "displayName"));
        modelObject.setPriority(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "priority"));

        // A nested "owner" object takes precedence. Only when it is absent are the flat ownerType
        // and ownerId keys read, and setOwner then receives the type string and the parsed id.
        final OrmCatalog owner = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "owner");

        if(owner != null) {
            modelObject.setOwner(owner);
        }
        else {
            final String ownerType = ConverterHelper.deserializeString(clientHelper, jsonObject, "ownerType");
            final UUID ownerId = OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "ownerId"));
            modelObject.setOwner(ownerType, ownerId);
        }

        return modelObject;
    }

    @Override
    public JsonObject serialize(T modelObject) {
        final JsonObject jsonObject = super.serialize(modelObject);

        jsonObject.addProperty("sequenceNumber", modelObject.getSequenceNumber());

        // The parent and owner getters can throw SQLException. When one does, the stack trace is
        // printed and the remaining parent and owner keys are left out, but serialization
        // continues with the element type and the fields after it.
        try {
           final OrmCatalog parent = modelObject.getParent();

            if(parent != null) {
                jsonObject.addProperty("parentId", OrmHelper.extractStringId(parent));
            }

            jsonObject.addProperty("ownerType", modelObject.getOwnerType());
            jsonObject.addProperty("ownerId", StringHelper.toString(modelObject.getOwnerId()));
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        jsonObject.addProperty("elementType", modelObject.getElementType().getValue());

        ConverterHelper.serializeLocalizedString(jsonObject, "name", modelObject.getName());
        ConverterHelper.serializeLocalizedString(jsonObject, "displayName", modelObject.getDisplayName());

        // Priority is written through intValue(), so any fractional part is dropped; for example,
        // 2.7 is sent as 2.
        jsonObject.addProperty("priority", modelObject.getPriority().intValue());

        return jsonObject;
    }
}
