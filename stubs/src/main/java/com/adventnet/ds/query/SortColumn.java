/* Stand-in for the query framework (com.adventnet.ds.query): see README, "Stand-ins". */
package com.adventnet.ds.query;

import java.util.List;

/** A column to order the result by, ascending or descending. */
public class SortColumn
{
    private Column column;
    private boolean ascending;

    public SortColumn(Column column, boolean ascending)
    {
        this.column = column;
        this.ascending = ascending;
    }

    void appendSQL(StringBuilder sql, List<Object> params)
    {
        column.appendSQL(sql, params);
        sql.append(ascending ? " ASC" : " DESC");
    }
}
