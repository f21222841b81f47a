/*
 * Sort step for ORMLite QueryBuilders over UUID-keyed models; it adds no behaviour.
 */
package com.elderen.android.sdk.shared.adapters.sort;

import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.sdk.core.models.core.OrmModel;

import java.util.UUID;

public abstract class OrmQuerySortStatement<T extends OrmModel> extends OrmSortStatement<QueryBuilder<T, UUID>> { }
