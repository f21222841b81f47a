/*
 * Exposes a foreign-key reference on an ORM model as an observable holding a referenced model of
 * one fixed class. The constructors resolve the key column's field type from the target's table.
 * They then register an observer on that column that loads the old and new rows through the
 * relation class's DAO and passes them to notifyChanged. set writes the new model's UUID into the
 * column and fires a field-change notification, which in turn reaches that observer. get queries
 * the row for the UUID currently stored.
 */
package com.elderen.android.sdk.shared.views.controls;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.table.TableInfo;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.sql.SQLException;
import java.util.UUID;

public class OrmRelationObservable<T extends OrmModel, K extends OrmModel> extends OrmKeyValueObservable<T, K> {
    /**
     * Target's DAO, used only for the connection source and object cache in set. It may be null.
     */
    private ModelDao<T> dao;
    /**
     * Field type of the key column. It is null when the table has no such column, which makes set
     * a no-op and get return null.
     */
    private FieldType idFieldType;
    /**
     * Class of the referenced model. Its DAO is looked up again on every change and on every get.
     */
    private Class<K> relationClass;

    public OrmRelationObservable(T target, Class<K> relationClass, final String key, ModelDao<T> dao) {
        super(target, key);

        this.dao = dao;
        this.relationClass = relationClass;

        if(dao!=null) {
            TableInfo<T, UUID> tableInfo = dao.getTableInfo();

            if(tableInfo.hasColumnName(key)) {
                this.idFieldType = tableInfo.getFieldTypeByColumnName(key);
            }
        }

        target.registerObserver(new OrmKeyValueObserver<T, UUID>() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public void onChange(T target, String fieldname, UUID value, UUID newValue) {
                K oldModel = null;
                K newModel = null;
                ModelDao<K> modelDao = null;

                try {
                    modelDao = ProjectHelper.instance().getDao(relationClass);
                    // Without a DAO for the relation class, both models stay null and listeners
                    // receive notifyChanged(null, null).
                    if(modelDao!=null) {
                        // A null id on either side skips that query. For example, clearing the
                        // reference from id X gives notifyChanged(model X, null).
                        oldModel = value != null ? modelDao.queryForId(value) : null;
                        newModel = newValue != null ? modelDao.queryForId(newValue) : null;
                    }
                } catch (SQLException e) {
                    // A failed query is printed, and the notification still goes out with the
                    // models loaded so far.
                    e.printStackTrace();
                }

                notifyChanged(oldModel, newModel);
            }
        });
    }

    /**
     * Looks up the target's DAO from its runtime class through ProjectHelper instead of taking it
     * as an argument. A failing lookup leaves dao and the field type null.
     */
    public OrmRelationObservable(T target, Class<K> relationClass, final String key) {
        super(target, key);

        this.relationClass = relationClass;
        try {
            ModelDao dao = (ModelDao) ProjectHelper.instance().getDao(target.getClass());
            this.dao = dao;
            if(dao!=null) {
                TableInfo tableInfo = dao.getTableInfo();

                if(tableInfo.hasColumnName(key)) {
                    this.idFieldType = tableInfo.getFieldTypeByColumnName(key);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        target.registerObserver(new OrmKeyValueObserver<T, UUID>() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public void onChange(T target, String fieldname, UUID value, UUID newValue) {
                K oldModel = null;
                K newModel = null;
                ModelDao<K> modelDao = null;

                try {
                    modelDao = ProjectHelper.instance().getDao(relationClass);
                    if(modelDao!=null) {
                        oldModel = value != null ? modelDao.queryForId(value) : null;
                        newModel = newValue != null ? modelDao.queryForId(newValue) : null;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                notifyChanged(oldModel, newModel);
            }
        });
    }

    /**
     * Does nothing when the target is no longer reachable or the key column was not resolved.
     * Otherwise it stores the id, which is null for a null model, and notifies with the raw value
     * captured before assignment.
     */
    @Override
    public void set(K obj) {
        try {
            T target = getObjectRef().get();

            if(target != null&&idFieldType!=null) {
                Object oldValue = this.idFieldType.extractRawJavaFieldValue(target);
                // The key column holds the model's id, not the model.
                UUID id = obj != null ? obj.getId() : null;
                idFieldType.assignField(dao!=null?dao.getConnectionSource():null, target, id, true, dao != null ? dao.getObjectCache() : null);
                target.notifyFieldChanged(idFieldType.getColumnName(), oldValue, id, true);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries a fresh instance on each call. A failed query is printed and null is returned.
     */
    @Override
    public K get() {
        try {
            T target = getObjectRef().get();
            ModelDao<K> modelDao = ProjectHelper.instance().getDao(relationClass);
            if(modelDao!=null&&target!=null&&idFieldType!=null) {
                UUID id = (UUID) idFieldType.extractJavaFieldValue(target);
                return id != null ? (K) modelDao.queryForId(id) : null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
