/* Stand-in for the query framework (com.adventnet.ds.query): see README, "Stand-ins". */
package com.adventnet.ds.query;

import java.util.List;

/**
 * A join from a base table (already in the query) to a referenced table, on pairs of columns and,
 * or instead, on a criteria. Type {@link QueryConstants#LEFT_JOIN} (1) or INNER_JOIN (2).
 */
public class Join implements QueryConstants
{
    private Table baseTable;
    private Table referencedTable;
    private String[] baseTableColumns;
    private String[] referencedTableColumns;
    private Criteria criteria;
    private int joinType;

    public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType)
    {
        this(new Table(baseTable), new Table(referencedTable), baseTableColumns, referencedTableColumns, joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns, String baseTableAlias, String referencedTableAlias, int joinType)
    {
        this(new Table(baseTable, baseTableAlias), new Table(referencedTable, referencedTableAlias), baseTableColumns, referencedTableColumns, joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType)
    {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseTableColumns = baseTableColumns;
        this.referencedTableColumns = referencedTableColumns;
        this.joinType = joinType;
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType)
    {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public Table getBaseTable()
    {
        return baseTable;
    }

    public Table getReferencedTable()
    {
        return referencedTable;
    }

    public String getBaseTableName()
    {
        return baseTable.getTableName();
    }

    public String getBaseTableAlias()
    {
        return baseTable.getTableAlias();
    }

    public String getReferencedTableName()
    {
        return referencedTable.getTableName();
    }

    public String getReferencedTableAlias()
    {
        return referencedTable.getTableAlias();
    }

    public String[] getBaseTableColumns()
    {
        return baseTableColumns;
    }

    public String[] getReferencedTableColumns()
    {
        return referencedTableColumns;
    }

    public String getBaseTableColumn(int index)
    {
        return baseTableColumns[index];
    }

    public String getReferencedTableColumn(int index)
    {
        return referencedTableColumns[index];
    }

    public Criteria getCriteria()
    {
        return criteria;
    }

    public void setCriteria(Criteria criteria)
    {
        this.criteria = criteria;
    }

    /**
     * " LEFT JOIN ref ON ..." or " INNER JOIN ref ON ...". When the referenced table is the one
     * already in the FROM list (reversed), the base table is joined instead, a left join then
     * becoming a right one.
     */
    void appendSQL(StringBuilder sql, List<Object> params, boolean reversed)
    {
        String type = joinType == INNER_JOIN ? " INNER JOIN " : reversed ? " RIGHT JOIN " : " LEFT JOIN ";
        sql.append(type);
        (reversed ? baseTable : referencedTable).appendSQL(sql, params);
        sql.append(" ON ");
        Criteria on = null;
        if (baseTableColumns != null)
        {
            for (int i = 0; i < baseTableColumns.length; i++)
            {
                Criteria pair = new Criteria(Column.getColumn(getBaseTableAlias(), baseTableColumns[i]), Column.getColumn(getReferencedTableAlias(), referencedTableColumns[i]), EQUAL);
                on = on == null ? pair : on.and(pair);
            }
        }
        on = on == null ? criteria : criteria == null ? on : on.and(criteria);
        if (on == null)
        {
            sql.append("1 = 1");
        }
        else
        {
            on.appendSQL(sql, params);
        }
    }
}
