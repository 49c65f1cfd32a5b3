/* Stand-in for the persistence framework (com.adventnet.persistence): see README, "Stand-ins". */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

/** What a delete removes: the rows of the table that match the criteria. */
public class OperationInfo
{
    private final String tableName;
    private final Criteria criteria;

    public OperationInfo(String tableName, Criteria criteria)
    {
        this.tableName = tableName;
        this.criteria = criteria;
    }

    public String getTableName()
    {
        return tableName;
    }

    public Criteria getCriteria()
    {
        return criteria;
    }
}
