/*
 * Handles locale rows through the inherited CatalogDao operations. It exposes one public string
 * constant and adds no queries.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLocale;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;

import java.sql.SQLException;

public class LocaleDao extends CatalogDao<OrmLocale> {

    public static final String PREDEFINED_RUSSIAN = "Russian";

    public LocaleDao(Class<OrmLocale> dataClass) throws SQLException {
        super(dataClass);
    }

    public LocaleDao(ConnectionSource connectionSource, Class<OrmLocale> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

}
