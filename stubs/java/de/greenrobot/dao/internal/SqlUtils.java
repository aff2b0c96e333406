/*
 * Stand-in for the greenDAO 2 variant the app's DAOs were generated for (de.greenrobot.dao over
 * SQLCipher types, with a six-argument Property, AbstractDaoSession.entityToDao and a reachable
 * QueryBuilder.whereCollector). No registry serves that variant; this one is written from the
 * DAOs' and repositories' calls and runs over the net.sqlcipher stand-in (not encrypted here).
 */
package de.greenrobot.dao.internal;

/** Builds the SQL text the DAOs and queries run: column lists and key conditions. */
public class SqlUtils {

    public static StringBuilder appendColumn(StringBuilder builder, String tableAlias, String column) {
        if (tableAlias != null) {
            builder.append(tableAlias).append('.');
        }
        return builder.append('"').append(column).append('"');
    }

    /** T."A",T."B",... */
    public static StringBuilder appendColumns(StringBuilder builder, String tableAlias, String[] columns) {
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            appendColumn(builder, tableAlias, columns[i]);
        }
        return builder;
    }

    /** T."A"=? AND T."B"=? */
    public static StringBuilder appendColumnsEqValue(StringBuilder builder, String tableAlias, String[] columns) {
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                builder.append(" AND ");
            }
            appendColumn(builder, tableAlias, columns[i]).append("=?");
        }
        return builder;
    }

    public static String createSqlSelect(String tablename, String tableAlias, String[] columns) {
        StringBuilder builder = new StringBuilder("SELECT ");
        appendColumns(builder, tableAlias, columns);
        return builder.append(" FROM \"").append(tablename).append("\" ").append(tableAlias).append(' ').toString();
    }
}
