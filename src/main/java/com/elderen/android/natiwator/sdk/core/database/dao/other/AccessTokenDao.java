/*
 * Reads and deletes stored access tokens with ORMLite query and delete builders. The newest token
 * is found by sorting the "created" column descending and taking the first row. Lookups and
 * deletes can be limited to one user by matching the "user" column.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.other.OrmAccessToken;
import com.elderen.android.natiwator.sdk.core.models.other.OrmUser;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;

import java.sql.SQLException;
import java.util.UUID;

public class AccessTokenDao extends ModelDao<OrmAccessToken> {
    public AccessTokenDao(Class<OrmAccessToken> dataClass) throws SQLException {
        super(dataClass);
    }

    public AccessTokenDao(ConnectionSource connectionSource, Class<OrmAccessToken> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public OrmAccessToken fetchAccessToken() throws SQLException {
        QueryBuilder<OrmAccessToken, UUID> builder = queryBuilder();
        // Passing false sorts descending, so queryForFirst returns the most recently created
        // token, or null when the table is empty.
        builder.orderBy("created", false);

        return builder.queryForFirst();
    }

    public OrmAccessToken fetchAccessToken(OrmUser user) throws SQLException {
        // A null user gives null rather than falling back to the newest token of any user.
        if (user == null)
            return null;

        QueryBuilder<OrmAccessToken, UUID> builder = queryBuilder();
        builder.orderBy("created", false);
        builder.where().eq("user", user);

        return builder.queryForFirst();
    }

    public int clearUserAccessTokens(OrmUser user) throws SQLException {
        DeleteBuilder<OrmAccessToken, UUID> builder = deleteBuilder();
        // With a null user no where clause is added, so every token in the table is deleted; the
        // result is the deleted row count.
        if (user != null)
            builder.where().eq("user", user);

        return builder.delete();
    }
}
