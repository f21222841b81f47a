/*
 * Maps a currency catalog entry with a digital code and a character code to the currency table
 * through ORMLite and makes it Parcelable. The parcel constructor reads OrmCatalog base fields and
 * then the two codes in the same order writeToParcel writes them. Each setter reports the old and
 * new value to notifyFieldChanged under the FIELD_ constant that also names the column.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.CurrencyDao;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

@DatabaseTable(tableName = "currency", daoClass = CurrencyDao.class)
public class OrmCurrency extends OrmCatalog {

    /**
     * Column names in the annotations below and keys in change notifications alike.
     */
    public final static String FIELD_DIGITAL_CODE = "digital_code";
    public final static String FIELD_CHARACTER_CODE = "character_code";

    public final static Parcelable.Creator<OrmCurrency> CREATOR = new Parcelable.Creator<OrmCurrency>() {
        public OrmCurrency createFromParcel(Parcel source) {
            return new OrmCurrency(source);
        }

        public OrmCurrency[] newArray(int size) {
            return new OrmCurrency[size];
        }
    };

    /**
     * Both codes are stored as plain text; the setters apply no format or length check.
     */
    @DatabaseField(columnName = FIELD_DIGITAL_CODE)
    private String digitalCode;

    @DatabaseField(columnName = FIELD_CHARACTER_CODE)
    private String characterCode;

    public OrmCurrency() {
    }

    /**
     * Reads follow the write order: superclass fields, then digitalCode, then characterCode;
     * swapping two reads would swap the codes silently, as both are strings.
     */
    public OrmCurrency(Parcel in) {
        super(in);
        this.digitalCode = ParcelableHelper.readString(in);
        this.characterCode = ParcelableHelper.readString(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, digitalCode);
        ParcelableHelper.write(dest, characterCode);
    }

    public String getDigitalCode() {
        return digitalCode;
    }

    /**
     * The old value is captured before assignment so both can be handed on.
     */
    public void setDigitalCode(String digitalCode) {
        String oldDigitalCode = this.digitalCode;
        this.digitalCode = digitalCode;
        notifyFieldChanged(FIELD_DIGITAL_CODE, oldDigitalCode, digitalCode);
    }

    public String getCharacterCode() {
        return characterCode;
    }

    public void setCharacterCode(String characterCode) {
        String oldCharacterCode = this.characterCode;
        this.characterCode = characterCode;
        notifyFieldChanged(FIELD_CHARACTER_CODE, oldCharacterCode, characterCode);
    }

    @Override
    public String getCanonicalName() {
        // Fetched from a string resource on each call, so it reflects the current locale and needs
        // the context from ElderenPlatform.instance().
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_currency);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_currency_plural);
    }
}
