/*
 * Stand-in for the greenDAO 2 variant the app's DAOs were generated for (de.greenrobot.dao over
 * SQLCipher types, with a six-argument Property, AbstractDaoSession.entityToDao and a reachable
 * QueryBuilder.whereCollector). No registry serves that variant; this one is written from the
 * DAOs' and repositories' calls and runs over the net.sqlcipher stand-in (not encrypted here).
 */
package de.greenrobot.dao.query;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.SqlUtils;

import java.util.Date;
import java.util.List;

/** A piece of a WHERE clause with its bound values. */
public interface WhereCondition {

    void appendTo(StringBuilder builder, String tableAlias);

    void appendValuesTo(List<Object> values);

    /** A property compared with a value, e.g. T."GUID"=? */
    class PropertyCondition implements WhereCondition {
        final Property property;
        final String op;
        final Object value;

        public PropertyCondition(Property property, String op, Object value) {
            this.property = property;
            this.op = op;
            // Stored as the columns hold them: dates as milliseconds, booleans as 1 or 0.
            if (value instanceof Date) {
                this.value = ((Date) value).getTime();
            } else if (value instanceof Boolean) {
                this.value = (Boolean) value ? 1 : 0;
            } else {
                this.value = value;
            }
        }

        @Override
        public void appendTo(StringBuilder builder, String tableAlias) {
            SqlUtils.appendColumn(builder, tableAlias, property.columnName).append(op);
        }

        @Override
        public void appendValuesTo(List<Object> values) {
            values.add(value);
        }
    }

    /** Raw SQL without values. */
    class StringCondition implements WhereCondition {
        final String string;

        public StringCondition(String string) {
            this.string = string;
        }

        @Override
        public void appendTo(StringBuilder builder, String tableAlias) {
            builder.append(string);
        }

        @Override
        public void appendValuesTo(List<Object> values) {
        }
    }

    /** Conditions joined by one operator, in parentheses. */
    class CombinedCondition implements WhereCondition {
        final String combineOp;
        final WhereCondition[] conditions;

        CombinedCondition(String combineOp, WhereCondition[] conditions) {
            this.combineOp = combineOp;
            this.conditions = conditions;
        }

        @Override
        public void appendTo(StringBuilder builder, String tableAlias) {
            builder.append('(');
            for (int i = 0; i < conditions.length; i++) {
                if (i > 0) {
                    builder.append(combineOp);
                }
                conditions[i].appendTo(builder, tableAlias);
            }
            builder.append(')');
        }

        @Override
        public void appendValuesTo(List<Object> values) {
            for (WhereCondition condition : conditions) {
                condition.appendValuesTo(values);
            }
        }
    }
}
