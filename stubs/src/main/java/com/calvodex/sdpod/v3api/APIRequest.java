/* Stand-in for the entity API framework (v3api): see README, "Stand-ins". */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

/**
 * One call of the entity API: the operation on the entity that the URL addresses (a record when
 * the URL ends in its id, else the list, or its count for the "_total_count" convenience
 * operation), the acting user, the input and, once run, the answer in er. result is the request
 * itself.
 */
public class APIRequest
{
    public InputData inputData;
    public String convenienceOperationName;
    public NavigationInfo navigationInfo;
    public Long entityId;
    public Long userId;
    public Entity entity;
    public APIResponse er;
    public APIRequest result = this;
    public final EntityOperation operation;
    public final String url;
    /** The name of the URL's last collection: the key of a list or count in the answer. */
    public String collectionName;
    private final Map<String, Object> transients = new HashMap<>();

    public APIRequest(String url, EntityOperation operation, JSONObject input, Long userId)
    {
        this.url = url;
        this.operation = operation;
        this.userId = userId;
        this.inputData = new InputData(this, input == null ? new JSONObject() : input);
        APIFrameworkUtil.resolve(this);
    }

    public Object getTransientValue(String key)
    {
        return transients.get(key);
    }

    public void setTransientValue(String key, Object value)
    {
        transients.put(key, value);
    }

    public String getEntityOrRelationshipName()
    {
        return entity.getName();
    }

    public JSONObject getResultJSON(EntityOperation operation)
    {
        return er.getResultJSON(operation);
    }
}
