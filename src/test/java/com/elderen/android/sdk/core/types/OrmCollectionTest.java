/*
 * Tests that OrmCollection reports each edit to its registered observers as insert, change or
 * remove events that carry the row's index and value. A shared observer turns every Change into a
 * "kind index value" string in events, so one list comparison checks the kind, order and position
 * of all events at once. A second test checks that an unregistered observer gets nothing.
 */
package com.elderen.android.sdk.core.types;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The document line lists tell their screens which rows were inserted, changed or removed.
 */
public class OrmCollectionTest {

    /**
     * JUnit creates a new test instance for each method, so every test starts with an empty events
     * list.
     */
    private final List<String> events = new ArrayList<>();

    private final ObservableList.ListObserver<String> observer = new ObservableList.ListObserver<String>() {
        @Override
        public void onChange(Collection<ObservableList.Change<String>> changes) {
            record("change", changes);
        }

        @Override
        public void onInsert(Collection<ObservableList.Change<String>> changes) {
            record("insert", changes);
        }

        @Override
        public void onRemove(Collection<ObservableList.Change<String>> changes) {
            record("remove", changes);
        }
    };

    /**
     * Each Change becomes its own entry, so a batch of two changes adds two strings in the order
     * the batch gives them.
     */
    private void record(String kind, Collection<ObservableList.Change<String>> changes) {
        for (ObservableList.Change<String> change : changes)
            events.add(kind + " " + change.index + " " + change.value);
    }

    @Test
    public void editsReportTheRowsTheyTouch() {
        OrmCollection<String> lines = new OrmCollection<>();
        lines.add("a");
        // The observer is registered after "a" is added, so that add is not reported and the first
        // expected event is "insert 1 b".
        lines.registerObserver(observer);

        lines.add("b");
        lines.addAll(Arrays.asList("c", "d"));
        lines.set(0, "A");
        // The list is A, b, c, d at this point, so removing "c" reports index 2.
        lines.remove("c");
        // clear reports rows from the end: with A, b, d left, it gives d at 2, then b at 1, then A
        // at 0.
        lines.clear();

        assertEquals(Arrays.asList(
                "insert 1 b",
                "insert 2 c", "insert 3 d",
                "change 0 A",
                "remove 2 c",
                "remove 2 d", "remove 1 b", "remove 0 A"), events);
    }

    @Test
    public void unregisteredObserverHearsNothing() {
        OrmCollection<String> lines = new OrmCollection<>();
        lines.registerObserver(observer);
        lines.unregisterObserver(observer);

        lines.add("a");
        lines.remove("a");

        // Neither the add nor the remove may reach the observer once it is unregistered.
        assertEquals(0, events.size());
    }
}
