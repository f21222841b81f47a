/*
 * Keeps observers in a ConcurrentLinkedQueue created on first registration, rejecting null and
 * duplicate observers. Unregistering an observer that was never added only logs a warning, and the
 * unregister calls do nothing before the first registration apart from rejecting null.
 */
package com.elderen.android.sdk.core.types;

import android.util.Log;

import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

public class OrmObservable<T> implements Observable<T> {

	private transient ConcurrentLinkedQueue<T> observers;

	/**
	 * Returns null until the first observer is registered.
	 */
	public Collection<T> getObservers() {
		return observers;
	}

	@Override
	public void registerObserver(T observer) {
		if (observer == null) {
			throw new IllegalStateException("Observer is null.");
		}

		if (observers == null) {
			observers = new ConcurrentLinkedQueue<T>();
		}

		// Duplicates are found with equals, so two equal observers cannot both be held.
		if (observers.contains(observer)) {
			throw new IllegalStateException("Observer " + observer + " is already registered.");
		}
		observers.add(observer);
	}

	@Override
	public void unregisterObserver(T observer) {
		if (observer == null) {
			throw new IllegalStateException("Observer is null.");
		}

		if (observers == null) {
			return;
		}

		if (!observers.contains(observer)) {
			Log.w("OrmObservable", "Observer " + observer + " was not registered.");
			return;
		}
		observers.remove(observer);
	}

	@Override
	public void unregisterAll() {

		if (observers == null) {
			return;
		}

		observers.clear();
	}
}
