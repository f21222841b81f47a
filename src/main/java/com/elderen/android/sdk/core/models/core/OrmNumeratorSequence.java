/*
 * Defines a database row in the "numerator_sequence" table that stores a long sequenceValue for
 * each pairing of an OrmNumerator and a model name, both marked as dimension properties. It
 * inherits from OrmInformationRegister and uses the same pattern as the other models: Lombok
 * getters, setters that notify with the column key, and Parcel support. The Parcel constructor
 * reads the numerator, model and value after the inherited part, in the same sequence
 * writeToParcel writes them.
 */
package com.elderen.android.sdk.core.models.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.R;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.database.dao.core.NumeratorSequenceDao;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;

import lombok.Getter;

@DatabaseTable(tableName = "numerator_sequence", daoClass = NumeratorSequenceDao.class)
@Getter
public class OrmNumeratorSequence extends OrmInformationRegister {

    public static final String FIELD_NUMERATOR = "numerator";
    public static final String FIELD_MODEL = "model";
    public static final String FIELD_SEQUENCE_VALUE = "sequence_value";

    /**
     * foreign stores only the numerator's id in this column, and foreignAutoRefresh makes ORMLite
     * load the full numerator row whenever a sequence row is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = FIELD_NUMERATOR, index = true)
    @Property(dimension = true)
    private OrmNumerator numerator;

    @DatabaseField(columnName = FIELD_MODEL)
    @Property(dimension = true)
    private String model;

    @DatabaseField(columnName = FIELD_SEQUENCE_VALUE)
    private long sequenceValue;

    public OrmNumeratorSequence() {
        super();
    }

    public OrmNumeratorSequence(Parcel src) {
        super(src);

        // The numerator is embedded as a whole Parcelable, read with OrmNumerator's class loader,
        // and it carries its own OrmObject part.
        numerator = ParcelableHelper.readParcelable(src, OrmNumerator.class.getClassLoader());
        model = ParcelableHelper.readString(src);
        sequenceValue = ParcelableHelper.readLong(src);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        ParcelableHelper.write(dest, numerator, flags);
        ParcelableHelper.write(dest, model);
        ParcelableHelper.write(dest, sequenceValue);
    }

    public static final Parcelable.Creator<OrmNumeratorSequence> CREATOR = new Parcelable.Creator<OrmNumeratorSequence>() {
        public OrmNumeratorSequence createFromParcel(Parcel src) {
            return new OrmNumeratorSequence(src);
        }

        public OrmNumeratorSequence[] newArray(int size) {
            return new OrmNumeratorSequence[size];
        }
    };

    public void setNumerator(OrmNumerator numerator) {
        OrmNumerator oldValue = this.numerator;
        this.numerator = numerator;
        notifyFieldChanged(FIELD_NUMERATOR, oldValue, this.numerator);
    }

    public void setModel(String model) {
        String oldValue = this.model;
        this.model = model;
        notifyFieldChanged(FIELD_MODEL, oldValue, this.model);
    }

    public void setSequenceValue(long sequenceValue) {
        long oldValue = this.sequenceValue;
        this.sequenceValue = sequenceValue;
        // The long is boxed, so both values reach the generic notifyFieldChanged as Long.
        notifyFieldChanged(FIELD_SEQUENCE_VALUE, oldValue, this.sequenceValue);
    }

    @Override
    public String getCanonicalName() {
        // The label is read from resources on each call, which requires an ElderenPlatform context
        // to be set.
        return ElderenPlatform.instance().getContext().getString(R.string.obj_numerator_sequence);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.obj_numerator_sequence_plural);
    }
}
