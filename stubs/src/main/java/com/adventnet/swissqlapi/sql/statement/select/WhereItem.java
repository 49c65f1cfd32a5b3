/* Stand-in for the maker's SQL parser (SwisSQL): see README, "Stand-ins". */
package com.adventnet.swissqlapi.sql.statement.select;

/**
 * One condition: left side, operator ("=", "IS", "IN", "BETWEEN", ...) and right side, or a
 * sub-query on the right (IN, EXISTS). A condition that is none of these is its left side alone.
 */
public class WhereItem
{
    private WhereColumn leftWhereExp;
    private WhereColumn rightWhereExp;
    private String operator;
    private SelectQueryStatement rightWhereSubQuery;

    public WhereColumn getLeftWhereExp()
    {
        return leftWhereExp;
    }

    public void setLeftWhereExp(WhereColumn leftWhereExp)
    {
        this.leftWhereExp = leftWhereExp;
    }

    public WhereColumn getRightWhereExp()
    {
        return rightWhereExp;
    }

    public void setRightWhereExp(WhereColumn rightWhereExp)
    {
        this.rightWhereExp = rightWhereExp;
    }

    public void setOperator(String operator)
    {
        this.operator = operator;
    }

    public SelectQueryStatement getRightWhereSubQuery()
    {
        return rightWhereSubQuery;
    }

    public void setRightWhereSubQuery(SelectQueryStatement rightWhereSubQuery)
    {
        this.rightWhereSubQuery = rightWhereSubQuery;
    }

    public String toString()
    {
        StringBuilder sql = new StringBuilder();
        if (leftWhereExp != null)
        {
            sql.append(leftWhereExp);
        }
        if (operator != null)
        {
            sql.append(sql.length() > 0 ? " " : "").append(operator);
        }
        if (rightWhereSubQuery != null)
        {
            sql.append(" (").append(rightWhereSubQuery).append(')');
        }
        else if (rightWhereExp != null)
        {
            sql.append(' ').append(rightWhereExp);
        }
        return sql.toString();
    }
}
