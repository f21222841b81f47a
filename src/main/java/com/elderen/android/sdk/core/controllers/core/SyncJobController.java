/*
 * Handles sync jobs that live only in the local database: no repository is given to the parent,
 * bulkUpsert and synchronize throw RuntimeException, and canPerformSync always reports false.
 */
package com.elderen.android.sdk.core.controllers.core;

import com.elderen.android.sdk.core.database.dao.core.InformationRegisterDao;
import com.elderen.android.sdk.core.models.core.OrmSyncJob;
import com.elderen.android.sdk.shared.context.ClientHelper;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Контроллер для работы с заданиями на синхронизацию
 */
public class SyncJobController extends InformationRegisterController<OrmSyncJob>
{
    public SyncJobController(ClientHelper clientHelper, Class<OrmSyncJob> modelClass, InformationRegisterDao<OrmSyncJob> dao)
    {
        super(clientHelper, modelClass, dao, null);
    }

    @Override
    public List<OrmSyncJob> bulkUpsert(List<OrmSyncJob> records) throws Exception
    {
        throw new RuntimeException("Неподдерживаемая операция");
    }

    @Override
    public long synchronize(DateTime updatedAtFrom) throws Exception
    {
        throw new RuntimeException("Неподдерживаемая операция");
    }

    @Override
    public boolean canPerformSync()
    {
        // Overrides the flag kept by ModelController, so calling setSynchronize(true) does not
        // change this answer.
        return false;
    }
}
