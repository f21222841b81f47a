/*
 * Provides a CatalogController for SlotSelectionItem that works only with the given DAO: no
 * repository is passed, both sync entry points throw, and canPerformSync returns false.
 */
package com.elderen.android.natiwator.sdk.core.controllers.other;

import com.elderen.android.natiwator.sdk.core.models.other.SlotSelectionItem;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

import java.util.List;

import org.joda.time.DateTime;

public class SlotSelectionItemController extends CatalogController<SlotSelectionItem> {
    /**
     * The repository argument of CatalogController is fixed to null.
     */
    public SlotSelectionItemController(ClientHelper clientHelper, Class<SlotSelectionItem> modelClass, CatalogDao<SlotSelectionItem> dao) {
        super(clientHelper, modelClass, dao, null);
    }

    /**
     * Fails with a RuntimeException carrying an unsupported-operation message, whatever list is
     * given.
     */
    @Override
    public List<SlotSelectionItem> bulkUpsert(List<SlotSelectionItem> models) throws Exception {
        throw new RuntimeException("Неподдерживаемая операция");
    }

    /**
     * Fails the same way for any cutoff, so no sync is attempted.
     */
    @Override
    public long synchronize(DateTime previousDateTime) throws Exception {
        throw new RuntimeException("Неподдерживаемая операция");
    }

    @Override
    public boolean canPerformSync() {
        return false;
    }
}
