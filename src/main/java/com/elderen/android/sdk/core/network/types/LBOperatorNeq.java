/*
 * Holds one value in a field named neq; LBFilterWhere.put stores it under the "neq" key.
 */
package com.elderen.android.sdk.core.network.types;

public class LBOperatorNeq {
    private Object neq;

    public LBOperatorNeq(Object value) {
        this.neq = value;
    }

    public Object getValue() {
        return neq;
    }

    public void setValue(Object value) {
        this.neq = value;
    }

}
