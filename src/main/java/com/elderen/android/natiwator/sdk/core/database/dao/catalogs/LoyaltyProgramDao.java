/*
 * Handles loyalty program rows through the inherited CatalogDao operations. Its only additions are
 * two constructors that pass the entity class, with or without a ConnectionSource.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyProgram;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;

import java.sql.SQLException;

public class LoyaltyProgramDao extends CatalogDao<OrmLoyaltyProgram> {

    public LoyaltyProgramDao(Class<OrmLoyaltyProgram> dataClass) throws SQLException {
        super(dataClass);
    }

    public LoyaltyProgramDao(ConnectionSource connectionSource, Class<OrmLoyaltyProgram> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

}
