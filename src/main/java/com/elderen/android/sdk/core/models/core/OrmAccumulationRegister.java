package com.elderen.android.sdk.core.models.core;

import android.os.Parcel;

import com.j256.ormlite.field.DatabaseField;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

/**
 * Resource for implementing the determine of the register object type for
 * accumulation registering.
 */
public abstract class OrmAccumulationRegister extends OrmRegister {
    public  static final String FIELD_RECORD_TYPE   = "record_type";

    /***********************************************************************************************
     *
     * Domain
     *
     **********************************************************************************************/

    @DatabaseField(columnName = FIELD_RECORD_TYPE, index = true)
    @Property(standart = true)
    private RecordType recordType = RecordType.ORDINARY;

    /***********************************************************************************************
     *
     * Constructor
     *
     **********************************************************************************************/

    /**
     * Create new instance with default parameters.
     */
    public OrmAccumulationRegister() { super(); }

    /**
     * Create new instance read from parcel.
     *
     * @param in source parcel
     */
    public OrmAccumulationRegister(Parcel in) {
        super(in);
        // Read in the same position as the write in writeToParcel, right after the superclass
        // fields. A code with no matching constant yields null.
        recordType   = RecordType.parse(ParcelableHelper.readInt(in));
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Writes the numeric code, not the ordinal, so constants may be reordered but their codes
        // must stay stable for parcels. A null type is written as -1, which parse reads back as
        // null.
        ParcelableHelper.write(out, recordType != null ? recordType.value : -1);
    }

    /**
     * Get type of record register.
     *
     * @return object type
     */
    public RecordType getRecordType() {
        return recordType;
    }

    /**
     * Set type of record register.
     *
     * @param value new object type
     */
    public void setRecordType(RecordType value) {
        // The old value is captured before assignment so the change notification carries both
        // values.
        RecordType old = this.recordType;

        this.recordType = value;

        notifyFieldChanged(FIELD_RECORD_TYPE,
                           old,
                           value);
    }

    /***********************************************************************************************
     *
     * Type
     *
     **********************************************************************************************/

    /**
     * Type of accumulation registration record.
     */
    public enum RecordType {
        /** Ordinary record. */
        ORDINARY     (0),
        /** Aggregated record. */
        AGGREGATED   (1),
        /** Specified record. */
        SPECIFIED    (2);

        /**
         * Code used in parcels. The database column goes through ORMLite, which by default stores
         * enums by name, so renaming a constant affects stored rows while changing a code affects
         * parcels.
         */
        final int value;
        RecordType(final int value) { this.value = value; }

        /**
         * Linear lookup by code. It returns null when no constant matches, for example parse(3).
         */
        public static RecordType parse(int value) {
            for (RecordType type: RecordType.values()) {
                if (type.value == value) return type;
            }

            return null;
        }
    }
}
