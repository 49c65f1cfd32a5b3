/*
 * Exercises the search index inside the running product: rows are written with DataAccess, queued
 * as pending index work, indexed either by executeIndexing or by the scheduled task, and searched
 * with the portal taken from MDHThreadLocal. start stops the scheduler so only these tests do the
 * indexing, then creates a second portal and a requester user. Every row made through add is
 * recorded in added, and stop deletes those rows newest first before restarting the scheduler.
 * clearThread resets the thread's portal, user and flags after each test; searchAllPortals instead
 * sets a user and the all-portal flag. Changes to LuceneSettings are undone in finally blocks.
 */
package com.calvodex.servicedesk.lucene.util;

import static com.calvodex.servicedesk.SchedTestData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.Browser;
import com.calvodex.servicedesk.ProductServer;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.LongStream;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.index.DirectoryReader;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The search index as the program runs it: started by the startup listener, fed by the queue of
 * pending work and written by the scheduled task, searched per portal. Module ids as data.sql
 * seeds them: 1 Request, 2 Solution, 3 User, 4 Asset, 5 Announcement, 6 ArcRequest.
 */
public class LuceneIndexUtilTest
{
    /**
     * These are the module ids passed to search, indexDocuments and deleteFromIndexRecord.
     */
    private static final Long REQUEST = 1L, SOLUTION = 2L, USER = 3L, ASSET = 4L, ANNOUNCEMENT = 5L, ARC_REQUEST = 6L;
    private static LuceneIndexUtil index;
    /**
     * portal2 is a second portal for checks that stay within one portal; riya is the user id set
     * as requester on the test requests.
     */
    private static Long portal2, riya;
    /** The rows added here, as table, key column and key, taken away again at the end. */
    private static final List<Object[]> added = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception
    {
        ProductServer.port();
        // the timer's runs would race the runs of these tests; the task is run by hand below
        Scheduler.getInstance().stop();
        index = LuceneIndexUtil.getInstance();
        // add returns the written row, so the generated key is read straight from it.
        portal2 = (Long) add(row("HelpDeskDetails", "NAME", "Facilities", "DISPLAYNAME", "Facilities", "TYPEID", 2L, "STATUSID", 3L)).get("ID");
        riya = (Long) add(row("AaaUser", "FIRST_NAME", "Riya Sen")).get("USER_ID");
    }

    @AfterAll
    static void stop() throws Exception
    {
        // The pending work is cleared first, then the added rows go newest first, so rows pointing
        // at earlier ones (such as RequestNotification to Notification) are removed before those
        // they point at.
        execute("DELETE FROM PendingIndexRecords");
        for (int i = added.size() - 1; i >= 0; i--)
        {
            execute("DELETE FROM " + added.get(i)[0] + " WHERE " + added.get(i)[1] + " = ?", added.get(i)[2]);
        }
        // Restarts with the poll interval from the system property taskengine.poll.seconds, or 30
        // when it is unset.
        Scheduler.getInstance().start(Long.getLong("taskengine.poll.seconds", 30L));
    }

    @AfterEach
    void clearThread()
    {
        // Otherwise the portal, user and extra flags of one test would carry over to the next test
        // run on the same thread.
        MDHThreadLocal.clear();
    }

    @Test
    void startUpMakesAnIndexFolderForEachModule() throws Exception
    {
        // Conversations and archived conversations have folders of their own, besides the six
        // modules with ids.
        for (String module : Arrays.asList("Request", "Solution", "User", "Asset", "Announcement", "ArcRequest", "Conversation", "ArcConversation"))
        {
            assertTrue(indexFolder(module).isDirectory(), module);
        }
        // The folder holds a real Lucene index, not just an empty directory.
        assertTrue(DirectoryReader.indexExists(FSDirectory.open(indexFolder("Announcement").toPath())));
    }

    @Test
    void savedRecordIsQueuedAndTheScheduledTaskIndexesIt() throws Exception
    {
        // The request is written directly, not through add, so its key is recorded in added by
        // hand.
        DataObject request = DataAccess.add(dobj(row("WorkOrder", "TITLE", "Printer jammed", "REQUESTERID", riya, "HELPDESKID", 1L)));
        Long id = (Long) request.getFirstValue("WorkOrder", "WORKORDERID");
        added.add(new Object[] {"WorkOrder", "WORKORDERID", id});
        index.addToIndexRecord(request);
        // addToIndexRecord queues exactly one pending row, under module 1, for the new key.
        assertEquals(1, count("SELECT COUNT(*) FROM PendingIndexRecords WHERE MODULEID = 1 AND PKCOLUMNVALUE = ?", id));

        // Indexed through the scheduled task; the pending row is gone once the run is over.
        runIndexTask();
        assertEquals(List.of(id), search(REQUEST, "printer", 1L));
        assertEquals(0, count("SELECT COUNT(*) FROM PendingIndexRecords WHERE MODULEID = 1 AND PKCOLUMNVALUE = ?", id));

        // The delete is queued from the row; executeIndexing then does the same work directly,
        // without the scheduler.
        index.deleteFromIndexRecord(request.getFirstRow("WorkOrder"));
        index.executeIndexing();
        assertEquals(List.of(), search(REQUEST, "printer", 1L));

        Long announcement = (Long) add(row("Announcement", "TITLE", "Holiday on Friday", "HELPDESKID", 1L)).get("ANNOUNCEID");
        // addRecordForIndexing takes a JSON with the module name, the operation, the key and the
        // portal.
        index.addRecordForIndexing(new JSONObject().put("module", "Announcement").put("operation", "Add").put("primary_key_id", announcement).put("helpdesk_id", 1L));
        index.executeIndexing();
        assertEquals(List.of(announcement), search(ANNOUNCEMENT, "holiday", 1L));
    }

    @Test
    void reIndexRebuildsAModuleFromTheDatabase() throws Exception
    {
        Long topic = (Long) add(row("KB_Topics", "TOPICNAME", "Network")).get("TOPICID");
        Long solution = (Long) add(row("Solution", "TITLE", "Reset the VPN client", "TOPICID", topic, "HELPDESKID", 1L)).get("SOLUTIONID");
        // A row written without queuing is not searchable until indexed.
        assertEquals(List.of(), search(SOLUTION, "vpn", 1L));
        // work left pending by an earlier run is read back from the table when the index starts
        Long announcement = (Long) add(row("Announcement", "TITLE", "Canteen closed", "HELPDESKID", 1L)).get("ANNOUNCEID");
        // Queued by writing straight to the table, with module id 5.
        execute("INSERT INTO PendingIndexRecords (MODULEID, PKCOLUMNVALUE, OPERATIONID, HELPDESKID) VALUES (5, ?, 1, 1)", announcement);

        // reIndexData rebuilds the whole module from the database, and the topic name becomes
        // searchable under the topic: prefix.
        index.reIndexData("Solution");
        assertEquals(List.of(solution), search(SOLUTION, "vpn", 1L));
        assertEquals(List.of(solution), search(SOLUTION, "topic:network", 1L));

        // indexDocuments takes the module id and name and indexes the work found in the table.
        index.indexDocuments(ANNOUNCEMENT, "Announcement");
        assertEquals(List.of(announcement), search(ANNOUNCEMENT, "canteen", 1L));
    }

    @Test
    void searchFindsWordsNewestFirstInThePortalOnly() throws Exception
    {
        Long first = request("Laptop battery", "drains fast", 1L);
        Long second = request("Laptop screen", "cracked", 1L);
        Long other = request("Laptop bag", "torn", portal2);
        index.executeIndexing();
        // Newest first: the second request comes before the first, and the portal2 request is
        // absent; "Laptop" with a capital L still matches in portal2.
        assertEquals(List.of(second, first), search(REQUEST, "laptop", 1L));
        assertEquals(List.of(other), search(REQUEST, "Laptop", portal2));
    }

    @Test
    void settingsAndLookups() throws Exception
    {
        assertTrue(index.isLuceneSearchEnabled());
        assertEquals("1000", index.getLuceneSettingValue("resultrowsize"));
        assertTrue(index.getLuceneSettings().containsTable("LuceneSettings"));
        assertEquals(REQUEST, index.getSearchModuleID("WorkOrder"));
        // Both the table name and the lowercase module name map to the same id, 1.
        assertEquals(REQUEST, index.getSearchModuleID("request"));
        assertEquals("Arc_WorkOrder", index.getBaseTableName("ArcRequest"));
        // The indexed columns of a module, in order.
        assertEquals(List.of("ANNOUNCEID", "TITLE", "MESSAGE", "HELPDESKID"), index.getModuleColumns("Announcement"));

        // Written straight to LuceneSettings; the next isLuceneSearchEnabled call already reflects
        // it.
        setting("EnableSearch", "false");
        try
        {
            assertFalse(index.isLuceneSearchEnabled());
        }
        finally
        {
            setting("EnableSearch", "true");
        }
        assertTrue(index.isLuceneSearchEnabled());
    }

    @Test
    void fieldPrefixesSearchOnlyTheirFields() throws Exception
    {
        Long monitor = request("Monitor flickers", "loose cable", 1L);
        Long cable = request("Cable missing", "for the monitor", 1L);
        Long notification = (Long) add(row("Notification", "NOTIFICATIONTITLE", "Replaced the HDMI lead")).get("NOTIFICATIONID");
        add(row("RequestNotification", "NOTIFICATIONID", notification, "WORKORDERID", monitor));
        // The conversation is tied to the first request through RequestNotification, so its title
        // is searchable on that request.
        index.addRecordForIndexing(new JSONObject().put("module", "Conversation").put("operation", "Add").put("primary_key_id", notification).put("helpdesk_id", 1L));
        Long user = (Long) add(row("SDUser", "USERID", riya, "JOBTITLE", "Engineer")).get("USERID");
        add(row("PortalUsers", "USERID", riya, "HELPDESKID", 1L, "STATUS", "ACTIVE"));
        // This user belongs to both portals, so the user indexed under portal 1 is also found from
        // portal2.
        add(row("PortalUsers", "USERID", riya, "HELPDESKID", portal2, "STATUS", "ACTIVE"));
        index.addRecordForIndexing(new JSONObject().put("module", "User").put("operation", "Add").put("primary_key_id", user).put("helpdesk_id", 1L));
        Long asset = (Long) add(row("Resources", "RESOURCENAME", "Rack server", "SERIALNO", "SN-77", "HELPDESKID", 1L)).get("RESOURCEID");
        add(row("Resource_Fields", "RESOURCEID", asset, "UDF_CHAR1", "Aisle9"));
        index.addRecordForIndexing(new JSONObject().put("module", "Asset").put("operation", "Add").put("primary_key_id", asset).put("helpdesk_id", 1L));
        index.executeIndexing();

        // A plain word matches the subject and the description alike, with the newer request
        // first.
        assertEquals(List.of(cable, monitor), search(REQUEST, "monitor", 1L));
        assertEquals(List.of(monitor), search(REQUEST, "subject:monitor", 1L));
        assertEquals(List.of(cable), search(REQUEST, "description:monitor", 1L));
        assertEquals(List.of(monitor), search(REQUEST, "conv_title:hdmi", 1L));
        assertEquals(List.of(user), search(USER, "jobtitle:engineer", portal2));
        // name: searches the name field only, so the job title does not match there.
        assertEquals(List.of(), search(USER, "name:engineer", portal2));
        assertEquals(List.of(asset), search(ASSET, "serial:sn-77", 1L));
        // The value of the asset's extra field is found by a plain search.
        assertEquals(List.of(asset), search(ASSET, "aisle9", 1L));
    }

    @Test
    void aChangedRelatedRowRequeuesTheRecordsThatShowIt() throws Exception
    {
        Long status = (Long) add(row("StatusDefinition", "STATUSNAME", "Waiting")).get("STATUSID");
        Long id = request("Projector", "no signal", 1L);
        add(row("WorkOrderStates", "WORKORDERID", id, "STATUSID", status));
        index.addToIndexRecord(DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, 0)));
        index.executeIndexing();
        assertEquals(List.of(id), search(REQUEST, "status:waiting", 1L));

        DataObject statuses = DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), status, 0));
        Row row = statuses.getFirstRow("StatusDefinition");
        row.set("STATUSNAME", "Parked");
        statuses.updateRow(row);
        // Queued with the changed DataObject before the update is written; after indexing, the
        // request is found under the new status name and no longer under the old one.
        index.addToIndexRecord(statuses);
        DataAccess.update(statuses);
        index.executeIndexing();
        assertEquals(List.of(id), search(REQUEST, "status:parked", 1L));
        assertEquals(List.of(), search(REQUEST, "status:waiting", 1L));
    }

    @Test
    void excludedSolutionsAreLeftOut() throws Exception
    {
        Long first = (Long) add(row("Solution", "TITLE", "Outlook keeps asking for a password", "HELPDESKID", 1L)).get("SOLUTIONID");
        Long second = (Long) add(row("Solution", "TITLE", "Outlook search is empty", "HELPDESKID", 1L)).get("SOLUTIONID");
        queue("Solution", first, 1L);
        queue("Solution", second, 1L);
        index.executeIndexing();
        // Both solutions match, newest first.
        assertEquals(List.of(second, first), search(SOLUTION, "outlook", 1L));
        MDHThreadLocal.setHelpdeskId(1L);
        // The third argument lists solution ids, as strings, to leave out of the result.
        assertEquals(List.of(second), index.search(SOLUTION, "outlook", new ArrayList<>(List.of(first.toString()))));
    }

    @Test
    void searchAcrossPortalsKeepsToThePortalsTheUserMayView() throws Exception
    {
        Long here = (Long) add(row("Announcement", "TITLE", "Lift maintenance", "HELPDESKID", 1L)).get("ANNOUNCEID");
        Long there = (Long) add(row("Announcement", "TITLE", "Boiler maintenance", "HELPDESKID", portal2)).get("ANNOUNCEID");
        // A third portal that neither test user belongs to.
        Long elsewhere = (Long) add(row("HelpDeskDetails", "NAME", "HR", "DISPLAYNAME", "HR", "TYPEID", 1L, "STATUSID", 3L)).get("ID");
        Long hidden = (Long) add(row("Announcement", "TITLE", "Payroll maintenance", "HELPDESKID", elsewhere)).get("ANNOUNCEID");
        queue("Announcement", here, 1L);
        queue("Announcement", there, portal2);
        queue("Announcement", hidden, elsewhere);
        Long request = request("Boiler leaking", "maintenance", portal2);
        index.executeIndexing();
        Long viewer = user("Ann Viewer", "ViewAnnouncements", 1L, portal2);
        Long stranger = user("No Roles", null, 1L, portal2);

        assertEquals(List.of(here), search(ANNOUNCEMENT, "maintenance", 1L));
        // A user holding the role sees both portals they belong to, newest first; the HR portal's
        // announcement never shows, and a user without the role gets nothing.
        assertEquals(List.of(there, here), searchAllPortals(viewer, ANNOUNCEMENT, "maintenance"));
        assertEquals(List.of(), searchAllPortals(stranger, ANNOUNCEMENT, "maintenance"));
        // a search of another module across the portals leaves the thread in its own portal
        assertEquals(List.of(), searchAllPortals(viewer, ASSET, "maintenance"));
        assertEquals(1L, MDHThreadLocal.getHelpdesk());
        // requests are always kept to the current portal
        assertEquals(List.of(), searchAllPortals(viewer, REQUEST, "boiler"));
        assertEquals(List.of(request), search(REQUEST, "boiler", portal2));
    }

    @Test
    void archivedRequestsAreFoundWithTheirConversationsAndLeaveWhenDeleted() throws Exception
    {
        // Archived rows are given fixed keys, since they are written with explicit ids.
        add(row("Arc_WorkOrder", "WORKORDERID", 9001L, "TITLE", "Archived firewall change", "REQUESTERID", riya, "HELPDESKID", 1L));
        add(row("Arc_WorkOrder", "WORKORDERID", 9002L, "TITLE", "Archived badge", "HELPDESKID", portal2));
        add(row("Arc_Notification", "NOTIFICATIONID", 9101L, "WORKORDERID", 9001L, "NOTIFICATIONTITLE", "Rule opened for port 8443"));
        queue("ArcRequest", 9001L, 1L);
        queue("ArcRequest", 9002L, portal2);
        queue("ArcConversation", 9101L, 1L);
        index.executeIndexing();

        // The ArcRequest index keeps a subfolder named for the current year.
        assertTrue(new File(indexFolder("ArcRequest"), String.valueOf(Calendar.getInstance().get(Calendar.YEAR))).isDirectory());
        assertEquals(List.of(9001L), search(ARC_REQUEST, "firewall", 1L));
        // The requester's name and the archived conversation's text are both searchable on the
        // archived request.
        assertEquals(List.of(9001L), search(ARC_REQUEST, "riya", 1L));
        assertEquals(List.of(9001L), search(ARC_REQUEST, "8443", 1L));
        assertEquals(List.of(9002L), search(ARC_REQUEST, "archived", portal2));

        // This overload takes the module id and the key instead of a row.
        index.deleteFromIndexRecord(ARC_REQUEST, 9001L);
        index.executeIndexing();
        assertEquals(List.of(), search(ARC_REQUEST, "firewall", 1L));
    }

    @Test
    void workQueuedWhileTheTaskRunsIsNeitherLostNorFatal() throws Exception
    {
        // a request thread queues conversation deletes while the task's runs read the pending work;
        // with conversations not indexed their keys stay pending, and every run reads them all
        setting("IsConversationIndex", "false");
        ExecutorService requests = Executors.newSingleThreadExecutor();
        try
        {
            Future<?> saving = requests.submit(() -> {
                // 40 batches of 50 keys each, from 5,000,000 up to 5,001,999, so 2000 keys in all.
                for (long first = 5_000_000L; first < 5_002_000L; first += 50)
                {
                    index.deleteIndexRow(LongStream.range(first, first + 50).boxed().toArray(Long[]::new), "Conversation", "NOTIFICATIONID");
                }
                return null;
            });
            // executeIndexing keeps running while batches are still being queued, so its runs
            // overlap the queuing.
            while (!saving.isDone())
            {
                index.executeIndexing();
            }
            // get rethrows any exception raised in the queuing thread, so a failure there fails
            // the test.
            saving.get();
        }
        finally
        {
            requests.shutdown();
            setting("IsConversationIndex", "true");
        }
        // A final run once the queuing is done; no pending row with module id 7 may remain
        // afterwards.
        index.executeIndexing();
        assertEquals(0, count("SELECT COUNT(*) FROM PendingIndexRecords WHERE MODULEID = 7"));
    }

    private static List<Long> search(Long module, String text, Long portal) throws Exception
    {
        // search uses the portal set on the thread.
        MDHThreadLocal.setHelpdeskId(portal);
        return index.search(module, text);
    }

    private static List<Long> searchAllPortals(Long userId, Long module, String text) throws Exception
    {
        // Cleared first so that a portal or flag left from an earlier call cannot carry over.
        MDHThreadLocal.clear();
        MDHThreadLocal.setUserId(userId);
        MDHThreadLocal.setHelpdeskId(1L);
        MDHThreadLocal.setAdditionalInfo("luceneSearchInAllPortal", "true");
        return index.search(module, text);
    }

    private static void runIndexTask() throws Exception
    {
        // Moving the task's schedule time back to the epoch makes it due, so runDueTasks runs it
        // now; waiting on each future lets any failure surface here.
        execute("UPDATE Task_Input SET SCHEDULE_TIME = TIMESTAMP '1970-01-01 00:00:00' WHERE TASK_ID = (SELECT TASK_ID FROM TaskEngine_Task WHERE TASK_NAME = 'LuceneIndexTask')");
        for (Future<?> run : Scheduler.getInstance().runDueTasks())
        {
            run.get();
        }
    }

    private static Long request(String title, String description, Long portal) throws Exception
    {
        // Each request gets a description row and is queued for indexing in its portal.
        Long id = (Long) add(row("WorkOrder", "TITLE", title, "REQUESTERID", riya, "HELPDESKID", portal)).get("WORKORDERID");
        add(row("WorkOrderToDescription", "WORKORDERID", id, "FULLDESCRIPTION", description));
        queue("Request", id, portal);
        return id;
    }

    private static void queue(String module, Long id, Long portal) throws Exception
    {
        index.addRecordForIndexing(new JSONObject().put("module", module).put("operation", "Add").put("primary_key_id", id).put("helpdesk_id", portal));
    }

    /** A user of the portals, with a login whose account holds the role (none for null). */
    private static Long user(String name, String role, Long... portals) throws Exception
    {
        Long id = (Long) add(row("AaaUser", "FIRST_NAME", name)).get("USER_ID");
        add(row("SDUser", "USERID", id, "STATUS", "ACTIVE"));
        for (Long portal : portals)
        {
            add(row("PortalUsers", "USERID", id, "HELPDESKID", portal, "STATUS", "ACTIVE"));
        }
        Long login = (Long) add(row("AaaLogin", "USER_ID", id, "NAME", name)).get("LOGIN_ID");
        // count is used to fetch a single id here, because it returns the first column as a long.
        Long account = (Long) add(row("AaaAccount", "LOGIN_ID", login, "SERVICE_ID", count("SELECT SERVICE_ID FROM AaaService WHERE NAME = 'System'"))).get("ACCOUNT_ID");
        if (role != null)
        {
            // For a null role no role row is added, so the user can log in but holds no role.
            add(row("AaaAuthorizedRole", "ACCOUNT_ID", account, "ROLE_ID", count("SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", role)));
        }
        return id;
    }

    private static void setting(String category, String value) throws Exception
    {
        // Changes the value of the one category given, keeping the rest of LuceneSettings as it
        // is.
        UpdateQueryImpl update = new UpdateQueryImpl("LuceneSettings");
        update.setCriteria(new Criteria(Column.getColumn("LuceneSettings", "CATEGORY"), category, 0));
        update.setUpdateColumn("VALUE", value);
        ResourcesUtil.getInstance().update(update);
    }

    private static File indexFolder(String module)
    {
        // The index folders sit in LuceneIndex beside the working directory; a working directory
        // of /x/bin gives /x/LuceneIndex/Request_index.
        return new File(new File(System.getProperty("user.dir")).getParentFile(), "LuceneIndex" + File.separator + module + "_index");
    }

    private static DataObject dobj(Row row) throws Exception
    {
        DataObject dobj = new WritableDataObject();
        dobj.addRow(row);
        return dobj;
    }

    /** Adds the row; the row as written, with its generated key. */
    private static Row add(Row row) throws Exception
    {
        Row written = DataAccess.add(dobj(row)).getFirstRow(row.getTableName());
        // Only single-column keys are recorded, since stop deletes by one column and one value.
        if (written.getPKColumns().size() == 1)
        {
            String key = (String) written.getPKColumns().get(0);
            added.add(new Object[] {written.getTableName(), key, written.get(key)});
        }
        return written;
    }

    /** The first column of the first row. */
    private static long count(String sql, Object... params) throws Exception
    {
        // A null result throws a NullPointerException rather than counting as zero.
        return ((Number) Browser.sql(sql, params)).longValue();
    }

    private static void execute(String sql, Object... params) throws Exception
    {
        Browser.sql(sql, params);
    }
}
