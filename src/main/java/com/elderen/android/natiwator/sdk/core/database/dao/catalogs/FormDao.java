/*
 * Handles form rows through the inherited CatalogDao operations. It adds only two constructors,
 * which pass the entity class with or without a ConnectionSource.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmForm;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;

import java.sql.SQLException;

public class FormDao extends CatalogDao<OrmForm> {

    public FormDao(Class<OrmForm> dataClass) throws SQLException {
        super(dataClass);
    }

    public FormDao(ConnectionSource connectionSource, Class<OrmForm> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

}
