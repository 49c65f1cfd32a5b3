/* Stand-in for the entity API framework (v3api): see README, "Stand-ins". */
package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list_info of a list call: search_criteria (a field, a condition, a value and children joined
 * by their logical_operator), sort_field and sort_order, start_index (from 1), row_count (all rows
 * when absent) and fields_required. A field is a path into the record ("status.id"); a record
 * (such as "status") compared with a plain value is compared by its id.
 */
public class ListInfo
{
    private final JSONObject listInfo;
    private List<String> fieldsRequired;

    public ListInfo(JSONObject listInfo)
    {
        this.listInfo = listInfo == null ? new JSONObject() : listInfo;
        JSONArray fields = this.listInfo.optJSONArray("fields_required");
        if (fields != null)
        {
            fieldsRequired = new ArrayList<>();
            for (int i = 0; i < fields.length(); i++)
            {
                fieldsRequired.add(fields.getString(i));
            }
        }
    }

    public List<String> getRequiredFields()
    {
        return fieldsRequired;
    }

    public void setFieldsRequired(List<String> fieldsRequired)
    {
        this.fieldsRequired = fieldsRequired;
    }

    /** The records that meet the search criteria, sorted, and the page of them asked for. */
    public JSONArray apply(JSONArray records)
    {
        List<JSONObject> found = search(records);
        String sortField = listInfo.optString("sort_field", "id");
        boolean desc = "desc".equalsIgnoreCase(listInfo.optString("sort_order"));
        found.sort((a, b) -> (desc ? -1 : 1) * compare(valueOf(a, sortField), valueOf(b, sortField)));
        int start = Math.max(listInfo.optInt("start_index", 1), 1) - 1;
        int count = listInfo.has("row_count") ? listInfo.optInt("row_count") : found.size();
        JSONArray page = new JSONArray();
        for (int i = start; i < found.size() && i < start + count; i++)
        {
            page.put(found.get(i));
        }
        return page;
    }

    /** How many records meet the search criteria. */
    public int count(JSONArray records)
    {
        return search(records).size();
    }

    private List<JSONObject> search(JSONArray records)
    {
        JSONObject criteria = listInfo.optJSONObject("search_criteria");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < records.length(); i++)
        {
            if (criteria == null || matches(records.getJSONObject(i), criteria))
            {
                found.add(records.getJSONObject(i));
            }
        }
        return found;
    }

    private static boolean matches(JSONObject record, JSONObject criteria)
    {
        Object actual = valueOf(record, criteria.getString("field"));
        int c = compare(actual, criteria.opt("value"));
        String condition = criteria.getString("condition");
        boolean result;
        switch (condition)
        {
            case "=": case "is": result = c == 0; break;
            case "is not": case "!=": result = c != 0; break;
            case "gt": result = actual != null && c > 0; break;
            case "lt": result = actual != null && c < 0; break;
            default: throw new IllegalArgumentException("Unknown condition " + condition);
        }
        JSONArray children = criteria.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++)
        {
            JSONObject child = children.getJSONObject(i);
            boolean childResult = matches(record, child);
            result = "OR".equalsIgnoreCase(child.optString("logical_operator")) ? result || childResult : result && childResult;
        }
        return result;
    }

    private static Object valueOf(JSONObject record, String field)
    {
        Object value = record;
        for (String part : field.split("\\."))
        {
            value = value instanceof JSONObject ? ((JSONObject) value).opt(part) : null;
        }
        return value == JSONObject.NULL ? null : value;
    }

    /** Numbers by value, else by text; a record by its id; nothing comes before every value. */
    private static int compare(Object a, Object b)
    {
        a = a instanceof JSONObject ? ((JSONObject) a).opt("id") : a;
        b = b == JSONObject.NULL ? null : b;
        if (a == null || b == null)
        {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number)
        {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.toString().compareTo(b.toString());
    }
}
