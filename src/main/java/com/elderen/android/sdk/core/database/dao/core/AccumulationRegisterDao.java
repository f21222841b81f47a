/*
 * Builds balance queries for accumulation register tables: balanceBuilder sorts the table's fields
 * by their Property annotation, then turns dimensions into grouped columns and resources into
 * summed columns over rows up to a date.
 */
package com.elderen.android.sdk.core.database.dao.core;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.sdk.core.database.annotations.Property;
import com.elderen.android.sdk.core.models.core.OrmAccumulationRegister;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTime;

public abstract class AccumulationRegisterDao<T extends OrmAccumulationRegister> extends RegisterDao<T> {
    /**
     * Регистр остатков подчинен регистратору
     */
    @Override
    public final boolean isSubordinate() {
        return true;
    }

    /**
     * Регистр остатков не содержит периодической составляющей
     */
    @Override
    public boolean isPeriodical() {
        return false;
    }

    public AccumulationRegisterDao(Class<T> dataClass)
            throws SQLException {
        super(dataClass);
    }

    public AccumulationRegisterDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Запрос на получение остатков по периоду
     *
     * @param period дата фильтрации
     * @return построитель запроса
     * @throws SQLException ошибка доступа к базе данных
     */
    public QueryBuilder<T, UUID> balanceBuilder(DateTime period) throws SQLException {
        QueryBuilder<T, UUID> qb = queryBuilder();
        // Rows dated exactly at the given period are included, since le means less than or equal.
        qb.where().le("period", period);

        List<FieldType> dimensions = new ArrayList<>();
        List<FieldType> resources = new ArrayList<>();

        for (FieldType fieldType : this.getTableInfo().getFieldTypes()) {
            Property annotation = fieldType.getField().getAnnotation(Property.class);
            // Fields without Property, and standard fields, take no part in grouping or summing; a
            // field marked both dimension and resource counts only as a dimension.
            if (annotation == null || annotation.standart())
                continue;

            if (annotation.dimension())
                dimensions.add(fieldType);
            else if (annotation.resource())
                resources.add(fieldType);
        }

        if (!dimensions.isEmpty())
            for (FieldType fieldType : dimensions) {
                // For dimensions warehouse and product and resource quantity, the query becomes
                // roughly select warehouse, product, total(quantity) as quantity where period <=
                // date group by warehouse, product.
                qb.selectColumns(fieldType.getColumnName());
                qb.groupBy(fieldType.getColumnName());
            }

        if (!resources.isEmpty())
            for (FieldType fieldType : resources)
                qb.selectRaw(String.format(Locale.getDefault(), "total(%s) as %s", fieldType.getColumnName(), fieldType.getColumnName()));

        return qb;
    }

}
