/* Stand-in for the persistence framework's data dictionary (com.adventnet.db.persistence.metadata), read from the database's own metadata: see README, "Stand-ins". */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.persistence.ConnectionManager;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tables, columns, keys and foreign keys of the database, read once from its
 * INFORMATION_SCHEMA and JDBC metadata and kept until {@link #reload()}. A table's module is its
 * COMMENT in schema.sql. Names are matched without regard to case.
 */
public class MetaDataUtil
{
    private static volatile Map<String, TableDefinition> tables;

    /** Drops the kept definitions, so that the next call reads them again (after DDL). */
    public static void reload()
    {
        tables = null;
    }

    private static Map<String, TableDefinition> tables()
    {
        Map<String, TableDefinition> result = tables;
        if (result == null)
        {
            synchronized (MetaDataUtil.class)
            {
                if (tables == null)
                {
                    tables = load();
                }
                result = tables;
            }
        }
        return result;
    }

    private static Map<String, TableDefinition> load()
    {
        Map<String, TableDefinition> result = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        try (Connection con = ConnectionManager.getConnection(); Statement st = con.createStatement())
        {
            try (ResultSet rs = st.executeQuery("SELECT TABLE_NAME, REMARKS FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_TYPE = 'BASE TABLE'"))
            {
                while (rs.next())
                {
                    result.put(rs.getString(1), new TableDefinition(rs.getString(1), rs.getString(2)));
                }
            }
            try (ResultSet rs = st.executeQuery("SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE, IS_NULLABLE, IS_IDENTITY FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME, ORDINAL_POSITION"))
            {
                while (rs.next())
                {
                    TableDefinition td = result.get(rs.getString(1));
                    if (td != null)
                    {
                        String column = rs.getString(2);
                        UniqueValueGeneration uvg = "YES".equals(rs.getString(5)) ? new UniqueValueGeneration(td.getTableName() + "." + column) : null;
                        td.getColumnList().add(new ColumnDefinition(column, dataType(rs.getString(3)), "YES".equals(rs.getString(4)), uvg));
                    }
                }
            }
            DatabaseMetaData md = con.getMetaData();
            for (TableDefinition td : result.values())
            {
                TreeMap<Short, String> pk = new TreeMap<>();
                try (ResultSet rs = md.getPrimaryKeys(null, "PUBLIC", td.getTableName()))
                {
                    while (rs.next())
                    {
                        pk.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
                    }
                }
                td.getPrimaryKey().getColumnList().addAll(pk.values());
                try (ResultSet rs = md.getImportedKeys(null, "PUBLIC", td.getTableName()))
                {
                    ForeignKeyDefinition fk = null;
                    while (rs.next())
                    {
                        if (rs.getShort("KEY_SEQ") == 1)
                        {
                            TableDefinition parent = result.get(rs.getString("PKTABLE_NAME"));
                            fk = new ForeignKeyDefinition(td.getTableName(), parent == null ? rs.getString("PKTABLE_NAME") : parent.getTableName());
                            td.getForeignKeyList().add(fk);
                        }
                        fk.childColumnNames().add(rs.getString("FKCOLUMN_NAME"));
                        fk.parentColumnNames().add(rs.getString("PKCOLUMN_NAME"));
                    }
                }
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException("Cannot read the database's metadata", e);
        }
        return result;
    }

    private static String dataType(String type)
    {
        switch (type)
        {
            case "CHARACTER VARYING":
            case "CHARACTER":
            case "VARCHAR_IGNORECASE":
                return "CHAR";
            case "CHARACTER LARGE OBJECT":
                return "NCHAR";
            case "DOUBLE PRECISION":
            case "REAL":
            case "NUMERIC":
            case "DECFLOAT":
                return "DOUBLE";
            default:
                return type;
        }
    }

    /** The table's definition, or null when the database has no such table. */
    public static TableDefinition getTableDefinitionByName(String tableName)
    {
        return tableName == null ? null : tables().get(tableName);
    }

    public static String getModuleNameOfTable(String tableName)
    {
        TableDefinition td = getTableDefinitionByName(tableName);
        return td == null ? null : td.getModuleName();
    }

    /** The column's name as the table defines it, or null when the table has no such column. */
    public static String getDefinedColumnName(String tableName, String columnName)
    {
        TableDefinition td = getTableDefinitionByName(tableName);
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(columnName);
        return cd == null ? null : cd.getColumnName();
    }

    /** The foreign keys of other tables that refer to this table. */
    public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName)
    {
        return getReferringForeignKeyDefinitions(tableName, null);
    }

    /** The foreign keys of other tables that refer to this table's column (any column when null). */
    public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName, String columnName)
    {
        List<ForeignKeyDefinition> result = new ArrayList<>();
        for (TableDefinition td : tables().values())
        {
            for (ForeignKeyDefinition fk : td.getForeignKeyList())
            {
                if (fk.parentTableName().equalsIgnoreCase(tableName) && (columnName == null || fk.parentColumnNames().stream().anyMatch(n -> n.equalsIgnoreCase(columnName))))
                {
                    result.add(fk);
                }
            }
        }
        return result;
    }

    /** The tables that this table's foreign keys refer to. */
    public static List<String> getMasterTableNames(String tableName)
    {
        TableDefinition td = getTableDefinitionByName(tableName);
        if (td == null)
        {
            throw new IllegalArgumentException("No such table: " + tableName);
        }
        List<String> result = new ArrayList<>();
        for (ForeignKeyDefinition fk : td.getForeignKeyList())
        {
            if (!result.contains(fk.parentTableName()))
            {
                result.add(fk.parentTableName());
            }
        }
        return result;
    }

    /** The foreign keys between the two tables, in either direction. */
    public static List<ForeignKeyDefinition> getForeignKeys(String tableA, String tableB)
    {
        List<ForeignKeyDefinition> result = new ArrayList<>();
        for (String[] pair : new String[][] {{tableA, tableB}, {tableB, tableA}})
        {
            TableDefinition child = getTableDefinitionByName(pair[0]);
            if (child == null)
            {
                continue;
            }
            for (ForeignKeyDefinition fk : child.getForeignKeyList())
            {
                if (fk.parentTableName().equalsIgnoreCase(pair[1]) && !result.contains(fk))
                {
                    result.add(fk);
                }
            }
        }
        return result;
    }
}
