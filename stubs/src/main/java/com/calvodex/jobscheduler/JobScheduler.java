/* Stand-in for the job queue framework (com.calvodex.jobscheduler): see README, "Stand-ins". */
package com.calvodex.jobscheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Runs the queued one-time jobs on a worker thread of this process, from start() to stop(). */
public class JobScheduler
{
    private static ExecutorService workers;

    public static synchronized void start()
    {
        if (workers == null)
        {
            workers = Executors.newSingleThreadExecutor(r -> new Thread(r, "JobQueue"));
        }
    }

    public static synchronized void stop() throws InterruptedException
    {
        if (workers != null)
        {
            workers.shutdown();
            workers.awaitTermination(30, TimeUnit.SECONDS);
            workers = null;
        }
    }

    public static synchronized boolean isJobSchedulerRunning()
    {
        return workers != null;
    }

    static synchronized ExecutorService getWorkers()
    {
        if (workers == null)
        {
            throw new IllegalStateException("The job scheduler is not running");
        }
        return workers;
    }
}
