/* Stand-in for the maker's SQL parser (SwisSQL): see README, "Stand-ins". */
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

/** The SELECT clause: its qualifier (DISTINCT, TOP n) and its items. */
public class SelectStatement
{
    private String selectClause = "SELECT";
    String selectQualifier;
    private Vector selectItemList = new Vector();

    public void setSelectClause(String selectClause)
    {
        this.selectClause = selectClause;
    }

    public Vector getSelectItemList()
    {
        return selectItemList;
    }

    public void setSelectItemList(Vector selectItemList)
    {
        this.selectItemList = selectItemList;
    }

    public String toString()
    {
        StringBuilder sql = new StringBuilder(selectClause);
        if (selectQualifier != null)
        {
            sql.append(' ').append(selectQualifier);
        }
        for (int i = 0; i < selectItemList.size(); i++)
        {
            sql.append(i == 0 ? " " : ", ").append(selectItemList.get(i));
        }
        return sql.toString();
    }
}
