/* Stand-in for the query framework (com.adventnet.ds.query): see README, "Stand-ins". */
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An UPDATE, written as SQL for H2 by {@link #toSQL(List)}. */
public class UpdateQueryImpl implements UpdateQuery
{
    private String tableName;
    private LinkedHashMap<Column, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName)
    {
        this.tableName = tableName;
    }

    @Override
    public String getTableName()
    {
        return tableName;
    }

    /** A value may also be a {@link Column} of the table, to set one column from another. */
    @Override
    public void setUpdateColumn(String columnName, Object value)
    {
        updateColumns.put(Column.getColumn(tableName, columnName), value);
    }

    @Override
    public Map<Column, Object> getUpdateColumns()
    {
        return updateColumns;
    }

    @Override
    public void setCriteria(Criteria criteria)
    {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria()
    {
        return criteria;
    }

    /** The UPDATE as SQL, with constants as ? added to params in order (or written in, with null). */
    public String toSQL(List<Object> params)
    {
        StringBuilder sql = new StringBuilder("UPDATE ").append(Table.name(tableName)).append(" SET ");
        int i = 0;
        for (Map.Entry<Column, Object> entry : updateColumns.entrySet())
        {
            sql.append(i++ == 0 ? "" : ", ").append(Table.name(entry.getKey().getColumnName())).append(" = ");
            if (entry.getValue() instanceof Column)
            {
                ((Column) entry.getValue()).appendSQL(sql, params);
            }
            else
            {
                Criteria.appendConstant(sql, params, entry.getValue());
            }
        }
        Criteria.appendWhere(sql, params, criteria);
        return sql.toString();
    }

    @Override
    public String toString()
    {
        return toSQL(null);
    }
}
