package com.calvodex.servicedesk.approval.util;

import com.calvodex.jobscheduler.JobExecutor;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The queued APPROVAL_NOTIFICATION_JOB of MultiLevelApprovalUtil.sendApprovalNotification: sends
 * the approval notification of the entity (ENTITY_NAME, ENTITY_ID, NOTIFY_FROM) with the data,
 * module, record and portal that it handed on.
 */
public class ApprovalNotificationJobExecutor implements JobExecutor
{
    private static Logger logger = Logger.getLogger(ApprovalNotificationJobExecutor.class.getName());

    @Override
    public void execute(JobInput input, JobInputObjectStore objects) throws Exception
    {
        JSONObject json = input.getJSON();
        logger.log(Level.INFO, "Sending the approval notification of {0} {1} from {2}", new Object[]{json.opt("ENTITY_NAME"), json.opt("ENTITY_ID"), json.opt("NOTIFY_FROM")});
        MultiLevelApprovalUtil.getInstance().sendApprovalNotificationImmediately((JSONObject) objects.getObject("data"), (String) objects.getObject("module"),
                (Long) objects.getObject("moduleId"), (Long) objects.getObject("helpdeskId"));
    }
}
