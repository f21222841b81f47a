/*
 * Converts loyalty policy catalog entries between JsonObject and OrmLoyaltyPolicy by extending the
 * base catalog conversion. For ELEMENT entries it links a policy to a loyalty program and a
 * loyalty card kind. Deserialize reads both links as nested "loyaltyProgram" and "loyaltyCardKind"
 * values. Serialize writes only their ids, under "loyaltyProgramId" and "loyaltyCardKindId".
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCardKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyPolicy;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class LoyaltyPolicyConverter extends OrmCatalogConverter<OrmLoyaltyPolicy> {

    public LoyaltyPolicyConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmLoyaltyPolicy.class);
    }

    @Override
    public OrmLoyaltyPolicy deserialize(JsonObject json) {
        OrmLoyaltyPolicy model = super.deserialize(json);
        ClientHelper clientHelper = getClientHelper();
        // Entries of any other element type keep only what the base converter filled in.
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            model.setLoyaltyProgram(ConverterHelper.deserializeModel(clientHelper, json, "loyaltyProgram", OrmLoyaltyProgram.class));
            model.setLoyaltyCardKind(ConverterHelper.deserializeModel(clientHelper, json, "loyaltyCardKind", OrmLoyaltyCardKind.class));
        }
        return model;
    }

    @Override
    public JsonObject serialize(OrmLoyaltyPolicy model) {
        JsonObject result = super.serialize(model);
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            // A missing reference is not skipped: if extractStringId yields null, Gson's
            // addProperty stores JSON null, so both id keys are always present for ELEMENT
            // entries.
            result.addProperty("loyaltyProgramId", OrmHelper.extractStringId(model.getLoyaltyProgram()));
            result.addProperty("loyaltyCardKindId", OrmHelper.extractStringId(model.getLoyaltyCardKind()));
        }
        return result;
    }

}
