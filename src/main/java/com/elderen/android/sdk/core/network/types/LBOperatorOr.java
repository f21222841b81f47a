/*
 * List of where maps that LBFilterWhere.put stores under the "or" key.
 */
package com.elderen.android.sdk.core.network.types;

import java.util.ArrayList;

public class LBOperatorOr extends ArrayList<LBFilterWhere> {
}
