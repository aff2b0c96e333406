/*
 * Stand-in for the greenDAO 2 variant the app's DAOs were generated for (de.greenrobot.dao over
 * SQLCipher types, with a six-argument Property, AbstractDaoSession.entityToDao and a reachable
 * QueryBuilder.whereCollector). No registry serves that variant; this one is written from the
 * DAOs' and repositories' calls and runs over the net.sqlcipher stand-in (not encrypted here).
 */
package de.greenrobot.dao;

import de.greenrobot.dao.query.WhereCondition;

/** One column of an entity's table; makes the conditions the query builders take. */
public class Property {
    public final int ordinal;
    public final Class<?> type;
    public final String name;
    public final boolean primaryKey;
    public final String columnName;
    public final String tableName;

    public Property(int ordinal, Class<?> type, String name, boolean primaryKey, String columnName, String tableName) {
        this.ordinal = ordinal;
        this.type = type;
        this.name = name;
        this.primaryKey = primaryKey;
        this.columnName = columnName;
        this.tableName = tableName;
    }

    /** column = value */
    public WhereCondition eq(Object value) {
        return new WhereCondition.PropertyCondition(this, "=?", value);
    }

    /** column &gt; value */
    public WhereCondition gt(Object value) {
        return new WhereCondition.PropertyCondition(this, ">?", value);
    }
}
