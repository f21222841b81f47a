/*
 * Typed DAO for OrmAccount records; it adds no behaviour of its own and passes the connection
 * source and model class straight to CatalogDao.
 */
package com.elderen.android.sdk.core.database.dao.platform;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.models.platform.OrmAccount;

import java.sql.SQLException;

public class AccountDao extends CatalogDao<OrmAccount> {
	public AccountDao(ConnectionSource connectionSource,
										Class<OrmAccount> dataClass)
		throws SQLException {
		super(connectionSource, dataClass);
	}
}
