/* Stand-in for the maker's SQL parser (SwisSQL): see README, "Stand-ins". */
package com.adventnet.swissqlapi.sql.statement.select;

/** A SELECT query; toString() renders it as SQL. */
public class SelectQueryStatement
{
    private SelectStatement selectStatement;
    private FromClause fromClause;
    private WhereExpression whereExpression;
    private SetOperatorClause setOperatorClause;
    String tail;
    String setOperationTail;
    boolean braced;

    public SelectStatement getSelectStatement()
    {
        return selectStatement;
    }

    public void setSelectStatement(SelectStatement selectStatement)
    {
        this.selectStatement = selectStatement;
    }

    public FromClause getFromClause()
    {
        return fromClause;
    }

    public void setFromClause(FromClause fromClause)
    {
        this.fromClause = fromClause;
    }

    public WhereExpression getWhereExpression()
    {
        return whereExpression;
    }

    public void setWhereExpression(WhereExpression whereExpression)
    {
        this.whereExpression = whereExpression;
    }

    public SetOperatorClause getSetOperatorClause()
    {
        return setOperatorClause;
    }

    public void setSetOperatorClause(SetOperatorClause setOperatorClause)
    {
        this.setOperatorClause = setOperatorClause;
    }

    public String toString()
    {
        StringBuilder sql = new StringBuilder();
        if (braced)
        {
            sql.append('(');
        }
        sql.append(selectStatement);
        if (fromClause != null)
        {
            sql.append(' ').append(fromClause);
        }
        if (whereExpression != null && !whereExpression.getWhereItems().isEmpty())
        {
            sql.append(" WHERE ").append(whereExpression);
        }
        if (tail != null)
        {
            sql.append(tail);
        }
        if (braced)
        {
            sql.append(')');
        }
        if (setOperatorClause != null)
        {
            sql.append(' ').append(setOperatorClause);
        }
        if (setOperationTail != null)
        {
            sql.append(setOperationTail);
        }
        return sql.toString();
    }
}
