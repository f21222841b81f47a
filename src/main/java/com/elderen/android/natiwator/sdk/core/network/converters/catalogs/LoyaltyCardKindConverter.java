/*
 * Converts loyalty card kind catalog entries between JsonObject and OrmLoyaltyCardKind on top of
 * the base catalog converter. For ELEMENT entries only, it adds the owning organization, loyalty
 * program, status, a validity window (startedAt, expiredAt) and a personalized flag. Deserialize
 * reads references as nested values under their own names. Serialize writes only their ids under
 * "organizationId" and "loyaltyProgramId". Dates go out as text from the shared JSON date-time
 * formatter, and the status goes out as its id.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCardKind;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmLoyaltyCardKindStatus;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;

public class LoyaltyCardKindConverter extends OrmCatalogConverter<OrmLoyaltyCardKind> {

    public LoyaltyCardKindConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmLoyaltyCardKind.class);
    }

    @Override
    public OrmLoyaltyCardKind deserialize(JsonObject json) {
        OrmLoyaltyCardKind model = super.deserialize(json);
        ClientHelper clientHelper = getClientHelper();
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            // Both references come from nested JSON values, each mapped by the helper to its own
            // model class.
            model.setOrganization(ConverterHelper.deserializeModel(clientHelper, json, "organization", OrmOrganization.class));
            model.setLoyaltyProgram(ConverterHelper.deserializeModel(clientHelper, json, "loyaltyProgram", OrmLoyaltyProgram.class));
            model.setStatus(ConverterHelper.deserializeEnumeration(clientHelper, json, "status", OrmLoyaltyCardKindStatus.class, null));
            model.setStartedAt(ConverterHelper.deserializeDateTime(clientHelper, json, "startedAt"));
            model.setExpiredAt(ConverterHelper.deserializeDateTime(clientHelper, json, "expiredAt"));
            // The helper is given the personalized value the model holds after the base pass,
            // alongside the key.
            model.setPersonalized(ConverterHelper.deserializeBoolean(clientHelper, json, "personalized", model.isPersonalized()));
        }
        return model;
    }

    @Override
    public JsonObject serialize(OrmLoyaltyCardKind model) {
        JsonObject result = super.serialize(model);
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            result.addProperty("organizationId", OrmHelper.extractStringId(model.getOrganization()));
            result.addProperty("loyaltyProgramId", OrmHelper.extractStringId(model.getLoyaltyProgram()));
            // Status and both dates are optional on output: when null their keys are skipped,
            // because getId() or print would otherwise be called on null.
            if (model.getStatus() != null)
                result.addProperty("statusId", model.getStatus().getId());
            if (model.getStartedAt() != null)
                result.addProperty("startedAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getStartedAt()));
            if (model.getExpiredAt() != null)
                result.addProperty("expiredAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getExpiredAt()));
            // The flag is a primitive read from the model, so "personalized" is written for every
            // ELEMENT entry.
            result.addProperty("personalized", model.isPersonalized());
        }
        return result;
    }

}
