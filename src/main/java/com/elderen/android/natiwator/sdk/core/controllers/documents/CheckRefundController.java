/*
 * Controls check refund documents, which use the OrmCheck model, and customizes only the server
 * sync query. It fetches refunds for the logged-in employee's register created in the last 90
 * days, with four item lists embedded.
 */
package com.elderen.android.natiwator.sdk.core.controllers.documents;

import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.EmployeeDao;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmEmployee;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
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

public class CheckRefundController extends DocumentController<OrmCheck> {
    public CheckRefundController(ClientHelper pClientHelper, Class<OrmCheck> pEntityClass, DocumentDao<OrmCheck> pDao, DocumentRepository<OrmCheck> pRepository) {
        super(pClientHelper, pEntityClass, pDao, pRepository);
    }

    /**
     * Unlike CheckController, the register match here is a plain equality, so refunds with no
     * register are not asked for. The only exception is when no employee is found, in which case
     * the value itself is null.
     */
    @Override
    public LBFilter getSynchronizeFilter(long pMaxSync) {
        LBFilter lFilter = new LBFilter();

        try {
            ProjectHelper.instance();
            OrmEmployee lEmployee = ((EmployeeDao) ProjectHelper.instance().getDao(OrmEmployee.class)).fetchEmployee();
            LBFilterWhere lWhere = lFilter.getWhere();
            lWhere.put("cashRegisterId", new LBOperatorEq(lEmployee == null ? null : OrmHelper.extractStringId(lEmployee.getCashRegister())));
            lWhere.put("createdAt", new LBOperatorGte(new DateTime().minusDays(90)));

            // Only product, payment, prepay and bonus-point income items are embedded; package
            // barcode and loyalty policy lists are left out of refund sync.
            List<LBFilterInclude> lInclude = lFilter.getInclude();
            lInclude.add(new LBFilterInclude("productItems"));
            lInclude.add(new LBFilterInclude("paymentItems"));
            lInclude.add(new LBFilterInclude("prepayItems"));
            lInclude.add(new LBFilterInclude("bonusPointIncomeItems"));

        } catch(SQLException lError) {
            throw new RuntimeException(lError);
        }

        return lFilter;
    }
}
