/*
 * List of where maps that LBFilterWhere.put stores under the "and" key.
 */
package com.elderen.android.sdk.core.network.types;

import java.util.ArrayList;

public class LBOperatorAnd extends ArrayList<LBFilterWhere> {
}
