/*
 * Holds a product unit of measure or packaging level as an ORMLite catalog row and as a
 * Parcelable: its unit type, its package type, an optional base unit of the same class, and three
 * decimal quantities that relate the unit to its owner unit and parent package. baseUnit is a
 * foreign column that points back to this same table. Each setter passes its old and new value to
 * notifyFieldChanged under the matching FIELD_ name. The Parcel constructor reads baseUnit, type,
 * packageType and then the three quantities in the same order that writeToParcel writes them.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductUnitDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductUnitPackageType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductUnitType;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

@DatabaseTable(daoClass = ProductUnitDao.class, tableName = "product_unit")
public class OrmProductUnit extends OrmCatalog {

    /**
     * These are the column names used in the annotations and the keys passed to
     * notifyFieldChanged. FIELD_PACKAGE_TYPE has the same text as the constant in
     * OrmProductPackageBarcode, but it refers to a column in this table.
     */
    public static final String FIELD_BASE_UNIT = "base_unit";
    public static final String FIELD_PACKAGE_TYPE = "package_type";
    public static final String FIELD_QUANTITY_OF_OWNER_UNIT_INCLUDED_IN_PACKAGE = "quantity_of_owner_unit_included_in_package";
    public static final String FIELD_QUANTITY_OF_PACKAGE_INCLUDED_IN_OWNER_UNIT = "quantity_of_package_included_in_owner_unit";
    public static final String FIELD_QUANTITY_OF_PARENT_PACKAGE_INCLUDED_IN_PACKAGE = "quantity_of_parent_package_included_in_package";
    public static final String FIELD_TYPE = "type";

    public static final Parcelable.Creator<OrmProductUnit> CREATOR = new Parcelable.Creator<OrmProductUnit>() {

        @Override
        public OrmProductUnit createFromParcel(Parcel parcel) {
            return new OrmProductUnit(parcel);
        }

        @Override
        public OrmProductUnit[] newArray(int size) {
            return new OrmProductUnit[size];
        }
    };

    /**
     * New instances start as Final; a Parcel restore or setPackageType replaces it, possibly with
     * null.
     */
    @DatabaseField(columnName = FIELD_PACKAGE_TYPE)
    private OrmProductUnitPackageType packageType = OrmProductUnitPackageType.Final;

    /**
     * All three quantities start at ZERO. This class only stores them; it performs no conversion
     * arithmetic between units.
     */
    @DatabaseField(columnName = FIELD_QUANTITY_OF_OWNER_UNIT_INCLUDED_IN_PACKAGE)
    private OrmDecimal quantityOfOwnerUnitIncludedInPackage = OrmDecimal.ZERO;

    @DatabaseField(columnName = FIELD_QUANTITY_OF_PACKAGE_INCLUDED_IN_OWNER_UNIT)
    private OrmDecimal quantityOfPackageIncludedInOwnerUnit = OrmDecimal.ZERO;

    @DatabaseField(columnName = FIELD_QUANTITY_OF_PARENT_PACKAGE_INCLUDED_IN_PACKAGE)
    private OrmDecimal quantityOfParentPackageIncludedInPackage = OrmDecimal.ZERO;

    /**
     * Self-reference: ORMLite stores the base unit's id in this column and, because of
     * foreignAutoRefresh, loads that unit when this row is read. Unlike the references in
     * OrmProductPackageBarcode, this column has no index.
     */
    @DatabaseField(columnName = FIELD_BASE_UNIT, foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit baseUnit;

    @DatabaseField(columnName = FIELD_TYPE)
    private OrmProductUnitType type;

    public OrmProductUnit() {
    }

    /**
     * Reads must match writeToParcel exactly: superclass state, baseUnit, type, packageType, then
     * owner-in-package, package-in-owner and parent-package-in-package quantities.
     */
    public OrmProductUnit(Parcel parcel) {
        super(parcel);
        // baseUnit has the same type as this object, so this class's own loader is passed for the
        // nested read.
        baseUnit = ParcelableHelper.readParcelable(parcel, OrmProductUnit.class.getClassLoader());
        type = ParcelableHelper.readParcelable(parcel, OrmProductUnitType.class.getClassLoader());
        packageType = ParcelableHelper.readParcelable(parcel, OrmProductUnitPackageType.class.getClassLoader());
        quantityOfOwnerUnitIncludedInPackage = ParcelableHelper.readDecimal(parcel);
        quantityOfPackageIncludedInOwnerUnit = ParcelableHelper.readDecimal(parcel);
        quantityOfParentPackageIncludedInPackage = ParcelableHelper.readDecimal(parcel);
    }

    //region Parcelable

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, baseUnit, flags);
        ParcelableHelper.write(dest, type, flags);
        ParcelableHelper.write(dest, packageType, flags);
        ParcelableHelper.write(dest, quantityOfOwnerUnitIncludedInPackage);
        ParcelableHelper.write(dest, quantityOfPackageIncludedInOwnerUnit);
        ParcelableHelper.write(dest, quantityOfParentPackageIncludedInPackage);
    }

    //endregion

    //region Fields class

    public OrmProductUnit getBaseUnit() {
        return baseUnit;
    }

    /**
     * Nothing here stops a unit from being set as its own base unit.
     */
    public void setBaseUnit(OrmProductUnit baseUnit) {
        OrmProductUnit oldValue = this.baseUnit;
        this.baseUnit = baseUnit;
        notifyFieldChanged(FIELD_BASE_UNIT, oldValue, baseUnit);
    }

    public OrmProductUnitType getType() {
        return type;
    }

    public void setType(OrmProductUnitType type) {
        OrmProductUnitType oldValue = this.type;
        this.type = type;
        notifyFieldChanged(FIELD_TYPE, oldValue, type);
    }

    public OrmProductUnitPackageType getPackageType() {
        return packageType;
    }

    public void setPackageType(OrmProductUnitPackageType packageType) {
        OrmProductUnitPackageType oldValue = this.packageType;
        this.packageType = packageType;
        notifyFieldChanged(FIELD_PACKAGE_TYPE, oldValue, packageType);
    }

    public OrmDecimal getQuantityOfOwnerUnitIncludedInPackage() {
        return quantityOfOwnerUnitIncludedInPackage;
    }

    /**
     * Accepts null, which replaces the ZERO default, and notifies listeners with the previous
     * value; the same holds for the two quantity setters below.
     */
    public void setQuantityOfOwnerUnitIncludedInPackage(OrmDecimal quantityOfOwnerUnitIncludedInPackage) {
        OrmDecimal oldValue = this.quantityOfOwnerUnitIncludedInPackage;
        this.quantityOfOwnerUnitIncludedInPackage = quantityOfOwnerUnitIncludedInPackage;
        notifyFieldChanged(FIELD_QUANTITY_OF_OWNER_UNIT_INCLUDED_IN_PACKAGE, oldValue, quantityOfOwnerUnitIncludedInPackage);
    }

    public OrmDecimal getQuantityOfPackageIncludedInOwnerUnit() {
        return quantityOfPackageIncludedInOwnerUnit;
    }

    public void setQuantityOfPackageIncludedInOwnerUnit(OrmDecimal quantityOfPackageIncludedInOwnerUnit) {
        OrmDecimal oldValue = this.quantityOfPackageIncludedInOwnerUnit;
        this.quantityOfPackageIncludedInOwnerUnit = quantityOfPackageIncludedInOwnerUnit;
        notifyFieldChanged(FIELD_QUANTITY_OF_PACKAGE_INCLUDED_IN_OWNER_UNIT, oldValue, quantityOfPackageIncludedInOwnerUnit);
    }

    public OrmDecimal getQuantityOfParentPackageIncludedInPackage() {
        return quantityOfParentPackageIncludedInPackage;
    }

    public void setQuantityOfParentPackageIncludedInPackage(OrmDecimal quantityOfParentPackageIncludedInPackage) {
        OrmDecimal oldValue = this.quantityOfParentPackageIncludedInPackage;
        this.quantityOfParentPackageIncludedInPackage = quantityOfParentPackageIncludedInPackage;
        notifyFieldChanged(FIELD_QUANTITY_OF_PARENT_PACKAGE_INCLUDED_IN_PACKAGE, oldValue, quantityOfParentPackageIncludedInPackage);
    }

    //endregion

    //region Member functions

    @Override
    public String getCanonicalName() {
        // Resolves localized string resources through ElderenPlatform's context, as does
        // getCanonicalPluralName below, so both require the platform to hold a context.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_unit);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_unit_plural);
    }

    //endregion
}
