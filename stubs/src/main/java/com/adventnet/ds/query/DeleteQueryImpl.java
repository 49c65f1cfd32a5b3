/* Stand-in for the query framework (com.adventnet.ds.query): see README, "Stand-ins". */
package com.adventnet.ds.query;

import java.util.List;

/** A DELETE, written as SQL for H2 by {@link #toSQL(List)}. */
public class DeleteQueryImpl implements DeleteQuery
{
    private String tableName;
    private Criteria criteria;

    public DeleteQueryImpl(String tableName)
    {
        this.tableName = tableName;
    }

    @Override
    public String getTableName()
    {
        return tableName;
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

    /** The DELETE as SQL, with constants as ? added to params in order (or written in, with null). */
    public String toSQL(List<Object> params)
    {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(Table.name(tableName));
        Criteria.appendWhere(sql, params, criteria);
        return sql.toString();
    }

    @Override
    public String toString()
    {
        return toSQL(null);
    }
}
