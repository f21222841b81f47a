/*
 * Acts as the cash-order document controller but turns off server sync and local posting. Bulk
 * upsert and synchronization throw, sync is reported as impossible, and posting and processing
 * hand the document back untouched.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterCashOrder;
import com.elderen.android.sdk.core.controllers.core.DocumentController;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.network.repositories.DocumentRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

import java.util.List;

import org.joda.time.DateTime;

public class CashRegisterCashOrderController extends DocumentController<OrmCashRegisterCashOrder> {
    public CashRegisterCashOrderController(
        ClientHelper pClientHelper,
        Class<OrmCashRegisterCashOrder> pEntityClass,
        DocumentDao<OrmCashRegisterCashOrder> pDao,
        DocumentRepository<OrmCashRegisterCashOrder> pRepository
    ) {
        super(pClientHelper, pEntityClass, pDao, pRepository);
    }

    /**
     * Any call fails with an unchecked RuntimeException, so callers must not send cash orders
     * through bulk upsert.
     */
    @Override
    public List<OrmCashRegisterCashOrder> bulkUpsert(List<OrmCashRegisterCashOrder> list) throws Exception {
        throw new RuntimeException("Неподдерживаемая операция");
    }

    @Override
    public long synchronize(DateTime pDateTime) throws Exception {
        throw new RuntimeException("Неподдерживаемая операция");
    }

    /**
     * Returning false tells callers that sync is unavailable. This matches synchronize, which
     * throws if it is called anyway.
     */
    @Override
    public boolean canPerformSync() {
        return false;
    }

    /**
     * No DAO write happens here; the same instance comes back whatever the post mode is.
     */
    @Override
    public OrmCashRegisterCashOrder makePosted(OrmCashRegisterCashOrder pDocment, DocumentDao.PostMode postMode) throws Exception {
        return pDocment;
    }

    @Override
    public OrmCashRegisterCashOrder process(OrmCashRegisterCashOrder pDocument) {
        return pDocument;
    }
}
