/*
 * Ties the document item controller to sales reports and their package barcode rows through its
 * generic types; it overrides nothing, so every operation is inherited from
 * DocumentItemController.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.sdk.core.controllers.core.DocumentItemController;
import com.elderen.android.sdk.core.database.dao.core.DocumentItemDao;
import com.elderen.android.sdk.shared.context.ClientHelper;

public class SalesReportPackageBarcodeItemController extends DocumentItemController<OrmSalesReport, OrmSalesReport.OrmPackageBarcodeItem> {

    /**
     * Supplies the superclass with the client helper, both model classes and a DAO typed for
     * OrmSalesReport and OrmPackageBarcodeItem, changing none of them.
     */
    public SalesReportPackageBarcodeItemController(ClientHelper clientHelper,
                                               Class<OrmSalesReport> aClass,
                                               Class<OrmSalesReport.OrmPackageBarcodeItem> aItemClass,
                                               DocumentItemDao<OrmSalesReport, OrmSalesReport.OrmPackageBarcodeItem> dao) {
        super(clientHelper, aClass, aItemClass, dao);
    }

}
