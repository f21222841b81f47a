/*
 * Result step over an ORMLite QueryBuilder. Its release does nothing, and counting and reading
 * results are left to subclasses.
 */
package com.elderen.android.sdk.shared.adapters.result;

import com.j256.ormlite.stmt.QueryBuilder;
import com.elderen.android.sdk.core.models.core.OrmModel;

import java.util.UUID;

public abstract class OrmQueryResultStatement<T extends OrmModel> extends OrmResultStatement<QueryBuilder<T, UUID>> {

    @Override
    public void release() {

    }
}
