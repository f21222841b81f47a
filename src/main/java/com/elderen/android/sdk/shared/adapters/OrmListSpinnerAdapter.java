/*
 * Spinner adapter whose items are handed in directly as the list passed to fetchObjects, which
 * replaces or extends them synchronously on the main thread. Item ids come from item hash codes,
 * and release has nothing to free.
 */
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrmListSpinnerAdapter<T> extends OrmSpinnerAdapter<T, List<T>> {
    /**
     * Null until the first fetch; getCount reports 0 then, but getItem and getItemId would throw.
     */
    protected List<T> objects;

    public OrmListSpinnerAdapter(Context context, Class<T> dataClass) {
        super(context, dataClass);
    }

    @Override
    public int getCount() {
        return objects != null ? objects.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItemId(getItem(position));
    }

    @Override
    public long getItemId(T item) {
        // Equal items share an id because it is the hash code widened to long; a null item gets 0.
        return item != null ? item.hashCode() : 0;
    }

    @Override
    public long getItemPosition(T item) {
        // Returns -1 for a null item, before the first load, or when the item is not in the list.
        return objects != null && item != null ? objects.indexOf(item) : -1;
    }

    protected List<T> createFilter() {
        return Collections.emptyList();
    }

    @Override
    protected Completable fetchObjects(List<T> lbFilter, boolean replace) throws Exception {
        return Completable.create(emitter -> {

                try {
                    // Replace keeps the caller's list itself, so later appends go into it; a null
                    // list becomes an empty ArrayList below, while appending a null list throws in
                    // addAll and reaches onError.
                    if (replace) {
                        this.objects = lbFilter;
                    } else {
                        if (this.objects == null) {
                            this.objects = new ArrayList<>();
                        }
                        this.objects.addAll(lbFilter);
                    }
                    if (this.objects == null) {
                        this.objects = new ArrayList<>();
                    }

                    emitter.onComplete();

                } catch (Exception e) {
                    emitter.onError(e);
                }
            }
        ).subscribeOn(AndroidSchedulers.mainThread())
        .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void release() {

    }
}
