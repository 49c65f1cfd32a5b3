/* Stand-in for the persistence framework's interceptor chain (com.adventnet.persistence.interceptor): see README, "Stand-ins". */
package com.adventnet.persistence.interceptor;

import java.util.List;

/** A DataAccess call on its way down the chain: its operation and the tables it touches. */
public abstract class PersistenceRequest
{
    public static final int ADD = 600, MODIFY = 601, DELETE = 602, RETRIEVE = 603;

    private final int operationType;
    private final List<String> tableList;

    protected PersistenceRequest(int operationType, List<String> tableList)
    {
        this.operationType = operationType;
        this.tableList = tableList;
    }

    public int getOperationType()
    {
        return operationType;
    }

    public List<String> getTableList()
    {
        return tableList;
    }
}
