/* Stand-in for the entity API framework (v3api): see README, "Stand-ins". */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import org.json.JSONObject;

/** The input of an API call, and the stored record that it addresses. */
public class InputData
{
    private final APIRequest apiRequest;
    private final JSONObject inputJSON;
    private EntityBeanObject currentBean;

    public InputData(APIRequest apiRequest, JSONObject inputJSON)
    {
        this.apiRequest = apiRequest;
        this.inputJSON = inputJSON;
    }

    public JSONObject getInputJSON()
    {
        return inputJSON;
    }

    /** The addressed record as stored (read once), with its parents in the path; null for a call on a list. */
    public EntityBeanObject getCurrentBeanObject()
    {
        if (currentBean == null && apiRequest.entityId != null)
        {
            try
            {
                JSONObject record = ((PreDefaultEntityHandler) apiRequest.entity.getHandlerInstance()).get(apiRequest);
                currentBean = new EntityBeanObject(record, apiRequest.navigationInfo);
            }
            catch (Exception e)
            {
                throw new IllegalStateException("Cannot read " + apiRequest.getEntityOrRelationshipName() + " " + apiRequest.entityId, e);
            }
        }
        return currentBean;
    }
}
