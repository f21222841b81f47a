/*
 * Provides the DAO for the field rows of a form answer, owned by OrmFormAnswer through
 * DocumentItemDao, with constructors with and without an explicit connection source. Its copy
 * override reads neither the target document nor the source row. It returns a new OrmFieldItem
 * with default values, so the copy holds none of the source row's values.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmFormAnswer;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;

import java.sql.SQLException;

public class FormAnswerFieldItemDao extends DocumentItemDao<OrmFormAnswer, OrmFormAnswer.OrmFieldItem> {

    public FormAnswerFieldItemDao(Class<OrmFormAnswer.OrmFieldItem> dataClass) throws SQLException {
        super(OrmFormAnswer.class, dataClass);
    }

    public FormAnswerFieldItemDao(ConnectionSource connectionSource, Class<OrmFormAnswer.OrmFieldItem> dataClass) throws SQLException {
        super(connectionSource, OrmFormAnswer.class, dataClass);
    }

    @Override
    public OrmFormAnswer.OrmFieldItem copy(final OrmFormAnswer document, final OrmFormAnswer.OrmFieldItem source) {
        return new OrmFormAnswer.OrmFieldItem();
    }
}
