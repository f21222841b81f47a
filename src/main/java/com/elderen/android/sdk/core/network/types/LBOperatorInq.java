/*
 * List of values that LBFilterWhere.put stores under the "inq" key.
 */
package com.elderen.android.sdk.core.network.types;

import java.util.ArrayList;

public class LBOperatorInq extends ArrayList<Object> {
}
