/*
 * List of values that LBFilterWhere.put stores under the "nin" key.
 */
package com.elderen.android.sdk.core.network.types;

import java.util.ArrayList;

public class LBOperatorNin extends ArrayList<Object> {
}
