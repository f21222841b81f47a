package com.elderen.android.sdk.core.controllers.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.android.sdk.core.network.types.LBFilter;
import com.elderen.android.sdk.core.network.types.LBFilterOrder;
import com.elderen.android.sdk.shared.context.ClientHelper;
import com.elderen.android.sdk.shared.helpers.StaticHelper;
import com.elderen.android.sdk.shared.helpers.StringHelper;

import java.lang.ref.WeakReference;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Базовый контроллер работы с моделью на клиенте
 * @param <T> модель с которой работает контроллер
 */
public abstract class ModelController<T extends OrmModel>
{
    /**
     * Слабая ссылка на хелпер клиента
     */
    private WeakReference<ClientHelper> clientHelper = null;
    /**
     * Класс модели
     */
    private Class<T> modelClass;
    /**
     * Ссылка на DAO нижнего уровня
     */
    private ModelDao<T> dao;
    /**
     * Ссылка на репозиторий для доступа к удаленному экземпляру модели
     */
    private RestRepository<T> repository;
    /**
     * Признак включения синхронизации через экземпляр контроллера
     */
    private boolean synchronize = false;

    /**
     * The client helper is held only through a weak reference, so the controller does not keep it
     * alive. A null helper leaves the field null. The dao and repository may also be null, and
     * subclasses without remote access pass a null repository.
     */
    public ModelController(ClientHelper clientHelper, Class<T> modelClass, ModelDao<T> dao, RestRepository<T> repository)
    {
        if (clientHelper != null)
            this.clientHelper = new WeakReference<>(clientHelper);
        this.modelClass = modelClass;
        this.dao = dao;
        this.repository = repository;
    }

    /**
     * Извлечь экземпляр хелпера клиента из слабой ссылки
     * @return экземпляр хелпера клиента или null если он не передан в конструкторе
     */
    public ClientHelper getClientHelper()
    {
        // This returns null both when no helper was passed and when the referenced helper has
        // already been collected.
        return this.clientHelper != null ? this.clientHelper.get() : null;
    }

    /**
     * Класс модели
     * @return класс модели
     */
    public Class<T> getModelClass()
    {
        return modelClass;
    }

    /**
     * Извлечь DAO для работы с моделью
     * @param <K> конкретный тип возвращаемого DAO
     * @return DAO для работы с моделью
     */
    public <K extends ModelDao<T>> K getDao()
    {
        // This is an unchecked cast. Asking for the wrong K type fails with ClassCastException at
        // the caller's assignment, not here.
        return (K) dao;
    }

    /**
     * Извлечь репозиторий для удаленного доступа к модели REST запросами
     * @param <K> конкретный тип возвращаемого репозитория
     * @return репозиторий для удаленного доступа к модели REST запросами
     */
    public <K extends RestRepository<T>> K getRepository()
    {
        return (K) repository;
    }

    /**
     * Признак включения синхронизации по контроллеру
     * @return признак включения синхронизации по контроллеру
     */
    public boolean isSynchronize()
    {
        return synchronize;
    }

    /**
     * Установить признак включения/отключения синхронизации
     * @param synchronize синхронизация теперь включена или отключена
     */
    public void setSynchronize(boolean synchronize)
    {
        this.synchronize = synchronize;
    }

    /**
     * Признак можно ли по данному контроллеру выполнять синхронизацию
     * @return можно ли по данному контроллеру выполнять синхронизацию
     */
    public boolean canPerformSync()
    {
        // The base version reports the flag only. Subclasses that cannot sync override this to
        // always return false, whatever setSynchronize was given.
        return synchronize;
    }

    /**
     * Извлечь фильтр для синхронизации
     * @param lastSyncAt время последней синхронизации
     * @return фильтр для синхронизации (по умолчанию null)
     */
    public LBFilter getSynchronizeFilter(long lastSyncAt)
    {
        // Null means no extra conditions. ObjectController.synchronize then starts from an empty
        // filter.
        return null;
    }

    /**
     * Выполнить синхронизацию
     * @param updatedAtFrom загружать обновления начиная с даты
     * @return количество загруженных записей
     * @throws Exception ошибка выполнения запроса
     */
    public long synchronize(DateTime updatedAtFrom) throws Exception
    {
        return 0;
    }

    /**
     * Транзакционная вставка/обновление записей
     * @param records массив записей для вставки или обновления
     * @return массив обработанных записей
     * @throws Exception ошибка выполнения запросов
     */
    public abstract List<T> bulkUpsert(List<T> records) throws Exception;

    /**
     * Транзакционное удаление записей
     * @param records массив записей для удаления
     * @return количество удаленных записей
     * @throws Exception ошибка выполнения запросов
     */
    public abstract int bulkDestroy(List<T> records) throws Exception;

    /**
     * Найти записи
     * @param filter отбор записей через фильтр
     * @return массив найденных по фильтру записей
     * @throws Exception ошибка выполнения запросов
     */
    public List<T> find(LBFilter filter) throws Exception
    {
        // The stored repository must be a ModelRepository, otherwise this assignment throws
        // ClassCastException.
        ModelRepository<T> repository = getRepository();
        if (repository != null)
        {
            GsonBuilder gsonBuilder = new GsonBuilder();
            // Each order entry is sent as one string of the property, a space, and the direction
            // text.
            gsonBuilder.registerTypeAdapter(LBFilterOrder.class, (JsonSerializer<LBFilterOrder>) (src, typeOfSrc, context) -> new JsonPrimitive(src.getProperty() + " " + StringHelper.toString(src.getOrder())));
            gsonBuilder.registerTypeAdapter(DateTime.class, (JsonSerializer<DateTime>)(time, typeOfSrc, context) -> new JsonPrimitive(StaticHelper.JSON_DATE_TIME_FORMATTER.print(time)));

            Gson gson = gsonBuilder.create();

            // A null filter queries without any parameters, and the serializer above is not used.
            if (filter == null)
                return repository.find();

            JsonElement jsonFilter = gson.toJsonTree(filter);
            // If the filter serializes to JSON null, no request is made and the method falls
            // through to null.
            if ((jsonFilter != null) && !jsonFilter.isJsonNull())
            {
                JsonObject queries = new JsonObject();
                queries.add("filter", jsonFilter);
                return repository.find(queries);
            }
        }

        // The result is null when there is no repository or the filter produced JSON null.
        return null;
    }
}
