/*
 * Limits synchronization of fiscal operations to records tied to the current employee's cash
 * register over the last 30 days. The override looks up the employee through the project-wide DAO
 * registry and then adds three conditions to a fresh filter.
 */
package com.elderen.android.natiwator.sdk.core.controllers.registers;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmFiscalOperation;
import com.elderen.android.sdk.core.controllers.core.InformationRegisterController;
import com.elderen.android.sdk.core.database.dao.core.InformationRegisterDao;
import com.elderen.android.sdk.core.network.repositories.InformationRegisterRepository;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterWhere;
import com.elderen.android.sdk.core.network.types.LBOperatorEq;
import com.elderen.android.sdk.core.network.types.LBOperatorGte;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

import java.sql.SQLException;

import org.joda.time.DateTime;

public class FiscalOperationController extends InformationRegisterController<OrmFiscalOperation> {
    public FiscalOperationController(ClientHelper clientHelper, Class<OrmFiscalOperation> ormClass, InformationRegisterDao<OrmFiscalOperation> dao, InformationRegisterRepository<OrmFiscalOperation> repository) {
        super(clientHelper, ormClass, dao, repository);
    }

    /**
     * A new filter is built on each call, so the 30-day window moves with the clock.
     */
    @Override
    public LBFilter getSynchronizeFilter(long lastVersionFromServer) {
        // Created before the try. A SQLException is rethrown unchecked, so no filter holding only
        // part of the conditions is returned.
        LBFilter filter = new LBFilter();
        try {
            // The registry must return an EmployeeDao for OrmEmployee. fetchEmployee may throw
            // SQLException, which the catch below turns into an unchecked exception.
            EmployeeDao employeeDao = (EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class);
            OrmEmployee employee = employeeDao.fetchEmployee();

            // The object type must equal OrmCashRegister. The object id must equal the employee's
            // cash-register id, or null when no employee is found. The period must be no earlier
            // than the same local time 30 days ago, so a call at noon keeps records from noon 30
            // days back onward.
            LBFilterWhere where = filter.getWhere();
            where.put("operationObjectType", new LBOperatorEq("OrmCashRegister"));
            where.put("operationObjectId", new LBOperatorEq(employee == null ? null : OrmHelper.extractStringId(employee.getCashRegister())));
            where.put("period", new LBOperatorGte(new DateTime().minusDays(30)));
        }
        catch (SQLException e) {
            // The trace is printed before the rethrow, so the cause is logged whatever the caller
            // does with the exception.
            e.printStackTrace();
            throw new IllegalStateException(e);
        }

        return filter;
    }
}
