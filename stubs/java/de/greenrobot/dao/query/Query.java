/*
 * Stand-in for the greenDAO 2 variant the app's DAOs were generated for (de.greenrobot.dao over
 * SQLCipher types, with a six-argument Property, AbstractDaoSession.entityToDao and a reachable
 * QueryBuilder.whereCollector). No registry serves that variant; this one is written from the
 * DAOs' and repositories' calls and runs over the net.sqlcipher stand-in (not encrypted here).
 */
package de.greenrobot.dao.query;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.DaoException;

import java.util.Date;
import java.util.List;

import net.sqlcipher.Cursor;

/**
 * A built SELECT with its parameters. forCurrentThread() gives each thread its own copy, with the
 * parameters as they were built, so setParameter on it does not race with other threads.
 */
public class Query<T> {
    final AbstractDao<T, ?> dao;
    final String sql;
    final String[] initialParameters;
    final String[] parameters;
    private final ThreadLocal<Query<T>> perThread;

    Query(AbstractDao<T, ?> dao, String sql, String[] initialParameters) {
        this(dao, sql, initialParameters, new ThreadLocal<Query<T>>());
    }

    private Query(AbstractDao<T, ?> dao, String sql, String[] initialParameters, ThreadLocal<Query<T>> perThread) {
        this.dao = dao;
        this.sql = sql;
        this.initialParameters = initialParameters;
        this.parameters = initialParameters.clone();
        this.perThread = perThread;
    }

    static String[] toStrings(List<Object> values) {
        String[] strings = new String[values.size()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = toParameter(values.get(i));
        }
        return strings;
    }

    static String toParameter(Object value) {
        if (value instanceof Date) {
            return Long.toString(((Date) value).getTime());
        } else if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value != null ? value.toString() : null;
    }

    public Query<T> forCurrentThread() {
        Query<T> query = perThread.get();
        if (query == null) {
            query = new Query<>(dao, sql, initialParameters, perThread);
            perThread.set(query);
        } else {
            System.arraycopy(initialParameters, 0, query.parameters, 0, parameters.length);
        }
        return query;
    }

    public Query<T> setParameter(int index, Object parameter) {
        parameters[index] = toParameter(parameter);
        return this;
    }

    public List<T> list() {
        return dao.loadAllAndCloseCursor(dao.getDatabase().rawQuery(sql, parameters));
    }

    /** The one matching entity, or null; more than one match is an error. */
    public T unique() {
        Cursor cursor = dao.getDatabase().rawQuery(sql, parameters);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            if (!cursor.isLast()) {
                throw new DaoException("Expected unique result, but count was " + cursor.getCount());
            }
            return dao.loadCurrent(cursor, 0, true);
        } finally {
            cursor.close();
        }
    }
}
