package com.elderen.android.sdk.core.controllers.core;

import com.elderen.android.sdk.core.database.dao.core.RegisterDao;
import com.elderen.android.sdk.core.models.core.OrmRegister;
import com.elderen.android.sdk.core.network.repositories.RegisterRepository;
import com.elderen.android.sdk.shared.context.ClientHelper;

/**
 * Базовый класс контроллера для работы с регистрами на клиенте
 * @param <T> модель с которой работает контроллер
 */
public abstract class RegisterController<T extends OrmRegister> extends ModelController<T>
{
    /**
     * This only narrows the DAO and repository types. bulkUpsert and bulkDestroy remain abstract
     * for subclasses.
     */
    public RegisterController(ClientHelper clientHelper, Class<T> modelClass, RegisterDao<T> dao, RegisterRepository<T> repository)
    {
        super(clientHelper, modelClass, dao, repository);
    }
}
