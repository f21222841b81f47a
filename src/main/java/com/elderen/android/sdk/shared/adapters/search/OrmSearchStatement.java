/*
 * Base for search steps. search transforms a value of type V using the SearchingConditions stored
 * through setConditions, and text() supplies the search input. conditions stays null until it is
 * set, and subclasses read the field directly.
 */
package com.elderen.android.sdk.shared.adapters.search;

public abstract class OrmSearchStatement<V> {
    protected SearchingConditions conditions;

    public SearchingConditions getConditions() {
        return conditions;
    }

    public void setConditions(SearchingConditions conditions) {
        this.conditions = conditions;
    }

    public abstract V search(V toSearch) throws Exception;

    /*----------------------------------------------------------------------------------------------
                                                                 SearchingConditions
    ----------------------------------------------------------------------------------------------*/
    public interface SearchingConditions {
        String text();
    }
}
