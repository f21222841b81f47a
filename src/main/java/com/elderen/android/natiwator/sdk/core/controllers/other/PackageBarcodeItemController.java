package com.elderen.android.natiwator.sdk.core.controllers.other;

import com.elderen.android.natiwator.sdk.core.models.other.PackageBarcodeItem;
import com.elderen.android.sdk.core.controllers.core.ModelController;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Device-only controller for package barcode items. It has no repository, so nothing of this type is
 * exchanged with the server.
 */
public class PackageBarcodeItemController extends ModelController<PackageBarcodeItem> {

    public PackageBarcodeItemController(ClientHelper clientHelper, Class<PackageBarcodeItem> modelClass, ModelDao<PackageBarcodeItem> dao) {
        super(clientHelper, modelClass, dao, null);
    }

    @Override
    public List<PackageBarcodeItem> bulkUpsert(List<PackageBarcodeItem> models) throws Exception {
        throw new RuntimeException("Неподдерживаемая операция");
    }

    @Override
    public int bulkDestroy(List<PackageBarcodeItem> models) throws Exception {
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
