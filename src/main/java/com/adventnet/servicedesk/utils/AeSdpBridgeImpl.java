package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

import org.json.JSONObject;

public class AeSdpBridgeImpl implements AeSdpBridgeInterface
{
    /** The technician's row of TECHNICIANSTATUS as {"status", "comments", "updatedTime"}, or null. */
    public JSONObject getTechAvailabilityInfo(Long userId, String userType) throws Exception
    {
        DataObject status = DataAccess.get("TECHNICIANSTATUS", new Criteria(Column.getColumn("TECHNICIANSTATUS", "TECHNICIANID"), userId, QueryConstants.EQUAL));
        if (!status.containsTable("TECHNICIANSTATUS"))
        {
            return null;
        }
        Row row = status.getFirstRow("TECHNICIANSTATUS");
        return new JSONObject().put("status", row.getLong("STATUS")).put("comments", row.get("COMMENTS")).put("updatedTime", row.get("UPDATEDTIME"));
    }

    public void setTechAvailabilityStatus(Long userId, Long status, String comments) throws Exception
    {
        DataObject dataObject = DataAccess.get("TECHNICIANSTATUS", new Criteria(Column.getColumn("TECHNICIANSTATUS", "TECHNICIANID"), userId, QueryConstants.EQUAL));
        Row row = dataObject.containsTable("TECHNICIANSTATUS") ? dataObject.getFirstRow("TECHNICIANSTATUS") : new Row("TECHNICIANSTATUS");
        row.set("TECHNICIANID", userId);
        row.set("STATUS", status);
        row.set("COMMENTS", comments);
        row.set("UPDATEDTIME", System.currentTimeMillis());
        if (dataObject.containsTable("TECHNICIANSTATUS"))
        {
            dataObject.updateRow(row);
            DataAccess.update(dataObject);
        }
        else
        {
            WritableDataObject added = new WritableDataObject();
            added.addRow(row);
            DataAccess.add(added);
        }
    }

    /** The ROLENAME of the user's row of UserDefaultProjectRole in ProjectRoles, or "" when the user has none. */
    public String getUserDefaultProjectRoleString(Long userId) throws Exception
    {
        DataObject userRole = DataAccess.get("UserDefaultProjectRole", new Criteria(Column.getColumn("UserDefaultProjectRole", "USERID"), userId, QueryConstants.EQUAL));
        if (!userRole.containsTable("UserDefaultProjectRole"))
        {
            return "";
        }
        Object roleId = userRole.getFirstValue("UserDefaultProjectRole", "ROLEID");
        return (String) DataAccess.get("ProjectRoles", new Criteria(Column.getColumn("ProjectRoles", "ROLEID"), roleId, QueryConstants.EQUAL)).getFirstValue("ProjectRoles", "ROLENAME");
    }
}
