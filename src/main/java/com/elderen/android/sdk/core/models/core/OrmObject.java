/*
 * Serves as the abstract base for top-level records, adding creation and update timestamps, a
 * deleted flag, a predefined flag and name, and a note on top of OrmModel. Each setter reports its
 * old and new value under its column key. In the Parcel, these fields sit between the OrmModel
 * part and any subclass part. isDirty widens the inherited dirty check by looking, through
 * reflection, at the items of the subclass's related collections.
 */
package com.elderen.android.sdk.core.models.core;

import android.os.Parcel;

import com.j256.ormlite.db.SqliteAndroidDatabaseType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.DatabaseFieldConfig;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.database.annotations.DatabaseRelation;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import lombok.Getter;

import org.joda.time.DateTime;

@Getter
public abstract class OrmObject extends OrmModel {

    public static final String FIELD_CREATED_AT = "created_at";
    public static final String FIELD_UPDATED_AT = "updated_at";
    public static final String FIELD_DELETED = "deleted";
    public static final String FIELD_PREDEFINED = "predefined";
    public static final String FIELD_PREDEFINED_NAME = "predefined_name";
    public static final String FIELD_NOTE = "note";

    @DatabaseField(columnName = FIELD_CREATED_AT)
    @Property(standart = true)
    private DateTime createdAt;

    @DatabaseField(columnName = FIELD_UPDATED_AT)
    @Property(standart = true)
    private DateTime updatedAt;

    @DatabaseField(columnName = FIELD_DELETED)
    @Property(standart = true)
    private boolean deleted;

    @DatabaseField(columnName = FIELD_PREDEFINED)
    @Property(standart = true)
    private boolean predefined;

    /**
     * predefinedName is indexed, so looking up a record by that name does not scan the whole
     * table.
     */
    @DatabaseField(columnName = FIELD_PREDEFINED_NAME, index = true)
    @Property(standart = true)
    private String predefinedName;

    @DatabaseField(columnName = FIELD_NOTE)
    private String note;

    public OrmObject() {
        super();
    }

    /**
     * The read sequence must match writeToParcel: both dates, the two flags, then the two strings.
     */
    public OrmObject(Parcel src) {
        super(src);

        createdAt = ParcelableHelper.readDate(src);
        updatedAt = ParcelableHelper.readDate(src);
        deleted = ParcelableHelper.readBoolean(src);
        predefined = ParcelableHelper.readBoolean(src);
        predefinedName = ParcelableHelper.readString(src);
        note = ParcelableHelper.readString(src);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        ParcelableHelper.write(dest, createdAt);
        ParcelableHelper.write(dest, updatedAt);
        ParcelableHelper.write(dest, deleted);
        ParcelableHelper.write(dest, predefined);
        ParcelableHelper.write(dest, predefinedName);
        ParcelableHelper.write(dest, note);
    }

    public void setCreatedAt(DateTime createdAt) {
        DateTime oldValue = this.createdAt;
        this.createdAt = createdAt;
        notifyFieldChanged(FIELD_CREATED_AT, oldValue, this.createdAt);
    }

    public void setUpdatedAt(DateTime updatedAt) {
        DateTime oldValue = this.updatedAt;
        this.updatedAt = updatedAt;
        notifyFieldChanged(FIELD_UPDATED_AT, oldValue, this.updatedAt);
    }

    public void setDeleted(boolean deleted) {
        boolean oldValue = this.deleted;
        this.deleted = deleted;
        notifyFieldChanged(FIELD_DELETED, oldValue, this.deleted);
    }

    public void setPredefined(boolean predefined) {
        boolean oldValue = this.predefined;
        this.predefined = predefined;
        notifyFieldChanged(FIELD_PREDEFINED, oldValue, this.predefined);
    }

    public void setPredefinedName(String predefinedName) {
        String oldValue = this.predefinedName;
        this.predefinedName = predefinedName;
        notifyFieldChanged(FIELD_PREDEFINED_NAME, oldValue, this.predefinedName);
    }

    public void setNote(String note) {
        String oldValue = this.note;
        this.note = note;
        notifyFieldChanged(FIELD_NOTE, oldValue, this.note);
    }

    @Override
    public boolean isDirty() {
        // Direct changes reported through the base class take priority, so no reflection runs when
        // the object itself is already dirty.
        if (super.isDirty()) return true;

        // An object is also dirty when any item of its related collections is dirty
        try {
            // getDeclaredFields lists only fields declared on the runtime subclass itself, so
            // relations declared on an intermediate superclass are not checked.
            for (Field field : getClass().getDeclaredFields()) {
                if (!field.isAnnotationPresent(DatabaseRelation.class)) continue;

                // Only fields whose declared type is exactly OrmCollection qualify, so a field
                // declared as a subtype is skipped.
                if (field.getType().equals(OrmCollection.class)) {
                    // ORMLite looks up the getter by bean naming, such as getItems for a field
                    // named items. With throwExceptions set to true, a missing getter throws
                    // instead of returning null.
                    Method getter = DatabaseFieldConfig.findGetMethod(field, new SqliteAndroidDatabaseType(), true);
                    if (getter != null) {
                        @SuppressWarnings("unchecked")
                        OrmCollection<OrmModel> collection = (OrmCollection<OrmModel>) getter.invoke(this);
                        if (collection != null && !collection.isEmpty()) {
                            for (OrmModel model : collection) {
                                // Stops at the first dirty item, so a collection with one changed
                                // item out of fifty still makes the owner dirty.
                                if (model.isDirty()) return true;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any reflection or getter failure is printed and ends the scan, and the method then
            // reports not dirty.
            ex.printStackTrace();
        }
        return false;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public String toString() {
        // Inserts the id into the format_object resource string, which requires ElderenPlatform to
        // already hold a context.
        return ElderenPlatform.instance().getContext().getResources().getString(R.string.format_object, getId());
    }
}
