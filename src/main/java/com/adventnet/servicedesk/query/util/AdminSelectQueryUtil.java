package com.adventnet.servicedesk.query.util;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;

/** Builds the list views of the admin pages. */
public class AdminSelectQueryUtil
{
    private static AdminSelectQueryUtil adminSelectQueryUtil = new AdminSelectQueryUtil();

    public static AdminSelectQueryUtil getInstance()
    {
        return adminSelectQueryUtil;
    }

    /** The list view of the table named by the model, or null when there is no such table. */
    public Object getCVModel(String modelName) throws Exception
    {
        if (MetaDataUtil.getTableDefinitionByName(modelName) == null)
        {
            return null;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(modelName));
        query.addSelectColumn(Column.getColumn(modelName, "*"));
        return new CVTableModelImpl(query);
    }
}
