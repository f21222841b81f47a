/*
 * Manages cash-register shifts for the current employee: finding the open shift, creating a new
 * one, and closing one. Closing ties several documents together. It builds and posts a sales
 * report from the shift, archives the shift's checks, and marks the shift closed and posts it. It
 * can also post an outgoing cash order for the remaining cash. Each method looks up the current
 * employee through the employee accessor, and shifts are tied to that employee's cash register.
 */
package com.elderen.android.natiwator.sdk.core.database.dao.documents;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.database.dao.registers.CashRegisterCashDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterCashOrder;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCashRegisterShift;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSalesReport;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterCashOrderType;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCashRegisterShiftStatus;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmCashRegisterCash;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.types.OrmCurrencyNumber;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

import java.sql.SQLException;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * Cash register shift order accessor
 */
public class CashRegisterShiftDao extends DocumentDao<OrmCashRegisterShift> {

    public CashRegisterShiftDao(Class<OrmCashRegisterShift> clazz) throws SQLException {
        super(clazz);
    }

    public CashRegisterShiftDao(ConnectionSource connectionSource, Class<OrmCashRegisterShift> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public void handleMakePost(PostContext<OrmCashRegisterShift> ctx) throws SQLException {
    }

    @Override
    public boolean clearOnSync() {
        return false;
    }

    /**
     * Returns null when there is no employee or the employee has no cash register. Otherwise it
     * returns the most recently started posted Open shift for that register (started_at
     * descending), or null if there is none.
     */
    public OrmCashRegisterShift fetchShift() throws Exception {
        OrmEmployee employee = ((EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class)).fetchEmployee();
        if (employee != null && employee.getCashRegister() != null) {
            QueryBuilder<OrmCashRegisterShift, UUID> queryBuilder = queryBuilder();
            queryBuilder
                    .where()
                    .eq("posted", true)
                    .and()
                    .eq("status", OrmCashRegisterShiftStatus.Open)
                    .and()
                    .eq("cash_register", OrmHelper.extractId(employee.getCashRegister()));
            queryBuilder.orderBy("started_at", false);
            return queryBuilder.queryForFirst();
        } else return null;
    }

    /**
     * Builds an unsaved Open shift, started now, for the employee's register and organization.
     * Without an employee or a register it throws a RuntimeException rather than returning null.
     */
    public OrmCashRegisterShift getNewShift() throws Exception {
        OrmEmployee employee = ((EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class)).fetchEmployee();
        if (employee != null && employee.getCashRegister() != null) {
            OrmCashRegisterShift shift = new OrmCashRegisterShift();
            shift.setResponsible(employee);
            shift.setOrganization(employee.getOrganization());
            shift.setCashRegister(employee.getCashRegister());
            shift.setStartedAt(new DateTime());
            shift.setClosedAt(null);
            shift.setStatus(OrmCashRegisterShiftStatus.Open);
            return shift;
        } else throw new RuntimeException("Касса ККМ не указана");
    }

    /**
     * Returns the posted sales report. The shift passed in is changed in place and posted.
     */
    public OrmSalesReport performClosingShiftOperation(OrmCashRegisterShift cashRegisterShift, boolean collectRemainder) throws Exception {
        ProjectHelper projectHelper = ProjectHelper.instance();

        SalesReportDao salesReportDao = projectHelper.getDao(OrmSalesReport.class);
        CashRegisterCashDao cashRegisterCashDao = projectHelper.getDao(OrmCashRegisterCash.class);
        CashRegisterCashOrderDao cashRegisterCashOrderDao = projectHelper.getDao(OrmCashRegisterCashOrder.class);

        OrmEmployee employee = ((EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class)).fetchEmployee();

        OrmSalesReport salesReport = new OrmSalesReport();
        salesReport.setId(UUID.randomUUID());
        salesReport.setResponsible(employee);
        // The report is filled from the shift and posted before the checks are archived, and the
        // shift is closed only after that. An exception at any step leaves the later steps undone.
        salesReport = salesReportDao.fillByCashRegisterShift(salesReport, cashRegisterShift);
        salesReportDao.makePosted(salesReport, DocumentDao.PostMode.POST);
        salesReportDao.archiveChecks(salesReport, cashRegisterShift);

        cashRegisterShift.setClosedAt(new DateTime());
        cashRegisterShift.setStatus(OrmCashRegisterShiftStatus.Closed);
        makePosted(cashRegisterShift, DocumentDao.PostMode.POST);

        if (collectRemainder) {
            // Only a positive remainder from the cash accessor creates an order, of type Outcome,
            // for the full sum; for example, a remainder of 250 gives an order for 250. The
            // order's currency comes from the sales report, not from the shift.
            OrmCurrencyNumber amountRemain = cashRegisterCashDao.getAmountRemain();
            if (amountRemain.compareTo(OrmCurrencyNumber.ZERO) > 0) {
                OrmCashRegisterCashOrder cashRegisterCashOrder = new OrmCashRegisterCashOrder();
                cashRegisterCashOrder.setId(UUID.randomUUID());
                cashRegisterCashOrder.setOrganization(cashRegisterShift.getOrganization());
                cashRegisterCashOrder.setCashRegister(cashRegisterShift.getCashRegister());
                cashRegisterCashOrder.setCurrency(salesReport.getCurrency());
                cashRegisterCashOrder.setType(OrmCashRegisterCashOrderType.Outcome);
                cashRegisterCashOrder.setAmount(amountRemain);
                cashRegisterCashOrder.setBase(ElderenPlatform.instance().getContext().getString(R.string.msg_auto_collection_at_the_closing_cash_register_shift));
                cashRegisterCashOrderDao.makePosted(cashRegisterCashOrder, DocumentDao.PostMode.POST);
            }
        }

        return salesReport;
    }
}
