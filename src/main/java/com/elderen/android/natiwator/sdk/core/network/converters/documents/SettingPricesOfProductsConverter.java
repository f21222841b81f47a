/*
 * Maps a price-setting document between JSON and its model, together with the two kinds of item
 * rows it carries. On the way in, the outer deserialize builds the document through the base
 * converter and resolves the organization. It then hands the productItems and priceTypeItems
 * arrays to the two nested item converters, passing the document so that each item is built
 * against it. On the way out, referenced catalog objects are written as id strings, and both item
 * lists are serialized by the same nested converters. The two item converters are created once in
 * the constructor and reused for every call.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.documents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmDocumentConverter;
import com.elderen.android.sdk.core.network.converters.OrmDocumentItemConverter;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class SettingPricesOfProductsConverter extends OrmDocumentConverter<OrmSettingPricesOfProducts> {

    /**
     * Created in the constructor with the same ClientHelper as the outer converter and kept for
     * all later calls; it handles product rows in both directions.
     */
    private ProductItemConverter productItemConverter;
    private PriceTypeItemConverter priceTypeItemConverter;

    public SettingPricesOfProductsConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmSettingPricesOfProducts.class);
        productItemConverter = new ProductItemConverter(clientHelper);
        priceTypeItemConverter = new PriceTypeItemConverter(clientHelper);
    }

    @Override
    public OrmSettingPricesOfProducts deserialize(JsonObject json) {
        // Base fields come first so the document object exists before the item converters receive
        // it as the parent of each row.
        OrmSettingPricesOfProducts model = super.deserialize(json);
        model.setOrganization(ConverterHelper.deserializeModel(getClientHelper(), json, "organization", OrmOrganization.class));
        // item list
        JsonElement element = json.get("productItems");
        // A missing key and an explicit JSON null are both skipped, leaving the list as the base
        // deserialize set it; any other value that is not an array makes Gson's getAsJsonArray
        // throw IllegalStateException.
        if (element != null && !element.isJsonNull()) {
            model.setProductItemList(new OrmCollection<>(productItemConverter.deserialize(model, element.getAsJsonArray())));
        }
        // price type item list
        element = json.get("priceTypeItems");
        if (element != null && !element.isJsonNull()) {
            model.setPriceTypeItemList(new OrmCollection<>(priceTypeItemConverter.deserialize(model, element.getAsJsonArray())));
        }
        return model;
    }

    @Override
    public JsonObject serialize(OrmSettingPricesOfProducts model) {
        JsonObject json = super.serialize(model);
        // Outgoing JSON names references by id under keys with an Id suffix, while incoming JSON
        // carries them as nested objects under the plain key, so the organization arrives as
        // "organization" and leaves as "organizationId".
        json.addProperty("organizationId", OrmHelper.extractStringId(model.getOrganization()));
        // Lists are written under productItemList and priceTypeItemList, not under the
        // productItems and priceTypeItems keys that deserialize reads.
        json.add("productItemList", productItemConverter.serialize(model.getProductItemList()));
        json.add("priceTypeItemList", priceTypeItemConverter.serialize(model.getPriceTypeItemList()));
        return json;
    }

    /**
     * Reads and writes one product row: its product, feature, unit and price type references, the
     * price and the manual-change flag.
     */
    public static class ProductItemConverter extends OrmDocumentItemConverter<OrmSettingPricesOfProducts, OrmSettingPricesOfProducts.OrmProductItem> {
        public ProductItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmSettingPricesOfProducts.OrmProductItem.class);
        }

        @Override
        public OrmSettingPricesOfProducts.OrmProductItem deserialize(OrmSettingPricesOfProducts document, JsonObject json) {
            OrmSettingPricesOfProducts.OrmProductItem model = super.deserialize(document, json);
            ClientHelper clientHelper = getClientHelper();
            model.setProduct(ConverterHelper.deserializeModel(clientHelper, json, "product", OrmProduct.class));
            model.setFeature(ConverterHelper.deserializeModel(clientHelper, json, "feature", OrmProductFeature.class));
            model.setUnit(ConverterHelper.deserializeModel(clientHelper, json, "unit", OrmProductUnit.class));
            model.setPriceType(ConverterHelper.deserializeModel(clientHelper, json, "priceType", OrmPriceType.class));
            model.setPrice(ConverterHelper.deserializeCurrency(clientHelper, json, "price"));
            // The flag already on the model after the base deserialize is passed as the third
            // argument, the default the helper is given for this key.
            model.setPriceChangedManually(ConverterHelper.deserializeBoolean(clientHelper, json, "priceChangedManually", model.isPriceChangedManually()));
            return model;
        }

        @Override
        public JsonObject serialize(OrmSettingPricesOfProducts.OrmProductItem model) {
            JsonObject json = super.serialize(model);
            json.addProperty("productId", OrmHelper.extractStringId(model.getProduct()));
            json.addProperty("featureId", OrmHelper.extractStringId(model.getFeature()));
            json.addProperty("unitId", OrmHelper.extractStringId(model.getUnit()));
            json.addProperty("priceTypeId", OrmHelper.extractStringId(model.getPriceType()));
            // getPrice() must be non-null here, since doubleValue() is called on it directly; the
            // decimal is narrowed to a double for the JSON number.
            json.addProperty("price", Double.valueOf(model.getPrice().doubleValue()));
            json.addProperty("priceChangedManually", Boolean.valueOf(model.isPriceChangedManually()));
            return json;
        }
    }

    /**
     * Rows of this kind hold only a price type reference, read from a nested "priceType" object
     * and written back as "priceTypeId".
     */
    public static class PriceTypeItemConverter extends OrmDocumentItemConverter<OrmSettingPricesOfProducts, OrmSettingPricesOfProducts.OrmPriceTypeItem> {
        public PriceTypeItemConverter(ClientHelper clientHelper) {
            super(clientHelper, OrmSettingPricesOfProducts.OrmPriceTypeItem.class);
        }

        @Override
        public OrmSettingPricesOfProducts.OrmPriceTypeItem deserialize(OrmSettingPricesOfProducts document, JsonObject json) {
            OrmSettingPricesOfProducts.OrmPriceTypeItem model = super.deserialize(document, json);
            ClientHelper clientHelper = getClientHelper();
            model.setPriceType(ConverterHelper.deserializeModel(clientHelper, json, "priceType", OrmPriceType.class));
            return model;
        }

        @Override
        public JsonObject serialize(OrmSettingPricesOfProducts.OrmPriceTypeItem model) {
            JsonObject json = super.serialize(model);
            json.addProperty("priceTypeId", OrmHelper.extractStringId(model.getPriceType()));
            return json;
        }
    }
}
