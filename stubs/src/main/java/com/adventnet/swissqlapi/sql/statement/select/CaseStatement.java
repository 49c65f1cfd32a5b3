/* Stand-in for the maker's SQL parser (SwisSQL): see README, "Stand-ins". */
package com.adventnet.swissqlapi.sql.statement.select;

import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import java.util.Vector;

/** CASE [condition] WHEN ... THEN ... [ELSE ...] END. */
public class CaseStatement
{
    private WhereExpression caseCondition;
    private Vector whenStatementList = new Vector();
    SelectColumn elseStatement;

    public WhereExpression getCaseCondition()
    {
        return caseCondition;
    }

    public void setCaseCondition(WhereExpression caseCondition)
    {
        this.caseCondition = caseCondition;
    }

    public Vector getWhenClauseList()
    {
        return whenStatementList;
    }

    public void setWhenStatementList(Vector whenStatementList)
    {
        this.whenStatementList = whenStatementList;
    }

    public SelectColumn getElseStatement()
    {
        return elseStatement;
    }

    /** The function a CASE was translated from; a CASE parsed here is always written as CASE. */
    public FunctionCalls getFunctionCall()
    {
        return null;
    }

    public String toString()
    {
        StringBuilder sql = new StringBuilder("CASE");
        if (caseCondition != null)
        {
            sql.append(' ').append(caseCondition);
        }
        for (Object when : whenStatementList)
        {
            sql.append(' ').append(when);
        }
        if (elseStatement != null)
        {
            sql.append(" ELSE ").append(elseStatement);
        }
        return sql.append(" END").toString();
    }
}
