/* Stand-in for the job queue framework (com.calvodex.jobscheduler): see README, "Stand-ins". */
package com.calvodex.jobscheduler;

import org.json.JSONObject;

/** The plain JSON part of a queued job. */
public class JobInput
{
    private final JSONObject json;

    public JobInput(JSONObject json)
    {
        this.json = json;
    }

    public JSONObject getJSON()
    {
        return json;
    }
}
