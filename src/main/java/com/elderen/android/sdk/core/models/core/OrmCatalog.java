package com.elderen.android.sdk.core.models.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.models.OrmPreference;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;
import java.util.UUID;

/**
 * Resource for implementing the mechanics of object hierarchy in the model.
 */
public abstract class OrmCatalog extends OrmObject {
    public static final OrmPreference.OrmBooleanPreference    TrimWhiteSpaces = new OrmPreference.OrmBooleanPreference("OrmCatalog:TrimWhiteSpaces", true);

    public static final String FIELD_PARENT_ID        = "parent_id";
    public static final String FIELD_SEQUENCE_NUMBER  = "sequence_number";

    public static final String FIELD_NAME             = "name";
    public static final String FIELD_DISPLAY_NAME     = "display_name";
    public static final String FIELD_SEARCH_NAME      = "search_name";
    public static final String FIELD_PRIORITY         = "priority";

    public static final String FIELD_OWNER_TYPE       = "owner_type";
    public static final String FIELD_OWNER_ID         = "owner_id";
    public static final String FIELD_ELEMENT_TYPE     = "element_type";

    /***********************************************************************************************
     *
     * Domain
     *
     **********************************************************************************************/

    @DatabaseField(columnName = FIELD_SEQUENCE_NUMBER, index = true)
    @Property(standart = true)
    private String        sequenceNumber;

    /**
     * parentId is the persisted link. The parent field below only caches the loaded object.
     */
    @DatabaseField(columnName = FIELD_PARENT_ID, dataType = DataType.UUID, index = true)
    @Property(standart = true)
    private UUID          parentId;

    /**
     * Cached parent instance, not persisted. It is filled by getParent or setParent(instance).
     */
    private OrmCatalog    parent;

    /**
     * Holds the owner's simple class name as written by setOwner. getOwner and the parcel
     * constructor turn it back into a model class through parseModelName.
     */
    @DatabaseField(columnName = FIELD_OWNER_TYPE, index = true)
    @Property(standart = true)
    private String        ownerType;

    @DatabaseField(columnName = FIELD_OWNER_ID, dataType = DataType.UUID, index = true)
    @Property(standart = true)
    private UUID          ownerId;

    /**
     * Cached owner instance, not persisted. It is rebuilt from ownerType and ownerId.
     */
    private OrmCatalog    owner;

    @DatabaseField(columnName = FIELD_ELEMENT_TYPE, index = true)
    @Property(standart = true)
    private ElementType   elementType;

    @DatabaseField(columnName = FIELD_NAME)
    @Property(standart = true)
    private String        name;

    @DatabaseField(columnName = FIELD_DISPLAY_NAME)
    @Property(standart = true)
    private String        displayName;

    @DatabaseField(columnName = FIELD_SEARCH_NAME, index = true)
    @Property(standart = true)
    private String        searchName;

    /**
     * Zero for new objects. The parcel constructor overwrites it.
     */
    @DatabaseField(columnName = FIELD_PRIORITY)
    @Property(standart = true)
    private OrmDecimal    priority    = OrmDecimal.ZERO;

    /***********************************************************************************************
     *
     * Constructor
     *
     **********************************************************************************************/

    /**
     * Create new instance with default parameters.
     */
    public OrmCatalog() {
        super();

        // Default for new objects only. The parcel constructor reads the element type from the
        // parcel instead.
        elementType = ElementType.ELEMENT;
    }

    /**
     * Create new instance read from parcel.
     *
     * @param in source parcel
     */
    public OrmCatalog(Parcel in) {
        super(in);

        // Fields are read in exactly the order writeToParcel writes them, so any change must be
        // made on both sides.
        sequenceNumber  = ParcelableHelper.readString(in);
        parentId        = ParcelableHelper.readUuid(in);
        // The parent is read with this class's loader, matching getParent, which assumes the
        // parent has the same model class.
        parent          = ParcelableHelper.readParcelable(in, getClass().getClassLoader());
        ownerType       = ParcelableHelper.readString(in);
        ownerId         = ParcelableHelper.readUuid(in);

        // The owner's class loader comes from ownerType, so ownerType must precede owner in the
        // parcel. The loader stays null when the type is absent or cannot be resolved.
        ClassLoader referencesLoader = null;

        if (null != ownerType) {
            Class modelType = ProjectHelper.instance().parseModelName(ownerType);
            if (null != modelType) referencesLoader = modelType.getClassLoader();
        }

        owner           = ParcelableHelper.readParcelable(in, referencesLoader);
        // An unknown code yields a null element type.
        elementType     = ElementType.parse(ParcelableHelper.readInt(in));
        name            = ParcelableHelper.readString(in);
        displayName     = ParcelableHelper.readString(in);
        searchName      = ParcelableHelper.readString(in);
        priority        = ParcelableHelper.readDecimal(in);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);

        ParcelableHelper.write(out, sequenceNumber);
        ParcelableHelper.write(out, parentId);
        ParcelableHelper.write(out, parent, flags);
        ParcelableHelper.write(out, ownerType);
        ParcelableHelper.write(out, ownerId);
        ParcelableHelper.write(out, owner, flags);
        // The element type is written as its numeric code, the same int that parse reads back. A
        // null type is written as -1, which parse reads back as null.
        ParcelableHelper.write(out, elementType != null ? elementType.value : -1);
        ParcelableHelper.write(out, name);
        ParcelableHelper.write(out, displayName);
        ParcelableHelper.write(out, searchName);
        ParcelableHelper.write(out, priority);
    }

    @Override
    public String toString() { return StringHelper.toString(getDisplayName(), getName()); }

    /**
     * Get sequence number of catalog object.
     *
     * @return catalog object sequence number
     */
    public String getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Set sequence number of catalog object.
     *
     * @param value new catalog object sequence number
     */
    public void setSequenceNumber(String value) {
        String old = sequenceNumber;

        sequenceNumber = value;

        notifyFieldChanged(FIELD_SEQUENCE_NUMBER,
                           old,
                           value);
    }

    /**
     * Get parent catalog object.
     *
     * @param <T>   object type
     *
     * @return parent object
     *
     * @throws SQLException
     */
    @SuppressWarnings("unchecked")
    public <T extends OrmCatalog> T getParent() throws SQLException {
        // Loads lazily, only when nothing is cached and an id is set. A missing DAO or row leaves
        // parent null, so the query runs again on the next call.
        if (null == parent && null != parentId) {
            Class<? extends OrmCatalog> objectType = getClass();
            // Uses the DAO of this object's own class, so a parent is looked up in the same table
            // as its child.
            Dao<OrmCatalog, UUID>       objectDao = (Dao<OrmCatalog, UUID>)ProjectHelper.instance().getDao(objectType);

            if (null != objectDao) parent = objectDao.queryForId(parentId);
        }

        // Unchecked cast. A wrong T fails at the caller's assignment, not here.
        return (T)parent;
    }

    /**
     * Set parent catalog object by unique id.
     *
     * @param value new parent unique id
     */
    public void setParent(UUID value) {
        UUID old = parentId;

        // Drops the cached instance so the next getParent reloads it for the new id.
        parent = null;
        parentId = value;

        notifyFieldChanged(FIELD_PARENT_ID,
                           old,
                           value);
    }

    /**
     * Set parent catalog object by instance.
     *
     * @param value new parent catalog object
     * @param <K>   object type
     */
    public <K extends OrmCatalog> void setParent(K value) {
        UUID old = parentId;

        parent = value;

        // The id is taken from the given instance. Passing null clears the link.
        if (null != parent) parentId = parent.getId();
        else                parentId = null;

        notifyFieldChanged(FIELD_PARENT_ID,
                           old,
                           parentId);
    }

    /**
     * Get owner catalog object type.
     *
     * @return catalog object type
     */
    public String getOwnerType() {
        return ownerType;
    }

    /**
     * Get owner catalog object unique id.
     *
     * @return catalog object unique id
     */
    public UUID getOwnerId() {
        return ownerId;
    }

    /**
     * Get owner catalog object.
     *
     * @param <T>   object type
     *
     * @return owner object
     *
     * @throws SQLException
     */
    @SuppressWarnings("unchecked")
    public <T extends OrmCatalog> T getOwner() throws SQLException {
        // Loads only when both type and id are set. An unresolvable type or missing DAO returns
        // null without error, and the next call tries again.
        if ((null == owner) && (null != ownerType) && (null != ownerId)) {

            ProjectHelper   project     = ProjectHelper.instance();
            Class           objectType  = project.parseModelName(ownerType);

            if (null != objectType) {
                Dao<OrmCatalog, UUID> objectDao = (Dao<OrmCatalog, UUID>)project.getDao(objectType);

                if (null != objectDao) owner = objectDao.queryForId(ownerId);
            }

        }

        return (T)owner;
    }

    /**
     * Set owner catalog object by instance.
     *
     * @param value new owner catalog object
     * @param <T>   object type
     */
    public <T extends OrmCatalog> void setOwner(T value) {
        UUID old = ownerId;
        String oldType = ownerType;

        owner = value;

        if (null != owner) {
            // Stores the simple class name. It must be resolvable by parseModelName, or getOwner
            // and parceling cannot find the owner again.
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
     * Set owner catalog object by unique id and type.
     *
     * @param type  new owner catalog object type
     * @param id    new owner catalog object unique id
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
     * Get catalog object type.
     *
     * @return object type
     */
    public ElementType getElementType() {
        return elementType;
    }

    /**
     * Set catalog object type.
     *
     * @param value new object type
     */
    public void setElementType(ElementType value) {
        ElementType old = elementType;

        elementType = value;

        notifyFieldChanged(FIELD_ELEMENT_TYPE,
                           old,
                           value);
    }

    /**
     * Get catalog object name.
     *
     * @return catalog object name
     */
    public String getName() {
        return name;
    }

    /**
     * Set catalog object name.
     *
     * @param value new catalog object name
     */
    public void setName(String value) {
        String old = name;

        name = value;

        notifyFieldChanged (FIELD_NAME,
                            old,
                            value);

        // The search name is always rebuilt from the name. A custom search name must be set after
        // setName, or it is overwritten here.
        setSearchName(name);
    }

    /**
     * Get catalog object display name.
     *
     * @return catalog object display name
     */
    public String getDisplayName() { return displayName; }

    /**
     * Set catalog object display name.
     *
     * @param value new catalog object display name
     */
    public void setDisplayName(String value) {
        String old = displayName;

        displayName = value;

        notifyFieldChanged (FIELD_DISPLAY_NAME,
                            old,
                            value);
    }

    /**
     * Set catalog object search name and normalize it.
     *
     * @param value new catalog object search name
     */
    public void setSearchName(String value) {
        String old = searchName;

        searchName = value;

        // Null is stored as is. Only non-null values are normalized.
        if (null != searchName) {
            // Normalizing of search name.
            String normalizedSearchName = searchName.toLowerCase()
                                                    .replaceAll("[^а-яА-Яa-zA-Z0-9 -]", "")
                                                    .replaceAll("(\\s)+", " ")
                                                    .trim();

            // Example: "  Foo,  Bar!" becomes "foo bar". Characters other than Cyrillic and Latin
            // letters, digits, space and hyphen are removed before whitespace is collapsed, so
            // tabs and newlines vanish rather than turn into spaces.
            searchName = normalizedSearchName;
        }

        notifyFieldChanged (FIELD_SEARCH_NAME,
                            old,
                            searchName);
    }

    /**
     * Get object priority.
     *
     * @return object priority
     */
    public OrmDecimal getPriority() {
        return priority;
    }

    /**
     * Set object priority.
     *
     * @param value new object priority
     */
    public void setPriority(OrmDecimal value) {
        OrmDecimal old = priority;

        priority = value;

        notifyFieldChanged(FIELD_PRIORITY,
                           old,
                           value);
    }

    /***********************************************************************************************
     *
     * Type
     *
     **********************************************************************************************/

    /**
     * Catalog object type.
     */
    public enum ElementType implements Parcelable {
        /** Catalog element. */
        ELEMENT         (0),
        /** Catalog group. */
        GROUP           (1);

        /**
         * Numeric code used in parcels. Keep it stable.
         */
        final int value;
        ElementType(final int value) { this.value = value; }

        /**
         * Returns null for a code with no matching constant.
         */
        public static ElementType parse(int value) {
            for (ElementType type: ElementType.values()) {
                if (type.value == value) return type;
            }

            return null;
        }

        public int getValue() {
            return value;
        }

        /***********************************************************************************************
         *
         * Parcel
         *
         **********************************************************************************************/

        @Override
        public int describeContents() { return 0; }

        /**
         * Reads the single int that writeToParcel writes.
         */
        public static final transient Creator<ElementType> CREATOR = new Creator<ElementType>() {
            @Override
            public ElementType createFromParcel(Parcel in) { return parse(ParcelableHelper.readInt(in)); }

            @Override
            public ElementType[] newArray(int size) { return new ElementType[size]; }
        };

        @Override
        public void writeToParcel(Parcel out, int flags) {
            ParcelableHelper.write(out, value);
        }
    }
}
