/* Stand-in for the query framework (com.adventnet.ds.query): see README, "Stand-ins". */
package com.adventnet.ds.query;

import java.util.List;

/** A table of a query, with the alias its columns are named by (the table name unless given). */
public class Table
{
    private String tableName;
    private String tableAlias;

    public Table(String tableName)
    {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias)
    {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName)
    {
        return new Table(tableName);
    }

    public static Table getTable(String tableName, String tableAlias)
    {
        return new Table(tableName, tableAlias);
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getTableAlias()
    {
        return tableAlias;
    }

    /** The FROM item: the name, then the alias when it differs. */
    void appendSQL(StringBuilder sql, List<Object> params)
    {
        sql.append(tableName);
        if (!tableAlias.equals(tableName))
        {
            sql.append(' ').append(tableAlias);
        }
    }

    @Override
    public String toString()
    {
        return tableAlias.equals(tableName) ? tableName : tableName + " " + tableAlias;
    }
}
