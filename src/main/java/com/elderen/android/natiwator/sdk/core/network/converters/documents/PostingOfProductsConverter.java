/*
 * Converts a posting-of-products document between a Gson JsonObject and its model, including its
 * product item rows. On read, deserialize lets the base converter build the document, then fills
 * in reference objects (organization, price type, currency, warehouse, a linked recount document)
 * and the amount. It then passes the productItems array, with the parent document, to the nested
 * ProductItemConverter. On write, serialize extends the base JSON with only the string ids of
 * those references, the amount as a double, and the item list from the same nested converter. The
 * outer constructor creates that nested converter once and reuses it for every call.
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
import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmDocumentConverter;
import com.elderen.android.sdk.core.network.converters.OrmDocumentItemConverter;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class PostingOfProductsConverter extends OrmDocumentConverter<OrmPostingOfProducts> {

    /**
     * Created in the constructor from the same ClientHelper as the outer converter, and shared by
     * deserialize and serialize for the item rows.
     */
    private ProductItemConverter productItemConverter;

    public PostingOfProductsConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmPostingOfProducts.class);

        productItemConverter = new ProductItemConverter(clientHelper);
    }

    @Override
    public OrmPostingOfProducts deserialize(JsonObject jsonObject) {
        // The base converter builds the instance and its shared fields first, and the setters
        // below only add to that object.
        OrmPostingOfProducts document = super.deserialize(jsonObject);

        ClientHelper clientHelper = getClientHelper();
        // References are read as nested JSON objects under their plain names. serialize writes
        // only their ids under keys ending in Id, so the two directions use different key names.
        document.setOrganization(ConverterHelper.deserializeModel(clientHelper, jsonObject, "organization", OrmOrganization.class));
        document.setPriceType(ConverterHelper.deserializeModel(clientHelper, jsonObject, "priceType", OrmPriceType.class));
        document.setCurrency(ConverterHelper.deserializeModel(clientHelper, jsonObject, "currency", OrmCurrency.class));
        document.setWarehouse(ConverterHelper.deserializeModel(clientHelper, jsonObject, "warehouse", OrmWarehouse.class));
        document.setRecountOfProducts(ConverterHelper.deserializeModel(clientHelper, jsonObject, "recountOfProducts", OrmRecountOfProducts.class));
        document.setAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));

        // The list is read from productItems, but serialize writes it as productItemList. When the
        // key is missing or JSON null, the list stays as the base deserialize left it. A value
        // that is not an array makes Gson's getAsJsonArray throw IllegalStateException.
        JsonElement productItemListJsonElement = jsonObject.get("productItems");
        if (productItemListJsonElement != null && !productItemListJsonElement.isJsonNull()) {
            document.setProductItemList(new OrmCollection<OrmPostingOfProducts.OrmProductItem>(productItemConverter.deserialize(document, productItemListJsonElement.getAsJsonArray())));
        }

        return document;
    }

    @Override
    public JsonObject serialize(OrmPostingOfProducts document) {
        // Properties added after super.serialize replace any same-named key from the base, because
        // Gson's JsonObject keeps one value per key.
        JsonObject jsonObject = super.serialize(document);

        jsonObject.addProperty("organizationId", OrmHelper.extractStringId(document.getOrganization()));
        jsonObject.addProperty("priceTypeId", OrmHelper.extractStringId(document.getPriceType()));
        jsonObject.addProperty("currencyId", OrmHelper.extractStringId(document.getCurrency()));
        jsonObject.addProperty("warehouseId", OrmHelper.extractStringId(document.getWarehouse()));
        jsonObject.addProperty("recountOfProductsId", OrmHelper.extractStringId(document.getRecountOfProducts()));
        // The amount must be set, because doubleValue on a null amount throws
        // NullPointerException. It is sent as a JSON number, not as a string.
        jsonObject.addProperty("amount", document.getAmount().doubleValue());
        // Whatever JSON the nested converter returns for the document's list is stored under
        // productItemList.
        jsonObject.add("productItemList", productItemConverter.serialize(document.getProductItemList()));

        return jsonObject;
    }

    //
    // Inner classes
    //

    public static class ProductItemConverter extends OrmDocumentItemConverter<OrmPostingOfProducts, OrmPostingOfProducts.OrmProductItem> {

        public ProductItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmPostingOfProducts.OrmProductItem.class);
        }

        @Override
        public OrmPostingOfProducts.OrmProductItem deserialize(OrmPostingOfProducts document, JsonObject jsonObject) {
            // The base builds the row instance from the parent document and the row JSON. The
            // fields below are then set on that instance.
            OrmPostingOfProducts.OrmProductItem item = super.deserialize(document, jsonObject);

            ClientHelper clientHelper = getClientHelper();
            item.setProduct(ConverterHelper.deserializeModel(clientHelper, jsonObject, "product", OrmProduct.class));
            item.setFeature(ConverterHelper.deserializeModel(clientHelper, jsonObject, "feature", OrmProductFeature.class));
            item.setUnit(ConverterHelper.deserializeModel(clientHelper, jsonObject, "unit", OrmProductUnit.class));
            item.setSeries(ConverterHelper.deserializeModel(clientHelper, jsonObject, "series", OrmProductSeries.class));
            item.setPrice(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "price"));
            // Quantity goes through deserializeDecimal, while price and amount go through
            // deserializeCurrency.
            item.setQuantity(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "quantity"));
            item.setAmount(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "amount"));

            return item;
        }

        @Override
        public JsonObject serialize(OrmPostingOfProducts.OrmProductItem item) {
            JsonObject jsonObject = super.serialize(item);

            jsonObject.addProperty("productId", OrmHelper.extractStringId(item.getProduct()));
            jsonObject.addProperty("featureId", OrmHelper.extractStringId(item.getFeature()));
            jsonObject.addProperty("unitId", OrmHelper.extractStringId(item.getUnit()));
            jsonObject.addProperty("seriesId", OrmHelper.extractStringId(item.getSeries()));
            // Price, quantity and amount must all be non-null, or doubleValue throws
            // NullPointerException before the object is returned.
            jsonObject.addProperty("price", item.getPrice().doubleValue());
            jsonObject.addProperty("quantity", item.getQuantity().doubleValue());
            jsonObject.addProperty("amount", item.getAmount().doubleValue());

            return jsonObject;
        }

    }

}
