/*
 * Maps a contact kind catalog entry to the contact_kind table through ORMLite and lets it travel
 * between Android components as a Parcelable. The parcel constructor and writeToParcel both handle
 * the OrmCatalog base fields first, then the required flag, then the type, and the two must keep
 * that same order. Each setter passes the old and new value to notifyFieldChanged under the FIELD_
 * constant that also names the column.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.ContactKindDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmContactType;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

@DatabaseTable(tableName = "contact_kind", daoClass = ContactKindDao.class)
public class OrmContactKind extends OrmCatalog {

    public final static String FIELD_TYPE = "type";
    public final static String FIELD_REQUIRED = "required";
    /**
     * Android finds this static field by the name CREATOR when it rebuilds the object from a
     * parcel; newArray only allocates an empty array of the requested size.
     */
    public final static Parcelable.Creator<OrmContactKind> CREATOR = new Parcelable.Creator<OrmContactKind>() {
        public OrmContactKind createFromParcel(Parcel source) {
            return new OrmContactKind(source);
        }

        @Override
        public OrmContactKind[] newArray(int size) {
            return new OrmContactKind[size];
        }
    };
    @DatabaseField(columnName = FIELD_REQUIRED)
    private boolean required;
    @DatabaseField(columnName = FIELD_TYPE)
    private OrmContactType type;

    /**
     * ORMLite needs a no-argument constructor to create instances for rows it reads from the
     * table.
     */
    public OrmContactKind() {
    }

    /**
     * A parcel is read strictly in sequence, so these reads must mirror writeToParcel: superclass
     * fields, then required, then type.
     */
    public OrmContactKind(Parcel in) {
        super(in);
        this.required = ParcelableHelper.readBoolean(in);
        this.type = ParcelableHelper.readParcelable(in, OrmContactType.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, required);
        ParcelableHelper.write(dest, type, flags);
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        // The old value is kept before the assignment because it cannot be recovered afterwards.
        boolean oldRequired = this.required;
        this.required = required;
        notifyFieldChanged(FIELD_REQUIRED, oldRequired, required);
    }

    public OrmContactType getType() {
        return type;
    }

    public void setType(OrmContactType type) {
        OrmContactType oldType = this.type;
        this.type = type;
        notifyFieldChanged(FIELD_TYPE, oldType, type);
    }

    @Override
    public String getCanonicalName() {
        // Looked up from a string resource on every call, so the text follows the active locale;
        // it depends on the context that ElderenPlatform.instance() returns.
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_contact_kind);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_contact_kind_plural);
    }
}
