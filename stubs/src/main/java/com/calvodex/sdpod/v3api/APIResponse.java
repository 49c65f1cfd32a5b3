/* Stand-in for the entity API framework (v3api): see README, "Stand-ins". */
package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/** The answer of an API call: the result JSON with its response_status. */
public class APIResponse
{
    private final JSONObject result;

    public APIResponse(JSONObject result)
    {
        this.result = result;
    }

    /** The result of the call; it made only the one operation. */
    public JSONObject getResultJSON(EntityOperation operation)
    {
        return result;
    }

    public boolean isSuccess()
    {
        return "success".equals(result.getJSONObject("response_status").optString("status"));
    }
}
