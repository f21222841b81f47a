/*
 * Base for sort steps. sort reorders a value of type V according to SortingConditions, which hold
 * a column index and a direction. An enabled flag starts out true. By default the step offers no
 * columns, and subclasses override the column methods to list the columns they can sort by.
 */
package com.elderen.android.sdk.shared.adapters.sort;

public abstract class OrmSortStatement<V> {
    protected SortingConditions conditions;
    /**
     * Nothing in this class reads the flag, so acting on it is left to subclasses or callers.
     */
    protected boolean enabled;

    public OrmSortStatement() {
        this.enabled = true;
    }

    public SortingConditions getConditions() {
        return conditions;
    }

    public void setConditions(SortingConditions conditions) {
        this.conditions = conditions;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public abstract V sort(V toSort) throws Exception;

    /**
     * With these defaults the column count is 0 and getColumnName returns null for any index.
     */
    public int getColumnCount() {
        return 0;
    }

    public String getColumnName(int columnIndex) {
        return null;
    }

    /*----------------------------------------------------------------------------------------------
                                                                 SortingConditions
    ----------------------------------------------------------------------------------------------*/
    public interface SortingConditions {
        int index();
        boolean ascending();
    }
}
