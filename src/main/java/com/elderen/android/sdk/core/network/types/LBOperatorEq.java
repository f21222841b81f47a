/*
 * Holds one value in a field named eq; LBFilterWhere.put stores it under the "eq" key.
 */
package com.elderen.android.sdk.core.network.types;

public class LBOperatorEq {
    private Object eq;

    public LBOperatorEq(Object value) {
        this.eq = value;
    }

    public Object getValue() {
        return eq;
    }

    public void setValue(Object value) {
        this.eq = value;
    }

}
