/*
 * Defines a product kind catalog entry that ORMLite stores in the product_kind table through
 * ProductKindDao and that Android can pass as a Parcelable. It holds an accounting option, a unit
 * and a package set, package and feature usage options, a VAT rate, a taxation type and a serial
 * number flag. Each setter assigns the field and then calls notifyFieldChanged with the FIELD_
 * column name, the old value and the new one. The Parcel constructor must read in the same order
 * that writeToParcel writes.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductKindDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmProductAccountingOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmTaxationType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUseFeatureOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmUsePackageOption;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmVatRate;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

@DatabaseTable(daoClass = ProductKindDao.class, tableName = "product_kind")
public class OrmProductKind extends OrmCatalog {

    /**
     * Each name is used both for the column mapping and for the change notices sent from the
     * setters.
     */
    public static final String FIELD_ACCOUNTING_OPTION = "accounting_option";
    public static final String FIELD_UNIT = "unit";
    public static final String FIELD_PACKAGE_SET = "package_set";
    public static final String FIELD_USE_PACKAGE_OPTION = "use_package_option";
    public static final String FIELD_USE_FEATURE_OPTION = "use_feature_option";
    public static final String FIELD_VAT_RATE = "vat_rate";
    public static final String FIELD_USE_SERIAL_NUMBERS = "use_serial_numbers";
    public static final String FIELD_TAXATION_TYPE = "taxation_type";

    /**
     * These three options start at the stated defaults for a new, unsaved kind. Rows loaded by
     * ORMLite get their stored column values instead.
     */
    @DatabaseField(columnName = FIELD_ACCOUNTING_OPTION)
    private OrmProductAccountingOption accountingOption = OrmProductAccountingOption.Standart;

    @DatabaseField(columnName = FIELD_USE_PACKAGE_OPTION)
    private OrmUsePackageOption usePackageOption = OrmUsePackageOption.NotUsed;

    @DatabaseField(columnName = FIELD_USE_FEATURE_OPTION)
    private OrmUseFeatureOption useFeatureOption = OrmUseFeatureOption.NotUsed;

    /**
     * Has no default, so a new kind holds a null VAT rate until one is set or loaded. Likewise,
     * taxationType starts as null and useSerialNumbers as false.
     */
    @DatabaseField(columnName = FIELD_VAT_RATE)
    private OrmVatRate vatRate;

    @DatabaseField(columnName = FIELD_USE_SERIAL_NUMBERS)
    private boolean useSerialNumbers;

    @DatabaseField(columnName = FIELD_TAXATION_TYPE)
    private OrmTaxationType taxationType;

    /**
     * The unit and the package set are stored as row ids of their own tables. With
     * foreignAutoRefresh, ORMLite loads each referenced row whenever a product kind is read.
     */
    @DatabaseField(columnName = FIELD_UNIT, foreign = true, foreignAutoRefresh = true)
    private OrmProductUnit unit;

    @DatabaseField(columnName = FIELD_PACKAGE_SET, foreign = true, foreignAutoRefresh = true)
    private OrmProductUnitPackageSet packageSet;

    /**
     * ORMLite requires this constructor to create objects for the rows it reads.
     */
    public OrmProductKind() {
    }

    /**
     * Reads in the exact order writeToParcel writes: OrmCatalog state, accountingOption, unit,
     * packageSet, usePackageOption, useFeatureOption, vatRate, useSerialNumbers, taxationType.
     * Unit and package set come before the usage options here, unlike in the field declarations.
     * New fields must therefore be placed by parcel position, not by declaration order.
     */
    public OrmProductKind(Parcel in) {
        super(in);
        this.accountingOption = ParcelableHelper.readParcelable(in, OrmProductAccountingOption.class.getClassLoader());
        this.unit = ParcelableHelper.readParcelable(in, OrmProductUnit.class.getClassLoader());
        this.packageSet = ParcelableHelper.readParcelable(in, OrmProductUnitPackageSet.class.getClassLoader());
        this.usePackageOption = ParcelableHelper.readParcelable(in, OrmUsePackageOption.class.getClassLoader());
        this.useFeatureOption = ParcelableHelper.readParcelable(in, OrmUseFeatureOption.class.getClassLoader());
        this.vatRate = ParcelableHelper.readParcelable(in, OrmVatRate.class.getClassLoader());
        this.useSerialNumbers = ParcelableHelper.readBoolean(in);
        this.taxationType = ParcelableHelper.readParcelable(in, OrmTaxationType.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base state goes first, so super(in) in the Parcel constructor finds it at the front.
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, accountingOption, flags);
        ParcelableHelper.write(dest, unit, flags);
        ParcelableHelper.write(dest, packageSet, flags);
        ParcelableHelper.write(dest, usePackageOption, flags);
        ParcelableHelper.write(dest, useFeatureOption, flags);
        ParcelableHelper.write(dest, vatRate, flags);
        // The only primitive in this parcel. It is written without flags and read back with
        // readBoolean.
        ParcelableHelper.write(dest, useSerialNumbers);
        ParcelableHelper.write(dest, taxationType, flags);
    }

    public OrmProductAccountingOption getAccountingOption() {
        return accountingOption;
    }

    /**
     * Every setter here assigns the value and then notifies with the previous one. None checks for
     * equality, so setting an equal value still produces a notice.
     */
    public void setAccountingOption(OrmProductAccountingOption accountingOption) {
        OrmProductAccountingOption oldValue = this.accountingOption;
        this.accountingOption = accountingOption;
        notifyFieldChanged(FIELD_ACCOUNTING_OPTION, oldValue, accountingOption);
    }

    public OrmProductUnit getUnit() {
        return unit;
    }

    /**
     * setUnit and setPackageSet are independent: neither one reads or changes the other field.
     */
    public void setUnit(OrmProductUnit unit) {
        OrmProductUnit oldValue = this.unit;
        this.unit = unit;
        notifyFieldChanged(FIELD_UNIT, oldValue, unit);
    }

    public OrmProductUnitPackageSet getPackageSet() {
        return packageSet;
    }

    public void setPackageSet(OrmProductUnitPackageSet packageSet) {
        OrmProductUnitPackageSet oldValue = this.packageSet;
        this.packageSet = packageSet;
        notifyFieldChanged(FIELD_PACKAGE_SET, oldValue, packageSet);
    }

    public OrmUsePackageOption getUsePackageOption() {
        return usePackageOption;
    }

    public void setUsePackageOption(OrmUsePackageOption usePackageOption) {
        OrmUsePackageOption oldValue = this.usePackageOption;
        this.usePackageOption = usePackageOption;
        notifyFieldChanged(FIELD_USE_PACKAGE_OPTION, oldValue, usePackageOption);
    }

    public OrmUseFeatureOption getUseFeatureOption() {
        return useFeatureOption;
    }

    public void setUseFeatureOption(OrmUseFeatureOption useFeatureOption) {
        OrmUseFeatureOption oldValue = this.useFeatureOption;
        this.useFeatureOption = useFeatureOption;
        notifyFieldChanged(FIELD_USE_FEATURE_OPTION, oldValue, useFeatureOption);
    }

    public OrmVatRate getVatRate() {
        return vatRate;
    }

    public void setVatRate(OrmVatRate vatRate) {
        OrmVatRate oldValue = this.vatRate;
        this.vatRate = vatRate;
        notifyFieldChanged(FIELD_VAT_RATE, oldValue, vatRate);
    }

    public boolean isUseSerialNumbers() {
        return useSerialNumbers;
    }

    public void setUseSerialNumbers(boolean useSerialNumbers) {
        boolean oldValue = this.useSerialNumbers;
        this.useSerialNumbers = useSerialNumbers;
        notifyFieldChanged(FIELD_USE_SERIAL_NUMBERS, oldValue, useSerialNumbers);
    }

    public OrmTaxationType getTaxationType() {
        return taxationType;
    }

    public void setTaxationType(OrmTaxationType taxationType) {
        OrmTaxationType oldValue = this.taxationType;
        this.taxationType = taxationType;
        notifyFieldChanged(FIELD_TAXATION_TYPE, oldValue, taxationType);
    }

    /**
     * The name is resolved from the platform context each call, so ElderenPlatform must be
     * initialized first.
     */
    @Override
    public String getCanonicalName() {
        return ElderenPlatform.instance().getContext().getString(
                R.string.catalog_product_kind);
    }

    /**
     * Gives the plural form, resolved the same way as getCanonicalName.
     */
    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(
                R.string.catalog_product_kind_plural);
    }

    /**
     * This is the public static CREATOR Android requires, even though it is declared after the
     * methods. createFromParcel passes the source to the Parcel constructor, and newArray returns
     * an array of nulls of the given size.
     */
    public static final Parcelable.Creator<OrmProductKind> CREATOR = new Parcelable.Creator<OrmProductKind>() {
        @Override
        public OrmProductKind createFromParcel(Parcel source) {
            return new OrmProductKind(source);
        }

        @Override
        public OrmProductKind[] newArray(int size) {
            return new OrmProductKind[size];
        }
    };

}
