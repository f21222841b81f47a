/*
 * Converts fiscal-operation register records, which tie a base document and an operation object to
 * fiscal receipt data, to and from JSON. Both the base document and the operation object are read
 * polymorphically, falling back to a type-plus-id pair when no nested object is present. Refund
 * checks use a type name that differs on each side: outgoing base checks whose type is a refund
 * are labelled "OrmCheckRefund", and incoming "OrmCheckRefund" is turned back into "OrmCheck". The
 * remaining fiscal fields are read through ConverterHelper and written as plain JSON values.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.registers;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmFiscalOperation;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmRegisterConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;

public class FiscalOperationConverter extends OrmRegisterConverter<OrmFiscalOperation> {
    public FiscalOperationConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmFiscalOperation.class);
    }

    @Override
    public OrmFiscalOperation deserialize(JsonObject jsonObject) {
        OrmFiscalOperation result = super.deserialize(jsonObject);
        ClientHelper clientHelper = getClientHelper();
        // A nested "documentBase" object is used when present; otherwise the base is linked
        // through "documentBaseType" and "documentBaseId".
        OrmDocument documentBase = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "documentBase");
        if (documentBase != null) {
            result.setDocumentBase(documentBase);
        } else {
            String documentBaseType = ConverterHelper.deserializeString(clientHelper, jsonObject, "documentBaseType");
            // refund checks are stored locally as plain checks
            if ("OrmCheckRefund".equals(documentBaseType)) {
                documentBaseType = "OrmCheck";
            }
            // The id comes from a separate string key and is parsed by OrmHelper. With the mapping
            // above, a payload of type "OrmCheckRefund" and some id is stored as an "OrmCheck"
            // with that id.
            result.setDocumentBase(documentBaseType, OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "documentBaseId")));
        }

        // The operation object is resolved in the same order as the base document: nested object
        // first, then the "operationObjectType" and "operationObjectId" pair. Unlike the base
        // document, no type names are remapped here.
        OrmCatalog operationObject = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "operationObject");
        if (operationObject != null) {
            result.setOperationObject(operationObject);
        } else {
            result.setOperationObject(ConverterHelper.deserializeString(clientHelper, jsonObject, "operationObjectType"),
                    OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "operationObjectId")));
        }
        // The record id is read as a UUID and written back below as its string form.
        result.setRecordId(ConverterHelper.deserializeUUID(clientHelper, jsonObject, "recordId"));
        result.setOrganization(ConverterHelper.deserializeModel(clientHelper, jsonObject, "organization", OrmOrganization.class));
        // The taxation type is read as an enumeration value, with null passed as the last
        // argument.
        result.setTaxationType(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "taxationType", OrmTaxationType.class, null));
        result.setFiscalDocumentNumber(ConverterHelper.deserializeLong(clientHelper, jsonObject, "fiscalDocumentNumber"));
        result.setFiscalDocumentSign(ConverterHelper.deserializeString(clientHelper, jsonObject, "fiscalDocumentSign"));
        // The date-time is parsed by the helper; on output it is formatted with
        // StaticHelper.JSON_DATE_TIME_FORMATTER, so both sides use the helper's JSON date format.
        result.setFiscalDocumentDateTime(ConverterHelper.deserializeDateTime(clientHelper, jsonObject, "fiscalDocumentDateTime"));
        result.setFiscalReceiptNumber(ConverterHelper.deserializeLong(clientHelper, jsonObject, "fiscalReceiptNumber"));
        result.setShiftNumber(ConverterHelper.deserializeLong(clientHelper, jsonObject, "shiftNumber"));
        result.setFnNumber(ConverterHelper.deserializeString(clientHelper, jsonObject, "fnNumber"));
        result.setRegistrationNumber(ConverterHelper.deserializeString(clientHelper, jsonObject, "registrationNumber"));
        result.setFnsUrl(ConverterHelper.deserializeString(clientHelper, jsonObject, "fnsUrl"));
        result.setTotal(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "total"));
        return result;
    }

    @Override
    public JsonObject serialize(OrmFiscalOperation model) {
        JsonObject result = super.serialize(model);
        // The stored type is written first and may be overwritten by the refund check below,
        // because adding a property under an existing key replaces its value in a Gson JsonObject.
        result.addProperty("documentBaseType", model.getDocumentBaseType());
        result.addProperty("documentBaseId", StringHelper.toString(model.getDocumentBaseId(), null));
        // Mirrors the mapping in deserialize. A base check of type IncomeRefund or OutcomeRefund
        // is sent as "OrmCheckRefund", and reading it back maps it to "OrmCheck" again. The
        // check's type must be set, since equals() is called on it. If loading the base document
        // throws SQLException, it is rethrown unchecked, so the record is not sent with the type written above.
        try {
            OrmDocument document = model.getDocumentBase();
            if (document instanceof OrmCheck) {
                OrmCheck check = (OrmCheck)document;
                if (check.getType().equals(OrmCheckType.IncomeRefund) || check.getType().equals(OrmCheckType.OutcomeRefund)) {
                    result.addProperty("documentBaseType", "OrmCheckRefund");
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        // The UUID record id is written as a string, with null given to StringHelper as its second
        // argument.
        result.addProperty("recordId", StringHelper.toString(model.getRecordId(), null));
        result.addProperty("organizationId", OrmHelper.extractStringId(model.getOrganization()));
        // "taxationTypeId" is left out when no taxation type is set.
        if (model.getTaxationType() != null) {
            result.addProperty("taxationTypeId", model.getTaxationType().getId());
        }
        result.addProperty("operationObjectType", model.getOperationObjectType());
        result.addProperty("operationObjectId", StringHelper.toString(model.getOperationObjectId(), null));
        // Gson writes a null number or string passed to addProperty as JSON null, so these keys
        // are always present even when their values are empty.
        result.addProperty("fiscalDocumentNumber", model.getFiscalDocumentNumber());
        result.addProperty("fiscalDocumentSign", model.getFiscalDocumentSign());
        // A missing date-time is sent as an explicit null instead of being formatted.
        result.addProperty("fiscalDocumentDateTime", model.getFiscalDocumentDateTime() != null ? StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getFiscalDocumentDateTime()) : null);
        result.addProperty("fiscalReceiptNumber", model.getFiscalReceiptNumber());
        result.addProperty("shiftNumber", model.getShiftNumber());
        result.addProperty("fnNumber", model.getFnNumber());
        result.addProperty("registrationNumber", model.getRegistrationNumber());
        result.addProperty("fnsUrl", model.getFnsUrl());
        // The total must be non-null when serializing, because doubleValue() is called on it; it
        // is sent as a double.
        result.addProperty("total", Double.valueOf(model.getTotal().doubleValue()));
        return result;
    }
}
