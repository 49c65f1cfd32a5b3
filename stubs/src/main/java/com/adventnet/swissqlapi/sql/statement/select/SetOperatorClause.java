/* Stand-in for the maker's SQL parser (SwisSQL): see README, "Stand-ins". */
package com.adventnet.swissqlapi.sql.statement.select;

/** The set operator (UNION, UNION ALL, ...) and the query that follows it. */
public class SetOperatorClause
{
    String setClause;
    private SelectQueryStatement selectQueryStatement;

    public SelectQueryStatement getSelectQueryStatement()
    {
        return selectQueryStatement;
    }

    public void setSelectQueryStatement(SelectQueryStatement selectQueryStatement)
    {
        this.selectQueryStatement = selectQueryStatement;
    }

    public String toString()
    {
        return setClause + " " + selectQueryStatement;
    }
}
