/*
 * Select step for in-memory lists; it adds no behaviour.
 */
package com.elderen.android.sdk.shared.adapters.select;

import java.util.List;

public abstract class OrmListSelectStatement<T> extends OrmSelectStatement<List<T>> {}
