/*
 * Map from property name to a Boolean flag, used as an LBFilter's fields.
 */
package com.elderen.android.sdk.core.network.types;

import java.util.HashMap;

@SuppressWarnings("serial")
public class LBFilterFields extends HashMap<String, Boolean> {
}
