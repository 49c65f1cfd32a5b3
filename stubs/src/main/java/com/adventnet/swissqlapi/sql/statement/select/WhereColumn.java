/* Stand-in for the maker's SQL parser (SwisSQL): see README, "Stand-ins". */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/** One side of a condition: tokens (TableColumn, FunctionCalls, ... or Strings) printed separated by spaces. */
public class WhereColumn
{
    private Vector columnExpression = new Vector();

    public Vector getColumnExpression()
    {
        return columnExpression;
    }

    public void setColumnExpression(Vector columnExpression)
    {
        this.columnExpression = columnExpression;
    }

    public String toString()
    {
        return SelectColumn.render(columnExpression);
    }
}
