/*
 * Contract for adding and removing observers of type T, singly or all together.
 */
package com.elderen.android.sdk.core.types;

public interface Observable<T> {

    void registerObserver(T observer);
    void unregisterObserver(T observer);
    void unregisterAll();

}
