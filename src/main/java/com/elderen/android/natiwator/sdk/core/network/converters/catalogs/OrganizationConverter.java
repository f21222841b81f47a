/*
 * Converts organization catalog entries between JsonObject and OrmOrganization on top of the base
 * catalog converter. For ELEMENT entries it handles two string fields, itn and iec, and two VAT
 * flags, useVat and amountIncludeVat. Unlike the reference-carrying converters here, every field
 * is read and written under the same key, so the JSON shape is symmetric.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class OrganizationConverter extends OrmCatalogConverter<OrmOrganization> {

    public OrganizationConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmOrganization.class);
    }

    @Override
    public OrmOrganization deserialize(JsonObject json) {
        OrmOrganization model = super.deserialize(json);
        ClientHelper clientHelper = getClientHelper();
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            model.setItn(ConverterHelper.deserializeString(clientHelper, json, "itn"));
            model.setIec(ConverterHelper.deserializeString(clientHelper, json, "iec"));
            // Each flag read is given the value the model already holds after the base pass, next
            // to the key.
            model.setUseVat(ConverterHelper.deserializeBoolean(clientHelper, json, "useVat", model.isUseVat()));
            model.setAmountIncludeVat(ConverterHelper.deserializeBoolean(clientHelper, json, "amountIncludeVat", model.isAmountIncludeVat()));
        }
        return model;
    }

    @Override
    public JsonObject serialize(OrmOrganization model) {
        JsonObject result = super.serialize(model);
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            // Null strings are written as JSON null by Gson's addProperty, so all four keys appear
            // on every serialized ELEMENT entry.
            result.addProperty("itn", model.getItn());
            result.addProperty("iec", model.getIec());
            result.addProperty("useVat", model.isUseVat());
            result.addProperty("amountIncludeVat", model.isAmountIncludeVat());
        }
        return result;
    }

}
