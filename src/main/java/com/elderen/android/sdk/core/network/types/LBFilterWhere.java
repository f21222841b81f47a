/*
 * Map of where conditions keyed by property or operator name, with typed put overloads that each
 * store an operator under a fixed key, such as LBOperatorAnd under "and" and LBOperatorLike under
 * "like".
 */
package com.elderen.android.sdk.core.network.types;

import java.util.HashMap;

@SuppressWarnings("serial")
public class LBFilterWhere extends HashMap<String, Object> {

    /**
     * The unchecked cast means a wrong expected type fails with ClassCastException at the caller,
     * not here.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) super.get(key);
    }

    /**
     * A second put of the same operator type replaces the first, as the key is fixed.
     */
    public void put(LBOperatorAnd value) {
        super.put("and", value);
    }

    public void put(LBOperatorOr value) {
        super.put("or", value);
    }

    public void put(LBOperatorInq value) {
        super.put("inq", value);
    }

    public void put(LBOperatorNin value) {
        super.put("nin", value);
    }

    public void put(LBOperatorEq value) {
        super.put("eq", value);
    }

    public void put(LBOperatorGt value) {
        super.put("gt", value);
    }

    public void put(LBOperatorGte value) {
        super.put("gte", value);
    }

    public void put(LBOperatorLt value) {
        super.put("lt", value);
    }

    public void put(LBOperatorLte value) {
        super.put("lte", value);
    }

    public void put(LBOperatorLike value) {
        super.put("like", value);
    }

    public void put(LBOperatorNeq value) {
        super.put("neq", value);
    }
}
