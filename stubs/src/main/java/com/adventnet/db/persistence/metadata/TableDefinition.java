/* Stand-in for the persistence framework's data dictionary (com.adventnet.db.persistence.metadata), read from the database's own metadata: see README, "Stand-ins". */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition
{
    private final String tableName;
    private final String moduleName;
    private final List<ColumnDefinition> columns = new ArrayList<>();
    private final PrimaryKeyDefinition primaryKey = new PrimaryKeyDefinition();
    private final List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();

    public TableDefinition(String tableName, String moduleName)
    {
        this.tableName = tableName;
        this.moduleName = moduleName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getModuleName()
    {
        return moduleName;
    }

    public List<ColumnDefinition> getColumnList()
    {
        return columns;
    }

    public List<String> getColumnNames()
    {
        List<String> names = new ArrayList<>();
        for (ColumnDefinition cd : columns)
        {
            names.add(cd.getColumnName());
        }
        return names;
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName)
    {
        for (ColumnDefinition cd : columns)
        {
            if (cd.getColumnName().equalsIgnoreCase(columnName))
            {
                return cd;
            }
        }
        return null;
    }

    public boolean hasColumn(String columnName)
    {
        return getColumnDefinitionByName(columnName) != null;
    }

    public PrimaryKeyDefinition getPrimaryKey()
    {
        return primaryKey;
    }

    public List<ForeignKeyDefinition> getForeignKeyList()
    {
        return foreignKeys;
    }

    @Override
    public String toString()
    {
        return tableName;
    }
}
