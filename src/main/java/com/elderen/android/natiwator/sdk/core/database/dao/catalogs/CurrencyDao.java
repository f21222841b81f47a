/*
 * Handles currency rows through the inherited CatalogDao operations and exposes three public
 * string constants holding currency codes. It adds no queries of its own.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCurrency;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;

import java.sql.SQLException;

public class CurrencyDao extends CatalogDao<OrmCurrency> {

    /**
     * These are compile-time constants that Java inlines into callers, so changing a value means
     * recompiling the classes that use it.
     */
    public static final String PREDEFINED_RUB = "RUB";
    public static final String PREDEFINED_USD = "USD";
    public static final String PREDEFINED_EUR = "EUR";

    public CurrencyDao(Class<OrmCurrency> dataClass) throws SQLException {
        super(dataClass);
    }

    public CurrencyDao(ConnectionSource connectionSource, Class<OrmCurrency> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

}
