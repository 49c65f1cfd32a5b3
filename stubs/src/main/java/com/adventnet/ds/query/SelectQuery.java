/* Stand-in for the query framework (com.adventnet.ds.query): see README, "Stand-ins". */
package com.adventnet.ds.query;

import java.util.List;

/** A SELECT over a base table and the tables joined to it. */
public interface SelectQuery
{
    void addSelectColumn(Column column);

    List<Column> getSelectColumns();

    void addJoin(Join join);

    List<Join> getJoins();

    /** The base table first, then each joined table. */
    List<Table> getTableList();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    void setRange(Range range);

    void setGroupByClause(GroupByClause groupByClause);
}
