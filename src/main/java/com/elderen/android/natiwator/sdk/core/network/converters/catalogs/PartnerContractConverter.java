/*
 * Converts partner contract catalog entries between JsonObject and OrmPartnerContract on top of
 * the base catalog converter. For ELEMENT entries it handles several kinds of field, each through
 * its own rule. Five references (organization, partner, price type, currency and another contract)
 * are read as nested values and written as ids under "<name>Id" keys. Three enumerations (status,
 * type, accounting method) are read by name and written as ids under "<name>Id". Three dates are
 * printed with the shared JSON formatter. The limits and control flags come last. Other element
 * types pass through with base fields only.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPartnerContractStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPartnerContractType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPartnerSettlementAccountingMethod;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;

public class PartnerContractConverter extends OrmCatalogConverter<OrmPartnerContract> {

    public PartnerContractConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmPartnerContract.class);
    }

    @Override
    public OrmPartnerContract deserialize(JsonObject json) {
        OrmPartnerContract model = super.deserialize(json);
        ClientHelper clientHelper = getClientHelper();
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            model.setOrganization(ConverterHelper.deserializeModel(clientHelper, json, "organization", OrmOrganization.class));
            model.setPartner(ConverterHelper.deserializeModel(clientHelper, json, "partner", OrmPartner.class));
            model.setPriceType(ConverterHelper.deserializeModel(clientHelper, json, "priceType", OrmPriceType.class));
            // A contract can refer to another OrmPartnerContract under "contract"; that nested
            // value is mapped with the same model class as the entry itself.
            model.setContract(ConverterHelper.deserializeModel(clientHelper, json, "contract", OrmPartnerContract.class));
            model.setCurrency(ConverterHelper.deserializeModel(clientHelper, json, "currency", OrmCurrency.class));
            // All three enumerations are read with null as the final argument, and each is stored
            // as returned.
            model.setStatus(ConverterHelper.deserializeEnumeration(clientHelper, json, "status", OrmPartnerContractStatus.class, null));
            model.setType(ConverterHelper.deserializeEnumeration(clientHelper, json, "type", OrmPartnerContractType.class, null));
            model.setAccountingMethod(ConverterHelper.deserializeEnumeration(clientHelper, json, "accountingMethod", OrmPartnerSettlementAccountingMethod.class, null));
            // Every boolean read in this method gets the value the model holds after the base pass
            // as its final argument, next to the key.
            model.setStandart(ConverterHelper.deserializeBoolean(clientHelper, json, "standart", model.isStandart()));
            model.setContractDate(ConverterHelper.deserializeDateTime(clientHelper, json, "contractDate"));
            model.setContractNumber(ConverterHelper.deserializeString(clientHelper, json, "contractNumber"));
            model.setStartedAt(ConverterHelper.deserializeDateTime(clientHelper, json, "startedAt"));
            model.setExpiredAt(ConverterHelper.deserializeDateTime(clientHelper, json, "expiredAt"));
            model.setManualDiscountLimit(ConverterHelper.deserializeDecimal(clientHelper, json, "manualDiscountLimit"));
            model.setManualMarkUpLimit(ConverterHelper.deserializeDecimal(clientHelper, json, "manualMarkUpLimit"));
            model.setLimitManualDiscount(ConverterHelper.deserializeBoolean(clientHelper, json, "limitManualDiscount", model.isLimitManualDiscount()));
            // settlementAmountLimit is the only field read with the currency helper; serialize
            // still writes it through doubleValue() like the plain decimals.
            model.setSettlementAmountLimit(ConverterHelper.deserializeCurrency(clientHelper, json, "settlementAmountLimit"));
            model.setControlSettlementAmount(ConverterHelper.deserializeBoolean(clientHelper, json, "controlSettlementAmount", model.isControlSettlementAmount()));
            model.setSettlementNumberOfDaysLimit(ConverterHelper.deserializeDecimal(clientHelper, json, "settlementNumberOfDaysLimit"));
            model.setControlSettlementNumberOfDays(ConverterHelper.deserializeBoolean(clientHelper, json, "controlSettlementNumberOfDays", model.isControlSettlementNumberOfDays()));
        }
        return model;
    }

    @Override
    public JsonObject serialize(OrmPartnerContract model) {
        JsonObject result = super.serialize(model);
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            // A null reference id from extractStringId is stored by Gson as JSON null, so these
            // five id keys appear on every ELEMENT entry.
            result.addProperty("organizationId", OrmHelper.extractStringId(model.getOrganization()));
            result.addProperty("partnerId", OrmHelper.extractStringId(model.getPartner()));
            result.addProperty("priceTypeId", OrmHelper.extractStringId(model.getPriceType()));
            result.addProperty("contractId", OrmHelper.extractStringId(model.getContract()));
            result.addProperty("currencyId", OrmHelper.extractStringId(model.getCurrency()));
            // The enumerations and dates are guarded because getId() or print would otherwise be
            // called on null; when a value is null, its key is left out instead of being written
            // as null.
            if (model.getStatus() != null)
                result.addProperty("statusId", model.getStatus().getId());
            if (model.getType() != null)
                result.addProperty("typeId", model.getType().getId());
            if (model.getAccountingMethod() != null)
                result.addProperty("accountingMethodId", model.getAccountingMethod().getId());
            result.addProperty("standart", model.isStandart());
            if (model.getContractDate() != null)
                result.addProperty("contractDate", StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getContractDate()));
            result.addProperty("contractNumber", model.getContractNumber());
            if (model.getStartedAt() != null)
                result.addProperty("startedAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getStartedAt()));
            if (model.getExpiredAt() != null)
                result.addProperty("expiredAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getExpiredAt()));
            // These four numeric fields are converted with doubleValue() and no null check. They
            // must therefore be set before serialize runs on an ELEMENT entry. Each value goes out
            // as a JSON number through double, so for example a manual discount limit of 10 is
            // written as 10.0.
            result.addProperty("manualDiscountLimit", model.getManualDiscountLimit().doubleValue());
            result.addProperty("manualMarkUpLimit", model.getManualMarkUpLimit().doubleValue());
            result.addProperty("limitManualDiscount", model.isLimitManualDiscount());
            result.addProperty("settlementAmountLimit", model.getSettlementAmountLimit().doubleValue());
            result.addProperty("settlementNumberOfDaysLimit", model.getSettlementNumberOfDaysLimit().doubleValue());
            // The control flags are primitives, so both keys are written for every ELEMENT entry.
            // Their order here differs from the read order in deserialize, which has no effect on
            // the keys of a JsonObject.
            result.addProperty("controlSettlementAmount", model.isControlSettlementAmount());
            result.addProperty("controlSettlementNumberOfDays", model.isControlSettlementNumberOfDays());
        }
        return result;
    }

}
