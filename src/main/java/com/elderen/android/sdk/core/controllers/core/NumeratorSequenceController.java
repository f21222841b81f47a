/*
 * Restricts synchronization of numerator sequences to the numerators already stored in the local
 * database. getSynchronizeFilter reads every local numerator, collects their string ids into an
 * "in" list and places it under the "numeratorId" field. The list therefore only covers numerators
 * saved locally before this filter is built, and it is rebuilt on every call.
 */
package com.elderen.android.sdk.core.controllers.core;

import com.elderen.android.sdk.core.database.dao.core.InformationRegisterDao;
import com.elderen.android.sdk.core.database.dao.core.NumeratorDao;
import com.elderen.android.sdk.core.models.core.OrmNumerator;
import com.elderen.android.sdk.core.models.core.OrmNumeratorSequence;
import com.elderen.android.sdk.core.network.repositories.InformationRegisterRepository;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterWhere;
import com.elderen.android.sdk.core.network.types.LBOperatorInq;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.OrmHelper;

import java.sql.SQLException;
import java.util.List;

/**
 * Контроллер работы с последовательностями нумераторов документов на клиенте
 */
public class NumeratorSequenceController extends InformationRegisterController<OrmNumeratorSequence>
{
    public NumeratorSequenceController(ClientHelper clientHelper, Class<OrmNumeratorSequence> modelClass, InformationRegisterDao<OrmNumeratorSequence> dao, InformationRegisterRepository<OrmNumeratorSequence> repository)
    {
        super(clientHelper, modelClass, dao, repository);
    }

    @Override
    public LBFilter getSynchronizeFilter(long lastSyncAt)
    {
        LBFilter filter = new LBFilter();

        try
        {
            // The DAO returned by ProjectHelper is cast to NumeratorDao, and queryForAll loads the
            // whole local numerator table each time a page filter is requested.
            NumeratorDao numeratorDao = (NumeratorDao) ProjectHelper.instance().getDao(OrmNumerator.class);
            List<OrmNumerator> numerators = numeratorDao.queryForAll();

            LBOperatorInq numeratorIds = new LBOperatorInq();
            for (OrmNumerator numerator : numerators)
                numeratorIds.add(OrmHelper.extractStringId(numerator));

            // The "in" operator is wrapped in its own where object, which then becomes the value
            // of the "numeratorId" key.
            LBFilterWhere numeratorIdWhere = new LBFilterWhere();
            numeratorIdWhere.put(numeratorIds);

            LBFilterWhere where = filter.getWhere();
            where.put("numeratorId", numeratorIdWhere);

        }
        catch (SQLException e)
        {
            // On a database error the trace is printed and the filter is returned with no
            // numeratorId condition, so the request is not narrowed by numerator at all.
            e.printStackTrace();
        }

        return filter;
    }
}
