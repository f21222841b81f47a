/*
 * Stores one value of varying kind (text, number, boolean, string array, date, any other
 * serializable, or a reference to another model) together with a type tag, and carries it across
 * Android parcels. setValue picks the tag from the runtime class of the value, and getValue
 * returns the plain value or the related model. A related model is kept as its simple class name
 * plus id and is loaded on first use through the project's DAO lookup. The parcel constructor and
 * writeToParcel must read and write the same fields in the same order.
 */
package com.elderen.android.sdk.core.models.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.dao.Dao;
import com.elderen.android.sdk.core.models.enums.OrmValueMetadataType;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.UUID;

import org.joda.time.DateTime;

public class OrmPolymorphicProperty implements Parcelable, Serializable {

    /**
     * Selects how valueId is interpreted: writeToParcel casts valueId to the class matching this
     * tag, so the two must be changed together, as setValue does.
     */
    private OrmValueMetadataType valueType;

    /**
     * Holds the plain value for non-relation types, or the related model's id when valueType is
     * Relation.
     */
    private Object valueId;

    /**
     * Simple class name of the related model; ProjectHelper.parseModelName turns it back into a
     * class when loading or unparceling the relation.
     */
    private String valueRelationType;

    /**
     * Cached related model, filled by setValue or lazily by getValue, and cleared whenever a
     * non-model value is set.
     */
    private OrmModel valueRelation;

    public OrmPolymorphicProperty() {
    }

    public OrmPolymorphicProperty(OrmValueMetadataType valueType, Object valueId, String valueRelationType, UUID valueRelationId) {
        this.valueType = valueType;
        this.valueId = valueId;
        this.valueRelationType = valueRelationType;
    }

    /**
     * Reads the type tag, then the relation type name, then a payload chosen by the tag. The
     * relation type name must come first so its class loader is known before the related model is
     * read.
     */
    public OrmPolymorphicProperty(Parcel in) {
        valueType = ParcelableHelper.readParcelable(in, OrmValueMetadataType.class.getClassLoader());

        valueRelationType = ParcelableHelper.readString(in);

        if (valueType != null) {
            if (valueType.equals(OrmValueMetadataType.Relation)) {
                valueId = ParcelableHelper.readUuid(in);

                ClassLoader valueRelationClassLoader = null;
                if (valueRelationType != null) {
                    Class valueRelationClass = ProjectHelper.instance().parseModelName(valueRelationType);
                    if (valueRelationClass != null) {
                        valueRelationClassLoader = valueRelationClass.getClassLoader();
                    }
                }
                valueRelation = ParcelableHelper.readParcelable(in, valueRelationClassLoader);
            } else {
                if (valueType.equals(OrmValueMetadataType.String)) {
                    valueId = ParcelableHelper.readString(in);
                } else if (valueType.equals(OrmValueMetadataType.Number)) {
                    // Number values always come back as Double: an Integer 5 is written by
                    // writeToParcel as 5.0 and read back as Double 5.0.
                    valueId = ParcelableHelper.readDouble(in);
                } else if (valueType.equals(OrmValueMetadataType.Boolean)) {
                    valueId = ParcelableHelper.readBoolean(in);
                } else if (valueType.equals(OrmValueMetadataType.Array)) {
                    valueId = ParcelableHelper.readStringArray(in);
                } else if (valueType.equals(OrmValueMetadataType.Date)) {
                    valueId = ParcelableHelper.readDate(in);
                } else {
                    // Any tag not matched above is read through Java serialization, mirroring the
                    // last branch of writeToParcel.
                    valueId = ParcelableHelper.readSerializable(in);
                }
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableHelper.write(dest, valueType, flags);
        ParcelableHelper.write(dest, valueRelationType);

        // With a null tag only the tag and relation name are written, and the parcel constructor
        // reads nothing more.
        if (valueType != null) {
            if (valueType.equals(OrmValueMetadataType.Relation)) {
                ParcelableHelper.write(dest, (UUID) valueId);
                ParcelableHelper.write(dest, valueRelation, flags);
            } else {
                if (valueType.equals(OrmValueMetadataType.String)) {
                    ParcelableHelper.write(dest, (String) valueId);
                } else if (valueType.equals(OrmValueMetadataType.Number)) {
                    ParcelableHelper.write(dest, valueId == null ? null : Double.valueOf(((Number) valueId).doubleValue()));
                } else if (valueType.equals(OrmValueMetadataType.Boolean)) {
                    ParcelableHelper.write(dest, (Boolean) valueId);
                } else if (valueType.equals(OrmValueMetadataType.Array)) {
                    ParcelableHelper.write(dest, (String[]) valueId);
                } else if (valueType.equals(OrmValueMetadataType.Date)) {
                    ParcelableHelper.write(dest, (DateTime) valueId);
                } else {
                    ParcelableHelper.write(dest, (Serializable) valueId);
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OrmPolymorphicProperty> CREATOR = new Creator<OrmPolymorphicProperty>() {
        @Override
        public OrmPolymorphicProperty createFromParcel(Parcel in) {
            return new OrmPolymorphicProperty(in);
        }

        @Override
        public OrmPolymorphicProperty[] newArray(int size) {
            return new OrmPolymorphicProperty[size];
        }
    };

    public OrmValueMetadataType getValueType() {
        return valueType;
    }

    public void setValueType(OrmValueMetadataType valueType) {
        this.valueType = valueType;
    }

    public Object getValueId() {
        return valueId;
    }

    public void setValueId(Object valueId) {
        this.valueId = valueId;
    }

    public String getValueRelationType() {
        return valueRelationType;
    }

    public void setValueRelationType(String valueRelationType) {
        this.valueRelationType = valueRelationType;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue() throws SQLException {
        if (valueType != null && valueType.equals(OrmValueMetadataType.Relation)) {
            if (valueRelation == null) {
                if (valueRelationType != null && valueId != null) {
                    Class<?> valueRelationClass = ProjectHelper.instance().parseModelName(valueRelationType);
                    if (valueRelationClass != null) {
                        Dao dao = ProjectHelper.instance().getDao(valueRelationClass);
                        if (dao != null) {
                            try {
                                String valueIdStr = StringHelper.toString(valueId);
                                if (valueIdStr != null && !valueIdStr.isEmpty()) {
                                    valueRelation = (OrmModel) dao.queryForId(OrmHelper.idFromString(StringHelper.toString(valueId)));
                                }
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            return (T) valueRelation;
        }
        return (T) valueId;
    }

    /**
     * Null clears all four fields. Otherwise the first matching branch sets the tag and value and
     * clears the relation fields, except for a model, which keeps its id, simple class name and
     * the instance itself as cache.
     */
    public <T> void setValue(T newValue) {
        if (newValue == null) {
            valueType = null;
            valueId = null;
            valueRelationType = null;
            valueRelation = null;
        } else {
            if (newValue instanceof OrmModel) {
                valueRelation = (OrmModel) newValue;

                valueType = OrmValueMetadataType.Relation;
                valueId = valueRelation.getId();
                valueRelationType = newValue.getClass().getSimpleName();
                valueRelation = (OrmModel) newValue;
            } else if (newValue instanceof String) {
                valueId = (String) newValue;

                valueType = OrmValueMetadataType.String;
                valueRelationType = null;
                valueRelation = null;
            } else if (newValue instanceof Number) {
                valueId = (Number) newValue;
                valueType = OrmValueMetadataType.Number;
                valueRelationType = null;
                valueRelation = null;
            } else if (newValue instanceof Boolean) {
                valueId = (Boolean) newValue;
                valueType = OrmValueMetadataType.Boolean;
                valueRelationType = null;
                valueRelation = null;
            } else if (newValue.getClass().getComponentType() != null && String.class.isAssignableFrom(newValue.getClass().getComponentType())) {
                valueId = (String[]) newValue;
                valueType = OrmValueMetadataType.Array;
                valueRelationType = null;
                valueRelation = null;
            } else if (newValue instanceof DateTime) {
                valueId = (DateTime) newValue;
                valueType = OrmValueMetadataType.Date;
                valueRelationType = null;
                valueRelation = null;
            }
        }
    }
}
