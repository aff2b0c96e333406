/*
 * Stand-in for the greenDAO 2 variant the app's DAOs were generated for (de.greenrobot.dao over
 * SQLCipher types, with a six-argument Property, AbstractDaoSession.entityToDao and a reachable
 * QueryBuilder.whereCollector). No registry serves that variant; this one is written from the
 * DAOs' and repositories' calls and runs over the net.sqlcipher stand-in (not encrypted here).
 */
package de.greenrobot.dao.query;

import java.util.ArrayList;
import java.util.List;

/** The conditions of a query builder, joined with AND. */
public class WhereCollector<T> {
    final List<WhereCondition> conditions = new ArrayList<>();

    public void add(WhereCondition cond, WhereCondition... condMore) {
        conditions.add(cond);
        for (WhereCondition condition : condMore) {
            conditions.add(condition);
        }
    }

    /** One condition: c1 OP c2 OP more..., e.g. with " OR ". */
    public WhereCondition combineWhereConditions(String combineOp, WhereCondition cond1, WhereCondition cond2,
                                                 WhereCondition... condMore) {
        WhereCondition[] all = new WhereCondition[condMore.length + 2];
        all[0] = cond1;
        all[1] = cond2;
        System.arraycopy(condMore, 0, all, 2, condMore.length);
        return new WhereCondition.CombinedCondition(combineOp, all);
    }

    void appendWhereClause(StringBuilder builder, String tableAlias, List<Object> values) {
        for (int i = 0; i < conditions.size(); i++) {
            builder.append(i == 0 ? " WHERE " : " AND ");
            conditions.get(i).appendTo(builder, tableAlias);
            conditions.get(i).appendValuesTo(values);
        }
    }
}
