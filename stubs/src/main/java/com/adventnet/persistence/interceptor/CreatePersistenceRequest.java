/* Stand-in for the persistence framework's interceptor chain (com.adventnet.persistence.interceptor): see README, "Stand-ins". */
package com.adventnet.persistence.interceptor;

import com.adventnet.persistence.DataObject;

public class CreatePersistenceRequest extends PersistenceRequest
{
    private final DataObject dataObject;

    public CreatePersistenceRequest(DataObject dataObject)
    {
        super(ADD, dataObject.getTableNames());
        this.dataObject = dataObject;
    }

    public DataObject getDataObject()
    {
        return dataObject;
    }
}
