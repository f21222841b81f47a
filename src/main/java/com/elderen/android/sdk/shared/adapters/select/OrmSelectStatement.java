/*
 * Abstract step that takes a value of type V and returns the selected form of it.
 */
package com.elderen.android.sdk.shared.adapters.select;

public abstract class OrmSelectStatement<V> {
    public abstract V select(V toSelect) throws Exception;
}
