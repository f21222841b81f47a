/*
 * Serves as the abstract base for rows that belong to an owning OrmObject. The owner is identified
 * by two stored columns, ownerType (a simple class name) and ownerId, plus a transient cached
 * instance. getOwner fills the cache on demand, using ProjectHelper to turn the type name into a
 * class and a DAO and then querying by id. Every field change goes through the final
 * notifyFieldChanged, which also sets the owner's dirty flag, and this can cause getOwner to query
 * the database.
 */
package com.elderen.android.sdk.core.models.core;

import android.os.Parcel;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.sql.SQLException;
import java.util.UUID;

import lombok.Getter;

@Getter
public abstract class OrmObjectItem extends OrmModel {

    public static final String FIELD_OWNER_TYPE = "owner_type";
    public static final String FIELD_OWNER_ID = "owner_id";

    @DatabaseField(columnName = FIELD_OWNER_TYPE, index = true)
    @Property(standart = true)
    private String ownerType;

    @DatabaseField(columnName = FIELD_OWNER_ID, dataType = DataType.UUID, index = true)
    @Property(standart = true)
    private UUID ownerId;

    private transient OrmObject owner;

    protected OrmObjectItem() {
        super();
    }

    public OrmObjectItem(Parcel src) {
        super(src);

        // The owner's type and id are read first so that ownerType can pick the class loader
        // before the embedded owner is read.
        this.ownerType = ParcelableHelper.readString(src);
        this.ownerId = ParcelableHelper.readUuid(src);

        // The owner is read with the class loader of its model class, when known
        ClassLoader loader = null;
        if (ownerType != null) {
            Class ownerClass = ProjectHelper.instance().parseModelName(ownerType);
            if (ownerClass != null) {
                loader = ownerClass.getClassLoader();
            }
        }
        this.owner = ParcelableHelper.readParcelable(src, loader);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        ParcelableHelper.write(dest, ownerType);
        ParcelableHelper.write(dest, ownerId);
        // The cached owner travels in the Parcel, so the receiver gets it without a database
        // query. When it was not loaded, null is written.
        ParcelableHelper.write(dest, owner, flags);
    }

    @SuppressWarnings("unchecked")
    public <T extends OrmObject> T getOwner() throws SQLException {
        // A query is made only when nothing is cached and both keys are set. A null class, null
        // DAO or missing row leaves the cache empty, so the next call queries again.
        if (this.owner == null && this.ownerType != null && this.ownerId != null) {
            Class ownerClass = ProjectHelper.instance().parseModelName(ownerType);
            if (ownerClass != null) {
                Dao ownerDao = ProjectHelper.instance().getDao(ownerClass);
                if (ownerDao != null)
                    this.owner = (OrmObject) ownerDao.queryForId(ownerId);
            }
        }
        return (T) this.owner;
    }

    public <T extends OrmObject> void setOwner(T owner) {
        String oldOwnerType = this.ownerType;
        UUID oldOwnerId = this.ownerId;

        this.owner = owner;
        if (owner != null) {
            // The simple class name is stored, for example "OrmNumerator", and it must match what
            // ProjectHelper.parseModelName accepts in order to resolve again.
            this.ownerType = owner.getClass().getSimpleName();
            this.ownerId = owner.getId();
        } else {
            this.ownerType = null;
            this.ownerId = null;
        }

        // Both keys and the cache are updated before notifying, so the owner-dirty step in
        // notifyFieldChanged finds the new owner. After setOwner(null), the lookup finds nothing
        // and nothing is marked.
        notifyFieldChanged(FIELD_OWNER_TYPE, oldOwnerType, this.ownerType);
        notifyFieldChanged(FIELD_OWNER_ID, oldOwnerId, this.ownerId);
    }

    public void setOwner(String ownerType, UUID ownerId) {
        String oldOwnerType = this.ownerType;
        UUID oldOwnerId = this.ownerId;

        // The cache is cleared so that the next getOwner, including the one inside
        // notifyFieldChanged, loads the owner for the new keys.
        this.owner = null;
        this.ownerType = ownerType;
        this.ownerId = ownerId;

        notifyFieldChanged(FIELD_OWNER_TYPE, oldOwnerType, ownerType);
        notifyFieldChanged(FIELD_OWNER_ID, oldOwnerId, ownerId);
    }

    @SuppressWarnings("unused")
    @Override
    final public <K> void notifyFieldChanged(String fieldName, K oldValue, K newValue) {
        super.notifyFieldChanged(fieldName, oldValue, newValue);

        // A change of an item also marks its owner as dirty
        try {
            OrmObject owner = getOwner();
            if (owner != null) {
                owner.dirty = true;
            }
        } catch (SQLException ex) {
            // A failed owner lookup is only printed: the field change itself stays recorded, but
            // no owner is marked.
            ex.printStackTrace();
        }
    }
}
