/* Stand-in for the persistence framework (com.adventnet.persistence): see README, "Stand-ins". */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * One row of a table: column values by name (names are case-insensitive), the values it was read
 * with, and the pending operation (1 insert, 2 update, 3 delete, 0 none).
 * A generated key column of a new row answers a {@link UniqueValueHolder} until the row is written.
 */
public class Row implements Cloneable
{
    public static final int NONE = 0, INSERT = 1, UPDATE = 2, DELETE = 3;

    private String tableName;
    private Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private List<String> columns = new ArrayList<>();
    private Map<String, Object> originalValues;
    int operation = NONE;

    public Row(String tableName)
    {
        this.tableName = tableName;
    }

    /** A row read from the database: its values are also its original values. */
    public static Row fromDatabase(String tableName, List<String> columns, List<Object> values)
    {
        Row row = new Row(tableName);
        for (int i = 0; i < columns.size(); i++)
        {
            row.put(columns.get(i), values.get(i));
        }
        row.originalValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        row.originalValues.putAll(row.values);
        return row;
    }

    private void put(String column, Object value)
    {
        if (!values.containsKey(column))
        {
            columns.add(column);
        }
        values.put(column, value);
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getOriginalTableName()
    {
        return tableName;
    }

    public TableDefinition getTableDefinition()
    {
        return MetaDataUtil.getTableDefinitionByName(tableName);
    }

    public List getPKColumns()
    {
        TableDefinition td = getTableDefinition();
        return td == null ? new ArrayList<>() : td.getPrimaryKey().getColumnList();
    }

    public Object get(String column)
    {
        Object value = values.get(column);
        if (value == null && originalValues == null && !values.containsKey(column))
        {
            TableDefinition td = getTableDefinition();
            ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column);
            if (cd != null && cd.getUniqueValueGeneration() != null)
            {
                value = new UniqueValueHolder(tableName, cd.getColumnName());
                put(column, value);
            }
        }
        if (value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getValue() != null)
        {
            value = ((UniqueValueHolder) value).getValue();
        }
        return value;
    }

    public List<String> getColumns()
    {
        return columns;
    }

    /** Sets the value; a number is kept as the column's own type (BIGINT as Long, INTEGER as Integer). */
    public void set(String column, Object value)
    {
        if (value instanceof Number)
        {
            TableDefinition td = getTableDefinition();
            ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column);
            String type = cd == null ? "" : cd.getDataType();
            value = "BIGINT".equals(type) ? (Object) ((Number) value).longValue() : "INTEGER".equals(type) ? (Object) ((Number) value).intValue() : value;
        }
        put(column, value);
        if (operation == NONE && originalValues != null)
        {
            operation = UPDATE;
        }
    }

    public Object getOriginalValue(String column)
    {
        return originalValues == null ? null : originalValues.get(column);
    }

    public boolean isNew()
    {
        return originalValues == null;
    }

    /** Marks the row as written: its current values become its original ones. */
    public void markClean()
    {
        for (String column : columns)
        {
            values.put(column, get(column));
        }
        originalValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        originalValues.putAll(values);
        operation = NONE;
    }

    /** The raw value as stored, which may be an unresolved {@link UniqueValueHolder}. */
    public Object getRaw(String column)
    {
        return values.get(column);
    }

    public int getOperationIndex()
    {
        return operation;
    }

    public String getString(String column)
    {
        Object value = get(column);
        return value == null ? null : value.toString();
    }

    public Long getLong(String column)
    {
        Object value = get(column);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public Integer getInt(String column)
    {
        Object value = get(column);
        return value == null ? null : value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
    }

    public Boolean getBoolean(String column)
    {
        Object value = get(column);
        return value == null ? null : value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
    }

    @Override
    public Row clone()
    {
        Row row = new Row(tableName);
        for (String column : columns)
        {
            row.put(column, values.get(column));
        }
        if (originalValues != null)
        {
            row.originalValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            row.originalValues.putAll(originalValues);
        }
        row.operation = operation;
        return row;
    }

    @Override
    public String toString()
    {
        return tableName + values;
    }
}
