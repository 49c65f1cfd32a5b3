/* Stand-in for the job queue framework (com.calvodex.jobscheduler): see README, "Stand-ins". */
package com.calvodex.jobscheduler;

/** The work behind one kind of queued job; its class is named by a {@link JobExecutorEnum} constant. */
public interface JobExecutor
{
    void execute(JobInput input, JobInputObjectStore objects) throws Exception;
}
