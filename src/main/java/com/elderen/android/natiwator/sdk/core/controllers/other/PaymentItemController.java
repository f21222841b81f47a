package com.elderen.android.natiwator.sdk.core.controllers.other;

import com.elderen.android.natiwator.sdk.core.models.other.PaymentItem;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Device-only controller for payment items. It has no repository, so nothing of this type is
 * exchanged with the server.
 */
public class PaymentItemController extends ModelController<PaymentItem> {

    public PaymentItemController(ClientHelper clientHelper, Class<PaymentItem> modelClass, ModelDao<PaymentItem> dao) {
        super(clientHelper, modelClass, dao, null);
    }

    @Override
    public List<PaymentItem> bulkUpsert(List<PaymentItem> models) throws Exception {
        throw new RuntimeException("Неподдерживаемая операция");
    }

    @Override
    public int bulkDestroy(List<PaymentItem> models) throws Exception {
        throw new RuntimeException("Неподдерживаемая операция");
    }

    @Override
    public long synchronize(DateTime previousDateTime) throws Exception {
        throw new RuntimeException("Неподдерживаемая операция");
    }

    /**
     * Always false, so sync callers that check this skip this type.
     */
    @Override
    public boolean canPerformSync() {
        return false;
    }
}
