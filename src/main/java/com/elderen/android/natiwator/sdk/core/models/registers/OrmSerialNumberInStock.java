/*
 * Maps one row of the serial_number_in_stock table, which holds the in-stock quantity for one
 * combination of organization, warehouse, product, feature, series and serial number, and lets
 * that row pass between Android components as a Parcelable. ORMLite reads and writes the annotated
 * fields through SerialNumberInStockDao. It stores each foreign field as the referenced record's
 * id and loads that record again when the row is queried. The Parcel constructor and writeToParcel
 * must handle the fields in the same order, after the superclass state. Each setter keeps the
 * previous value and passes both values to notifyFieldChanged under the matching column-name
 * constant.
 */
package com.elderen.android.natiwator.sdk.core.models.registers;

import android.os.Parcel;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.SerialNumberInStockDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmOrganization;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductFeature;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmWarehouse;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmPostingOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmReceiptOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRefundOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.models.core.OrmAccumulationRegister;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

/**
 * DatabaseTable binds the class to the serial_number_in_stock table and makes ORMLite create
 * SerialNumberInStockDao as its DAO. ModelConfig names the nine document types that own rows of
 * this register.
 */
@DatabaseTable(
        daoClass = SerialNumberInStockDao.class,
        tableName = "serial_number_in_stock"
)
@ModelConfig(
        owners = {
                OrmCheck.class,
                OrmSalesReport.class,
                OrmPostingOfProducts.class,
                OrmReceiptOfProducts.class,
                OrmWriteOffOfProducts.class,
                OrmMovementOfProducts.class,
                OrmSaleOfProducts.class,
                OrmRecountOfProducts.class,
                OrmRefundOfProducts.class
        }
)

public class OrmSerialNumberInStock extends OrmAccumulationRegister {
    // Android rebuilds instances through this static CREATOR. createFromParcel defers to the
    // Parcel constructor, so the read order is kept in one place.
    public static final Creator<OrmSerialNumberInStock> CREATOR = new Creator<OrmSerialNumberInStock>() {
        @Override
        public OrmSerialNumberInStock createFromParcel(Parcel in) {
            return new OrmSerialNumberInStock(in);
        }

        @Override
        public OrmSerialNumberInStock[] newArray(int size) {
            // newArray only allocates the array, and every slot starts as null.
            return new OrmSerialNumberInStock[size];
        }
    };
    //region Описание полей
    public static final String FIELD_ORGANIZATION = "organization";
    // These column names are also the keys passed to notifyFieldChanged, so renaming one changes
    // both the table schema and the field-change notifications.
    public static final String FIELD_WAREHOUSE = "warehouse";
    public static final String FIELD_PRODUCT = "product";
    public static final String FIELD_FEATURE = "feature";
    public static final String FIELD_SERIES = "series";
    public static final String FIELD_SERIAL_NUMBER = "serial_number";
    public static final String FIELD_IN_STOCK = "in_stock";
    //endregion
    @Property(dimension = true)
    @DatabaseField(columnName = FIELD_ORGANIZATION, index = true, foreign = true, foreignAutoRefresh = true)
    private OrmOrganization organization;
    // Each of the six dimension fields is an indexed foreign column. ORMLite stores only the
    // referenced record's id, and foreignAutoRefresh makes it load that record whenever this row
    // is read.
    @Property(dimension = true)
    @DatabaseField(columnName = FIELD_WAREHOUSE, index = true, foreign = true, foreignAutoRefresh = true)
    private OrmWarehouse warehouse;
    @Property(dimension = true)
    @DatabaseField(columnName = FIELD_PRODUCT, index = true, foreign = true, foreignAutoRefresh = true)
    private OrmProduct product;
    @Property(dimension = true)
    @DatabaseField(columnName = FIELD_FEATURE, index = true, foreign = true, foreignAutoRefresh = true)
    private OrmProductFeature feature;
    @Property(dimension = true)
    @DatabaseField(columnName = FIELD_SERIES, index = true, foreign = true, foreignAutoRefresh = true)
    private OrmProductSeries series;
    @Property(dimension = true)
    @DatabaseField(columnName = FIELD_SERIAL_NUMBER, index = true, foreign = true, foreignAutoRefresh = true)
    private OrmSerialNumber serialNumber;
    //region Resources
    @Property(resource = true)
    @DatabaseField(columnName = FIELD_IN_STOCK)
    private OrmDecimal inStock = OrmDecimal.ZERO;

    // ORMLite uses the no-argument constructor when it builds rows from query results. inStock
    // starts at OrmDecimal.ZERO from its initializer until the column value is filled in.
    public OrmSerialNumberInStock() {
        super();
    }

    // Rebuilds a row from a Parcel by reading the superclass state first, then the six dimensions,
    // then the quantity, in the exact order writeToParcel writes them. If either side is
    // reordered, values are read into the wrong fields.
    public OrmSerialNumberInStock(Parcel in) {
        super(in);
        this.organization = ParcelableHelper.readParcelable(in, OrmOrganization.class.getClassLoader());
        this.warehouse = ParcelableHelper.readParcelable(in, OrmWarehouse.class.getClassLoader());
        this.product = ParcelableHelper.readParcelable(in, OrmProduct.class.getClassLoader());
        this.feature = ParcelableHelper.readParcelable(in, OrmProductFeature.class.getClassLoader());
        this.series = ParcelableHelper.readParcelable(in, OrmProductSeries.class.getClassLoader());
        this.serialNumber = ParcelableHelper.readParcelable(in, OrmSerialNumber.class.getClassLoader());
        // The quantity is read as a decimal without a class loader, which matches the write of
        // inStock that takes no flags.
        this.inStock = ParcelableHelper.readDecimal(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass must write first, because the Parcel constructor calls super(in) before
        // it reads this class's fields.
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, this.organization, flags);
        ParcelableHelper.write(dest, this.warehouse, flags);
        ParcelableHelper.write(dest, this.product, flags);
        ParcelableHelper.write(dest, this.feature, flags);
        ParcelableHelper.write(dest, this.series, flags);
        ParcelableHelper.write(dest, this.serialNumber, flags);
        // inStock goes through the decimal overload of ParcelableHelper.write, which takes no
        // flags, unlike the parcelable dimensions above.
        ParcelableHelper.write(dest, this.inStock);
    }

    public OrmOrganization getOrganization() {
        return organization;
    }

    // Each setter saves the old value before assigning the new one, so notifyFieldChanged receives
    // both. It is called on every set, even when the new value equals the old one or is null.
    public void setOrganization(OrmOrganization organization) {
        OrmOrganization prev = this.organization;
        this.organization = organization;
        notifyFieldChanged(FIELD_ORGANIZATION, prev, this.organization);
    }

    public OrmWarehouse getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(OrmWarehouse warehouse) {
        OrmWarehouse prev = this.warehouse;
        this.warehouse = warehouse;
        notifyFieldChanged(FIELD_WAREHOUSE, prev, this.warehouse);
    }

    public OrmProduct getProduct() {
        return product;
    }

    public void setProduct(OrmProduct product) {
        OrmProduct prev = this.product;
        this.product = product;
        notifyFieldChanged(FIELD_PRODUCT, prev, this.product);
    }

    public OrmProductFeature getFeature() {
        return feature;
    }

    public void setFeature(OrmProductFeature feature) {
        OrmProductFeature prev = this.feature;
        this.feature = feature;
        notifyFieldChanged(FIELD_FEATURE, prev, this.feature);
    }

    public OrmProductSeries getSeries() {
        return series;
    }

    public void setSeries(OrmProductSeries series) {
        OrmProductSeries prev = this.series;
        this.series = series;
        notifyFieldChanged(FIELD_SERIES, prev, this.series);
    }

    public OrmSerialNumber getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(OrmSerialNumber serialNumber) {
        OrmSerialNumber prev = this.serialNumber;
        this.serialNumber = serialNumber;
        notifyFieldChanged(FIELD_SERIAL_NUMBER, prev, this.serialNumber);
    }

    public OrmDecimal getInStock() {
        return inStock;
    }

    // A quantity change is reported under FIELD_IN_STOCK in the same way as the dimension changes.
    public void setInStock(OrmDecimal inStock) {
        OrmDecimal prev = this.inStock;
        this.inStock = inStock;
        notifyFieldChanged(FIELD_IN_STOCK, prev, this.inStock);
    }

    // The display name is read from string resources through the platform context on every call,
    // so ElderenPlatform must already be initialised.
    @Override
    public String getCanonicalName() {
        return ElderenPlatform.instance().getContext().getString(R.string.register_serial_number_in_stock);
    }

    // The plural label uses the same platform-context lookup as getCanonicalName, with the plural
    // string resource.
    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.register_serial_number_in_stock_plural);
    }
}
