/*
 * Converts ImcParams to and from a Gson JsonObject for the network layer's OrmModelConverter.
 * deserialize starts from a fresh instance made by createObject and copies each of six keys only
 * when it is present and not JSON null, so missing keys leave that instance's defaults in place.
 * serialize writes the same six keys back, dropping null or empty values for four of the string
 * fields.
 */
package com.elderen.android.natiwator.sdk.markingcode.converters;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.markingcode.models.validation.ImcParams;
import com.elderen.android.sdk.core.network.converters.OrmModelConverter;

public class ImcParamsConverter extends OrmModelConverter<ImcParams> {

    public ImcParamsConverter() {
        super(null, ImcParams.class);
    }

    @Override
    public ImcParams deserialize(final JsonObject jsonObject) {

        final ImcParams result = createObject(getClassToDeserialize());


        //description: 'imc'
        final JsonElement imcElement = jsonObject.get("imc");
        // getAsString accepts any JSON primitive, so a numeric imc such as 123 is stored as the
        // text "123"; a nested object here makes Gson throw.
        if (imcElement != null && !imcElement.isJsonNull()) {
            result.setImc(imcElement.getAsString());
        }
        //description: end


        //description: 'imcModeProcessing'
        final JsonElement imcModeProcessingElement = jsonObject.get("imcModeProcessing");
        if (imcModeProcessingElement != null && !imcModeProcessingElement.isJsonNull()) {
            // getAsInt parses a numeric string, so "2" gives 2 and a JSON number 2.7 gives 2
            // through intValue, while a string like "2.7" or "abc" throws NumberFormatException
            // out of deserialize.
            result.setImcModeProcessing(imcModeProcessingElement.getAsInt());
        }
        //description: end


        //description: 'imcType'
        final JsonElement imcTypeElement = jsonObject.get("imcType");
        if (imcTypeElement != null && !imcTypeElement.isJsonNull()) {
            result.setImcType(imcTypeElement.getAsString());
        }
        //description: end


        //description: 'imcBarcode'
        final JsonElement imcBarcodeElement = jsonObject.get("imcBarcode");
        if (imcBarcodeElement != null && !imcBarcodeElement.isJsonNull()) {
            result.setImcBarcode(imcBarcodeElement.getAsString());
        }
        //description: end


        //description: 'itemEstimatedStatus'
        final JsonElement itemEstimatedStatusElement = jsonObject.get("itemEstimatedStatus");
        if (itemEstimatedStatusElement != null && !itemEstimatedStatusElement.isJsonNull()) {
            result.setItemEstimatedStatus(itemEstimatedStatusElement.getAsString());
        }
        //description: end


        //description: 'itemFractionalAmount'
        final JsonElement itemFractionalAmountElement = jsonObject.get("itemFractionalAmount");
        if (itemFractionalAmountElement != null && !itemFractionalAmountElement.isJsonNull()) {
            // The amount stays text, so a JSON number 0.5 is kept exactly as "0.5" with no
            // rounding.
            result.setItemFractionalAmount(itemFractionalAmountElement.getAsString());
        }
        //description: end


        return result;
    }

    @Override
    public JsonObject serialize(ImcParams object) {

        // imcModeProcessing and imcType are written with no null or empty check, so an empty
        // imcType is still sent as ""; the other four keys appear only when non-empty.
        final JsonObject jsonObject = createObject(getClassToSerialize());


        //description: 'imc'
        if (object.getImc() != null && !object.getImc().isEmpty()) {
            jsonObject.addProperty("imc", object.getImc());
        }
        //description: end


        //description: 'imcModeProcessing'
        jsonObject.addProperty("imcModeProcessing", object.getImcModeProcessing());
        //description: end


        //description: 'imcType'
        jsonObject.addProperty("imcType", object.getImcType());
        //description: end


        //description: 'imcBarcode'
        if (object.getImcBarcode() != null && !object.getImcBarcode().isEmpty()) {
            jsonObject.addProperty("imcBarcode", object.getImcBarcode());
        }
        //description: end


        //description: 'itemEstimatedStatus'
        if (object.getItemEstimatedStatus() != null && !object.getItemEstimatedStatus().isEmpty()) {
            jsonObject.addProperty("itemEstimatedStatus", object.getItemEstimatedStatus());
        }
        //description: end


        //description: 'itemFractionalAmount'
        if (object.getItemFractionalAmount() != null && !object.getItemFractionalAmount().isEmpty()) {
            jsonObject.addProperty("itemFractionalAmount", object.getItemFractionalAmount());
        }
        //description: end


        return jsonObject;
    }
}
