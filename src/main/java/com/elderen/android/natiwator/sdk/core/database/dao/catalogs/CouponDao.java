/*
 * Handles coupon rows through the inherited CatalogDao operations. Its only additions are two
 * constructors that pass the entity class, with or without a ConnectionSource.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmCoupon;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;

import java.sql.SQLException;

public class CouponDao extends CatalogDao<OrmCoupon> {

    public CouponDao(Class<OrmCoupon> dataClass) throws SQLException {
        super(dataClass);
    }

    public CouponDao(ConnectionSource connectionSource, Class<OrmCoupon> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

}
