/*
 * Base converter for document rows that adds a line number and a binding key to the owner handling
 * of OrmObjectItemConverter. Deserialization takes the owning document, so rows whose JSON carries
 * no owner keys can still be attached to it.
 */
package com.elderen.android.sdk.core.network.converters;

import com.google.gson.JsonObject;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

public abstract class OrmDocumentItemConverter<K extends OrmDocument, T extends OrmDocumentItem> extends OrmObjectItemConverter<K, T> {

    public OrmDocumentItemConverter(final ClientHelper clientHelper, final Class<T> classToDeserialize) {
        super(clientHelper, classToDeserialize);
    }

    @Override
    public T deserialize(K owner, JsonObject jsonObject) {
        final T modelObject = super.deserialize(owner, jsonObject);
        final ClientHelper clientHelper = getClientHelper();

        modelObject.setLineNumber(ConverterHelper.deserializeLong(clientHelper, jsonObject, "lineNumber"));
        // The binding key travels as a string and is parsed into a UUID here. serialize converts
        // it back with StringHelper.toString, passing null as the fallback argument.
        modelObject.setBindingKey(OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "bindingKey")));

        return modelObject;
    }

    @Override
    public JsonObject serialize(T modelObject) {
        final JsonObject jsonObject = super.serialize(modelObject);

        jsonObject.addProperty("lineNumber", modelObject.getLineNumber());
        jsonObject.addProperty("bindingKey", StringHelper.toString(modelObject.getBindingKey(), null));

        return jsonObject;
    }
}
