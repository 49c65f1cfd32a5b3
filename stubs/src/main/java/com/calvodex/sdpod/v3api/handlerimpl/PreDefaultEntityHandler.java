/* Stand-in for the entity API framework (v3api): see README, "Stand-ins". */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The handler of an entity: lists, reads, adds and updates its records for the calls on it, with
 * the helpers that read the rows behind them. An operation that the entity does not offer fails.
 */
public abstract class PreDefaultEntityHandler
{
    public JSONArray list(APIRequest request) throws Exception
    {
        throw new UnsupportedOperationException("No list of " + request.getEntityOrRelationshipName());
    }

    public JSONObject get(APIRequest request) throws Exception
    {
        throw new UnsupportedOperationException("No read of " + request.getEntityOrRelationshipName());
    }

    public JSONObject add(APIRequest request) throws Exception
    {
        throw new UnsupportedOperationException("No add of " + request.getEntityOrRelationshipName());
    }

    public JSONObject update(APIRequest request) throws Exception
    {
        throw new UnsupportedOperationException("No update of " + request.getEntityOrRelationshipName());
    }

    /** The record's own fields, without the records under it. */
    public JSONObject getPartialData(Long id) throws Exception
    {
        throw new UnsupportedOperationException("No partial data of " + getClass().getSimpleName());
    }

    /** The table's rows whose column has the value (IN for a list); none is empty. */
    static List<Row> rows(String table, String column, Object value) throws Exception
    {
        return rows(table, new Criteria(Column.getColumn(table, column), value, value instanceof List ? 8 : 0));
    }

    static List<Row> rows(String table, Criteria criteria) throws Exception
    {
        DataObject dObj = DataAccess.get(table, criteria);
        List<Row> rows = new ArrayList<>();
        if (dObj.containsTable(table))
        {
            for (Iterator<Row> it = dObj.getRows(table); it.hasNext();)
            {
                rows.add(it.next());
            }
        }
        return rows;
    }

    /** The one row, or a failure naming what is missing. */
    static Row row(String table, String column, Object value) throws Exception
    {
        List<Row> rows = rows(table, column, value);
        if (rows.isEmpty())
        {
            throw new IllegalArgumentException("No " + table + " " + value);
        }
        return rows.get(0);
    }

    /** Sets the row's changed values and writes them. */
    static void write(Row row) throws Exception
    {
        DataObject dObj = DataAccess.constructDataObject();
        dObj.addRow(row);
        dObj.updateRow(row);
        DataAccess.update(dObj);
    }

    /** {"id", "name"} of an approval status. */
    static JSONObject status(Long statusId) throws Exception
    {
        List<Row> rows = rows("ApprovalStatusDefinition", "STATUSID", statusId);
        return new JSONObject().put("id", statusId).put("name", rows.isEmpty() ? null : rows.get(0).get("STATUSNAME"));
    }

    /** The id of the approval status of the name. */
    static Long statusId(String name) throws Exception
    {
        return row("ApprovalStatusDefinition", "STATUSNAME", name).getLong("STATUSID");
    }

    /** {"id", "name", "email_id"} of a user; null for none. */
    static JSONObject user(Long userId) throws Exception
    {
        if (userId == null)
        {
            return null;
        }
        JSONObject user = new JSONObject().put("id", userId).put("name", row("AaaUser", "USER_ID", userId).get("FIRST_NAME"));
        for (Row link : rows("AaaUserContactInfo", "USER_ID", userId))
        {
            user.put("email_id", row("AaaContactInfo", "CONTACTINFO_ID", link.get("CONTACTINFO_ID")).get("EMAILID"));
        }
        return user;
    }
}
