/*
 * Persists sync jobs in the sync_job table through SyncJobDao, each naming the model it concerns
 * by simple class name and UUID. The referenced model is cached and resolved on demand, and
 * setters report type and id changes through notifyFieldChanged. Display names come from string
 * resources via the platform context.
 */
package com.elderen.android.sdk.core.models.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.database.dao.core.SyncJobDao;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.util.UUID;

@DatabaseTable(tableName = "sync_job", daoClass = SyncJobDao.class)
public class OrmSyncJob extends OrmInformationRegister {

    public static final String FIELD_ITEM_TYPE = "item_type";
    public static final String FIELD_ITEM_ID = "item_id";

    @DatabaseField(index = true, dataType = DataType.UUID, columnName = FIELD_ITEM_ID)
    @Property(dimension = true)
    private UUID itemId;

    @DatabaseField(index = true, columnName = FIELD_ITEM_TYPE)
    @Property(dimension = true)
    private String itemType;

    /**
     * Cached referenced model; not stored in the table and not parceled.
     */
    private OrmModel item;

    public OrmSyncJob() {
        super();
    }

    public OrmSyncJob(Parcel in) {
        // Parent state, itemType and itemId are read; item is not parceled and is resolved
        // lazily by getItem.
        super(in);
        // Reads must match the order in writeToParcel: type name, then the UUID as a serializable.
        itemType = in.readString();
        itemId = (UUID) in.readSerializable();
    }

    public static final Parcelable.Creator<OrmSyncJob> CREATOR = new Parcelable.Creator<OrmSyncJob>() {
        @Override
        public OrmSyncJob createFromParcel(Parcel in) {
            return new OrmSyncJob(in);
        }

        @Override
        public OrmSyncJob[] newArray(int size) {
            return new OrmSyncJob[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(itemType);
        dest.writeSerializable(itemId);
    }

    @SuppressWarnings("unchecked")
    public <T extends OrmModel> T getItem() {
        if (item == null) {
            if (itemType != null && itemId != null) {
                try {
                    Class<?> itemType = ProjectHelper.instance().parseModelName(this.itemType);
                    if (itemType != null) {
                        Dao dao = ProjectHelper.instance().getDao(itemType);
                        if (dao != null) {
                            item = (OrmModel) dao.queryForId(itemId);
                        } else {
                            item = (OrmModel) itemType.newInstance();
                            item.setId(itemId);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return (T) item;
    }

    public <T extends OrmModel> void setItem(T item) {
        // Holds the previous id despite its name; it is the old value passed to notifyFieldChanged
        // below.
        UUID itemId = this.itemId;
        String oldItemType = this.itemType;

        this.item = item;
        if (this.item != null) {
            this.itemType = this.item.getClass().getSimpleName();
            this.itemId = this.item.getId();
        } else {
            this.itemType = null;
            this.itemId = null;
        }

        notifyFieldChanged(FIELD_ITEM_TYPE, oldItemType, this.itemType);
        notifyFieldChanged(FIELD_ITEM_ID, itemId, this.itemId);
    }

    public void setItem(String itemType, UUID itemId) {
        UUID oldItemId = this.itemId;
        String oldItemType = this.itemType;
        // Clears the cached item so getItem resolves the newly named type and id.
        item = null;
        this.itemType = itemType;
        this.itemId = itemId;

        notifyFieldChanged(FIELD_ITEM_TYPE, oldItemType, this.itemType);
        notifyFieldChanged(FIELD_ITEM_ID, oldItemId, this.itemId);
    }

    @Override
    public String getCanonicalName() {
        // Resolved on each call from the platform context's resources.
        return ElderenPlatform.instance().getContext().getString(R.string.model_sync_job);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.model_sync_job_plural);
    }
}
