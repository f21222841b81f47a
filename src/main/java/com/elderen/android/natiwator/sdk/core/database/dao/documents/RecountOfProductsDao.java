/*
 * Data access for recount documents, built on DocumentDao through two constructors that differ
 * only in whether an ORMLite connection source is supplied. Posting goes from handleMakePost to a
 * private prepareRegisterRecords step that receives the same PostContext the other document DAOs
 * fill with register records.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmRecountOfProducts;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;

import java.sql.SQLException;

public class RecountOfProductsDao extends DocumentDao<OrmRecountOfProducts> {
    public RecountOfProductsDao(
            Class<OrmRecountOfProducts> aDataClass) throws SQLException {
        super(aDataClass);
    }

    public RecountOfProductsDao(ConnectionSource aConnectionSource, Class<OrmRecountOfProducts> aDataClass) throws SQLException {
        super(aConnectionSource, aDataClass);
    }

    @Override
    public void handleMakePost(PostContext<OrmRecountOfProducts> aPostContext) throws SQLException {
        prepareRegisterRecords(aPostContext);
    }

    private void prepareRegisterRecords(PostContext<OrmRecountOfProducts> aPostContext) throws SQLException {
    }
}
