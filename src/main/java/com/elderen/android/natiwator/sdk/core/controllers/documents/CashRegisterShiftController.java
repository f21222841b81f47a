/*
 * Controls cash register shift documents. It narrows server sync to the current employee's
 * register and to recent shifts, and it closes a shift on the server. Closing looks up the shift's
 * local sales report and packs it, the shift and their ids into one JSON body. That body goes out
 * through the shift repository, and the sales report that comes back is stored through the local
 * sales report DAO, either posted or only written, as the server marked it.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.google.gson.JsonObject;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.documents.SalesReportDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.natiwator.sdk.core.network.converters.documents.CashRegisterShiftConverter;
import com.elderen.android.natiwator.sdk.core.network.converters.documents.SalesReportConverter;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CashRegisterShiftRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.SalesReportRepository;
import com.elderen.android.sdk.core.controllers.core.DocumentController;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.repositories.DocumentRepository;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterWhere;
import com.elderen.android.sdk.core.network.types.LBOperatorEq;
import com.elderen.android.sdk.core.network.types.LBOperatorGte;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

import java.sql.SQLException;
import java.util.UUID;

import org.joda.time.DateTime;

public class CashRegisterShiftController extends DocumentController<OrmCashRegisterShift> {
    public CashRegisterShiftController(ClientHelper pClientHelper, Class<OrmCashRegisterShift> pEntityClass, DocumentDao<OrmCashRegisterShift> pDao, DocumentRepository<OrmCashRegisterShift> pRepository) {
        super(pClientHelper, pEntityClass, pDao, pRepository);
    }

    /**
     * Builds the server query for shift sync: shifts whose cashRegisterId equals the logged-in
     * employee's register and whose createdAt falls within the last 90 days.
     */
    @Override
    public LBFilter getSynchronizeFilter (long pMaxSync) {
        LBFilter lFilter = new LBFilter ();

        try {
            OrmEmployee lEmployee = ((EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class)).fetchEmployee();

            LBFilterWhere lWhere = lFilter.getWhere ();
            // When no employee is found, the equality value is null, so the filter asks for shifts
            // with a null register id instead of failing.
            lWhere.put("cashRegisterId", new LBOperatorEq(lEmployee == null ? null : OrmHelper.extractStringId(lEmployee.getCashRegister())));
            // The window is measured from the device clock at call time. For example, a call at
            // noon on day 100 keeps shifts created from noon on day 10 onward.
            lWhere.put("createdAt", new LBOperatorGte(new DateTime().minusDays(90)));

        } catch(SQLException lError) {
            throw new RuntimeException(lError);
        }

        return lFilter;
    }

    /**
     * Closes the given shift on the server and returns the resulting sales report after storing it
     * locally. The shift's sales report is read from the local database and sent along, so it
     * should already be saved there.
     */
    public OrmSalesReport performClosingShiftOperation (OrmCashRegisterShift pShift) throws Exception {
        CashRegisterShiftRepository lRepository = getRepository();
        CashRegisterShiftConverter lConverter = (CashRegisterShiftConverter) lRepository.getConverter();

        SalesReportRepository lSalesRepo = ProjectHelper.instance().getRepository(OrmSalesReport.class);
        SalesReportConverter lSalesConv = (SalesReportConverter) lSalesRepo.getConverter();

        SalesReportDao lSalesDao = ProjectHelper.instance().getDao(OrmSalesReport.class);
        QueryBuilder<OrmSalesReport, UUID> lSalesQB = lSalesDao.queryBuilder();
        // Reports are matched on their cash_register_shift column against the shift, and
        // queryForFirst keeps only the first match.
        lSalesQB.where ().eq("cash_register_shift", pShift);

        OrmSalesReport lSalesReport = lSalesQB.queryForFirst();

        JsonObject lJson = new JsonObject();

        // The request carries both the full serialized objects and their string ids, plus the
        // register id, which is taken from the shift itself.
        lJson.add("salesReport", lSalesConv.serialize(lSalesReport));
        lJson.addProperty("salesReportId", OrmHelper.extractStringId(lSalesReport));

        lJson.add("cashRegisterShift", lConverter.serialize(pShift));
        lJson.addProperty("cashRegisterShiftId", OrmHelper.extractStringId(pShift));
        lJson.addProperty("cashRegisterId", OrmHelper.extractStringId(pShift.getCashRegister()));

        OrmSalesReport lResultReport = lRepository.performClosingShiftOperation(lJson);

        SalesReportDao lReportDao = ProjectHelper.instance().getDao(OrmSalesReport.class);

        // If no sales report DAO is registered, the report from the server is returned without
        // being stored locally.
        if (lReportDao != null) {
            // The hook context is created when missing, so the load flag can always be set before
            // the DAO call.
            OrmModel.HookContext lHookContext = lResultReport.getHookContext();

            if (lHookContext == null) {
                lHookContext = new OrmModel.HookContext();
                lResultReport.setHookContext(lHookContext);
            }

            lHookContext.setLoad(true);

            // The server's posted flag picks the mode: POST for a posted report, WRITE otherwise.
            // The third argument is false in both cases.
            if (lResultReport.isPosted()) {
                lReportDao.makePosted(lResultReport, DocumentDao.PostMode.POST, false);
                return lResultReport;
            } else {
                lReportDao.makePosted(lResultReport, DocumentDao.PostMode.WRITE, false);
            }
        }

        return lResultReport;
    }
}
