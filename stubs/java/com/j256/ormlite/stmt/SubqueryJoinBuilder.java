/*
 * Stand-in for three QueryBuilder members of the ORMLite build this code was written against, which
 * the served ORMLite lacks: subquery(), which makes a builder join as a grouped subquery
 * "(SELECT ...) AS `table`" instead of as its table, setJoinTableName(), which names that subquery
 * otherwise, and join(String on, QueryBuilder, JoinType, JoinWhereOperation), which joins such a
 * subquery on a raw condition. A builder made with of() takes them (the query adapters hand their
 * statements one); the subquery's arguments are bound in the order they appear in the statement.
 */
package com.j256.ormlite.stmt;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SubqueryJoinBuilder<T, ID> extends QueryBuilder<T, ID> {

    private boolean subquery;
    private String joinTableName;
    private final List<Object[]> subqueryJoins = new ArrayList<>();

    private SubqueryJoinBuilder(QueryBuilder<T, ID> builder) {
        super(builder.databaseType, builder.tableInfo, builder.dao);
    }

    // The given builder when it is one of these, else a new, empty one over the same table
    public static <T, ID> SubqueryJoinBuilder<T, ID> of(QueryBuilder<T, ID> builder) {
        return builder instanceof SubqueryJoinBuilder ? (SubqueryJoinBuilder<T, ID>) builder : new SubqueryJoinBuilder<>(builder);
    }

    // Marks this builder to be joined as a subquery
    public SubqueryJoinBuilder<T, ID> subquery() {
        subquery = true;
        return this;
    }

    // The name the subquery is joined under (its table name when not set)
    public SubqueryJoinBuilder<T, ID> setJoinTableName(String joinTableName) {
        this.joinTableName = joinTableName;
        return this;
    }

    private static String joinName(QueryBuilder<?, ?> joined) {
        String name = joined instanceof SubqueryJoinBuilder ? ((SubqueryJoinBuilder<?, ?>) joined).joinTableName : null;
        return name != null ? name : joined.tableName;
    }

    // Joins a subquery builder on a raw condition
    public QueryBuilder<T, ID> join(String on, QueryBuilder<?, ?> joined, JoinType type, JoinWhereOperation operation) {
        subqueryJoins.add(new Object[] { on, joined, type });
        return this;
    }

    // A subquery builder joins on its columns; any other builder joins as ORMLite does it
    @Override
    public QueryBuilder<T, ID> join(String localColumnName, String joinedColumnName, QueryBuilder<?, ?> joined, JoinType type, JoinWhereOperation operation) throws SQLException {
        if (!(joined instanceof SubqueryJoinBuilder) || !((SubqueryJoinBuilder<?, ?>) joined).subquery) {
            return super.join(localColumnName, joinedColumnName, joined, type, operation);
        }
        StringBuilder on = new StringBuilder();
        databaseType.appendEscapedEntityName(on, tableName);
        on.append('.');
        databaseType.appendEscapedEntityName(on, localColumnName);
        on.append(" = ");
        databaseType.appendEscapedEntityName(on, joinName(joined));
        on.append('.');
        databaseType.appendEscapedEntityName(on, joinedColumnName);
        return join(on.toString(), joined, type, operation);
    }

    @Override
    protected void appendStatementStart(StringBuilder sb, List<ArgumentHolder> argList) {
        int start = sb.length();
        super.appendStatementStart(sb, argList);
        if (!subqueryJoins.isEmpty()) {
            // with joins, this table's own columns are named with the table, as in ORMLite's joins
            addTableName = true;
            if (sb.indexOf("SELECT * ", start) == start) {
                StringBuilder all = new StringBuilder("SELECT ");
                databaseType.appendEscapedEntityName(all, tableName);
                sb.replace(start, start + "SELECT * ".length(), all.append(".* ").toString());
            }
        }
        for (Object[] join : subqueryJoins) {
            QueryBuilder<?, ?> joined = (QueryBuilder<?, ?>) join[1];
            sb.append(((JoinType) join[2]).sql).append(" JOIN (");
            try {
                joined.appendStatementString(sb, argList);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            sb.append(") AS ");
            databaseType.appendEscapedEntityName(sb, joinName(joined));
            sb.append(" ON ").append(join[0]).append(' ');
        }
    }
}
