/*
 * Recycler adapter whose items are handed in directly: the list passed as the filter to
 * fetchObjects replaces or extends the items. All work runs synchronously on the main thread, and
 * release has nothing to free.
 */
package com.elderen.android.sdk.shared.adapters;

import android.content.Context;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrmListRecyclerAdapter<T> extends OrmRecyclerAdapter<T, List<T>> {
    /**
     * Null until the first fetch; getItem and getItemPosition need it set.
     */
    protected List<T> objects;

    public OrmListRecyclerAdapter(Context context, Class<T> dataClass) {
        super(context, dataClass);
    }

    @Override
    public int getItemCount() {
        return objects != null ? objects.size() : 0;
    }

    @Override
    public T getItem(int location) {
        return objects.get(location);
    }

    @Override
    public long getItemPosition(T item) {
        return objects.indexOf(item);
    }

    protected List<T> createFilter() {
        // An empty immutable list, so a fetch with it adds no items.
        return Collections.emptyList();
    }

    @Override
    protected Completable fetchObjects(List<T> lbFilter, boolean replace) throws Exception {
        return Completable.create(emitter -> {

                try {
                    // Replace keeps the caller's list itself, so later appends write into that
                    // list; a null list becomes an empty one below, while appending a null list
                    // throws inside addAll and reaches onError.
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
    public List<T> getItemList() {
        return objects;
    }

    @Override
    public void release() {

    }
}
