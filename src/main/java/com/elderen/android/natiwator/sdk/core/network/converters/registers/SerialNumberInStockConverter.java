/*
 * Maps serial number stock records between JSON and OrmSerialNumberInStock models. deserialize
 * adds organization, warehouse, product, feature, series and serial number references and a stock
 * quantity to the base fields. serialize writes each of the six references back as an "...Id"
 * string and the quantity as a JSON number, in the same order.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.registers;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmSerialNumberInStock;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmRegisterConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

/**
 * Конвертер остатков серийных номеров по складам.
 */
public class SerialNumberInStockConverter extends OrmRegisterConverter<OrmSerialNumberInStock> {

    /**
     * Passes the model class to the base converter so its deserialize returns an
     * OrmSerialNumberInStock.
     */
    public SerialNumberInStockConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmSerialNumberInStock.class);
    }

    @Override
    public OrmSerialNumberInStock deserialize(JsonObject jsonObject) {
        // Base fields first; the setters below complete this instance.
        OrmSerialNumberInStock obj = super.deserialize(jsonObject);

        ClientHelper clientHelper = getClientHelper();

        // Each reference is read as a nested object under its own key and built through
        // ConverterHelper.deserializeModel with the matching catalog class.
        obj.setOrganization(ConverterHelper.deserializeModel(clientHelper, jsonObject, "organization", OrmOrganization.class));

        obj.setWarehouse(ConverterHelper.deserializeModel(clientHelper, jsonObject, "warehouse", OrmWarehouse.class));

        obj.setProduct(ConverterHelper.deserializeModel(clientHelper, jsonObject, "product", OrmProduct.class));

        obj.setFeature(ConverterHelper.deserializeModel(clientHelper, jsonObject, "feature", OrmProductFeature.class));

        obj.setSeries(ConverterHelper.deserializeModel(clientHelper, jsonObject, "series", OrmProductSeries.class));

        // The serial number is itself a catalog reference here, not a plain string.
        obj.setSerialNumber(ConverterHelper.deserializeModel(clientHelper, jsonObject, "serialNumber", OrmSerialNumber.class));

        // A single quantity is kept per record, read as a decimal.
        obj.setInStock(ConverterHelper.deserializeDecimal(clientHelper, jsonObject, "inStock"));

        return obj;
    }

    @Override
    public JsonObject serialize(OrmSerialNumberInStock obj) {
        JsonObject jsonObject = super.serialize(obj);

        // On the way out each reference becomes its string id; for example, the "organization"
        // object read above is written as "organizationId".
        jsonObject.addProperty("organizationId", OrmHelper.extractStringId(obj.getOrganization()));

        jsonObject.addProperty("warehouseId", OrmHelper.extractStringId(obj.getWarehouse()));

        jsonObject.addProperty("productId", OrmHelper.extractStringId(obj.getProduct()));

        jsonObject.addProperty("featureId", OrmHelper.extractStringId(obj.getFeature()));

        jsonObject.addProperty("seriesId", OrmHelper.extractStringId(obj.getSeries()));

        jsonObject.addProperty("serialNumberId", OrmHelper.extractStringId(obj.getSerialNumber()));

        // getInStock() is dereferenced without a null check, so the quantity must be set before
        // serializing.
        jsonObject.addProperty("inStock", obj.getInStock().doubleValue());

        return jsonObject;
    }

}//SerialNumberInStockConverter
