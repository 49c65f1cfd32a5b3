/*
 * A scheduler job entry point that rebuilds its arguments from the job's JSON and stored objects
 * and hands them to NotifyUtil.
 */
package com.adventnet.servicedesk.notification.util;

import com.calvodex.jobscheduler.JobExecutor;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the notification job that NotifyUtil.triggerNotification queues: the types of NOTIFY_TYPES
 * are sent for the form stored under &lt;ENTITY_NAME&gt;FORM.
 */
public class NotificationJobExecutor implements JobExecutor
{
    public void execute(JobInput input, JobInputObjectStore objects) throws Exception
    {
        JSONObject json = input.getJSON();
        // For example ENTITY_NAME "request" reads the object stored as "REQUESTFORM"; a missing
        // ENTITY_NAME throws.
        SDPBaseForm form = (SDPBaseForm) objects.getObject(json.getString("ENTITY_NAME").toUpperCase() + "FORM");
        JSONArray types = json.getJSONArray("NOTIFY_TYPES");
        // The array's elements go into the list as they are, since sendNotification takes a list.
        ArrayList notTypes = new ArrayList();
        for (int i = 0; i < types.length(); i++)
        {
            notTypes.add(types.get(i));
        }
        NotifyUtil.getInstance().sendNotification(form, notTypes);
    }
}
