package com.elderen.android.sdk.core.network.repositories;

import android.database.Observable;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.Adapter;
import com.elderen.android.sdk.core.network.ListCallback;
import com.elderen.android.sdk.core.network.ObjectCallback;
import com.elderen.android.sdk.core.network.RestContract;
import com.elderen.android.sdk.core.network.RestContractItem;
import com.elderen.android.sdk.core.network.RestRepository;
import com.elderen.android.sdk.core.network.VoidCallback;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

import okhttp3.ResponseBody;

/**
 * Класс, необходимый для запросов Нативи к серверу, предназначенных для работы с моделями,
 * а так же методов, связанных с логикой, общей для всех моделей
 * <p>
 * ассоциации:
 * {@link OrmModelObservable} используется для создания свойства observable, хранящего наблюдателей за моделями
 * {@link OrmModel} используется в качестве параметра для типизации класса
 * {@link Handler} с основным {@link Looper} используется для уведомления наблюдателей в главном потоке
 * {@link Semaphore} используется для ожидания завершения уведомления наблюдателей
 * <p>
 * наследование:
 * класс является наследником класса {@link RestRepository}
 *
 * @see RestRepository
 * @see OrmModel
 */
public abstract class ModelRepository<T extends OrmModel> extends RestRepository<T> {

    private String name;
    private OrmModelObservable<T> observable = new OrmModelObservable<>();
    /**
     * The handler is bound to the main looper, so notifyObservers reaches the main thread
     * whichever thread builds or calls the repository.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected Handler getHandler() {
        return handler;
    }

    public String getNameForRestUrl() {
        return name;
    }

    /**
     * modelClass must be non-null because getSimpleName is called on it. A null URL name falls
     * back to the simple class name, e.g. OrmFile.class with null gives "OrmFile".
     */
    public ModelRepository(Class<T> modelClass, String nameForRestUrl) {
        super(modelClass.getSimpleName(), modelClass);
        this.name = nameForRestUrl == null ? modelClass.getSimpleName() : nameForRestUrl;
    }

    public ModelRepository(String mName, String nameForRestUrl, Class<T> modelClass) {
        // A null class falls back to OrmModel.class through an unchecked cast. A null URL name
        // falls back to mName, e.g. ("Goods", null, c) routes to /Goods.
        super(mName, modelClass == null ? (Class<T>) OrmModel.class : modelClass);
        this.name = nameForRestUrl != null ? nameForRestUrl : mName;
    }

    public ModelRepository(String nameForRestUrl) {
        // The bare null resolves to the (String, Class) overload, so the class becomes
        // OrmModel.class and the string serves as both entity name and URL segment.
        this(nameForRestUrl, null);
    }

    public ModelRepository(String nameForRestUrl, Class<T> modelClass) {
        // The string is passed as mName. Because the URL name is null, the string also becomes the
        // URL segment.
        this(nameForRestUrl, (String)null, modelClass);
    }

    /**
     * Метод, необходимый для создания описания взаимодействия нашей сущности с сервером Нативи
     * <p>
     * К контракту по умолчанию, созданному в классе-предке {@link RestRepository#createContract()},
     * добавляются элементы {@link RestContractItem} для основных операций с моделью
     */
    @Override public RestContract createContract() {
        // The inherited routes are built first. The "prototype." handlers are reached through
        // invokeMethod, the others through invokeStaticMethod.
        RestContract contractItem = super.createContract();
        String className = getClassName();
        /* Добавляем новый запрос
         * {"method": "POST", "url": "/{nameForRestUrl}"}
         * и метод обработки этого запроса {className}.prototype.create
         */
        contractItem.addItem(new RestContractItem("/" + name, "POST"), className + ".prototype.create");
        /* Добавляем новый запрос
         * {"method": "PUT", "url": "/{nameForRestUrl}/:id"}
         * и метод обработки этого запроса {className}.prototype.save
         */
        contractItem.addItem(new RestContractItem("/" + name + "/:id", "PUT"), className + ".prototype.save");
        /* Добавляем новый запрос
         * {"method": "DELETE", "url": "/{nameForRestUrl}/:id"}
         * и метод обработки этого запроса {className}.prototype.remove
         */
        contractItem.addItem(new RestContractItem("/" + name + "/:id", "DELETE"), className + ".prototype.remove");
        /* Добавляем новый запрос
         * {"method": "GET", "url": "/{nameForRestUrl}/:id"}
         * и метод обработки этого запроса {className}.findById
         */
        contractItem.addItem(new RestContractItem("/" + name + "/:id", "GET"), className + ".findById");
        /* Добавляем новый запрос
         * {"method": "GET", "url": "/{nameForRestUrl}"}
         * и метод обработки этого запроса {className}.all
         */
        contractItem.addItem(new RestContractItem("/" + name, "GET"), className + ".all");
        /* Добавляем новый запрос
         * {"method": "DELETE", "url": "/{nameForRestUrl}"}
         * и метод обработки этого запроса {className}.destroyAll
         */
        contractItem.addItem(new RestContractItem("/" + name, "DELETE"), className + ".destroyAll");
        /* Добавляем новый запрос
         * {"method": "GET", "url": "/{nameForRestUrl}/aggregate"}
         * и метод обработки этого запроса {className}.aggregate
         */
        contractItem.addItem(new RestContractItem("/" + name + "/aggregate", "GET"), className + ".aggregate");
        return contractItem;
    }

    /**
     * Метод, отправляющий данные об объекте model на сервер Нативи: новый объект создаётся, существующий сохраняется.
     * Данные model приводятся к виду, принятому на сервере, с помощью {@link RestRepository#getConverter()}
     *
     * @param model сохраняемый элемент
     * @param callback обратный вызов, получающий экземпляр класса {@link T}, созданный по ответу сервера, или ошибку
     */
    public void save(T model, final ObjectCallback<T> callback) {
        //в зависимости от того появился ли в экземпляре класса model id, определяем: создаётся новый экземпляр или происходит его обновление
        String action = model.getId() == null ? "create" : "save";
        // model must be non-null. The action names must match the prototype.create and
        // prototype.save routes registered in createContract.
        invokeMethod(action, getConverter().serialize(model), new Adapter.ModelObjectCallback<T>(this, callback));
    }

    /**
     * Метод, необходимый для создания запроса c методом обработки DELETE, необходимого для удаления объекта model на сервере Нативи
     *
     * @param model удаляемый объект
     * @param callback обратный вызов, уведомляемый об успешном удалении или об ошибке
     */
    public void destroy(final T model, final VoidCallback callback) {
        // The response body is ignored. callback must be non-null, since both paths call it
        // without a check.
        invokeMethod("remove", getConverter().serialize(model), new Adapter.Callback() {
            @Override
            public void onError(Throwable t) {
                callback.onError(t);
            }

            @Override
            public void onSuccess(String body) {
                callback.onSuccess();
            }
        });
    }

    /**
     * Метод, запрашивающий с сервера объект по его id
     *
     * @param id идентификатор запрашиваемого объекта
     * @return экземпляр класса {@link T}, созданный по ответу сервера
     * @throws IOException при ошибке выполнения запроса
     */
    public T findById(Object id) throws IOException {
        JsonObject filterJson = new JsonObject();
        // id must be non-null. It is sent in its string form, e.g. 42 becomes "42".
        filterJson.addProperty("id", id.toString());
        // The casts pick the overload. invokeStaticMethod has variants that differ in the third
        // parameter type, so a bare null there would be ambiguous.
        return (T) invokeStaticMethod("findById", (JsonElement) filterJson, (JsonElement) null,
                new Adapter.ModelObjectResponseHandler<T>(this));
    }

    /**
     * Метод, запрашивающий с сервера объект по его id и передающий результат в callback
     */
    public void findById(Object id, ObjectCallback<T> callback) {
        JsonObject filterJson = new JsonObject();
        filterJson.addProperty("id", id.toString());
        invokeStaticMethod("findById", (JsonElement) filterJson, (JsonElement) null,
                new Adapter.ModelObjectCallback<T>(this, callback));
    }

    public List<T> find() throws IOException {
        // A null filter requests the same "all" route with no filter.
        return find(null);
    }

    public ResponseBody findStream(JsonObject filterModel) throws IOException {
        // The body comes back unparsed, and the caller must close it.
        return invokeStaticMethod("all", null, filterModel);
    }

    public List<T> find(JsonObject filterModel) throws IOException {
        return (List) invokeStaticMethod("all", null,  filterModel,
                new Adapter.ModelArrayResponseHandler<T>(this));
    }

    public void find(JsonObject filterModel, ListCallback<T> modelArray) {
        invokeStaticMethod("all", null,  filterModel,
                new Adapter.JsonListParser<T>(this, modelArray));
    }

    public List<T> findAll() throws IOException {
        return (List) invokeStaticMethod("all", (JsonElement) null, (JsonElement) null,
                new Adapter.ModelArrayResponseHandler(this));
    }

    public void findAll(ListCallback<T> callback) {
        invokeStaticMethod("all", (JsonElement) null, (JsonElement) null,
                new Adapter.JsonListParser<T>(this, callback));
    }

    /**
     * Метод, добавляющий наблюдателя observer в массив наблюдателей observable класса {@link OrmModelObservable}
     */
    public void registerObserver(ModelRepository.OrmModelObserver<T> observer) {
        // android.database.Observable throws on a null or already-registered observer, so register
        // each observer only once.
        this.observable.registerObserver(observer);
    }

    /**
     * Метод, удаляющий наблюдателя observer из массива наблюдателей observable класса {@link OrmModelObservable}
     */
    public void unregisterObserver(ModelRepository.OrmModelObserver<T> observer) {
        // Unregistering an observer that is not registered also throws.
        this.observable.unregisterObserver(observer);
    }

    public void unregisterAll() {
        this.observable.unregisterAll();
    }

    /**
     * Уведомляет всех наблюдателей в главном потоке и ждёт завершения уведомления
     */
    public void notifyObservers(final ModelRepository.onObserverListener<T> listener) {
        // A null listener returns at once without posting anything.
        if (listener != null) {
            // The semaphore starts with zero permits, so acquire blocks until the main-thread
            // runnable releases one.
            final Semaphore semaphore = new Semaphore(0);
            handler.post(new Runnable() {
                @Override public void run() {
                    try {
                        // Observers are visited in the order they were registered.
                        for (ModelRepository.OrmModelObserver<T> observer : observable) {
                            try {
                                listener.onObserver(observer);
                            }catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }finally {
                        // The release sits in finally so the waiting thread resumes even when an
                        // observer throws.
                        semaphore.release();
                    }
                }
            });
            try {
                // This must not run on the main thread, because the posted runnable would queue
                // behind this blocked call. If the wait is interrupted, the method returns early,
                // logs the exception and restores the interrupt status.
                semaphore.acquire();
            }catch (Exception e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        }
    }

    public interface FindCallback<T extends OrmModel> extends ObjectCallback<T> {}

    public interface FindAllCallback<T extends OrmModel> extends ListCallback<T> {}

    /**
     * The interface is empty. Callers reach subtype methods through instanceof checks, as
     * makePosted does.
     */
    public interface OrmModelObserver<T extends OrmModel> {

    }

    /**
     * Exposes the platform Observable's protected mObservers list for iteration in
     * notifyObservers.
     */
    static class OrmModelObservable<K extends OrmModel> extends Observable<ModelRepository.OrmModelObserver<K>> implements Iterable<ModelRepository.OrmModelObserver<K>> {

        public boolean hasObservers() {
            return mObservers != null && !mObservers.isEmpty();
        }

        public Iterator<ModelRepository.OrmModelObserver<K>> iterator() {
            return mObservers.iterator();
        }
    }

    public interface onObserverListener<T extends OrmModel> {
        void onObserver(ModelRepository.OrmModelObserver<T> observer) throws SQLException;
    }

}
