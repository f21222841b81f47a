/*
 * Null-aware equality: two nulls are equal only when considerNulls is true; otherwise any null
 * gives false.
 */
package com.elderen.android.sdk.shared.helpers;

public final class CompareHelper {
	
	public static <K> boolean equal(K o1, K o2, boolean considerNulls) {
		// null check
		if ((o1 == null) || (o2 == null)) {
			return considerNulls ? ((o1 == null) && (o2 == null)) : false;
		}
		
		return o1.equals(o2);
	}
	
}
