/*
 * Model DAO for OrmUser that, besides the inherited storage, resolves the current user through the
 * stored access token: fetchUser asks the project-wide DAO registry for the access token DAO and
 * reads the user from the token that DAO returns.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.other;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.other.OrmAccessToken;
import com.elderen.android.natiwator.sdk.core.models.other.OrmUser;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.sql.SQLException;

public class UserDao extends ModelDao<OrmUser> {

    public UserDao(Class<OrmUser> dataClass) throws SQLException {
        super(dataClass);
    }

    public UserDao(ConnectionSource connectionSource, Class<OrmUser> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Returns null when no access token is stored; otherwise returns the user the token refers to.
     */
    public OrmUser fetchUser() throws SQLException {
        // This assumes the project maps OrmAccessToken to an AccessTokenDao. Any other DAO
        // type fails here with a ClassCastException.
        AccessTokenDao accessTokenDao = ProjectHelper.instance().getDao(OrmAccessToken.class);
        OrmAccessToken accessToken = accessTokenDao.fetchAccessToken();
        if (accessToken != null) {
            return accessToken.getUser();
        }
        return null;
    }

}
