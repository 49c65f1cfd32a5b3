/* Stand-in for the maker's SQL parser (SwisSQL): see README, "Stand-ins". */
package com.adventnet.swissqlapi.sql.statement.select;

/** A column, with its qualifier (alias or table name) as written, quotes included. */
public class TableColumn
{
    private String tableName;
    private String columnName;

    public String getTableName()
    {
        return tableName;
    }

    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public void setColumnName(String columnName)
    {
        this.columnName = columnName;
    }

    public String toString()
    {
        return tableName == null ? columnName : tableName + "." + columnName;
    }
}
