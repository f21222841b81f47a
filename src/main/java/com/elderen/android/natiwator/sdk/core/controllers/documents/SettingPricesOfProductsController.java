/*
 * Controls price-setting documents and builds their synchronization filter. The filter selects
 * documents the current employee authored or is responsible for, created within the last 30 days,
 * with product and price type items embedded. The employee is read from the EmployeeDao found
 * through the ProjectHelper registry.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSettingPricesOfProducts;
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

public class SettingPricesOfProductsController extends DocumentController<OrmSettingPricesOfProducts> {

    public SettingPricesOfProductsController(ClientHelper clientHelper,
                                             Class<OrmSettingPricesOfProducts> aClass,
                                             DocumentDao<OrmSettingPricesOfProducts> dao,
                                             DocumentRepository<OrmSettingPricesOfProducts> repository) {
        super(clientHelper, aClass, dao, repository);
    }

    @Override
    public LBFilter getSynchronizeFilter(long since) {
        LBFilter filter = new LBFilter();
        LBFilterWhere where = filter.getWhere();

        try {
            // The OR is built empty and attached to the where clause only when it holds
            // alternatives. If no employee is found, the filter carries no OR condition.
            LBOperatorOr operatorOr = new LBOperatorOr();
            OrmEmployee author = ((EmployeeDao)ProjectHelper.instance().getDao(OrmEmployee.class)).fetchEmployee();
            if (author != null) {
                // For an employee with id E, the clause becomes authorId = E OR responsibleId = E.
                // Each side gets its own where object, so the OR holds two alternatives.
                LBFilterWhere where1 = new LBFilterWhere();
                where1.put("authorId", new LBOperatorEq(OrmHelper.extractStringId(author)));
                operatorOr.add(where1);

                LBFilterWhere where2 = new LBFilterWhere();
                where2.put("responsibleId", new LBOperatorEq(OrmHelper.extractStringId(author)));
                operatorOr.add(where2);
            }

            if(!operatorOr.isEmpty())
                where.put(operatorOr);

        } catch (SQLException e) {
            // A failed lookup is only logged. The method still returns a filter with the date
            // bound and both includes, which then matches documents of any author.
            e.printStackTrace();
        }

        where.put("createdAt", new LBOperatorGte(new DateTime().minusDays(30)));

        List<LBFilterInclude> include = filter.getInclude();
        include.add(new LBFilterInclude("productItems"));
        include.add(new LBFilterInclude("priceTypeItems"));

        return filter;
    }
}
