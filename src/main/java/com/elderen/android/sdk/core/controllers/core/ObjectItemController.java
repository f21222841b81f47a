package com.elderen.android.sdk.core.controllers.core;

import com.elderen.android.sdk.core.database.dao.core.ObjectItemDao;
import com.elderen.android.sdk.core.models.core.OrmObject;
import com.elderen.android.sdk.core.models.core.OrmObjectItem;
import com.elderen.android.sdk.shared.context.ClientHelper;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Базовый контроллер работы с табличными частями справочников на клиенте
 * @param <T> модель родительского класса с которым работает контроллер
 * @param <K> модель дочерней табличной части с которой работает контроллер
 */
public abstract class ObjectItemController<T extends OrmObject, K extends OrmObjectItem> extends ModelController<K>
{
    /**
     * Класс родительской модели
     */
    private Class<T> parentModelClass;

    /**
     * Item controllers have no repository of their own (null is passed). Bulk operations and sync
     * throw, and canPerformSync is always false, so sync skips them whatever setSynchronize says.
     */
    public ObjectItemController(ClientHelper clientHelper, Class<T> parentModelClass, Class<K> modelClass, ObjectItemDao<T, K> dao)
    {
        super(clientHelper, modelClass, dao, null);
        this.parentModelClass = parentModelClass;
    }

    /**
     * Класс родительской модели
     * @return класс родительской модели
     */
    public Class<T> getParentModelClass()
    {
        return parentModelClass;
    }

    @Override
    public List<K> bulkUpsert(List<K> records) throws Exception
    {
        throw new RuntimeException("Неподдерживаемая операция");
    }

    @Override
    public int bulkDestroy(List<K> records) throws Exception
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
        return false;
    }
}
