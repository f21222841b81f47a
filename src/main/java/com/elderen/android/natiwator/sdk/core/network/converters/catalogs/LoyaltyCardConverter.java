/*
 * Converts loyalty card catalog entries between JsonObject and OrmLoyaltyCard, extending the base
 * catalog conversion with card number, partner and status. These fields are handled only for
 * entries whose element type is ELEMENT. The partner is read as a nested "partner" value but
 * written back as an id under "partnerId". The status enum is read from "status" and written as
 * its id under "statusId".
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmLoyaltyCardStatus;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class LoyaltyCardConverter extends OrmCatalogConverter<OrmLoyaltyCard> {

    public LoyaltyCardConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmLoyaltyCard.class);
    }

    @Override
    public OrmLoyaltyCard deserialize(JsonObject json) {
        OrmLoyaltyCard model = super.deserialize(json);
        ClientHelper clientHelper = getClientHelper();
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            // Reading happens after the base pass, so the base fields are already set when these
            // card fields are added.
            model.setCardNumber(ConverterHelper.deserializeString(clientHelper, json, "cardNumber"));
            model.setPartner(ConverterHelper.deserializeModel(clientHelper, json, "partner", OrmPartner.class));
            model.setStatus(ConverterHelper.deserializeEnumeration(clientHelper, json, "status", OrmLoyaltyCardStatus.class, null));
        }
        return model;
    }

    @Override
    public JsonObject serialize(OrmLoyaltyCard model) {
        JsonObject result = super.serialize(model);
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            // A null card number or partner id is written by Gson as JSON null, so these two keys
            // always appear for ELEMENT entries.
            result.addProperty("cardNumber", model.getCardNumber());
            result.addProperty("partnerId", OrmHelper.extractStringId(model.getPartner()));
            // The guard keeps getId() from being called on a null status; in that case "statusId"
            // is left out entirely rather than written as null.
            if (model.getStatus() != null)
                result.addProperty("statusId", model.getStatus().getId());
        }
        return result;
    }

}
