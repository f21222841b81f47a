/*
 * Gives OrmAddressItem a DAO that adds nothing to ModelDao: each constructor passes its arguments
 * straight to the matching parent constructor, one with a ConnectionSource and one without.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.other.OrmAddressItem;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;

import java.sql.SQLException;

public class AddressItemDao extends ModelDao<OrmAddressItem> {
    public AddressItemDao(Class<OrmAddressItem> dataClass) throws SQLException {
        super(dataClass);
    }

    public AddressItemDao(ConnectionSource connectionSource, Class<OrmAddressItem> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
