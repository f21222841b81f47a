package com.elderen.android.sdk.core.network.repositories;

import com.google.gson.JsonObject;
import com.elderen.android.sdk.core.models.core.OrmInformationRegister;
import com.elderen.android.sdk.core.network.RestContract;
import com.elderen.android.sdk.core.network.RestContractItem;

import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * Класс, необходимый для запросов Нативи к серверу, предназначенных для работы с регистрами типа "Сведения",
 * а так же методов, связанных с логикой, общей для всех регистров типа "Сведения"
 * <p>
 * ассоциации:
 * {@link OrmInformationRegister} используется в качестве параметра для типизации класса
 *  <p>
 * наследование:
 * класс является наследником класса {@link RegisterRepository}
 *
 * @see RegisterRepository
 */
public abstract class InformationRegisterRepository<T extends OrmInformationRegister> extends RegisterRepository<T> {

    public InformationRegisterRepository(String informationRegisterName) {
        super(informationRegisterName);
    }

    public InformationRegisterRepository(String informationRegisterName, Class<T> modelClass) {
        super(informationRegisterName, modelClass);
    }

    public InformationRegisterRepository(String informationRegisterName, String idForRestUrl, Class<T> modelClass) {
        super(informationRegisterName, idForRestUrl, modelClass);
    }

    public InformationRegisterRepository(Class<T> modelClass, String informationRegisterName) {
        super(modelClass, informationRegisterName);
    }

    /**
     * Метод, необходимый для создания описания взаимодействия нашей сущности с сервером Нативи
     * <p>
     * К контракту по умолчанию, созданному в классе-предке {@link RegisterRepository#createContract()},
     * добавляется элемент {@link RestContractItem} для запроса sliceLast
     */
    @Override public RestContract createContract() {
        // The inherited routes come first, and sliceLast is appended to them.
        RestContract contractItem = super.createContract();
        String className = getClassName();
        /* Добавляем новый запрос
        * {"method": "GET", "url": "/{nameForRestUrl}/sliceLast"}
        * и метод обработки этого запроса {className}.sliceLast
        */
        contractItem.addItem(new RestContractItem("/" + getNameForRestUrl() + "/sliceLast", "GET"), className + ".sliceLast");
        return contractItem;
    }

    /**
     * Метод, запрашивающий с сервера срез последних записей регистра
     *
     * @param period параметры запроса, передаваемые серверу
     * @return необработанное тело ответа сервера
     * @throws IOException при ошибке выполнения запроса
     */
    public ResponseBody sliceLast(JsonObject period) throws IOException {
        // No response handler is passed, so the raw OkHttp body goes back to the caller, who must
        // parse it and close it. The period filter goes in the third argument.
        return invokeStaticMethod("sliceLast", null, period);
    }
}
