/*
 * Abstract base for register records stored in database tables. Each record has a period, an
 * optional raw id, and an owner stored as a simple class name plus a UUID. The owner object is
 * cached and loaded lazily through the project's DAO lookup. Every setter reports old and new
 * values through notifyFieldChanged under the column name. The hash is built from the getter
 * values of all fields marked with the Property annotation, plus the id.
 */
package com.elderen.android.sdk.core.models.core;

import android.os.Parcel;

import com.google.common.base.Objects;
import com.j256.ormlite.db.SqliteAndroidDatabaseType;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.DatabaseFieldConfig;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.ReflectionUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

public abstract class OrmRegister extends OrmModel {

    /**
     * These constants serve both as column names and as the keys passed to notifyFieldChanged.
     */
    public static final String FIELD_PERIOD = "period";

    public static final String FIELD_OWNER_TYPE = "owner_type";
    public static final String FIELD_OWNER_ID = "owner_id";

    public static final String FIELD_RAW_ID = "raw_id";

    @DatabaseField(columnName = FIELD_RAW_ID)
    @Property(standart = true)
    private String rawId;

    @DatabaseField(index = true, columnName = FIELD_PERIOD)
    @Property(dimension = true, standart = true)
    private DateTime period;

    @DatabaseField(index = true, columnName = FIELD_OWNER_TYPE)
    @Property(standart = true)
    private String ownerType;

    @DatabaseField(index = true, dataType = DataType.UUID, columnName = FIELD_OWNER_ID)
    @Property(dimension = true, standart = true)
    private UUID ownerId;

    /**
     * Cached owner, not a database column; only ownerType and ownerId are stored.
     */
    private OrmObject owner;

    public OrmRegister() {
        super();
    }

    /**
     * Fields are read in the order writeToParcel writes them after the parent state. ownerType is
     * read before owner so its class loader can be found.
     */
    public OrmRegister(Parcel in) {
        super(in);

        rawId = ParcelableHelper.readString(in);
        period = ParcelableHelper.readDate(in);
        ownerType = ParcelableHelper.readString(in);
        ownerId = ParcelableHelper.readUuid(in);

        ClassLoader ownerClassLoader = null;
        if (ownerType != null) {
            Class ownerClass = ProjectHelper.instance().parseModelName(ownerType);
            if (ownerClass != null) {
                ownerClassLoader = ownerClass.getClassLoader();
            }
        }
        owner = ParcelableHelper.readParcelable(in, ownerClassLoader);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        ParcelableHelper.write(dest, rawId);
        ParcelableHelper.write(dest, period);
        ParcelableHelper.write(dest, ownerType);
        ParcelableHelper.write(dest, ownerId);
        ParcelableHelper.write(dest, owner, flags);
    }

    public String getRawId() {
        return rawId;
    }

    public void setRawId(String rawId) {
        String oldValue = this.rawId;
        this.rawId = rawId;
        notifyFieldChanged(FIELD_RAW_ID, oldValue, rawId);
    }

    public DateTime getPeriod() {
        return period;
    }

    /**
     * Takes milliseconds since the epoch, as Joda's DateTime(long) constructor reads it.
     */
    public void setPeriod(long period) {
        DateTime oldPeriod = this.period;
        this.period = new DateTime(period);
        notifyFieldChanged(FIELD_PERIOD, oldPeriod, this.period);
    }

    public void setPeriod(DateTime period) {
        DateTime oldPeriod = this.period;
        this.period = period;
        notifyFieldChanged(FIELD_PERIOD, oldPeriod, this.period);
    }

    public String getOwnerType() {
        return ownerType;
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    @SuppressWarnings("unchecked")
    public <T extends OrmObject> T getOwner() throws SQLException {
        if (owner == null) {
            if (ownerType != null && ownerId != null) {
                Class<?> ownerType = ProjectHelper.instance().parseModelName(this.ownerType);
                if (ownerType != null) {
                    Dao dao = ProjectHelper.instance().getDao(ownerType);
                    if (dao != null) {
                        owner = (OrmObject) dao.queryForId(ownerId);
                    }
                }
            }
        }

        return (T) owner;
    }

    /**
     * Derives type and id from the given object and caches it; null clears both. Both fields are
     * always notified, even when unchanged.
     */
    public <T extends OrmObject> void setOwner(T owner) {
        String oldOwnerType = ownerType;
        UUID oldOwnerId = ownerId;

        this.owner = owner;
        if (this.owner != null) {
            this.ownerType = owner.getClass().getSimpleName();
            this.ownerId = owner.getId();
        } else {
            this.ownerType = null;
            this.ownerId = null;
        }

        notifyFieldChanged(FIELD_OWNER_TYPE, oldOwnerType, this.ownerType);
        notifyFieldChanged(FIELD_OWNER_ID, oldOwnerId, this.ownerId);
    }

    public void setOwner(String ownerType, UUID ownerId) {
        String oldOwnerType = this.ownerType;
        UUID oldOwnerId = this.ownerId;
        // Drops the cached owner so the next getOwner loads the object matching the new type and
        // id.
        owner = null;
        this.ownerType = ownerType;
        this.ownerId = ownerId;

        notifyFieldChanged(FIELD_OWNER_TYPE, oldOwnerType, this.ownerType);
        notifyFieldChanged(FIELD_OWNER_ID, oldOwnerId, this.ownerId);
    }

    @Override
    public int hashCode() {
        // Builds an array with one slot per Property-annotated field plus a last slot for the id;
        // for example, three annotated fields give four slots. A field without a getter
        // contributes null.
        Object[] hashes = null;

        List<Field> fields = ReflectionUtils.getFieldsListWithAnnotation(getClass(), Property.class);
        if (fields != null && !fields.isEmpty()) {
            hashes = new Object[fields.size() + 1];

            try {
                for (int i = 0; i < fields.size(); ++i) {
                    Method getterMethod = DatabaseFieldConfig.findGetMethod(fields.get(i), new SqliteAndroidDatabaseType(), false);
                    if (getterMethod != null) {
                        hashes[i] = getterMethod.invoke(this);
                    } else {
                        hashes[i] = null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

                // If any getter call fails, the partial values are discarded and the hash falls
                // back to the id alone.
                hashes = new Object[1];
            }

            hashes[hashes.length - 1] = getId();
        } else {
            hashes = new Object[1];
            hashes[0] = getId();
        }

        return Objects.hashCode(hashes);
    }

    @Override
    public String toString() {
        // Passes the canonical name and the unavailable string resource to StringHelper to build
        // the text.
        return StringHelper.toString(getCanonicalName(), R.string.unavailable);
    }
}
