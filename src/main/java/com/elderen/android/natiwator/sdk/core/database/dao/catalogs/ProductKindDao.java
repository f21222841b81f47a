/*
 * Data-access object for product kinds with no queries of its own. Its two constructors only hand
 * the data class, and optionally a connection source, to CatalogDao, from which all its behaviour
 * comes.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductKind;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;

import java.sql.SQLException;

public class ProductKindDao extends CatalogDao<OrmProductKind> {
    // region Constructors
    public ProductKindDao(Class<OrmProductKind> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductKindDao(ConnectionSource connectionSource, Class<OrmProductKind> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
    // endregion
}
