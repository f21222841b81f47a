/*
 * Converts warehouse slot catalog records between JSON and OrmWarehouseSlot on top of the shared
 * catalog conversion. For ELEMENT records, deserialize reads the slot type and its location parts:
 * section, line, rack, tier, position, separator and traversal order. serialize writes the same
 * keys back, except that the type goes out as typeId.
 */
package com.elderen.android.natiwator.sdk.core.network.converters.catalogs;

import com.google.gson.JsonObject;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmWarehouseSlotType;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.network.converters.ConverterHelper;
import com.elderen.android.sdk.core.network.converters.OrmCatalogConverter;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class WarehouseSlotConverter extends OrmCatalogConverter<OrmWarehouseSlot> {
    public WarehouseSlotConverter(ClientHelper clientHelper) {
        super(clientHelper, OrmWarehouseSlot.class);
    }

    @Override
    public OrmWarehouseSlot deserialize(JsonObject source) {
        // Despite its name, target is the model the base converter built from source; the fields
        // below are added to it.
        OrmWarehouseSlot target = super.deserialize(source);
        ClientHelper clientHelper = getClientHelper();
        if (target.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            // A missing or unmatched type falls back to Storage, so a slot read here has a
            // non-null type unless the helper returns null anyway.
            target.setType(ConverterHelper.deserializeEnumeration(clientHelper, source, "type", OrmWarehouseSlotType.class, OrmWarehouseSlotType.Storage));
            target.setSection(ConverterHelper.deserializeString(clientHelper, source, "section"));
            target.setLine(ConverterHelper.deserializeString(clientHelper, source, "line"));
            target.setRack(ConverterHelper.deserializeString(clientHelper, source, "rack"));
            target.setTier(ConverterHelper.deserializeString(clientHelper, source, "tier"));
            target.setPosition(ConverterHelper.deserializeString(clientHelper, source, "position"));
            target.setSeparator(ConverterHelper.deserializeString(clientHelper, source, "separator"));
            // The traversal order is read as a decimal and written back in serialize as an
            // integer.
            target.setTraversalOrder(ConverterHelper.deserializeDecimal(clientHelper, source, "traversalOrder"));
        }
        return target;
    }

    @Override
    public JsonObject serialize(OrmWarehouseSlot source) {
        JsonObject target = super.serialize(source);
        // Non-ELEMENT slots produce only the base catalog properties.
        if (source.getElementType().equals(OrmCatalog.ElementType.ELEMENT)) {
            // The type is sent as its id under typeId, and only when present.
            if (source.getType() != null) {
                target.addProperty("typeId", source.getType().getId());
            }
            target.addProperty("section", source.getSection());
            target.addProperty("line", source.getLine());
            target.addProperty("rack", source.getRack());
            target.addProperty("tier", source.getTier());
            target.addProperty("position", source.getPosition());
            target.addProperty("separator", source.getSeparator());
            // intValue() needs a non-null traversal order; the value is sent as a whole number, so
            // an order of 3 goes out as 3.
            target.addProperty("traversalOrder", source.getTraversalOrder().intValue());
        }
        return target;
    }
}
