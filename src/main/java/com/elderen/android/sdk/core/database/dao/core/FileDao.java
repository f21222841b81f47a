/*
 * Catalog DAO for OrmFile that adds nothing to CatalogDao beyond its two constructors and three
 * public string constants, Files, News and ProductImages, for callers to use.
 */
package com.elderen.android.sdk.core.database.dao.core;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.sdk.core.models.core.OrmFile;

import java.sql.SQLException;

public class FileDao extends CatalogDao<OrmFile> {
    public static final String PREDEFINED_FILES = "Files";
    public static final String PREDEFINED_NEWS = "News";
    public static final String PREDEFINED_PRODUCT_IMAGES = "ProductImages";

    public FileDao(Class<OrmFile> dataClass)
            throws SQLException {
        super(dataClass);
    }

    public FileDao(ConnectionSource connectionSource, Class<OrmFile> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }
}
