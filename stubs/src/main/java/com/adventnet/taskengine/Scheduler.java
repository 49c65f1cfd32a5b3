/* Stand-in for the task engine (com.adventnet.taskengine): see README, "Stand-ins". */
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs scheduled tasks in this process. A task (TaskEngine_Task) names a Runnable class; a
 * Task_Input row ties it to a Schedule and its Periodic row, with an admin status (3 enabled,
 * 4 suspended) and the time of its next run. While started, a timer runs each enabled task that
 * is due on the thread pool named when it was scheduled.
 */
public class Scheduler
{
    public static final int ENABLED = 3;
    public static final int SUSPENDED = 4;

    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());
    private static final Scheduler SCHEDULER = new Scheduler();

    private ScheduledExecutorService timer;
    private final Map<String, ExecutorService> pools = new ConcurrentHashMap<>();
    private final Set<Long> running = ConcurrentHashMap.newKeySet();

    public static Scheduler getInstance()
    {
        return SCHEDULER;
    }

    /** Starts the timer that looks for due tasks every pollSeconds. */
    public synchronized void start(long pollSeconds)
    {
        if (timer == null)
        {
            timer = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "TaskEngine-Timer"));
            timer.scheduleWithFixedDelay(() -> {
                try
                {
                    runDueTasks();
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Task engine run failed", e);
                }
            }, pollSeconds, pollSeconds, TimeUnit.SECONDS);
        }
    }

    public synchronized void stop()
    {
        if (timer != null)
        {
            timer.shutdownNow();
            timer = null;
        }
        for (ExecutorService pool : pools.values())
        {
            pool.shutdown();
        }
        pools.clear();
    }

    /**
     * Adds the Task_Input row of input for the task named taskName on the schedule named
     * scheduleName, enabled, to run in the given pool; input then holds the row with its
     * INSTANCE_ID. The three numbers (retries, timeout and such of the real engine) are not used.
     */
    public DataObject scheduleTask(String scheduleName, String taskName, DataObject input, int type, int timeout, int retries, String poolName) throws Exception
    {
        Long scheduleId = (Long) DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0)).getFirstValue("Schedule", "SCHEDULE_ID");
        Long taskId = (Long) DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), taskName, 0)).getFirstValue("TaskEngine_Task", "TASK_ID");
        if (scheduleId == null || taskId == null)
        {
            throw new DataAccessException("No schedule " + scheduleName + " or task " + taskName);
        }
        Row row = input.getFirstRow("Task_Input");
        row.set("TASK_ID", taskId);
        row.set("SCHEDULE_ID", scheduleId);
        row.set("ADMIN_STATUS", ENABLED);
        row.set("POOL_NAME", poolName);
        row.set("SCHEDULE_TIME", timestamp(nextRunTime(scheduleId, System.currentTimeMillis())));
        DataAccess.add(input);
        return input;
    }

    /** Sets the admin status of a Task_Input row; enabling it counts its next run from now. */
    public void setTaskInputAdminStatus(Long instanceId, int status) throws Exception
    {
        DataObject dob = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, 0));
        if (!dob.containsTable("Task_Input"))
        {
            throw new DataAccessException("No task input " + instanceId);
        }
        Row row = dob.getFirstRow("Task_Input");
        row.set("ADMIN_STATUS", status);
        if (status == ENABLED)
        {
            row.set("SCHEDULE_TIME", timestamp(nextRunTime((Long) row.get("SCHEDULE_ID"), System.currentTimeMillis())));
        }
        dob.updateRow(row);
        DataAccess.update(dob);
    }

    /**
     * Starts every enabled task whose time has come, after moving its next run on by its period
     * (or clearing it for a schedule without one). Returns the runs started.
     */
    public List<Future<?>> runDueTasks() throws Exception
    {
        List<Future<?>> started = new ArrayList<>();
        long now = System.currentTimeMillis();
        DataObject dob = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "ADMIN_STATUS"), ENABLED, 0));
        for (Iterator it = dob.getRows("Task_Input"); it.hasNext();)
        {
            Row row = (Row) it.next();
            Date due = (Date) row.get("SCHEDULE_TIME");
            Long instanceId = (Long) row.get("INSTANCE_ID");
            if (due == null || due.getTime() > now || running.contains(instanceId))
            {
                continue;
            }
            Long next = nextRunTime((Long) row.get("SCHEDULE_ID"), now);
            row.set("SCHEDULE_TIME", next != null && next > now ? timestamp(next) : null);
            row.set("EXECUTION_START_TIME", timestamp(now));
            dob.updateRow(row);
            DataAccess.update(dob);
            String className = (String) DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_ID"), row.get("TASK_ID"), 0)).getFirstValue("TaskEngine_Task", "CLASS_NAME");
            if (className == null)
            {
                LOGGER.log(Level.WARNING, "Task {0} names no class; nothing to run", row.get("TASK_ID"));
                continue;
            }
            String poolName = row.get("POOL_NAME") == null ? "default" : (String) row.get("POOL_NAME");
            ExecutorService pool = pools.computeIfAbsent(poolName, name -> Executors.newSingleThreadExecutor(r -> new Thread(r, "TaskEngine-" + name)));
            running.add(instanceId);
            started.add(pool.submit(() -> {
                try
                {
                    ((Runnable) Class.forName(className).getDeclaredConstructor().newInstance()).run();
                    LOGGER.log(Level.INFO, "Task {0} ({1}) done", new Object[]{instanceId, className});
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Task " + instanceId + " (" + className + ") failed", e);
                }
                finally
                {
                    running.remove(instanceId);
                }
            }));
        }
        return started;
    }

    /**
     * The first run time after the given time: the schedule's START_DATE while that is still to
     * come, else the next step of its period counted from START_DATE (or from the given time when
     * there is none). A schedule without a Periodic row runs once, at once.
     */
    private Long nextRunTime(Long scheduleId, long after) throws Exception
    {
        DataObject periodic = DataAccess.get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, 0));
        if (!periodic.containsTable("Periodic"))
        {
            return after;
        }
        Row row = periodic.getFirstRow("Periodic");
        Date start = (Date) row.get("START_DATE");
        long period = TimeUnit.valueOf(((String) row.get("UNIT_OF_TIME")).toUpperCase()).toMillis(((Number) row.get("TIME_PERIOD")).longValue());
        if (start != null && start.getTime() > after)
        {
            return start.getTime();
        }
        if (start == null || period <= 0)
        {
            return after + period;
        }
        return start.getTime() + ((after - start.getTime()) / period + 1) * period;
    }

    /** Task_Input keeps its times as timestamps. */
    private static java.sql.Timestamp timestamp(Long time)
    {
        return time == null ? null : new java.sql.Timestamp(time);
    }
}
