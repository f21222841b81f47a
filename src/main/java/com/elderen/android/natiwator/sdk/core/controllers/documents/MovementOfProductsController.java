/*
 * Prepares the synchronization filter for product movement documents. It requests only documents
 * the current employee authored or is responsible for, created within 90 days of the call, each
 * with its product items.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmMovementOfProducts;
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

public class MovementOfProductsController  extends DocumentController<OrmMovementOfProducts> {

    public MovementOfProductsController(ClientHelper clientHelper,
                                        Class<OrmMovementOfProducts> entityClass,
                                        DocumentDao<OrmMovementOfProducts> entityDao,
                                        DocumentRepository<OrmMovementOfProducts> documentRepository) {
        super(clientHelper, entityClass, entityDao, documentRepository);
    }

    /**
     * A fresh filter is built per call and its date bound moves with the clock; at any call time
     * the lower bound is exactly 90 days earlier.
     */
    @Override
    public LBFilter getSynchronizeFilter(long lastSynchronizedInMs) {
        LBFilter filter = new LBFilter();
        LBFilterWhere where = filter.getWhere();
        try {

            LBOperatorOr or = new LBOperatorOr();

            // The employee lookup can throw SQLException. When it does, the catch prints the trace
            // and the filter goes out without the employee restriction.
            OrmEmployee employee = ((EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class)).fetchEmployee();
            // A null employee likewise leaves the OR empty, so the request is limited only by
            // date.
            if (employee != null) {

                LBFilterWhere accountForAuthor = new LBFilterWhere();
                accountForAuthor.put("authorId", new LBOperatorEq((OrmHelper.extractStringId(employee))));
                or.add(accountForAuthor);

                // Pairing an author clause and a responsible clause in one OR admits documents
                // matching either field.
                LBFilterWhere accountForResponsible = new LBFilterWhere();
                accountForResponsible.put("responsibleId", new LBOperatorEq((OrmHelper.extractStringId(employee))));
                or.add(accountForResponsible);
            }

            if (!or.isEmpty()) {
                where.put(or);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        where.put("createdAt", new LBOperatorGte(new DateTime().minusDays(90)));

        // Product items are included so each movement arrives with its lines.
        List<LBFilterInclude> include = filter.getInclude();
        include.add(new LBFilterInclude("productItems"));
        return filter;
    }

}
