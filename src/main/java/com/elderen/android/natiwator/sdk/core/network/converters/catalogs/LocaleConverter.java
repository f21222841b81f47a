/*
 * Converts locale catalog entries between Gson JsonObject form and OrmLocale models, adding locale
 * fields on top of the base catalog converter. Each direction first delegates to the base class.
 * It then handles the enabled flag, language and currency only when the entry's element type is
 * ELEMENT, so other element types carry base fields alone.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLocale;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class LocaleConverter extends OrmCatalogConverter<OrmLocale> {

    /**
     * Passing OrmLocale.class tells the base converter which model type to build.
     */
    public LocaleConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmLocale.class);
    }

    @Override
    public OrmLocale deserialize(JsonObject json) {
        OrmLocale model = super.deserialize(json);
        ClientHelper clientHelper = getClientHelper();
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            // The helper receives the enabled value the model already holds after the base pass,
            // next to the key to read.
            model.setEnabled(ConverterHelper.deserializeBoolean(clientHelper, json, "enabled", model.isEnabled()));
            model.setLanguage(ConverterHelper.deserializeString(clientHelper, json, "language"));
            // Currency is read from a nested "currency" value, but serialize writes only its id
            // under "currencyId", so the two directions use different keys for it.
            model.setCurrency(ConverterHelper.deserializeModel(clientHelper, json, "currency", OrmCurrency.class));
        }
        return model;
    }

    @Override
    public JsonObject serialize(OrmLocale model) {
        JsonObject result = super.serialize(model);
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            result.addProperty("enabled", model.isEnabled());
            // Gson's addProperty stores a null language or currency id as JSON null, so both keys
            // are present for every ELEMENT entry.
            result.addProperty("language", model.getLanguage());
            result.addProperty("currencyId", OrmHelper.extractStringId(model.getCurrency()));
        }
        return result;
    }

}
