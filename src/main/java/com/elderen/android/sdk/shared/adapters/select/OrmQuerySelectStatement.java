/*
 * Select step for ORMLite QueryBuilders over UUID-keyed models; it adds no behaviour.
 */
package com.elderen.android.sdk.shared.adapters.select;

import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.sdk.core.models.core.OrmModel;

import java.util.UUID;

public abstract class OrmQuerySelectStatement<T extends OrmModel> extends OrmSelectStatement<QueryBuilder<T, UUID>> {}
