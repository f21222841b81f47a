/*
 * Controls sales report documents. Posting is delegated to the cash register shift controller's
 * closing operation. Synchronization builds a filter limited to the current employee's cash
 * register and the last 90 days, with six item collections embedded. Both overrides fetch shared
 * services from the ProjectHelper singleton, so that registry must already hold the shift
 * controller and the employee DAO before either method runs.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.sdk.core.controllers.core.DocumentController;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.network.repositories.DocumentRepository;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterInclude;
import com.elderen.android.sdk.core.network.types.LBFilterWhere;
import com.elderen.android.sdk.core.network.types.LBOperatorEq;
import com.elderen.android.sdk.core.network.types.LBOperatorGte;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.DateTime;

public class SalesReportController extends DocumentController<OrmSalesReport> {

    public SalesReportController(ClientHelper clientHelper,
                                     Class<OrmSalesReport> aClass,
                                     DocumentDao<OrmSalesReport> dao,
                                     DocumentRepository<OrmSalesReport> repository) {
        super(clientHelper, aClass, dao, repository);
    }

    /**
     * Posting a sales report means closing its shift. The controller registered for
     * OrmCashRegisterShift is cast to CashRegisterShiftController, which throws ClassCastException
     * if a different type is registered, and the report returned by performClosingShiftOperation
     * is the result.
     */
    @Override
    public OrmSalesReport makePosted(OrmSalesReport item, DocumentDao.PostMode postMode) throws Exception {
        CashRegisterShiftController controller = (CashRegisterShiftController) ProjectHelper.instance().getController(OrmCashRegisterShift.class);
        return controller.performClosingShiftOperation(item.getCashRegisterShift());
    }

    @Override
    public LBFilter getSynchronizeFilter(long since) {
        LBFilter filter = new LBFilter();

        // If the employee lookup throws SQLException, it is rethrown unchecked, so no filter
        // without conditions and includes is returned.
        try {
            OrmEmployee author = ((EmployeeDao)ProjectHelper.instance().getDao(OrmEmployee.class)).fetchEmployee();

            // With no current employee, the cashRegisterId condition is still added and compares
            // against null. The date bound comes from the clock at call time, so a call at noon
            // matches reports created at noon 90 days earlier or later.
            LBFilterWhere where = filter.getWhere();
            where.put("cashRegisterId", new LBOperatorEq(author == null ? null : OrmHelper.extractStringId(author.getCashRegister())));
            where.put("createdAt", new LBOperatorGte(new DateTime().minusDays(90)));

            // These name the child collections the server embeds in each report: product, package
            // barcode, payment and prepay items, plus both kinds of bonus point items.
            List<LBFilterInclude> include = filter.getInclude();
            include.add(new LBFilterInclude("productItems"));
            include.add(new LBFilterInclude("packageBarcodeItems"));
            include.add(new LBFilterInclude("paymentItems"));
            include.add(new LBFilterInclude("prepayItems"));
            include.add(new LBFilterInclude("bonusPointIncomeItems"));
            include.add(new LBFilterInclude("bonusPointOutcomeItems"));

        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return filter;
    }

}
