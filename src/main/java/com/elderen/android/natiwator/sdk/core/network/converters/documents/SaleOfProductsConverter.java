/*
 * Converts a sale-of-products document between Gson JSON objects and its model, in both
 * directions. Each direction first lets the base document converter handle the common fields.
 * Deserialize then reads catalog references, the deal reference, flags and amounts, an optional
 * detailed delivery address and five item tables; each table goes to a nested item converter that
 * reads that row's own fields. Serialize follows the same order but writes references as "...Id"
 * strings and writes the tables under "...ItemList" keys, while deserialize reads tables from
 * "...Items" keys. The constructor builds all nested converters once, and they share the outer
 * converter's ClientHelper.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.documents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCoupon;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyCard;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyPolicy;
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
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.other.OrmAddressItem;
import com.elderen.android.natiwator.sdk.core.network.converters.other.AddressItemConverter;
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

/**
 * Document converter for OrmSaleOfProducts that adds the sale-specific header fields and item
 * tables on top of the base document converter's common fields.
 */
public class SaleOfProductsConverter extends OrmDocumentConverter<OrmSaleOfProducts> {
    /**
     * The item converters are built once in the constructor and reused for every document this
     * instance converts. Each one holds its own reference to the same ClientHelper.
     */
    private ProductItemConverter productItemConverter;
    private PackageBarcodeItemConverter packageBarcodeItemConverter;
    private PrepayItemConverter prepayItemConverter;
    private LoyaltyPolicyItemConverter loyaltyPolicyItemConverter;
    private BonusPointIncomeItemConverter bonusPointIncomeItemConverter;
    /**
     * Handles the structured delivery address, which is stored separately from the plain
     * deliveryAddress string.
     */
    private AddressItemConverter addressItemConverter;

    // ****************
    // *** Public methods
    // *** Constructor
    public SaleOfProductsConverter(ClientHelper clientHelper) {
        // The base converter receives the model class here. The nested converters are then built
        // with the same ClientHelper, so every lookup during one conversion goes through one
        // helper.
        super(clientHelper, OrmSaleOfProducts.class);
        this.productItemConverter = new ProductItemConverter(clientHelper);
        this.packageBarcodeItemConverter = new PackageBarcodeItemConverter(clientHelper);
        this.prepayItemConverter = new PrepayItemConverter(clientHelper);
        this.loyaltyPolicyItemConverter = new LoyaltyPolicyItemConverter(clientHelper);
        this.bonusPointIncomeItemConverter = new BonusPointIncomeItemConverter(clientHelper);
        this.addressItemConverter = new AddressItemConverter(clientHelper);
    }

    // ****************
    // *** Overriding methods
    // *** Serializing methods
    @Override
    public OrmSaleOfProducts deserialize(JsonObject jsonObject) {
        // Call supertype deserializing method
        // For extract common parameters
        OrmSaleOfProducts saleOfProducts = super.deserialize(jsonObject);
        // Fetched once and passed to every ConverterHelper call below, instead of calling the
        // getter for each field.
        ClientHelper clientHelper = getClientHelper();

        // Extract models member
        saleOfProducts.setOrganization(ConverterHelper.deserializeModel(clientHelper, jsonObject, "organization", OrmOrganization.class));
        // Each catalog reference is read from a key named after the field ("warehouse", "partner"
        // and so on) and resolved into its model class by ConverterHelper.deserializeModel.
        saleOfProducts.setWarehouse(ConverterHelper.deserializeModel(clientHelper, jsonObject, "warehouse", OrmWarehouse.class));
        saleOfProducts.setPartner(ConverterHelper.deserializeModel(clientHelper, jsonObject, "partner", OrmPartner.class));
        saleOfProducts.setContract(ConverterHelper.deserializeModel(clientHelper, jsonObject, "contract", OrmPartnerContract.class));
        saleOfProducts.setCurrency(ConverterHelper.deserializeModel(clientHelper, jsonObject, "currency", OrmCurrency.class));
        saleOfProducts.setLoyaltyCard(ConverterHelper.deserializeModel(clientHelper, jsonObject, "loyaltyCard", OrmLoyaltyCard.class));
        saleOfProducts.setCoupon(ConverterHelper.deserializeModel(clientHelper, jsonObject, "coupon", OrmCoupon.class));

        // Extract polymorphic values
        OrmDocument deal = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "deal");
        // A full embedded "deal" object takes precedence. Only when it is missing or unresolvable
        // does the code fall back to the separate "dealType" string and "dealId" string, which
        // OrmHelper.idFromString turns into an id. For example, JSON without "deal" but with
        // dealType and dealId set is stored through the two-argument setDeal.
        if (deal != null) {
            saleOfProducts.setDeal(deal);
        } else {
            saleOfProducts.setDeal(
                    ConverterHelper.deserializeString(clientHelper, jsonObject, "dealType"),
                    OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "dealId")));
        }

        // Price type is resolved the same way as the other catalog references, from the
        // "priceType" key.
        saleOfProducts.setPriceType(ConverterHelper.deserializeModel(clientHelper, jsonObject, "priceType", OrmPriceType.class));

        // Extract simple values
        saleOfProducts.setDiscountsCalculated(ConverterHelper.deserializeBoolean(clientHelper, jsonObject, "discountsCalculated", saleOfProducts.isDiscountsCalculated()));
        // Both boolean reads pass the model's current flag, as left by super.deserialize or the
        // model's own initialisation, as the last argument to deserializeBoolean.
        saleOfProducts.setAmountIncludeVat(ConverterHelper.deserializeBoolean(clientHelper, jsonObject, "amountIncludeVat", saleOfProducts.isAmountIncludeVat()));
        // Monetary values go through deserializeCurrency rather than the plain decimal reader used
        // for quantities and percents in the item converters.
        saleOfProducts.setAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));
        saleOfProducts.setDeliveryAddress(ConverterHelper.deserializeString(clientHelper, jsonObject, "deliveryAddress"));

        // The structured address is set only when the key exists and holds a non-null value, so a
        // missing or JSON-null entry leaves the model's current address untouched. Gson's
        // getAsJsonObject throws IllegalStateException if the value is present but is not an
        // object.
        JsonElement detailDeliveryAddressElement = jsonObject.get("detailDeliveryAddress");
        if (detailDeliveryAddressElement != null && !detailDeliveryAddressElement.isJsonNull()) {
            saleOfProducts.setDetailDeliveryAddress(addressItemConverter.deserialize(detailDeliveryAddressElement.getAsJsonObject()));
        }

        // Extract items
        JsonElement productItemsElement = jsonObject.get("productItems");
        // Same guard for every item table: an absent or JSON-null key leaves the current list
        // unchanged. Otherwise the array goes to the item converter together with this document as
        // owner, and the result is wrapped in a new OrmCollection. Gson's getAsJsonArray throws
        // IllegalStateException if the value is not an array.
        if (productItemsElement != null && !productItemsElement.isJsonNull()) {
            saleOfProducts.setProductItemList(new OrmCollection<>(productItemConverter.deserialize(saleOfProducts, productItemsElement.getAsJsonArray())));
        }
        // Package barcode rows are read from "packageBarcodeItems" with the same guard and owner
        // passing as product rows.
        JsonElement packageBarcodeItemsElement = jsonObject.get("packageBarcodeItems");
        if (packageBarcodeItemsElement != null && !packageBarcodeItemsElement.isJsonNull()) {
            saleOfProducts.setPackageBarcodeItemList(new OrmCollection<>(packageBarcodeItemConverter.deserialize(saleOfProducts, packageBarcodeItemsElement.getAsJsonArray())));
        }
        // Prepay rows are read from "prepayItems" and bound to this document as owner.
        JsonElement prepayItemsElement = jsonObject.get("prepayItems");
        if (prepayItemsElement != null && !prepayItemsElement.isJsonNull()) {
            saleOfProducts.setPrepayItemList(new OrmCollection<>(prepayItemConverter.deserialize(saleOfProducts, prepayItemsElement.getAsJsonArray())));
        }
        // Loyalty policy rows are read from "loyaltyPolicyItems"; each row carries only a policy
        // reference beyond the base item fields.
        JsonElement loyaltyPolicyItemsElement = jsonObject.get("loyaltyPolicyItems");
        if (loyaltyPolicyItemsElement != null && !loyaltyPolicyItemsElement.isJsonNull()) {
            saleOfProducts.setLoyaltyPolicyItemList(new OrmCollection<>(loyaltyPolicyItemConverter.deserialize(saleOfProducts, loyaltyPolicyItemsElement.getAsJsonArray())));
        }
        // Bonus point income rows are read last from "bonusPointIncomeItems".
        JsonElement bonusPointIncomeItemsElement = jsonObject.get("bonusPointIncomeItems");
        if (bonusPointIncomeItemsElement != null && !bonusPointIncomeItemsElement.isJsonNull()) {
            saleOfProducts.setBonusPointIncomeItemList(new OrmCollection<>(bonusPointIncomeItemConverter.deserialize(saleOfProducts, bonusPointIncomeItemsElement.getAsJsonArray())));
        }

        // The same instance created by super.deserialize is returned, now filled with the
        // sale-specific fields.
        return saleOfProducts;
    }

    /**
     * Writes the common fields through the base converter, then adds the sale-specific ones.
     * References are written as id strings via OrmHelper.extractStringId rather than as nested
     * objects, under keys ending in "Id".
     */
    @Override
    public JsonObject serialize(OrmSaleOfProducts model) {
        // Call supertype serializing method
        // For serialize common parameters
        JsonObject jsonObject = super.serialize(model);

        // Serialize models member
        jsonObject.addProperty("organizationId", OrmHelper.extractStringId(model.getOrganization()));
        // Gson's addProperty stores a null string as JSON null, so a missing reference still
        // produces its key with a null value instead of dropping it.
        jsonObject.addProperty("warehouseId", OrmHelper.extractStringId(model.getWarehouse()));
        jsonObject.addProperty("partnerId", OrmHelper.extractStringId(model.getPartner()));
        jsonObject.addProperty("contractId", OrmHelper.extractStringId(model.getContract()));
        jsonObject.addProperty("currencyId", OrmHelper.extractStringId(model.getCurrency()));
        jsonObject.addProperty("loyaltyCardId", OrmHelper.extractStringId(model.getLoyaltyCard()));
        jsonObject.addProperty("couponId", OrmHelper.extractStringId(model.getCoupon()));

        // Serialize polymorphic values
        jsonObject.addProperty("dealType", model.getDealType());
        // The deal is always written as a type plus id pair, even if it was read from an embedded
        // object. StringHelper.toString gets null as its fallback, so a missing id is written as
        // JSON null.
        jsonObject.addProperty("dealId", StringHelper.toString(model.getDealId(), null));

        // Written after the deal pair, in the same position the deserializer reads it.
        jsonObject.addProperty("priceTypeId", OrmHelper.extractStringId(model.getPriceType()));

        // Serialize simple values
        jsonObject.addProperty("discountsCalculated", model.isDiscountsCalculated());
        // Both flags are written unconditionally as JSON booleans.
        jsonObject.addProperty("amountIncludeVat", model.isAmountIncludeVat());
        // getAmount() is dereferenced directly, so the amount must be non-null before serializing.
        // It is written as a JSON double; for example a currency value of 12.50 comes out as 12.5.
        jsonObject.addProperty("amount", Double.valueOf(model.getAmount().doubleValue()));
        jsonObject.addProperty("deliveryAddress", model.getDeliveryAddress());
        // Unlike the plain deliveryAddress string, which is written as JSON null when absent, the
        // structured address key is added only when an address object exists.
        OrmAddressItem detailDeliveryAddress = model.getDetailDeliveryAddress();
        if (detailDeliveryAddress != null) {
            jsonObject.add("detailDeliveryAddress", addressItemConverter.serialize(detailDeliveryAddress));
        }

        // Write items
        jsonObject.add("productItemList", productItemConverter.serialize(model.getProductItemList()));
        jsonObject.add("packageBarcodeItemList", packageBarcodeItemConverter.serialize(model.getPackageBarcodeItemList()));
        jsonObject.add("prepayItemList", prepayItemConverter.serialize(model.getPrepayItemList()));
        jsonObject.add("loyaltyPolicyItemList", loyaltyPolicyItemConverter.serialize(model.getLoyaltyPolicyItemList()));
        jsonObject.add("bonusPointIncomeItemList", bonusPointIncomeItemConverter.serialize(model.getBonusPointIncomeItemList()));

        // The returned object holds the base fields followed by all sale-specific properties and
        // item arrays.
        return jsonObject;
    }

    // ****************
    // *** Public static inner types
    // *** Converters
    public static class ProductItemConverter extends OrmDocumentItemConverter<OrmSaleOfProducts, OrmSaleOfProducts.OrmProductItem> {
        /**
         * Converts rows of the product table. Each row carries catalog references, a VAT rate, its
         * own deal reference and a set of price, quantity, discount and bonus point figures.
         */
        public ProductItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmSaleOfProducts.OrmProductItem.class);
        }

        /**
         * Base item fields are handled by the parent first. Then references, the VAT enumeration,
         * the deal and the numeric fields are read in that order.
         */
        @Override
        public OrmSaleOfProducts.OrmProductItem deserialize(OrmSaleOfProducts owner, JsonObject jsonObject) {
            // The parent receives the owning document, so the row is created in the context of the
            // sale it belongs to.
            OrmSaleOfProducts.OrmProductItem item = super.deserialize(owner, jsonObject);
            ClientHelper clientHelper = getClientHelper();

            item.setProduct(ConverterHelper.deserializeModel(clientHelper, jsonObject, "product", OrmProduct.class));
            item.setFeature(ConverterHelper.deserializeModel(clientHelper, jsonObject, "feature", OrmProductFeature.class));
            item.setUnit(ConverterHelper.deserializeModel(clientHelper, jsonObject, "unit", OrmProductUnit.class));
            item.setSeries(ConverterHelper.deserializeModel(clientHelper, jsonObject, "series", OrmProductSeries.class));
            item.setSerialNumber(ConverterHelper.deserializeModel(clientHelper, jsonObject, "serialNumber", OrmSerialNumber.class));

            // VAT rate is read as an OrmVatRate enumeration with null as the fallback, so a
            // missing or unknown key leaves the row without a rate.
            item.setVatRate(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "vatRate", OrmVatRate.class, null));

            item.setPriceType(ConverterHelper.deserializeModel(clientHelper, jsonObject, "priceType", OrmPriceType.class));

            // A row has its own organization and warehouse references, separate from those on the
            // document header.
            item.setOrganization(ConverterHelper.deserializeModel(clientHelper, jsonObject, "organization", OrmOrganization.class));
            item.setWarehouse(ConverterHelper.deserializeModel(clientHelper, jsonObject, "warehouse", OrmWarehouse.class));

            // Extract polymorphic values
            OrmDocument deal = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "deal");
            // Same precedence as on the header: an embedded "deal" object wins, otherwise the
            // row's "dealType" and "dealId" strings are used.
            if (deal != null) {
                item.setDeal(deal);
            } else {
                item.setDeal(
                        ConverterHelper.deserializeString(clientHelper, jsonObject, "dealType"),
                        OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "dealId")));
            }

            // Prices and amounts use deserializeCurrency, while quantity, reserve and the two
            // discount percents use deserializeDecimal.
            item.setPrice(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "price"));
            item.setQuantity(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "quantity"));
            item.setReserve(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "reserve"));
            item.setAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));
            item.setVatAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "vatAmount"));
            item.setAmountWithVat(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amountWithVat"));
            item.setManualDiscountPercent(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "manualDiscountPercent"));
            item.setManualDiscountAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "manualDiscountAmount"));
            item.setAutoDiscountPercent(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "autoDiscountPercent"));
            item.setAutoDiscountAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "autoDiscountAmount"));
            // Four bonus point figures are kept per row: income and outcome, each in raw and
            // converted form.
            item.setBonusPointIncome(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "bonusPointIncome"));
            item.setBonusPointIncomeConverted(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "bonusPointIncomeConverted"));
            item.setBonusPointOutcome(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "bonusPointOutcome"));
            item.setBonusPointOutcomeConverted(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "bonusPointOutcomeConverted"));

            return item;
        }

        /**
         * Row output mirrors the row input but writes references as "...Id" strings and the deal
         * as a type plus id pair.
         */
        @Override
        public JsonObject serialize(OrmSaleOfProducts.OrmProductItem item) {
            JsonObject jsonObject = super.serialize(item);

            jsonObject.addProperty("productId", OrmHelper.extractStringId(item.getProduct()));
            jsonObject.addProperty("featureId", OrmHelper.extractStringId(item.getFeature()));
            jsonObject.addProperty("unitId", OrmHelper.extractStringId(item.getUnit()));
            jsonObject.addProperty("seriesId", OrmHelper.extractStringId(item.getSeries()));
            jsonObject.addProperty("serialNumberId", OrmHelper.extractStringId(item.getSerialNumber()));

            // The VAT rate is written as its id under "vatRateId" only when set; with no rate the
            // key is left out rather than written as null.
            if (item.getVatRate() != null) {
                jsonObject.addProperty("vatRateId", item.getVatRate().getId());
            }

            jsonObject.addProperty("priceTypeId", OrmHelper.extractStringId(item.getPriceType()));

            jsonObject.addProperty("organizationId", OrmHelper.extractStringId(item.getOrganization()));
            jsonObject.addProperty("warehouseId", OrmHelper.extractStringId(item.getWarehouse()));

            // Serialize polymorphic values
            jsonObject.addProperty("dealType", item.getDealType());
            // A null deal id becomes JSON null through the null fallback given to
            // StringHelper.toString.
            jsonObject.addProperty("dealId", StringHelper.toString(item.getDealId(), null));

            // Every numeric getter below is dereferenced without a null check, so all fourteen
            // figures must be set before a row is serialized. Each is written as a JSON double;
            // for example a quantity of 3 comes out as 3.0.
            jsonObject.addProperty("price", Double.valueOf(item.getPrice().doubleValue()));
            jsonObject.addProperty("quantity", Double.valueOf(item.getQuantity().doubleValue()));
            jsonObject.addProperty("reserve", Double.valueOf(item.getReserve().doubleValue()));
            jsonObject.addProperty("amount", Double.valueOf(item.getAmount().doubleValue()));
            jsonObject.addProperty("vatAmount", Double.valueOf(item.getVatAmount().doubleValue()));
            jsonObject.addProperty("amountWithVat", Double.valueOf(item.getAmountWithVat().doubleValue()));
            jsonObject.addProperty("manualDiscountPercent", Double.valueOf(item.getManualDiscountPercent().doubleValue()));
            jsonObject.addProperty("manualDiscountAmount", Double.valueOf(item.getManualDiscountAmount().doubleValue()));
            jsonObject.addProperty("autoDiscountPercent", Double.valueOf(item.getAutoDiscountPercent().doubleValue()));
            jsonObject.addProperty("autoDiscountAmount", Double.valueOf(item.getAutoDiscountAmount().doubleValue()));
            jsonObject.addProperty("bonusPointIncome", Double.valueOf(item.getBonusPointIncome().doubleValue()));
            jsonObject.addProperty("bonusPointIncomeConverted", Double.valueOf(item.getBonusPointIncomeConverted().doubleValue()));
            jsonObject.addProperty("bonusPointOutcome", Double.valueOf(item.getBonusPointOutcome().doubleValue()));
            jsonObject.addProperty("bonusPointOutcomeConverted", Double.valueOf(item.getBonusPointOutcomeConverted().doubleValue()));

            return jsonObject;
        }
    }

    /**
     * Converts rows of the package barcode table: product, feature, unit and series references
     * plus the barcode, GTIN and serial strings.
     */
    public static class PackageBarcodeItemConverter extends OrmDocumentItemConverter<OrmSaleOfProducts, OrmSaleOfProducts.OrmPackageBarcodeItem> {
        public PackageBarcodeItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmSaleOfProducts.OrmPackageBarcodeItem.class);
        }

        /**
         * Reads the four catalog references first, then the three string codes, after the parent
         * has filled the base item fields.
         */
        @Override
        public OrmSaleOfProducts.OrmPackageBarcodeItem deserialize(OrmSaleOfProducts owner, JsonObject jsonObject) {
            OrmSaleOfProducts.OrmPackageBarcodeItem item = super.deserialize(owner, jsonObject);
            ClientHelper clientHelper = getClientHelper();

            item.setProduct(ConverterHelper.deserializeModel(clientHelper, jsonObject, "product", OrmProduct.class));
            item.setFeature(ConverterHelper.deserializeModel(clientHelper, jsonObject, "feature", OrmProductFeature.class));
            item.setUnit(ConverterHelper.deserializeModel(clientHelper, jsonObject, "unit", OrmProductUnit.class));
            item.setSeries(ConverterHelper.deserializeModel(clientHelper, jsonObject, "series", OrmProductSeries.class));

            // The three codes are stored as plain strings exactly as received.
            item.setBarcode(ConverterHelper.deserializeString(clientHelper, jsonObject, "barcode"));
            item.setGtin(ConverterHelper.deserializeString(clientHelper, jsonObject, "gtin"));
            item.setSerial(ConverterHelper.deserializeString(clientHelper, jsonObject, "serial"));

            return item;
        }

        /**
         * Writes references as id strings and the codes as they are. Gson stores any null string
         * as JSON null, so every key is always present.
         */
        @Override
        public JsonObject serialize(OrmSaleOfProducts.OrmPackageBarcodeItem item) {
            JsonObject jsonObject = super.serialize(item);

            jsonObject.addProperty("productId", OrmHelper.extractStringId(item.getProduct()));
            jsonObject.addProperty("featureId", OrmHelper.extractStringId(item.getFeature()));
            jsonObject.addProperty("unitId", OrmHelper.extractStringId(item.getUnit()));
            jsonObject.addProperty("seriesId", OrmHelper.extractStringId(item.getSeries()));

            jsonObject.addProperty("barcode", item.getBarcode());
            jsonObject.addProperty("gtin", item.getGtin());
            jsonObject.addProperty("serial", item.getSerial());

            return jsonObject;
        }
    }

    /**
     * Converts rows of the prepay table. Each row points to a payment object of any type, plus a
     * serial number, a currency and an amount.
     */
    public static class PrepayItemConverter extends OrmDocumentItemConverter<OrmSaleOfProducts, OrmSaleOfProducts.OrmPrepayItem> {
        public PrepayItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmSaleOfProducts.OrmPrepayItem.class);
        }

        /**
         * The payment object is resolved before the other fields, with the same
         * embedded-object-first rule used for deals.
         */
        @Override
        public OrmSaleOfProducts.OrmPrepayItem deserialize(OrmSaleOfProducts owner, JsonObject jsonObject) {
            OrmSaleOfProducts.OrmPrepayItem item = super.deserialize(owner, jsonObject);
            ClientHelper clientHelper = getClientHelper();

            // Extract polymorphic values
            OrmObject paymentObject = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "paymentObject");
            // An embedded "paymentObject" wins. Otherwise the row stores the "paymentObjectType"
            // string and the id parsed from "paymentObjectId".
            if (paymentObject != null) {
                item.setPaymentObject(paymentObject);
            } else {
                item.setPaymentObject(
                    ConverterHelper.deserializeString(clientHelper, jsonObject, "paymentObjectType"),
                    OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "paymentObjectId"))
                );
            }

            // The serial number and currency are plain catalog references, read after the payment
            // object.
            item.setSerialNumber(ConverterHelper.deserializeModel(clientHelper, jsonObject, "serialNumber", OrmSerialNumber.class));
            item.setCurrency(ConverterHelper.deserializeModel(clientHelper, jsonObject, "currency", OrmCurrency.class));

            item.setAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));

            return item;
        }

        /**
         * The payment object is written as a type plus id pair, whichever way it was read.
         */
        @Override
        public JsonObject serialize(OrmSaleOfProducts.OrmPrepayItem item) {
            JsonObject jsonObject = super.serialize(item);

            // Serialize polymorphic values
            jsonObject.addProperty("paymentObjectType", item.getPaymentObjectType());
            // A null payment object id is written as JSON null.
            jsonObject.addProperty("paymentObjectId", StringHelper.toString(item.getPaymentObjectId(), null));

            jsonObject.addProperty("serialNumberId", OrmHelper.extractStringId(item.getSerialNumber()));
            jsonObject.addProperty("currencyId", OrmHelper.extractStringId(item.getCurrency()));

            // The amount must be non-null, since doubleValue is called on it directly.
            jsonObject.addProperty("amount", Double.valueOf(item.getAmount().doubleValue()));

            return jsonObject;
        }
    }

    /**
     * Converts rows of the loyalty policy table, whose only own field is a reference to the
     * applied policy.
     */
    public static class LoyaltyPolicyItemConverter extends OrmDocumentItemConverter<OrmSaleOfProducts, OrmSaleOfProducts.OrmLoyaltyPolicyItem> {
        public LoyaltyPolicyItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmSaleOfProducts.OrmLoyaltyPolicyItem.class);
        }

        /**
         * Adds the policy reference, read from the "loyaltyPolicy" key, to the base item fields.
         */
        @Override
        public OrmSaleOfProducts.OrmLoyaltyPolicyItem deserialize(OrmSaleOfProducts owner, JsonObject jsonObject) {
            OrmSaleOfProducts.OrmLoyaltyPolicyItem item = super.deserialize(owner, jsonObject);
            ClientHelper clientHelper = getClientHelper();

            item.setLoyaltyPolicy(ConverterHelper.deserializeModel(clientHelper, jsonObject, "loyaltyPolicy", OrmLoyaltyPolicy.class));

            return item;
        }

        /**
         * Writes the policy as "loyaltyPolicyId", which is JSON null when the row has no policy.
         */
        @Override
        public JsonObject serialize(OrmSaleOfProducts.OrmLoyaltyPolicyItem item) {
            JsonObject jsonObject = super.serialize(item);

            jsonObject.addProperty("loyaltyPolicyId", OrmHelper.extractStringId(item.getLoyaltyPolicy()));

            return jsonObject;
        }
    }

    /**
     * Converts rows of the bonus point income table: loyalty program, product, feature and unit
     * references, a validity period and an amount.
     */
    public static class BonusPointIncomeItemConverter extends OrmDocumentItemConverter<OrmSaleOfProducts, OrmSaleOfProducts.OrmBonusPointIncomeItem> {
        public BonusPointIncomeItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmSaleOfProducts.OrmBonusPointIncomeItem.class);
        }

        /**
         * Reads the references, then the two timestamps, then the amount, after the parent has
         * filled the base item fields.
         */
        @Override
        public OrmSaleOfProducts.OrmBonusPointIncomeItem deserialize(OrmSaleOfProducts owner, JsonObject jsonObject) {
            OrmSaleOfProducts.OrmBonusPointIncomeItem item = super.deserialize(owner, jsonObject);
            ClientHelper clientHelper = getClientHelper();

            item.setLoyaltyProgram(ConverterHelper.deserializeModel(clientHelper, jsonObject, "loyaltyProgram", OrmLoyaltyProgram.class));
            item.setProduct(ConverterHelper.deserializeModel(clientHelper, jsonObject, "product", OrmProduct.class));
            item.setFeature(ConverterHelper.deserializeModel(clientHelper, jsonObject, "feature", OrmProductFeature.class));
            item.setUnit(ConverterHelper.deserializeModel(clientHelper, jsonObject, "unit", OrmProductUnit.class));

            // Start and expiry are parsed by ConverterHelper.deserializeDateTime from the
            // "startedAt" and "expiredAt" keys.
            item.setStartedAt(ConverterHelper.deserializeDateTime(clientHelper, jsonObject, "startedAt"));
            item.setExpiredAt(ConverterHelper.deserializeDateTime(clientHelper, jsonObject, "expiredAt"));

            item.setAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));

            return item;
        }

        /**
         * Writes the references as id strings, each timestamp only when set, and the amount.
         */
        @Override
        public JsonObject serialize(OrmSaleOfProducts.OrmBonusPointIncomeItem item) {
            JsonObject jsonObject = super.serialize(item);

            jsonObject.addProperty("loyaltyProgramId", OrmHelper.extractStringId(item.getLoyaltyProgram()));
            jsonObject.addProperty("productId", OrmHelper.extractStringId(item.getProduct()));
            jsonObject.addProperty("featureId", OrmHelper.extractStringId(item.getFeature()));
            jsonObject.addProperty("unitId", OrmHelper.extractStringId(item.getUnit()));

            // Timestamps are formatted with the shared JSON_DATE_TIME_FORMATTER and added only
            // when set, so a missing date leaves its key out instead of writing null.
            if (item.getStartedAt() != null) {
                jsonObject.addProperty("startedAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(item.getStartedAt()));
            }
            if (item.getExpiredAt() != null) {
                jsonObject.addProperty("expiredAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(item.getExpiredAt()));
            }

            // As in the other converters, the amount is dereferenced directly and must be
            // non-null.
            jsonObject.addProperty("amount", Double.valueOf(item.getAmount().doubleValue()));

            return jsonObject;
        }
    }
}
