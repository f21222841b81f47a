/*
 * Controls write-off documents. Its synchronization filter asks for documents whose responsibleId
 * is the current employee, created in the last 30 days, with product items embedded. The employee
 * comes from the EmployeeDao registered in ProjectHelper.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmWriteOffOfProducts;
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

public class WriteOffOfProductsController extends DocumentController<OrmWriteOffOfProducts> {

    public WriteOffOfProductsController(ClientHelper clientHelper,
                                        Class<OrmWriteOffOfProducts> aClass,
                                        DocumentDao<OrmWriteOffOfProducts> dao,
                                        DocumentRepository<OrmWriteOffOfProducts> repository) {
        super(clientHelper, aClass, dao, repository);
    }

    @Override
    public LBFilter getSynchronizeFilter(long since) {
        LBFilter filter = new LBFilter();
        LBFilterWhere where = filter.getWhere();

        try {
            // The OR stays empty when no employee is found and is then left out of the where
            // clause, so only the date bound limits the result.
            LBOperatorOr operatorOr = new LBOperatorOr();
            OrmEmployee author = ((EmployeeDao)ProjectHelper.instance().getDao(OrmEmployee.class)).fetchEmployee();
            if (author != null) {
                // Both alternatives compare responsibleId with the employee's string id, so for id
                // E the clause reads responsibleId = E OR responsibleId = E.
                LBFilterWhere where1 = new LBFilterWhere();
                where1.put("responsibleId", new LBOperatorEq(OrmHelper.extractStringId(author)));
                operatorOr.add(where1);

                LBFilterWhere where2 = new LBFilterWhere();
                where2.put("responsibleId", new LBOperatorEq(OrmHelper.extractStringId(author)));
                operatorOr.add(where2);
            }

            if(!operatorOr.isEmpty())
                where.put(operatorOr);

        } catch (SQLException e) {
            // A SQLException is printed and swallowed rather than rethrown, so the method goes on
            // and still returns a filter.
            e.printStackTrace();
        }

        where.put("createdAt", new LBOperatorGte(new DateTime().minusDays(30)));
        // Only product items are requested with each document.
        List<LBFilterInclude> include = filter.getInclude();
        include.add(new LBFilterInclude("productItems"));
        return filter;
    }
}
