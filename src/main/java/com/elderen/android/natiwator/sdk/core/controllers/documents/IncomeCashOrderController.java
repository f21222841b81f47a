/*
 * Builds the server filter used when synchronizing income cash orders. It limits them to orders
 * linked to the current employee as author or responsible person, created within the last 30 days.
 * It also asks for each order's specification items.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmIncomeCashOrder;
import com.elderen.android.sdk.core.controllers.core.DocumentController;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;
import com.elderen.android.sdk.core.network.repositories.DocumentRepository;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterInclude;
import com.elderen.android.sdk.core.network.types.LBFilterWhere;
import com.elderen.android.sdk.core.network.types.LBOperatorEq;
import com.elderen.android.sdk.core.network.types.LBOperatorGte;
import com.elderen.android.sdk.core.network.types.LBOperatorOr;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

import java.sql.SQLException;
import java.util.List;

import org.joda.time.DateTime;

public class IncomeCashOrderController extends DocumentController<OrmIncomeCashOrder> {

    public IncomeCashOrderController(ClientHelper clientHelper,
                                     Class<OrmIncomeCashOrder> entityClass,
                                     DocumentDao<OrmIncomeCashOrder> entityDao,
                                     DocumentRepository<OrmIncomeCashOrder> documentRepository) {
        super(clientHelper, entityClass, entityDao, documentRepository);
    }

    /**
     * The 30 day bound uses the current clock when the filter is built: a filter built at midnight
     * matches orders created from midnight 30 days earlier onward.
     */
    @Override
    public LBFilter getSynchronizeFilter(long lastSynchronizedInMs) {
        LBFilter filter = new LBFilter();
        LBFilterWhere where = filter.getWhere();
        try {

            LBOperatorOr or = new LBOperatorOr();

            // Reads the employee from the local database. If this throws SQLException, the stack
            // trace is printed and the filter keeps only the date bound and the include.
            OrmEmployee employee = ((EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class)).fetchEmployee();
            if (employee != null) {

                LBFilterWhere accountForAuthor = new LBFilterWhere();
                accountForAuthor.put("authorId", new LBOperatorEq((OrmHelper.extractStringId(employee))));
                or.add(accountForAuthor);

                // Both clauses use the same employee id string and sit in one OR, so either match
                // admits an order.
                LBFilterWhere accountForResponsible = new LBFilterWhere();
                accountForResponsible.put("responsibleId", new LBOperatorEq((OrmHelper.extractStringId(employee))));
                or.add(accountForResponsible);
            }

            // The OR is added only if it gained clauses, which happens only when an employee was
            // found.
            if (!or.isEmpty()) {
                where.put(or);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        where.put("createdAt", new LBOperatorGte(new DateTime().minusDays(30)));

        List<LBFilterInclude> include = filter.getInclude();
        include.add(new LBFilterInclude("specificationItems"));
        return filter;
    }
}
