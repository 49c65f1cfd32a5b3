/* Stand-in for the maker's SQL parser (SwisSQL): see README, "Stand-ins". */
package com.adventnet.swissqlapi.sql.statement.select;

/** WHEN condition THEN value. */
public class WhenStatement
{
    private WhereExpression whenCondition;
    private SelectColumn thenStatement;

    public WhereExpression getWhenCondition()
    {
        return whenCondition;
    }

    public void setWhenCondition(WhereExpression whenCondition)
    {
        this.whenCondition = whenCondition;
    }

    public SelectColumn getThenStatement()
    {
        return thenStatement;
    }

    public void setThenStatement(SelectColumn thenStatement)
    {
        this.thenStatement = thenStatement;
    }

    public String toString()
    {
        return "WHEN " + whenCondition + " THEN " + thenStatement;
    }
}
