/*
 * Maps warehouse stock register records between JSON and OrmProductInStock models. deserialize
 * adds the product, feature, series and warehouse references and two quantities to the base
 * fields. serialize reverses this, turning each reference into an "...Id" string and each quantity
 * into a JSON number.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.registers;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductInStock;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmRegisterConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

/**
 * Конвертер запасов товаров по складам.
 */
public class ProductInStockConverter extends OrmRegisterConverter<OrmProductInStock> {

    /**
     * Passes the model class to the base converter so its deserialize returns an
     * OrmProductInStock.
     */
    public ProductInStockConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmProductInStock.class);
    }

    @Override
    public OrmProductInStock deserialize(JsonObject jsonObject) {
        // Must run first; it creates the instance the setters below fill.
        OrmProductInStock obj = super.deserialize(jsonObject);

        ClientHelper clientHelper = getClientHelper();

        // Read as nested objects under "product", "feature", "series" and "warehouse", but written
        // back as "productId" and the like.
        obj.setProduct(ConverterHelper.deserializeModel(clientHelper, jsonObject, "product", OrmProduct.class));

        obj.setFeature(ConverterHelper.deserializeModel(clientHelper, jsonObject, "feature", OrmProductFeature.class));

        obj.setSeries(ConverterHelper.deserializeModel(clientHelper, jsonObject, "series", OrmProductSeries.class));

        obj.setWarehouse(ConverterHelper.deserializeModel(clientHelper, jsonObject, "warehouse", OrmWarehouse.class));

        // Both quantities are read as decimals; inReserve is stored as its own value, not
        // subtracted from inStock here.
        obj.setInStock(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "inStock"));

        obj.setInReserve(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "inReserve"));

        return obj;
    }

    @Override
    public JsonObject serialize(OrmProductInStock obj) {
        JsonObject jsonObject = super.serialize(obj);

        // Each reference is flattened to its string id through OrmHelper.extractStringId.
        jsonObject.addProperty("productId", OrmHelper.extractStringId(obj.getProduct()));

        jsonObject.addProperty("featureId", OrmHelper.extractStringId(obj.getFeature()));

        jsonObject.addProperty("seriesId", OrmHelper.extractStringId(obj.getSeries()));

        jsonObject.addProperty("warehouseId", OrmHelper.extractStringId(obj.getWarehouse()));

        // Both quantities are dereferenced without a null check, so they must be set before
        // serializing.
        jsonObject.addProperty("inStock", obj.getInStock().doubleValue());

        jsonObject.addProperty("inReserve", obj.getInReserve().doubleValue());

        return jsonObject;
    }

}//ProductInStockConverter
