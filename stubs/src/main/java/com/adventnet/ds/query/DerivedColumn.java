/* Stand-in for the query framework (com.adventnet.ds.query): see README, "Stand-ins". */
package com.adventnet.ds.query;

import java.util.List;

/** A sub-query used as a value: the right side of IN or of a comparison, or a selected column. */
public class DerivedColumn extends Column
{
    private SelectQuery subQuery;

    public DerivedColumn(String columnName, SelectQuery subQuery)
    {
        super(null, columnName);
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
    }

    @Override
    void appendSelectSQL(StringBuilder sql, List<Object> params)
    {
        appendSQL(sql, params);
        sql.append(" AS ").append(Table.name(getColumnName()));
    }
}
