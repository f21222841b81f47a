/*
 * Sort step for in-memory lists; it adds no behaviour.
 */
package com.elderen.android.sdk.shared.adapters.sort;

import java.util.List;

public abstract class OrmListSortStatement<T> extends OrmSortStatement<List<T>> { }
