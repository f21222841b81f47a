/*
 * Converts cash-register checks between Gson JSON objects and OrmCheck models, in both directions.
 * CheckConverter handles the check header on top of what OrmDocumentConverter already reads and
 * writes. It passes each of six item arrays to a nested converter that the constructor builds once
 * and reuses. Reading takes references as nested objects under bare keys such as "organization"
 * and arrays under keys such as "productItems". Writing flattens references to "...Id" strings and
 * emits arrays under "...ItemList" keys, so the two directions do not share one JSON shape. Each
 * item converter receives the check being built as its parent.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.documents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCashRegister;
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
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmPaymentOptionType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.network.converters.catalogs.ProductConverter;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmDocumentConverter;
import com.elderen.android.sdk.core.network.converters.OrmDocumentItemConverter;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

/**
 * Extends the generic document converter, so each override starts from the object or JSON its
 * superclass produced and only adds the check-specific keys.
 */
public class CheckConverter extends OrmDocumentConverter<OrmCheck> {
    /**
     * One converter per item list of a check. Each is created with the same ClientHelper as this
     * converter and reused on every call, so deserialize and serialize rely on the constructor
     * having filled all six fields.
     */
    private ProductItemConverter productItemConverter;
    private PackageBarcodeItemConverter packageBarcodeItemConverter;
    private PaymentItemConverter paymentItemConverter;
    private PrepayItemConverter prepayItemConverter;
    private LoyaltyPolicyItemConverter loyaltyPolicyItemConverter;
    private BonusPointIncomeItemConverter bonusPointIncomeItemConverter;

    public CheckConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmCheck.class);
        // ProductItemConverter builds its own ProductConverter in its constructor, so every
        // CheckConverter also carries one ProductConverter for inline products.
        productItemConverter = new ProductItemConverter(clientHelper);
        packageBarcodeItemConverter = new PackageBarcodeItemConverter(clientHelper);
        paymentItemConverter = new PaymentItemConverter(clientHelper);
        prepayItemConverter = new PrepayItemConverter(clientHelper);
        loyaltyPolicyItemConverter = new LoyaltyPolicyItemConverter(clientHelper);
        bonusPointIncomeItemConverter = new BonusPointIncomeItemConverter(clientHelper);
    }

    /**
     * Reads the header fields, then references, enumerations and amounts, and decodes the item
     * arrays last, once the check they belong to exists.
     */
    @Override
    public OrmCheck deserialize(JsonObject jsonObject) {
        // The base class returns the entity this method fills in. Every step below writes onto it,
        // and the boolean defaults are read from it, so this call must come first.
        final OrmCheck entity = super.deserialize(jsonObject);
        final ClientHelper clientHelper = getClientHelper();

        // The entity's current value is passed as the default, so a JSON without "archived" keeps
        // what the entity already held instead of forcing false. "closed", "discountsCalculated"
        // and "amountIncludeVat" below follow the same rule.
        entity.setArchived(ConverterHelper.deserializeBoolean(clientHelper, jsonObject, "archived", entity.isArchived()));

        // Each reference is read as a nested object under its bare key and resolved to the given
        // model class through ConverterHelper. serialize writes these same references back only as
        // "...Id" strings.
        entity.setOrganization(ConverterHelper.deserializeModel(clientHelper, jsonObject, "organization", OrmOrganization.class));
        entity.setPartner(ConverterHelper.deserializeModel(clientHelper, jsonObject, "partner", OrmPartner.class));
        entity.setContract(ConverterHelper.deserializeModel(clientHelper, jsonObject, "contract", OrmPartnerContract.class));
        entity.setCurrency(ConverterHelper.deserializeModel(clientHelper, jsonObject, "currency", OrmCurrency.class));
        entity.setLoyaltyCard(ConverterHelper.deserializeModel(clientHelper, jsonObject, "loyaltyCard", OrmLoyaltyCard.class));
        entity.setCoupon(ConverterHelper.deserializeModel(clientHelper, jsonObject, "coupon", OrmCoupon.class));
        entity.setSalesReport(ConverterHelper.deserializeModel(clientHelper, jsonObject, "salesReport", OrmSalesReport.class));
        entity.setCustomerOrder(ConverterHelper.deserializeModel(clientHelper, jsonObject, "customerOrder", OrmCustomerOrder.class));
        entity.setCashRegister(ConverterHelper.deserializeModel(clientHelper, jsonObject, "cashRegister", OrmCashRegister.class));
        entity.setPriceType(ConverterHelper.deserializeModel(clientHelper, jsonObject, "priceType", OrmPriceType.class));
        entity.setWarehouse(ConverterHelper.deserializeModel(clientHelper, jsonObject, "warehouse", OrmWarehouse.class));
        {
            // The seller may be one of several model types, so it is first read polymorphically
            // from "seller". Only when that yields null does the code fall back to the separate
            // "sellerType" and "sellerId" strings, which go to the two-argument setter with the id
            // parsed by OrmHelper.idFromString. For example, {"sellerType":"X","sellerId":"42"}
            // with no "seller" key takes the second path.
            final OrmModel seller = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "seller");
            if (seller != null) {
                entity.setSeller(seller);
            } else {
                entity.setSeller(ConverterHelper.deserializeString(clientHelper, jsonObject, "sellerType"),
                        OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "sellerId")));
            }
        }
        entity.setCashRegisterShift(ConverterHelper.deserializeModel(clientHelper, jsonObject, "cashRegisterShift", OrmCashRegisterShift.class));

        // Enumerations use null as the default, so a JSON without "type" sets the check's type to
        // null rather than keeping an earlier value. "status" below behaves the same way.
        entity.setType(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "type", OrmCheckType.class, null));
        entity.setClosed(ConverterHelper.deserializeBoolean(clientHelper, jsonObject, "closed", entity.isClosed()));
        entity.setStatus(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "status", OrmCheckStatus.class, null));
        entity.setClosedAt(ConverterHelper.deserializeDateTime(clientHelper, jsonObject, "closedAt"));
        entity.setDiscountsCalculated(ConverterHelper.deserializeBoolean(clientHelper, jsonObject, "discountsCalculated", entity.isDiscountsCalculated()));
        entity.setAmountIncludeVat(ConverterHelper.deserializeBoolean(clientHelper, jsonObject, "amountIncludeVat", entity.isAmountIncludeVat()));

        // Money fields go through deserializeCurrency. serialize later calls doubleValue on each
        // of them, so amount and both refund fields must be non-null by the time the check is
        // written.
        entity.setAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));
        entity.setBonusPointRefund(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "bonusPointRefund"));
        entity.setBonusPointRefundConverted(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "bonusPointRefundConverted"));
        {
            // An item array is decoded only if its key is present and not JSON null. Otherwise the
            // entity's existing list is left as it was, so omitting the key keeps the items the
            // entity already had. The check itself is passed as parent, and the decoded items are
            // wrapped in a new OrmCollection that replaces the previous list. A present value that
            // is not an array makes getAsJsonArray throw IllegalStateException.
            final JsonElement array = jsonObject.get("productItems");
            if (array != null && !array.isJsonNull()) {
                entity.setProductItemList(new OrmCollection<>(productItemConverter.deserialize(entity, array.getAsJsonArray())));
            }
        }
        {
            // Same presence rule as the product items; only the key and the converter differ.
            final JsonElement array = jsonObject.get("packageBarcodeItems");
            if (array != null && !array.isJsonNull()) {
                entity.setPackageBarcodeItemList(new OrmCollection<>(packageBarcodeItemConverter.deserialize(entity, array.getAsJsonArray())));
            }
        }
        {
            final JsonElement array = jsonObject.get("paymentItems");
            if (array != null && !array.isJsonNull()) {
                entity.setPaymentItemList(new OrmCollection<>(paymentItemConverter.deserialize(entity, array.getAsJsonArray())));
            }
        }
        {
            final JsonElement array = jsonObject.get("prepayItems");
            if (array != null && !array.isJsonNull()) {
                entity.setPrepayItemList(new OrmCollection<>(prepayItemConverter.deserialize(entity, array.getAsJsonArray())));
            }
        }
        {
            final JsonElement array = jsonObject.get("loyaltyPolicyItems");
            if (array != null && !array.isJsonNull()) {
                entity.setLoyaltyPolicyItemList(new OrmCollection<>(loyaltyPolicyItemConverter.deserialize(entity, array.getAsJsonArray())));
            }
        }
        {
            // Bonus-point income items are read last, but each array writes its own list, so the
            // order among these six blocks does not change the result.
            final JsonElement array = jsonObject.get("bonusPointIncomeItems");
            if (array != null && !array.isJsonNull()) {
                entity.setBonusPointIncomeItemList(new OrmCollection<>(bonusPointIncomeItemConverter.deserialize(entity, array.getAsJsonArray())));
            }
        }

        return entity;
    }

    /**
     * Builds the outgoing JSON for a check: header fields, flat reference ids, enumeration ids,
     * amounts, then the six item lists.
     */
    @Override
    public JsonObject serialize(OrmCheck entity) {
        // Starts from the base class's JSON and adds check fields on top. The keys written here
        // are flat ids and "...ItemList" arrays, not the nested "organization" or "productItems"
        // form that deserialize reads, so a field added on one side needs its own key on the
        // other.
        final JsonObject jsonObject = super.serialize(entity);

        jsonObject.addProperty("archived", entity.isArchived());
        // Gson's addProperty stores an explicit JSON null for a null String. So when
        // extractStringId yields null, the "...Id" key is still present with a null value rather
        // than left out.
        jsonObject.addProperty("organizationId", OrmHelper.extractStringId(entity.getOrganization()));
        jsonObject.addProperty("partnerId", OrmHelper.extractStringId(entity.getPartner()));
        jsonObject.addProperty("contractId", OrmHelper.extractStringId(entity.getContract()));
        jsonObject.addProperty("currencyId", OrmHelper.extractStringId(entity.getCurrency()));
        jsonObject.addProperty("loyaltyCardId", OrmHelper.extractStringId(entity.getLoyaltyCard()));
        jsonObject.addProperty("couponId", OrmHelper.extractStringId(entity.getCoupon()));
        jsonObject.addProperty("salesReportId", OrmHelper.extractStringId(entity.getSalesReport()));
        jsonObject.addProperty("customerOrderId", OrmHelper.extractStringId(entity.getCustomerOrder()));
        jsonObject.addProperty("cashRegisterId", OrmHelper.extractStringId(entity.getCashRegister()));
        jsonObject.addProperty("priceTypeId", OrmHelper.extractStringId(entity.getPriceType()));
        jsonObject.addProperty("warehouseId", OrmHelper.extractStringId(entity.getWarehouse()));
        jsonObject.addProperty("cashRegisterShiftId", OrmHelper.extractStringId(entity.getCashRegisterShift()));

        {
            // The seller is always written as its type-name and id pair, never as a nested object,
            // whichever of the two paths deserialize took.
            jsonObject.addProperty("sellerType", entity.getSellerType());
            jsonObject.addProperty("sellerId", StringHelper.toString(entity.getSellerId(), null));
        }

        // Unlike the reference ids, the enumerations and closedAt are skipped entirely when null,
        // so the output has no "typeId" key rather than a null one. The value written is the
        // enumeration's getId.
        if (entity.getType() != null) {
            jsonObject.addProperty("typeId", entity.getType().getId());
        }
        if (entity.getClosedAt() != null) {
            // closedAt is turned into text with the shared JSON date-time formatter, and
            // deserialize reads it back through deserializeDateTime.
            jsonObject.addProperty("closedAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(entity.getClosedAt()));
        }
        jsonObject.addProperty("discountsCalculated", entity.isDiscountsCalculated());
        jsonObject.addProperty("amountIncludeVat", entity.isAmountIncludeVat());

        if (entity.getStatus() != null) {
            jsonObject.addProperty("statusId", entity.getStatus().getId());
        }
        jsonObject.addProperty("closed", entity.isClosed());

        // Amounts are written as JSON doubles via doubleValue, without a null check, so a null
        // amount here throws NullPointerException.
        jsonObject.addProperty("amount", entity.getAmount().doubleValue());
        jsonObject.addProperty("bonusPointRefund", entity.getBonusPointRefund().doubleValue());
        jsonObject.addProperty("bonusPointRefundConverted", entity.getBonusPointRefundConverted().doubleValue());
        // Each item list is passed to its converter's serialize and added as a nested element
        // under an "...ItemList" key, while deserialize looks for the arrays under "...Items"
        // keys.
        jsonObject.add("productItemList", productItemConverter.serialize(entity.getProductItemList()));
        jsonObject.add("packageBarcodeItemList", packageBarcodeItemConverter.serialize(entity.getPackageBarcodeItemList()));
        jsonObject.add("paymentItemList", paymentItemConverter.serialize(entity.getPaymentItemList()));
        jsonObject.add("prepayItemList", prepayItemConverter.serialize(entity.getPrepayItemList()));
        jsonObject.add("loyaltyPolicyItemList", loyaltyPolicyItemConverter.serialize(entity.getLoyaltyPolicyItemList()));
        jsonObject.add("bonusPointIncomeItemList", bonusPointIncomeItemConverter.serialize(entity.getBonusPointIncomeItemList()));

        return jsonObject;
    }

    /**
     * Converts one product line of a check. It keeps its own ProductConverter because a product
     * flagged unknown travels inline as a full product object instead of by id.
     */
    public static class ProductItemConverter extends OrmDocumentItemConverter<OrmCheck, OrmCheck.OrmProductItem> {
        private ProductConverter productConverter;

        public ProductItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmCheck.OrmProductItem.class);
            productConverter = new ProductConverter(clientHelper);
        }

        @Override
        public OrmCheck.OrmProductItem deserialize(OrmCheck parent, JsonObject jsonObject) {
            // The parent is the check being built by CheckConverter.deserialize. The base class
            // returns the item entity that the rest of this method fills.
            final OrmCheck.OrmProductItem entity = super.deserialize(parent, jsonObject);
            final ClientHelper clientHelper = getClientHelper();

            // The referenced product is set first and may be replaced by the inline product read
            // just below.
            entity.setProduct(ConverterHelper.deserializeModel(clientHelper, jsonObject, "product", OrmProduct.class));
            {
                // The inline product is looked up under "unknownProductValue" first, and under
                // "unknownProduct" only when that key is absent or JSON null. When either one
                // holds an object, the object is decoded in full, flagged unknown and replaces the
                // product set from "product". For example,
                // {"product":{...},"unknownProductValue":null,"unknownProduct":{...}} ends with
                // the "unknownProduct" object as the line's product. A value that is not an object
                // makes getAsJsonObject throw IllegalStateException.
                JsonElement element = jsonObject.get("unknownProductValue");
                if (element == null || element.isJsonNull()) {
                    element = jsonObject.get("unknownProduct");
                }
                if (element != null && !element.isJsonNull()) {
                    OrmProduct product = productConverter.deserialize(element.getAsJsonObject());
                    // This flag makes serialize write the product inline again instead of as an
                    // id.
                    product.setUnknown(true);
                    entity.setProduct(product);
                }
            }
            entity.setFeature(ConverterHelper.deserializeModel(clientHelper, jsonObject, "feature", OrmProductFeature.class));
            entity.setUnit(ConverterHelper.deserializeModel(clientHelper, jsonObject, "unit", OrmProductUnit.class));
            entity.setSeries(ConverterHelper.deserializeModel(clientHelper, jsonObject, "series", OrmProductSeries.class));
            entity.setSerialNumber(ConverterHelper.deserializeModel(clientHelper, jsonObject, "serialNumber", OrmSerialNumber.class));
            // The VAT rate and taxation type default to null when absent, like the header
            // enumerations.
            entity.setVatRate(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "vatRate", OrmVatRate.class, null));
            entity.setPriceType(ConverterHelper.deserializeModel(clientHelper, jsonObject, "priceType", OrmPriceType.class));
            entity.setCustomerOrder(ConverterHelper.deserializeModel(clientHelper, jsonObject, "customerOrder", OrmCustomerOrder.class));
            entity.setTaxationType(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "taxationType", OrmTaxationType.class, null));

            // Currency amounts use deserializeCurrency, while quantity, reserve and the discount
            // percents use deserializeDecimal. serialize dereferences every one of them.
            entity.setPrice(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "price"));
            entity.setQuantity(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "quantity"));
            entity.setReserve(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "reserve"));
            entity.setAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));
            entity.setVatAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "vatAmount"));
            entity.setAmountWithVat(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amountWithVat"));

            entity.setManualDiscountPercent(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "manualDiscountPercent"));
            entity.setManualDiscountAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "manualDiscountAmount"));
            entity.setAutoDiscountPercent(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "autoDiscountPercent"));
            entity.setAutoDiscountAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "autoDiscountAmount"));

            entity.setBonusPointIncome(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "bonusPointIncome"));
            entity.setBonusPointIncomeConverted(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "bonusPointIncomeConverted"));
            entity.setBonusPointOutcome(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "bonusPointOutcome"));
            entity.setBonusPointOutcomeConverted(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "bonusPointOutcomeConverted"));
            entity.setBonusPointOutcomeReserve(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "bonusPointOutcomeReserve"));
            entity.setBonusPointOutcomeReserveConverted(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "bonusPointOutcomeReserveConverted"));

            return entity;
        }

        @Override
        public JsonObject serialize(OrmCheck.OrmProductItem entity) {
            final JsonObject jsonObject = super.serialize(entity);

            // A null product writes neither key. A product flagged unknown is written in full
            // under "unknownProductValue", the key deserialize checks first; otherwise only
            // "productId" is written. This method never writes the fallback key "unknownProduct".
            if (entity.getProduct() != null) {
                if (entity.getProduct().isUnknown()) {
                    jsonObject.add("unknownProductValue", productConverter.serialize(entity.getProduct()));
                } else {
                    jsonObject.addProperty("productId", OrmHelper.extractStringId(entity.getProduct()));
                }
            }

            jsonObject.addProperty("featureId", OrmHelper.extractStringId(entity.getFeature()));
            jsonObject.addProperty("unitId", OrmHelper.extractStringId(entity.getUnit()));
            jsonObject.addProperty("seriesId", OrmHelper.extractStringId(entity.getSeries()));
            jsonObject.addProperty("serialNumberId", OrmHelper.extractStringId(entity.getSerialNumber()));
            // vatRateId and taxationTypeId are left out when null, unlike the id fields around
            // them, which Gson writes as JSON null.
            if (entity.getVatRate() != null) {
                jsonObject.addProperty("vatRateId", entity.getVatRate().getId());
            }
            jsonObject.addProperty("priceTypeId", OrmHelper.extractStringId(entity.getPriceType()));
            jsonObject.addProperty("customerOrderId", OrmHelper.extractStringId(entity.getCustomerOrder()));
            if (entity.getTaxationType() != null) {
                jsonObject.addProperty("taxationTypeId", entity.getTaxationType().getId());
            }

            // doubleValue is called on every numeric getter below without a check, so each must
            // return non-null. The values become JSON doubles.
            jsonObject.addProperty("price", entity.getPrice().doubleValue());
            jsonObject.addProperty("quantity", entity.getQuantity().doubleValue());
            jsonObject.addProperty("reserve", entity.getReserve().doubleValue());
            jsonObject.addProperty("amount", entity.getAmount().doubleValue());
            jsonObject.addProperty("vatAmount", entity.getVatAmount().doubleValue());
            jsonObject.addProperty("amountWithVat", entity.getAmountWithVat().doubleValue());

            jsonObject.addProperty("manualDiscountPercent", entity.getManualDiscountPercent().doubleValue());
            jsonObject.addProperty("manualDiscountAmount", entity.getManualDiscountAmount().doubleValue());
            jsonObject.addProperty("autoDiscountPercent", entity.getAutoDiscountPercent().doubleValue());
            jsonObject.addProperty("autoDiscountAmount", entity.getAutoDiscountAmount().doubleValue());

            jsonObject.addProperty("bonusPointIncome", entity.getBonusPointIncome().doubleValue());
            jsonObject.addProperty("bonusPointIncomeConverted", entity.getBonusPointIncomeConverted().doubleValue());
            jsonObject.addProperty("bonusPointOutcome", entity.getBonusPointOutcome().doubleValue());
            jsonObject.addProperty("bonusPointOutcomeConverted", entity.getBonusPointOutcomeConverted().doubleValue());
            jsonObject.addProperty("bonusPointOutcomeReserve", entity.getBonusPointOutcomeReserve().doubleValue());
            jsonObject.addProperty("bonusPointOutcomeReserveConverted", entity.getBonusPointOutcomeReserveConverted().doubleValue());

            return jsonObject;
        }
    }

    /**
     * Converts one package-barcode line: four product references plus the strings barcode, gtin
     * and serial. The strings use the same key in both directions; the references are read as
     * nested objects and written as "...Id" strings.
     */
    public static class PackageBarcodeItemConverter extends OrmDocumentItemConverter<OrmCheck, OrmCheck.OrmPackageBarcodeItem> {
        public PackageBarcodeItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmCheck.OrmPackageBarcodeItem.class);
        }

        @Override
        public OrmCheck.OrmPackageBarcodeItem deserialize(OrmCheck parent, JsonObject jsonObject) {
            final OrmCheck.OrmPackageBarcodeItem entity = super.deserialize(parent, jsonObject);
            final ClientHelper clientHelper = getClientHelper();

            entity.setProduct(ConverterHelper.deserializeModel(clientHelper, jsonObject, "product", OrmProduct.class));
            entity.setFeature(ConverterHelper.deserializeModel(clientHelper, jsonObject, "feature", OrmProductFeature.class));
            entity.setUnit(ConverterHelper.deserializeModel(clientHelper, jsonObject, "unit", OrmProductUnit.class));
            entity.setSeries(ConverterHelper.deserializeModel(clientHelper, jsonObject, "series", OrmProductSeries.class));

            entity.setBarcode(ConverterHelper.deserializeString(clientHelper, jsonObject, "barcode"));
            entity.setGtin(ConverterHelper.deserializeString(clientHelper, jsonObject, "gtin"));
            entity.setSerial(ConverterHelper.deserializeString(clientHelper, jsonObject, "serial"));

            return entity;
        }

        @Override
        public JsonObject serialize(OrmCheck.OrmPackageBarcodeItem entity) {
            final JsonObject jsonObject = super.serialize(entity);

            // A null String becomes an explicit JSON null through Gson, so all seven keys written
            // here are always present in the output.
            jsonObject.addProperty("productId", OrmHelper.extractStringId(entity.getProduct()));
            jsonObject.addProperty("featureId", OrmHelper.extractStringId(entity.getFeature()));
            jsonObject.addProperty("unitId", OrmHelper.extractStringId(entity.getUnit()));
            jsonObject.addProperty("seriesId", OrmHelper.extractStringId(entity.getSeries()));
            jsonObject.addProperty("barcode", entity.getBarcode());
            jsonObject.addProperty("gtin", entity.getGtin());
            jsonObject.addProperty("serial", entity.getSerial());

            return jsonObject;
        }
    }

    /**
     * Converts one payment line of a check: the payment option type, an optional gift card given
     * as a product with its serial number, and three amounts.
     */
    public static class PaymentItemConverter extends OrmDocumentItemConverter<OrmCheck, OrmCheck.OrmPaymentItem> {
        public PaymentItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmCheck.OrmPaymentItem.class);
        }

        @Override
        public OrmCheck.OrmPaymentItem deserialize(OrmCheck parent, JsonObject jsonObject) {
            final OrmCheck.OrmPaymentItem entity = super.deserialize(parent, jsonObject);
            final ClientHelper clientHelper = getClientHelper();

            // The option type defaults to null when absent, and serialize then leaves out
            // "paymentOptionTypeId".
            entity.setPaymentOptionType(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "paymentOptionType", OrmPaymentOptionType.class, null));
            // The gift card is resolved as an OrmProduct and its serial number as an
            // OrmSerialNumber, each from a nested object.
            entity.setGiftCard(ConverterHelper.deserializeModel(clientHelper, jsonObject, "giftCard", OrmProduct.class));
            entity.setGiftCardSerialNumber(ConverterHelper.deserializeModel(clientHelper, jsonObject, "giftCardSerialNumber", OrmSerialNumber.class));

            entity.setAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));
            entity.setGiftCardAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "giftCardAmount"));
            entity.setGiftCardAmountReserve(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "giftCardAmountReserve"));

            return entity;
        }

        @Override
        public JsonObject serialize(OrmCheck.OrmPaymentItem entity) {
            final JsonObject jsonObject = super.serialize(entity);

            if (entity.getPaymentOptionType() != null) {
                jsonObject.addProperty("paymentOptionTypeId", entity.getPaymentOptionType().getId());
            }
            jsonObject.addProperty("giftCardId", OrmHelper.extractStringId(entity.getGiftCard()));
            jsonObject.addProperty("giftCardSerialNumberId", OrmHelper.extractStringId(entity.getGiftCardSerialNumber()));

            // All three amounts are dereferenced, so a payment line needs non-null amount,
            // giftCardAmount and giftCardAmountReserve before it is written.
            jsonObject.addProperty("amount", entity.getAmount().doubleValue());
            jsonObject.addProperty("giftCardAmount", entity.getGiftCardAmount().doubleValue());
            jsonObject.addProperty("giftCardAmountReserve", entity.getGiftCardAmountReserve().doubleValue());

            return jsonObject;
        }
    }

    /**
     * Converts one prepayment line, which points to two documents of any type, "document" and
     * "order". Each is read with the same two-step rule as the check's seller.
     */
    public static class PrepayItemConverter extends OrmDocumentItemConverter<OrmCheck, OrmCheck.OrmPrepayItem> {
        public PrepayItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmCheck.OrmPrepayItem.class);
        }

        @Override
        public OrmCheck.OrmPrepayItem deserialize(OrmCheck parent, JsonObject jsonObject) {
            final OrmCheck.OrmPrepayItem entity = super.deserialize(parent, jsonObject);
            final ClientHelper clientHelper = getClientHelper();

            {
                // The nested polymorphic object is tried first. If it yields null, the
                // two-argument setter gets the "documentType" string and the id parsed from
                // "documentId". For example, {"documentType":"T","documentId":"7"} with no
                // "document" key takes the second path.
                final OrmDocument document = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "document");
                if (document != null) {
                    entity.setDocument(document);
                } else {
                    entity.setDocument(ConverterHelper.deserializeString(clientHelper, jsonObject, "documentType"),
                            OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "documentId")));
                }
            }
            {
                // Same two-step rule for the order, with the keys "order", "orderType" and
                // "orderId".
                final OrmDocument order = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "order");
                if (order != null) {
                    entity.setOrder(order);
                } else {
                    entity.setOrder(ConverterHelper.deserializeString(clientHelper, jsonObject, "orderType"),
                            OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "orderId")));
                }
            }

            entity.setCurrency(ConverterHelper.deserializeModel(clientHelper, jsonObject, "currency", OrmCurrency.class));
            entity.setAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));

            return entity;
        }

        @Override
        public JsonObject serialize(OrmCheck.OrmPrepayItem entity) {
            final JsonObject jsonObject = super.serialize(entity);

            // Both documents are written only as type-name and id strings. So a document read from
            // a nested object comes back out in the flat form.
            jsonObject.addProperty("documentType", entity.getDocumentType());
            jsonObject.addProperty("documentId", StringHelper.toString(entity.getDocumentId(), null));
            jsonObject.addProperty("orderType", entity.getOrderType());
            jsonObject.addProperty("orderId", StringHelper.toString(entity.getOrderId(), null));

            jsonObject.addProperty("currencyId", OrmHelper.extractStringId(entity.getCurrency()));
            // The amount is dereferenced without a check and must be non-null.
            jsonObject.addProperty("amount", entity.getAmount().doubleValue());

            return jsonObject;
        }
    }

    /**
     * Converts one loyalty-policy line, which carries only a reference to an OrmLoyaltyPolicy. It
     * is read from the nested "loyaltyPolicy" object and written as "loyaltyPolicyId".
     */
    public static class LoyaltyPolicyItemConverter extends OrmDocumentItemConverter<OrmCheck, OrmCheck.OrmLoyaltyPolicyItem> {
        public LoyaltyPolicyItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmCheck.OrmLoyaltyPolicyItem.class);
        }

        @Override
        public OrmCheck.OrmLoyaltyPolicyItem deserialize(OrmCheck parent, JsonObject jsonObject) {
            final OrmCheck.OrmLoyaltyPolicyItem entity = super.deserialize(parent, jsonObject);
            final ClientHelper clientHelper = getClientHelper();

            entity.setLoyaltyPolicy(ConverterHelper.deserializeModel(clientHelper, jsonObject, "loyaltyPolicy", OrmLoyaltyPolicy.class));

            return entity;
        }

        @Override
        public JsonObject serialize(OrmCheck.OrmLoyaltyPolicyItem entity) {
            final JsonObject jsonObject = super.serialize(entity);

            jsonObject.addProperty("loyaltyPolicyId", OrmHelper.extractStringId(entity.getLoyaltyPolicy()));

            return jsonObject;
        }
    }

    /**
     * Converts one bonus-point income line: references to a loyalty program, product, feature and
     * unit, a start and an expiry date-time, and an amount.
     */
    public static class BonusPointIncomeItemConverter extends OrmDocumentItemConverter<OrmCheck, OrmCheck.OrmBonusPointIncomeItem> {
        public BonusPointIncomeItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmCheck.OrmBonusPointIncomeItem.class);
        }

        @Override
        public OrmCheck.OrmBonusPointIncomeItem deserialize(OrmCheck parent, JsonObject jsonObject) {
            final OrmCheck.OrmBonusPointIncomeItem entity = super.deserialize(parent, jsonObject);
            final ClientHelper clientHelper = getClientHelper();

            entity.setLoyaltyProgram(ConverterHelper.deserializeModel(clientHelper, jsonObject, "loyaltyProgram", OrmLoyaltyProgram.class));
            entity.setProduct(ConverterHelper.deserializeModel(clientHelper, jsonObject, "product", OrmProduct.class));
            entity.setFeature(ConverterHelper.deserializeModel(clientHelper, jsonObject, "feature", OrmProductFeature.class));
            entity.setUnit(ConverterHelper.deserializeModel(clientHelper, jsonObject, "unit", OrmProductUnit.class));

            // Either date-time may be missing from the JSON. serialize then leaves that key out
            // rather than writing null.
            entity.setStartedAt(ConverterHelper.deserializeDateTime(clientHelper, jsonObject, "startedAt"));
            entity.setExpiredAt(ConverterHelper.deserializeDateTime(clientHelper, jsonObject, "expiredAt"));

            entity.setAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));

            return entity;
        }

        @Override
        public JsonObject serialize(OrmCheck.OrmBonusPointIncomeItem entity) {
            final JsonObject jsonObject = super.serialize(entity);

            jsonObject.addProperty("loyaltyProgramId", OrmHelper.extractStringId(entity.getLoyaltyProgram()));
            jsonObject.addProperty("productId", OrmHelper.extractStringId(entity.getProduct()));
            jsonObject.addProperty("featureId", OrmHelper.extractStringId(entity.getFeature()));
            jsonObject.addProperty("unitId", OrmHelper.extractStringId(entity.getUnit()));

            // The dates are optional and formatted with the shared JSON date-time formatter. The
            // amount below has no such guard and must be non-null.
            if (entity.getStartedAt() != null) {
                jsonObject.addProperty("startedAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(entity.getStartedAt()));
            }
            if (entity.getExpiredAt() != null) {
                jsonObject.addProperty("expiredAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(entity.getExpiredAt()));
            }

            jsonObject.addProperty("amount", entity.getAmount().doubleValue());

            return jsonObject;
        }
    }
}
