/* Stand-in for the job queue framework (com.calvodex.jobscheduler): see README, "Stand-ins". */
package com.calvodex.jobscheduler;

import java.util.HashMap;
import java.util.Map;

/** The objects handed to a queued job beside its JSON (forms, beans), by name. */
public class JobInputObjectStore
{
    private final Map<String, Object> objects = new HashMap<>();

    public void addObject(String key, Object value)
    {
        objects.put(key, value);
    }

    public Object getObject(String key)
    {
        return objects.get(key);
    }
}
