package com.elderen.android.sdk.core.database.dao.core;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.sdk.core.models.core.OrmCatalog;

import java.sql.SQLException;
import java.util.UUID;

public abstract class CatalogDao<T extends OrmCatalog> extends ObjectDao<T> {

    public CatalogDao(Class<T> dataClass) throws SQLException {
        super(dataClass);
    }

    public CatalogDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Создание нового элемента справочника
     *
     * @return созданный элемент
     * @throws SQLException Ошибка при сохранении в базу
     */
    @Override
    public T newElement() throws SQLException {
        // Marks the new object as an ordinary element. newGroup marks it as a group instead.
        T element = super.newElement();
        element.setElementType(OrmCatalog.ElementType.ELEMENT);
        return element;
    }

    /**
     * Создание нового объекта в режиме "Группа"
     *
     * @return - созданный объект
     * @throws SQLException Ошибка при сохранении в базу
     */
    public T newGroup() throws SQLException {
        // Calls super.newElement directly, so the ELEMENT type set by this class's override is
        // never applied here.
        T element = super.newElement();
        element.setElementType(OrmCatalog.ElementType.GROUP);
        return element;
    }

    /**
     * Копирование существующего элемента справочника
     *
     * @param originObject Объект-оригинал
     * @return Объект-копия
     */
    @Override
    public T copy(T originObject) throws Exception {
        // The base copy is extended with element type and name, so a copied group stays a group.
        T newObject = super.copy(originObject);
        newObject.setElementType(originObject.getElementType());
        newObject.setName(originObject.getName());
        return newObject;
    }

    /**
     * Запрос неудаленных элементов справочника,
     * упорядоченных по наименованию
     *
     * @return построитель запросов
     * @throws SQLException
     */
    public QueryBuilder<T, UUID> defaultBuilder()
            throws SQLException {
        QueryBuilder<T, UUID> qb = queryBuilder();

        // Groups and deleted entries are excluded. Sorting uses search_name, not name.
        qb
                .where()
                .eq("deleted", false)
                .and()
                .eq("element_type", OrmCatalog.ElementType.ELEMENT);

        qb.orderByRaw("search_name ASC");
        return qb;
    }

    /**
     * Ищет объект справочника по номеру объекта
     *
     * @param number номер объекта
     * @return Найденный объект или null
     * @throws SQLException
     */
    public T queryBySeqNumber(String number) throws SQLException {
        // Returns the first row with this sequence_number, or null. No ordering is set, so with
        // duplicates the row returned is not fixed.
        QueryBuilder<T, UUID> qb = this.queryBuilder();
        qb.where().eq("sequence_number", number);
        PreparedQuery<T> query = qb.prepare();
        return this.queryForFirst(query);
    }
}
