/*
 * Converts warehouse catalog records between JSON and OrmWarehouse by extending the shared catalog
 * conversion. Only ELEMENT records get the warehouse-specific fields. The read and write keys
 * differ: deserialize reads a nested retailPriceType and enum values under type and
 * useStorageOption. serialize writes retailPriceTypeId, typeId and useStorageOptionId instead.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPriceType;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmWarehouseStorageUseOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmWarehouseType;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

public class WarehouseConverter extends OrmCatalogConverter<OrmWarehouse> {
    public WarehouseConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmWarehouse.class);
    }

    @Override
    public OrmWarehouse deserialize(JsonObject source) {
        OrmWarehouse model = super.deserialize(source);
        ClientHelper clientHelper = getClientHelper();
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            // The price type arrives as a nested object and is turned into an OrmPriceType model,
            // unlike the plain id written back in serialize.
            model.setRetailPriceType(ConverterHelper.deserializeModel(clientHelper, source, "retailPriceType", OrmPriceType.class));
            // A null default means a missing or unmatched type leaves the warehouse type null,
            // which later makes serialize skip typeId.
            model.setType(ConverterHelper.deserializeEnumeration(clientHelper, source, "type", OrmWarehouseType.class, null));
            // The storage option defaults to NotUsed rather than null.
            model.setUseStorageOption(ConverterHelper.deserializeEnumeration(clientHelper, source, "useStorageOption", OrmWarehouseStorageUseOption.class, OrmWarehouseStorageUseOption.NotUsed));
            // The model's current value serves as the fallback flag.
            model.setControlProductInStock(ConverterHelper.deserializeBoolean(clientHelper, source, "controlProductInStock", model.isControlProductInStock()));
        }
        return model;
    }

    @Override
    public JsonObject serialize(OrmWarehouse model) {
        JsonObject target = super.serialize(model);
        if (model.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            // Only the referenced price type's id is sent, as a string.
            target.addProperty("retailPriceTypeId", OrmHelper.extractStringId(model.getRetailPriceType()));
            // controlProductInStock sits inside this check, so a warehouse with no type sends
            // neither typeId nor that flag.
            if (model.getType() != null) {
                target.addProperty("typeId", model.getType().getId());
                target.addProperty("controlProductInStock", model.isControlProductInStock());
            }
            if (model.getUseStorageOption() != null) {
                // The enum's id is sent, not its name.
                target.addProperty("useStorageOptionId", model.getUseStorageOption().getId());
            }
        }
        return target;
    }
}
