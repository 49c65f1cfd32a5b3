/* Stand-in for the job queue framework (com.calvodex.jobscheduler): see README, "Stand-ins". */
package com.calvodex.jobscheduler;

/** The kinds of one-time jobs, each naming the class that runs it. */
public enum JobExecutorEnum
{
    NOTIFICATION_JOB("com.adventnet.servicedesk.notification.util.NotificationJobExecutor"),
    APPROVAL_NOTIFICATION_JOB("com.calvodex.servicedesk.approval.util.ApprovalNotificationJobExecutor");

    private final String executorClass;

    JobExecutorEnum(String executorClass)
    {
        this.executorClass = executorClass;
    }

    public JobExecutor getExecutor() throws Exception
    {
        return (JobExecutor) Class.forName(executorClass).getDeclaredConstructor().newInstance();
    }
}
