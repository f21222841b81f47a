/*
 * Reads and copies the lines of a document's table section: lines are found by owner id and owner
 * class name and returned in line order, and copies keep the original line number.
 */
package com.elderen.android.sdk.core.database.dao.core;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmDocumentItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class DocumentItemDao<T extends OrmDocument, K extends OrmDocumentItem> extends ObjectItemDao<T, K> {

    public DocumentItemDao(Class<T> mainClass, Class<K> itemClass)
            throws SQLException {
        super(mainClass, itemClass);
    }

    public DocumentItemDao(
            ConnectionSource connectionSource, Class<T> mainClass, Class<K> itemClass)
            throws SQLException {
        super(connectionSource, mainClass, itemClass);
    }

    /**
     * Выбирает колекцию строк для документа-владельца
     *
     * @param owner документ-владелец
     * @return список элементов табличной части
     * @throws SQLException
     */
    @Override
    public List<K> queryByObject(T owner)
            throws SQLException {
        // A null or unsaved owner yields an empty ArrayList without running a query, so callers
        // can iterate the result without a null check.
        if (owner == null || owner.getId() == null) return new ArrayList<>();

        QueryBuilder<K, UUID> qb = this.queryBuilder();
        qb.orderBy("line_number", true)
                .where()
                .eq("owner_id", owner.getId()).and().eq("owner_type", owner.getClass().getSimpleName());

        List<K> items = this.query(qb.prepare());

        // A null result is turned into an empty list, which keeps the no-null contract of the
        // early return.
        if (items == null) return new ArrayList<>();
        else return items;
    }

    /**
     * Deep copy of object item
     *
     * @param owner destination object
     * @param original   original item
     * @return copied item
     */
    @Override
    public K copy(T owner, K original) throws Exception {
        K newObject = super.copy(owner, original);
        // Keeping the line number preserves the order of copied lines, since queryByObject sorts
        // by it.
        newObject.setLineNumber(original.getLineNumber());
        return newObject;
    }
}
