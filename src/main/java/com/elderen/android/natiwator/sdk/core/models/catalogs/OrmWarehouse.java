package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.WarehouseDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmWarehouseStorageUseOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmWarehouseType;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

/**
 * Warehouse catalog. Holds the retail price type, the warehouse type, the storage use option
 * and whether product stock is controlled ({@link #controlProductInStock}).
 */
@DatabaseTable(daoClass = WarehouseDao.class, tableName = "warehouse")
public class OrmWarehouse
    extends OrmCatalog {
    /**
     * Foreign to {@link OrmPriceType} {@link #retailPriceType}.
     */
    public static final  String                           FIELD_RETAIL_PRICE_TYPE       = "retail_price_type";
    /**
     * Choice to {@link OrmWarehouseType} {@link #type}.
     */
    public static final  String                           FIELD_TYPE                    = "type";
    /**
     * Choice to {@link OrmWarehouseStorageUseOption} {@link #useStorageOption}.
     */
    public static final  String                           FIELD_USE_STORAGE_OPTION      = "use_storage_option";
    /**
     * Column of {@link #controlProductInStock}.
     */
    public static final  String                           FIELD_CONTROL_PRODUCT_IN_STOCK
                                                                                        = "control_product_in_stock";
    /**
     * Android rebuilds instances from a parcel through this static CREATOR. newArray returns an
     * array of nulls.
     */
    public static final Parcelable.Creator<OrmWarehouse> CREATOR = new Parcelable.Creator<OrmWarehouse>() {
        public OrmWarehouse createFromParcel(Parcel parcel) {
            return new OrmWarehouse(parcel);
        }

        public OrmWarehouse[] newArray(int size) {
            return new OrmWarehouse[size];
        }
    };
    /**
     * Switch to toggle stock control of products.
     */
    @DatabaseField(columnName = FIELD_CONTROL_PRODUCT_IN_STOCK)
    private boolean          controlProductInStock;
    /**
     * Warehouse type.
     */
    @DatabaseField(columnName = FIELD_TYPE)
    private OrmWarehouseType type;
    /**
     * Storage use option of the warehouse.
     */
    @DatabaseField(columnName = FIELD_USE_STORAGE_OPTION)
    private OrmWarehouseStorageUseOption useStorageOption;
    /**
     * Price type used for retail.
     */
    @DatabaseField(columnName = FIELD_RETAIL_PRICE_TYPE,
                   foreign = true,
                   foreignAutoRefresh = true,
                   index = true)
    private OrmPriceType     retailPriceType;

    /**
     * No-argument constructor for ORMLite. The flag starts false and the price type, type and
     * storage option start null until the row is loaded.
     */
    public OrmWarehouse()
    {

    }

    /**
     * Reads by position in the same order writeToParcel writes: price type, type, storage option,
     * then the stock flag. Reordering either side shifts every later value.
     */
    public OrmWarehouse(Parcel parcel)
    {
        super(parcel);

        // The foreign price type travels as a whole parcelable object, so the rebuilt warehouse
        // holds a new price type instance, not a database reference.
        retailPriceType = ParcelableHelper.readParcelable(parcel,
                                                             OrmPartnerContract.class.getClassLoader());
        type = ParcelableHelper.readParcelable(parcel,
                                                  OrmWarehouseType.class.getClassLoader());
        useStorageOption = ParcelableHelper.readParcelable(parcel,
                                                         OrmWarehouseStorageUseOption.class.getClassLoader());
        controlProductInStock = ParcelableHelper.readBoolean(parcel);
    }

    /**
     * Superclass block first, then the fields in the order the parcel constructor reads them.
     */
    public void writeToParcel(Parcel parcel,
                              int flags)
    {
        super.writeToParcel(parcel, flags);

        // Flags are passed on to the nested parcelables, while the boolean needs none.
        ParcelableHelper.write(parcel, retailPriceType, flags);
        ParcelableHelper.write(parcel, type, flags);
        ParcelableHelper.write(parcel, useStorageOption, flags);
        ParcelableHelper.write(parcel, controlProductInStock);
    }

    /**
     * Gets the value of {@link #retailPriceType}.
     *
     * @return Value of {@link #retailPriceType}
     */
    public OrmPriceType getRetailPriceType()
    {
        return retailPriceType;
    }

    /**
     * Sets the value of {@link #retailPriceType}.
     *
     * @param retailPriceType New value of {@link #retailPriceType}
     */
    public void setRetailPriceType(OrmPriceType retailPriceType)
    {
        // Only the reference changes; the foreign price type row is not saved here.
        final OrmPriceType oldRetailPriceType = this.retailPriceType;
        this.retailPriceType = retailPriceType;
        notifyFieldChanged(FIELD_RETAIL_PRICE_TYPE, oldRetailPriceType, retailPriceType);
    }

    /**
     * Gets the value of {@link #type}.
     *
     * @return Value of {@link #type}
     */
    public OrmWarehouseType getType()
    {
        return type;
    }

    /**
     * Sets the value of {@link #type}.
     *
     * @param type New value of {@link #type}
     */
    public void setType(OrmWarehouseType type)
    {
        final OrmWarehouseType oldType = this.type;
        this.type = type;
        notifyFieldChanged(FIELD_TYPE, oldType, type);
    }

    /**
     * Gets the value of {@link #useStorageOption}.
     *
     * @return Value of {@link #useStorageOption}
     */
    public OrmWarehouseStorageUseOption getUseStorageOption()
    {
        return useStorageOption;
    }

    /**
     * Sets the value of {@link #useStorageOption}.
     *
     * @param useStorageOption New value of {@link #useStorageOption}
     */
    public void setUseStorageOption(OrmWarehouseStorageUseOption useStorageOption)
    {
        final OrmWarehouseStorageUseOption oldUseStorageOption = this.useStorageOption;
        this.useStorageOption = useStorageOption;
        notifyFieldChanged(FIELD_USE_STORAGE_OPTION, oldUseStorageOption, useStorageOption);
    }

    /**
     * Gets the value of {@link #controlProductInStock}.
     *
     * @return Value of {@link #controlProductInStock}
     */
    public boolean isControlProductInStock()
    {
        return controlProductInStock;
    }

    /**
     * Sets the value of {@link #controlProductInStock}.
     *
     * @param controlProductInStock New value of {@link #controlProductInStock}
     */
    public void setControlProductInStock(boolean controlProductInStock)
    {
        final boolean oldControlProductInStock = this.controlProductInStock;
        this.controlProductInStock = controlProductInStock;
        // Arguments are field name, old value, new value, as in the other setters.
        notifyFieldChanged(FIELD_CONTROL_PRODUCT_IN_STOCK,
                           oldControlProductInStock,
                           controlProductInStock);
    }

    @Override
    public String getCanonicalName()
    {
        // Resolved on each call through the platform context, which must already be set.
        return ElderenPlatform.instance()
                             .getContext()
                             .getString(R.string.catalog_warehouse);
    }

    @Override
    public String getCanonicalPluralName()
    {
        return ElderenPlatform.instance()
                             .getContext()
                             .getString(R.string.catalog_warehouse_plural);
    }
}
