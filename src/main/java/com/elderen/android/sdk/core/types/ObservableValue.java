/*
 * Holds one value and notifies observers on each set. The value is stored before onChange is
 * called on every observer the OrmObservable base returns, so get() inside a callback already sees
 * the new value.
 */
package com.elderen.android.sdk.core.types;

public abstract class ObservableValue<T> extends OrmObservable<ObservableValue.ValueObserver<T>> {

    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;

        if(getObservers() != null && !getObservers().isEmpty())
            for(ValueObserver<T> valueObserver : getObservers())
                valueObserver.onChange(value);
    }

    abstract public static class ValueObserver<T> {
        public void onChange(T value) {
        }

    }

}
