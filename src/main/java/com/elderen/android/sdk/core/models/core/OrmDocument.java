package com.elderen.android.sdk.core.models.core;

import android.content.Context;
import android.os.Parcel;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.DateTimeHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;
import com.elderen.android.sdk.shared.utils.Utils;

import java.sql.SQLException;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * {@link OrmDocument} is the basis for identifying the mechanisms by which the
 * document execution.
 */
public abstract class OrmDocument extends OrmObject {
    public static final String FIELD_PERIOD_AT      = "period_at";
    public static final String FIELD_POSTED         = "posted";
    public static final String FIELD_POSTED_AT      = "posted_at";
    public static final String FIELD_SEQUENCE_NUMBER= "sequence_number";

    public static final String FIELD_OWNER_TYPE     = "owner_type";
    public static final String FIELD_OWNER_ID       = "owner_id";

    public static final String FIELD_RESPONSIBLE_ID = "responsible_id";
    public static final String FIELD_RESPONSIBLE_TYPE = "responsible_type";

    /***********************************************************************************************
     *
     * Domain
     *
     **********************************************************************************************/

    @DatabaseField(columnName = FIELD_PERIOD_AT, index = true)
    @Property(standart = true)
    private DateTime      periodAt;

    @DatabaseField(columnName = FIELD_POSTED, index = true)
    @Property(standart = true)
    private boolean       posted;

    @DatabaseField(columnName = FIELD_POSTED_AT, index = true)
    @Property(standart = true)
    private DateTime      postedAt;

    @DatabaseField(columnName = FIELD_SEQUENCE_NUMBER, index = true)
    @Property(standart = true)
    private String        sequenceNumber;

    /** Owner binding. */

    @DatabaseField(columnName = FIELD_OWNER_TYPE, index = true)
    @Property(standart = true)
    private String        ownerType;

    @DatabaseField(columnName = FIELD_OWNER_ID, dataType = DataType.UUID, index = true)
    @Property(standart = true)
    private UUID          ownerId;

    /**
     * Cached owner document, not persisted. It is rebuilt from ownerType and ownerId.
     */
    private OrmDocument   owner;

    /** Document responsible binding. */

    @DatabaseField(columnName = FIELD_RESPONSIBLE_TYPE, index = true)
    private String                responsibleType;

    @DatabaseField(columnName = FIELD_RESPONSIBLE_ID, dataType = DataType.UUID, index = true)
    @Property(standart = true)
    private UUID                  responsibleId;

    /**
     * Cached responsible object, not persisted. It is rebuilt from responsibleType and
     * responsibleId.
     */
    private OrmCatalog      responsible;

    /***********************************************************************************************
     *
     * Constructor
     *
     **********************************************************************************************/

    /**
     * Create new instance with default parameters.
     */
    public OrmDocument() { super(); }

    /**
     * Create new instance read from parcel.
     *
     * @param in source parcel
     */
    public OrmDocument(Parcel in) {
        super(in);

        // Read order must match writeToParcel exactly, after the superclass fields.
        periodAt        = ParcelableHelper.readDate(in);
        posted          = ParcelableHelper.readBoolean(in);
        postedAt        = ParcelableHelper.readDate(in);
        sequenceNumber  = ParcelableHelper.readString(in);
        ownerType       = ParcelableHelper.readString(in);
        ownerId         = ParcelableHelper.readUuid(in);

        // The owner's class loader comes from ownerType, so type and id must precede owner in the
        // parcel. It stays null when the type is absent or cannot be resolved.
        ClassLoader referencesLoader = null;

        if (null != ownerType) {
            Class modelType = ProjectHelper.instance().parseModelName(ownerType);
            if (null != modelType) referencesLoader = modelType.getClassLoader();
        }

        owner           = ParcelableHelper.readParcelable(in, referencesLoader);
        responsibleType = ParcelableHelper.readString(in);
        responsibleId   = ParcelableHelper.readUuid(in);

        // Reset so that an absent or unknown responsible type does not reuse the owner's loader.
        referencesLoader = null;

        if (null != responsibleType) {
            Class modelType = ProjectHelper.instance().parseModelName(responsibleType);
            if (null != modelType) referencesLoader = modelType.getClassLoader();
        }

        // The responsible object is last in the parcel, after its type and id.
        responsible     = ParcelableHelper.readParcelable(in, referencesLoader);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        ParcelableHelper.write(out, periodAt);
        ParcelableHelper.write(out, posted);
        ParcelableHelper.write(out, postedAt);
        ParcelableHelper.write(out, sequenceNumber);
        ParcelableHelper.write(out, ownerType);
        ParcelableHelper.write(out, ownerId);
        ParcelableHelper.write(out, owner, flags);
        ParcelableHelper.write(out, responsibleType);
        ParcelableHelper.write(out, responsibleId);
        ParcelableHelper.write(out, responsible, flags);
    }

    /**
     * Get document period.
     *
     * @return document period
     */
    public DateTime getPeriodAt() { return periodAt; }

    /**
     * Set document period.
     *
     * @param value new document period
     */
    public void setPeriodAt(DateTime value) {
        DateTime old = periodAt;

        periodAt = value;

        notifyFieldChanged(FIELD_PERIOD_AT,
                           old,
                           value);
    }

    /**
     * Check document posting status.
     *
     * @return {@code true} if document posted otherwise {@code false}
     */
    public boolean isPosted() { return posted; }

    /**
     * Set document posting status.
     *
     * @param value new document posting status
     */
    public void setPosted(boolean value) {
        boolean old = posted;

        posted = value;

        notifyFieldChanged(FIELD_POSTED,
                           old,
                           value);
    }

    /**
     * Get document posting date.
     *
     * @return document posting date
     */
    public DateTime getPostedAt() { return postedAt; }

    /**
     * Set document posting date.
     *
     * @param value new document posting date
     */
    public void setPostedAt(DateTime value) {
        DateTime old = postedAt;

        postedAt = value;

        notifyFieldChanged(FIELD_POSTED_AT,
                           old,
                           value);
    }

    /**
     * Get sequence number of document.
     *
     * @return document sequence number
     */
    public String getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Set sequence number of document.
     *
     * @param value new document sequence number
     */
    public void setSequenceNumber(String value) {
        String old = sequenceNumber;

        sequenceNumber = value;

        notifyFieldChanged(FIELD_SEQUENCE_NUMBER,
                           old,
                           value);
    }

    /**
     * Get owner document type.
     *
     * @return document type
     */
    public String getOwnerType() {
        return ownerType;
    }

    /**
     * Get owner document unique id.
     *
     * @return document unique id
     */
    public UUID getOwnerId() {
        return ownerId;
    }

    /**
     * Get owner document.
     *
     * @return owner document
     */
    @SuppressWarnings("unchecked")
    public <T extends OrmDocument> T getOwner() throws SQLException {
        // Loads lazily, only when both type and id are set. An unresolvable type or missing DAO
        // returns null, and the next call tries again.
        if ((null == owner) && (null != ownerType) && (null != ownerId)) {

            ProjectHelper project    = ProjectHelper.instance();
            Class         objectType = project.parseModelName(ownerType);

            if (null != objectType) {
                // The DAO is chosen by the stored type name, so the owner can be any document
                // model that parseModelName resolves.
                Dao<OrmDocument, UUID> objectDao = (Dao<OrmDocument, UUID>)project.getDao(objectType);

                if (null != objectDao) owner = objectDao.queryForId(ownerId);
            }

        }

        return (T)owner;
    }

    /**
     * Set owner document by instance.
     *
     * @param value new owner document
     */
    public <T extends OrmDocument> void setOwner(T value) {
        UUID old = ownerId;
        String oldType = ownerType;

        owner = value;

        if (null != owner) {
            // Stores the simple class name, which getOwner and the parcel constructor resolve back
            // through parseModelName.
            ownerType   = owner.getClass().getSimpleName();
            ownerId     = owner.getId();
        } else {
            ownerType   = null;
            ownerId     = null;
        }

        notifyFieldChanged(FIELD_OWNER_TYPE,
                           oldType,
                           ownerType);

        notifyFieldChanged(FIELD_OWNER_ID,
                           old,
                           ownerId);
    }

    /**
     * Set owner document by unique id and type.
     *
     * @param type  new owner document type
     * @param id    new owner document unique id
     */
    public void setOwner(String type, UUID id) {
        UUID old = ownerId;
        String oldType = ownerType;

        // Drops the cached owner so getOwner queries again with the new type and id.
        owner       = null;
        ownerType   = type;
        ownerId     = id;

        notifyFieldChanged(FIELD_OWNER_TYPE,
                           oldType,
                           ownerType);

        notifyFieldChanged(FIELD_OWNER_ID,
                           old,
                           ownerId);
    }

    /**
     * Get responsible catalog object type.
     *
     * @return catalog object type
     */
    public String getResponsibleType() { return responsibleType; }

    /**
     * Get responsible catalog object unique id.
     *
     * @return catalog object unique id
     */
    public UUID getResponsibleId() { return responsibleId; }

    /**
     * Get responsible catalog object.
     *
     * @return responsible catalog object
     */
    @SuppressWarnings("unchecked")
    public <T extends OrmCatalog> T getResponsible() throws SQLException {
        // Loads lazily, only when both type and id are set. An unresolvable type or missing DAO
        // leaves responsible null.
        if ((null == responsible) && (null != responsibleType) && (null != responsibleId)) {

            ProjectHelper   project     = ProjectHelper.instance();
            Class           objectType  = project.parseModelName(responsibleType);

            if (null != objectType) {
                Dao<OrmCatalog, UUID> objectDao = (Dao<OrmCatalog, UUID>)project.getDao(objectType);

                if (null != objectDao) responsible = objectDao.queryForId(responsibleId);
            }

        }

        return (T)responsible;
    }

    /**
     * Set responsible catalog object by instance.
     *
     * @param value new responsible catalog object
     */
    public <T extends OrmCatalog> void setResponsible(T value) {
        UUID old = responsibleId;
        String oldType = responsibleType;

        responsible = value;

        if (null != responsible) {
            // Stores the simple class name so getResponsible can resolve the DAO from it later.
            responsibleType = responsible.getClass().getSimpleName();
            responsibleId   = responsible.getId();
        } else {
            responsibleType = null;
            responsibleId   = null;
        }

        notifyFieldChanged(FIELD_RESPONSIBLE_TYPE,
                           oldType,
                           responsibleType);

        notifyFieldChanged(FIELD_RESPONSIBLE_ID,
                           old,
                           responsibleId);
    }

    /**
     * Set responsible catalog object by unique id and type.
     *
     * @param type  new responsible catalog object type
     * @param id    new responsible catalog object unique id
     */
    public void setResponsible(String type, UUID id) {
        UUID old = responsibleId;
        String oldType = responsibleType;

        // Drops the cached object so getResponsible queries again with the new type and id.
        responsible     = null;
        responsibleType = type;
        responsibleId   = id;

        notifyFieldChanged(FIELD_RESPONSIBLE_TYPE,
                           oldType,
                           responsibleType);

        notifyFieldChanged(FIELD_RESPONSIBLE_ID,
                           old,
                           responsibleId);
    }

    @Override
    public String toString() {
        // String resources come from the platform context, so toString depends on ElderenPlatform
        // holding a context.
        Context     context = ElderenPlatform.instance().getContext();

        // Unsaved documents show only the canonical name, without number or date.
        if (isNew()) {
            return context.getString(R.string.format_new_document, getCanonicalName());
        }

        String      sequence        = getSequenceNumber();
        // The period date is preferred, then the posting date, then the creation date.
        DateTime    itemPeriodAt    = Utils.firstNonNull(new DateTime[]{getPeriodAt(), getPostedAt(), getCreatedAt()});
        String      periodicString  = null;

        if (null != itemPeriodAt) {
            // Today's documents show the time, older ones the date.
            periodicString = (itemPeriodAt.isAfter(DateTime.now().withTimeAtStartOfDay())) ?
                    DateTimeHelper.timeFormat(itemPeriodAt) : DateTimeHelper.dateFormat(itemPeriodAt);
        }

        // periodicString is still null when all three dates are null. The output then depends on
        // StringHelper's handling together with the unavailable resource.
        return context.getString(R.string.format_document, getCanonicalName(), sequence, StringHelper.toString(periodicString, R.string.unavailable));
    }
}
