/*
 * Extends LinkedHashMap to record, for each key written through put, the time of its latest write
 * in updateMap, and to report writes and removals to registered MapObservers. putAll and
 * fromParcelable both go through put, so each entry they add is timestamped and announced. An
 * observer whose getKey() is null hears about every key; any other observer hears only about the
 * key it equals.
 */
package com.elderen.android.sdk.core.types;

import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class OrmMap<K, V> extends LinkedHashMap<K, V> implements ObservableMap<K, V> {

	private Map<K, DateTime> updateMap = new LinkedHashMap<K, DateTime>();

	public OrmMap() {
		super();
	}

	public OrmMap(int capacity) {
		super(capacity);
	}

	public OrmMap(Map<K, V> map) {
		super(map);
	}

	@Override
	public V put(K key, V value) {
		// Observers receive the previous value, null when the key was absent or mapped to null,
		// along with the new one.
		V ret = super.put(key, value);
		updateMap.put(key, new DateTime());
		for (MapObserver<K, V> observer : observers) {
			if (observer.getKey() == null || observer.getKey().equals(key)) {
				observer.onPut(key, ret, value);
			}
		}
		return ret;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map) {

		// put() already notifies the observers of each entry
		for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
			this.put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public V remove(Object key) {
		// Observers are told even when the key was absent, with null as the removed value; the
		// cast to K is unchecked and cannot fail here.
		V ret = super.remove(key);
		updateMap.remove(key);

		K k = (K) key;
		for (MapObserver<K, V> observer : observers) {
			if (observer.getKey() == null || observer.getKey().equals(k)) {
				observer.onRemove(k, ret);
			}
		}
		return ret;
	}

	public <T> T unsafeGet(K key) {
		return unsafeGet(key, null);
	}

	@SuppressWarnings("unchecked")
	public <T> T unsafeGet(K key, T def) {
		Object value = get(key);
		if (value == null) {
			return def;
		} else {
			return (T) value;
		}
	}

	/**
	 * A null source gives null; entries keep the source's iteration order.
	 */
	public static <K, T> OrmMap<K, T> fromParcelable(Map<K, ? extends Parcelable> map) {
		if (map == null) {
			return null;
		} else {
			OrmMap<K, T> ret = new OrmMap<K, T>(map.size());
			for (Entry<K, ? extends Parcelable> entry : map.entrySet()) {

				@SuppressWarnings("unchecked")
				T value = (T) entry.getValue();
				ret.put(entry.getKey(), value);
			}

			return ret;
		}
	}

	// OBSERVABLE
	protected final transient ArrayList<MapObserver<K, V>> observers = new ArrayList<MapObserver<K, V>>();

	@Override
	public void registerObserver(MapObserver<K, V> observer) {
		if (observer == null) {
			throw new IllegalStateException("Observer is null.");
		}

		synchronized (observers) {

			if (observers.contains(observer)) {
				throw new IllegalStateException("Observer " + observer + " is already registered.");
			}
			observers.add(observer);
		}
	}

	/**
	 * Unlike OrmObservable, an observer that was never registered makes this throw.
	 */
	@Override
	public void unregisterObserver(MapObserver<K, V> observer) {
		if (observer == null) {
			throw new IllegalStateException("Observer is null.");
		}
		synchronized (observers) {

			int index = observers.indexOf(observer);
			if (index == -1) {
				throw new IllegalStateException("Observer " + observer + " was not registered.");
			}
			observers.remove(index);
		}
	}

	@Override
	public void unregisterAll() {
		synchronized (observers) {
			observers.clear();
		}
	}

	public Map<K, DateTime> getUpdateMap() {
		return updateMap;
	}
}
