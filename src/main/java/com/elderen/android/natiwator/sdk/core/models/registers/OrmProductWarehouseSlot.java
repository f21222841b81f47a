/*
 * Defines a database record, stored in table "product_warehouse_slot", that ties one product to
 * one warehouse and one slot there, plus a flag for whether that slot is the primary one. The
 * three references are ORMLite foreign fields marked as dimensions, and the flag is marked as a
 * resource. The Parcel constructor and writeToParcel must handle the fields in the same order,
 * with the base class's state first. Each setter saves the old value, assigns the new one and
 * passes both to notifyFieldChanged under the field's column constant.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.ProductWarehouseSlotDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouseSlot;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.models.core.OrmInformationRegister;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

@DatabaseTable(daoClass = ProductWarehouseSlotDao.class, tableName = "product_warehouse_slot")
public class OrmProductWarehouseSlot extends OrmInformationRegister {

    public static final String FIELD_PRODUCT = "product";
    public static final String FIELD_WAREHOUSE = "warehouse";
    public static final String FIELD_SLOT = "slot";
    public static final String FIELD_PRIMARY_SLOT = "primary_slot";

    public static final Parcelable.Creator<OrmProductWarehouseSlot> CREATOR = new Parcelable.Creator<OrmProductWarehouseSlot>() {
        @Override public OrmProductWarehouseSlot createFromParcel(Parcel source) {
            return new OrmProductWarehouseSlot(source);
        }

        @Override public OrmProductWarehouseSlot[] newArray(int size) {
            return new OrmProductWarehouseSlot[size];
        }
    };

    /**
     * With foreignAutoRefresh, ORMLite loads the referenced product row whenever this row is read.
     * The index speeds up lookups by product.
     */
    @Property(dimension = true)
    @DatabaseField(columnName = FIELD_PRODUCT, foreign = true, foreignAutoRefresh = true, index = true)
    private OrmProduct product;

    @Property(dimension = true)
    @DatabaseField(columnName = FIELD_WAREHOUSE, foreign = true, foreignAutoRefresh = true, index = true)
    private OrmWarehouse warehouse;

    @Property(dimension = true)
    @DatabaseField(columnName = FIELD_SLOT, foreign = true, foreignAutoRefresh = true, index = true)
    private OrmWarehouseSlot slot;

    /**
     * Plain boolean column; it is the only field here marked as a resource rather than a
     * dimension.
     */
    @Property(resource = true)
    @DatabaseField(columnName = FIELD_PRIMARY_SLOT)
    private boolean primarySlot;

    /**
     * ORMLite needs a no-argument constructor to build instances from query results.
     */
    public OrmProductWarehouseSlot() {
    }

    /**
     * Reads back in exactly the order writeToParcel writes: base state, product, warehouse, slot,
     * flag. Each nested object is read with its own type's class loader.
     */
    public OrmProductWarehouseSlot(Parcel parcel) {
        super(parcel);
        product = ParcelableHelper.readParcelable(parcel, OrmProduct.class.getClassLoader());
        warehouse = ParcelableHelper.readParcelable(parcel, OrmWarehouse.class.getClassLoader());
        slot = ParcelableHelper.readParcelable(parcel, OrmWarehouseSlot.class.getClassLoader());
        primarySlot = ParcelableHelper.readBoolean(parcel);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base state must come first, because the Parcel constructor calls super(parcel)
        // before reading these fields.
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, product, flags);
        ParcelableHelper.write(dest, warehouse, flags);
        ParcelableHelper.write(dest, slot, flags);
        ParcelableHelper.write(dest, primarySlot);
    }

    public OrmProduct getProduct() {
        return product;
    }

    public void setProduct(OrmProduct product) {
        // The old value is saved before the assignment so the notification can report both the old
        // and the new value.
        OrmProduct prevProduct = this.product;
        this.product = product;
        notifyFieldChanged(FIELD_PRODUCT, prevProduct, product);
    }

    public OrmWarehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(OrmWarehouse warehouse) {
        OrmWarehouse prevWarehouse = this.warehouse;
        this.warehouse = warehouse;
        notifyFieldChanged(FIELD_WAREHOUSE, prevWarehouse, warehouse);
    }

    public OrmWarehouseSlot getSlot() {
        return slot;
    }

    public void setSlot(OrmWarehouseSlot slot) {
        OrmWarehouseSlot prevSlot = this.slot;
        this.slot = slot;
        notifyFieldChanged(FIELD_SLOT, prevSlot, slot);
    }

    public boolean isPrimarySlot() {
        return primarySlot;
    }

    public void setPrimarySlot(boolean primarySlot) {
        boolean prevPrimarySlot = this.primarySlot;
        this.primarySlot = primarySlot;
        notifyFieldChanged(FIELD_PRIMARY_SLOT, prevPrimarySlot, primarySlot);
    }

    @Override
    public String getCanonicalName() {
        // The singular display name is looked up from a string resource on every call, so the
        // platform context must be available.
        return ElderenPlatform.instance().getContext().getString(R.string.register_product_warehouse_slot);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.register_product_warehouse_slot_plural);
    }
}
