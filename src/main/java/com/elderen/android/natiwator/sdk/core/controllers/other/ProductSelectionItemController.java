/*
 * Provides a CatalogController for ProductSelectionItem that is built without a repository. Its
 * bulk upsert and synchronize entry points throw, and canPerformSync reports false, so this type
 * cannot be pushed to or pulled from the server through this controller.
 */
package com.elderen.android.natiwator.sdk.core.controllers.other;

import com.elderen.android.natiwator.sdk.core.models.other.ProductSelectionItem;
import com.elderen.android.sdk.core.controllers.core.CatalogController;
import com.elderen.android.sdk.core.database.dao.core.CatalogDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

import java.util.List;

import org.joda.time.DateTime;

public class ProductSelectionItemController extends CatalogController<ProductSelectionItem> {

    /**
     * Null is passed for the repository; the overrides below throw rather than reach it.
     */
    public ProductSelectionItemController(ClientHelper clientHelper, Class<ProductSelectionItem> modelClass, CatalogDao<ProductSelectionItem> dao) {
        super(clientHelper, modelClass, dao, null);
    }

    /**
     * Throws a RuntimeException with an unsupported-operation message for any list, including an
     * empty one.
     */
    @Override
    public List<ProductSelectionItem> bulkUpsert(List<ProductSelectionItem> models) throws Exception {
        throw new RuntimeException("Неподдерживаемая операция");
    }

    /**
     * Throws whatever the cutoff time, so no server data is read.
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
