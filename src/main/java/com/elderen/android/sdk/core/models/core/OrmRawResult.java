/*
 * Holds one row of a raw query as a column-name-to-value map and can turn it into a typed model.
 * mapRow uses the target DAO's table metadata to convert each mapped column from its string form
 * and assign it to a new instance. put reports every change through notifyFieldChanged.
 */
package com.elderen.android.sdk.core.models.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.table.TableInfo;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class OrmRawResult extends OrmModel {

    /**
     * Column values keyed by column name; not written to the parcel.
     */
    private HashMap<String, Object> values;

    public OrmRawResult() {
        super();

        values = new HashMap<>();
    }

    /**
     * writeToParcel writes only the parent state, so an unparceled instance starts with an empty
     * map.
     */
    public OrmRawResult(Parcel in) {
        super(in);

        values = new HashMap<>();
    }

    public static final transient Parcelable.Creator<OrmRawResult> CREATOR = new Parcelable.Creator<OrmRawResult>() {
        @Override
        public OrmRawResult createFromParcel(Parcel in) {
            return new OrmRawResult(in);
        }

        @Override
        public OrmRawResult[] newArray(int size) {
            return new OrmRawResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public String getCanonicalName() {
        return null;
    }

    @Override
    public String getCanonicalPluralName() {
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }

    public void put(String key, Object value) {
        // HashMap.put returns the previous value, null when the key was absent, and that becomes
        // the old value passed to notifyFieldChanged.
        notifyFieldChanged(key, values.put(key, value), value);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Equal-hashing results are those with equal maps; id and other parent state are not included.
     */
    @Override
    public int hashCode() {
        return values.hashCode();
    }

    /**
     * Creates an instance through the DAO, and for each key that names a table column converts the
     * value to its string form, then to the field's Java type, and assigns it. Keys with no
     * matching column are skipped, as are values that convert to null, leaving the instance's
     * default.
     */
    public <T extends OrmModel> T mapRow(ModelDao<T> dao) throws SQLException {
        TableInfo<T, UUID> tableInfo = dao.getTableInfo();

        OrmModel instance = dao.createObjectInstance();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            FieldType field = null;
            try {
                if (tableInfo.hasColumnName(entry.getKey())) {
                    field = tableInfo.getFieldTypeByColumnName(entry.getKey());
                }
            }catch (Exception e) {
                // column is not mapped by the table, skip it
            }
            if (field != null) {
                Object object = field.convertStringToJavaField(StringHelper.toString(entry.getValue(), null), 0);
                if (object != null) {
                    field.assignField(dao.getConnectionSource(), instance, object, false, null);
                }
            }
        }
        return (T) instance;
    }
}
