/*
 * Gathers the records that a search index is fed for requests, users, assets and conversations,
 * and also reads and writes technician availability, role checks, default project roles and system
 * log entries. Each index method builds a SelectQuery whose column aliases are the record's field
 * names, limits it to the given ids through toLongs, and runs it through getIndexData.
 * getIndexData turns every result row into a JSON object of lowercased name to text, with null
 * values left out. The conversation methods then pass those objects through withConversationKeys
 * to add a combined id and a sort_id. The asset method widens its query with the text columns that
 * getAdditionalFieldsColumns reads from the data dictionary and caches per key.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AeSdpBridgeImpl implements AeSdpBridgeInterface
{
    /** The technician's row of TECHNICIANSTATUS as {"status", "comments", "updatedTime"}, or null. */
    public JSONObject getTechAvailabilityInfo(Long userId, String userType) throws Exception
    {
        // The criteria match on TECHNICIANID alone; when more than one row matches, only the first
        // one returned is used.
        DataObject status = DataAccess.get("TECHNICIANSTATUS", new Criteria(Column.getColumn("TECHNICIANSTATUS", "TECHNICIANID"), userId, QueryConstants.EQUAL));
        // Callers must check for null before reading any field.
        if (!status.containsTable("TECHNICIANSTATUS"))
        {
            return null;
        }
        Row row = status.getFirstRow("TECHNICIANSTATUS");
        // org.json drops a key that is put with a null value, so a row with no COMMENTS or
        // UPDATEDTIME gives an object without that key; read these fields with the opt methods.
        return new JSONObject().put("status", row.getLong("STATUS")).put("comments", row.get("COMMENTS")).put("updatedTime", row.get("UPDATEDTIME"));
    }

    /**
     * Creates or updates the technician's status row: the first existing row is changed in place,
     * or a new row is built and added.
     */
    public void setTechAvailabilityStatus(Long userId, Long status, String comments) throws Exception
    {
        DataObject dataObject = DataAccess.get("TECHNICIANSTATUS", new Criteria(Column.getColumn("TECHNICIANSTATUS", "TECHNICIANID"), userId, QueryConstants.EQUAL));
        // The same containsTable test picks the row here and the write path below, so an existing
        // row is always written back through the dataObject it came from.
        Row row = dataObject.containsTable("TECHNICIANSTATUS") ? dataObject.getFirstRow("TECHNICIANSTATUS") : new Row("TECHNICIANSTATUS");
        row.set("TECHNICIANID", userId);
        row.set("STATUS", status);
        row.set("COMMENTS", comments);
        // UPDATEDTIME is the server's current epoch milliseconds and is overwritten on every call,
        // even when status and comments are unchanged.
        row.set("UPDATEDTIME", System.currentTimeMillis());
        if (dataObject.containsTable("TECHNICIANSTATUS"))
        {
            // updateRow marks the row as changed in dataObject so that DataAccess.update writes
            // it.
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

    /**
     * Returns the index ids of the conversations on the given requests, in the same
     * "<notificationId>_<requestId>" form that getConversationDataToIndex produces, so the two can
     * be matched.
     */
    public ArrayList<String> getConversationIndexKeyId(ArrayList<Long> requestIds) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RequestNotification"));
        query.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONID", "conv_id"));
        query.addSelectColumn(Column.getColumn("RequestNotification", "WORKORDERID", "wo_id"));
        query.setCriteria(new Criteria(Column.getColumn("RequestNotification", "WORKORDERID"), requestIds.toArray(), QueryConstants.IN));
        ArrayList<String> keys = new ArrayList<>();
        // An empty list returns no keys without running the query, so no IN condition with an
        // empty value list is sent. Example: notification 301 on request 12 gives the key
        // "301_12".
        JSONArray rows = requestIds.isEmpty() ? new JSONArray() : withConversationKeys(getIndexData(query));
        for (int i = 0; i < rows.length(); i++)
        {
            keys.add(rows.getJSONObject(i).getString("id"));
        }
        return keys;
    }

    /** Fields: id, subject, requester, technician, status, priority, category, department, site, description, helpdeskid. */
    public JSONArray getWODataToIndex(ArrayList ids) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        // Every join is a LEFT join, so a request with no description, state, requester,
        // technician, department or site still yields a record; the missing fields are simply
        // absent.
        query.addJoin(new Join("WorkOrder", "WorkOrderToDescription", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, QueryConstants.LEFT_JOIN));
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, QueryConstants.LEFT_JOIN));
        query.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, QueryConstants.LEFT_JOIN));
        query.addJoin(new Join("WorkOrderStates", "PriorityDefinition", new String[]{"PRIORITYID"}, new String[]{"PRIORITYID"}, QueryConstants.LEFT_JOIN));
        query.addJoin(new Join("WorkOrderStates", "CategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, QueryConstants.LEFT_JOIN));
        // AaaUser is joined twice, under the aliases Requester and Technician, once for
        // REQUESTERID and once for the state's OWNERID; the select columns below must name these
        // aliases to tell the two names apart.
        query.addJoin(new Join("WorkOrder", "AaaUser", new String[]{"REQUESTERID"}, new String[]{"USER_ID"}, "WorkOrder", "Requester", QueryConstants.LEFT_JOIN));
        query.addJoin(new Join("WorkOrderStates", "AaaUser", new String[]{"OWNERID"}, new String[]{"USER_ID"}, "WorkOrderStates", "Technician", QueryConstants.LEFT_JOIN));
        query.addJoin(new Join("WorkOrder", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, QueryConstants.LEFT_JOIN));
        query.addJoin(new Join("WorkOrder", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, QueryConstants.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID", "id"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "TITLE", "subject"));
        query.addSelectColumn(Column.getColumn("Requester", "FIRST_NAME", "requester"));
        query.addSelectColumn(Column.getColumn("Technician", "FIRST_NAME", "technician"));
        query.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME", "status"));
        query.addSelectColumn(Column.getColumn("PriorityDefinition", "PRIORITYNAME", "priority"));
        query.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME", "category"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME", "department"));
        query.addSelectColumn(Column.getColumn("SiteDefinition", "SITENAME", "site"));
        query.addSelectColumn(Column.getColumn("WorkOrderToDescription", "FULLDESCRIPTION", "description"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "HELPDESKID", "helpdeskid"));
        // toLongs parses each id from its text, so Long, Integer and numeric String ids all work;
        // a non-numeric id throws NumberFormatException before any query runs.
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), toLongs(ids), QueryConstants.IN));
        return getIndexData(query);
    }

    /** Fields: id, name, employee_id, jobtitle, email, mobile, and helpdeskid: the ids of the user's portals, space-separated. */
    public JSONArray getUserDataToIndex(ArrayList ids) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
        query.addJoin(new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, QueryConstants.LEFT_JOIN));
        // A user with several AaaUserContactInfo rows matches each of them, giving one record per
        // contact entry for the same id.
        query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, QueryConstants.LEFT_JOIN));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, QueryConstants.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("SDUser", "USERID", "id"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "name"));
        query.addSelectColumn(Column.getColumn("SDUser", "EMPLOYEEID", "employee_id"));
        query.addSelectColumn(Column.getColumn("SDUser", "JOBTITLE", "jobtitle"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID", "email"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "MOBILE", "mobile"));
        // The ids are converted once, and the same array limits both the user query and the portal
        // query.
        Object[] userIds = toLongs(ids);
        query.setCriteria(new Criteria(Column.getColumn("SDUser", "USERID"), userIds, QueryConstants.IN));
        JSONArray users = getIndexData(query);
        SelectQuery portals = new SelectQueryImpl(Table.getTable("PortalUsers"));
        portals.addSelectColumn(Column.getColumn("PortalUsers", "USERID", "id"));
        portals.addSelectColumn(Column.getColumn("PortalUsers", "HELPDESKID", "helpdeskid"));
        portals.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userIds, QueryConstants.IN));
        // Reading PortalUsers in its own query keeps the user records from multiplying by portal;
        // the portal ids are folded in below.
        JSONArray portalRows = getIndexData(portals);
        Map<String, String> helpdeskIds = new HashMap<>();
        for (int i = 0; i < portalRows.length(); i++)
        {
            JSONObject row = portalRows.getJSONObject(i);
            // merge joins one user's portal ids with a space in query order, so rows (5, 1) and
            // (5, 3) give "5" mapped to "1 3". getString throws when a row has no helpdeskid,
            // because getIndexData leaves null values out.
            helpdeskIds.merge(row.getString("id"), row.getString("helpdeskid"), (a, b) -> a + " " + b);
        }
        for (int i = 0; i < users.length(); i++)
        {
            JSONObject user = users.getJSONObject(i);
            // Both sides hold the id as text from getIndexData, so "5" here matches "5" above; a
            // user with no PortalUsers row gets an empty helpdeskid.
            user.put("helpdeskid", helpdeskIds.getOrDefault(user.getString("id"), ""));
        }
        return users;
    }

    /** Fields: id, name, serial, asset_tag, product, helpdeskid, and resource_<column> and workstation_<column> for the additional fields. */
    public JSONArray getAssetDataToIndex(ArrayList ids) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
        query.addJoin(new Join("Resources", "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, QueryConstants.LEFT_JOIN));
        query.addJoin(new Join("Resources", "Resource_Fields", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, QueryConstants.LEFT_JOIN));
        query.addJoin(new Join("Resources", "Workstation_Fields", new String[]{"RESOURCEID"}, new String[]{"WORKSTATIONID"}, QueryConstants.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID", "id"));
        query.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME", "name"));
        query.addSelectColumn(Column.getColumn("Resources", "SERIALNO", "serial"));
        query.addSelectColumn(Column.getColumn("Resources", "ASSETTAG", "asset_tag"));
        query.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME", "product"));
        query.addSelectColumn(Column.getColumn("Resources", "HELPDESKID", "helpdeskid"));
        // Each entry is {extra table, cache key, field prefix}: a CHAR column x of Resource_Fields
        // becomes the field "resource_x".
        String[][] additional = {{"Resource_Fields", "Resources_Additional_Columns", "resource_"}, {"Workstation_Fields", "Workstation_Additional_Columns", "workstation_"}};
        for (String[] fields : additional)
        {
            List tableNames = new ArrayList();
            tableNames.add(fields[0]);
            JSONArray columns = getAdditionalFieldsColumns(tableNames, fields[0], fields[1]);
            for (int i = 0; i < columns.length(); i++)
            {
                String column = columns.getJSONObject(i).getString("column_name");
                // The prefix keeps a column name that appears in both extra tables apart in the
                // record.
                query.addSelectColumn(Column.getColumn(fields[0], column, fields[2] + column));
            }
        }
        query.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), toLongs(ids), QueryConstants.IN));
        return getIndexData(query);
    }

    /** Conversations by notification id: id "<conversationId>_<requestId>", sort_id the request's, conv_id, conv_title, conv_description, wo_id, helpdeskid. */
    public JSONArray getConversationDataToIndex(ArrayList ids) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RequestNotification"));
        // The INNER joins drop any RequestNotification row that has no Notification or WorkOrder;
        // the description is LEFT joined, so a conversation without one still appears, only
        // without conv_description.
        query.addJoin(new Join("RequestNotification", "Notification", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, QueryConstants.INNER_JOIN));
        query.addJoin(new Join("Notification", "NotificationToDesc", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, QueryConstants.LEFT_JOIN));
        query.addJoin(new Join("RequestNotification", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, QueryConstants.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONID", "conv_id"));
        query.addSelectColumn(Column.getColumn("RequestNotification", "WORKORDERID", "wo_id"));
        query.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONTITLE", "conv_title"));
        query.addSelectColumn(Column.getColumn("NotificationToDesc", "DESCRIPTION", "conv_description"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "HELPDESKID", "helpdeskid"));
        // Here the ids are notification ids, whereas getConversationIndexKeyId takes request ids.
        query.setCriteria(new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONID"), toLongs(ids), QueryConstants.IN));
        return withConversationKeys(getIndexData(query));
    }

    /** Archived conversations by notification id: as getConversationDataToIndex, with their text also in "data", the field that archived-request searches read. */
    public JSONArray getArcConversationDataToIndex(ArrayList ids) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Arc_Notification"));
        // Title and description come from Arc_Notification itself, so only the archived request is
        // joined, and a notification without one is left out.
        query.addJoin(new Join("Arc_Notification", "Arc_WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, QueryConstants.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Arc_Notification", "NOTIFICATIONID", "conv_id"));
        query.addSelectColumn(Column.getColumn("Arc_Notification", "WORKORDERID", "wo_id"));
        query.addSelectColumn(Column.getColumn("Arc_Notification", "NOTIFICATIONTITLE", "conv_title"));
        query.addSelectColumn(Column.getColumn("Arc_Notification", "DESCRIPTION", "conv_description"));
        query.addSelectColumn(Column.getColumn("Arc_WorkOrder", "HELPDESKID", "helpdeskid"));
        query.setCriteria(new Criteria(Column.getColumn("Arc_Notification", "NOTIFICATIONID"), toLongs(ids), QueryConstants.IN));
        JSONArray conversations = withConversationKeys(getIndexData(query));
        for (int i = 0; i < conversations.length(); i++)
        {
            JSONObject conversation = conversations.getJSONObject(i);
            // optString gives "" for a field left out as null, so a conversation titled "Printer"
            // with no description gets data "Printer " with a trailing space.
            conversation.put("data", conversation.optString("conv_title") + " " + conversation.optString("conv_description"));
        }
        return conversations;
    }

    /** The table's text columns but its key, lowercased, read from the data dictionary once and cached under the key. */
    public JSONArray getAdditionalFieldsColumns(List tableNames, String table, String key) throws Exception
    {
        // The data dictionary is read only when the cache has nothing under the key.
        JSONArray columns = (JSONArray) CacheUtil.getFromCache(key);
        if (columns == null)
        {
            columns = new JSONArray();
            // Primary-key columns are left out, so a table's key column is never added as a text
            // field.
            List pkColumns = MetaDataUtil.getTableDefinitionByName(table).getPrimaryKey().getColumnList();
            for (ColumnDefinition cd : MetaDataUtil.getTableDefinitionByName(table).getColumnList())
            {
                // Only columns whose data type is CHAR are kept; the key test uses the column name
                // before it is lowercased.
                if ("CHAR".equals(cd.getDataType()) && !pkColumns.contains(cd.getColumnName()))
                {
                    columns.put(new JSONObject().put("column_name", cd.getColumnName().toLowerCase()));
                }
            }
            // tableNames goes to the cache along with the key; getAssetDataToIndex passes a list
            // holding only the table read here.
            CacheUtil.addToCache(key, columns, tableNames);
        }
        return columns;
    }

    public boolean isUserAllowedToViewProjectsTab() throws Exception
    {
        // Role check through ServiceDeskUtil for the role ViewProjects, without naming a user.
        return ServiceDeskUtil.getInstance().isUserContainsRole("ViewProjects");
    }

    public boolean canRequesterAccessSolution() throws Exception
    {
        return ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions");
    }

    /** The rows of the query as objects of lowercased column name to text; null values are left out. */
    private JSONArray getIndexData(SelectQuery query) throws Exception
    {
        // SDQueryExecutor runs the query and hands its data set to this callback, whose return
        // value is the result; no rows give an empty array.
        return SDQueryExecutor.execQuery(query, ds -> {
            JSONArray rows = new JSONArray();
            int count = ds.getColumnCount();
            while (ds.next())
            {
                JSONObject row = new JSONObject();
                for (int i = 1; i <= count; i++)
                {
                    // A null value leaves the key out instead of storing JSONObject.NULL, so
                    // callers test presence with has or opt.
                    if (ds.getValue(i) != null)
                    {
                        // Every value is stored as its toString text, so ids come back as strings
                        // such as "12"; later steps read them with getString and compare them as
                        // text.
                        row.put(ds.getColumnName(i).toLowerCase(), ds.getValue(i).toString());
                    }
                }
                rows.put(row);
            }
            return rows;
        });
    }

    /** Gives each conversation the id "<conversationId>_<requestId>" and its request's id to sort on. */
    private JSONArray withConversationKeys(JSONArray conversations)
    {
        for (int i = 0; i < conversations.length(); i++)
        {
            JSONObject conversation = conversations.getJSONObject(i);
            // getString throws if conv_id or wo_id is missing. Example: conv_id "301" and wo_id
            // "12" give id "301_12" and sort_id "12"; the objects are changed in place and the
            // same array is returned.
            conversation.put("id", conversation.getString("conv_id") + "_" + conversation.getString("wo_id"));
            conversation.put("sort_id", conversation.getString("wo_id"));
        }
        return conversations;
    }

    /**
     * Builds the Object[] of Long values for an IN criteria by parsing each element's text, so 7,
     * 7L and "7" all give 7L; a null element throws NullPointerException.
     */
    private Object[] toLongs(List ids)
    {
        Object[] values = new Object[ids.size()];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = Long.valueOf(ids.get(i).toString());
        }
        return values;
    }

    /** Puts the error in the system log (ErrorLog), where the administrator reads it. */
    public void notifySystemError(String subject, String description) throws Exception
    {
        // Logs under module "System" and sub-module "Error", with 1 passed as both type and
        // action.
        ServiceDeskUtil.getInstance().populateSystemLog("System", "Error", subject, description, 1, 1);
    }

    /** The ROLENAME of the user's row of UserDefaultProjectRole in ProjectRoles, or "" when the user has none. */
    public String getUserDefaultProjectRoleString(Long userId) throws Exception
    {
        DataObject userRole = DataAccess.get("UserDefaultProjectRole", new Criteria(Column.getColumn("UserDefaultProjectRole", "USERID"), userId, QueryConstants.EQUAL));
        if (!userRole.containsTable("UserDefaultProjectRole"))
        {
            return "";
        }
        // Only the first matching row's ROLEID is used; its name is then read from ProjectRoles in
        // a second lookup.
        Object roleId = userRole.getFirstValue("UserDefaultProjectRole", "ROLEID");
        return (String) DataAccess.get("ProjectRoles", new Criteria(Column.getColumn("ProjectRoles", "ROLEID"), roleId, QueryConstants.EQUAL)).getFirstValue("ProjectRoles", "ROLENAME");
    }
}
