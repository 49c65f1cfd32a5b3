/*
 * Tests AdminUtil against the store seeded by SchedTestData. They cover creating, suspending and
 * resuming task schedules, the scheduler running a due task, deleting backups together with their
 * folders, the admin module list as it follows roles and a global setting, and the list view that
 * is put on a request. Each test sets helpdesk and user ids on its thread, and they are cleared
 * after it. The static RUNS counter is shared by every CountingTask run in the JVM.
 */
package com.adventnet.servicedesk.admin.util;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.SchedTestData;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminUtilTest
{
    /**
     * Only the scheduler test reads this counter: once to see that a run happened, and again after
     * the suspend to see that no further run came.
     */
    static final AtomicInteger RUNS = new AtomicInteger();

    /** A task the scheduler runs. */
    public static class CountingTask implements Runnable
    {
        /**
         * The scheduler builds this class from the CLASS_NAME stored in TaskEngine_Task, so it
         * stays public and static with a no-argument constructor.
         */
        public void run()
        {
            RUNS.incrementAndGet();
        }
    }

    @BeforeAll
    static void init() throws Exception
    {
        // Seeds the shared store once for the whole class. Later tests add their own rows on top
        // of it.
        SchedTestData.init();
    }

    @AfterEach
    void leave()
    {
        // Without this, a helpdesk or user id set by one test would still be on the thread when
        // the next test starts.
        MDHThreadLocal.clear();
    }

    /** getModules fills MDHSettings' once-only map of portal short names; later tests add portals. */
    @AfterAll
    static void dropPortalShortNames() throws Exception
    {
        java.lang.reflect.Field field = MDHSettings.class.getDeclaredField("portalShortNamesForHelpdesk");
        field.setAccessible(true);
        // The field is private, so it is set to null through reflection.
        field.set(MDHSettings.getInstance(), null);
    }

    private static Row taskInput(String template) throws Exception
    {
        // The template name is looked up in its existing task, and only the first Task_Input row
        // is read.
        return AdminUtil.getInstance().getExistingTask(template).getFirstRow("Task_Input");
    }

    private static Row periodic(String scheduleName) throws Exception
    {
        // Two steps are needed: the schedule name gives SCHEDULE_ID, and that id finds the
        // Periodic row, which holds TIME_PERIOD and START_DATE.
        Object id = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0)).getFirstValue("Schedule", "SCHEDULE_ID");
        return DataAccess.get("Periodic", new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), id, 0)).getFirstRow("Periodic");
    }

    @Test
    void schedulesAreCreatedSuspendedAndResumed() throws Exception
    {
        AdminUtil admin = AdminUtil.getInstance();
        // Audit cleanup starts off. An unknown template name throws ServiceDeskException instead
        // of returning false.
        assertFalse(admin.isAuditCleanupEnabled());
        assertThrows(ServiceDeskException.class, () -> admin.isScheduleEnabled("NoSuchTemplate"));

        // One call stores the interval in AuditConfiguration and resumes the CleanupAudit task.
        // The task input uses the AssetNotification pool, and the call writes an audit history row
        // under module scan_schedule.
        admin.resumeAuditCleanupSchedule(7L);
        assertEquals(7L, DataAccess.get("AuditConfiguration", (Criteria) null).getFirstValue("AuditConfiguration", "CLEANUPINTERVAL"));
        assertTrue(admin.isAuditCleanupEnabled());
        // This variant takes the schedule name, not the template name. For an unknown schedule it
        // returns false rather than throwing.
        assertTrue(admin.isScheduleEnabled_ScheduleTable("CleanupAuditSchedule"));
        assertFalse(admin.isScheduleEnabled_ScheduleTable("NoSuchSchedule"));
        assertEquals("AssetNotification", taskInput("CleanupAudit").get("POOL_NAME"));
        assertTrue(DataAccess.get("AdminAuditHistory", new Criteria(Column.getColumn("AdminAuditHistory", "MODULE"), "scan_schedule", 0)).containsTable("AdminAuditHistory"));

        admin.suspendTask("CleanupAudit");
        // A suspended task input carries ADMIN_STATUS 4, and a resumed one carries 3.
        assertEquals(4, taskInput("CleanupAudit").get("ADMIN_STATUS"));
        assertFalse(admin.isScheduleEnabled("CleanupAudit"));

        // The time is taken before the resume, so the next run must fall at least 2 × 3,600,000 =
        // 7,200,000 ms after it.
        long before = System.currentTimeMillis();
        admin.resumeTask("CleanupAudit", 2L, "Hours");
        assertEquals(2L, periodic("CleanupAuditSchedule").get("TIME_PERIOD"));
        Row input = taskInput("CleanupAudit");
        assertEquals(3, input.get("ADMIN_STATUS"));
        assertTrue(((Timestamp) input.get("SCHEDULE_TIME")).getTime() >= before + 2 * 3600000L);

        // When a start date is given, it becomes both the Periodic START_DATE and the next
        // SCHEDULE_TIME, in place of now plus the period.
        admin.resumeTask("CleanupAudit", "2030-01-01 10:00:00", 2L, "Hours");
        assertEquals(Timestamp.valueOf("2030-01-01 10:00:00"), periodic("CleanupAuditSchedule").get("START_DATE"));
        assertEquals(Timestamp.valueOf("2030-01-01 10:00:00"), taskInput("CleanupAudit").get("SCHEDULE_TIME"));

        // A second resume changes the interval to 14 and still leaves exactly one Task_Input row
        // for the template.
        admin.resumeAuditCleanupSchedule(14L);
        assertEquals(14L, DataAccess.get("AuditConfiguration", (Criteria) null).getFirstValue("AuditConfiguration", "CLEANUPINTERVAL"));
        assertEquals(1, admin.getExistingTask("CleanupAudit").size("Task_Input"));
    }

    @Test
    void theSchedulerRunsADueTaskAndNotASuspendedOne() throws Exception
    {
        AdminUtil admin = AdminUtil.getInstance();
        SchedTestData.add("TaskEngine_Task", "TASK_NAME", "CountingTemplate", "CLASS_NAME", CountingTask.class.getName());
        // The first call makes a 1-second schedule whose start lies 500 ms in the past. The second
        // call, with the same name and 5 seconds, leaves the period at 1, as the next line checks.
        admin.createSchedule(new Timestamp(System.currentTimeMillis() - 500).toString(), 1L, "Seconds", "CountingSchedule");
        admin.createSchedule(null, 5L, "Seconds", "CountingSchedule");
        assertEquals(1L, periodic("CountingSchedule").get("TIME_PERIOD"));
        DataObject input = DataAccess.constructDataObject();
        input.addRow(new Row("Task_Input"));
        // The INSTANCE_ID of the new task input is kept so its status can be read after the
        // suspend.
        Long instanceId = (Long) admin.getScheduler().scheduleTask("CountingSchedule", "CountingTemplate", input, 2, 500, -1, "CommonActivities").getFirstValue("Task_Input", "INSTANCE_ID");
        long deadline = System.currentTimeMillis() + 5000;
        // Polls for up to 5000 ms. Waiting on each returned future makes sure a started run has
        // finished before RUNS is read again.
        while (RUNS.get() == 0 && System.currentTimeMillis() < deadline)
        {
            for (Future<?> run : Scheduler.getInstance().runDueTasks())
            {
                run.get();
            }
            Thread.sleep(100);
        }
        assertTrue(RUNS.get() > 0);

        admin.suspendTask("CountingTemplate");
        int runs = RUNS.get();
        // The 1.2-second wait is longer than the 1-second period, so an active task would be due
        // by now. An empty due list and an unchanged count show the suspend held.
        Thread.sleep(1200);
        assertTrue(Scheduler.getInstance().runDueTasks().isEmpty());
        assertEquals(runs, RUNS.get());
        assertEquals(4, DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, 0)).getFirstValue("Task_Input", "ADMIN_STATUS"));
    }

    @Test
    void oldBackupsAreDeletedWithTheirFiles(@TempDir Path dir) throws Exception
    {
        // A day in milliseconds: 24 × 3,600,000 = 86,400,000.
        long day = 24L * 3600000L;
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < 6; i++)
        {
            Path backup = Files.createDirectories(dir.resolve("b" + i));
            Files.writeString(backup.resolve("db.zip"), "x");
            Files.writeString(backup.resolve("files.zip"), "x");
            // Backups b0 to b4 are dated 40 days back, and b5 is dated now.
            long created = System.currentTimeMillis() - (i < 5 ? 40 * day : 0);
            // BACKUPFILEPATH holds the folder path with db.zip, then a comma and the second file
            // name, for example "<dir>/b0/db.zip,files.zip".
            ids.add((Long) SchedTestData.add("BackupSchedule", "BACKUPFILEPATH", backup + File.separator + "db.zip,files.zip", "CREATEDDATE", created).get("BACKUPID"));
        }
        AdminUtil admin = AdminUtil.getInstance();
        // The ids are passed as one comma-separated string, and the whole folder of each backup is
        // removed. The call must not leave isCommonNotification set on the thread.
        assertTrue(admin.deleteBackup(ids.get(0) + "," + ids.get(1)));
        assertFalse(Files.exists(dir.resolve("b0")));
        assertFalse(Files.exists(dir.resolve("b1")));
        assertNull(MDHThreadLocal.getAdditionalInfo("isCommonNotification"));

        // Afterwards the recent b5 and the old b4 both remain, while the old b2 is gone along with
        // its folder, so age alone does not decide what is removed.
        admin.deleteBackupData();
        DataObject left = DataAccess.get("BackupSchedule", (Criteria) null);
        List<Object> kept = new ArrayList<>();
        for (java.util.Iterator it = left.getRows("BackupSchedule"); it.hasNext();)
        {
            kept.add(((Row) it.next()).get("BACKUPID"));
        }
        assertTrue(kept.contains(ids.get(5)));
        assertTrue(kept.contains(ids.get(4)));
        assertFalse(kept.contains(ids.get(2)));
        assertFalse(Files.exists(dir.resolve("b2")));
        assertTrue(Files.exists(dir.resolve("b5").resolve("db.zip")));
    }

    @Test
    void adminPagesFollowTheUsersRoles() throws Exception
    {
        // Ada holds SDAdmin and TaskConfig, and Tom holds only TaskConfig. This lets one test
        // compare an admin's module list with a technician's.
        Long admin = SchedTestData.addUser("Ada", "ada@127.0.0.1", null);
        SchedTestData.addRoles(admin, "SDAdmin", "TaskConfig");
        Long tech = SchedTestData.addUser("Tom", "tom@127.0.0.1", null);
        SchedTestData.addRoles(tech, "TaskConfig");
        MDHThreadLocal.setHelpdeskId(1L);
        MDHThreadLocal.setUserId(admin);
        ArrayList siteAdmin = new ArrayList();
        // importssl is listed only while its global "enabled" value is "true". It is set back to
        // "false" afterwards for the tests that follow.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("enabled", "importssl", "false");
        Vector modules = AdminUtil.getInstance().getModules(null, siteAdmin);
        assertTrue(modules.containsAll(Arrays.asList("role", "technician", "tasktypes", "backupschedule", "ProxySettings", "changetype", "projectroles")));
        assertFalse(modules.contains("importssl"));
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("enabled", "importssl", "true");
        assertTrue(AdminUtil.getInstance().getModules(null, siteAdmin).contains("importssl"));
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("enabled", "importssl", "false");

        MDHThreadLocal.setUserId(tech);
        // With only TaskConfig, the list still has tasktypes and checklists but loses role and
        // backupschedule.
        modules = AdminUtil.getInstance().getModules(null, siteAdmin);
        assertTrue(modules.containsAll(Arrays.asList("tasktypes", "checklists")));
        assertFalse(modules.contains("role"));
        assertFalse(modules.contains("backupschedule"));
    }

    @Test
    void listViewGetsItsModelRangeAndPageSizes() throws Exception
    {
        HashMap<String, Object> attributes = new HashMap<>();
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
            if (method.getName().equals("getAttribute")) return attributes.get(args[0]);
            if (method.getName().equals("setAttribute")) attributes.put((String) args[0], args[1]);
            return null;
        });
        // The indexes go in as strings, and the model built from them reports 11 and 20.
        attributes.put("FROM_INDEX", "11");
        attributes.put("TO_INDEX", "20");
        AdminUtil.getInstance().setCVToRequest("BackupSchedule", request);
        CVTableModelImpl model = (CVTableModelImpl) attributes.get("BackupScheduleModel");
        assertEquals(11, model.getStartIndex());
        assertEquals(20, model.getEndIndex());
        assertEquals(Arrays.asList(10, 25), attributes.get("optionsList"));
        attributes.clear();
        // A list name that is not known produces no model, but the page size options are still
        // set.
        AdminUtil.getInstance().setCVToRequest("NoSuchList", request);
        assertNull(attributes.get("NoSuchListModel"));
        assertNotNull(attributes.get("optionsList"));
    }
}
