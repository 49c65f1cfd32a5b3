package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * The product's reads and writes through the persistence layer (and so through its interceptors).
 */
public class DataAccessUtil
{
    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    public static DataAccessUtil getInstance()
    {
        return INSTANCE;
    }

    public DataObject constructDataObject()
    {
        return DataAccess.constructDataObject();
    }

    public DataObject get(SelectQuery query) throws DataAccessException
    {
        return DataAccess.get(query);
    }

    /** The table's rows that match the criteria; all of them when it is null. */
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException
    {
        return DataAccess.get(tableName, criteria);
    }

    public DataObject add(DataObject dataObject) throws DataAccessException
    {
        return DataAccess.add(dataObject);
    }

    /** Writes the object's changes: its new rows as well as its changed and deleted ones. */
    public DataObject update(DataObject dataObject) throws DataAccessException
    {
        return DataAccess.update(dataObject);
    }

    public int delete(Criteria criteria) throws DataAccessException
    {
        return DataAccess.delete(criteria);
    }
}
