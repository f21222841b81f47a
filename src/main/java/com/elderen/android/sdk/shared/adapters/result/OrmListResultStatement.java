/*
 * Result step over an in-memory list; its release has nothing to free.
 */
package com.elderen.android.sdk.shared.adapters.result;

import java.util.List;

public abstract class OrmListResultStatement<T> extends OrmResultStatement<List<T>> {

    @Override
    public void release() {

    }
}
