/*
 * Stand-in for the greenDAO 2 variant the app's DAOs were generated for (de.greenrobot.dao over
 * SQLCipher types, with a six-argument Property, AbstractDaoSession.entityToDao and a reachable
 * QueryBuilder.whereCollector). No registry serves that variant; this one is written from the
 * DAOs' and repositories' calls and runs over the net.sqlcipher stand-in (not encrypted here).
 */
package de.greenrobot.dao.query;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.SqlUtils;

import java.util.ArrayList;
import java.util.List;

/** Builds a SELECT (or DELETE) on one DAO's table from conditions, order and limit. */
public class QueryBuilder<T> {
    public final WhereCollector<T> whereCollector = new WhereCollector<>();
    private final AbstractDao<T, ?> dao;
    private final StringBuilder orderBuilder = new StringBuilder();
    private Integer limit;

    public QueryBuilder(AbstractDao<T, ?> dao) {
        this.dao = dao;
    }

    public QueryBuilder<T> where(WhereCondition cond, WhereCondition... condMore) {
        whereCollector.add(cond, condMore);
        return this;
    }

    public QueryBuilder<T> orderDesc(Property... properties) {
        for (Property property : properties) {
            orderBuilder.append(orderBuilder.length() == 0 ? "" : ",");
            SqlUtils.appendColumn(orderBuilder, "T", property.columnName).append(" DESC");
        }
        return this;
    }

    public QueryBuilder<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Query<T> build() {
        List<Object> values = new ArrayList<>();
        StringBuilder sql = new StringBuilder(SqlUtils.createSqlSelect(dao.getTablename(), "T", dao.getAllColumns()));
        whereCollector.appendWhereClause(sql, "T", values);
        if (orderBuilder.length() > 0) {
            sql.append(" ORDER BY ").append(orderBuilder);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append(limit);
        }
        return new Query<>(dao, sql.toString(), Query.toStrings(values));
    }

    /** The one matching entity, or null. */
    public T unique() {
        return build().unique();
    }

    public DeleteQuery<T> buildDelete() {
        List<Object> values = new ArrayList<>();
        String table = '"' + dao.getTablename() + '"';
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(table);
        whereCollector.appendWhereClause(sql, table, values);
        return new DeleteQuery<>(dao, sql.toString(), Query.toStrings(values));
    }
}
