/*
 * Converts numerator sequence records between Gson JSON objects and OrmNumeratorSequence models,
 * adding the numerator, model name and sequence value to the register fields handled by
 * OrmRegisterConverter. Both directions call the superclass first, so id, period and owner are
 * filled before these three fields.
 */
package com.elderen.android.sdk.core.network.converters;

import com.google.gson.JsonObject;
import com.elderen.android.sdk.core.models.core.OrmNumerator;
import com.elderen.android.sdk.core.models.core.OrmNumeratorSequence;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class NumeratorSequenceConverter extends OrmRegisterConverter<OrmNumeratorSequence> {

    public NumeratorSequenceConverter(final ClientHelper clientHelper) {
        super(clientHelper, OrmNumeratorSequence.class);
    }

    @Override
    public OrmNumeratorSequence deserialize(JsonObject jsonObject) {
        final OrmNumeratorSequence modelObject = super.deserialize(jsonObject);
        final ClientHelper clientHelper = getClientHelper();

        // The numerator is read as a nested object under "numerator", but serialize writes only
        // its id under "numeratorId", so the two directions use different keys.
        modelObject.setNumerator(ConverterHelper.deserializeModel(clientHelper, jsonObject, "numerator", OrmNumerator.class));
        modelObject.setModel(ConverterHelper.deserializeString(clientHelper, jsonObject, "model"));
        modelObject.setSequenceValue(ConverterHelper.deserializeLong(clientHelper, jsonObject, "sequenceValue"));

        return modelObject;
    }

    @Override
    public JsonObject serialize(final OrmNumeratorSequence modelObject) {
        final JsonObject jsonObject = super.serialize(modelObject);

        jsonObject.addProperty("numeratorId", OrmHelper.extractStringId(modelObject.getNumerator()));
        jsonObject.addProperty("model", modelObject.getModel());
        jsonObject.addProperty("sequenceValue", modelObject.getSequenceValue());

        return jsonObject;
    }
}
