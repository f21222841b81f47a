/*
 * Maps a package barcode line between JSON and PackageBarcodeItem. The base ORM converter handles
 * the shared model fields first, and this class then adds its own. Deserialize reads the linked
 * catalog entries (product, feature, unit, series) as nested models. Serialize writes only their
 * string ids, under keys ending in Id, so the two directions use different key names for those
 * links. Scalar fields use the same key in both directions.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.other;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnit;
import com.elderen.android.natiwator.sdk.core.models.other.PackageBarcodeItem;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmModelConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

public class PackageBarcodeItemConverter extends OrmModelConverter<PackageBarcodeItem> {

    public PackageBarcodeItemConverter(ClientHelper clientHelper) {
        super(clientHelper, PackageBarcodeItem.class);
    }

    @Override
    public PackageBarcodeItem deserialize(JsonObject jsonObject) {
        PackageBarcodeItem item = super.deserialize(jsonObject);

        ClientHelper clientHelper = getClientHelper();

        item.setLineNumber(
                ConverterHelper.deserializeLong(clientHelper, jsonObject, "lineNumber"));

        // The binding key arrives as a string and is converted to an id. Serialize turns it back
        // with StringHelper, passing null as the fallback.
        item.setBindingKey(
                OrmHelper.idFromString(
                        ConverterHelper.deserializeString(clientHelper, jsonObject, "bindingKey")));

        // Each link is read from a nested object under its plain name, not from the
        // productId-style keys that serialize writes.
        item.setProduct(
                ConverterHelper.deserializeModel(clientHelper, jsonObject, "product", OrmProduct.class));

        item.setFeature(
                ConverterHelper.deserializeModel(clientHelper, jsonObject, "feature", OrmProductFeature.class));

        item.setUnit(
                ConverterHelper.deserializeModel(clientHelper, jsonObject, "unit", OrmProductUnit.class));

        item.setSeries(
                ConverterHelper.deserializeModel(clientHelper, jsonObject, "series", OrmProductSeries.class));

        item.setBarcode(
                ConverterHelper.deserializeString(clientHelper, jsonObject, "barcode"));

        item.setGtin(
                ConverterHelper.deserializeString(clientHelper, jsonObject, "gtin"));

        item.setSerial(
                ConverterHelper.deserializeString(clientHelper, jsonObject, "serial"));

        // false is passed as the default argument for checked.
        item.setChecked(
                ConverterHelper.deserializeBoolean(clientHelper, jsonObject, "checked", false));

        return item;
    }

    @Override
    public JsonObject serialize(PackageBarcodeItem item) {
        // Extends the base converter's output. Gson's add replaces existing properties, so any key
        // written here overrides one of the same name set by the base.
        JsonObject jsonObject = super.serialize(item);

        // Gson's addProperty turns a null Long into a JSON null rather than omitting the key. The
        // same holds for the string fields below.
        jsonObject.addProperty("lineNumber", item.getLineNumber());

        jsonObject.addProperty("bindingKey", StringHelper.toString(item.getBindingKey(), null));

        // Only the ids of the linked entries are sent, and each model is handed to extractStringId
        // as it stands, set or not.
        jsonObject.addProperty("productId", OrmHelper.extractStringId(item.getProduct()));
        jsonObject.addProperty("featureId", OrmHelper.extractStringId(item.getFeature()));
        jsonObject.addProperty("unitId", OrmHelper.extractStringId(item.getUnit()));
        jsonObject.addProperty("seriesId", OrmHelper.extractStringId(item.getSeries()));

        jsonObject.addProperty("barcode", item.getBarcode());
        jsonObject.addProperty("gtin", item.getGtin());
        jsonObject.addProperty("serial", item.getSerial());
        jsonObject.addProperty("checked", item.isChecked());

        return jsonObject;
    }

}
