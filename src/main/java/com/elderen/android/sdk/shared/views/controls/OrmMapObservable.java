/*
 * An observable for one key of an OrmMap. The constructor registers a map observer whose getKey
 * reports this observable's key and whose callbacks forward to notifyChanged. get and set read and
 * write that key through the weak reference; if the map has been collected, set does nothing and
 * get returns null.
 */
package com.elderen.android.sdk.shared.views.controls;

import com.elderen.android.sdk.core.types.ObservableMap;
import com.elderen.android.sdk.core.types.OrmMap;

public class OrmMapObservable<T extends OrmMap, K> extends OrmKeyValueObservable<T, K> {
    public OrmMapObservable(T object, String key) {
        super(object, key);
        object.registerObserver(new ObservableMap.MapObserver() {
            @Override
            public String getKey() {
                return OrmMapObservable.this.getKey();
            }

            @Override
            public void onChange(Object map, Object oldValue, Object newValue) {
                notifyChanged((K) oldValue, (K) newValue);
            }

            @Override
            public void onPut(Object map, Object key, Object value) {
                notifyChanged((K) key, (K) value);
            }

            @Override
            public void onRemove(Object map, Object oldValue) {
                // A removal is reported as a change from the old value to null.
                notifyChanged((K) oldValue, null);
            }
        });
    }

    @Override
    public void set(K value) {
        OrmMap map = getObjectRef().get();
        if (map != null) {
            // If the map has already been collected, the write is silently skipped.
            map.put(getKey(), value);
        }
    }

    @Override
    public K get() {
        OrmMap map = getObjectRef().get();
        if (map != null) {
            return (K)map.get(getKey());
        }
        return null;
    }
}
