package com.elderen.android.sdk.core.types;

import java.util.Collection;
import java.util.List;

/**
 * A list that reports its structural changes to ListObservers as Change entries.
 */
public interface ObservableList<T> extends List<T>, Observable<ObservableList.ListObserver<T>> {

    /**
     * One changed element and its index in the list.
     */
    class Change<T> {
        public final int index;
        public final T value;

        public Change(int index, T value) {
            this.index = index;
            this.value = value;
        }
    }

    /**
     * Callbacks are empty by default, so subclasses override only the events they need.
     */
    abstract class ListObserver<T> {

        public void onChange(Collection<Change<T>> changes) {
        }

        public void onInsert(Collection<Change<T>> changes) {
        }

        public void onRemove(Collection<Change<T>> changes) {
        }

    }

}
