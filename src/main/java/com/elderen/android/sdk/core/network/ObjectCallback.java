package com.elderen.android.sdk.core.network;

/**
 * Интерфейс конечного результата для асинхронного метода
 */

public interface ObjectCallback<T> {

    /**
     * object may be null when ModelObjectCallback receives a null item.
     */
    void onSuccess(T object);

    void onError(Throwable error);
}
