package com.elderen.android.sdk.core.network;

/**
 * Интерфейс финального результата для асинхронного метода
 */

public interface ListLazyCallback<T> {

    /** Вызывается при загрузке каждого объекта */
    void onObject(T object);

    /** Вызывается в конце, когда все объекты обработаны */
    void onSuccess();

    /** Вызывается при возникновении ошибки */
    void onError(Throwable error);
}
