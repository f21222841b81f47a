/*
 * Loads information register records by replacement: for each incoming record the stored rows with
 * the same dimension values are deleted, and then the whole list is inserted with one create call.
 */
package com.elderen.android.sdk.core.database.dao.core;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.models.core.OrmInformationRegister;
import com.elderen.android.sdk.core.models.core.OrmModel;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class InformationRegisterDao<T extends OrmInformationRegister> extends RegisterDao<T> {

    public InformationRegisterDao(Class<T> dataClass)
            throws SQLException {
        super(dataClass);
    }

    public InformationRegisterDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Загрузка записей регистра сведений.
     * Перед загрузкой записи существующие в базе удаляются
     *
     * @param objects Список объектов регистра
     * @return список добавленных объектов
     * @throws Exception
     */
    @Override
    public List<T> bulkUpsert(List<T> objects) throws Exception {
        // A null or empty list skips the database and is returned unchanged.
        if (objects != null && !objects.isEmpty()) {
            //  Получаем список полей измерений
            List<FieldType> dimensions = new ArrayList<>();

            for (FieldType fieldType : this.getTableInfo().getFieldTypes()) {
                Property annotation = fieldType.getField().getAnnotation(Property.class);
                // Only non-standard fields marked dimension form the match key; resources and
                // other fields do not affect which rows are deleted.
                if (annotation == null || annotation.standart())
                    continue;

                if (annotation.dimension())
                    dimensions.add(fieldType);
            }

            //  Удаляем строки внутри базы
            for (T object : objects) {
                // Each record gets its own delete builder and where clause, so n records cause n
                // deletes before the insert.
                DeleteBuilder<T, UUID> deleteBuilder = this.deleteBuilder();

                Where<T, UUID> where = deleteBuilder.where();
                for (FieldType field : dimensions) {
                    Object value = field.extractJavaFieldValue(object);
                    // A null dimension is matched with IS NULL, because equality with null matches
                    // no rows; a reference field is compared by a UUID parsed from its toString,
                    // which must therefore give an id string.
                    if (value == null)
                        where.isNull(field.getColumnName());
                    else if (OrmModel.class.isAssignableFrom(field.getType())) {
                        // Для ссылочных полей сравнивается идентификатор
                        where.eq(
                                field.getColumnName(),
                                UUID.fromString(value.toString())
                        );
                    } else
                        where.eq(
                                field.getColumnName(),
                                new SelectArg(value));

                    // The and joins fields but is not added after the last one, so three
                    // dimensions give a = x and b = y and c = z.
                    if (dimensions.indexOf(field) < dimensions.size() - 1)
                        where.and();
                }

                deleteBuilder.delete();
            }

            // All inserts come after all deletes, so several records in one list that share
            // dimension values are all kept.
            this.create(objects);
        }

        return objects;
    }
}
