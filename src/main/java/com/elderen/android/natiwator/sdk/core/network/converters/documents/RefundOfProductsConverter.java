/*
 * Converts a product refund document and its five kinds of line items between Gson JSON objects
 * and model objects. The outer converter lets the base document converter handle the common fields
 * first. It then fills in references, totals, the base-document and deal links, and hands each
 * item array to a nested converter. All five nested converters are built once in its constructor
 * around the same ClientHelper. Each nested converter follows the same order per item: the base
 * item converter runs first, then the item's own fields. Reading takes references from keys such
 * as "organization", while writing emits only ids under keys such as "organizationId", so the key
 * names written differ from the ones read.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.documents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCoupon;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartnerContract;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmObject;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmDocumentConverter;
import com.elderen.android.sdk.core.network.converters.OrmDocumentItemConverter;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.util.List;

/**
 * Document-level converter for refunds; it owns one converter per item kind and reuses them for
 * every call, so one instance handles many documents without rebuilding them.
 */
public class RefundOfProductsConverter extends OrmDocumentConverter<OrmRefundOfProducts> {

    /**
     * Item converters are created in the constructor and never reassigned, and both deserialize
     * and serialize depend on them being non-null.
     */
    private ProductItemConverter productItemConverter;
    private PackageBarcodeItemConverter packageBarcodeItemConverter;
    private GiftCardItemConverter giftCardItemConverter;
    private BonusPointIncomeItemConverter bonusPointIncomeItemConverter;
    private BonusPointOutcomeItemConverter bonusPointOutcomeItemConverter;

    /**
     * Every nested converter gets the same ClientHelper as the outer one, so items and their
     * document are resolved through the same client context.
     */
    public RefundOfProductsConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmRefundOfProducts.class);
        productItemConverter = new ProductItemConverter(clientHelper);
        packageBarcodeItemConverter = new PackageBarcodeItemConverter(clientHelper);
        giftCardItemConverter = new GiftCardItemConverter(clientHelper);
        bonusPointIncomeItemConverter = new BonusPointIncomeItemConverter(clientHelper);
        bonusPointOutcomeItemConverter = new BonusPointOutcomeItemConverter(clientHelper);
    }

    @Override
    public OrmRefundOfProducts deserialize(JsonObject jsonObject) {
        // The base class builds the model and reads the shared document fields; everything below
        // only adds refund-specific fields to that instance.
        OrmRefundOfProducts model = super.deserialize(jsonObject);

        // Fetched once and passed to every ConverterHelper call below instead of calling the
        // getter per field.
        ClientHelper clientHelper = getClientHelper();

        // Each reference is read from a key named after the field, for example "organization", and
        // stored as a model of the given class. The serialize method writes the same references
        // back as ids under "organizationId" and similar keys.
        model.setOrganization(ConverterHelper.deserializeModel(clientHelper, jsonObject, "organization", OrmOrganization.class));
        model.setPartner(ConverterHelper.deserializeModel(clientHelper, jsonObject, "partner", OrmPartner.class));
        model.setContract(ConverterHelper.deserializeModel(clientHelper, jsonObject, "contract", OrmPartnerContract.class));
        model.setPriceType(ConverterHelper.deserializeModel(clientHelper, jsonObject, "priceType", OrmPriceType.class));
        model.setCurrency(ConverterHelper.deserializeModel(clientHelper, jsonObject, "currency", OrmCurrency.class));
        model.setWarehouse(ConverterHelper.deserializeModel(clientHelper, jsonObject, "warehouse", OrmWarehouse.class));
        model.setLoyaltyCard(ConverterHelper.deserializeModel(clientHelper, jsonObject, "loyaltyCard", OrmLoyaltyCard.class));
        model.setCoupon(ConverterHelper.deserializeModel(clientHelper, jsonObject, "coupon", OrmCoupon.class));

        // The third argument is the flag the model already holds after super.deserialize, so the
        // helper receives the current value as its fallback rather than a fixed constant.
        model.setAmountIncludeVat(ConverterHelper.deserializeBoolean(clientHelper, jsonObject, "amountIncludeVat", model.isAmountIncludeVat()));
        model.setAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));
        model.setRefundReason(ConverterHelper.deserializeString(clientHelper, jsonObject, "refundReason"));
        // The base document is taken in one of two ways. A full polymorphic object under
        // "documentBase" wins; when that yields null, the link is set from the "documentBaseType"
        // string and the "documentBaseId" string parsed by OrmHelper.idFromString. The type and id
        // strings are ignored whenever the full object is present.
        OrmDocument documentBase = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "documentBase");
        if (documentBase != null) {
            model.setDocumentBase(documentBase);
        }
        else {
            model.setDocumentBase(
                    ConverterHelper.deserializeString(clientHelper, jsonObject, "documentBaseType"),
                    OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "documentBaseId")));
        }
        // The deal uses the same two-way rule as the base document: first the "deal" object,
        // otherwise the "dealType" and "dealId" pair.
        OrmDocument deal = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "deal");
        if (deal != null) {
            model.setDeal(deal);
        }
        else {
            model.setDeal(
                    ConverterHelper.deserializeString(clientHelper, jsonObject, "dealType"),
                    OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "dealId")));
        }

        // An item array is read only when its key is present and not JSON null, so a missing key
        // leaves the model's product item list as it was. A key that holds something other than an
        // array makes getAsJsonArray throw.
        JsonElement productItems = jsonObject.get("productItems");
        if (productItems != null && !productItems.isJsonNull()) {
            // The document being built is passed as the parent to the item converter, so each item
            // is deserialized with access to its refund document.
            List<OrmRefundOfProducts.OrmProductItem> productItemList = productItemConverter.deserialize(model, productItems.getAsJsonArray());
            model.setProductItemList(new OrmCollection<>(productItemList));
        }

        // Same presence check as the product items, applied to the package barcode array.
        JsonElement packageBarcodeItems = jsonObject.get("packageBarcodeItems");
        if (packageBarcodeItems != null && !packageBarcodeItems.isJsonNull()) {
            List<OrmRefundOfProducts.OrmPackageBarcodeItem> productItemList = packageBarcodeItemConverter.deserialize(model, packageBarcodeItems.getAsJsonArray());
            model.setPackageBarcodeItemList(new OrmCollection<>(productItemList));
        }

        // Gift card items are read only if "giftCardItems" is present and not null.
        JsonElement giftCardItems = jsonObject.get("giftCardItems");
        if (giftCardItems != null && !giftCardItems.isJsonNull()) {
            List<OrmRefundOfProducts.OrmGiftCardItem> giftCardItemList = giftCardItemConverter.deserialize(model, giftCardItems.getAsJsonArray());
            model.setGiftCardItemList(new OrmCollection<>(giftCardItemList));
        }

        // Bonus point income items are read only if "bonusPointIncomeItems" is present and not
        // null.
        JsonElement bonusPointIncomeItems = jsonObject.get("bonusPointIncomeItems");
        if (bonusPointIncomeItems != null && !bonusPointIncomeItems.isJsonNull()) {
            List<OrmRefundOfProducts.OrmBonusPointIncomeItem> bonusPointIncomeItemList = bonusPointIncomeItemConverter.deserialize(model, bonusPointIncomeItems.getAsJsonArray());
            model.setBonusPointIncomeItemList(new OrmCollection<>(bonusPointIncomeItemList));
        }

        // Bonus point outcome items are read only if "bonusPointOutcomeItems" is present and not
        // null.
        JsonElement bonusPointOutcomeItems = jsonObject.get("bonusPointOutcomeItems");
        if (bonusPointOutcomeItems != null && !bonusPointOutcomeItems.isJsonNull()) {
            List<OrmRefundOfProducts.OrmBonusPointOutcomeItem> bonusPointOutcomeItemList = bonusPointOutcomeItemConverter.deserialize(model, bonusPointOutcomeItems.getAsJsonArray());
            model.setBonusPointOutcomeItemList(new OrmCollection<>(bonusPointOutcomeItemList));
        }

        return model;
    }

    @Override
    public JsonObject serialize(OrmRefundOfProducts model) {
        // The base class writes the common document fields; the refund fields are added to the
        // same object.
        JsonObject jsonObject = super.serialize(model);

        // References go out as string ids only. Gson's addProperty stores a null string as JSON
        // null, so a missing id still produces the key with a null value.
        jsonObject.addProperty("organizationId", OrmHelper.extractStringId(model.getOrganization()));
        jsonObject.addProperty("partnerId", OrmHelper.extractStringId(model.getPartner()));
        jsonObject.addProperty("contractId", OrmHelper.extractStringId(model.getContract()));
        jsonObject.addProperty("priceTypeId", OrmHelper.extractStringId(model.getPriceType()));
        jsonObject.addProperty("currencyId", OrmHelper.extractStringId(model.getCurrency()));
        jsonObject.addProperty("warehouseId", OrmHelper.extractStringId(model.getWarehouse()));
        jsonObject.addProperty("loyaltyCardId", OrmHelper.extractStringId(model.getLoyaltyCard()));
        jsonObject.addProperty("couponId", OrmHelper.extractStringId(model.getCoupon()));

        // Both amountIncludeVat and amount are always written. Amount is converted with
        // doubleValue, so the model must hold a non-null amount here.
        jsonObject.addProperty("amountIncludeVat", model.isAmountIncludeVat());
        jsonObject.addProperty("amount", model.getAmount().doubleValue());
        // The reason is written only when it is non-null and non-empty. Both null and "" therefore
        // leave the "refundReason" key out of the JSON entirely.
        if (model.getRefundReason() != null && model.getRefundReason().length() > 0) {
            jsonObject.addProperty("refundReason", model.getRefundReason());
        }
        // Links are written as type plus id, never as a nested object; StringHelper.toString gets
        // null as its second argument for the id conversion.
        jsonObject.addProperty("documentBaseType", model.getDocumentBaseType());
        jsonObject.addProperty("documentBaseId", StringHelper.toString(model.getDocumentBaseId(), null));
        jsonObject.addProperty("dealType", model.getDealType());
        jsonObject.addProperty("dealId", StringHelper.toString(model.getDealId(), null));
        // Every item list is serialized and added unconditionally, under keys ending in "List";
        // each nested converter's collection serialize handles the list passed in.
        jsonObject.add("productItemList", productItemConverter.serialize(model.getProductItemList()));
        jsonObject.add("packageBarcodeItemList", packageBarcodeItemConverter.serialize(model.getPackageBarcodeItemList()));
        jsonObject.add("giftCardItemList", giftCardItemConverter.serialize(model.getGiftCardItemList()));
        jsonObject.add("bonusPointIncomeItemList", bonusPointIncomeItemConverter.serialize(model.getBonusPointIncomeItemList()));
        jsonObject.add("bonusPointOutcomeItemList", bonusPointOutcomeItemConverter.serialize(model.getBonusPointOutcomeItemList()));

        return jsonObject;
    }

    //region Item Converters

    public static class ProductItemConverter extends OrmDocumentItemConverter<OrmRefundOfProducts, OrmRefundOfProducts.OrmProductItem> {

        /**
         * Tells the base item converter which item class to instantiate.
         */
        public ProductItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmRefundOfProducts.OrmProductItem.class);
        }

        @Override
        public OrmRefundOfProducts.OrmProductItem deserialize(OrmRefundOfProducts documentModel, JsonObject jsonObject) {
            // The base item converter creates the item and reads the shared item fields, using the
            // parent document passed in.
            OrmRefundOfProducts.OrmProductItem model = super.deserialize(documentModel, jsonObject);

            ClientHelper clientHelper = getClientHelper();

            // The product, feature, unit, series and serial number are read as nested models;
            // serialize writes them back as ids.
            model.setProduct(ConverterHelper.deserializeModel(clientHelper, jsonObject, "product", OrmProduct.class));
            model.setFeature(ConverterHelper.deserializeModel(clientHelper, jsonObject, "feature", OrmProductFeature.class));
            model.setUnit(ConverterHelper.deserializeModel(clientHelper, jsonObject, "unit", OrmProductUnit.class));
            model.setSeries(ConverterHelper.deserializeModel(clientHelper, jsonObject, "series", OrmProductSeries.class));
            model.setSerialNumber(ConverterHelper.deserializeModel(clientHelper, jsonObject, "serialNumber", OrmSerialNumber.class));
            // The VAT rate is parsed as an OrmVatRate enumeration with null as the last argument.
            model.setVatRate(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "vatRate", OrmVatRate.class, null));

            // Price, quantity and the three amount fields are read with the currency or decimal
            // helper matching each field.
            model.setPrice(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "price"));
            model.setQuantity(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "quantity"));
            model.setAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));
            model.setVatAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "vatAmount"));
            model.setAmountWithVat(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amountWithVat"));

            return model;
        }

        @Override
        public JsonObject serialize(OrmRefundOfProducts.OrmProductItem model) {
            JsonObject jsonObject = super.serialize(model);

            jsonObject.addProperty("productId", OrmHelper.extractStringId(model.getProduct()));
            jsonObject.addProperty("featureId", OrmHelper.extractStringId(model.getFeature()));
            jsonObject.addProperty("unitId", OrmHelper.extractStringId(model.getUnit()));
            jsonObject.addProperty("seriesId", OrmHelper.extractStringId(model.getSeries()));
            jsonObject.addProperty("serialNumberId", OrmHelper.extractStringId(model.getSerialNumber()));
            // The VAT rate is written as its id under "vatRateId", and only when set; a null rate
            // leaves the key out instead of writing JSON null.
            if (model.getVatRate() != null) {
                jsonObject.addProperty("vatRateId", model.getVatRate().getId());
            }

            // All five numeric fields are written with doubleValue and no null check, so a product
            // item must have price, quantity, amount, VAT amount and amount-with-VAT set before
            // serialization.
            jsonObject.addProperty("price", model.getPrice().doubleValue());
            jsonObject.addProperty("quantity", model.getQuantity().doubleValue());
            jsonObject.addProperty("amount", model.getAmount().doubleValue());
            jsonObject.addProperty("vatAmount", model.getVatAmount().doubleValue());
            jsonObject.addProperty("amountWithVat", model.getAmountWithVat().doubleValue());

            return jsonObject;
        }

    }

    public static class PackageBarcodeItemConverter extends OrmDocumentItemConverter<OrmRefundOfProducts, OrmRefundOfProducts.OrmPackageBarcodeItem> {

        /**
         * Converter for package barcode items, bound to OrmPackageBarcodeItem.
         */
        public PackageBarcodeItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmRefundOfProducts.OrmPackageBarcodeItem.class);
        }

        @Override
        public OrmRefundOfProducts.OrmPackageBarcodeItem deserialize(OrmRefundOfProducts documentModel, JsonObject jsonObject) {
            OrmRefundOfProducts.OrmPackageBarcodeItem model = super.deserialize(documentModel, jsonObject);

            ClientHelper clientHelper = getClientHelper();

            // Barcode items carry the same product, feature, unit and series references as product
            // items, but no serial-number model or amounts.
            model.setProduct(ConverterHelper.deserializeModel(clientHelper, jsonObject, "product", OrmProduct.class));
            model.setFeature(ConverterHelper.deserializeModel(clientHelper, jsonObject, "feature", OrmProductFeature.class));
            model.setUnit(ConverterHelper.deserializeModel(clientHelper, jsonObject, "unit", OrmProductUnit.class));
            model.setSeries(ConverterHelper.deserializeModel(clientHelper, jsonObject, "series", OrmProductSeries.class));

            // The barcode, GTIN and serial are plain strings, kept exactly as the helper returns
            // them.
            model.setBarcode(ConverterHelper.deserializeString(clientHelper, jsonObject, "barcode"));
            model.setGtin(ConverterHelper.deserializeString(clientHelper, jsonObject, "gtin"));
            model.setSerial(ConverterHelper.deserializeString(clientHelper, jsonObject, "serial"));

            return model;
        }

        @Override
        public JsonObject serialize(OrmRefundOfProducts.OrmPackageBarcodeItem model) {
            JsonObject jsonObject = super.serialize(model);

            jsonObject.addProperty("productId", OrmHelper.extractStringId(model.getProduct()));
            jsonObject.addProperty("featureId", OrmHelper.extractStringId(model.getFeature()));
            jsonObject.addProperty("unitId", OrmHelper.extractStringId(model.getUnit()));
            jsonObject.addProperty("seriesId", OrmHelper.extractStringId(model.getSeries()));

            // These strings are written even when null; Gson then stores JSON null, so all three
            // keys are always present.
            jsonObject.addProperty("barcode", model.getBarcode());
            jsonObject.addProperty("gtin", model.getGtin());
            jsonObject.addProperty("serial", model.getSerial());

            return jsonObject;
        }

    }

    public static class GiftCardItemConverter extends OrmDocumentItemConverter<OrmRefundOfProducts, OrmRefundOfProducts.OrmGiftCardItem> {

        /**
         * Converter for gift card items, bound to OrmGiftCardItem.
         */
        public GiftCardItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmRefundOfProducts.OrmGiftCardItem.class);
        }

        @Override
        public OrmRefundOfProducts.OrmGiftCardItem deserialize(OrmRefundOfProducts documentModel, JsonObject jsonObject) {
            OrmRefundOfProducts.OrmGiftCardItem model = super.deserialize(documentModel, jsonObject);

            ClientHelper clientHelper = getClientHelper();

            // The linked document is typed as OrmObject, not OrmDocument. It is set from the
            // polymorphic "document" object when present, otherwise from the "documentType" and
            // "documentId" pair.
            OrmObject document = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "document");
            if (document != null) {
                model.setDocument(document);
            } else {
                model.setDocument(
                        ConverterHelper.deserializeString(clientHelper, jsonObject, "documentType"),
                        OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "documentId")));
            }

            // The order follows the same rule: the "order" object first, then the "orderType" and
            // "orderId" fallback.
            OrmDocument order = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "order");
            if (order != null) {
                model.setOrder(order);
            } else {
                model.setOrder(
                        ConverterHelper.deserializeString(clientHelper, jsonObject, "orderType"),
                        OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "orderId")));
            }

            // The gift card's serial number is read as a nested OrmSerialNumber model.
            model.setGiftCardSerialNumber(ConverterHelper.deserializeModel(clientHelper, jsonObject, "giftCardSerialNumber", OrmSerialNumber.class));

            // The card amount and the reserved amount are separate currency fields, and both are
            // needed again, non-null, by serialize.
            model.setGiftCardAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "giftCardAmount"));
            model.setGiftCardAmountReserve(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "giftCardAmountReserve"));

            return model;
        }

        @Override
        public JsonObject serialize(OrmRefundOfProducts.OrmGiftCardItem model) {
            JsonObject jsonObject = super.serialize(model);

            // As on the document level, links are written only as type and id, so a nested object
            // read in deserialize comes back out as this pair.
            jsonObject.addProperty("documentType", model.getDocumentType());
            jsonObject.addProperty("documentId", StringHelper.toString(model.getDocumentId(), null));
            jsonObject.addProperty("orderType", model.getOrderType());
            jsonObject.addProperty("orderId", StringHelper.toString(model.getOrderId(), null));

            jsonObject.addProperty("giftCardSerialNumberId", OrmHelper.extractStringId(model.getGiftCardSerialNumber()));

            // Both gift card amounts are written with doubleValue and no null check.
            jsonObject.addProperty("giftCardAmount", model.getGiftCardAmount().doubleValue());
            jsonObject.addProperty("giftCardAmountReserve", model.getGiftCardAmountReserve().doubleValue());

            return jsonObject;
        }

    }

    public static class BonusPointIncomeItemConverter extends OrmDocumentItemConverter<OrmRefundOfProducts, OrmRefundOfProducts.OrmBonusPointIncomeItem> {

        /**
         * Converter for bonus point income items, bound to OrmBonusPointIncomeItem.
         */
        public BonusPointIncomeItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmRefundOfProducts.OrmBonusPointIncomeItem.class);
        }

        @Override
        public OrmRefundOfProducts.OrmBonusPointIncomeItem deserialize(OrmRefundOfProducts documentModel, JsonObject jsonObject) {
            OrmRefundOfProducts.OrmBonusPointIncomeItem model = super.deserialize(documentModel, jsonObject);

            ClientHelper clientHelper = getClientHelper();

            // An income item holds its loyalty program, a validity window given by startedAt and
            // expiredAt, and the point amount.
            model.setLoyaltyProgram(ConverterHelper.deserializeModel(clientHelper, jsonObject, "loyaltyProgram", OrmLoyaltyProgram.class));
            model.setStartedAt(ConverterHelper.deserializeDateTime(clientHelper, jsonObject, "startedAt"));
            model.setExpiredAt(ConverterHelper.deserializeDateTime(clientHelper, jsonObject, "expiredAt"));
            model.setAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));

            return model;
        }

        @Override
        public JsonObject serialize(OrmRefundOfProducts.OrmBonusPointIncomeItem model) {
            JsonObject jsonObject = super.serialize(model);

            jsonObject.addProperty("loyaltyProgramId", OrmHelper.extractStringId(model.getLoyaltyProgram()));
            // Each date is written only when set, as a string produced by the shared
            // JSON_DATE_TIME_FORMATTER; a null date omits its key.
            if (model.getStartedAt() != null) {
                jsonObject.addProperty("startedAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getStartedAt()));
            }
            if (model.getExpiredAt() != null) {
                jsonObject.addProperty("expiredAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getExpiredAt()));
            }
            // The amount is written unconditionally, so it must be non-null.
            jsonObject.addProperty("amount", model.getAmount().doubleValue());

            return jsonObject;
        }

    }

    public static class BonusPointOutcomeItemConverter extends OrmDocumentItemConverter<OrmRefundOfProducts, OrmRefundOfProducts.OrmBonusPointOutcomeItem> {

        /**
         * Converter for bonus point outcome items, bound to OrmBonusPointOutcomeItem.
         */
        public BonusPointOutcomeItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmRefundOfProducts.OrmBonusPointOutcomeItem.class);
        }

        @Override
        public OrmRefundOfProducts.OrmBonusPointOutcomeItem deserialize(OrmRefundOfProducts documentModel, JsonObject jsonObject) {
            OrmRefundOfProducts.OrmBonusPointOutcomeItem model = super.deserialize(documentModel, jsonObject);

            ClientHelper clientHelper = getClientHelper();

            // An outcome item has a single paidAt timestamp in place of the income item's validity
            // window.
            model.setLoyaltyProgram(ConverterHelper.deserializeModel(clientHelper, jsonObject, "loyaltyProgram", OrmLoyaltyProgram.class));
            model.setPaidAt(ConverterHelper.deserializeDateTime(clientHelper, jsonObject, "paidAt"));
            model.setAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));

            return model;
        }

        @Override
        public JsonObject serialize(OrmRefundOfProducts.OrmBonusPointOutcomeItem model) {
            JsonObject jsonObject = super.serialize(model);

            jsonObject.addProperty("loyaltyProgramId", OrmHelper.extractStringId(model.getLoyaltyProgram()));
            // paidAt is formatted with the same shared formatter and left out when null; the
            // amount below is always written.
            if (model.getPaidAt() != null) {
                jsonObject.addProperty("paidAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getPaidAt()));
            }
            jsonObject.addProperty("amount", model.getAmount().doubleValue());

            return jsonObject;
        }

    }

    //endregion

}
