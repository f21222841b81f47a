/*
 * Converts a recount-of-products document between a Gson JsonObject and its model, with its
 * product item rows. deserialize lets the base converter build the document, reads the
 * organization and warehouse as nested objects, and passes the productItems array, with the parent
 * document, to the nested ProductItemConverter. serialize adds to the base JSON the two references
 * reduced to string ids and the row list from the same nested converter. Each row holds a product
 * reference plus two quantities, quantity and quantityAccounting, which both travel as decimals.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.documents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmDocumentConverter;
import com.elderen.android.sdk.core.network.converters.OrmDocumentItemConverter;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class RecountOfProductsConverter extends OrmDocumentConverter<OrmRecountOfProducts> {

    /**
     * Created once in the constructor with the outer ClientHelper, and shared by deserialize and
     * serialize.
     */
    private ProductItemConverter productItemConverter;

    public RecountOfProductsConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmRecountOfProducts.class);

        productItemConverter = new ProductItemConverter(clientHelper);
    }

    @Override
    public OrmRecountOfProducts deserialize(JsonObject jsonObject) {
        // The base converter produces the instance and its shared fields, and only the
        // recount-specific fields are added after it.
        OrmRecountOfProducts document = super.deserialize(jsonObject);

        ClientHelper clientHelper = getClientHelper();
        // The organization and warehouse are read as nested objects here but written back as
        // organizationId and warehouseId.
        document.setOrganization(ConverterHelper.deserializeModel(clientHelper, jsonObject, "organization", OrmOrganization.class));
        document.setWarehouse(ConverterHelper.deserializeModel(clientHelper, jsonObject, "warehouse", OrmWarehouse.class));

        // The list is read from productItems but written as productItemList. A missing or
        // JSON-null key leaves the list as the base left it. A non-array value makes
        // getAsJsonArray throw IllegalStateException.
        JsonElement productItemListJsonElement = jsonObject.get("productItems");
        if (productItemListJsonElement != null && !productItemListJsonElement.isJsonNull()) {
            document.setProductItemList(new OrmCollection<OrmRecountOfProducts.OrmProductItem>(productItemConverter.deserialize(document, productItemListJsonElement.getAsJsonArray())));
        }

        return document;
    }

    @Override
    public JsonObject serialize(OrmRecountOfProducts document) {
        JsonObject jsonObject = super.serialize(document);

        // These keys are added after the base output and replace any same-named keys it wrote.
        jsonObject.addProperty("organizationId", OrmHelper.extractStringId(document.getOrganization()));
        jsonObject.addProperty("warehouseId", OrmHelper.extractStringId(document.getWarehouse()));
        // This document has no amount, so the item list is the only value written here that comes
        // from another converter.
        jsonObject.add("productItemList", productItemConverter.serialize(document.getProductItemList()));

        return jsonObject;
    }

    //
    // Inner classes
    //

    public static class ProductItemConverter extends OrmDocumentItemConverter<OrmRecountOfProducts, OrmRecountOfProducts.OrmProductItem> {

        public ProductItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmRecountOfProducts.OrmProductItem.class);
        }

        @Override
        public OrmRecountOfProducts.OrmProductItem deserialize(OrmRecountOfProducts document, JsonObject jsonObject) {
            // The base creates the row from the parent document and its JSON, and the setters
            // below complete it.
            OrmRecountOfProducts.OrmProductItem item = super.deserialize(document, jsonObject);

            ClientHelper clientHelper = getClientHelper();
            item.setProduct(ConverterHelper.deserializeModel(clientHelper, jsonObject, "product", OrmProduct.class));
            item.setFeature(ConverterHelper.deserializeModel(clientHelper, jsonObject, "feature", OrmProductFeature.class));
            item.setUnit(ConverterHelper.deserializeModel(clientHelper, jsonObject, "unit", OrmProductUnit.class));
            item.setSeries(ConverterHelper.deserializeModel(clientHelper, jsonObject, "series", OrmProductSeries.class));
            item.setQuantity(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "quantity"));
            // Both quantities use the decimal helper, and nothing here compares them. A row with
            // quantity 5 and quantityAccounting 7 is kept as is.
            item.setQuantityAccounting(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "quantityAccounting"));

            return item;
        }

        @Override
        public JsonObject serialize(OrmRecountOfProducts.OrmProductItem item) {
            // The properties below follow the base row output and replace any same-named keys from
            // it.
            JsonObject jsonObject = super.serialize(item);

            jsonObject.addProperty("productId", OrmHelper.extractStringId(item.getProduct()));
            jsonObject.addProperty("featureId", OrmHelper.extractStringId(item.getFeature()));
            jsonObject.addProperty("unitId", OrmHelper.extractStringId(item.getUnit()));
            jsonObject.addProperty("seriesId", OrmHelper.extractStringId(item.getSeries()));
            // Both quantities must be non-null, because doubleValue on null throws
            // NullPointerException. Each quantity is written as a JSON number.
            jsonObject.addProperty("quantity", item.getQuantity().doubleValue());
            jsonObject.addProperty("quantityAccounting", item.getQuantityAccounting().doubleValue());

            return jsonObject;
        }

    }

}
