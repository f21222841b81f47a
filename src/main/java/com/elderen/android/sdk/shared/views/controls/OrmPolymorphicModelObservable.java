/*
 * Exposes a polymorphic reference on an ORM model as an observable value. One column of the target
 * holds a model class name, and another holds the referenced row's UUID. Each constructor resolves
 * the field types of both columns from the target's table info. It then registers an observer on
 * the key column that loads the old and new referenced models through the DAO for the class
 * currently named in the type column, and passes them to notifyChanged. set writes both columns
 * and fires field-change notifications, which reach that observer. get reads the columns back and
 * queries the row.
 */
package com.elderen.android.sdk.shared.views.controls;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.table.TableInfo;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.sql.SQLException;
import java.util.UUID;

public class OrmPolymorphicModelObservable<T extends OrmModel, K extends OrmModel> extends OrmKeyValueObservable<T, K> {
    /**
     * DAO of the target's table. It supplies the connection source and object cache used when set
     * assigns fields. It may be null, and then null is passed for both.
     */
    private ModelDao<T> dao;
    /**
     * Field type of the column naming the referenced model's class. It stays null when the table
     * has no such column, which makes set do nothing and get return null.
     */
    private FieldType typeFieldType;
    /**
     * Field type of the column holding the referenced row's UUID. It stays null when the table
     * lacks the key column.
     */
    private FieldType idFieldType;

    public OrmPolymorphicModelObservable(T target, String type, final String key, ModelDao<T> dao) {
        super(target, key);

        this.dao = dao;

        if(dao!=null) {
            TableInfo<T, UUID> tableInfo = dao.getTableInfo();

            // A column missing from the table is skipped, leaving the matching field type null
            // instead of failing construction.
            if(tableInfo.hasColumnName(type)) {
                this.typeFieldType = tableInfo.getFieldTypeByColumnName(type);
            }

            if(tableInfo.hasColumnName(key)) {
                this.idFieldType = tableInfo.getFieldTypeByColumnName(key);
            }
        }

        // The observer fires only for the key column, so a change to the type column alone sends
        // no notification. The type is read from the target at the moment the id changes.
        target.registerObserver(new OrmKeyValueObserver<T, UUID>() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public void onChange(T target, String fieldname, UUID value, UUID newValue) {
                K oldModel = null;
                K newModel = null;
                String modelName = null;
                Class<? extends OrmModel> clazz = null;
                ModelDao<K> modelDao = null;

                try {
                    // The class is looked up from the type column on every change, so one
                    // observable can deliver models of different classes as the stored type
                    // changes.
                    modelName= typeFieldType != null ? (String)typeFieldType.extractJavaFieldValue(target) : null;

                    // A null or empty type, an unknown class name, or no DAO for that class leaves
                    // both models null. Listeners still receive notifyChanged(null, null).
                    if(modelName!=null&&!modelName.isEmpty()) {
                        ProjectHelper projectHelper = ProjectHelper.instance();
                        clazz = projectHelper.parseModelName(modelName);

                        if (clazz != null) {
                            modelDao = projectHelper.getDao(clazz);

                            if (modelDao != null) {
                                // Each side is queried only when its UUID is set. For example,
                                // going from no reference to id X queries once and notifies (null,
                                // model X).
                                oldModel = value != null ? modelDao.queryForId(value) : null;
                                newModel = newValue != null ? modelDao.queryForId(newValue) : null;
                            }
                        }
                    }
                } catch (SQLException e) {
                    // A failed query is printed, and the notification still goes out with whatever
                    // models were loaded before the failure.
                    e.printStackTrace();
                }

                notifyChanged(oldModel, newModel);
            }
        });
    }

    /**
     * Same as the other constructor, except the DAO is looked up through ProjectHelper from the
     * target's runtime class. If that lookup throws, dao and both field types stay null.
     */
    public OrmPolymorphicModelObservable(T target, String type, final String key) {
        super(target, key);

        try {
            ModelDao dao = (ModelDao) ProjectHelper.instance().getDao(target.getClass());
            this.dao = dao;
            if(dao!=null) {
                TableInfo tableInfo = dao.getTableInfo();

                if(tableInfo.hasColumnName(type)) {
                    this.typeFieldType = tableInfo.getFieldTypeByColumnName(type);
                }

                if(tableInfo.hasColumnName(key)) {
                    this.idFieldType = tableInfo.getFieldTypeByColumnName(key);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Registers the same key-column observer as the other constructor, reading the type column
        // at change time.
        target.registerObserver(new OrmKeyValueObserver<T, UUID>() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public void onChange(T target, String fieldname, UUID value, UUID newValue) {
                K oldModel = null;
                K newModel = null;
                String modelName = null;
                Class<? extends OrmModel> clazz = null;
                ModelDao<K> modelDao = null;

                try {
                    modelName= typeFieldType != null ? (String)typeFieldType.extractJavaFieldValue(target) : null;

                    if(modelName!=null&&!modelName.isEmpty()) {
                        ProjectHelper projectHelper = ProjectHelper.instance();
                        clazz = projectHelper.parseModelName(modelName);

                        if (clazz != null) {
                            modelDao = projectHelper.getDao(clazz);

                            if (modelDao != null) {
                                oldModel = value != null ? modelDao.queryForId(value) : null;
                                newModel = newValue != null ? modelDao.queryForId(newValue) : null;
                            }
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                notifyChanged(oldModel, newModel);
            }
        });
    }

    /**
     * Stores the model's simple class name in the type column and its id in the key column; null
     * clears both. Does nothing once the target is no longer reachable or the type column was not
     * resolved.
     */
    @Override
    public void set(K obj) {
        try {
            T target = getObjectRef().get();

            if(target != null&&typeFieldType!=null) {
                Object oldValue = this.typeFieldType.extractRawJavaFieldValue(target);
                Object oldId = this.idFieldType.extractRawJavaFieldValue(target);
                // getSimpleName gives the bare class name without its package, which is the form
                // get later hands to parseModelName. For example, a model of class Note stores
                // Note.
                String type = obj != null ? obj.getClass().getSimpleName() : null;
                UUID id = obj != null ? obj.getId() : null;
                // The connection source and object cache come from the target's DAO when one is
                // known; otherwise null is passed for each.
                typeFieldType.assignField(dao!=null?dao.getConnectionSource():null, target, type, true, dao != null ? dao.getObjectCache() : null);
                idFieldType.assignField(dao!=null?dao.getConnectionSource():null, target, id, true, dao != null ? dao.getObjectCache() : null);
                // The old values passed on are the raw field values captured before assignment.
                // The type is stored first, so key observers load the new id by the new type.
                target.notifyFieldChanged(typeFieldType.getColumnName(), oldValue, type, true);
                target.notifyFieldChanged(idFieldType.getColumnName(), oldId, id, true);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the model afresh on every call: it reads the type column, maps that name to a class
     * and DAO through ProjectHelper, then queries by the UUID in the key column. A missing target,
     * an unresolved type column, an empty name, an unknown class, an absent DAO or a null id each
     * yield null.
     */
    @Override
    public K get() {
        try {
            T target = getObjectRef().get();
            if (target == null || typeFieldType == null) {
                return null;
            }
            String modelName = (String) typeFieldType.extractJavaFieldValue(target);

            if (modelName != null && !modelName.isEmpty()) {
                ProjectHelper projectHelper = ProjectHelper.instance();
                Class<? extends OrmModel> clazz = projectHelper.parseModelName(modelName);

                if (clazz != null) {
                    ModelDao<T> modelDao = projectHelper.getDao(clazz);

                    if (modelDao != null) {
                        UUID id = (UUID) idFieldType.extractJavaFieldValue(target);
                        return id != null ? (K) modelDao.queryForId(id) : null;
                    }
                }
            }
        } catch (SQLException e) {
            // A SQLException during lookup is printed, and the method falls through to return
            // null.
            e.printStackTrace();
        }
        return null;
    }
}
