/* Stand-in for the maker's SQL parser (SwisSQL): see README, "Stand-ins". */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/**
 * An item of the SELECT list (or a function argument, a THEN or ELSE value): a Vector of tokens
 * (TableColumn, FunctionCalls, CaseStatement, SelectQueryStatement, SelectColumn, or a String
 * such as an operator, a literal or "*"), printed separated by spaces, and an optional alias.
 */
public class SelectColumn
{
    private Vector columnExpression = new Vector();
    String aliasName;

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
        String sql = render(columnExpression);
        return aliasName == null ? sql : sql + " AS " + aliasName;
    }

    static String render(Vector tokens)
    {
        StringBuilder sql = new StringBuilder();
        for (Object token : tokens)
        {
            if (sql.length() > 0)
            {
                sql.append(' ');
            }
            if (token instanceof SelectQueryStatement)
            {
                sql.append('(').append(token).append(')');
            }
            else
            {
                sql.append(token);
            }
        }
        return sql.toString();
    }
}
