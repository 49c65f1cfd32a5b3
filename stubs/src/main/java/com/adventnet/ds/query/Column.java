/* Stand-in for the query framework (com.adventnet.ds.query): see README, "Stand-ins". */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * A column of a table (named by its table alias), "*" for all of them, or an aggregate over one.
 * Columns are equal when table, name and function are, whatever the case.
 */
public class Column
{
    private String tableAlias;
    private String columnName;
    private int columnIndex = -1;
    private String columnAlias;
    private String function;
    private boolean distinct;

    public Column(String tableAlias, String columnName)
    {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public Column(String tableAlias, String columnName, String columnAlias)
    {
        this(tableAlias, columnName);
        this.columnAlias = columnAlias;
    }

    /** The column at the 1-based position in the table's definition. */
    public Column(String tableName, int columnIndex)
    {
        this.tableAlias = tableName;
        this.columnIndex = columnIndex;
    }

    public static Column getColumn(String tableAlias, String columnName)
    {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias)
    {
        return new Column(tableAlias, columnName, columnAlias);
    }

    public String getTableAlias()
    {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias)
    {
        this.tableAlias = tableAlias;
    }

    public String getColumnName()
    {
        if (columnName == null && columnIndex > 0)
        {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableAlias);
            if (td != null)
            {
                columnName = td.getColumnList().get(columnIndex - 1).getColumnName();
            }
        }
        return columnName;
    }

    public void setColumnName(String columnName)
    {
        this.columnName = columnName;
    }

    /** The name of the column in a result: the alias, else the column name. */
    public String getColumnAlias()
    {
        return columnAlias != null ? columnAlias : getColumnName();
    }

    public void setColumnAlias(String columnAlias)
    {
        this.columnAlias = columnAlias;
    }

    public Column count()
    {
        return aggregate("COUNT");
    }

    public Column maximum()
    {
        return aggregate("MAX");
    }

    /** The same column, asking for distinct rows of the query it is selected in. */
    public Column distinct()
    {
        Column column = aggregate(function);
        column.distinct = true;
        return column;
    }

    boolean isDistinct()
    {
        return distinct;
    }

    private Column aggregate(String function)
    {
        Column column = new Column(tableAlias, columnName, columnAlias);
        column.columnIndex = columnIndex;
        column.function = function;
        return column;
    }

    /** The column as it is compared or sorted: alias.name, or FUNCTION(alias.name). */
    void appendSQL(StringBuilder sql, List<Object> params)
    {
        String name = getColumnName();
        String ref = "*".equals(name) ? name : Table.name(name);
        ref = tableAlias == null ? ref : Table.name(tableAlias) + "." + ref;
        if (function != null)
        {
            sql.append(function).append('(').append(ref).append(')');
        }
        else
        {
            sql.append(ref);
        }
    }

    /** The column as it is selected: with its alias, which an aggregate always gets. */
    void appendSelectSQL(StringBuilder sql, List<Object> params)
    {
        appendSQL(sql, params);
        if (columnAlias != null || function != null)
        {
            sql.append(" AS ").append(Table.name(getColumnAlias()));
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Column))
        {
            return false;
        }
        Column c = (Column) o;
        return key(tableAlias).equals(key(c.tableAlias)) && key(getColumnName()).equals(key(c.getColumnName())) && Objects.equals(function, c.function);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(key(tableAlias), key(getColumnName()), function);
    }

    private static String key(String name)
    {
        return name == null ? "" : name.toUpperCase(Locale.ROOT);
    }

    @Override
    public String toString()
    {
        StringBuilder sql = new StringBuilder();
        appendSQL(sql, null);
        return sql.toString();
    }
}
