/* Stand-in for the query framework (com.adventnet.ds.query): see README, "Stand-ins". */
package com.adventnet.ds.query;

import java.util.List;

/** The columns a query groups its rows by. */
public class GroupByClause
{
    private List<Column> groupByColumns;

    public GroupByClause(List<Column> groupByColumns)
    {
        this.groupByColumns = groupByColumns;
    }

    void appendSQL(StringBuilder sql, List<Object> params)
    {
        sql.append(" GROUP BY ");
        for (int i = 0; i < groupByColumns.size(); i++)
        {
            sql.append(i == 0 ? "" : ", ");
            groupByColumns.get(i).appendSQL(sql, params);
        }
    }
}
