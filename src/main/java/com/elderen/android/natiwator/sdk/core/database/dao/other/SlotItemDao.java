package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.natiwator.sdk.core.models.other.SlotItem;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmProductWarehouseSlot;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.core.types.OrmDecimal;

import java.sql.SQLException;
import java.util.List;

/**
 * Интерфейс доступа к набору записей ячеек на складе.
 */

public class SlotItemDao extends ModelDao<SlotItem>{

    public SlotItemDao(Class<SlotItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public SlotItemDao(ConnectionSource connectionSource, Class<SlotItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Формирует ячейку на складе
     * @param productWarehouseSlotRegister запись регистра ячеек хранения товара на складе.
     * @return ячейка на складе.
     */
    public static SlotItem fromProductWarehouseSlot(OrmProductWarehouseSlot productWarehouseSlotRegister){

        // A null register gives a blank slot item. Only the id and the slot come from the
        // register, and the quantity always starts at zero whatever the register holds.
        SlotItem row = new SlotItem();
        if(productWarehouseSlotRegister != null){
            OrmWarehouseSlot warehouseSlot = productWarehouseSlotRegister.getSlot();
            row.setId(productWarehouseSlotRegister.getId());
            row.setSlot(warehouseSlot);
            row.setQuantity(OrmDecimal.ZERO);
        }
        return row;
    }

    /**
     * Формирует набор ячеек на складе
     * @param registers набор записей регистра ячеек хранения товара на складе.
     * @return набор ячеек на складе.
     */
    public static OrmCollection<SlotItem> fromProductWarehouseSlotList(List<OrmProductWarehouseSlot> registers){

        // A null list gives an empty collection. Each register, null included, maps to one slot
        // item in the same order.
        OrmCollection<SlotItem> slots = new OrmCollection<>(registers != null ? registers.size(): 0);
        if(registers != null){
            for (OrmProductWarehouseSlot register: registers) {
                SlotItem slotItem = fromProductWarehouseSlot(register);
                slots.add(slotItem);
            }
        }
        return slots;
    }

    /**
     * Формирует запись регистра ячеек хранения товара на складе.
     * @param slotItem ячейка на складе.
     * @return запись регистра ячеек хранения товара на складе.
     */
    public static OrmProductWarehouseSlot toProductWarehouseSlot(SlotItem slotItem){

        // A null slot item gives an empty register record, not null.
        OrmProductWarehouseSlot productWarehouseSlot = new OrmProductWarehouseSlot();
        if(slotItem != null) {
            OrmWarehouseSlot slot = slotItem.getSlot();
            OrmWarehouse warehouse = null;
            try {
                // The owner is looked up only when a slot exists. Without a slot, the warehouse
                // stays null.
                if(slot != null) {
                    // The catch below compiles only because getOwner declares SQLException. If it
                    // fails, the trace is printed and the record gets a null warehouse instead of
                    // an error. Only SQLException is caught, so an owner that is not an
                    // OrmWarehouse throws ClassCastException out of this method.
                    warehouse = slot.getOwner();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            productWarehouseSlot.setId(slotItem.getId());
            // The product is always cleared and the slot is never marked primary. Neither value is
            // taken from the slot item.
            productWarehouseSlot.setProduct(null);
            productWarehouseSlot.setWarehouse(warehouse);
            productWarehouseSlot.setSlot(slot);
            productWarehouseSlot.setPrimarySlot(false);
        }
        return productWarehouseSlot;

    }

    /**
     * Формирует набор записей регистра ячеек хранения товара на складе.
     * @param slotItems набор ячеек на складе.
     * @return набор записей регистра ячеек хранения товара на складе.
     */
    public static OrmCollection<OrmProductWarehouseSlot> toProductWarehouseSlotList(List<SlotItem> slotItems){

        // A null list gives an empty collection, otherwise one register record per slot item in
        // order.
        OrmCollection<OrmProductWarehouseSlot> productWarehouseSlots = new OrmCollection<>(slotItems != null ? slotItems.size(): 0);
        if(slotItems != null){
            for (SlotItem slotItem: slotItems) {
                OrmProductWarehouseSlot productWarehouseSlot = toProductWarehouseSlot(slotItem);
                productWarehouseSlots.add(productWarehouseSlot);
            }
        }
        return productWarehouseSlots;
    }

}
