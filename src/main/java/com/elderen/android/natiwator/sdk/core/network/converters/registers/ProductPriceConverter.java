/*
 * Maps product price register records between JSON and OrmProductPrice models. deserialize adds
 * five catalog references (product, feature, unit, price type, currency) and the price to the base
 * fields. serialize writes each reference as an "...Id" string and the price as a JSON number.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.registers;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductPrice;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmRegisterConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

/**
 * Конвертер цен номенклатуры.
 */
public class ProductPriceConverter extends OrmRegisterConverter<OrmProductPrice> {

    /**
     * Passes the model class to the base converter so its deserialize returns an OrmProductPrice.
     */
    public ProductPriceConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmProductPrice.class);
    }

    @Override
    public OrmProductPrice deserialize(JsonObject jsonObject) {
        // Base fields first; the setters below complete this instance.
        OrmProductPrice obj = super.deserialize(jsonObject);

        ClientHelper clientHelper = getClientHelper();

        // References are read as nested objects under their own keys and written back as ids by
        // serialize.
        obj.setProduct(ConverterHelper.deserializeModel(clientHelper, jsonObject, "product", OrmProduct.class));

        obj.setFeature(ConverterHelper.deserializeModel(clientHelper, jsonObject, "feature", OrmProductFeature.class));

        obj.setUnit(ConverterHelper.deserializeModel(clientHelper, jsonObject, "unit", OrmProductUnit.class));

        // Read as a nested object under "priceType" and written back as "priceTypeId".
        obj.setPriceType(ConverterHelper.deserializeModel(clientHelper, jsonObject, "priceType", OrmPriceType.class));

        obj.setCurrency(ConverterHelper.deserializeModel(clientHelper, jsonObject, "currency", OrmCurrency.class));

        // Read through the currency reader rather than the decimal one used for quantities in
        // other registers.
        obj.setPrice(ConverterHelper.deserializeCurrency(clientHelper, jsonObject, "price"));

        return obj;
    }

    @Override
    public JsonObject serialize(OrmProductPrice obj) {
        JsonObject jsonObject = super.serialize(obj);

        // Each reference is flattened to its string id via OrmHelper.extractStringId.
        jsonObject.addProperty("productId", OrmHelper.extractStringId(obj.getProduct()));

        jsonObject.addProperty("featureId", OrmHelper.extractStringId(obj.getFeature()));

        jsonObject.addProperty("unitId", OrmHelper.extractStringId(obj.getUnit()));

        jsonObject.addProperty("priceTypeId", OrmHelper.extractStringId(obj.getPriceType()));

        jsonObject.addProperty("currencyId", OrmHelper.extractStringId(obj.getCurrency()));

        // getPrice() is dereferenced without a null check, so a price must be set before
        // serializing.
        jsonObject.addProperty("price", obj.getPrice().doubleValue());

        return jsonObject;
    }

}//ProductPriceConverter
