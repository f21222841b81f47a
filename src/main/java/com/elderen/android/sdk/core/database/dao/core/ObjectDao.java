/*
 * Base DAO for OrmObject types that also saves their item collections. At construction it picks
 * out the relation fields of type OrmCollection and registers an observer that keeps the
 * timestamps and dirty flag up to date and removes persisted items after a delete. For each
 * relation field, create and update read the collection through its getter, let ModelDao write the
 * parent row, and then replace the owner's stored items. The same collection is then set back on
 * the object. The predefined helpers look up, list or create the rows flagged as predefined, and
 * copy clones an object together with its persisted items.
 */
package com.elderen.android.sdk.core.database.dao.core;

import com.j256.ormlite.field.DatabaseFieldConfig;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.sdk.core.database.annotations.DatabaseRelation;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmObject;
import com.elderen.android.sdk.core.models.core.OrmObjectItem;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Concrete subclasses supply the data class; T must be an OrmObject so that timestamps, the dirty
 * flag and the predefined flags can be set.
 */
@SuppressWarnings("unchecked")
public abstract class ObjectDao<T extends OrmObject> extends ModelDao<T> {

    /**
     * Relation fields of the data class whose children are saved, replaced or copied along with
     * the parent; filled once in init and only read after that.
     */
    protected List<Field> collectionItemFieldList = new OrmCollection<>();

    /**
     * Both constructors run init after ModelDao is set up, so the relation fields and the observer
     * are in place before the DAO is used.
     */
    public ObjectDao(ConnectionSource connectionSource, final Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
        init();
    }

    public ObjectDao(final Class<T> dataClass) throws SQLException {
        super(dataClass);
        init();
    }

    private void init() {

        // getDeclaredFields sees only fields declared on the data class itself, not on its
        // superclasses, and the type must equal OrmCollection exactly, so a subtype-typed field is
        // not collected.
        for (Field f : getDataClass().getDeclaredFields()) {
            if (f.isAnnotationPresent(DatabaseRelation.class)) {
                if (f.getType().equals(OrmCollection.class)) {
                    // Guards against listing the same field twice.
                    if (!collectionItemFieldList.contains(f))
                        collectionItemFieldList.add(f);
                }
            }
        }

        // One observer per DAO instance; its hooks close over collectionItemFieldList.
        OrmModelObserver objectObserver = new OrmModelObserver<T>() {
            @Override
            public void beforeCreate(T object) throws SQLException {
                if (object != null) {
                    // A single timestamp is used, so a new object without a creation time gets
                    // equal createdAt and updatedAt; a creation time already present is kept.
                    DateTime now = DateTime.now();
                    if (object.getCreatedAt() == null) {
                        object.setCreatedAt(now);
                    }
                    object.setUpdatedAt(now);
                }
            }

            @Override
            public void afterCreate(T object) throws SQLException {
                if (object != null) {
                    object.setDirty(false);
                }
            }

            @Override
            public void afterUpdate(T object) throws SQLException {
                if (object != null) {
                    object.setDirty(false);
                }
            }

            @Override
            public void afterDelete(T object) throws SQLException {
                if (object != null) {
                    object.setDirty(false);
                    ProjectHelper helper = ProjectHelper.instance();
                    // Only relations marked persist have their items deleted; the rest are left in
                    // their tables.
                    if (collectionItemFieldList != null && !collectionItemFieldList.isEmpty()) {
                        for (Field f : collectionItemFieldList) {
                            DatabaseRelation config = f.getAnnotation(DatabaseRelation.class);
                            if (config != null && config.persist()) {
                                // The DAO for relationClass is cast to ObjectItemDao, so a
                                // persisted relation needs an item DAO registered for that class.
                                ObjectItemDao<T, OrmObjectItem> itemDao = (ObjectItemDao<T, OrmObjectItem>) helper.getDao(config.relationClass());
                                DeleteBuilder<OrmObjectItem, UUID> deleteBuilder = itemDao.deleteBuilder();
                                // Items are matched by the owner's simple class name plus its id,
                                // the same key that ObjectItemDao.deleteByObject and queryByObject
                                // use.
                                deleteBuilder.where().eq("owner_type", object.getClass().getSimpleName()).and()
                                        .eq("owner_id", object.getId());
                                deleteBuilder.delete();
                            }
                        }
                    }
                }
            }

            @Override
            public void beforeUpdate(T object) throws SQLException {
                if (object != null) {
                    object.setUpdatedAt(DateTime.now());
                }
            }

            @Override
            public void beforeUpdateId(T object, UUID newId) throws SQLException {
                if (object != null) {
                    object.setUpdatedAt(DateTime.now());
                }
            }

            @Override
            public void afterUpdateId(T object, UUID newId) throws SQLException {

            }

            @Override
            public void beforeDelete(T object) throws SQLException {

            }

        };
        this.registerObserver(objectObserver);
    }

    /**
     * Returns the first row flagged predefined with this name, or null when there is none.
     */
    public T getPredefined(String name) throws SQLException {
        QueryBuilder<T, UUID> queryPredefinedBuilder = queryBuilder();
        queryPredefinedBuilder.where()
                .eq("predefined", true)
                .and()
                .eq("predefined_name", name);
        return queryPredefinedBuilder.queryForFirst();
    }

    /**
     * Builder for all predefined rows sorted by name ascending; the caller can add conditions or
     * run it.
     */
    public QueryBuilder<T, UUID> builderPredefined() throws SQLException {
        QueryBuilder<T, UUID> queryPredefinedBuilder = queryBuilder();
        queryPredefinedBuilder.where()
                .eq("predefined", true);
        queryPredefinedBuilder.orderBy("predefined_name", true);
        return queryPredefinedBuilder;
    }

    /**
     * Get-or-create by predefined name: if "Default" already exists, that stored row is returned
     * and object is ignored. Otherwise object is flagged, named "Default", created and returned.
     */
    public T predefine(String name, T object) throws SQLException {
        QueryBuilder<T, UUID> queryPredefinedBuilder = queryBuilder();
        queryPredefinedBuilder.where()
                .eq("predefined", true)
                .and()
                .eq("predefined_name", name);
        T predefine = queryPredefinedBuilder.queryForFirst();
        if (predefine == null) {
            object.setPredefined(true);
            object.setPredefinedName(name);
            create(object);
            predefine = object;
        }
        return predefine;
    }

    @Override
    public int create(final T object, boolean replaceIfExists) throws SQLException {
        // A null object inserts nothing and reports 0.
        if (object == null) return 0;
        try {

            // The collections are captured through their getters before the parent insert and are
            // only written after it, so setOwner and deleteByObject see the object as it is after
            // super.create.
            HashMap<Field/*item*/, OrmCollection<OrmModel>/*children*/> childrenByField = new HashMap<>();
            for (Field f : collectionItemFieldList) {
                Method methodGet = DatabaseFieldConfig.findGetMethod(f, getConnectionSource().getDatabaseType(), false);
                if (methodGet != null) {
                    OrmCollection<OrmModel> value = (OrmCollection<OrmModel>) methodGet.invoke(object);
                    childrenByField.put(f, value);
                }
            }

            int insertCount = super.create(object, replaceIfExists);

            // The map is empty only when no relation field has a getter; then this is a plain
            // insert.
            if (!childrenByField.isEmpty()) {
                for (Map.Entry<Field/*field*/, OrmCollection<OrmModel>/*children*/> item : childrenByField.entrySet()) {
                    Field f = item.getKey();
                    OrmCollection<OrmModel> value = item.getValue();
                    // A null or empty collection is skipped here, so it leaves any stored items of
                    // this owner untouched.
                    if (value != null && !value.isEmpty()) {
                        // The child DAO is chosen from the class of the first element, so every
                        // element is passed to that one DAO.
                        Class<?> valueClazz = value.get(0).getClass();
                        ModelDao childrenDao = (ModelDao) ProjectHelper.instance().getDao(valueClazz);
                        if (childrenDao != null) {

                            // Only OrmObjectItem children get their owner set to the parent; other
                            // models are saved as they are.
                            if (OrmObjectItem.class.isAssignableFrom(valueClazz)) {
                                for (OrmModel childOrm : value) {
                                    ((OrmObjectItem) childOrm).setOwner(object);
                                }
                            }

                            // Old items are deleted before the new ones are inserted, so the
                            // stored set is replaced: with 3 stored items and a collection of 2,
                            // the 3 are deleted and the 2 created.
                            if (ObjectItemDao.class.isAssignableFrom(childrenDao.getClass())) {
                                ((ObjectItemDao) childrenDao).deleteByObject(object);
                            }

                            childrenDao.create(value);
                            // The collection that was just saved is set back on the object through
                            // its setter, when one exists.
                            Method methodSet = DatabaseFieldConfig.findSetMethod(f, getConnectionSource().getDatabaseType(), false);
                            if (methodSet != null) {
                                methodSet.invoke(object, value);
                            }

                        }
                    }
                }
            }

            return insertCount;
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new SQLException(e);
        }
    }

    /**
     * Batch form of create: the parent rows go in one call, then each object's children get the
     * same replace step as the single create.
     */
    @Override
    public int create(final Collection<T> objects, boolean replaceIfExists) throws SQLException {
        try {

            // One map per object, built in the same iteration order that the loop after the insert
            // uses.
            List<HashMap<Field/*item*/, OrmCollection<OrmModel>/*children*/>> childrenByFieldList = new OrmCollection<>();
            for (T object : objects) {
                HashMap<Field/*item*/, OrmCollection<OrmModel>/*children*/> childrenByField = new HashMap<>();
                for (Field f : collectionItemFieldList) {
                    Method methodGet = DatabaseFieldConfig.findGetMethod(f, getConnectionSource().getDatabaseType(), false);
                    if (methodGet != null) {
                        OrmCollection<OrmModel> value = (OrmCollection<OrmModel>) methodGet.invoke(object);
                        childrenByField.put(f, value);
                    }
                }
                // A map is empty only when no relation field has a getter. That is the same for
                // every object, so the list either matches the objects one to one or stays empty.
                if (!childrenByField.isEmpty()) {
                    childrenByFieldList.add(childrenByField);
                }
            }

            // All parent rows are passed to ModelDao in a single call before any children are
            // handled.
            int insertCount = super.create(objects, replaceIfExists);

            if (!childrenByFieldList.isEmpty()) {
                int j = 0;
                for (T object : objects) {
                    // j follows the order of the second pass over objects. For example, with 3
                    // objects, j takes 0, 1 and 2 and picks the maps built in the first pass.
                    HashMap<Field/*item*/, OrmCollection<OrmModel>/*children*/> objectChildren = childrenByFieldList.get(j);
                    for (Map.Entry<Field/*field*/, OrmCollection<OrmModel>/*children*/> item : objectChildren.entrySet()) {
                        Field f = item.getKey();
                        OrmCollection<OrmModel> value = item.getValue();
                        if (value != null && !value.isEmpty()) {
                            Class<?> valueClazz = value.get(0).getClass();
                            ModelDao childrenDao = (ModelDao) ProjectHelper.instance().getDao(valueClazz);
                            // From here on each object's children are handled the same way as in
                            // the single-object create: owner set, old items deleted, new ones
                            // created, collection set back.
                            if (childrenDao != null) {

                                if (OrmObjectItem.class.isAssignableFrom(valueClazz)) {
                                    for (OrmModel childOrm : value) {
                                        ((OrmObjectItem) childOrm).setOwner(object);
                                    }
                                }

                                if (ObjectItemDao.class.isAssignableFrom(childrenDao.getClass())) {
                                    ((ObjectItemDao) childrenDao).deleteByObject(object);
                                }

                                childrenDao.create(value);
                                Method methodSet = DatabaseFieldConfig.findSetMethod(f, getConnectionSource().getDatabaseType(), false);
                                if (methodSet != null) {
                                    methodSet.invoke(object, value);
                                }

                            }
                        }
                    }
                    j++;
                }
            }

            return insertCount;
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public int update(final T object, boolean updateFull) throws SQLException {
        // A null object updates nothing and reports 0.
        if (object == null) return 0;
        try {
            HashMap<Field/*item*/, OrmCollection<OrmModel>/*children*/> childrenByField = new HashMap<>();
            for (Field f : collectionItemFieldList) {
                Method methodGet = DatabaseFieldConfig.findGetMethod(f, getConnectionSource().getDatabaseType(), false);
                if (methodGet != null) {
                    OrmCollection<OrmModel> value = (OrmCollection<OrmModel>) methodGet.invoke(object);
                    childrenByField.put(f, value);
                }
            }

            // The parent row is updated first, and only then are the children replaced as in
            // create.
            int updateCount = super.update(object, updateFull);

            if (!childrenByField.isEmpty()) {
                for (Map.Entry<Field/*field*/, OrmCollection<OrmModel>/*children*/> item : childrenByField.entrySet()) {
                    Field f = item.getKey();
                    OrmCollection<OrmModel> value = item.getValue();
                    if (value != null && !value.isEmpty()) {
                        Class<?> valueClazz = value.get(0).getClass();
                        ModelDao childrenDao = (ModelDao) ProjectHelper.instance().getDao(valueClazz);
                        if (childrenDao != null) {

                            if (OrmObjectItem.class.isAssignableFrom(valueClazz)) {
                                for (OrmModel childOrm : value) {
                                    ((OrmObjectItem) childOrm).setOwner(object);
                                }
                            }

                            if (ObjectItemDao.class.isAssignableFrom(childrenDao.getClass())) {
                                ((ObjectItemDao) childrenDao).deleteByObject(object);
                            }

                            childrenDao.create(value);
                            Method methodSet = DatabaseFieldConfig.findSetMethod(f, getConnectionSource().getDatabaseType(), false);
                            if (methodSet != null) {
                                methodSet.invoke(object, value);
                            }

                        }
                    } else if (value != null) {
                        DatabaseRelation config = f.getAnnotation(DatabaseRelation.class);
                        Object relationDao = config != null ? ProjectHelper.instance().getDao(config.relationClass()) : null;
                        if (relationDao instanceof ObjectItemDao) {
                            ((ObjectItemDao) relationDao).deleteByObject(object);
                        }
                    }
                }
            }

            return updateCount;
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new SQLException(e);
        }
    }

    @Override
    public List<T> bulkUpsert(final List<T> objects) throws Exception {
        // Each object goes through createOrUpdate one at a time, so the observer and the child
        // handling run per object; null or empty input does no work and is returned unchanged.
        if (objects != null && !objects.isEmpty()) {
            for (T object : objects) {
                this.createOrUpdate(object);
            }
        }
        return objects;
    }

    /**
     * Copies without keeping the fields marked standart.
     */
    public T copy(T model) throws Exception {
        return copy(model, false);
    }

    /**
     * Builds a new instance and copies every mapped field through ORMLite's FieldType, then
     * rebuilds the persisted item collections for the copy.
     */
    public T copy(T model, boolean preserveIds) throws Exception {
        T result = createObjectInstance();
        FieldType[] fieldTypes = getTableInfo().getFieldTypes();
        if (fieldTypes != null && fieldTypes.length > 0) {
            for (FieldType fieldType : fieldTypes) {
                // When ids are not preserved, fields whose Property is marked standart are left as
                // createObjectInstance set them; with preserveIds true every mapped field is
                // copied.
                if (!preserveIds) {
                    Property property = fieldType.getField().getAnnotation(Property.class);
                    if (property != null && property.standart()) {
                        continue;
                    }
                }
                Object value = fieldType.extractJavaFieldValue(model);
                fieldType.assignField(getConnectionSource(), result, value, false, null);
            }
        }

        if (collectionItemFieldList != null && !collectionItemFieldList.isEmpty()) {
            for (Field f : collectionItemFieldList) {
                DatabaseRelation config = f.getAnnotation(DatabaseRelation.class);
                if (config != null && config.persist()) {
                    // Collections are rebuilt only for persist relations; other relation fields
                    // stay as the new instance has them.
                    OrmCollection itemIntoList = new OrmCollection<>();
                    Class<? extends OrmObjectItem> itemClass = (Class<? extends OrmObjectItem>) config.relationClass();
                    ObjectItemDao<T, OrmObjectItem> itemDao = (ObjectItemDao<T, OrmObjectItem>) ProjectHelper.instance().getDao(itemClass);
                    if (itemDao != null) {
                        Method relationGetterMethod = DatabaseFieldConfig.findGetMethod(f, getConnectionSource().getDatabaseType(), false);
                        if (relationGetterMethod != null) {
                            OrmCollection<OrmObjectItem> sourceItems = (OrmCollection<OrmObjectItem>) relationGetterMethod.invoke(model);
                            if (sourceItems != null && !sourceItems.isEmpty()) {
                                for (OrmObjectItem sourceItem : sourceItems) {
                                    // ObjectItemDao.copy gives each item the new object as owner,
                                    // so the copies belong to result rather than to model.
                                    itemIntoList.add(itemDao.copy(result, sourceItem));
                                }
                            }
                        }
                    }
                    // The setter runs even when nothing was copied, so result gets an empty
                    // collection when the source had none.
                    Method relationSetterMethod = DatabaseFieldConfig.findSetMethod(f, getConnectionSource().getDatabaseType(), false);
                    if (relationSetterMethod != null) {
                        relationSetterMethod.invoke(result, itemIntoList);
                    }
                }
            }
        }

        return result;
    }
}
