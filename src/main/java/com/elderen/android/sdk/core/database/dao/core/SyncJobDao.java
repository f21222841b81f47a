/*
 * DAO for sync job rows, kept as a register that is neither periodical nor subordinate. It can
 * count the jobs that point at a given model, matched by item id and the model's simple class
 * name.
 */
package com.elderen.android.sdk.core.database.dao.core;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.models.core.OrmSyncJob;

import java.sql.SQLException;
import java.util.UUID;

public class SyncJobDao extends InformationRegisterDao<OrmSyncJob> {

    public SyncJobDao(final Class<OrmSyncJob> dataClass) throws SQLException {
        super(dataClass);
    }

    public SyncJobDao(ConnectionSource connectionSource, final Class<OrmSyncJob> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public boolean isPeriodical() {
        return false;
    }

    /**
     * Returning false makes queryByOwner, countByOwner and getOwners refuse to run for this DAO.
     */
    @Override
    public boolean isSubordinate() {
        return false;
    }

    /**
     * Returns 0 without a query for a null or unsaved item; otherwise counts the rows where
     * item_id and item_type match.
     */
    public long countByItem(OrmModel item) throws SQLException {
        if (item == null || item.getId() == null) return 0L;
        QueryBuilder<OrmSyncJob, UUID> queryBuilder = this.queryBuilder();
        queryBuilder.where().eq("item_id", item.getId())
                .and()
                .eq("item_type", item.getClass().getSimpleName());
        return queryBuilder.countOf();
    }
}
