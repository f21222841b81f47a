/*
 * Maps product-to-barcode register records between JSON and OrmProductBarcode models. deserialize
 * fills the base fields, then the product, feature, unit and series references, the barcode type
 * and the barcode text. serialize writes those references back as "...Id" strings and the type as
 * "typeId", on top of the base converter's JSON.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.registers;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmBarcodeType;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductBarcode;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmRegisterConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

/**
 * Конвертер сопоставления товаров штрихкодам.
 */
public class ProductBarcodeConverter extends OrmRegisterConverter<OrmProductBarcode> {

    /**
     * Passes the model class to the base converter so its deserialize returns an
     * OrmProductBarcode.
     */
    public ProductBarcodeConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmProductBarcode.class);
    }

    @Override
    public OrmProductBarcode deserialize(JsonObject jsonObject) {
        // Base fields first; the setters below complete the same instance.
        OrmProductBarcode obj = super.deserialize(jsonObject);

        ClientHelper clientHelper = getClientHelper();

        // Each reference is read as a nested object under its own key, but serialize writes it as
        // "productId", "featureId" and so on.
        obj.setProduct(ConverterHelper.deserializeModel(clientHelper, jsonObject, "product", OrmProduct.class));

        obj.setFeature(ConverterHelper.deserializeModel(clientHelper, jsonObject, "feature", OrmProductFeature.class));

        obj.setUnit(ConverterHelper.deserializeModel(clientHelper, jsonObject, "unit", OrmProductUnit.class));

        obj.setSeries(ConverterHelper.deserializeModel(clientHelper, jsonObject, "series", OrmProductSeries.class));

        // OrmBarcodeType.EAN13 is supplied as the default argument for the "type" field.
        obj.setType(ConverterHelper.deserializeEnumeration(clientHelper, jsonObject, "type", OrmBarcodeType.class, OrmBarcodeType.EAN13));

        obj.setBarcode(ConverterHelper.deserializeString(clientHelper, jsonObject, "barcode"));

        return obj;
    }

    @Override
    public JsonObject serialize(OrmProductBarcode obj) {
        JsonObject jsonObject = super.serialize(obj);

        jsonObject.addProperty("productId", OrmHelper.extractStringId(obj.getProduct()));

        jsonObject.addProperty("featureId", OrmHelper.extractStringId(obj.getFeature()));

        jsonObject.addProperty("unitId", OrmHelper.extractStringId(obj.getUnit()));

        jsonObject.addProperty("seriesId", OrmHelper.extractStringId(obj.getSeries()));

        // The type is read from "type" but written as its id under "typeId", and the key is left
        // out entirely when the type is null.
        if (obj.getType() != null) jsonObject.addProperty("typeId", obj.getType().getId());

        // Written as plain text, matching deserializeString on the read side.
        jsonObject.addProperty("barcode", obj.getBarcode());

        return jsonObject;
    }

}//ProductBarcodeConverter
