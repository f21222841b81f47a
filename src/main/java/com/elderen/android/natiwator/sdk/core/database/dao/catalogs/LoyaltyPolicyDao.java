/*
 * Adds one existence check to the inherited CatalogDao operations: whether any loyalty policy row
 * is an element rather than another catalog element type.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmLoyaltyPolicy;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;

import java.sql.SQLException;
import java.util.UUID;

public class LoyaltyPolicyDao extends CatalogDao<OrmLoyaltyPolicy> {

    public LoyaltyPolicyDao(Class<OrmLoyaltyPolicy> dataClass) throws SQLException {
        super(dataClass);
    }

    public LoyaltyPolicyDao(ConnectionSource connectionSource, Class<OrmLoyaltyPolicy> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Counts only rows whose element_type is ELEMENT, so rows of other element types alone give
     * false. All matching rows are loaded before the emptiness test.
     */
    public boolean hasLoyaltyPolicies() throws SQLException {
        QueryBuilder<OrmLoyaltyPolicy, UUID> queryBuilder = queryBuilder();
        queryBuilder.where().eq("element_type", OrmCatalog.ElementType.ELEMENT);
        return !queryBuilder.query().isEmpty();
    }

}
