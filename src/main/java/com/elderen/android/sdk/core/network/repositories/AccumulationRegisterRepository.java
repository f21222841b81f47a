package com.elderen.android.sdk.core.network.repositories;

import com.google.gson.JsonObject;
import com.elderen.android.sdk.core.models.core.OrmAccumulationRegister;
import com.elderen.android.sdk.core.network.Adapter;
import com.elderen.android.sdk.core.network.RestContract;
import com.elderen.android.sdk.core.network.RestContractItem;

import java.io.IOException;
import java.util.List;

/**
 * Класс, необходимый для запросов Нативи к серверу, предназначенных для работы с регистрами типа "Оборотный",
 * а так же методов, связанных с логикой, общей для всех регистров типа "Оборотный"
 * <p>
 * ассоциации:
 * {@link OrmAccumulationRegister} используется в качестве параметра
 * для типизации класса
 * <p>
 * наследование:
 * класс является наследником класса {@link RegisterRepository}
 *
 * @see RegisterRepository
 */
public abstract class AccumulationRegisterRepository<T extends OrmAccumulationRegister> extends RegisterRepository<T> {

    /**
     * Метод, необходимый для создания экземпляра класса {@link AccumulationRegisterRepository},
     * в котором имя сущности используется и как значение nameForRestUrl
     *
     * @param accumulationRegisterName имя сущности, задающее также значение nameForRestUrl для
     *                     создаваемого экземпляра класса
     */
    public AccumulationRegisterRepository(String accumulationRegisterName) {
        // The one string is passed through unchanged, so whatever RegisterRepository does with a
        // single name applies here too.
        super(accumulationRegisterName);
    }

    /**
     * Метод, необходимый для создания экземпляра класса {@link AccumulationRegisterRepository}
     * без задания параметра nameForRestUrl
     *
     * @param accumulationRegisterName    параметр, указывающий имя сущности, связанной с создаваемым экземпляром класса
     * @param accumulationRegisterPayload параметр, указывающий класс, представляющий сущность в приложении
     */
    public AccumulationRegisterRepository(String accumulationRegisterName, Class<T> accumulationRegisterPayload) {
        super(accumulationRegisterName, accumulationRegisterPayload);
    }

    /**
     * Метод, необходимый для создания экземпляра класса {@link AccumulationRegisterRepository}
     * с заданием параметра nameForRestUrl
     *
     * @param mName          имя сущности, связанной с создаваемым экземпляром класса
     * @param nameForRestUrl параметр, задающий значение свойства nameForRestUrl для
     *                     создаваемого экземпляра класса
     * @param modelClass параметр, указывающий класс, представляющий сущность в приложении
     */
    public AccumulationRegisterRepository(String mName, String nameForRestUrl, Class<T> modelClass) {
        super(mName, nameForRestUrl, modelClass);
    }

    /**
     * Метод, необходимый для создания экземпляра класса {@link AccumulationRegisterRepository}
     *
     * @param modelClass параметр, указывающий класс, представляющий сущность в приложении
     * @param mName      значение nameForRestUrl; если null, используется простое имя класса modelClass
     */
    public AccumulationRegisterRepository(Class<T> modelClass, String mName) {
        // Putting the class first selects this overload rather than the (String, Class) one, so
        // here the string is the URL segment and not the entity name.
        super(modelClass, mName);
    }

    /**
     * Метод, необходимый для создания описания взаимодействия нашей сущности с сервером Нативи
     * <p>
     * К контракту по умолчанию, созданному в классе-предке {@link RegisterRepository#createContract()},
     * добавляется элемент {@link RestContractItem} для запроса balance
     */
    @Override public RestContract createContract() {
        // The inherited routes are built first so the balance route is added to them instead of
        // standing alone.
        RestContract contract = super.createContract();
        String className = getClassName();
        /* Добавляем новый запрос
        * {"method": "GET", "url": "/{nameForRestUrl}/balance"}
        * и метод обработки этого запроса {className}.balance
        */
        contract.addItem(new RestContractItem("/" + getNameForRestUrl() + "/balance", "GET"), className + ".balance");
        return contract;
    }

    /**
     * Метод, запрашивающий с сервера данные о балансах для заданного отбора
     *
     * @param whereFilters параметры запроса, передаваемые серверу
     * @return список записей регистра, полученных с сервера
     * @throws IOException при ошибке выполнения запроса
     */
    public List<T> balance(JsonObject whereFilters) throws IOException {
        // The name "balance" pairs this call with the route added in createContract, so renaming
        // one means renaming the other. The second argument is null because the route has no
        // placeholder.
        return invokeStaticMethod("balance", null, whereFilters, new Adapter.ModelArrayResponseHandler(this));
    }
}
