/* Stand-in for the persistence framework (com.adventnet.persistence): see README, "Stand-ins". */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;

public class DeleteUtil
{
    /** What deleting the table's rows that match the criteria removes. */
    public static OperationInfo getDeleteInfo(String tableName, Criteria criteria)
    {
        return new OperationInfo(tableName, criteria);
    }

    public static int executeDelete(DeleteQuery query) throws DataAccessException
    {
        return DataAccess.delete(query);
    }
}
