/*
 * Holds a product unit package set as an ORMLite catalog row that refers to one OrmProductUnit
 * through the unit foreign column, and can also be passed as a Parcelable. Because of
 * foreignAutoRefresh, ORMLite loads the referenced unit when the row is read. The Parcel
 * constructor reads superclass state and then the unit, matching writeToParcel. setUnit passes the
 * old and new unit to notifyFieldChanged under FIELD_UNIT.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitPackageSetDao;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

@DatabaseTable(daoClass = ProductUnitPackageSetDao.class, tableName = "product_unit_package_set")
public class OrmProductUnitPackageSet extends OrmCatalog {

    public static final String FIELD_UNIT = "unit";

    public static final Parcelable.Creator<OrmProductUnitPackageSet> CREATOR = new Parcelable.Creator<OrmProductUnitPackageSet>() {

        @Override
        public OrmProductUnitPackageSet createFromParcel(Parcel source) {
            return new OrmProductUnitPackageSet(source);
        }

        @Override
        public OrmProductUnitPackageSet[] newArray(int size) {
            return new OrmProductUnitPackageSet[size];
        }
    };

    /**
     * Stores only the unit's id in the column and loads the full unit on read; this column has no
     * index, unlike the unit column in OrmProductPackageBarcode.
     */
    @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit unit;

    public OrmProductUnitPackageSet() {

    }

    /**
     * The unit is read after the superclass state because writeToParcel writes it after
     * super.writeToParcel; both sides must keep that order.
     */
    public OrmProductUnitPackageSet(Parcel source) {
        super(source);
        unit = ParcelableHelper.readParcelable(source, OrmProductUnit.class.getClassLoader());
    }

    //region Parcelable

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, unit, flags);
    }

    //endregion

    //region Fields class

    public OrmProductUnit getUnit() {
        return unit;
    }

    /**
     * Accepts null to detach the set from its unit and reports the previous unit to listeners.
     */
    public void setUnit(OrmProductUnit unit) {
        OrmProductUnit oldValue = this.unit;
        this.unit = unit;
        notifyFieldChanged(FIELD_UNIT, oldValue, unit);
    }

    //endregion

    //region Member functions

    @Override
    public String getCanonicalName() {
        // Resolves a localized string resource through ElderenPlatform's context, so it requires
        // the platform to hold a context; the plural name below works the same way.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_unit_package_set);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_unit_package_set_plural);
    }

    //endregion
}
