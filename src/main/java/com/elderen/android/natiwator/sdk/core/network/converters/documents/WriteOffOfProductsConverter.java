/*
 * Converts a write-off document and its product rows between JSON and the model. deserialize runs
 * the base converter, then resolves the organization, price type, currency, warehouse and linked
 * recount document from nested objects. It reads the total amount and passes the productItems
 * array, with the document, to the nested row converter. serialize reverses this, writing each
 * reference as an id string and each number as a double. One row converter, built in the
 * constructor, serves both directions.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.documents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmDocumentConverter;
import com.elderen.android.sdk.core.network.converters.OrmDocumentItemConverter;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class WriteOffOfProductsConverter extends OrmDocumentConverter<OrmWriteOffOfProducts> {

    /**
     * Shares the outer ClientHelper and handles each element of the product list for both reads
     * and writes.
     */
    private ProductItemConverter productItemConverter;

    public WriteOffOfProductsConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmWriteOffOfProducts.class);
        productItemConverter = new ProductItemConverter(clientHelper);
    }

    @Override
    public OrmWriteOffOfProducts deserialize(JsonObject json) {
        OrmWriteOffOfProducts model = super.deserialize(json);
        ClientHelper clientHelper = getClientHelper();
        model.setOrganization(ConverterHelper.deserializeModel(clientHelper, json, "organization", OrmOrganization.class));
        model.setPriceType(ConverterHelper.deserializeModel(clientHelper, json, "priceType", OrmPriceType.class));
        model.setCurrency(ConverterHelper.deserializeModel(clientHelper, json, "currency", OrmCurrency.class));
        model.setWarehouse(ConverterHelper.deserializeModel(clientHelper, json, "warehouse", OrmWarehouse.class));
        // The linked recount document is resolved like any catalog reference, from a nested object
        // under its own key.
        model.setRecountOfProducts(ConverterHelper.deserializeModel(clientHelper, json, "recountOfProducts", OrmRecountOfProducts.class));
        // The document total is read as given; it is not recomputed from the rows here.
        model.setAmount(ConverterHelper.deserializeCurrency(clientHelper, json, "amount"));
        // item list
        JsonElement element = json.get("productItems");
        // An absent or null productItems leaves the list untouched; a value that is not an array
        // makes getAsJsonArray throw IllegalStateException.
        if (element != null && !element.isJsonNull()) {
            model.setProductItemList(new OrmCollection<>(productItemConverter.deserialize(model, element.getAsJsonArray())));
        }
        return model;
    }

    @Override
    public JsonObject serialize(OrmWriteOffOfProducts model) {
        JsonObject json = super.serialize(model);
        json.addProperty("organizationId", OrmHelper.extractStringId(model.getOrganization()));
        json.addProperty("warehouseId", OrmHelper.extractStringId(model.getWarehouse()));
        json.addProperty("priceTypeId", OrmHelper.extractStringId(model.getPriceType()));
        json.addProperty("currencyId", OrmHelper.extractStringId(model.getCurrency()));
        json.addProperty("recountOfProductsId", OrmHelper.extractStringId(model.getRecountOfProducts()));
        // amount must be non-null, because doubleValue() is called on it without a check.
        json.addProperty("amount", Double.valueOf(model.getAmount().doubleValue()));
        // Written under productItemList, while the incoming array is read from productItems.
        json.add("productItemList", productItemConverter.serialize(model.getProductItemList()));
        return json;
    }

    /**
     * Maps one written-off row: its product, feature, unit and series references plus price,
     * quantity and amount.
     */
    public static class ProductItemConverter extends OrmDocumentItemConverter<OrmWriteOffOfProducts, OrmWriteOffOfProducts.OrmProductItem> {

        public ProductItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmWriteOffOfProducts.OrmProductItem.class);
        }

        @Override
        public OrmWriteOffOfProducts.OrmProductItem deserialize(OrmWriteOffOfProducts document, JsonObject json) {
            OrmWriteOffOfProducts.OrmProductItem model = super.deserialize(document, json);
            ClientHelper clientHelper = getClientHelper();
            model.setProduct(ConverterHelper.deserializeModel(clientHelper, json, "product", OrmProduct.class));
            model.setFeature(ConverterHelper.deserializeModel(clientHelper, json, "feature", OrmProductFeature.class));
            model.setUnit(ConverterHelper.deserializeModel(clientHelper, json, "unit", OrmProductUnit.class));
            model.setSeries(ConverterHelper.deserializeModel(clientHelper, json, "series", OrmProductSeries.class));
            model.setPrice(ConverterHelper.deserializeCurrency(clientHelper, json, "price"));
            // quantity uses the decimal reader, while price and amount use the currency reader.
            model.setQuantity(ConverterHelper.deserializeDecimal(clientHelper, json, "quantity"));
            // The row amount is taken from JSON as it is, not derived from price and quantity
            // here; a row with price 10 and quantity 3 keeps whatever amount the JSON sent.
            model.setAmount(ConverterHelper.deserializeCurrency(clientHelper, json, "amount"));
            return model;
        }

        @Override
        public JsonObject serialize(OrmWriteOffOfProducts.OrmProductItem model) {
            JsonObject json = super.serialize(model);
            json.addProperty("productId", OrmHelper.extractStringId(model.getProduct()));
            json.addProperty("featureId", OrmHelper.extractStringId(model.getFeature()));
            json.addProperty("unitId", OrmHelper.extractStringId(model.getUnit()));
            json.addProperty("seriesId", OrmHelper.extractStringId(model.getSeries()));
            json.addProperty("price", Double.valueOf(model.getPrice().doubleValue()));
            // price, quantity and amount are each unboxed with doubleValue(), so all three must be
            // non-null when a row is serialized.
            json.addProperty("quantity", Double.valueOf(model.getQuantity().doubleValue()));
            json.addProperty("amount", Double.valueOf(model.getAmount().doubleValue()));
            return json;
        }
    }
}
