package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

public class ServiceDeskUtil
{
    private static final ServiceDeskUtil serviceDeskUtil = new ServiceDeskUtil();

    public static ServiceDeskUtil getInstance()
    {
        return serviceDeskUtil;
    }

    public String getSiteName(Long siteId) throws Exception
    {
        return getName("SiteDefinition", "SITEID", siteId, "SITENAME");
    }

    public String getDepartmentName(Long departmentId) throws Exception
    {
        return getName("DepartmentDefinition", "DEPTID", departmentId, "DEPTNAME");
    }

    public String getUserName(Long userId) throws Exception
    {
        return getName("AaaUser", "USER_ID", userId, "FIRST_NAME");
    }

    /** The name column of the row with the id, in any servicedesk instance; null when none. */
    private String getName(String tableName, String idColumn, Long id, String nameColumn) throws Exception
    {
        DataObject dObj = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(tableName, new Criteria(Column.getColumn(tableName, idColumn), id, 0));
        return dObj.containsTable(tableName) ? (String) dObj.getFirstRow(tableName).get(nameColumn) : null;
    }
}
