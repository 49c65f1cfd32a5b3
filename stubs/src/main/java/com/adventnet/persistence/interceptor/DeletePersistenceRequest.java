/* Stand-in for the persistence framework's interceptor chain (com.adventnet.persistence.interceptor): see README, "Stand-ins". */
package com.adventnet.persistence.interceptor;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A delete by criteria (the table is that of the criteria's first column), or a delete query.
 * Interceptors may leave, per criteria, the OperationInfo that is to be carried out instead.
 */
public class DeletePersistenceRequest extends PersistenceRequest
{
    private final Criteria criteria;
    private final DeleteQuery query;
    private final Map<Object, Object> contextInfo = new HashMap<>();

    public DeletePersistenceRequest(String tableName, Criteria criteria)
    {
        super(DELETE, new ArrayList<>(List.of(tableName)));
        this.criteria = criteria;
        this.query = null;
    }

    public DeletePersistenceRequest(DeleteQuery query)
    {
        super(DELETE, new ArrayList<>(List.of(query.getTableName())));
        this.criteria = null;
        this.query = query;
    }

    public Criteria getCriteria()
    {
        return criteria;
    }

    public DeleteQuery getQuery()
    {
        return query;
    }

    public Object getContextInfo(Object key)
    {
        return contextInfo.get(key);
    }

    public void setContextInfo(Object key, Object value)
    {
        contextInfo.put(key, value);
    }

    @Override
    public String toString()
    {
        return "DeletePersistenceRequest[" + getTableList() + ", " + (query != null ? query : criteria) + "]";
    }
}
