/*
 * Search step for in-memory lists; it adds no behaviour of its own.
 */
package com.elderen.android.sdk.shared.adapters.search;

import java.util.List;

public abstract class OrmListSearchStatement<T> extends OrmSearchStatement<List<T>> { }
