package com.elderen.android.sdk.core.network.repositories;

import com.google.gson.JsonObject;
import com.elderen.android.sdk.core.models.core.OrmDocument;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.network.Adapter;
import com.elderen.android.sdk.core.network.RestContract;
import com.elderen.android.sdk.core.network.RestContractItem;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Класс, необходимый для запросов Нативи к серверу, предназначенных для работы с документами,
 * а так же методов, связанных с логикой, общей для всех документов
 * <p>
 * ассоциации:
 * OrmDocumentObserver используется для уведомления наблюдателей о проведении документа
 * OrmDocument используется в качестве параметра для типизации класса
 * <p>
 * наследование:
 * класс является наследником класса {@link ObjectRepository}
 *
 * @see ObjectRepository
 * @see OrmDocument
 */
public class DocumentRepository<T extends OrmDocument> extends ObjectRepository<T> {

    public DocumentRepository(String documentName) {
        super(documentName);
    }

    public DocumentRepository(String documentName, Class<T> modelClass) {
        super(documentName, modelClass);
    }

    public DocumentRepository(String documentName, String idForRestUrl, Class<T> modelClass) {
        super(documentName, idForRestUrl, modelClass);
    }

    public DocumentRepository(Class<T> modelClass, String documentName) {
        super(modelClass, documentName);
    }

    /**
     * Метод, необходимый для создания описания взаимодействия нашей сущности с сервером Нативи
     * <p>
     * К контракту по умолчанию, созданному в классе-предке {@link ObjectRepository#createContract()},
     * добавляется элемент {@link RestContractItem} для запроса makePosted
     */
    @Override public RestContract createContract() {
        // The inherited routes are built first, and makePosted is added to them.
        RestContract contract = super.createContract();
        String className = getClassName();
        /* Добавляем новый запрос
        * {"method": "POST", "url": "/{nameForRestUrl}/makePosted?mode=:mode"}
        * и метод обработки этого запроса {className}.makePosted
        */
        contract.addItem(new RestContractItem(
            "/" + getNameForRestUrl() + "/makePosted?mode=:mode", "POST"), className + ".makePosted");
        return contract;
    }

    /**
     * Наблюдатель, получающий уведомления до и после проведения документа
     */
    public interface OrmDocumentObserver<K extends OrmModel> extends ObjectRepository.OrmObjectObserver<K> {
        /**
         * Both callbacks run on the main thread while the posting thread waits for them. A
         * SQLException thrown here stops the remaining observers from being called.
         */
        void afterMakePosted(K document) throws SQLException;
        void beforeMakePosted(K document) throws SQLException;
    }

    /**
     * Метод, отправляющий на сервер запрос POST на проведение документа document в заданном режиме
     * и возвращающий документ, полученный с сервера
     *
     * @param document проводимый документ
     * @param mode     параметры запроса, содержащие режим проведения
     * @return документ, полученный с сервера
     * @throws IOException при ошибке выполнения запроса
     */
    public T makePosted(T document, JsonObject mode) throws IOException {
        //перед вызовом метода makePosted у экземпляра класса document послылаем его наблюдателям метод beforeMakePosted,
        //чтобы они могли выполнить действия до вызова метода поста приложением
        notifyObservers(new onObserverListener<T>() {
            // makePosted must not be called on the main thread. This listener runs there while the
            // caller blocks in notifyObservers, so calling from the main thread would wait
            // forever.
            @Override public void onObserver(OrmModelObserver<T> ormModelObserver) throws SQLException {
                // Observers that implement only the base interface are skipped.
                if (ormModelObserver instanceof OrmDocumentObserver ) {
                    ((OrmDocumentObserver<T>) ormModelObserver).beforeMakePosted(document);
                }
            }
        });
        // mode goes in the second argument and the serialized document in the third. If this
        // throws IOException, afterMakePosted is never sent.
        T response = invokeStaticMethod(
            "makePosted", mode, getConverter().serialize(document), new Adapter.ModelObjectResponseHandler(this));
        //после вызова метода makePosted у экземпляра класса document послылаем его наблюдателям метод afterMakePosted,
        //чтобы они могли выполнить действия после вызова метода поста приложением
        notifyObservers(new onObserverListener<T>() {
            @Override
            public void onObserver(OrmModelObserver<T> ormModelObserver) throws SQLException {
                // afterMakePosted receives the server's document, not the one passed in, so
                // observers see the server-side state.
                if (ormModelObserver instanceof OrmDocumentObserver ) {
                    ((OrmDocumentObserver<T>) ormModelObserver).afterMakePosted(response);
                }
            }
        });
        return response;
    }

}
