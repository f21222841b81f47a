/*
 * Information register DAO for fiscal operations, which are looked up by the document they are
 * based on; it reports itself as not subordinate and keeps the inherited periodical setting.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmFiscalOperation;
import com.elderen.android.sdk.core.database.dao.core.InformationRegisterDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FiscalOperationDao extends InformationRegisterDao<OrmFiscalOperation> {

    public FiscalOperationDao(Class<OrmFiscalOperation> dataClass) throws SQLException {
        super(dataClass);
    }

    public FiscalOperationDao(ConnectionSource connectionSource, Class<OrmFiscalOperation> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Null documents, or documents without an id, give an empty list. Otherwise rows are matched
     * on the base document id plus the document's simple class name, and a null query result is
     * replaced by an empty list.
     */
    public List<OrmFiscalOperation> getByDocumentBase(OrmDocument documentBase) throws SQLException {
        if (documentBase == null || documentBase.getId() == null) {
            return new ArrayList<>();
        }
        QueryBuilder<OrmFiscalOperation, UUID> qb = queryBuilder();
        qb.where().eq("document_base_id", documentBase.getId()).and()
                .eq("document_base_type", documentBase.getClass().getSimpleName());
        List<OrmFiscalOperation> list = query(qb.prepare());
        return list == null ? new ArrayList<OrmFiscalOperation>() : list;
    }

    @Override
    public boolean isSubordinate() {
        return false;
    }

}
