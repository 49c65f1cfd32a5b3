/* Stand-in for the job queue framework (com.calvodex.jobscheduler): see README, "Stand-ins". */
package com.calvodex.jobscheduler;

import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The queue of one-time jobs, run in order by the {@link JobScheduler}'s worker. */
public class JobQueue
{
    private static final Logger LOGGER = Logger.getLogger(JobQueue.class.getName());

    public static Future<?> addOneTimeJobToQueue(JobInput input, JobInputObjectStore objects, JobExecutorEnum job)
    {
        return JobScheduler.getWorkers().submit(() -> {
            try
            {
                job.getExecutor().execute(input, objects);
            }
            catch (Exception e)
            {
                LOGGER.log(Level.SEVERE, "Job " + job + " failed", e);
            }
        });
    }
}
