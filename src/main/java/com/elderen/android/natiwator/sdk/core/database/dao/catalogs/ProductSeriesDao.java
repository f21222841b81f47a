/*
 * Data-access object for product series with no queries of its own. Both constructors only pass
 * the data class, and optionally a connection source, up to CatalogDao.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmProductSeries;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;

import java.sql.SQLException;

public class ProductSeriesDao extends CatalogDao<OrmProductSeries> {
    // region Constructors
    public ProductSeriesDao(Class<OrmProductSeries> dataClass) throws SQLException {
        super(dataClass);
    }

    public ProductSeriesDao(ConnectionSource connectionSource, Class<OrmProductSeries> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
    // endregion
}
