/*
 * Binds the product lines of a check to a document-item accessor. Both constructors fix the owning
 * document as the check model and hand the line class, with or without a connection source, to the
 * base class.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class CheckProductItemDao extends DocumentItemDao<OrmCheck, OrmCheck.OrmProductItem> {

    public CheckProductItemDao(Class<OrmCheck.OrmProductItem> clazz) throws SQLException {
        super(OrmCheck.class, clazz);
    }

    public CheckProductItemDao(ConnectionSource connectionSource, Class<OrmCheck.OrmProductItem> dataClass) throws SQLException {
        super(connectionSource, OrmCheck.class, dataClass);
    }
}
