/*
 * Stand-in for the greenDAO 2 variant the app's DAOs were generated for (de.greenrobot.dao over
 * SQLCipher types, with a six-argument Property, AbstractDaoSession.entityToDao and a reachable
 * QueryBuilder.whereCollector). No registry serves that variant; this one is written from the
 * DAOs' and repositories' calls and runs over the net.sqlcipher stand-in (not encrypted here).
 */
package de.greenrobot.dao;

public class DaoException extends RuntimeException {
    public DaoException(String message) {
        super(message);
    }

    public DaoException(String message, Throwable cause) {
        super(message, cause);
    }
}
