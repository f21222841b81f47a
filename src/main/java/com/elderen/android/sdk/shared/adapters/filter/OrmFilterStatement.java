/*
 * Abstract step that takes a value of type V and returns its filtered form.
 */
package com.elderen.android.sdk.shared.adapters.filter;

public abstract class OrmFilterStatement<V> {
    public abstract V filter(V toFilter) throws Exception;
}
