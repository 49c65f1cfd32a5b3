/* Stand-in for the maker's SQL parser (SwisSQL): see README, "Stand-ins". */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/** The FROM clause: the first FromTable, then the joined or comma-listed ones. */
public class FromClause
{
    private String fromClause = "FROM";
    private Vector fromItemList = new Vector();

    public void setFromClause(String fromClause)
    {
        this.fromClause = fromClause;
    }

    public Vector getFromItemList()
    {
        return fromItemList;
    }

    public void setFromItemList(Vector fromItemList)
    {
        this.fromItemList = fromItemList;
    }

    public String toString()
    {
        StringBuilder sql = new StringBuilder(fromClause);
        for (int i = 0; i < fromItemList.size(); i++)
        {
            Object item = fromItemList.get(i);
            boolean joined = item instanceof FromTable && ((FromTable) item).joinClause != null;
            sql.append(i == 0 || joined ? " " : ", ").append(item);
        }
        return sql.toString();
    }
}
