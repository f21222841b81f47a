/*
 * Stand-in for two members of the ORMLite build this code was written against, which the served
 * ORMLite lacks: StatementBuilder.where(boolean reset) and Where.getClauseStackLevel(). Callers
 * use these so that a search or filter adds its clauses to the where that an earlier statement
 * started on the same builder.
 */
package com.j256.ormlite.stmt;

import java.lang.reflect.Field;

public final class WhereClauses {

    private WhereClauses() {}

    // The builder's where; a new one when reset is asked or none was started yet
    public static <T, ID> Where<T, ID> where(StatementBuilder<T, ID> builder, boolean reset) {
        return reset || builder.where == null ? builder.where() : builder.where;
    }

    // The number of clauses on the where's stack (0 for an empty where)
    public static int getClauseStackLevel(Where<?, ?> where) {
        try {
            Field field = Where.class.getDeclaredField("clauseStackLevel");
            field.setAccessible(true);
            return field.getInt(where);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
