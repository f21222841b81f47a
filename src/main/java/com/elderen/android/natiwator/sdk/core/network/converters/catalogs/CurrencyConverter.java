/*
 * Maps currency catalog records between JSON and OrmCurrency by adding the digital and character
 * codes to the fields the base catalog converter already handles. Both directions touch these
 * codes only for records whose element type is ELEMENT, so other element types carry just the base
 * fields.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class CurrencyConverter extends OrmCatalogConverter<OrmCurrency> {

    public CurrencyConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmCurrency.class);
    }

    @Override
    public OrmCurrency deserialize(JsonObject jsonData) {
        // The base converter runs first so that the element type is filled in before the check
        // below reads it.
        OrmCurrency model = super.deserialize(jsonData);
        ClientHelper clientHelper = getClientHelper();

        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            model.setDigitalCode(
                    ConverterHelper.deserializeString(clientHelper, jsonData, "digitalCode")
            );
            model.setCharacterCode(
                    ConverterHelper.deserializeString(clientHelper, jsonData, "characterCode")
            );
        }

        return model;
    }

    @Override
    public JsonObject serialize(OrmCurrency model) {
        JsonObject jsonData = super.serialize(model);

        // This is the same gate as in deserialize, so a non-ELEMENT record never gets digitalCode
        // or characterCode keys.
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            jsonData.addProperty("digitalCode", model.getDigitalCode());
            jsonData.addProperty("characterCode", model.getCharacterCode());
        }

        return jsonData;
    }
}
