/*
 * Holds a product series, made up of a serial number and production and expiry DateTime values, as
 * an ORMLite catalog row and as a Parcelable. Each setter passes its old and new value to
 * notifyFieldChanged, keyed by the FIELD_ column name. The Parcel constructor reads serialNumber,
 * producedAt and expiredAt in the same order that writeToParcel writes them.
 * OrmProductPackageBarcode points to rows of this table through its series foreign column.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ProductSeriesDao;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import org.joda.time.DateTime;

@DatabaseTable(tableName = "product_series", daoClass = ProductSeriesDao.class)
public class OrmProductSeries extends OrmCatalog {

    public static final String FIELD_EXPIRED_AT = "expired_at";
    public static final String FIELD_PRODUCED_AT = "produced_at";
    public static final String FIELD_SERIAL_NUMBER = "serial_number";

    public static final Parcelable.Creator<OrmProductSeries> CREATOR = new Parcelable.Creator<OrmProductSeries>() {

        @Override
        public OrmProductSeries createFromParcel(Parcel source) {
            return new OrmProductSeries(source);
        }

        @Override
        public OrmProductSeries[] newArray(int size) {
            return new OrmProductSeries[size];
        }
    };

    @DatabaseField(columnName = FIELD_SERIAL_NUMBER)
    private String serialNumber;

    @DatabaseField(columnName = FIELD_PRODUCED_AT)
    private DateTime producedAt;

    @DatabaseField(columnName = FIELD_EXPIRED_AT)
    private DateTime expiredAt;

    public OrmProductSeries() {
    }

    /**
     * The read order, superclass state and then serial number, production date and expiry date,
     * must match writeToParcel; otherwise the two dates are swapped or misread.
     */
    public OrmProductSeries(Parcel parcel) {
        super(parcel);
        serialNumber = ParcelableHelper.readString(parcel);
        producedAt = ParcelableHelper.readDate(parcel);
        expiredAt = ParcelableHelper.readDate(parcel);
    }

    //region Parcelable
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, serialNumber);
        ParcelableHelper.write(dest, producedAt);
        ParcelableHelper.write(dest, expiredAt);
    }
    //endregion

    //region Fields class

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        String oldValue = this.serialNumber;
        this.serialNumber = serialNumber;
        notifyFieldChanged(FIELD_SERIAL_NUMBER, oldValue, serialNumber);
    }

    public DateTime getProducedAt() {
        return producedAt;
    }

    /**
     * No ordering between producedAt and expiredAt is checked here; either date can be set
     * independently or set to null.
     */
    public void setProducedAt(DateTime producedAt) {
        DateTime oldValue = this.producedAt;
        this.producedAt = producedAt;
        notifyFieldChanged(FIELD_PRODUCED_AT, oldValue, producedAt);
    }

    public DateTime getExpiredAt() {
        return expiredAt;
    }

    public void setExpiredAt(DateTime expiredAt) {
        DateTime oldValue = this.expiredAt;
        this.expiredAt = expiredAt;
        notifyFieldChanged(FIELD_EXPIRED_AT, oldValue, expiredAt);
    }

    //endregion

    //region Member functions

    @Override
    public String getCanonicalName() {
        // Resolves a localized string resource through ElderenPlatform's context, so it requires
        // the platform to be initialized with a context.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_series);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_product_series_plural);
    }

    //endregion
}
