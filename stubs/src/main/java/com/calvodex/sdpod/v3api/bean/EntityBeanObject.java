/* Stand-in for the entity API framework (v3api): see README, "Stand-ins". */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

/** A stored record as JSON, knowing the records above it in its path ({"id": ...} by entity name). */
public class EntityBeanObject extends JSONObject
{
    private final Map<String, JSONObject> parents = new HashMap<>();

    public EntityBeanObject(JSONObject record, NavigationInfo navigationInfo)
    {
        for (String key : record.keySet())
        {
            put(key, record.get(key));
        }
        for (NavigationInfo nav = navigationInfo; nav != null; nav = nav.getGrandParentInfo())
        {
            parents.put(nav.getParentEntity().getName(), new JSONObject().put("id", nav.getParentId()));
        }
    }

    public Object getParentObject(String entityName)
    {
        return parents.get(entityName);
    }
}
