/*
 * Converts product-movement documents between Gson JSON objects and OrmMovementOfProducts models,
 * building on the base document converter. The header holds an organization plus separate sender
 * and recipient warehouses, all read from embedded objects and written back as id strings. Each
 * product line goes through the nested ProductItemConverter, which handles product, feature, unit,
 * series, serial number and quantity. Lines are read from "productItems" and written under
 * "productItemList".
 */
package com.elderen.android.natiwator.sdk.core.network.converters.documents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmDocumentConverter;
import com.elderen.android.sdk.core.network.converters.OrmDocumentItemConverter;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

/**
 * Конвертер данных для перемещения товаров (объект).
 */
public class MovementOfProductsConverter extends OrmDocumentConverter<OrmMovementOfProducts> {

    /**
     * Created in the constructor and reused for the lines of every document this converter
     * processes.
     */
    private ProductItemConverter productItemConverter;

    public MovementOfProductsConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmMovementOfProducts.class);

        this.productItemConverter = new ProductItemConverter(clientHelper);
    }

    @Override
    public OrmMovementOfProducts deserialize(JsonObject jsonObject) {
        // The base converter supplies the instance with common document fields, and this method
        // then adds the movement-specific ones.
        OrmMovementOfProducts ormMovementOfProducts = super.deserialize(jsonObject);
        ClientHelper clientHelper = getClientHelper();

        ormMovementOfProducts.setOrganization(
                ConverterHelper.deserializeModel(clientHelper, jsonObject, "organization", OrmOrganization.class));

        // Sender and recipient are both OrmWarehouse but come from distinct keys, so swapping the
        // keys swaps the direction of the movement.
        ormMovementOfProducts.setWarehouseSender(
                ConverterHelper.deserializeModel(clientHelper, jsonObject, "warehouseSender", OrmWarehouse.class));

        ormMovementOfProducts.setWarehouseRecipient(
                ConverterHelper.deserializeModel(clientHelper, jsonObject, "warehouseRecipient", OrmWarehouse.class));

        // A missing or JSON-null "productItems" key leaves the line list unchanged, while a
        // non-array value makes getAsJsonArray throw.
        JsonElement productItemList = jsonObject.get("productItems");
        if (productItemList != null && !productItemList.isJsonNull()) {
            // The document is passed as the parent so every line is linked back to it.
            ormMovementOfProducts.setProductItemList(
                    new OrmCollection<>(
                            this.productItemConverter.deserialize(ormMovementOfProducts, productItemList.getAsJsonArray()))
                    );
        }

        return ormMovementOfProducts;
    }

    @Override
    public JsonObject serialize(OrmMovementOfProducts ormMovementOfProducts) {
        JsonObject jsonObject = super.serialize(ormMovementOfProducts);

        // References are sent as "<name>Id" strings instead of the embedded objects that
        // deserialize reads.
        jsonObject.addProperty("organizationId", OrmHelper.extractStringId(ormMovementOfProducts.getOrganization()));
        jsonObject.addProperty("warehouseSenderId", OrmHelper.extractStringId(ormMovementOfProducts.getWarehouseSender()));
        jsonObject.addProperty("warehouseRecipientId", OrmHelper.extractStringId(ormMovementOfProducts.getWarehouseRecipient()));

        // Output uses the key "productItemList", not the "productItems" key read on input.
        jsonObject.add("productItemList", this.productItemConverter.serialize(ormMovementOfProducts.getProductItemList()));

        return jsonObject;
    }

    /* Класс для конвертации товарных позиций */
    public static class ProductItemConverter extends OrmDocumentItemConverter<OrmMovementOfProducts, OrmMovementOfProducts.OrmProductItem> {

        public ProductItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmMovementOfProducts.OrmProductItem.class);
        }

        @Override
        public OrmMovementOfProducts.OrmProductItem deserialize(OrmMovementOfProducts parent, JsonObject jsonObject) {
            // Common line fields come from the base item converter, and the product-specific
            // references are added afterwards.
            OrmMovementOfProducts.OrmProductItem ormProductItem = super.deserialize(parent, jsonObject);
            ClientHelper clientHelper = getClientHelper();

            // Each catalog reference is read from its own embedded object, and serialize writes
            // only its id.
            ormProductItem.setProduct(
                    ConverterHelper.deserializeModel(clientHelper, jsonObject, "product", OrmProduct.class));

            ormProductItem.setFeature(
                    ConverterHelper.deserializeModel(clientHelper, jsonObject, "feature", OrmProductFeature.class));

            ormProductItem.setUnit(
                    ConverterHelper.deserializeModel(clientHelper, jsonObject, "unit", OrmProductUnit.class));

            ormProductItem.setSeries(
                    ConverterHelper.deserializeModel(clientHelper, jsonObject, "series", OrmProductSeries.class));

            ormProductItem.setSerialNumber(
                    ConverterHelper.deserializeModel(clientHelper, jsonObject, "serialNumber", OrmSerialNumber.class));

            // The quantity is read through the decimal helper rather than the currency helper used
            // for money fields.
            ormProductItem.setQuantity(
                    ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "quantity"));

            return ormProductItem;
        }

        @Override
        public JsonObject serialize(OrmMovementOfProducts.OrmProductItem ormProductItem) {
            JsonObject jsonObject = super.serialize(ormProductItem);

            jsonObject.addProperty("productId", OrmHelper.extractStringId(ormProductItem.getProduct()));
            jsonObject.addProperty("featureId", OrmHelper.extractStringId(ormProductItem.getFeature()));
            jsonObject.addProperty("unitId", OrmHelper.extractStringId(ormProductItem.getUnit()));
            jsonObject.addProperty("seriesId", OrmHelper.extractStringId(ormProductItem.getSeries()));
            jsonObject.addProperty("serialNumberId", OrmHelper.extractStringId(ormProductItem.getSerialNumber()));
            // The quantity must be non-null because doubleValue is called on it, and it is sent as
            // a JSON double.
            jsonObject.addProperty("quantity", ormProductItem.getQuantity().doubleValue());

            return jsonObject;
        }
    }
}
