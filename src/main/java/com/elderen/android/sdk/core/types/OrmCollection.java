/*
 * An ArrayList that reports changes made through its overridden add, set, remove, addAll,
 * removeAll, retainAll, removeRange and clear to ListObserver callbacks, as lists of Change
 * entries pairing an index with an element. Each element is also stamped in updateMap with the
 * time it was last added or set. Each mutator runs the ArrayList operation, updates updateMap,
 * then calls onInsert, onChange or onRemove. Bulk removals record their changes before the super
 * call, because the indices and elements are gone afterwards. updateMap is keyed by element, so
 * equal elements share one stamp, and the time queries read it in map insertion order rather than
 * list order.
 */
package com.elderen.android.sdk.core.types;

import android.os.Parcelable;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

public class OrmCollection<T> extends ArrayList<T> implements ObservableList<T> {

    /**
     * Transient, so Java serialization leaves it out. It is null until the first register or
     * unregister call, which is why every mutator checks it for null before notifying.
     */
    protected transient ArrayList<ListObserver<T>> observers;

    // Time at which each element was last added or set
    private Map<T, DateTime> updateMap = new LinkedHashMap<>();

    public OrmCollection() {
        super();
    }

    public OrmCollection(int capacity) {
        super(capacity);
    }

    /**
     * ArrayList has no Iterable constructor, so the elements are copied into a list first. The
     * super constructor does not go through add, so init is what stamps the copied elements.
     */
    public OrmCollection(Iterable<? extends T> iterable) {
        super(Lists.newArrayList(iterable));

        init();
    }

    /**
     * As with the Iterable form, the copy bypasses add, so init must run to give the copied
     * elements stamps. No observers exist yet, so nothing is notified.
     */
    public OrmCollection(Collection<? extends T> collection) {
        super(collection);

        init();
    }

    /**
     * Null input gives null; otherwise each Parcelable is cast to T and appended through add,
     * which stamps it.
     */
    public static <T> OrmCollection<T> fromParcelable(Collection<? extends Parcelable> parcelables) {
        if (parcelables == null) return null;

        OrmCollection<T> ts = new OrmCollection<>(parcelables.size());
        for (Parcelable parcelable : parcelables) ts.add((T) parcelable);
        return ts;
    }

    public static <T> OrmCollection<T> from(Collection<? extends T> ts) {
        if (ts == null) return null;

        OrmCollection<T> result = new OrmCollection<>(ts.size());
        result.addAll(ts);
        return result;
    }

    /**
     * An empty array yields an empty collection, not null.
     */
    public static <T> OrmCollection<T> from(T[] ts) {
        if (ts == null) return null;

        OrmCollection<T> result = new OrmCollection<>(ts.length);
        for (T t : ts) result.add(t);
        return result;
    }

    /**
     * Creates a new DateTime for each element, so stamps can differ slightly; equal elements
     * collapse into one map entry.
     */
    private void init() {
        for (T t : this) {
            updateMap.put(t, new DateTime());
        }
    }

    /**
     * Keeps only stamps strictly earlier than dateTime, so an element stamped exactly at that
     * instant is excluded. A null dateTime gives an empty list.
     */
    public List<T> getBefore(DateTime dateTime) {
        List<T> before = new ArrayList<>();

        if (dateTime == null) return before;

        Set<Map.Entry<T, DateTime>> entrySet = updateMap.entrySet();
        for (Map.Entry<T, DateTime> tDateTimeEntry : entrySet) {
            if (dateTime.isAfter(tDateTimeEntry.getValue())) {
                before.add(tDateTimeEntry.getKey());
            }
        }
        return before;
    }

    /**
     * Mirror of getBefore with strictly later stamps, so for one instant the two results never
     * overlap.
     */
    public List<T> getAfter(DateTime dateTime) {
        List<T> after = new ArrayList<>();

        if (dateTime == null) return after;

        Set<Map.Entry<T, DateTime>> entrySet = updateMap.entrySet();
        for (Map.Entry<T, DateTime> tDateTimeEntry : entrySet) {
            if (dateTime.isBefore(tDateTimeEntry.getValue())) {
                after.add(tDateTimeEntry.getKey());
            }
        }
        return after;
    }

    @Override
    public boolean add(T t) {
        return add(t, new DateTime());
    }

    /**
     * A null dateTime falls back to now. The index is read after super.add, so size() - 1 is the
     * appended slot: adding to a list of 3 gives size 4 and index 3. Putting an existing key
     * replaces its stamp but keeps its LinkedHashMap position.
     */
    public boolean add(T t, DateTime dateTime) {
        boolean add = super.add(t);

        dateTime = dateTime != null ? dateTime : new DateTime();

        updateMap.put(t, dateTime);

        if (observers != null) {
            for (ListObserver<T> observer : observers) {
                observer.onInsert(Collections.singletonList(
                        new Change<>(size() - 1, t)
                ));
            }
        }

        return add;
    }

    /**
     * Only the inserted element is reported; the elements it shifts up are not.
     */
    @Override
    public void add(int index, T object) {
        super.add(index, object);

        updateMap.put(object, new DateTime());

        if (observers != null) {
            for (ListObserver<T> observer : observers) {
                observer.onInsert(Collections.singletonList(
                        new Change<>(index, object)
                ));
            }
        }
    }

    /**
     * Observers receive onChange, not a remove followed by an insert.
     */
    @Override
    public T set(int index, T object) {
        T old = super.set(index, object);

        // Removing before putting matters when old equals object: the stamp ends up refreshed
        // instead of deleted.
        updateMap.remove(old);
        updateMap.put(object, new DateTime());

        if (observers != null) {
            for (ListObserver<T> observer : observers) {
                observer.onChange(Collections.singletonList(
                        new Change<>(index, object)
                ));
            }
        }

        return old;
    }

    @Override
    public T remove(int index) {
        T removed = super.remove(index);

        updateMap.remove(removed);

        if (observers != null) {
            for (ListObserver<T> observer : observers) {
                observer.onRemove(Collections.singletonList(
                        new Change<>(index, removed)
                ));
            }
        }

        return removed;
    }

    @Override
    public boolean remove(Object object) {
        // indexOf must run before super.remove, because afterwards the element is no longer at
        // that position. An absent object gives -1, but nothing is reported because removed is
        // false.
        int index = indexOf(object);
        boolean removed = super.remove(object);

        updateMap.remove(object);

        if (removed) {
            if (observers != null) {
                for (ListObserver<T> observer : observers) {
                    observer.onRemove(Collections.singletonList(
                            new Change<>(index, (T) object)
                    ));
                }
            }
        }

        return removed;
    }

    /**
     * Public here, although the ArrayList method is protected. Walking down from toIndex - 1
     * records the elements while they still exist, so fromIndex 1 and toIndex 4 report indices 3,
     * 2, 1. An empty range notifies nobody.
     */
    @Override
    public void removeRange(int fromIndex, int toIndex) {
        List<Change<T>> changes = new ArrayList<>();

        for (int i = toIndex - 1; i >= fromIndex; i--) {
            T object = get(i);

            changes.add(new Change<>(i, object));
            updateMap.remove(object);
        }

        super.removeRange(fromIndex, toIndex);

        if (!changes.isEmpty()) {
            if (observers != null) {
                for (ListObserver<T> observer : observers) {
                    observer.onRemove(Collections.unmodifiableList(changes));
                }
            }
        }
    }

    /**
     * Records every element in descending index order before the list is emptied; an already empty
     * list notifies nobody.
     */
    @Override
    public void clear() {
        List<Change<T>> changes = new ArrayList<>();

        for (int i = size() - 1; i >= 0; i--) {
            T object = get(i);

            changes.add(new Change<>(i, object));
        }

        super.clear();

        updateMap.clear();

        if (!changes.isEmpty()) {
            if (observers != null) {
                for (ListObserver<T> observer : observers) {
                    observer.onRemove(
                            Collections.unmodifiableList(changes)
                    );
                }
            }
        }
    }

    /**
     * Appended elements are read back from oldSize up to size() - 1 after the insert. Adding 2
     * items to a list of 5 therefore reports indices 5 and 6.
     */
    @Override
    public boolean addAll(Collection<? extends T> collection) {
        int oldSize = size();

        boolean addAll = super.addAll(collection);

        List<Change<T>> changes = new ArrayList<>();

        for (int i = oldSize; i < size(); i++) {
            T object = get(i);

            changes.add(new Change<>(i, object));

            updateMap.put(object, new DateTime());
        }

        if (!changes.isEmpty()) {
            if (observers != null) {
                for (ListObserver<T> observer : observers) {
                    observer.onInsert(
                            Collections.unmodifiableList(changes)
                    );
                }
            }
        }

        return addAll;
    }

    /**
     * The inserted block starts at index and holds size() - oldSize elements. Inserting 3 items at
     * index 2 of a 5-element list reports indices 2, 3 and 4; shifted elements are not reported.
     */
    @Override
    public boolean addAll(int index, Collection<? extends T> collection) {
        int oldSize = size();

        boolean addAll = super.addAll(index, collection);

        List<Change<T>> changes = new ArrayList<>();

        for (int i = index; i < index + size() - oldSize; i++) {
            T object = get(i);

            changes.add(new Change<>(i, object));

            updateMap.put(object, new DateTime());
        }

        if (!changes.isEmpty()) {
            if (observers != null) {
                for (ListObserver<T> observer : observers) {
                    observer.onInsert(
                            Collections.unmodifiableList(changes)
                    );
                }
            }
        }

        return addAll;
    }

    /**
     * Indices are positions before the removal, in descending order. Observers hear only if
     * super.removeAll changed the list.
     */
    @Override
    public boolean removeAll(Collection<?> collection) {
        List<Change<T>> changes = new ArrayList<>();


        for (int i = size() - 1; i >= 0; i--) {
            T object = get(i);

            if (collection.contains(object)) {
                changes.add(new Change<>(i, object));
                updateMap.remove(object);
            }
        }

        boolean removeAll = super.removeAll(collection);

        if (removeAll) {
            if (observers != null) {
                for (ListObserver<T> observer : observers) {
                    observer.onRemove(Collections.unmodifiableList(changes));
                }
            }
        }

        return removeAll;
    }

    /**
     * Same scheme as removeAll, with the test inverted.
     */
    @Override
    public boolean retainAll(Collection<?> collection) {
        List<Change<T>> changes = new ArrayList<>();

        for (int i = size() - 1; i >= 0; i--) {
            T object = get(i);

            if (!collection.contains(object)) {
                changes.add(new Change<>(i, object));
                updateMap.remove(object);
            }
        }

        boolean retainAll = super.retainAll(collection);

        if (retainAll) {
            if (observers != null) {
                for (ListObserver<T> observer : observers) {
                    observer.onRemove(Collections.unmodifiableList(changes));
                }
            }
        }

        return retainAll;
    }

    /**
     * Throws IllegalStateException for null, or for an observer already present by equals.
     */
    @Override
    public void registerObserver(ListObserver<T> observer) {
        if (observer == null)
            throw new IllegalStateException("Observer is null.");

        if (observers == null)
            observers = new ArrayList<>();

        synchronized (observers) {

            if (observers.contains(observer))
                throw new IllegalStateException("Observer " + observer + " is already registered.");

            observers.add(observer);
        }
    }

    /**
     * Throws IllegalStateException for null or for an unregistered observer. If no list exists
     * yet, an empty one is created and the lookup then fails.
     */
    @Override
    public void unregisterObserver(ListObserver<T> observer) {
        if (observer == null)
            throw new IllegalStateException("Observer is null.");

        if (observers == null)
            observers = new ArrayList<>();

        synchronized (observers) {
            int i = observers.indexOf(observer);
            if (i == -1)
                throw new IllegalStateException("Observer " + observer + " was not registered.");

            observers.remove(i);
        }
    }

    @Override
    public void unregisterAll() {
        if (observers != null) {
            synchronized (observers) {
                observers.clear();
            }
        }
    }

    /**
     * The first entry seeds the search, and later entries replace it only when strictly later, so
     * ties go to the earliest-inserted entry. An empty map gives null.
     */
    public T getLastByUpdatedAt() {
        T t = null;

        DateTime lastDateTime = null;
        Set<Map.Entry<T, DateTime>> entrySet = updateMap.entrySet();
        for (Map.Entry<T, DateTime> tDateTimeEntry : entrySet) {
            T key = tDateTimeEntry.getKey();
            DateTime value = tDateTimeEntry.getValue();

            if (lastDateTime != null && value.isAfter(lastDateTime)) {
                lastDateTime = value;
                t = key;
            }

            if (lastDateTime == null) {
                lastDateTime = value;
                t = key;
            }
        }

        return t;
    }

    /**
     * Uses the first occurrence, so a value that also appears earlier gives false. On an empty
     * list indexOf is -1 and size() - 1 is also -1, so the result is true.
     */
    public boolean isLast(T t) {
        return indexOf(t) == (size() - 1);
    }

    /**
     * Returns the live map, so changes made through it affect getBefore, getAfter and
     * getLastByUpdatedAt.
     */
    public Map<T, DateTime> getUpdateMap() {
        return updateMap;
    }

}
