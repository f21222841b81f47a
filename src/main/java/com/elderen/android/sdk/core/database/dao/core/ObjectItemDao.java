/*
 * Base DAO for item rows that belong to an OrmObject owner. Items are found by two columns,
 * owner_id and owner_type, where owner_type holds the owner's simple class name, and
 * deleteByObject uses the same key to drop an owner's items. ObjectDao calls deleteByObject before
 * it saves new items and copy when it clones an owner. Copying skips the fields marked standart.
 */
package com.elderen.android.sdk.core.database.dao.core;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.models.core.OrmObject;
import com.elderen.android.sdk.core.models.core.OrmObjectItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("unchecked")
public abstract class ObjectItemDao<T extends OrmObject, K extends OrmObjectItem> extends ModelDao<K> {

    /**
     * Owner class passed in by the subclass; it is only stored here and handed out by
     * getParentDataClass.
     */
    private Class<T> parentDataClass;

    public ObjectItemDao(final Class<T> parentDataClass, final Class<K> dataClass) throws SQLException {
        super(dataClass);
        this.parentDataClass = parentDataClass;
    }

    public ObjectItemDao(ConnectionSource connectionSource, final Class<T> parentDataClass, final Class<K> dataClass) throws SQLException {
        super(connectionSource, dataClass);
        this.parentDataClass = parentDataClass;
    }

    public Class<T> getParentDataClass() {
        return parentDataClass;
    }

    /**
     * An owner that is null or has no id yet returns an empty list without running a query, and a
     * null query result is also turned into an empty list.
     */
    public List<K> queryByObject(T object) throws SQLException {
        if (object == null || object.getId() == null) return new ArrayList<>();
        QueryBuilder<K, UUID> queryBuilder = this.queryBuilder();
        queryBuilder.where().eq("owner_id", object.getId())
                .and()
                .eq("owner_type", object.getClass().getSimpleName());
        PreparedQuery<K> preparedQuery = queryBuilder.prepare();
        List<K> list = this.query(preparedQuery);
        return list == null ? new ArrayList<K>() : list;
    }

    /**
     * Returns how many rows were deleted, and 0 without touching the database when the owner is
     * null or has no id.
     */
    public int deleteByObject(T object) throws SQLException {
        if (object == null || object.getId() == null) return 0;
        DeleteBuilder<K, UUID> deleteBuilder = this.deleteBuilder();
        deleteBuilder.where().eq("owner_id", object.getId())
                .and()
                .eq("owner_type", object.getClass().getSimpleName());
        return this.delete(deleteBuilder.prepare());
    }

    /**
     * Creates a new item and sets its owner first, then copies every field not marked standart
     * from model, so whether the owner columns end up from owner or from model depends on how
     * those fields are marked.
     */
    public K copy(T owner, K model) throws Exception {

        K result = createObjectInstance();
        result.setOwner(owner);
        FieldType[] fieldTypes = getTableInfo().getFieldTypes();
        if (fieldTypes != null && fieldTypes.length > 0) {
            for (FieldType fieldType : fieldTypes) {
                Property property = fieldType.getField().getAnnotation(Property.class);
                if (property != null && property.standart()) {
                    continue;
                }
                Object value = fieldType.extractJavaFieldValue(model);
                fieldType.assignField(getConnectionSource(), result, value, false, null);
            }
        }

        return result;

    }
}
