/*
 * Supplies the query used to synchronize sale-of-products documents, with storage and network work
 * left to the generic document controller. getSynchronizeFilter requests documents the current
 * employee authored or is responsible for, created within thirty calendar days of the device
 * clock. For example, a call at 08:00 reaches back to 08:00 thirty days earlier. Product, package
 * barcode and prepay items are requested with each document.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import androidx.annotation.NonNull;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmSaleOfProducts;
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

/**
 * Продажа товаров
 */
@SuppressWarnings("unused")
public class SaleOfProductsController extends DocumentController<OrmSaleOfProducts> {

    /**
     * The model class, store and repository go to the superclass unchanged, and all are typed for
     * the sale model.
     */
    public SaleOfProductsController(@NonNull ClientHelper clientHelper, @NonNull Class<OrmSaleOfProducts> modelClass, @NonNull DocumentDao<OrmSaleOfProducts> store, @NonNull DocumentRepository<OrmSaleOfProducts> repository) {
        super(clientHelper, modelClass, store, repository);
    }

    // Filter Documents

    @Override
    public LBFilter getSynchronizeFilter(long lastSyncAt) {
        LBFilter filter = new LBFilter();
        LBFilterWhere where = filter.getWhere();

        try {

            // One OR group carries both employee conditions, so an authorId or responsibleId equal
            // to the employee's string id is enough for a match.
            LBOperatorOr employees = new LBOperatorOr();
            EmployeeDao employeeDao = ProjectHelper.instance().getDao(OrmEmployee.class);
            OrmEmployee employee = employeeDao.fetchEmployee();

            if (employee != null) {
                LBFilterWhere author = new LBFilterWhere();
                author.put("authorId", new LBOperatorEq(OrmHelper.extractStringId(employee)));
                employees.add(author);

                LBFilterWhere responsible = new LBFilterWhere();
                responsible.put("responsibleId", new LBOperatorEq(OrmHelper.extractStringId(employee)));
                employees.add(responsible);
            }

            // When no employee is stored, the empty group is left out, so only the createdAt bound
            // applies.
            if (!employees.isEmpty()) where.put(employees);

        } catch (SQLException e) {
            // A failed lookup is only printed; the createdAt bound and all three includes are
            // still added.
            e.printStackTrace();
        }

        where.put("createdAt", new LBOperatorGte(new DateTime().minusDays(30)));

        List<LBFilterInclude> include = filter.getInclude();
        include.add(new LBFilterInclude("productItems"));
        include.add(new LBFilterInclude("packageBarcodeItems"));
        include.add(new LBFilterInclude("prepayItems"));

        return filter;
    }
}
