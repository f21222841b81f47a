/*
 * Converts incoming cash order documents between Gson JSON objects and OrmIncomeCashOrder models,
 * on top of the common document conversion in the base class. The header's catalog references
 * (organization, partner, contract, currency, cash register, cash box) are read from embedded JSON
 * objects and written back as "<name>Id" strings, and the total amount travels as a currency
 * value. Specification lines go through the nested SpecificationItemConverter, which also resolves
 * a linked document and order that may be embedded or given as a type/id pair. Lines are read from
 * "specificationItems" and written under "specificationItemList".
 */
package com.elderen.android.natiwator.sdk.core.network.converters.documents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashBox;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmObject;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmDocumentConverter;
import com.elderen.android.sdk.core.network.converters.OrmDocumentItemConverter;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

/**
 * Конвертер данных для входящего кассового ордера (объект)
 */
public class IncomeCashOrderConverter extends OrmDocumentConverter<OrmIncomeCashOrder> {

    /**
     * Created once per document converter and shared by every deserialize and serialize call it
     * makes.
     */
    private SpecificationItemConverter specificationItemConverter;

    public IncomeCashOrderConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmIncomeCashOrder.class);

        this.specificationItemConverter = new SpecificationItemConverter(clientHelper);
    }

    @Override
    public OrmIncomeCashOrder deserialize(JsonObject jsonObject) {
        // The base converter builds the instance and the shared document fields, and the remaining
        // header fields are set onto it here.
        OrmIncomeCashOrder ormIncomeCashOrder = super.deserialize(jsonObject);
        ClientHelper clientHelper = getClientHelper();

        // Each reference is taken from an embedded object under its plain name, while serialize
        // writes only the matching "<name>Id".
        ormIncomeCashOrder.setOrganization(
                ConverterHelper.deserializeModel(clientHelper, jsonObject, "organization", OrmOrganization.class));

        ormIncomeCashOrder.setPartner(
                ConverterHelper.deserializeModel(clientHelper, jsonObject, "partner", OrmPartner.class));

        ormIncomeCashOrder.setContract(
                ConverterHelper.deserializeModel(clientHelper, jsonObject, "contract", OrmPartnerContract.class));

        ormIncomeCashOrder.setCurrency(
                ConverterHelper.deserializeModel(clientHelper, jsonObject, "currency", OrmCurrency.class));

        ormIncomeCashOrder.setCashRegister(
                ConverterHelper.deserializeModel(clientHelper, jsonObject, "cashRegister", OrmCashRegister.class));

        ormIncomeCashOrder.setCashBox(
                ConverterHelper.deserializeModel(clientHelper, jsonObject, "cashBox", OrmCashBox.class));

        // Read through the currency helper rather than the plain decimal helper used for
        // quantities elsewhere.
        ormIncomeCashOrder.setAmount(
                ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));

        // A missing or JSON-null "specificationItems" key leaves the line list untouched, while a
        // non-array value makes getAsJsonArray throw.
        JsonElement specificationItemsList = jsonObject.get("specificationItems");
        if (specificationItemsList != null && !specificationItemsList.isJsonNull()) {
            // The order is passed as the parent so each line is tied to the document it belongs
            // to.
            ormIncomeCashOrder.setSpecificationItemList(
                    new OrmCollection<>(
                            this.specificationItemConverter.deserialize(ormIncomeCashOrder, specificationItemsList.getAsJsonArray()))
                    );
        }

        return ormIncomeCashOrder;
    }

    @Override
    public JsonObject serialize(OrmIncomeCashOrder ormIncomeCashOrder) {
        JsonObject jsonObject = super.serialize(ormIncomeCashOrder);

        jsonObject.addProperty("organizationId", OrmHelper.extractStringId(ormIncomeCashOrder.getOrganization()));
        jsonObject.addProperty("partnerId", OrmHelper.extractStringId(ormIncomeCashOrder.getPartner()));
        jsonObject.addProperty("contractId", OrmHelper.extractStringId(ormIncomeCashOrder.getContract()));
        jsonObject.addProperty("currencyId", OrmHelper.extractStringId(ormIncomeCashOrder.getCurrency()));
        jsonObject.addProperty("cashRegisterId", OrmHelper.extractStringId(ormIncomeCashOrder.getCashRegister()));
        jsonObject.addProperty("cashBoxId", OrmHelper.extractStringId(ormIncomeCashOrder.getCashBox()));
        // The amount must be non-null here because doubleValue is called on it, and it is sent as
        // a JSON double.
        jsonObject.addProperty("amount", ormIncomeCashOrder.getAmount().doubleValue());

        // The line list goes out under "specificationItemList", a different key from the one
        // deserialize reads.
        jsonObject.add("specificationItemList", this.specificationItemConverter.serialize(ormIncomeCashOrder.getSpecificationItemList()));

        return jsonObject;
    }

    /* Класс для конвертации позиций спецификации */
    public static class SpecificationItemConverter extends OrmDocumentItemConverter<OrmIncomeCashOrder, OrmIncomeCashOrder.OrmSpecificationItem> {

        public SpecificationItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmIncomeCashOrder.OrmSpecificationItem.class);
        }

        @Override
        public OrmIncomeCashOrder.OrmSpecificationItem deserialize(OrmIncomeCashOrder parent, JsonObject jsonObject) {
            // Starts from the base item converter's result, which holds the fields common to all
            // document lines.
            OrmIncomeCashOrder.OrmSpecificationItem ormSpecificationItem = super.deserialize(parent, jsonObject);
            ClientHelper clientHelper = getClientHelper();

            // An embedded "document" object wins, otherwise the line is linked through
            // "documentType" and "documentId", and that pair is applied even when both keys are
            // missing.
            OrmObject document = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "document");
            if (document != null) {
                ormSpecificationItem.setDocument(document);
            } else {
                String documentType = ConverterHelper.deserializeString(clientHelper, jsonObject, "documentType");
                String documentId = ConverterHelper.deserializeString(clientHelper, jsonObject, "documentId");

                ormSpecificationItem.setDocument(documentType, OrmHelper.idFromString(documentId));
            }

            // The order reference follows the same embedded-first, type/id-fallback rule as the
            // document, but it is typed as OrmDocument rather than OrmObject.
            OrmDocument order = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "order");
            if (order != null) {
                ormSpecificationItem.setOrder(order);
            } else {
                String orderType = ConverterHelper.deserializeString(clientHelper, jsonObject, "orderType");
                String orderId = ConverterHelper.deserializeString(clientHelper, jsonObject, "orderId");

                ormSpecificationItem.setOrder(orderType, OrmHelper.idFromString(orderId));
            }

            // Each line carries its own organization, partner, contract and currency, read the
            // same way as the header's.
            ormSpecificationItem.setOrganization(
                    ConverterHelper.deserializeModel(clientHelper, jsonObject, "organization", OrmOrganization.class));

            ormSpecificationItem.setPartner(
                    ConverterHelper.deserializeModel(clientHelper, jsonObject, "partner", OrmPartner.class));

            ormSpecificationItem.setContract(
                    ConverterHelper.deserializeModel(clientHelper, jsonObject, "contract", OrmPartnerContract.class));

            ormSpecificationItem.setCurrency(
                    ConverterHelper.deserializeModel(clientHelper, jsonObject, "currency", OrmCurrency.class));

            // OrmVatRate.NoVat is passed as the fallback value for the VAT rate enumeration.
            ormSpecificationItem.setVatRate(
                    ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "vatRate", OrmVatRate.class, OrmVatRate.NoVat));

            // Six currency fields follow, covering the plain amount, the prepayment amount, the
            // VAT amount and the with-VAT totals, and each is read independently without being
            // recomputed from the others.
            ormSpecificationItem.setAmount(
                    ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));

            ormSpecificationItem.setPrepaymentAmount(
                    ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "prepaymentAmount"));

            ormSpecificationItem.setVatAmount(
                    ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "vatAmount"));

            ormSpecificationItem.setAmountWithVat(
                    ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amountWithVat"));

            ormSpecificationItem.setVatPrepaymentAmount(
                    ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "vatPrepaymentAmount"));

            ormSpecificationItem.setPrepaymentAmountWithVat(
                    ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "prepaymentAmountWithVat"));

            return ormSpecificationItem;
        }

        @Override
        public JsonObject serialize(OrmIncomeCashOrder.OrmSpecificationItem ormSpecificationItem) {
            JsonObject jsonObject = super.serialize(ormSpecificationItem);

            // The linked document and order are always written as type/id pairs, even when they
            // were read embedded.
            jsonObject.addProperty("documentType", ormSpecificationItem.getDocumentType());
            jsonObject.addProperty("documentId", StringHelper.toString(ormSpecificationItem.getDocumentId(), null));

            jsonObject.addProperty("orderType", ormSpecificationItem.getOrderType());
            jsonObject.addProperty("orderId", StringHelper.toString(ormSpecificationItem.getOrderId(), null));

            jsonObject.addProperty("organizationId", OrmHelper.extractStringId(ormSpecificationItem.getOrganization()));
            jsonObject.addProperty("partnerId", OrmHelper.extractStringId(ormSpecificationItem.getPartner()));
            jsonObject.addProperty("contractId", OrmHelper.extractStringId(ormSpecificationItem.getContract()));
            jsonObject.addProperty("currencyId", OrmHelper.extractStringId(ormSpecificationItem.getCurrency()));
            // "vatRateId" is omitted entirely when no rate is set, rather than written as null.
            if (ormSpecificationItem.getVatRate() != null)
                jsonObject.addProperty("vatRateId", ormSpecificationItem.getVatRate().getId());

            // All six amounts must be non-null because doubleValue is called on each; they are
            // sent as JSON doubles.
            jsonObject.addProperty("amount", ormSpecificationItem.getAmount().doubleValue());
            jsonObject.addProperty("prepaymentAmount", ormSpecificationItem.getPrepaymentAmount().doubleValue());
            jsonObject.addProperty("vatAmount", ormSpecificationItem.getVatAmount().doubleValue());
            jsonObject.addProperty("amountWithVat", ormSpecificationItem.getAmountWithVat().doubleValue());
            jsonObject.addProperty("vatPrepaymentAmount", ormSpecificationItem.getVatPrepaymentAmount().doubleValue());
            jsonObject.addProperty("prepaymentAmountWithVat", ormSpecificationItem.getPrepaymentAmountWithVat().doubleValue());

            return jsonObject;
        }
    }
}
