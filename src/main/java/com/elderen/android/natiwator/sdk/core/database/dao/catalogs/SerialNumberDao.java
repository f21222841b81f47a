/*
 * Builds queries over the serial-number catalog in two ways: a query builder listing a product's
 * serial numbers, and a direct fetch by exact serial string. Both skip deleted rows, keep only
 * rows whose element_type is ELEMENT, and sort by search_name ascending.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProduct;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmSerialNumber;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Serial number catalog data accessor
 */
public class SerialNumberDao extends CatalogDao<OrmSerialNumber> {

    public SerialNumberDao(Class<OrmSerialNumber> clazz) throws SQLException {
        super(clazz);
    }

    public SerialNumberDao(ConnectionSource connectionSource, Class<OrmSerialNumber> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * The builder is returned without being run, so callers can add limits or run it themselves.
     * owner_type is matched against the product class's simple name, so rows with the same
     * owner_id but a different owner type are left out.
     */
    public QueryBuilder<OrmSerialNumber, UUID> builderForProduct(OrmProduct product) throws SQLException {
        QueryBuilder<OrmSerialNumber, UUID> queryBuilder = queryBuilder();
        Where<OrmSerialNumber, UUID> where = queryBuilder.where();
        where.and(
                where.eq("deleted", false),
                where.eq("element_type", OrmCatalog.ElementType.ELEMENT),
                where.eq("owner_type", OrmProduct.class.getSimpleName()),
                where.eq("owner_id", OrmHelper.extractId(product))
        );

        queryBuilder.orderBy("search_name", true);
        return queryBuilder;
    }

    public List<OrmSerialNumber> fetchBySerialNumber(String serialNumber) throws SQLException {
        // A null or empty serial returns a new empty list and never queries the database.
        if (serialNumber == null || serialNumber.isEmpty()) return new ArrayList<>();

        QueryBuilder<OrmSerialNumber, UUID> queryBuilder = queryBuilder();
        Where<OrmSerialNumber, UUID> where = queryBuilder.where();
        where.and(
                where.eq("deleted", false),
                where.eq("element_type", OrmCatalog.ElementType.ELEMENT),
                where.eq("serial_number", serialNumber)
        );

        queryBuilder.orderBy("search_name", true);
        return queryBuilder.query();
    }
}
