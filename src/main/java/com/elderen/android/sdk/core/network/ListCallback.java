package com.elderen.android.sdk.core.network;

import java.util.List;

/**
 * Интерфейс финального результата для асинхронного метода
 */

public interface ListCallback<T> {

    /**
     * items may be null, because ModelListCallback passes null for a null array.
     */
    void onSuccess(List<T> items);

    void onError(Throwable error);
}
