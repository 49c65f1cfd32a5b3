/* Stand-in for the persistence framework's interceptor chain (com.adventnet.persistence.interceptor): see README, "Stand-ins". */
package com.adventnet.persistence.interceptor;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;
import java.util.ArrayList;
import java.util.List;

/** An update of a data object's rows, or an update query. */
public class ModifyPersistenceRequest extends PersistenceRequest
{
    private final DataObject dataObject;
    private final UpdateQuery updateQuery;

    public ModifyPersistenceRequest(DataObject dataObject)
    {
        super(MODIFY, dataObject.getTableNames());
        this.dataObject = dataObject;
        this.updateQuery = null;
    }

    public ModifyPersistenceRequest(UpdateQuery updateQuery)
    {
        super(MODIFY, new ArrayList<>(List.of(updateQuery.getTableName())));
        this.dataObject = null;
        this.updateQuery = updateQuery;
    }

    public DataObject getDataObject()
    {
        return dataObject;
    }

    public UpdateQuery getUpdateQuery()
    {
        return updateQuery;
    }
}
