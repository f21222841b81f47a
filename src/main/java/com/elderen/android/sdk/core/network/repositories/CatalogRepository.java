package com.elderen.android.sdk.core.network.repositories;

import com.elderen.android.sdk.core.models.core.OrmCatalog;

/**
 * Класс, необходимый для запросов Нативи к серверу, предназначенных для работы с каталогами,
 * а так же методов, связанных с логикой, общей для всех каталогов
 * <p>
 * ассоциации:
 * OrmCatalog используется в качестве параметра для типизации класса
 * <p>
 * наследование:
 * класс является наследником класса {@link ObjectRepository}
 *
 * @see ObjectRepository
 * @see OrmCatalog
 */
public abstract class CatalogRepository<T extends OrmCatalog> extends ObjectRepository<T> {

    /**
     * Catalogs add no routes of their own. Every overload only passes its arguments up, and
     * swapping the two-argument order picks a different overload.
     */
    public CatalogRepository(String catalogName) {
        super(catalogName);
    }

    public CatalogRepository(String catalogName, Class<T> modelClass) {
        super(catalogName, modelClass);
    }

    public CatalogRepository(String catalogName, String idForRestUrl, Class<T> modelClass) {
        super(catalogName, idForRestUrl, modelClass);
    }

    public CatalogRepository(Class<T> modelClass, String catalogName) {
        super(modelClass, catalogName);
    }
}
