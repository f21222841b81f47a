/*
 * Converts customer order documents between Gson JSON objects and OrmCustomerOrder models,
 * including four kinds of line items and an optional structured delivery address. The outer
 * converter lets its base class handle the common document fields. It then fills order-level
 * references, status, flags and amount, and hands each nested array to an item converter built
 * once in the constructor. Every item converter follows the same pattern: base item fields first,
 * then its own fields, with the parent order passed in while reading. Reading expects nested
 * objects under keys such as "organization" and "productItems", while writing emits flat id keys
 * such as "organizationId" and list keys ending in "List".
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
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPaymentOption;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCustomerOrderStatus;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.other.OrmAddressItem;
import com.elderen.android.natiwator.sdk.core.network.converters.other.AddressItemConverter;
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
 * Order-level converter that owns one instance of each item converter and reuses it on every call;
 * all of them receive the ClientHelper given to the constructor.
 */
public class CustomerOrderConverter extends OrmDocumentConverter<OrmCustomerOrder> {

    /**
     * Reads the "productItems" array and writes the product item list.
     */
    private ProductItemConverter productItemConverter;
    /**
     * Handles prepayment lines, whose payment object may arrive either nested or as a separate
     * type and id pair.
     */
    private PrepayItemConverter prepayItemConverter;
    /**
     * Handles the "loyaltyPolicyItems" array and the loyalty policy item list.
     */
    private LoyaltyPolicyItemConverter loyaltyPolicyItemConverter;
    /**
     * Handles the "bonusPointIncomeItems" array and the bonus point income item list.
     */
    private BonusPointIncomeItemConverter bonusPointIncomeItemConverter;
    /**
     * Used for the single optional detailDeliveryAddress object, not for an array.
     */
    private AddressItemConverter addressItemConverter;

    /**
     * Builds every nested converter eagerly, so deserialize and serialize use them without null
     * checks or lazy setup.
     */
    public CustomerOrderConverter(ClientHelper clientHelper) {

        super(clientHelper, OrmCustomerOrder.class);

        this.productItemConverter = new ProductItemConverter(clientHelper);
        this.prepayItemConverter = new PrepayItemConverter(clientHelper);
        this.loyaltyPolicyItemConverter = new LoyaltyPolicyItemConverter(clientHelper);
        this.bonusPointIncomeItemConverter = new BonusPointIncomeItemConverter(clientHelper);
        this.addressItemConverter = new AddressItemConverter(clientHelper);
    }

    /**
     * Reads in a fixed order: base fields from super, then references, status, flags and amount,
     * then the optional address and the item arrays. Returns the instance that super.deserialize
     * created, filled in place.
     */
    public OrmCustomerOrder deserialize(JsonObject jsonObject) {

        // Must run first, because every later setter acts on this instance and the two boolean
        // reads below take its current values as their defaults.
        OrmCustomerOrder customerOrder = super.deserialize(jsonObject);

        ClientHelper clientHelper = this.getClientHelper();

        // Each reference is read from its own key through ConverterHelper with the same
        // ClientHelper.
        customerOrder.setOrganization(ConverterHelper.deserializeModel(clientHelper, jsonObject, "organization", OrmOrganization.class));
        customerOrder.setPartner(ConverterHelper.deserializeModel(clientHelper, jsonObject, "partner", OrmPartner.class));
        customerOrder.setContract(ConverterHelper.deserializeModel(clientHelper, jsonObject, "contract", OrmPartnerContract.class));
        customerOrder.setCurrency(ConverterHelper.deserializeModel(clientHelper, jsonObject, "currency", OrmCurrency.class));
        customerOrder.setLoyaltyCard(ConverterHelper.deserializeModel(clientHelper, jsonObject, "loyaltyCard", OrmLoyaltyCard.class));
        customerOrder.setCoupon(ConverterHelper.deserializeModel(clientHelper, jsonObject, "coupon", OrmCoupon.class));

        // Created is passed as the fallback status; the product line VAT rate below passes null
        // instead.
        customerOrder.setStatus(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "status", OrmCustomerOrderStatus.class, OrmCustomerOrderStatus.Created));
        customerOrder.setPriceType(ConverterHelper.deserializeModel(clientHelper, jsonObject, "priceType", OrmPriceType.class));
        customerOrder.setWarehouse(ConverterHelper.deserializeModel(clientHelper, jsonObject, "warehouse", OrmWarehouse.class));
        customerOrder.setPaymentOption(ConverterHelper.deserializeModel(clientHelper, jsonObject, "paymentOption", OrmPaymentOption.class));

        // The order's current flag values, as left by super.deserialize or the model itself, are
        // passed as the defaults for both boolean reads.
        customerOrder.setDiscountsCalculated(ConverterHelper.deserializeBoolean(clientHelper, jsonObject, "discountsCalculated", customerOrder.isDiscountsCalculated()));
        customerOrder.setAmountIncludeVat(ConverterHelper.deserializeBoolean(clientHelper, jsonObject, "amountIncludeVat", customerOrder.isAmountIncludeVat()));
        customerOrder.setAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));

        customerOrder.setDeliveryAddress(ConverterHelper.deserializeString(clientHelper, jsonObject, "deliveryAddress"));

        {
            // The structured address is read from the raw JsonObject rather than through
            // ConverterHelper, because it is converted by addressItemConverter.
            JsonElement jsonElement = jsonObject.get("detailDeliveryAddress");
            // An absent key or a JSON null leaves the detail address untouched; getAsJsonObject on
            // the next line throws IllegalStateException if the value is an array or primitive.
            if (jsonElement != null && !jsonElement.isJsonNull())  {
                customerOrder.setDetailDeliveryAddress(this.addressItemConverter.deserialize(jsonElement.getAsJsonObject()));
            }
        }

        {
            // Same guard for each item array: when the key is missing or JSON null the list setter
            // is never called, so the order keeps whatever list it already had.
            JsonElement jsonElement = jsonObject.get("productItems");
            if (jsonElement != null && !jsonElement.isJsonNull()) {
                // The order is passed as the parent model for the whole array, and the returned
                // items are wrapped in a new OrmCollection. getAsJsonArray throws
                // IllegalStateException if the value is not an array.
                customerOrder.setProductItemList(new OrmCollection<>(this.productItemConverter.deserialize(customerOrder, jsonElement.getAsJsonArray())));
            }
        }

        {
            // Prepayment lines follow the same present-and-not-null rule as product lines.
            JsonElement jsonElement = jsonObject.get("prepayItems");
            if (jsonElement != null && !jsonElement.isJsonNull()) {
                customerOrder.setPrepayItemList(new OrmCollection<>(this.prepayItemConverter.deserialize(customerOrder, jsonElement.getAsJsonArray())));
            }
        }

        {
            // Loyalty policy lines, read under "loyaltyPolicyItems".
            JsonElement jsonElement = jsonObject.get("loyaltyPolicyItems");
            if (jsonElement != null && !jsonElement.isJsonNull()) {
                customerOrder.setLoyaltyPolicyItemList(new OrmCollection<>(this.loyaltyPolicyItemConverter.deserialize(customerOrder, jsonElement.getAsJsonArray())));
            }
        }

        {
            // Bonus point income lines, read under "bonusPointIncomeItems"; this is the last step
            // before the order is returned.
            JsonElement jsonElement = jsonObject.get("bonusPointIncomeItems");
            if (jsonElement != null && !jsonElement.isJsonNull()) {
                customerOrder.setBonusPointIncomeItemList(new OrmCollection<>(this.bonusPointIncomeItemConverter.deserialize(customerOrder, jsonElement.getAsJsonArray())));
            }
        }

        return customerOrder;
    }

    /**
     * Builds the outgoing JSON from the base document fields plus flat ids, the status id, flags,
     * amounts, the address and all four item lists. Its key names differ from those deserialize
     * reads.
     */
    public JsonObject serialize(OrmCustomerOrder customerOrder) {

        JsonObject jsonObject = super.serialize(customerOrder);

        // Gson's addProperty with a String stores JSON null when the value is null, so a null id
        // from extractStringId still produces the key, unlike statusId below.
        jsonObject.addProperty("organizationId", OrmHelper.extractStringId(customerOrder.getOrganization()));
        jsonObject.addProperty("partnerId", OrmHelper.extractStringId(customerOrder.getPartner()));
        jsonObject.addProperty("contractId", OrmHelper.extractStringId(customerOrder.getContract()));
        jsonObject.addProperty("currencyId", OrmHelper.extractStringId(customerOrder.getCurrency()));
        jsonObject.addProperty("loyaltyCardId", OrmHelper.extractStringId(customerOrder.getLoyaltyCard()));
        jsonObject.addProperty("couponId", OrmHelper.extractStringId(customerOrder.getCoupon()));

        jsonObject.addProperty("priceTypeId", OrmHelper.extractStringId(customerOrder.getPriceType()));
        jsonObject.addProperty("warehouseId", OrmHelper.extractStringId(customerOrder.getWarehouse()));
        jsonObject.addProperty("paymentOptionId", OrmHelper.extractStringId(customerOrder.getPaymentOption()));

        // statusId is written only when a status is set; with no status the key is absent rather
        // than null.
        if (customerOrder.getStatus() != null) {
            jsonObject.addProperty("statusId", customerOrder.getStatus().getId());
        }

        // Both flags are always written from the model.
        jsonObject.addProperty("discountsCalculated", customerOrder.isDiscountsCalculated());
        jsonObject.addProperty("amountIncludeVat", customerOrder.isAmountIncludeVat());
        // amount is converted with doubleValue, so serialization requires a non-null amount; a
        // null here throws NullPointerException.
        jsonObject.addProperty("amount", customerOrder.getAmount().doubleValue());

        // The free-text address is written next to the optional structured one. A null string
        // becomes JSON null.
        jsonObject.addProperty("deliveryAddress", customerOrder.getDeliveryAddress());

        {
            // The structured address is added only when present; otherwise the key is left out
            // entirely.
            OrmAddressItem detailDeliveryAddress = customerOrder.getDetailDeliveryAddress();
            if (detailDeliveryAddress != null) {
                jsonObject.add("detailDeliveryAddress", this.addressItemConverter.serialize(detailDeliveryAddress));
            }
        }

        // Each list goes to the item converter's collection overload, with no null check here, and
        // is written under a key ending in "List". For example, "productItemList" is written,
        // whereas deserialize reads "productItems".
        jsonObject.add("productItemList", this.productItemConverter.serialize(customerOrder.getProductItemList()));
        jsonObject.add("prepayItemList", this.prepayItemConverter.serialize(customerOrder.getPrepayItemList()));
        jsonObject.add("loyaltyPolicyItemList", this.loyaltyPolicyItemConverter.serialize(customerOrder.getLoyaltyPolicyItemList()));
        jsonObject.add("bonusPointIncomeItemList", this.bonusPointIncomeItemConverter.serialize(customerOrder.getBonusPointIncomeItemList()));

        return jsonObject;
    }

    /**
     * Converts single order product lines, covering catalog references, price and quantity,
     * reserve, VAT, discounts and bonus points.
     */
    public static class ProductItemConverter extends OrmDocumentItemConverter<OrmCustomerOrder, OrmCustomerOrder.OrmProductItem> {

        public ProductItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmCustomerOrder.OrmProductItem.class);
        }

        /**
         * Fills a product line after the base item converter has created it from the shared item
         * fields and the owning order.
         */
        public OrmCustomerOrder.OrmProductItem deserialize(OrmCustomerOrder model, JsonObject jsonObject) {

            OrmCustomerOrder.OrmProductItem item = super.deserialize(model, jsonObject);

            ClientHelper clientHelper = this.getClientHelper();

            item.setProduct(ConverterHelper.deserializeModel(clientHelper, jsonObject, "product", OrmProduct.class));
            item.setFeature(ConverterHelper.deserializeModel(clientHelper, jsonObject, "feature", OrmProductFeature.class));
            item.setUnit(ConverterHelper.deserializeModel(clientHelper, jsonObject, "unit", OrmProductUnit.class));
            item.setSeries(ConverterHelper.deserializeModel(clientHelper, jsonObject, "series", OrmProductSeries.class));
            item.setSerialNumber(ConverterHelper.deserializeModel(clientHelper, jsonObject, "serialNumber", OrmSerialNumber.class));
            // null is passed as the fallback VAT rate; serialize handles a null rate by leaving
            // out vatRateId.
            item.setVatRate(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject,"vatRate", OrmVatRate.class, null));
            item.setPriceType(ConverterHelper.deserializeModel(clientHelper, jsonObject, "priceType", OrmPriceType.class));
            item.setOrganization(ConverterHelper.deserializeModel(clientHelper, jsonObject, "organization", OrmOrganization.class));
            item.setWarehouse(ConverterHelper.deserializeModel(clientHelper, jsonObject, "warehouse", OrmWarehouse.class));
            item.setPrice(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "price"));
            // Quantities, reserve and discount percentages go through deserializeDecimal, while
            // money values go through deserializeCurrency.
            item.setQuantity(ConverterHelper.deserializeDecimal(clientHelper, jsonObject,"quantity"));

            item.setReserve(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "reserve"));
            item.setAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));
            item.setVatAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "vatAmount"));
            item.setAmountWithVat(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amountWithVat"));

            // Manual and automatic discounts are each read as a percent and amount pair,
            // independently of one another.
            item.setManualDiscountPercent(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "manualDiscountPercent"));
            item.setManualDiscountAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "manualDiscountAmount"));
            item.setAutoDiscountPercent(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "autoDiscountPercent"));
            item.setAutoDiscountAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "autoDiscountAmount"));

            // Bonus points come in raw and converted pairs for both income and outcome.
            item.setBonusPointIncome(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "bonusPointIncome"));
            item.setBonusPointIncomeConverted(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "bonusPointIncomeConverted"));
            item.setBonusPointOutcome(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "bonusPointOutcome"));
            item.setBonusPointOutcomeConverted(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "bonusPointOutcomeConverted"));

            return item;
        }

        /**
         * Writes references as flat ids and every numeric field via doubleValue, so all fourteen
         * numeric getters must return non-null values or serialization throws
         * NullPointerException.
         */
        public JsonObject serialize(OrmCustomerOrder.OrmProductItem model) {

            JsonObject jsonObject = super.serialize(model);

            jsonObject.addProperty("productId", OrmHelper.extractStringId(model.getProduct()));
            jsonObject.addProperty("featureId", OrmHelper.extractStringId(model.getFeature()));
            jsonObject.addProperty("unitId", OrmHelper.extractStringId(model.getUnit()));
            jsonObject.addProperty("seriesId", OrmHelper.extractStringId(model.getSeries()));
            jsonObject.addProperty("serialNumberId", OrmHelper.extractStringId(model.getSerialNumber()));
            // Only the VAT rate is null-checked; the other references go through extractStringId,
            // and their keys are written even when they are null.
            if (model.getVatRate() != null) {
                jsonObject.addProperty("vatRateId", model.getVatRate().getId());
            }
            jsonObject.addProperty("priceTypeId", OrmHelper.extractStringId(model.getPriceType()));
            jsonObject.addProperty("organizationId", OrmHelper.extractStringId(model.getOrganization()));

            jsonObject.addProperty("warehouseId", OrmHelper.extractStringId(model.getWarehouse()));
            // Numbers are sent as JSON doubles from here on.
            jsonObject.addProperty("price", model.getPrice().doubleValue());

            jsonObject.addProperty("quantity", model.getQuantity().doubleValue());
            jsonObject.addProperty("reserve", model.getReserve().doubleValue());
            jsonObject.addProperty("amount", model.getAmount().doubleValue());
            jsonObject.addProperty("vatAmount", model.getVatAmount().doubleValue());
            jsonObject.addProperty("amountWithVat", model.getAmountWithVat().doubleValue());

            jsonObject.addProperty("manualDiscountPercent", model.getManualDiscountPercent().doubleValue());
            jsonObject.addProperty("manualDiscountAmount", model.getManualDiscountAmount().doubleValue());
            jsonObject.addProperty("autoDiscountPercent", model.getAutoDiscountPercent().doubleValue());
            jsonObject.addProperty("autoDiscountAmount", model.getAutoDiscountAmount().doubleValue());

            jsonObject.addProperty("bonusPointIncome", model.getBonusPointIncome().doubleValue());
            jsonObject.addProperty("bonusPointIncomeConverted", model.getBonusPointIncomeConverted().doubleValue());
            jsonObject.addProperty("bonusPointOutcome", model.getBonusPointOutcome().doubleValue());
            jsonObject.addProperty("bonusPointOutcomeConverted", model.getBonusPointOutcomeConverted().doubleValue());

            return jsonObject;
        }
    }

    /**
     * Converts prepayment lines: a payment object, an optional serial number, a currency and an
     * amount.
     */
    public static class PrepayItemConverter extends OrmDocumentItemConverter<OrmCustomerOrder, OrmCustomerOrder.OrmPrepayItem> {

        public PrepayItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmCustomerOrder.OrmPrepayItem.class);
        }

        /**
         * Fills a prepayment line after the base item converter has read the shared item fields.
         */
        public OrmCustomerOrder.OrmPrepayItem deserialize(OrmCustomerOrder model, JsonObject jsonObject) {

            OrmCustomerOrder.OrmPrepayItem item = super.deserialize(model, jsonObject);

            ClientHelper clientHelper = this.getClientHelper();

            // First tries to build the payment object from a nested polymorphic value under
            // "paymentObject".
            OrmObject paymentObject = ConverterHelper.deserializePolymorphic(clientHelper, jsonObject, "paymentObject");

            // When no object was built, falls back to the flat "paymentObjectType" and
            // "paymentObjectId" pair, which is the shape serialize writes.
            if (paymentObject != null) {
                item.setPaymentObject(paymentObject);
            } else {

                String paymentObjectType = ConverterHelper.deserializeString(clientHelper, jsonObject, "paymentObjectType");

                // The id string goes through OrmHelper.idFromString before being stored with its
                // type.
                item.setPaymentObject(paymentObjectType, OrmHelper.idFromString(ConverterHelper.deserializeString(clientHelper, jsonObject, "paymentObjectId")));
            }

            item.setSerialNumber(ConverterHelper.deserializeModel(clientHelper, jsonObject, "serialNumber", OrmSerialNumber.class));
            item.setCurrency(ConverterHelper.deserializeModel(clientHelper, jsonObject, "currency", OrmCurrency.class));
            item.setAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));

            return item;
        }

        /**
         * Always writes the flat type and id form and never a nested paymentObject, so reading
         * this output back takes the fallback branch in deserialize.
         */
        public JsonObject serialize(OrmCustomerOrder.OrmPrepayItem model) {

            JsonObject jsonObject = super.serialize(model);

            jsonObject.addProperty("paymentObjectType", model.getPaymentObjectType());
            jsonObject.addProperty("paymentObjectId", StringHelper.toString(model.getPaymentObjectId(), null));
            jsonObject.addProperty("serialNumberId", OrmHelper.extractStringId(model.getSerialNumber()));
            jsonObject.addProperty("currencyId", OrmHelper.extractStringId(model.getCurrency()));
            // amount has no null guard and is converted directly.
            jsonObject.addProperty("amount", model.getAmount().doubleValue());

            return jsonObject;
        }
    }

    /**
     * Converts loyalty policy lines, which add only a policy reference to the base item fields.
     */
    public static class LoyaltyPolicyItemConverter extends OrmDocumentItemConverter<OrmCustomerOrder, OrmCustomerOrder.OrmLoyaltyPolicyItem> {

        public LoyaltyPolicyItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmCustomerOrder.OrmLoyaltyPolicyItem.class);
        }

        public OrmCustomerOrder.OrmLoyaltyPolicyItem deserialize(OrmCustomerOrder model, JsonObject jsonObject) {

            OrmCustomerOrder.OrmLoyaltyPolicyItem item = super.deserialize(model, jsonObject);

            ClientHelper clientHelper = this.getClientHelper();

            item.setLoyaltyPolicy(ConverterHelper.deserializeModel(clientHelper, jsonObject, "loyaltyPolicy", OrmLoyaltyPolicy.class));

            return item;
        }

        public JsonObject serialize(OrmCustomerOrder.OrmLoyaltyPolicyItem model) {

            JsonObject jsonObject = super.serialize(model);

            // The nested loyaltyPolicy object read in deserialize is written back as a flat
            // loyaltyPolicyId.
            jsonObject.addProperty("loyaltyPolicyId", OrmHelper.extractStringId(model.getLoyaltyPolicy()));

            return jsonObject;
        }
    }

    /**
     * Converts bonus point income lines: program, product, feature, unit, validity period and
     * amount.
     */
    public static class BonusPointIncomeItemConverter extends OrmDocumentItemConverter<OrmCustomerOrder, OrmCustomerOrder.OrmBonusPointIncomeItem> {

        public BonusPointIncomeItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmCustomerOrder.OrmBonusPointIncomeItem.class);
        }

        public OrmCustomerOrder.OrmBonusPointIncomeItem deserialize(OrmCustomerOrder model, JsonObject jsonObject) {

            OrmCustomerOrder.OrmBonusPointIncomeItem item = super.deserialize(model, jsonObject);

            ClientHelper clientHelper = this.getClientHelper();

            item.setLoyaltyProgram(ConverterHelper.deserializeModel(clientHelper, jsonObject, "loyaltyProgram", OrmLoyaltyProgram.class));
            item.setProduct(ConverterHelper.deserializeModel(clientHelper, jsonObject, "product", OrmProduct.class));
            item.setFeature(ConverterHelper.deserializeModel(clientHelper, jsonObject, "feature", OrmProductFeature.class));
            item.setUnit(ConverterHelper.deserializeModel(clientHelper, jsonObject, "unit", OrmProductUnit.class));
            // Both validity dates are read through deserializeDateTime, and serialize writes them
            // back with StaticHelper.JSON_DATE_TIME_FORMATTER.
            item.setStartedAt(ConverterHelper.deserializeDateTime(clientHelper, jsonObject, "startedAt"));
            item.setExpiredAt(ConverterHelper.deserializeDateTime(clientHelper, jsonObject, "expiredAt"));
            item.setAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));

            return item;
        }

        /**
         * Writes flat ids for the four references, the two dates when set, and the amount.
         */
        public JsonObject serialize(OrmCustomerOrder.OrmBonusPointIncomeItem model) {

            JsonObject jsonObject = super.serialize(model);

            jsonObject.addProperty("loyaltyProgramId", OrmHelper.extractStringId(model.getLoyaltyProgram()));
            jsonObject.addProperty("productId", OrmHelper.extractStringId(model.getProduct()));
            jsonObject.addProperty("featureId", OrmHelper.extractStringId(model.getFeature()));
            jsonObject.addProperty("unitId", OrmHelper.extractStringId(model.getUnit()));

            // Each date is formatted only when set, so a missing start or expiry date is left out
            // of the JSON rather than sent as null.
            if (model.getStartedAt() != null) {
                jsonObject.addProperty("startedAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getStartedAt()));
            }

            if (model.getExpiredAt() != null) {
                jsonObject.addProperty("expiredAt", StaticHelper.JSON_DATE_TIME_FORMATTER.print(model.getExpiredAt()));
            }

            // Unlike the dates, amount has no null guard and is converted with doubleValue.
            jsonObject.addProperty("amount", model.getAmount().doubleValue());

            return jsonObject;
        }
    }
}
