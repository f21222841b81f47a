/*
 * An observable for one column of an OrmModel. The constructors find a DAO, either looked up by
 * the model's class or passed in, and resolve the ORMLite FieldType for the key as a column name.
 * With a FieldType, get and set go through it, and set also tells the model the field changed.
 * Without one, the model is treated as an OrmRawResult and the key is read and written as an
 * entry. Each constructor registers a key-value observer on the model that forwards changes to
 * notifyChanged.
 */
package com.elderen.android.sdk.shared.views.controls;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.table.TableInfo;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmRawResult;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.sql.SQLException;
import java.util.UUID;

public class OrmModelObservable<T extends OrmModel, K> extends OrmKeyValueObservable<T, K> {
    private ModelDao<T> dao;
    /**
     * Null when no DAO is found or the key is not a column name; get and set then use the
     * OrmRawResult path.
     */
    private FieldType fieldType;

    public OrmModelObservable(T object, String key) {
        super(object, key);
        try {
            Class<T> modelClass = (Class<T>) object.getClass();
            // A SQLException during this lookup is printed and leaves dao and fieldType unset, so
            // the observable falls back to the raw-result path.
            dao = ProjectHelper.instance().getDao(modelClass);
            if (dao != null) {
                TableInfo<T, UUID> tableInfo = dao.getTableInfo();
                // The key is matched against column names, not Java field names.
                if (tableInfo.hasColumnName(key)) {
                    fieldType = tableInfo.getFieldTypeByColumnName(key);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        object.registerObserver(new OrmKeyValueObserver<T, K>() {
            @Override
            public String getKey() {
                return OrmModelObservable.this.getKey();
            }

            @Override
            public void onChange(T object, String key, K oldValue, K newValue) {
                notifyChanged(oldValue, newValue);
            }
        });
    }

    /**
     * Same setup as the constructor above, but with a DAO supplied by the caller instead of looked
     * up.
     */
    public OrmModelObservable(T object, String key, ModelDao<T> dao) {
        super(object, key);
        this.dao = dao;
        if (dao != null) {
            TableInfo<T, UUID> tableInfo = dao.getTableInfo();
            if (tableInfo.hasColumnName(key)) {
                fieldType = tableInfo.getFieldTypeByColumnName(key);
            }
        }
        object.registerObserver(new OrmKeyValueObserver<T, K>() {
            @Override
            public String getKey() {
                return OrmModelObservable.this.getKey();
            }

            @Override
            public void onChange(T object, String key, K oldValue, K newValue) {
                notifyChanged(oldValue, newValue);
            }
        });
    }

    @Override
    public void set(K value) {
        OrmModel object = getObjectRef().get();
        if (object != null) {
            try {
                if(fieldType != null) {
                    // The old value is read before assigning, so the change notification can carry
                    // both the old and new values.
                    Object _oldValue = fieldType.extractRawJavaFieldValue(object);
                    fieldType.assignField(dao != null ? dao.getConnectionSource() : null, object, value, true, dao != null ? dao.getObjectCache() : null);
                    object.notifyFieldChanged(fieldType.getColumnName(), _oldValue, value, true);
                } else {
                    ((OrmRawResult)object).put(getKey(), StringHelper.toString(value));
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public K get() {
        try {
            OrmModel object = getObjectRef().get();
            if (object != null) {
                if(fieldType != null) {
                    return (K)fieldType.extractRawJavaFieldValue(object);
                } else {
                    // Returns whatever the raw result holds for the key, cast to K without a
                    // check.
                    return (K)((OrmRawResult)object).get(getKey());
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Null is returned when the model has been collected or reading the field raised a
        // SQLException.
        return null;
    }
}
