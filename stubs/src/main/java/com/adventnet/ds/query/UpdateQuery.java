/* Stand-in for the query framework (com.adventnet.ds.query): see README, "Stand-ins". */
package com.adventnet.ds.query;

import java.util.Map;

/** An UPDATE of one table: new values by column, for the rows the criteria pick. */
public interface UpdateQuery
{
    String getTableName();

    void setUpdateColumn(String columnName, Object value);

    /** The new values, keyed by {@link Column} of this table (a HashMap). */
    Map<Column, Object> getUpdateColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}
