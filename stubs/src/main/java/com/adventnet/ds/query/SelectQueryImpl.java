/* Stand-in for the query framework (com.adventnet.ds.query): see README, "Stand-ins". */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** A SELECT, written as SQL for H2 by {@link #toSQL(List)}. */
public class SelectQueryImpl implements SelectQuery
{
    private List<Table> tableList = new ArrayList<>();
    private List<Column> selectColumns = new ArrayList<>();
    private List<Join> joins = new ArrayList<>();
    private Criteria criteria;
    private List<SortColumn> sortColumns = new ArrayList<>();
    private Range range;
    private GroupByClause groupByClause;

    public SelectQueryImpl(Table table)
    {
        tableList.add(table);
    }

    @Override
    public void addSelectColumn(Column column)
    {
        selectColumns.add(column);
    }

    @Override
    public List<Column> getSelectColumns()
    {
        return selectColumns;
    }

    @Override
    public void addJoin(Join join)
    {
        joins.add(join);
        Set<String> aliases = aliases();
        for (Table table : new Table[] {join.getBaseTable(), join.getReferencedTable()})
        {
            if (!aliases.contains(key(table.getTableAlias())))
            {
                tableList.add(table);
            }
        }
    }

    @Override
    public List<Join> getJoins()
    {
        return joins;
    }

    @Override
    public List<Table> getTableList()
    {
        return tableList;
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

    @Override
    public void addSortColumn(SortColumn sortColumn)
    {
        sortColumns.add(sortColumn);
    }

    @Override
    public void setRange(Range range)
    {
        this.range = range;
    }

    @Override
    public void setGroupByClause(GroupByClause groupByClause)
    {
        this.groupByClause = groupByClause;
    }

    private Set<String> aliases()
    {
        Set<String> aliases = new HashSet<>();
        for (Table table : tableList)
        {
            aliases.add(key(table.getTableAlias()));
        }
        return aliases;
    }

    private static String key(String alias)
    {
        return alias.toUpperCase(Locale.ROOT);
    }

    /**
     * The query as SQL. With a params list, each constant becomes a ? and is added to it in order;
     * with null, constants are written into the text.
     */
    public String toSQL(List<Object> params)
    {
        StringBuilder sql = new StringBuilder();
        appendSQL(sql, params);
        return sql.toString();
    }

    void appendSQL(StringBuilder sql, List<Object> params)
    {
        sql.append("SELECT ");
        for (Column column : selectColumns)
        {
            if (column.isDistinct())
            {
                sql.append("DISTINCT ");
                break;
            }
        }
        if (selectColumns.isEmpty())
        {
            sql.append('*');
        }
        for (int i = 0; i < selectColumns.size(); i++)
        {
            sql.append(i == 0 ? "" : ", ");
            selectColumns.get(i).appendSelectSQL(sql, params);
        }
        sql.append(" FROM ");
        Table base = tableList.get(0);
        base.appendSQL(sql, params);
        Set<String> joined = new HashSet<>();
        joined.add(key(base.getTableAlias()));
        for (Join join : joins)
        {
            boolean reversed = !joined.contains(key(join.getBaseTableAlias())) && joined.contains(key(join.getReferencedTableAlias()));
            join.appendSQL(sql, params, reversed);
            joined.add(key(join.getBaseTableAlias()));
            joined.add(key(join.getReferencedTableAlias()));
        }
        Criteria.appendWhere(sql, params, criteria);
        if (groupByClause != null)
        {
            groupByClause.appendSQL(sql, params);
        }
        for (int i = 0; i < sortColumns.size(); i++)
        {
            sql.append(i == 0 ? " ORDER BY " : ", ");
            sortColumns.get(i).appendSQL(sql, params);
        }
        if (range != null)
        {
            range.appendSQL(sql);
        }
    }

    /** The query in brackets, as a sub-query. */
    void appendSubQuerySQL(StringBuilder sql, List<Object> params)
    {
        sql.append('(');
        appendSQL(sql, params);
        sql.append(')');
    }

    @Override
    public String toString()
    {
        return toSQL(null);
    }
}
