/*
 * Stand-in for the greenDAO 2 variant the app's DAOs were generated for (de.greenrobot.dao over
 * SQLCipher types, with a six-argument Property, AbstractDaoSession.entityToDao and a reachable
 * QueryBuilder.whereCollector). No registry serves that variant; this one is written from the
 * DAOs' and repositories' calls and runs over the net.sqlcipher stand-in (not encrypted here).
 */
package de.greenrobot.dao.query;

import de.greenrobot.dao.AbstractDao;

/** A built DELETE with its parameters; see Query for forCurrentThread(). */
public class DeleteQuery<T> {
    final AbstractDao<T, ?> dao;
    final String sql;
    final String[] initialParameters;
    final String[] parameters;
    private final ThreadLocal<DeleteQuery<T>> perThread;

    DeleteQuery(AbstractDao<T, ?> dao, String sql, String[] initialParameters) {
        this(dao, sql, initialParameters, new ThreadLocal<DeleteQuery<T>>());
    }

    private DeleteQuery(AbstractDao<T, ?> dao, String sql, String[] initialParameters, ThreadLocal<DeleteQuery<T>> perThread) {
        this.dao = dao;
        this.sql = sql;
        this.initialParameters = initialParameters;
        this.parameters = initialParameters.clone();
        this.perThread = perThread;
    }

    public DeleteQuery<T> forCurrentThread() {
        DeleteQuery<T> query = perThread.get();
        if (query == null) {
            query = new DeleteQuery<>(dao, sql, initialParameters, perThread);
            perThread.set(query);
        } else {
            System.arraycopy(initialParameters, 0, query.parameters, 0, parameters.length);
        }
        return query;
    }

    public DeleteQuery<T> setParameter(int index, Object parameter) {
        parameters[index] = Query.toParameter(parameter);
        return this;
    }

    /** Deletes the matching rows; entities already loaded stay in the identity scope. */
    public void executeDeleteWithoutDetachingEntities() {
        dao.getDatabase().execSQL(sql, parameters);
    }
}
