/*
 * Defines a database row, stored in the "numerator" table and loaded through NumeratorDao, that
 * holds a name, description and priority, a number type and periodicity enum, formatting strings
 * (format, filler, prefix, suffix), a length with a fixed-length flag, flags for independence,
 * sharing and uniqueness control, a list of model names, and a plan reference. The FIELD_
 * constants serve both as column names and as the keys every setter reports to notifyFieldChanged.
 * Getters come from Lombok, while each setter records the old value, assigns, and then notifies.
 * The object also travels through a Parcel: the constructor must read exactly what writeToParcel
 * wrote, after the inherited OrmObject part.
 */
package com.elderen.android.sdk.core.models.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.database.dao.core.NumeratorDao;
import com.elderen.android.sdk.core.models.enums.OrmNumeratorNumberType;
import com.elderen.android.sdk.core.models.enums.OrmPeriodicity;
import com.elderen.android.sdk.core.types.OrmDecimal;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import java.util.UUID;

import lombok.Getter;

@DatabaseTable(tableName = "numerator", daoClass = NumeratorDao.class)
@Getter
public class OrmNumerator extends OrmObject {

    /**
     * Each constant names a column and is also the change-tracking key, so renaming one changes
     * the schema and the key that listeners see at the same time.
     */
    public static final String FIELD_NAME = "name";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_PRIORITY = "priority";
    public static final String FIELD_NUMBER_TYPE = "number_type";
    public static final String FIELD_INDEPENDENT = "independent";
    public static final String FIELD_SHARED = "shared";
    public static final String FIELD_MODEL_LIST = "model_list";
    public static final String FIELD_CONTROL_OF_UNIQUENESS = "control_of_uniqueness";
    public static final String FIELD_NUMBER_PERIODICITY = "number_periodicity";
    public static final String FIELD_NUMBER_FORMAT = "number_format";
    public static final String FIELD_NUMBER_FORMAT_FILLER = "number_format_filler";
    public static final String FIELD_NUMBER_PREFIX = "number_prefix";
    public static final String FIELD_NUMBER_SUFFIX = "number_suffix";
    public static final String FIELD_NUMBER_LENGTH = "number_length";
    public static final String FIELD_FIXED_NUMBER_LENGTH = "fixed_number_length";
    public static final String FIELD_PLAN_TYPE = "plan_type";
    public static final String FIELD_PLAN_ID = "plan_id";

    @DatabaseField(columnName = FIELD_NAME)
    private String name;

    @DatabaseField(columnName = FIELD_DESCRIPTION)
    private String description;

    /**
     * These defaults (zero priority, filler "0", length 12, fixed length on) hold only for objects
     * made with the no-arg constructor until a loader or the Parcel constructor overwrites them.
     */
    @DatabaseField(columnName = FIELD_PRIORITY)
    private OrmDecimal priority = OrmDecimal.ZERO;

    @DatabaseField(columnName = FIELD_NUMBER_TYPE)
    private OrmNumeratorNumberType numberType;

    @DatabaseField(columnName = FIELD_INDEPENDENT)
    private boolean independent;

    @DatabaseField(columnName = FIELD_SHARED)
    private boolean shared;

    /**
     * DataType.SERIALIZABLE stores the whole array as one serialized blob in a single column, so
     * SQL cannot filter rows by an individual model name.
     */
    @DatabaseField(columnName = FIELD_MODEL_LIST, dataType = DataType.SERIALIZABLE)
    private String[] modelList;

    @DatabaseField(columnName = FIELD_CONTROL_OF_UNIQUENESS)
    private boolean controlOfUniqueness;

    @DatabaseField(columnName = FIELD_NUMBER_PERIODICITY)
    private OrmPeriodicity numberPeriodicity;

    @DatabaseField(columnName = FIELD_NUMBER_FORMAT)
    private String numberFormat;

    @DatabaseField(columnName = FIELD_NUMBER_FORMAT_FILLER)
    private String numberFormatFiller = "0";

    @DatabaseField(columnName = FIELD_NUMBER_PREFIX)
    private String numberPrefix;

    @DatabaseField(columnName = FIELD_NUMBER_SUFFIX)
    private String numberSuffix;

    @DatabaseField(columnName = FIELD_NUMBER_LENGTH)
    private OrmDecimal numberLength = OrmDecimal.valueOf(12);

    @DatabaseField(columnName = FIELD_FIXED_NUMBER_LENGTH)
    private boolean fixedNumberLength = true;

    /**
     * planType and planId are indexed separately and are only ever changed together through
     * setPlan.
     */
    @DatabaseField(columnName = FIELD_PLAN_TYPE, index = true)
    private String planType;

    @DatabaseField(columnName = FIELD_PLAN_ID, dataType = DataType.UUID, index = true)
    private UUID planId;

    /**
     * ORMLite needs a public no-arg constructor to create instances when it reads rows.
     */
    public OrmNumerator() {
        super();
    }

    /**
     * Reads fields in the exact sequence writeToParcel writes them, not in declaration order. For
     * example, numberLength comes right after numberPeriodicity and before numberFormat, and any
     * mismatch would shift every later value.
     */
    public OrmNumerator(Parcel src) {
        super(src);

        name = ParcelableHelper.readString(src);
        description = ParcelableHelper.readString(src);
        priority = ParcelableHelper.readDecimal(src);
        // The enum's own class loader is passed so the Parcel can recreate that type.
        numberType = ParcelableHelper.readParcelable(src, OrmNumeratorNumberType.class.getClassLoader());
        independent = ParcelableHelper.readBoolean(src);
        shared = ParcelableHelper.readBoolean(src);
        modelList = ParcelableHelper.readStringArray(src);
        controlOfUniqueness = ParcelableHelper.readBoolean(src);
        numberPeriodicity = ParcelableHelper.readParcelable(src, OrmPeriodicity.class.getClassLoader());
        numberLength = ParcelableHelper.readDecimal(src);
        numberFormat = ParcelableHelper.readString(src);
        numberFormatFiller = ParcelableHelper.readString(src);
        numberPrefix = ParcelableHelper.readString(src);
        numberSuffix = ParcelableHelper.readString(src);
        fixedNumberLength = ParcelableHelper.readBoolean(src);
        planType = ParcelableHelper.readString(src);
        planId = ParcelableHelper.readUuid(src);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class writes first, so its fields come before these and match the super(src)
        // call that starts the constructor.
        super.writeToParcel(dest, flags);

        ParcelableHelper.write(dest, name);
        ParcelableHelper.write(dest, description);
        ParcelableHelper.write(dest, priority);
        ParcelableHelper.write(dest, numberType, flags);
        ParcelableHelper.write(dest, independent);
        ParcelableHelper.write(dest, shared);
        ParcelableHelper.write(dest, modelList);
        ParcelableHelper.write(dest, controlOfUniqueness);
        ParcelableHelper.write(dest, numberPeriodicity, flags);
        // This must stay at the same position as the readDecimal call for numberLength in the
        // constructor.
        ParcelableHelper.write(dest, numberLength);
        ParcelableHelper.write(dest, numberFormat);
        ParcelableHelper.write(dest, numberFormatFiller);
        ParcelableHelper.write(dest, numberPrefix);
        ParcelableHelper.write(dest, numberSuffix);
        ParcelableHelper.write(dest, fixedNumberLength);
        ParcelableHelper.write(dest, planType);
        ParcelableHelper.write(dest, planId);
    }

    /**
     * Android unmarshals a Parcelable through this public static CREATOR, and it does so through
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<OrmNumerator> CREATOR = new Parcelable.Creator<OrmNumerator>() {
        public OrmNumerator createFromParcel(Parcel src) {
            return new OrmNumerator(src);
        }

        public OrmNumerator[] newArray(int size) {
            return new OrmNumerator[size];
        }
    };

    public void setName(String name) {
        // Every setter here follows the same steps: keep the old value, assign the new one, then
        // pass both to notifyFieldChanged under the column's constant.
        String oldValue = this.name;
        this.name = name;
        notifyFieldChanged(FIELD_NAME, oldValue, this.name);
    }

    public void setDescription(String description) {
        String oldValue = this.description;
        this.description = description;
        notifyFieldChanged(FIELD_DESCRIPTION, oldValue, this.description);
    }

    public void setPriority(OrmDecimal priority) {
        OrmDecimal oldValue = this.priority;
        this.priority = priority;
        notifyFieldChanged(FIELD_PRIORITY, oldValue, this.priority);
    }

    public void setNumberType(OrmNumeratorNumberType numberType) {
        OrmNumeratorNumberType oldValue = this.numberType;
        this.numberType = numberType;
        notifyFieldChanged(FIELD_NUMBER_TYPE, oldValue, this.numberType);
    }

    public void setIndependent(boolean independent) {
        boolean oldValue = this.independent;
        this.independent = independent;
        notifyFieldChanged(FIELD_INDEPENDENT, oldValue, this.independent);
    }

    public void setShared(boolean shared) {
        boolean oldValue = this.shared;
        this.shared = shared;
        notifyFieldChanged(FIELD_SHARED, oldValue, this.shared);
    }

    public void setModelList(String[] modelList) {
        String[] oldValue = this.modelList;
        this.modelList = modelList;
        // Old and new are passed as array references, so if the same array instance is passed back
        // in, both arguments refer to one object.
        notifyFieldChanged(FIELD_MODEL_LIST, oldValue, this.modelList);
    }

    public void setControlOfUniqueness(boolean controlOfUniqueness) {
        boolean oldValue = this.controlOfUniqueness;
        this.controlOfUniqueness = controlOfUniqueness;
        notifyFieldChanged(FIELD_CONTROL_OF_UNIQUENESS, oldValue, this.controlOfUniqueness);
    }

    public void setNumberPeriodicity(OrmPeriodicity numberPeriodicity) {
        OrmPeriodicity oldValue = this.numberPeriodicity;
        this.numberPeriodicity = numberPeriodicity;
        notifyFieldChanged(FIELD_NUMBER_PERIODICITY, oldValue, this.numberPeriodicity);
    }

    public void setNumberLength(OrmDecimal numberLength) {
        OrmDecimal oldValue = this.numberLength;
        this.numberLength = numberLength;
        notifyFieldChanged(FIELD_NUMBER_LENGTH, oldValue, this.numberLength);
    }

    public void setNumberFormat(String numberFormat) {
        String oldValue = this.numberFormat;
        this.numberFormat = numberFormat;
        notifyFieldChanged(FIELD_NUMBER_FORMAT, oldValue, this.numberFormat);
    }

    public void setNumberFormatFiller(String numberFormatFiller) {
        String oldValue = this.numberFormatFiller;
        this.numberFormatFiller = numberFormatFiller;
        notifyFieldChanged(FIELD_NUMBER_FORMAT_FILLER, oldValue, this.numberFormatFiller);
    }

    public void setNumberPrefix(String numberPrefix) {
        String oldValue = this.numberPrefix;
        this.numberPrefix = numberPrefix;
        notifyFieldChanged(FIELD_NUMBER_PREFIX, oldValue, this.numberPrefix);
    }

    public void setNumberSuffix(String numberSuffix) {
        String oldValue = this.numberSuffix;
        this.numberSuffix = numberSuffix;
        notifyFieldChanged(FIELD_NUMBER_SUFFIX, oldValue, this.numberSuffix);
    }

    public void setFixedNumberLength(boolean fixedNumberLength) {
        boolean oldValue = this.fixedNumberLength;
        this.fixedNumberLength = fixedNumberLength;
        notifyFieldChanged(FIELD_FIXED_NUMBER_LENGTH, oldValue, this.fixedNumberLength);
    }

    /**
     * Both fields are assigned before either notification, so whatever reacts to the planType
     * change already sees the new planId.
     */
    public void setPlan(String planType, UUID planId) {
        String oldPlanType = this.planType;
        UUID oldPlanId = this.planId;
        this.planType = planType;
        this.planId = planId;
        notifyFieldChanged(FIELD_PLAN_TYPE, oldPlanType, this.planType);
        notifyFieldChanged(FIELD_PLAN_ID, oldPlanId, this.planId);
    }

    @Override
    public String toString() {
        // Returns the raw name, which is null until a name has been set.
        return name;
    }

    /**
     * The label is resolved from string resources on every call, so ElderenPlatform must already be
     * initialized with a context.
     */
    @Override
    public String getCanonicalName() {
        return ElderenPlatform.instance().getContext().getString(R.string.obj_numerator);
    }

    @Override
    public String getCanonicalPluralName() {
        // Like the singular label, the plural is read from resources on each call.
        return ElderenPlatform.instance().getContext().getString(R.string.obj_numerator_plural);
    }
}
