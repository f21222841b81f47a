/*
 * Limits numerator synchronization to the current account. The inherited ObjectController sync
 * loop calls getSynchronizeFilter once per page, then adds paging and, after an earlier sync, an
 * "updatedAt" condition to the filter returned here.
 */
package com.elderen.android.sdk.core.controllers.core;

import com.elderen.android.sdk.core.database.dao.core.ObjectDao;
import com.elderen.android.sdk.core.models.core.OrmNumerator;
import com.elderen.android.sdk.core.network.repositories.ObjectRepository;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterWhere;
import com.elderen.android.sdk.core.network.types.LBOperatorEq;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

/**
 * Контроллер работы с нумераторами на клиенте
 */
public class NumeratorController extends ObjectController<OrmNumerator>
{
    public NumeratorController(ClientHelper clientHelper, Class<OrmNumerator> modelClass, ObjectDao<OrmNumerator> dao, ObjectRepository<OrmNumerator> repository)
    {
        super(clientHelper, modelClass, dao, repository);
    }

    @Override
    public LBFilter getSynchronizeFilter(long lastSyncAt)
    {
        LBFilter filter = new LBFilter();

        // The only condition matches "planId" for equality with the string id that OrmHelper
        // extracts from the account held by ProjectHelper.
        LBFilterWhere where = filter.getWhere();
        where.put("planId", new LBOperatorEq(OrmHelper.extractStringId(ProjectHelper.instance().getAccount())));

        return filter;
    }
}
