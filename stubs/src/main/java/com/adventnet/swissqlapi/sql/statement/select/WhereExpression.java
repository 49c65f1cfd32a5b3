/* Stand-in for the maker's SQL parser (SwisSQL): see README, "Stand-ins". */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/**
 * A condition: items (WhereItem or nested WhereExpression) and, kept apart, the operators
 * between them ("AND", "OR"); the n-th operator joins item n and item n+1, and AND stands where
 * none was added. The braces are printed around the whole. Everything is read when printed, so
 * items, operators and braces may be added in any order.
 */
public class WhereExpression
{
    private Vector whereItems = new Vector();
    private Vector<String> operators = new Vector<String>();
    private String openBrace = "";
    private String closeBrace = "";

    public Vector getWhereItems()
    {
        return whereItems;
    }

    public Vector getWhereItem()
    {
        return whereItems;
    }

    public void setWhereItem(Vector whereItems)
    {
        this.whereItems = whereItems;
    }

    public void addWhereItem(WhereItem whereItem)
    {
        whereItems.add(whereItem);
    }

    public void addWhereExpression(WhereExpression whereExpression)
    {
        whereItems.add(whereExpression);
    }

    public void addOperator(String operator)
    {
        operators.add(operator);
    }

    public void addOpenBrace(String brace)
    {
        openBrace += brace;
    }

    public void addCloseBrace(String brace)
    {
        closeBrace += brace;
    }

    public String toString()
    {
        StringBuilder sql = new StringBuilder(openBrace);
        for (int i = 0; i < whereItems.size(); i++)
        {
            if (i > 0)
            {
                sql.append(' ').append(i - 1 < operators.size() ? operators.get(i - 1) : "AND").append(' ');
            }
            sql.append(whereItems.get(i));
        }
        return sql.append(closeBrace).toString();
    }
}
