/* Stand-in for the query framework (com.adventnet.ds.query): see README, "Stand-ins". */
package com.adventnet.ds.query;

/** A DELETE from one table of the rows the criteria pick. */
public interface DeleteQuery
{
    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}
