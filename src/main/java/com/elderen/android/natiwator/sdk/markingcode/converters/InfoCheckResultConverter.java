/*
 * Converts InfoCheckResult to and from a Gson JsonObject holding five boolean flags. deserialize
 * fills a fresh instance from createObject, setting a flag only when its key is present and not
 * JSON null. serialize always writes all five flags, so its output has the same keys however
 * sparse the input was.
 */
package com.elderen.android.natiwator.sdk.markingcode.converters;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.markingcode.models.validation.InfoCheckResult;
import com.elderen.android.sdk.core.network.converters.OrmModelConverter;

public class InfoCheckResultConverter extends OrmModelConverter<InfoCheckResult> {

    public InfoCheckResultConverter() {
        super(null, InfoCheckResult.class);
    }

    @Override
    public InfoCheckResult deserialize(final JsonObject jsonObject) {

        // A flag whose key is missing or JSON null keeps whatever value this fresh instance
        // already holds for it.
        final InfoCheckResult result = createObject(getClassToDeserialize());


        //description: 'ecrStandAloneFlag'
        final JsonElement ecrStandAloneFlagElement = jsonObject.get("ecrStandAloneFlag");
        // getAsBoolean on a non-boolean primitive falls back to Boolean.parseBoolean of its text,
        // so "TRUE" gives true while "yes" or the number 1 give false instead of an error.
        if (ecrStandAloneFlagElement != null && !ecrStandAloneFlagElement.isJsonNull()) {
            result.setEcrStandAloneFlag(ecrStandAloneFlagElement.getAsBoolean());
        }
        //description: end


        //description: 'imcCheckFlag'
        final JsonElement imcCheckFlagElement = jsonObject.get("imcCheckFlag");
        if (imcCheckFlagElement != null && !imcCheckFlagElement.isJsonNull()) {
            result.setImcCheckFlag(imcCheckFlagElement.getAsBoolean());
        }
        //description: end


        //description: 'imcCheckResult'
        final JsonElement imcCheckResultElement = jsonObject.get("imcCheckResult");
        if (imcCheckResultElement != null && !imcCheckResultElement.isJsonNull()) {
            result.setImcCheckResult(imcCheckResultElement.getAsBoolean());
        }
        //description: end


        //description: 'imcEstimatedStatusCorrect'
        final JsonElement imcEstimatedStatusCorrectElement = jsonObject.get("imcEstimatedStatusCorrect");
        if (imcEstimatedStatusCorrectElement != null && !imcEstimatedStatusCorrectElement.isJsonNull()) {
            result.setImcEstimatedStatusCorrect(imcEstimatedStatusCorrectElement.getAsBoolean());
        }
        //description: end


        //description: 'imcStatusInfo'
        final JsonElement imcStatusInfoElement = jsonObject.get("imcStatusInfo");
        if (imcStatusInfoElement != null && !imcStatusInfoElement.isJsonNull()) {
            result.setImcStatusInfo(imcStatusInfoElement.getAsBoolean());
        }
        //description: end


        return result;
    }

    @Override
    public JsonObject serialize(InfoCheckResult object) {

        // With no presence checks below, a key absent from JSON read by deserialize comes back out
        // carrying the value the fresh instance held, not left out.
        final JsonObject jsonObject = createObject(getClassToSerialize());


        //description: 'ecrStandAloneFlag'
        jsonObject.addProperty("ecrStandAloneFlag", object.isEcrStandAloneFlag());
        //description: end


        //description: 'imcCheckFlag'
        jsonObject.addProperty("imcCheckFlag", object.isImcCheckFlag());
        //description: end


        //description: 'imcCheckResult'
        jsonObject.addProperty("imcCheckResult", object.isImcCheckResult());
        //description: end


        //description: 'imcEstimatedStatusCorrect'
        jsonObject.addProperty("imcEstimatedStatusCorrect", object.isImcEstimatedStatusCorrect());
        //description: end


        //description: 'imcStatusInfo'
        jsonObject.addProperty("imcStatusInfo", object.isImcStatusInfo());
        //description: end


        return jsonObject;
    }
}
