/*
 * Handles contact kind rows through the inherited CatalogDao operations. It adds public string
 * constants that each repeat their own identifier in CamelCase.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.catalogs;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmContactKind;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;

import java.sql.SQLException;

public class ContactKindDao extends CatalogDao<OrmContactKind> {

    /**
     * These are compile-time constants, so Java copies their values into calling classes. Changing
     * a value needs those callers to be recompiled as well.
     */
    public static final String PREDEFINED_ADDRESS = "Address";
    public static final String PREDEFINED_FULL_NAME = "FullName";
    public static final String PREDEFINED_PHONE = "Phone";
    public static final String PREDEFINED_EMAIL = "Email";
    public static final String PREDEFINED_WEB = "Web";
    public static final String PREDEFINED_OTHER = "Other";

    public ContactKindDao(Class<OrmContactKind> dataClass) throws SQLException {
        super(dataClass);
    }

    public ContactKindDao(ConnectionSource connectionSource, Class<OrmContactKind> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

}
