/*
 * Holds one value in a field named gt; LBFilterWhere.put stores it under the "gt" key.
 */
package com.elderen.android.sdk.core.network.types;

public class LBOperatorGt {
    private Object gt;

    public LBOperatorGt(Object value) {
        this.gt = value;
    }

    public Object getValue() {
        return gt;
    }

    public void setValue(Object value) {
        this.gt = value;
    }

}
