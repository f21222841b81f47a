/*
 * Periodic information register DAO for the delivery states of documents. fetchState finds the
 * newest delivery state row stored for a document, optionally before a cutoff. fetchStatus turns
 * that row into a status and falls back to a default.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.registers;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmDeliveryStatus;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmDeliveryState;
import com.elderen.android.sdk.core.database.dao.core.InformationRegisterDao;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

import java.sql.SQLException;
import java.util.UUID;

import org.joda.time.DateTime;

public class DeliveryStateDao extends InformationRegisterDao<OrmDeliveryState> {

    public DeliveryStateDao(Class<OrmDeliveryState> dataClass) throws SQLException {
        super(dataClass);
    }

    public DeliveryStateDao(ConnectionSource connectionSource, Class<OrmDeliveryState> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    /**
     * Returns null for a null or unsaved document without querying; saved documents are matched on
     * their simple class name and extracted id.
     */
    public <T extends OrmDocument> OrmDeliveryState fetchState(DateTime period, T document) throws SQLException {
        if (document == null || document.isNew()) {
            return null;
        }
        QueryBuilder<OrmDeliveryState, UUID> qb = queryBuilder();
        Where<OrmDeliveryState, UUID> where = qb.where();
        // The lt condition keeps only rows older than the cutoff; the trailing and() joins it to
        // the document conditions below.
        if (period != null) {
            where.lt("period", period).and();
        }
        where.eq("document_type", document.getClass().getSimpleName()).and()
                .eq("document_id", OrmHelper.extractId(document));
        // Sorting by period in descending order lets queryForFirst pick the latest state, and it
        // yields null when the document has none.
        qb.orderBy("period", false);
        return qb.queryForFirst();
    }

    /**
     * defaultStatus is used when no state row exists or its status is null, but a null or unsaved
     * document still gives null.
     */
    public <T extends OrmDocument> OrmDeliveryStatus fetchStatus(DateTime period, T document, OrmDeliveryStatus defaultStatus) throws SQLException {
        if (document == null || document.isNew()) {
            return null;
        }
        OrmDeliveryStatus status = null;
        OrmDeliveryState state = fetchState(period, document);
        if (state != null) {
            status = state.getStatus();
        }
        return status == null ? defaultStatus : status;
    }

    @Override
    public boolean isPeriodical() {
        return true;
    }

    @Override
    public boolean isSubordinate() {
        return false;
    }

}
