package com.elderen.android.sdk.core.network.repositories;

import com.elderen.android.sdk.core.models.core.OrmFile;
import com.elderen.android.sdk.core.network.Adapter;
import com.elderen.android.sdk.core.network.RestContract;
import com.elderen.android.sdk.core.network.RestContractItem;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Класс, необходимый для запросов Нативи к серверу, предназначенных для работы с файлами,
 * а так же методов, связанных с логикой, общей для всех файлов
 *  <p>
 * ассоциации:
 * OrmFile используется в качестве параметра для типизации класса
 *  <p>
 * наследование:
 * класс является наследником класса {@link CatalogRepository}
 *
 * @see CatalogRepository
 */
public class FileRepository extends CatalogRepository<OrmFile> {

    public FileRepository(String nativiName) {
        // The model class is fixed to OrmFile, so callers pass only names.
        super(nativiName, OrmFile.class);
    }

    public FileRepository(String nativiName, String nameForRestUrl) {
        super(nativiName, nameForRestUrl, OrmFile.class);
    }

    /**
     * Putting the class first selects this overload, and the string follows it.
     */
    public FileRepository(Class<OrmFile> modelClass, String nativiName) {
        super(modelClass, nativiName);
    }

    /**
     * Метод, необходимый для создания описания взаимодействия нашей сущности с сервером Нативи
     * @return - контракт по умолчанию, созданный в классе-предке {@link CatalogRepository#createContract()},
     * дополненный элементом {@link RestContractItem} для загрузки файлов
     */
    @Override public RestContract createContract() {
        // The inherited routes come first. The upload route is created as multipart, unlike the
        // other routes, which are built with the plain constructor.
        RestContract contract = super.createContract();
        String className = getClassName();
        /* Добавляем новый multipart-запрос
         * {"method": "POST", "url": "/{nameForRestUrl}/upload"}
         * и метод обработки этого запроса {className}.upload
         */
        contract.addItem(RestContractItem.createMultipart("/" + getNameForRestUrl() + "/upload", "POST"), className + ".upload");
        return contract;
    }

    /**
     * Метод, необходимый для создания запроса c методом обработки POST, необходимого для загрузки файлов на сервер Нативи
     * @return - список файлов, полученных с сервера в ответ на загрузку
     *
     * @param fileModel - части multipart-запроса, отправляемые на сервер
     * @throws IOException при ошибке выполнения запроса
     */
    public List<OrmFile> upload(Map<String, Object> fileModel) throws IOException {
        // The second argument is null because the route has no placeholder. The reply is parsed
        // with the array handler, so one upload may return several records.
        return invokeStaticMethod("upload", null, fileModel, new Adapter.ModelArrayResponseHandler(this));
    }
}
