/* Stand-in for the persistence framework's interceptor chain (com.adventnet.persistence.interceptor): see README, "Stand-ins". */
package com.adventnet.persistence.interceptor;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import java.util.ArrayList;
import java.util.List;

public class RetrievePersistenceRequest extends PersistenceRequest
{
    private final SelectQuery query;

    public RetrievePersistenceRequest(SelectQuery query)
    {
        super(RETRIEVE, tableNames(query));
        this.query = query;
    }

    private static List<String> tableNames(SelectQuery query)
    {
        List<String> names = new ArrayList<>();
        for (Table table : query.getTableList())
        {
            names.add(table.getTableName());
        }
        return names;
    }

    public SelectQuery getQuery()
    {
        return query;
    }
}
