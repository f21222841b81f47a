/*
 * Maps product placement records between JSON and OrmProductWarehouseSlot models. deserialize adds
 * product, warehouse and slot references and a primary-slot flag to the base fields. serialize
 * writes the references as "...Id" strings and the flag as a JSON boolean.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.registers;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductWarehouseSlot;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmRegisterConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

/**
 * Конвертер размещения номенклатуры на складах.
 */
public class ProductWarehouseSlotConverter extends OrmRegisterConverter<OrmProductWarehouseSlot> {

    /**
     * Passes the model class to the base converter so its deserialize returns an
     * OrmProductWarehouseSlot.
     */
    public ProductWarehouseSlotConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmProductWarehouseSlot.class);
    }

    @Override
    public OrmProductWarehouseSlot deserialize(JsonObject jsonObject) {
        // Base fields first; the setters below complete this instance.
        OrmProductWarehouseSlot obj = super.deserialize(jsonObject);

        ClientHelper clientHelper = getClientHelper();

        // Read as nested objects under "product", "warehouse" and "slot", unlike the id keys
        // serialize writes.
        obj.setProduct(ConverterHelper.deserializeModel(clientHelper, jsonObject, "product", OrmProduct.class));

        obj.setWarehouse(ConverterHelper.deserializeModel(clientHelper, jsonObject, "warehouse", OrmWarehouse.class));

        obj.setSlot(ConverterHelper.deserializeModel(clientHelper, jsonObject, "slot", OrmWarehouseSlot.class));

        // false is passed as the default argument for the flag.
        obj.setPrimarySlot(ConverterHelper.deserializeBoolean(clientHelper, jsonObject, "primarySlot", false));

        return obj;
    }

    @Override
    public JsonObject serialize(OrmProductWarehouseSlot obj) {
        JsonObject jsonObject = super.serialize(obj);

        // References are written back as ids, not as the nested objects deserialize reads.
        jsonObject.addProperty("productId", OrmHelper.extractStringId(obj.getProduct()));

        jsonObject.addProperty("warehouseId", OrmHelper.extractStringId(obj.getWarehouse()));

        jsonObject.addProperty("slotId", OrmHelper.extractStringId(obj.getSlot()));

        // The flag uses the same key on both sides, unlike the references.
        jsonObject.addProperty("primarySlot", obj.isPrimarySlot());

        return jsonObject;
    }

}//ProductWarehouseSlotConverter
