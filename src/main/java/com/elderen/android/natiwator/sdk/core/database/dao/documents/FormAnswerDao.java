/*
 * Provides the DAO for form answer documents on top of DocumentDao. Its posting hook is overridden
 * with an empty body, so posting a form answer adds no register records here. One constructor
 * takes only the data class; the other also takes an explicit ORMLite connection source.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmFormAnswer;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;

import java.sql.SQLException;

public class FormAnswerDao extends DocumentDao<OrmFormAnswer> {

    public FormAnswerDao(Class<OrmFormAnswer> dataClass) throws SQLException {
        super(dataClass);
    }

    public FormAnswerDao(ConnectionSource connectionSource, Class<OrmFormAnswer> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public void handleMakePost(DocumentDao.PostContext<OrmFormAnswer> ctx) throws SQLException {
    }
}
