/*
 * Maps partner settlement register records between JSON and OrmPartnerSettlement models.
 * deserialize lets the base register converter build the object and its common fields. It then
 * fills in nested catalog references, three polymorphic document links, four amounts and a
 * localized owner name, each through ConverterHelper with the shared ClientHelper. serialize
 * starts from the base JSON and writes the same data back in a flatter form: catalog references
 * become "...Id" strings and each polymorphic link becomes a type and id pair. The JSON it sends
 * therefore differs in shape from the nested JSON it reads.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.registers;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmPartnerSettlement;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmObject;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmRegisterConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

/**
 * Конвертер взаиморасчетов с контрагентами.
 */
public class PartnerSettlementConverter extends OrmRegisterConverter<OrmPartnerSettlement> {

    /**
     * Hands the client helper and the model class to the base converter; the base deserialize
     * returns an OrmPartnerSettlement that the override below completes.
     */
    public PartnerSettlementConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmPartnerSettlement.class);
    }

    @Override
    public OrmPartnerSettlement deserialize(JsonObject jsonObject) {
        // The base call must come first: it creates the object and fills the shared register
        // fields, and every setter below writes onto that instance.
        OrmPartnerSettlement obj = super.deserialize(jsonObject);

        // Fetched once and passed to every ConverterHelper call in this method except the
        // localized-string reader.
        ClientHelper clientHelper = getClientHelper();

        // Catalog references are read as nested objects under "organization", "partner",
        // "contract" and "currency"; serialize writes the same links under "organizationId" and
        // the like instead.
        obj.setOrganization(ConverterHelper.deserializeModel(clientHelper, jsonObject, "organization", OrmOrganization.class));

        obj.setPartner(ConverterHelper.deserializeModel(clientHelper, jsonObject, "partner", OrmPartner.class));

        obj.setContract(ConverterHelper.deserializeModel(clientHelper, jsonObject, "contract", OrmPartnerContract.class));

        obj.setCurrency(ConverterHelper.deserializeModel(clientHelper, jsonObject, "currency", OrmCurrency.class));

        // Embedded object if present, otherwise the type and id references
        OrmObject settlementObject = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject,
                "settlementObject");
        // The fallback keeps only the type name and the id parsed by OrmHelper.idFromString, which
        // are what serialize later reads back through getSettlementObjectType and
        // getSettlementObjectId.
        if (settlementObject != null) obj.setSettlementObject(settlementObject);
        else obj.setSettlementObject(
                ConverterHelper.deserializeString(clientHelper, jsonObject, "settlementObjectType"),
                OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "settlementObjectId"))
        );

        // Same pattern for the order link: for example, with no "order" object but an "orderType"
        // string and an "orderId" of "42", the setter receives that type string and the id parsed
        // from "42".
        OrmDocument order = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "order");
        if (order != null) obj.setOrder(order);
        else obj.setOrder(
                ConverterHelper.deserializeString(clientHelper, jsonObject, "orderType"),
                OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "orderId"))
        );

        // The payment document follows the same embedded-or-reference rule as the two links above.
        OrmDocument paymentDocument = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject,
                "paymentDocument");
        if (paymentDocument != null) obj.setPaymentDocument(paymentDocument);
        else obj.setPaymentDocument(
                ConverterHelper.deserializeString(clientHelper, jsonObject, "paymentDocumentType"),
                OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "paymentDocumentId"))
        );

        // Amounts go through deserializeCurrency rather than the decimal reader used for
        // quantities in other registers; the "Converted" pair is read as its own fields, not
        // computed from the other two here.
        obj.setSettlementAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "settlementAmount"));

        obj.setPrepaymentAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "prepaymentAmount"));

        obj.setSettlementAmountConverted(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "settlementAmountConverted"));

        obj.setPrepaymentAmountConverted(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "prepaymentAmountConverted"));

        // Read without the client helper, unlike every other field in this method.
        obj.setOwnerName(ConverterHelper.deserializeLocalizedString(jsonObject, "ownerName"));

        return obj;
    }

    @Override
    public JsonObject serialize(OrmPartnerSettlement obj) {
        // Fields added below are layered onto the JSON the base converter produced for the common
        // register fields.
        JsonObject jsonObject = super.serialize(obj);

        jsonObject.addProperty("organizationId", OrmHelper.extractStringId(obj.getOrganization()));
        jsonObject.addProperty("partnerId", OrmHelper.extractStringId(obj.getPartner()));
        jsonObject.addProperty("contractId", OrmHelper.extractStringId(obj.getContract()));
        jsonObject.addProperty("currencyId", OrmHelper.extractStringId(obj.getCurrency()));

        // Each polymorphic link is always written as a type and id pair, never as an embedded
        // object, even when deserialize received one.
        jsonObject.addProperty("settlementObjectType", obj.getSettlementObjectType());
        jsonObject.addProperty("settlementObjectId", StringHelper.toString(obj.getSettlementObjectId()));

        jsonObject.addProperty("orderType", obj.getOrderType());
        jsonObject.addProperty("orderId", StringHelper.toString(obj.getOrderId()));

        jsonObject.addProperty("paymentDocumentType", obj.getPaymentDocumentType());
        jsonObject.addProperty("paymentDocumentId", StringHelper.toString(obj.getPaymentDocumentId()));

        // doubleValue is called with no null check, so all four amounts must be set before
        // serializing.
        jsonObject.addProperty("settlementAmount", obj.getSettlementAmount().doubleValue());
        jsonObject.addProperty("prepaymentAmount", obj.getPrepaymentAmount().doubleValue());
        jsonObject.addProperty("settlementAmountConverted", obj.getSettlementAmountConverted().doubleValue());
        jsonObject.addProperty("prepaymentAmountConverted", obj.getPrepaymentAmountConverted().doubleValue());

        // Written through the helper rather than addProperty, mirroring deserializeLocalizedString
        // on the read side.
        ConverterHelper.serializeLocalizedString(jsonObject, "ownerName", obj.getOwnerName());

        return jsonObject;
    }

}//PartnerSettlementConverter
