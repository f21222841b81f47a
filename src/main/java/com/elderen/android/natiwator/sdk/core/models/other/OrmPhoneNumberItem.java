/*
 * Holds a phone number as a full string plus its country calling code, national number and
 * extension, and carries them across Android parcels. The model is marked with persist = false,
 * while each field is still mapped to a column name through its constant. Setters record the
 * previous value and report each change through notifyFieldChanged under the matching column name.
 * writeToParcel and the Parcel constructor must keep the same field order after the superclass
 * data.
 */
package com.elderen.android.natiwator.sdk.core.models.other;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.annotations.ModelConfig;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

@ModelConfig(persist = false)
public class OrmPhoneNumberItem extends OrmModel {

    //region Description
    public final static String FIELD_NUMBER                = "number";
    /**
     * These names, with FIELD_NUMBER above, serve both as column names in the DatabaseField
     * annotations and as the keys passed to notifyFieldChanged, so renaming one changes both.
     */
    public final static String FIELD_COUNTRY_CALLING_CODE  = "country_calling_code";
    public final static String FIELD_NATIONAL_NUMBER       = "national_number";
    public final static String FIELD_EXTENSION             = "extension";

    public final static String FIELD_ZIP                   = "zip";
    public final static String FIELD_CITY                  = "city";
    public final static String FIELD_DISTRICT              = "district";
    public final static String FIELD_STREET                = "street";
    public final static String FIELD_BUILDING              = "building";
    public final static String FIELD_ENTRANCE              = "entrance";
    public final static String FIELD_FLOOR                 = "floor";
    public final static String FIELD_ROOM                  = "room";
    public final static String FIELD_INTERCOM              = "intercom";
    public final static String FIELD_KLADR_ID              = "kladrId";
    public final static String FIELD_FIAS_ID               = "fiasId";
    public final static String FIELD_LATITUDE              = "latitude";
    public final static String FIELD_LONGITUDE             = "longitude";
    public final static String FIELD_NOTE                  = "note";
    //endregion

    //region Fields

    @DatabaseField(columnName = FIELD_NUMBER)
    private String number;

    /**
     * The calling code is kept apart from the national number; toString joins the two with a
     * leading plus sign and leaves out number and extension.
     */
    @DatabaseField(columnName = FIELD_COUNTRY_CALLING_CODE)
    private String countryCallingCode;

    @DatabaseField(columnName = FIELD_NATIONAL_NUMBER)
    private String nationalNumber;

    @DatabaseField(columnName = FIELD_EXTENSION)
    private String extension;
    //endregion

    //region Constructors
    public OrmPhoneNumberItem() {
        super();
    }

    /**
     * The superclass reads its own data first, then the four strings are read in exactly the order
     * writeToParcel wrote them; a reordered or added field must change both methods together, or
     * values land in the wrong fields.
     */
    public OrmPhoneNumberItem(Parcel source) {
        super(source);

        this.number             = ParcelableHelper.readString(source);

        this.countryCallingCode = ParcelableHelper.readString(source);
        this.nationalNumber     = ParcelableHelper.readString(source);

        this.extension          = ParcelableHelper.readString(source);
    }
    //endregion

    //region Creator
    public static final Parcelable.Creator<OrmPhoneNumberItem> CREATOR = new Parcelable.Creator<OrmPhoneNumberItem>() {
        @Override
        public OrmPhoneNumberItem createFromParcel(Parcel source) {
            return new OrmPhoneNumberItem(source);
        }

        @Override
        public OrmPhoneNumberItem[] newArray(int size) {
            return new OrmPhoneNumberItem[size];
        }
    };
    //endregion

    //region Parcelable Methods
    @Override
    public void writeToParcel(Parcel destination, int flags) {
        // Superclass data goes first so that the Parcel constructor, which also calls super first,
        // finds it at the same position.
        super.writeToParcel(destination, flags);

        ParcelableHelper.write(destination, this.number);

        ParcelableHelper.write(destination, this.countryCallingCode);
        ParcelableHelper.write(destination, this.nationalNumber);

        ParcelableHelper.write(destination, this.extension);
    }
    //endregion

    //region Public Methods
    public String getNumber() {
        return this.number;
    }

    public void setNumber(String value) {
        // The old value is captured before assignment so the notification can carry both the
        // previous and the new value; every setter below follows the same pattern.
        String oldValue = this.number;
        this.number = value;
        notifyFieldChanged(FIELD_NUMBER, oldValue, value);
    }

    public String getCountryCallingCode() {
        return countryCallingCode;
    }

    public void setCountryCallingCode(String value) {
        String oldValue = this.countryCallingCode;
        this.countryCallingCode = value;
        notifyFieldChanged(FIELD_COUNTRY_CALLING_CODE, oldValue, value);
    }

    public String getNationalNumber() {
        return nationalNumber;
    }

    public void setNationalNumber(String value) {
        String oldValue = this.nationalNumber;
        this.nationalNumber = value;
        notifyFieldChanged(FIELD_NATIONAL_NUMBER, oldValue, value);
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String value) {
        String oldValue = this.extension;
        this.extension = value;
        notifyFieldChanged(FIELD_EXTENSION, oldValue, value);
    }
    //endregion

    //region Override Methods
    @Override
    public String toString() {
        // Example: calling code 7 and national number 4951234567 give +74951234567; Java string
        // concatenation writes a null part as the text null.
        return "+" + this.countryCallingCode + this.nationalNumber;
    }

    @Override
    public String getCanonicalName() {
        // The display name comes from a string resource through the platform's context, so the
        // platform instance must already hold a context when this runs.
        return ElderenPlatform.instance().getContext().getString(R.string.model_phone_number_item);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.model_phone_number_item_plural);
    }
    //endregion
}
