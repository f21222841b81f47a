/*
 * Holds one value in a field named lte; LBFilterWhere.put stores it under the "lte" key.
 */
package com.elderen.android.sdk.core.network.types;

public class LBOperatorLte {
    private Object lte;

    public LBOperatorLte(Object value) {
        this.lte = value;
    }

    public Object getValue() {
        return lte;
    }

    public void setValue(Object value) {
        this.lte = value;
    }

}
