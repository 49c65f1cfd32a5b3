/* Stand-in for the query framework (com.adventnet.ds.query): see README, "Stand-ins". */
package com.adventnet.ds.query;

import java.util.List;

/** A sub-query used as a table: FROM (SELECT ...) name. */
public class DerivedTable extends Table
{
    private SelectQuery subQuery;

    public DerivedTable(String tableName, SelectQuery subQuery)
    {
        super(tableName);
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery()
    {
        return subQuery;
    }

    @Override
    void appendSQL(StringBuilder sql, List<Object> params)
    {
        ((SelectQueryImpl) subQuery).appendSubQuerySQL(sql, params);
        sql.append(' ').append(Table.name(getTableAlias()));
    }
}
