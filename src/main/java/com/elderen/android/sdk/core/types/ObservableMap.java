/*
 * Joins the Map contract with observer registration; observers extend MapObserver, whose callbacks
 * do nothing by default, so subclasses override only the events they need.
 */
package com.elderen.android.sdk.core.types;

import java.util.Map;

public interface ObservableMap<K, V> extends Map<K, V>, Observable<ObservableMap.MapObserver<K, V>> {

    abstract class MapObserver<K, V> {

        public void onChange(K key, V oldValue, V newValue) {
        }

        public void onPut(K key, V oldValue, V newValue) {
        }

        public void onRemove(K key, V value) {
        }

        public String getKey() {
            return null;
        }

    }

}
