/*
 * Resolves the employee tied to the current session. It gets the access token DAO from
 * ProjectHelper, reads the stored token and follows token, then user, then principal. An employee
 * is returned only when the user's principal type string is "OrmEmployee".
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.database.dao.other.AccessTokenDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.other.OrmAccessToken;
import com.elderen.android.natiwator.sdk.core.models.other.OrmUser;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.shared.context.ProjectHelper;

import java.sql.SQLException;
import java.util.Objects;

public class EmployeeDao extends CatalogDao<OrmEmployee> {

    public EmployeeDao(Class<OrmEmployee> dataClass) throws SQLException {
        super(dataClass);
    }

    public EmployeeDao(ConnectionSource connectionSource, Class<OrmEmployee> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Returns null in three cases: there is no access token, the token has no user, or the
     * principal type differs. Objects.equals handles a null principal type without throwing, and
     * the cast runs only after the type string matches.
     */
    public OrmEmployee fetchEmployee() throws SQLException {
        AccessTokenDao accessTokenDao = ProjectHelper.instance().getDao(OrmAccessToken.class);
        OrmAccessToken accessToken = accessTokenDao.fetchAccessToken();
        if (accessToken != null) {
            OrmUser user = accessToken.getUser();
            if (user != null && Objects.equals(user.getPrincipalType(), "OrmEmployee"))
                return (OrmEmployee) user.getPrincipal();
        }
        return null;
    }

}
