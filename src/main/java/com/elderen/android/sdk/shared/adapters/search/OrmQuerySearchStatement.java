/*
 * Search step for ORMLite QueryBuilders over models keyed by UUID; it adds no behaviour of its
 * own.
 */
package com.elderen.android.sdk.shared.adapters.search;

import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.sdk.core.models.core.OrmModel;

import java.util.UUID;

public abstract class OrmQuerySearchStatement<T extends OrmModel> extends OrmSearchStatement<QueryBuilder<T, UUID>> { }
