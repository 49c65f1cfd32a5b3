/* Stand-in for the maker's SQL parser (SwisSQL): see README, "Stand-ins". */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/**
 * A table of the FROM clause. The table name is a String (a table name, or a derived table as
 * raw "(SELECT ...)" text) or a SelectQueryStatement. A joined table has its join clause
 * ("INNER JOIN", "LEFT OUTER JOIN", ...) and its ON conditions as WhereExpressions (or USING
 * column text) in the join expression.
 */
public class FromTable
{
    private Object tableName;
    private String aliasName;
    String joinClause;
    private String onOrUsingJoin;
    private Vector joinExpression;

    public Object getTableName()
    {
        return tableName;
    }

    public void setTableName(Object tableName)
    {
        this.tableName = tableName;
    }

    public String getAliasName()
    {
        return aliasName;
    }

    public void setAliasName(String aliasName)
    {
        this.aliasName = aliasName;
    }

    public void setJoinClause(String joinClause)
    {
        this.joinClause = joinClause;
    }

    public void setOnOrUsingJoin(String onOrUsingJoin)
    {
        this.onOrUsingJoin = onOrUsingJoin;
    }

    public Vector getJoinExpression()
    {
        return joinExpression;
    }

    public void setJoinExpression(Vector joinExpression)
    {
        this.joinExpression = joinExpression;
    }

    public String toString()
    {
        StringBuilder sql = new StringBuilder();
        if (joinClause != null)
        {
            sql.append(joinClause).append(' ');
        }
        if (tableName instanceof SelectQueryStatement)
        {
            sql.append('(').append(tableName).append(')');
        }
        else
        {
            sql.append(tableName);
        }
        if (aliasName != null)
        {
            sql.append(' ').append(aliasName);
        }
        if (joinExpression != null && !joinExpression.isEmpty())
        {
            sql.append(' ').append(onOrUsingJoin == null ? "ON" : onOrUsingJoin);
            for (int i = 0; i < joinExpression.size(); i++)
            {
                sql.append(i == 0 ? " " : " AND ").append(joinExpression.get(i));
            }
        }
        return sql.toString();
    }
}
