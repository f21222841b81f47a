/*
 * Maps one row of the serial_number table through ORMLite, adding a serial number string and a
 * GTIN string to the catalog state that OrmCatalog holds. As a Parcelable, the parent class writes
 * and reads its own state first, and then the two strings follow in a fixed order. Each setter
 * captures the previous value and reports old and new values through notifyFieldChanged. Display
 * names are looked up in string resources through the platform context.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.SerialNumberDao;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

/**
 * ORMLite stores instances in the serial_number table and builds SerialNumberDao as the DAO for
 * this class.
 */
@DatabaseTable(daoClass = SerialNumberDao.class, tableName = "serial_number")
public class OrmSerialNumber extends OrmCatalog {

    /**
     * Field names
     */
    public static final String FIELD_SERIAL_NUMBER = "serial_number";
    /**
     * Each constant is both the ORMLite column name and the key passed to notifyFieldChanged, so
     * renaming one changes the table schema and what change listeners receive.
     */
    public static final String FIELD_GTIN = "gtin";

    /**
     * Creator for parcelable object
     */
    public static final Parcelable.Creator<OrmSerialNumber> CREATOR = new Parcelable.Creator<OrmSerialNumber>() {
        @Override
        public OrmSerialNumber createFromParcel(Parcel source) {
            // Delegates to the parcel constructor, so the read order is defined in one place.
            return new OrmSerialNumber(source);
        }

        @Override
        public OrmSerialNumber[] newArray(int size) {
            return new OrmSerialNumber[size];
        }
    };

    /**
     * Serial Number
     */
    @DatabaseField(columnName = FIELD_SERIAL_NUMBER)
    private String serialNumber;

    /**
     * GTIN
     */
    @DatabaseField(columnName = FIELD_GTIN)
    private String gtin;

    /**
     * ORMLite creates rows through this no-argument constructor and then fills the annotated
     * fields.
     */
    public OrmSerialNumber() {
    }

    /**
     * Creates object from parcel
     * @param in parcel
     */
    public OrmSerialNumber(Parcel in) {
        // The parent's state must be read before serialNumber and gtin, mirroring writeToParcel;
        // reading in another order would shift every later value.
        super(in);

        serialNumber = ParcelableHelper.readString(in);
        gtin = ParcelableHelper.readString(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        ParcelableHelper.write(dest, serialNumber);
        ParcelableHelper.write(dest, gtin);
    }

    /**
     * Getter for serialNumber
     * @return serial number
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Setter for serialNumber
     * @param serialNumber serial number
     */
    public void setSerialNumber(String serialNumber) {
        String oldValue = this.serialNumber;

        this.serialNumber = serialNumber;

        // The old value is captured before the assignment so listeners get both; no equality check
        // is made here.
        notifyFieldChanged(FIELD_SERIAL_NUMBER, oldValue, serialNumber);
    }

    /**
     * Getter for gtin
     * @return gtin
     */
    public String getGtin() {
        return gtin;
    }

    /**
     * Setter for gtin
     * @param gtin gtin
     */
    public void setGtin(String gtin) {
        String oldValue = this.gtin;

        this.gtin = gtin;

        notifyFieldChanged(FIELD_GTIN, oldValue, gtin);
    }

    @Override
    public String getCanonicalName() {
        // Resolved on every call through the platform's context, so the platform instance must
        // already hold one; the text follows the resource set for the current configuration.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_serial_number);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_serial_number_plural);
    }
}
