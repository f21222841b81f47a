/*
 * Data-access object for product unit package sets with no queries of its own. Both constructors
 * only pass the data class, and optionally a connection source, up to CatalogDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductUnitPackageSet;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;

import java.sql.SQLException;

public class ProductUnitPackageSetDao extends CatalogDao<OrmProductUnitPackageSet> {
    // region Constructors
    public ProductUnitPackageSetDao(Class<OrmProductUnitPackageSet> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductUnitPackageSetDao(ConnectionSource connectionSource, Class<OrmProductUnitPackageSet> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
    // endregion
}
