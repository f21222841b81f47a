/*
 * Converts cash register shift documents between JSON and OrmCashRegisterShift, extending the
 * shared document conversion. Unlike the catalog converters, it has no element-type check, so
 * every shift gets its fields. It reads nested organization and cash register objects. It writes
 * them back only as organizationId and cashRegisterId, and sends status as statusId.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.documents;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterShiftStatus;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmDocumentConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;

public class CashRegisterShiftConverter extends OrmDocumentConverter<OrmCashRegisterShift> {
    public CashRegisterShiftConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmCashRegisterShift.class);
    }

    @Override
    public OrmCashRegisterShift deserialize(JsonObject source) {
        OrmCashRegisterShift model = super.deserialize(source);
        ClientHelper clientHelper = getClientHelper();
        // The organization arrives as a nested object and is built into an OrmOrganization model.
        model.setOrganization(ConverterHelper.deserializeModel(clientHelper, source, "organization", OrmOrganization.class));
        // startedAt and closedAt are parsed as date-time values, and serialize prints them back
        // with the shared JSON date-time formatter.
        model.setStartedAt(ConverterHelper.deserializeDateTime(clientHelper, source, "startedAt"));
        model.setClosedAt(ConverterHelper.deserializeDateTime(clientHelper, source, "closedAt"));
        // A null default leaves the status null when it is absent or unmatched, which makes
        // serialize omit statusId.
        model.setStatus(ConverterHelper.deserializeEnumeration(clientHelper, source, "status", OrmCashRegisterShiftStatus.class, null));
        model.setCashRegister(ConverterHelper.deserializeModel(clientHelper, source, "cashRegister", OrmCashRegister.class));
        return model;
    }

    @Override
    public JsonObject serialize(OrmCashRegisterShift model) {
        JsonObject target = super.serialize(model);
        // Only the organization's string id is written, never the nested object that deserialize
        // reads.
        target.addProperty("organizationId", OrmHelper.extractStringId(model.getOrganization()));
        // Each timestamp is written only when set, so an open shift with no closedAt sends no
        // closedAt key.
        if (model.getStartedAt() != null) {
            target.addProperty("startedAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getStartedAt()));
        }
        if (model.getClosedAt() != null) {
            target.addProperty("closedAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getClosedAt()));
        }
        // The status goes out as its id under statusId.
        if (model.getStatus() != null) {
            target.addProperty("statusId", model.getStatus().getId());
        }
        // Like the organization, the cash register is written as its string id alone.
        target.addProperty("cashRegisterId", OrmHelper.extractStringId(model.getCashRegister()));
        return target;
    }
}
