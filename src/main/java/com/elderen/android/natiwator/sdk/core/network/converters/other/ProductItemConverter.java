/*
 * Converts a product line between JSON and ProductItem, building on the base ORM converter for the
 * shared fields. Deserialize reads the linked entries as nested models, the two tax settings as
 * enumerations, and price, quantities, discounts and totals as currency or decimal values.
 * Serialize flattens the links to string ids under keys ending in Id, writes each enumeration id
 * only when it is set, and writes every numeric field as a double. No value is recomputed here:
 * amounts, VAT and discounts are carried through as given.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.other;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.natiwator.sdk.core.models.other.ProductItem;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmModelConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class ProductItemConverter extends OrmModelConverter<ProductItem> {

    public ProductItemConverter(ClientHelper clientHelper) {
        super(clientHelper, ProductItem.class);
    }

    @Override
    public ProductItem deserialize(JsonObject jsonObject) {
        ProductItem item = super.deserialize(jsonObject);

        ClientHelper clientHelper = getClientHelper();

        // Links are read from nested objects under plain names such as product, whereas serialize
        // writes productId and similar keys.
        item.setProduct(
                ConverterHelper.deserializeModel(clientHelper, jsonObject, "product", OrmProduct.class));

        item.setFeature(
                ConverterHelper.deserializeModel(clientHelper, jsonObject, "feature", OrmProductFeature.class));

        item.setUnit(
                ConverterHelper.deserializeModel(clientHelper, jsonObject, "unit", OrmProductUnit.class));

        item.setSeries(
                ConverterHelper.deserializeModel(clientHelper, jsonObject, "series", OrmProductSeries.class));

        item.setSerialNumber(
                ConverterHelper.deserializeModel(clientHelper, jsonObject, "serialNumber", OrmSerialNumber.class));

        item.setPriceType(
                ConverterHelper.deserializeModel(clientHelper, jsonObject, "priceType", OrmPriceType.class));

        item.setWarehouse(
                ConverterHelper.deserializeModel(clientHelper, jsonObject, "warehouse", OrmWarehouse.class));

        item.setPartner(
                ConverterHelper.deserializeModel(clientHelper, jsonObject, "partner", OrmPartner.class));

        item.setCustomerOrder(
                ConverterHelper.deserializeModel(clientHelper, jsonObject, "customerOrder", OrmCustomerOrder.class));

        // Both tax enumerations pass null as the fallback.
        item.setTaxationType(
                ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "taxationType", OrmTaxationType.class, null));

        item.setVatRate(
                ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "vatRate", OrmVatRate.class, null));

        // Money fields use deserializeCurrency, while quantity and the percent fields use
        // deserializeDecimal. For example, manualDiscountPercent is a decimal but
        // manualDiscountAmount is a currency.
        item.setPrice(
                ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "price"));

        item.setQuantity(
                ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "quantity"));

        // checkedQuantity is stored separately from quantity, and no relation between the two is
        // enforced here.
        item.setCheckedQuantity(
                ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "checkedQuantity"));

        item.setManualDiscountPercent(
                ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "manualDiscountPercent"));

        item.setManualDiscountAmount(
                ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "manualDiscountAmount"));

        item.setAutoDiscountPercent(
                ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "autoDiscountPercent"));

        item.setAutoDiscountAmount(
                ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "autoDiscountAmount"));

        item.setAmount(
                ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));

        item.setVatAmount(
                ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "vatAmount"));

        item.setAmountWithVat(
                ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amountWithVat"));

        return item;
    }

    @Override
    public JsonObject serialize(ProductItem item) {
        JsonObject jsonObject = super.serialize(item);

        // Each link is sent as its id only, and extractStringId is handed the model whether or not
        // it is set.
        jsonObject.addProperty("productId", OrmHelper.extractStringId(item.getProduct()));
        jsonObject.addProperty("featureId", OrmHelper.extractStringId(item.getFeature()));
        jsonObject.addProperty("unitId", OrmHelper.extractStringId(item.getUnit()));
        jsonObject.addProperty("seriesId", OrmHelper.extractStringId(item.getSeries()));
        jsonObject.addProperty("serialNumberId", OrmHelper.extractStringId(item.getSerialNumber()));
        jsonObject.addProperty("priceTypeId", OrmHelper.extractStringId(item.getPriceType()));
        jsonObject.addProperty("warehouseId", OrmHelper.extractStringId(item.getWarehouse()));
        jsonObject.addProperty("partnerId", OrmHelper.extractStringId(item.getPartner()));
        jsonObject.addProperty("customerOrderId", OrmHelper.extractStringId(item.getCustomerOrder()));

        // The tax keys are omitted when the enumeration is unset, unlike the links, which are
        // always written.
        if (item.getTaxationType() != null) {
            jsonObject.addProperty("taxationTypeId", item.getTaxationType().getId());
        }

        if (item.getVatRate() != null) {
            jsonObject.addProperty("vatRateId", item.getVatRate().getId());
        }

        // Every numeric getter is dereferenced without a check, so each value must be non-null
        // before serializing. doubleValue turns a decimal such as 10.50 into the JSON number 10.5.
        jsonObject.addProperty("price", item.getPrice().doubleValue());
        jsonObject.addProperty("quantity", item.getQuantity().doubleValue());
        jsonObject.addProperty("checkedQuantity", item.getCheckedQuantity().doubleValue());

        // Each discount percent and its amount are written as stored; neither is derived from the
        // other.
        jsonObject.addProperty("manualDiscountPercent", item.getManualDiscountPercent().doubleValue());
        jsonObject.addProperty("manualDiscountAmount", item.getManualDiscountAmount().doubleValue());
        jsonObject.addProperty("autoDiscountPercent", item.getAutoDiscountPercent().doubleValue());
        jsonObject.addProperty("autoDiscountAmount", item.getAutoDiscountAmount().doubleValue());

        // The totals are sent as given, and nothing checks that amount plus vatAmount equals
        // amountWithVat.
        jsonObject.addProperty("amount", item.getAmount().doubleValue());
        jsonObject.addProperty("vatAmount", item.getVatAmount().doubleValue());
        jsonObject.addProperty("amountWithVat", item.getAmountWithVat().doubleValue());

        return jsonObject;
    }

}
