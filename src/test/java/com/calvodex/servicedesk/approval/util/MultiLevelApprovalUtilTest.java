/*
 * Tests MultiLevelApprovalUtil against a live database and a GreenMail SMTP server through one
 * shared instance, mla, which start() obtains once. Before each test, records() writes a fresh
 * request and change, each with two levels of two approvals, so a test can edit its own rows
 * without touching the others. The static helpers set, approve, status and clarify read or edit
 * single rows by key. A test uses them to push a level, approval or clarification into a state,
 * then checks what the utility reads, counts, deletes or sends. The helpdesk and user
 * thread-locals are set before each test and cleared after it, together with the API request held
 * in APIContext.
 */
package com.calvodex.servicedesk.approval.util;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.servicedesk.Browser;
import com.calvodex.servicedesk.SchedTestData;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.changes.handler.ChangeApprovalHandler;
import com.calvodex.servicedesk.reports.utils.QueryAPITransformer;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.handler.RequestMLAHandler;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of multi-level approvals on a request and a change of portal 1, each with two levels of
 * two approvers: level 1 pending, level 2 not yet sent. The change's levels are of stage 3.
 */
class MultiLevelApprovalUtilTest
{
    /**
     * Status ids as the tests expect the utility to read them. The first test compares APPROVED,
     * CLARIFICATION, TO_BE_SENT and DENIED with the utility's own lookups, so these must follow
     * the seeded statuses if those change.
     */
    static final Long PENDING = 1L, APPROVED = 2L, DENIED = 3L, TO_BE_SENT = 4L, CLARIFICATION = 5L;
    /**
     * One SMTP server shared by all tests; records() purges it before each test, so
     * received-message counts and index 0 refer to the running test only.
     */
    static GreenMail mail;
    /**
     * Users created once for the whole class: record() makes ann and ben the approvers of level 1
     * and cat and dan those of level 2, while other serves as on-behalf approver and as
     * clarification author or recipient.
     */
    static Long ann, ben, cat, dan, other;
    /**
     * Obtained once from getInstance and shared, so every test works on the same instance and its
     * caches.
     */
    static MultiLevelApprovalUtil mla;

    /** A record's level ids and, per level, its approval ids. */
    static class Rec
    {
        Long id;
        /**
         * Index 0 holds level 1, created PENDING; index 1 holds level 2, created TO_BE_SENT.
         */
        Long[] levels = new Long[2];
        /**
         * approvals[l][a] is approval a of level index l; a = 0 belongs to the first approver of
         * that level (ann on level 1, cat on level 2).
         */
        Long[][] approvals = new Long[2][2];
    }

    /**
     * Rebuilt by records() before each test, so ids differ from test to test and no test sees
     * another's edits through these.
     */
    Rec request, change;

    @BeforeAll
    static void start() throws Exception
    {
        SchedTestData.init();
        mail = SchedTestData.mailServer();
        ann = SchedTestData.addUser("Ann", "ann@127.0.0.1", "1");
        ben = SchedTestData.addUser("Ben", "ben@127.0.0.1", "2");
        cat = SchedTestData.addUser("Cat", "cat@127.0.0.1", "3");
        dan = SchedTestData.addUser("Dan", "dan@127.0.0.1", "4");
        other = SchedTestData.addUser("Other", "other@127.0.0.1", "5");
        mla = MultiLevelApprovalUtil.getInstance();
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Deletes the OutgoingMailServer row whose PORT equals GreenMail's SMTP port, then stops
        // the server.
        DataAccess.delete(new Criteria(Column.getColumn("OutgoingMailServer", "PORT"), mail.getSmtp().getPort(), 0));
        mail.stop();
    }

    @BeforeEach
    void records() throws Exception
    {
        // Helpdesk 1 is the portal of every record the tests create, which is why getPortalId is
        // expected to answer 1 for each module.
        MDHThreadLocal.setHelpdeskId(1L);
        MDHThreadLocal.setUserId(ann);
        // A request has no stage, so its level mapping rows get no StageID column.
        request = record("WorkOrderApprovalLevel", (Long) SchedTestData.add("WorkOrder", "TITLE", "Laptop", "HELPDESKID", 1L).get("WORKORDERID"), null);
        // The change sits at stage 3 and its mapping rows carry StageID 3, which is what the
        // stage-filtered lookups later match, while stage 4 matches nothing.
        change = record("ChangeApprovalLevel", (Long) SchedTestData.add("ChangeDetails", "TITLE", "Upgrade", "STAGEID", 3L, "HELPDESKID", 1L).get("CHANGEID"), 3L);
        // Drops any mail left from before this test, so later assertions count only mail sent
        // during the test.
        mail.purgeEmailFromAllMailboxes();
    }

    @AfterEach
    void leave()
    {
        // The API request lives in a per-thread context; without clearing it, a request set by one
        // test would remain for the next test run on the thread.
        APIContext.setAPIRequest(null);
        MDHThreadLocal.clear();
    }

    /**
     * Builds the two-level layout for one record. For each level it writes the level row, a
     * mapping row tying that level to the record, and one approval per approver, with the
     * approval's status matching its level. Example: record("ChangeApprovalLevel", id, 3L) writes
     * "Level 1" (PENDING) with ann and ben pending, "Level 2" (TO_BE_SENT) with cat and dan to be
     * sent, and two mapping rows with StageID 3.
     */
    static Rec record(String mapping, Long id, Long stage) throws Exception
    {
        Rec rec = new Rec();
        rec.id = id;
        Long[][] approvers = {{ann, ben}, {cat, dan}};
        for (int l = 0; l < 2; l++)
        {
            // The level number is l + 1, so array index 0 always holds level 1 and index 1 holds
            // level 2.
            rec.levels[l] = (Long) SchedTestData.add("ApprovalLevel", "name", "Level " + (l + 1), "level", l + 1, "status_id", l == 0 ? PENDING : TO_BE_SENT).get("id");
            // Only staged modules get a StageID on the mapping row; a null stage leaves that
            // column unwritten.
            if (stage == null)
            {
                SchedTestData.add(mapping, "LevelID", rec.levels[l], "EntityID", id);
            }
            else
            {
                SchedTestData.add(mapping, "LevelID", rec.levels[l], "EntityID", id, "StageID", stage);
            }
            for (int a = 0; a < 2; a++)
            {
                rec.approvals[l][a] = (Long) SchedTestData.add("ApprovalDetails", "approval_level_id", rec.levels[l], "APPROVERID", approvers[l][a], "STATUSID", l == 0 ? PENDING : TO_BE_SENT).get("APPROVALID");
            }
        }
        return rec;
    }

    /**
     * Reads the rows whose key column matches id, changes one column on the first of them and
     * writes the data object back. Callers pass a unique id or a unique config parameter name, so
     * exactly the intended row changes.
     */
    static void set(String table, String key, Object id, String column, Object value) throws Exception
    {
        DataObject dObj = DataAccess.get(table, new Criteria(Column.getColumn(table, key), id, 0));
        Row row = dObj.getFirstRow(table);
        row.set(column, value);
        dObj.updateRow(row);
        DataAccess.update(dObj);
    }

    /** The level read, with its status set to Approved and not yet written. */
    static DataObject approve(Long levelId) throws Exception
    {
        DataObject dObj = DataAccess.get("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), levelId, 0));
        Row level = dObj.getFirstRow("ApprovalLevel");
        level.set("status_id", APPROVED);
        dObj.updateRow(level);
        return dObj;
    }

    /**
     * Builds an API path by pluralising the module with "s". Example: url("change", change, 0)
     * gives "/changes/<change id>/approval_levels/<level 1 id>", and "purchase_order" becomes
     * "/purchase_orders/...".
     */
    static String url(String module, Rec rec, int level)
    {
        return "/" + module + "s/" + rec.id + "/approval_levels/" + rec.levels[level];
    }

    @Test
    void startUpRegistersTheModulesOfThisEditionAndReadsTheStatuses() throws Exception
    {
        // Copying the keys into a TreeSet sorts them, so the comparison does not depend on HashMap
        // iteration order.
        assertEquals(Arrays.asList("change", "purchase_order", "purchase_request", "release", "request"), new ArrayList<>(new java.util.TreeSet<>(MultiLevelApprovalUtil.allInstances.keySet())));
        MLAModuleHandler requestHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get("request").get("approval_handler");
        assertTrue(requestHandler instanceof RequestMLAHandler);
        // The request handler has no stage column, while the change handler stages its levels by
        // StageID.
        assertNull(requestHandler.getStageColumn());
        MLAModuleHandler changeHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get("change").get("approval_handler");
        assertTrue(changeHandler instanceof ChangeApprovalHandler);
        assertEquals("StageID", changeHandler.getStageColumn());
        // Each module entry holds four values; the release entry is checked for the same count
        // further down.
        assertEquals(4, MultiLevelApprovalUtil.allInstances.get("purchase_order").size());
        assertEquals(APPROVED, MultiLevelApprovalUtil.approved);
        assertEquals(CLARIFICATION, MultiLevelApprovalUtil.pending_clarification);
        assertEquals(TO_BE_SENT, MultiLevelApprovalUtil.getApprStatusId("To Be Sent"));
        // The name lookup matches case exactly: "To Be Sent" finds an id, but lowercase "approved"
        // finds none and yields null.
        assertNull(MultiLevelApprovalUtil.getApprStatusId("approved"));
        assertEquals("Denied", MultiLevelApprovalUtil.getApprStatusMap().get(DENIED));
        // An id with no status name, such as 99, returns the fallback passed in.
        assertEquals("none", MultiLevelApprovalUtil.getApprStatusName(99L, "none"));

        // a change handler that fails to load leaves only the change module without classes
        Class<?> fresh = Class.forName(MultiLevelApprovalUtil.class.getName(), true, new ClassLoader(MultiLevelApprovalUtil.class.getClassLoader())
        {
            // Defines a second copy of MultiLevelApprovalUtil from its own class bytes, so its
            // static set-up runs again, while any class named ...ChangeApprovalHandler cannot be
            // loaded.
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
            {
                // Matching on the name's ending refuses the handler class whatever its package.
                if (name.endsWith("ChangeApprovalHandler"))
                {
                    throw new ClassNotFoundException(name);
                }
                // All other classes come from the parent loader, so only the util class is
                // duplicated and the handlers it loads are the usual ones.
                if (!name.equals(MultiLevelApprovalUtil.class.getName()))
                {
                    return super.loadClass(name, resolve);
                }
                // Reads the class file as a resource next to the class itself; the bytes are then
                // defined under this loader.
                try (java.io.InputStream in = MultiLevelApprovalUtil.class.getResourceAsStream("MultiLevelApprovalUtil.class"))
                {
                    byte[] code = in.readAllBytes();
                    return defineClass(name, code, 0, code.length);
                }
                catch (java.io.IOException e)
                {
                    throw new ClassNotFoundException(name, e);
                }
            }
        });
        // Reflection is needed because the fresh class is distinct from the imported one, so its
        // static field cannot be reached through the imported type.
        HashMap<?, ?> modules = (HashMap<?, ?>) fresh.getField("allInstances").get(null);
        assertEquals(Arrays.asList("change", "purchase_order", "purchase_request", "release", "request"), new ArrayList<>(new java.util.TreeSet<>((java.util.Set<String>) modules.keySet())));
        // The change entry exists but is empty, because its handler failed to load.
        assertTrue(((HashMap<?, ?>) modules.get("change")).isEmpty());
        // The release entry still has its four values, so one failed handler leaves the other
        // modules loaded.
        assertEquals(4, ((HashMap<?, ?>) modules.get("release")).size());
    }

    @Test
    void levelsAndApprovalsFromTheDatabase() throws Exception
    {
        // The current level is the first level not yet approved; for fresh records that is level
        // 1.
        assertEquals(request.levels[0], mla.getCurrentLevelId(request.id, "request", null));
        assertEquals(change.levels[0], mla.getCurrentLevelId(change.id, "change", null));
        assertEquals(change.levels[0], mla.getCurrentLevelId(change.id, "change", 3L));
        // The change's mappings carry StageID 3, so asking for stage 4 finds no level and returns
        // null.
        assertNull(mla.getCurrentLevelId(change.id, "change", 4L));
        set("ApprovalLevel", "id", request.levels[0], "status_id", APPROVED);
        // After level 1 is marked approved, the lookup moves on to level 2; once both are approved
        // it returns null.
        assertEquals(request.levels[1], mla.getCurrentLevelId(request.id, "request", null));
        set("ApprovalLevel", "id", request.levels[1], "status_id", APPROVED);
        assertNull(mla.getCurrentLevelId(request.id, "request", null));

        set("ApprovalDetails", "APPROVALID", change.approvals[1][1], "OBO_APPROVERID", other);
        // Where an approval has an on-behalf approver, that user is reported in place of the
        // approver. Dan's approval with OBO other gives {cat, other}.
        assertArrayEquals(new Long[] {cat, other}, mla.getExistingApproversInLevel(change.levels[1]));

        // The stage lookup below runs with this level's GET request in APIContext and its
        // approval_module transient set to "change"; it answers 3, the stage written on the
        // change's mapping rows.
        APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("approval_level", change.levels[0], url("change", change, 0), ann, true, true, false, null);
        apiRequest.setTransientValue("approval_module", "change");
        APIContext.setAPIRequest(apiRequest);
        assertEquals(3L, mla.getStageIdFromDB(change.levels[0]));
    }

    @Test
    void remindersAreReadAndDeleted() throws Exception
    {
        // The approval gets two reminders: one of its own and one tied to a clarification.
        Long approval = request.approvals[0][0];
        Long clarification = (Long) SchedTestData.add("ApprovalClarification", "APPROVALID", approval, "CONTENT", "why?", "CREATEDBY", ann, "TO_USER_ID", other).get("COMMENTID");
        SchedTestData.add("ApprovalReminder", "APPROVALID", approval);
        SchedTestData.add("ApprovalReminder", "APPROVALID", approval, "CLARIFICATIONID", clarification);
        // The approval-only read excludes the clarification reminder (count 1), while the combined
        // read and the level-based read both find 2.
        assertEquals(1, mla.getApprRemindersDO(new Long[] {approval}).size("ApprovalReminder"));
        assertEquals(2, mla.getApprANDClarifRemindersDO(new Long[] {approval}).size("ApprovalReminder"));
        assertEquals(2, mla.getApprovalLevelWithApprovalsReminderDO(new Long[] {request.levels[0]}, true, true).size("ApprovalReminder"));
        // The flag true makes the id a clarification id, so only that clarification's reminder
        // goes and the approval's own reminder stays.
        mla.deleteReminder(clarification, true);
        assertEquals(1, mla.getApprANDClarifRemindersDO(new Long[] {approval}).size("ApprovalReminder"));
        mla.deleteReminder(approval);
        // With no reminder rows left, the data object has no ApprovalReminder table at all, so its
        // presence is checked rather than a size.
        assertFalse(mla.getApprANDClarifRemindersDO(new Long[] {approval}).containsTable("ApprovalReminder"));
    }

    @Test
    void updateInTxnWritesAllOrNone() throws Exception
    {
        DataObject bad = DataAccess.constructDataObject();
        // Status 99 has no name among the seeded statuses (see the first test), and a history row
        // with it makes the write below throw.
        bad.addRow(mla.getApprovalHistoryRow(request.levels[0], null, ann, 99L, null));
        assertThrows(Exception.class, () -> mla.updateInTxn(Arrays.asList(approve(request.levels[0]), bad)));
        // Level 1 is still current, so the approval written in the same call was rolled back
        // together with the failing history row.
        assertEquals(request.levels[0], mla.getCurrentLevelId(request.id, "request", null));

        DataObject good = DataAccess.constructDataObject();
        good.addRow(mla.getApprovalHistoryRow(request.levels[0], null, ann, APPROVED, "ok"));
        // Three entries go in and two come back: the null entry yields nothing, while the level
        // approval and its history row are both written.
        assertEquals(2, mla.updateInTxn(Arrays.asList(approve(request.levels[0]), null, good)).size());
        assertEquals(request.levels[1], mla.getCurrentLevelId(request.id, "request", null));
        // The history row's comment "ok" proves the second data object was written too.
        assertTrue(DataAccess.get("ApprovalHistory", new Criteria(Column.getColumn("ApprovalHistory", "COMMENTS"), "ok", 0)).containsTable("ApprovalHistory"));
    }

    @Test
    void levelsAndApprovalsThroughTheEntityAPI() throws Exception
    {
        // This GET request is passed as a context argument to the API-based lookups below; its own
        // target level does not restrict them.
        APIRequest flag = SDPAPIUtil.invokeGetAPI("approval_level", request.levels[0], url("request", request, 0), ann, true, true, false, null);
        // Filtering on deleted = false still returns both levels of the request.
        JSONArray levels = mla.getApprovalLevels("request", request.id, null, mla.getSearchCriteria("deleted", false, "="), null, flag, null);
        assertEquals(2, levels.length());
        // Within level 1, approvals come back in creation order, so index 1 is Ben's.
        assertEquals("Ben", levels.getJSONObject(0).getJSONArray("approvals").getJSONObject(1).getJSONObject("approver").getString("name"));
        // Stage 4 matches none of the change's mapping rows, so no levels are returned.
        assertEquals(0, mla.getApprovalLevels("change", change.id, 4L, null, null, flag, null).length());
        JSONArray approvals = mla.getApprovalsAPI(change.id, "change", flag, change.levels[1]);
        assertEquals(2, approvals.length());
        assertEquals(change.levels[0], mla.getCurrentLevelIdAPI(change.id, "change", 3L, flag));
        assertEquals(2, mla.getApprovalLevelCount(change.id, 3L, "change", flag));
        assertEquals(0, mla.getApprovalLevelCount(change.id, 4L, "change", flag));
        // isCurrentLevel takes the change's stage from this transient, 3, under which level 1 is
        // current.
        flag.setTransientValue("stageid", 3L);
        assertTrue(mla.isCurrentLevel(flag, change.id, change.levels[0], "change", true));
        assertTrue(mla.isCurrentLevel(flag, change.id, change.levels[0], "change", false));
        assertFalse(mla.isCurrentLevel(flag, change.id, change.levels[1], "change", true));
        assertFalse(mla.isAllApprovalLevelApproved("request", request.id, null, flag));
        set("ApprovalLevel", "id", request.levels[0], "status_id", APPROVED);
        set("ApprovalLevel", "id", request.levels[1], "status_id", APPROVED);
        // Here the last argument is an entity name string instead of the request object; the
        // lookups answer from the updated rows either way.
        assertTrue(mla.isAllApprovalLevelApproved("request", request.id, null, "approval_level"));
        assertNull(mla.getCurrentLevelIdAPI(request.id, "request", null, "approval_level"));
        // The next level after level 1 of the staged change is level 2.
        assertEquals(change.levels[1], mla.getNextLevelIdAPI(change.id, "change", 3L, flag, change.levels[0]));

        JSONArray first = mla.getApprovalsAPI(request.id, "request", flag, request.levels[0]);
        // Both level 1 approvals are pending; treating Ann's as APPROVED gives 1 of 2, that is 50.
        assertEquals(50.0f, mla.getApprovedPercent(first, APPROVED, request.approvals[0][0]));
    }

    @Test
    void releasesAndPurchaseOrdersHaveTheirLevelsApproversAndPortal() throws Exception
    {
        // The release is staged at 2 and the purchase order is unstaged, so the loop below covers
        // both kinds of module.
        Rec release = record("ReleaseApprovalLevel", (Long) SchedTestData.add("ReleaseDetails", "STAGEID", 2L, "HELPDESKID", 1L).get("RELEASEID"), 2L);
        Rec order = record("PurchaseOrderApprovalLevel", (Long) SchedTestData.add("PurchaseOrder", "HELPDESKID", 1L).get("PURCHASEORDERID"), null);
        // The release handler reads the record's current stage, 2, from the ReleaseDetails row.
        assertEquals(2L, ((MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get("release").get("approval_handler")).getCurrentStageId(release.id));
        APIRequest flag = SDPAPIUtil.invokeGetAPI("approval_level", order.levels[0], url("purchase_order", order, 0), ann, true, true, false, null);
        // Each row gives a module name, its record and the stage to query with.
        Object[][] records = {{"release", release, 2L}, {"purchase_order", order, null}};
        for (Object[] each : records)
        {
            String module = (String) each[0];
            Rec rec = (Rec) each[1];
            Long stage = (Long) each[2];
            assertEquals(rec.levels[0], mla.getCurrentLevelId(rec.id, module, stage));
            assertEquals(rec.levels[0], mla.getCurrentLevelIdAPI(rec.id, module, stage, flag));
            // No on-behalf approvers are set here, so level 2 reports cat and dan.
            assertArrayEquals(new Long[] {cat, dan}, mla.getExistingApproversInLevel(rec.levels[1]));
            assertEquals("Dan", mla.getApprovalsAPI(rec.id, module, flag, rec.levels[1]).getJSONObject(1).getJSONObject("approver").getString("name"));
            assertEquals(1L, mla.getPortalId(module, rec.id));
            // Approving level 1 through updateInTxn moves both the database lookup and the API
            // lookup to level 2.
            mla.updateInTxn(Arrays.asList(approve(rec.levels[0])));
            assertEquals(rec.levels[1], mla.getCurrentLevelId(rec.id, module, stage));
            assertEquals(rec.levels[1], mla.getCurrentLevelIdAPI(rec.id, module, stage, flag));
        }
    }

    @Test
    void theLatestApprovalMailOfARequestGivesTheTitleAndPlainText() throws Exception
    {
        for (String title : new String[] {"First", "Second"})
        {
            JSONObject notification = new JSONObject().put("title", title).put("description", "<p>Please <b>approve</b></p>" + title).put("to", new JSONArray().put("ann@127.0.0.1"));
            // Each send stores a RequestNotification row for the request.
            mla.sendApprovalNotificationImmediately(new JSONObject().put("notification", notification), "request", request.id, 1L);
            // The short pause keeps the two sends from sharing a timestamp, so "Second" is clearly
            // the later one.
            Thread.sleep(5);
        }
        // Each RequestNotification row's MESSAGEID is linked to Ann's approval, so both mails
        // belong to it.
        DataObject sent = DataAccess.get("RequestNotification", new Criteria(Column.getColumn("RequestNotification", "WORKORDERID"), request.id, 0));
        for (java.util.Iterator<?> rows = sent.getRows("RequestNotification"); rows.hasNext();)
        {
            SchedTestData.add("Approval_Messageid", "APPROVALID", request.approvals[0][0], "MESSAGEID", ((Row) rows.next()).get("MESSAGEID"));
        }
        HashMap<Long, String> titles = new HashMap<>(), texts = new HashMap<>();
        // Fills both maps keyed by approval id, taking the latest mail linked to each approval.
        mla.populateRequestApprovalTitleAndDescMaps(titles, texts, new ArrayList<>(Arrays.asList(request.approvals[0][0])));
        assertEquals("Second", titles.get(request.approvals[0][0]));
        // Markup is stripped from the stored description: "<p>Please <b>approve</b></p>Second"
        // becomes "Please approveSecond".
        assertEquals("Please approveSecond", texts.get(request.approvals[0][0]));
    }

    @Test
    void approvalNotificationIsQueuedAndSentWithTheLevelFilledIn() throws Exception
    {
        set("ApprovalLevel", "id", request.levels[0], "name", "Budget $5k");
        APIRequest approval = SDPAPIUtil.invokeGetAPI("approval", request.approvals[0][0], url("request", request, 0) + "/approvals/" + request.approvals[0][0], ann, true, true, false, null);
        // The approval's GET request is put into APIContext before the replacement runs.
        APIContext.setAPIRequest(approval);
        // $ApprovalLevel becomes the level name in a title and a block describing the level and
        // its approvers in a description.
        JSONObject content = new JSONObject().put("title", "Approve $ApprovalLevel").put("description", "Please approve.<br>$ApprovalLevel");
        mla.replaceApprovalVariables(approval, content, request.id);
        // The "$5k" in the level name comes through literally, so a "$" in the name is not read as
        // a replacement group.
        assertEquals("Approve Budget $5k", content.getString("title"));
        // The block lists the level name, its number and one "Name - ..., E-mail - ..." line per
        // approval, each ended by <br>.
        assertEquals("Please approve.<br>Approval level - Budget $5k<br>Level - 1<br>Approvals : <br>Name - Ann, E-mail - ann@127.0.0.1<br>Name - Ben, E-mail - ben@127.0.0.1<br>",
                content.getString("description"));
        JSONObject subjectOnly = new JSONObject().put("title", "Level: $ApprovalLevel").put("description", "none");
        mla.replaceApprovalVariables(approval, subjectOnly, request.id);
        assertEquals("Level: Budget $5k", subjectOnly.getString("title"));
        set("ApprovalDetails", "APPROVALID", request.approvals[0][1], "APPROVERID", SchedTestData.addUser("Bo <i>", "bo@127.0.0.1", "7"));
        JSONObject markup = new JSONObject().put("title", "none").put("description", "$ApprovalLevel");
        mla.replaceApprovalVariables(approval, markup, request.id);
        // An approver name with markup is escaped in the block, so "Bo <i>" appears as "Bo
        // &lt;i&gt;".
        assertTrue(markup.getString("description").endsWith("Name - Bo &lt;i&gt;, E-mail - bo@127.0.0.1<br>"));

        // Copies the filled content and adds two recipients and an empty attachment list.
        JSONObject notification = new JSONObject(content.toString()).put("to", new JSONArray().put("ann@127.0.0.1").put("ben@127.0.0.1")).put("attachments", new JSONArray());
        mla.sendApprovalNotification(new JSONObject().put("notification", notification), "approval", request.approvals[0][0], "request", request.id, 1L, "approval_level");
        // Waits up to 5000 ms for one message to arrive.
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        MimeMessage sent = mail.getReceivedMessages()[0];
        assertEquals("Approve Budget $5k", sent.getSubject());
        assertEquals("ann@127.0.0.1", sent.getAllRecipients()[0].toString());
        // The message reaches one address, ann's, although ben's was also listed.
        assertEquals(1, sent.getAllRecipients().length);
        Criteria recorded = new Criteria(Column.getColumn("RequestNotification", "WORKORDERID"), request.id, 0);
        // The notification record may appear after the mail, so the loop polls up to 50 times 100
        // ms, about 5 s, before reading it.
        for (int i = 0; i < 50 && !DataAccess.get("RequestNotification", recorded).containsTable("RequestNotification"); i++)
        {
            Thread.sleep(100);
        }
        Object notificationId = DataAccess.get("RequestNotification", recorded).getFirstValue("RequestNotification", "NOTIFICATIONID");
        // The Notification row stores the Message-ID of the mail actually sent.
        assertEquals(sent.getMessageID(), DataAccess.get("Notification", new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), notificationId, 0)).getFirstValue("Notification", "MESSAGEID"));

        // a change has no notifications entity: the notification goes to every address through the notification factory
        mail.purgeEmailFromAllMailboxes();
        JSONObject changeNotification = new JSONObject().put("title", "Change & approval").put("description", "<p>Approve</p>").put("to", new JSONArray().put("cat@127.0.0.1").put("dan@127.0.0.1"));
        mla.sendApprovalNotificationImmediately(new JSONObject().put("notification", changeNotification), "change", change.id, 1L);
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(2, received.length);
        assertEquals("Change & approval", received[0].getSubject());
        // Both recipients get one and the same message, hence equal Message-IDs.
        assertEquals(received[0].getMessageID(), received[1].getMessageID());
        // The HTML description is sent as the body unchanged.
        assertEquals("<p>Approve</p>", GreenMailUtil.getBody(received[0]));
        // Sending leaves the helpdesk thread-local at 1.
        assertEquals(1L, MDHThreadLocal.getHelpdesk());
    }

    @Test
    void clarificationVariablesAreFilled() throws Exception
    {
        set("SDUser", "USERID", other, "FIRSTNAME", "Otto");
        // The clarification is by Ann, addressed to other, whose first name is now Otto.
        Long clarification = (Long) SchedTestData.add("ApprovalClarification", "APPROVALID", request.approvals[0][0], "CONTENT", "Costs <$5>?", "CREATEDBY", ann, "TO_USER_ID", other, "CREATEDTIME", 0L).get("COMMENTID");
        APIRequest get = SDPAPIUtil.invokeGetAPI("approval_clarification", clarification, url("request", request, 0) + "/approvals/" + request.approvals[0][0] + "/clarifications/" + clarification, ann, true, true, false, null);
        JSONObject content = new JSONObject().put("subject", "$Commenter asks $FirstName ($FullName)").put("body", "$Comments [$ClarificationStatus] $ClarificationLink");
        mla.replaceClarificationVariables(content, get.inputData.getCurrentBeanObject());
        // $Commenter is the author's name, $FirstName the recipient's first name, and $FullName
        // the name given to addUser, which the FIRSTNAME edit did not change.
        assertEquals("Ann asks Otto (Other)", content.getString("subject"));
        // The comment text is escaped ("<$5>" becomes "&lt;$5&gt;"), and an unresolved
        // clarification reads as Pending.
        assertEquals("Costs &lt;$5&gt;? [Pending] http://127.0.0.1:0/HomePage.do?view_type=my_view&nmi_preview=true&PORTALID=1", content.getString("body"));
    }

    @Test
    void clarificationsAreCountedAndLimitedPerLevel() throws Exception
    {
        // With no config row, the clarification limit is 1000.
        assertEquals(1000, mla.getMaxAllowedApprovalClarification());
        // The config row sets the reply limit to 3; the finally block deletes it so other tests
        // see the default again.
        SchedTestData.add("ApprovalConfig", "CATEGORY", "Approval_Clarification", "PARAMETER", "Clarification_Reply_Count", "PARAMVALUE", "3");
        try
        {
            assertEquals(3, mla.getMaxAllowedClarificationReplies());
        }
        finally
        {
            DataAccess.delete(new Criteria(Column.getColumn("ApprovalConfig", "PARAMETER"), "Clarification_Reply_Count", 0));
        }
        // Level 1 of the request gets Ann's question with one reply, two questions on Ben's
        // approval (one later resolved), and the change gets one question.
        Long asked = clarify(request.approvals[0][0]);
        Long reply = (Long) SchedTestData.add("ApprovalClarification", "APPROVALID", request.approvals[0][0], "PARENTID", asked, "CONTENT", "yes").get("COMMENTID");
        clarify(request.approvals[0][1]);
        Long resolved = clarify(request.approvals[0][1]);
        set("ApprovalClarification", "COMMENTID", resolved, "ISRESOLVED", true);
        clarify(change.approvals[0][0]);

        // 4 counts the three questions and the one reply on request level 1; the change's question
        // is not counted.
        assertEquals(4, mla.getClarificationsAndRepliesCountForLevel("request", request.id, request.levels[0], null));
        // Pending questions are Ann's and Ben's unresolved one; the resolved one and the reply are
        // not counted.
        assertEquals(2, mla.getPendingClarificationCount("request", request.id, null, null, null));
        assertEquals(1, mla.getPendingClarificationCount("request", request.id, request.levels[0], request.approvals[0][1], null));
        // Raised questions include the resolved one, so Ben's approval has 2.
        assertEquals(2, mla.getClarificationsRaised("request", request.id, request.levels[0], request.approvals[0][1], null));
        // 3 counts the questions on level 1 without the reply; level 2 has none.
        assertEquals(3, mla.getClarificationCountForLevel("request", request.id, request.levels[0], null));
        assertEquals(0, mla.getClarificationCountForLevel("request", request.id, request.levels[1], null));
        assertEquals(3, mla.getClarificationsForLevelIds("request", request.id, null, null).length());

        APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("approval_level", request.levels[0], url("request", request, 0), ann, true, true, false, null);
        // These transients give the reply lookups the level, approval, record and module of the
        // question.
        apiRequest.setTransientValue("level_id", request.levels[0]);
        apiRequest.setTransientValue("approval_id", request.approvals[0][0]);
        apiRequest.setTransientValue("approval_module_id", request.id);
        apiRequest.setTransientValue("approval_module", "request");
        assertEquals(1, mla.getReplyCount(asked, apiRequest));
        assertEquals(reply, mla.getCurrentReply(asked, apiRequest));

        // Deletes level 1's clarifications only; the change's question survives.
        mla.deleteApprovalClarifications(new ArrayList<>(Arrays.asList(request.levels[0])));
        assertTrue(mla.getClarificationsForLevelIds(new ArrayList<>(Arrays.asList(request.levels[0]))).isEmpty());
        assertEquals(1, mla.getClarificationsForLevelIds(new ArrayList<>(Arrays.asList(change.levels[0]))).size());
    }

    /** A clarification asked of the approval's approver, left pending with the approval and its level. */
    static Long clarify(Long approvalId) throws Exception
    {
        set("ApprovalDetails", "APPROVALID", approvalId, "STATUSID", CLARIFICATION);
        // The approval's level is read so that the level, too, is put into clarification.
        Long levelId = (Long) DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0)).getFirstValue("ApprovalDetails", "approval_level_id");
        set("ApprovalLevel", "id", levelId, "status_id", CLARIFICATION);
        // The question's author is other, not the approver.
        return (Long) SchedTestData.add("ApprovalClarification", "APPROVALID", approvalId, "CONTENT", "why?", "CREATEDBY", other).get("COMMENTID");
    }

    @Test
    void removedApproversClarificationsGoAndTheirApprovalsAndLevelAreBackToPending() throws Exception
    {
        // Ann's approval gets two questions and Ben's one, and level 1 is put into clarification.
        clarify(request.approvals[0][0]);
        clarify(request.approvals[0][0]);
        clarify(request.approvals[0][1]);
        // Removing Ann drops her questions and sets her approval back to pending, but the level
        // stays in clarification while Ben's question is open.
        mla.deleteApproverClarifications(new String[] {String.valueOf(ann)}, null);
        assertEquals(PENDING, status("ApprovalDetails", "APPROVALID", request.approvals[0][0], "STATUSID"));
        assertEquals(CLARIFICATION, status("ApprovalLevel", "id", request.levels[0], "status_id"));
        assertEquals(1, mla.getPendingClarificationApprovalCount("request", request.id, request.levels[0], null));
        assertEquals(1, mla.getClarificationsForLevelIds(new ArrayList<>(Arrays.asList(request.levels[0]))).size());

        // Once Ben is removed as well, no question remains and the level returns to pending.
        mla.deleteApproverClarifications(new String[] {String.valueOf(ben)}, null);
        assertEquals(PENDING, status("ApprovalLevel", "id", request.levels[0], "status_id"));
        assertEquals(0, mla.getCurrentLevelPendingClarificationCount("request", request.id));
        DataObject history = DataAccess.get("ApprovalHistory", new Criteria(Column.getColumn("ApprovalHistory", "APPROVAL_LEVEL_ID"), request.levels[0], 0));
        // Level 1 ends with three history rows, one of which carries no approval id.
        assertEquals(3, history.size("ApprovalHistory"));
        assertEquals(1, DataAccess.get("ApprovalHistory", new Criteria(Column.getColumn("ApprovalHistory", "APPROVAL_LEVEL_ID"), request.levels[0], 0)
                .and(new Criteria(Column.getColumn("ApprovalHistory", "APPROVALID"), null, 0))).size("ApprovalHistory"));
    }

    /**
     * Reads one column of the first row matching the key, cast to Long, so it suits status id
     * columns.
     */
    static Long status(String table, String key, Long id, String column) throws Exception
    {
        return (Long) DataAccess.get(table, new Criteria(Column.getColumn(table, key), id, 0)).getFirstValue(table, column);
    }

    @Test
    void aUsersPendingApprovalsAndTheirCachedCount() throws Exception
    {
        // Eve becomes approver of Ben's pending approval, on-behalf approver of Ann's pending
        // change approval, and approver of Cat's change approval that is still to be sent.
        Long eve = SchedTestData.addUser("Eve", "eve@127.0.0.1", "6");
        set("ApprovalDetails", "APPROVALID", request.approvals[0][1], "APPROVERID", eve);
        set("ApprovalDetails", "APPROVALID", change.approvals[0][0], "OBO_APPROVERID", eve);
        set("ApprovalDetails", "APPROVALID", change.approvals[1][0], "APPROVERID", eve);
        JSONArray pending = mla.getPendingApprovalsForUser(eve);
        // Only the two pending approvals count; the one still to be sent does not.
        assertEquals(2, pending.length());
        assertEquals(request.id, pending.getJSONObject(0).getJSONObject("approval_level").getJSONObject("request").getLong("id"));
        assertEquals(change.id, pending.getJSONObject(1).getJSONObject("approval_level").getJSONObject("change").getLong("id"));

        assertEquals(2, mla.getPendingApprovalsCountForUser(eve));
        // A cached value replaces the computed count until it is dropped.
        mla.updatePendingApprovalsCountInCache(eve, 7);
        mla.updatePendingApprovalsCountInCache(ann, 9);
        assertEquals(7, mla.getPendingApprovalsCountForUser(eve));
        // Dropping removes Eve's entry only, so Ann's cached 9 stays and Eve's count is computed
        // again as 2.
        mla.dropPendingApprovalsCountCacheForUser(eve);
        assertEquals(2, mla.getPendingApprovalsCountForUser(eve));
        assertEquals(9, ((HashMap) CacheUtil.getFromCache("USER_PENDING_APPROVALS_COUNT")).get(ann));
        set("ApprovalDetails", "APPROVALID", change.approvals[1][0], "STATUSID", PENDING);
        // After Cat's approval becomes pending, the count is recomputed to 3, since nothing is
        // cached for Eve.
        assertEquals(3, mla.getPendingApprovalsCountForUser(eve));
    }

    @Test
    void loggingInDropsTheUsersCachedPendingCount() throws Exception
    {
        // The login user is added with a bcrypt password so Browser can log in as them.
        Long kim = Browser.addUser("mla-kim", "pw-kim", "bcrypt");
        mla.updatePendingApprovalsCountInCache(kim, 4);
        mla.updatePendingApprovalsCountInCache(ann, 9);
        // A successful log-in redirects to /HomePage.do.
        assertEquals("/HomePage.do", new Browser().logIn("mla-kim", "pw-kim", "").headers().firstValue("Location").get());
        HashMap counts = (HashMap) CacheUtil.getFromCache("USER_PENDING_APPROVALS_COUNT");
        // Logging in removes only this user's cached count; Ann's entry is kept.
        assertFalse(counts.containsKey(kim));
        assertEquals(9, counts.get(ann));
    }

    @Test
    void queryResultsBecomeDataRowsWithoutHtml() throws Exception
    {
        // The item value carries markup and an entity, note is NULL, and qty is a number.
        String sql = "SELECT '<b>Mouse</b> &amp; pad' AS item, NULL AS note, 5 AS qty";
        // The transformer strips tags, decodes "&amp;" to "&" and omits the null column when the
        // setting is off.
        assertEquals("{\"data\":[{\"item\":\"Mouse & pad\",\"qty\":5}]}", SDQueryExecutor.execQuery(sql, QueryAPITransformer.getTransformer()).toString());
        set("ReportConfig", "PARAMETER", "Display_Null_Columns", "PARAMVALUE", "true");
        try
        {
            JSONObject row = SDQueryExecutor.execQuery(sql, QueryAPITransformer.getTransformer()).getJSONArray("data").getJSONObject(0);
            // With Display_Null_Columns true, note is present with a JSON null; the finally block
            // sets it back to false.
            assertTrue(row.isNull("note") && row.has("note"));
        }
        finally
        {
            set("ReportConfig", "PARAMETER", "Display_Null_Columns", "PARAMVALUE", "false");
        }
    }

    // the rules the jobs rest on

    @Test
    void anAPIPathNamesTheModuleRecordLevelAndApproval() throws Exception
    {
        // A pending question on Ben's approval gives a clarification path with all four parts:
        // module, record, level and approval.
        Long asked = clarify(request.approvals[0][1]);
        APIRequest clarification = SDPAPIUtil.invokeGetAPI("approval_clarification", asked, url("request", request, 0) + "/approvals/" + request.approvals[0][1] + "/clarifications/" + asked, ann, true, true, false, null);
        APIContext.setAPIRequest(clarification);
        // Module, record, level and approval are all taken from the path of the request held in
        // APIContext.
        assertEquals("request", mla.getModule());
        assertEquals(request.id, mla.getModuleId("approval_clarification", clarification.navigationInfo));
        assertEquals(request.levels[0], mla.getApprovalLevelId("approval_clarification"));
        assertEquals(request.approvals[0][1], mla.getApprovalId("approval_clarification"));

        APIRequest approval = SDPAPIUtil.invokeGetAPI("approval", change.approvals[0][0], url("change", change, 0) + "/approvals/" + change.approvals[0][0], ann, true, true, false, null);
        APIContext.setAPIRequest(approval);
        assertEquals("change", mla.getModule());
        assertEquals(change.id, mla.getModuleId("approval", approval.navigationInfo));
        assertEquals(change.levels[0], mla.getApprovalLevelId("approval"));
        // Reading the approval's JSON also stores the approval_level transient on the request,
        // which the next line checks.
        assertEquals(change.levels[0], mla.getApprovalJSONFromAPIRequest(approval, change.approvals[0][0]).getJSONObject("approval_level").getLong("id"));
        assertEquals(change.levels[0], ((JSONObject) approval.getTransientValue("approval_level")).getLong("id"));

        // A list call across all modules, filtered by the change's id, carries no module in its
        // path.
        APIRequest all = SDPAPIUtil.invokeListAPICall("all_modules_approval", new JSONObject().put("entity", new JSONObject().put("change", new JSONObject().put("id", change.id))), null, "/approvals", null, ann, true, false, null, null, null, true);
        APIContext.setAPIRequest(all);
        // Under FOR_GET_ALL, the module and record come from the filter, and the module is also
        // stored as a transient.
        assertEquals("change", mla.getModule("FOR_GET_ALL", null));
        assertEquals(change.id, mla.getModuleId("FOR_GET_ALL", null));
        assertEquals("change", all.getTransientValue("approval_module"));
    }

    @Test
    void levelAndApprovalEntitiesAndTheNotificationRouteFollowTheModule()
    {
        assertEquals("approval_level", mla.getApprovalLevelEntityName("change"));
        assertEquals("approval_level", mla.getApprovalLevelEntityName("purchase_order"));
        // Names outside the known modules, such as "cm_assets" or "42", get cm_approval_level,
        // while the known modules get approval_level.
        assertEquals("cm_approval_level", mla.getApprovalLevelEntityName("cm_assets"));
        assertEquals("cm_approval_level", mla.getApprovalLevelEntityName("42"));
        assertEquals("approval", mla.getApprovalEntityName("request"));
        // Of these three modules, only request sends notifications through the API.
        assertTrue(mla.canSendNotificationUsingAPI("request"));
        assertFalse(mla.canSendNotificationUsingAPI("change"));
        assertFalse(mla.canSendNotificationUsingAPI("purchase_order"));
    }

    @Test
    void approvedPercentCountsOnlySentApprovalsWithTheNewStatus() throws Exception
    {
        JSONArray approvals = new JSONArray();
        // Rows are id, deleted and status: approval 1 is deleted, 2 is still to be sent, 3 is
        // pending, and 4 and 5 are approved.
        Object[][] rows = {{1L, true, APPROVED}, {2L, false, TO_BE_SENT}, {3L, false, PENDING}, {4L, false, APPROVED}, {5L, false, APPROVED}};
        for (Object[] row : rows)
        {
            approvals.put(new JSONObject().put("id", row[0]).put("deleted", row[1]).put("status", new JSONObject().put("id", row[2])));
        }
        // Deleted and to-be-sent approvals drop out, leaving 3, 4 and 5; with 3 set to APPROVED, 3
        // of 3 gives 100.
        assertEquals(100.0f, mla.getApprovedPercent(approvals, APPROVED, 3L));
        // With 3 set to DENIED, 4 and 5 remain approved: 2 of 3, about 66.67.
        assertEquals(200.0f / 3, mla.getApprovedPercent(approvals, DENIED, 3L), 0.001);
        // With 5 set to DENIED, only 4 remains approved: 1 of 3, about 33.33.
        assertEquals(100.0f / 3, mla.getApprovedPercent(approvals, DENIED, 5L), 0.001);
        // A list whose only approval is still to be sent counts none, and the result is 0 rather
        // than an error.
        assertEquals(0.0f, mla.getApprovedPercent(new JSONArray().put(approvals.get(1)), APPROVED, 2L));
    }

    @Test
    void modifiedCriteriaMovesOnlyTheTablesConditionsAndKeepsAndOr()
    {
        Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), PENDING, 0).and(new Criteria(Column.getColumn("ApprovalLevel", "id"), 7L, 0))
                .or(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), null, 0));
        Criteria expected = new Criteria(Column.getColumn("AD2", "STATUSID"), PENDING, 0).and(new Criteria(Column.getColumn("ApprovalLevel", "id"), 7L, 0))
                .or(new Criteria(Column.getColumn("AD2", "ISDELETED"), null, 0));
        // Only ApprovalDetails columns are renamed to the alias AD2, the ApprovalLevel condition
        // is untouched, and the and/or shape stays the same.
        assertEquals(expected.toString(), mla.getModifiedCriteria(criteria, "ApprovalDetails", "AD2").toString());
    }

    @Test
    void theColumnsOfAllApprovalsFollowTheUserAndTheServiceCostSetting() throws Exception
    {
        // The requested fields include a wanted one, a cost field and "password".
        ListInfo listInfo = new ListInfo(new JSONObject().put("fields_required", new JSONArray().put("subject").put("approval_level.request.total_cost").put("password")));
        mla.setDefaultReqFieldsForAllApprovals(listInfo);
        List<String> fields = listInfo.getRequiredFields();
        // subject is kept and approver is added, while password and the cost field are dropped
        // under the current setting.
        assertTrue(fields.contains("subject") && fields.contains("approver"));
        assertFalse(fields.contains("password") || fields.contains("approval_level.request.total_cost"));
        set("GlobalConfig", "PARAMETER", "UserTypesToView", "PARAMVALUE", "All");
        try
        {
            // With UserTypesToView set to All, the cost field is allowed; the finally block
            // restores None.
            mla.setDefaultReqFieldsForAllApprovals(listInfo);
            assertTrue(listInfo.getRequiredFields().contains("approval_level.request.total_cost"));
        }
        finally
        {
            set("GlobalConfig", "PARAMETER", "UserTypesToView", "PARAMVALUE", "None");
        }
    }

    @Test
    void aCallOnAnotherRecordsLevelFailsAndTheLookupsAnswerNothing() throws Exception
    {
        // Asks for a change level under the request's path, so the call fails.
        APIRequest wrong = SDPAPIUtil.invokeGetAPI("approval_level", change.levels[0], "/requests/" + request.id + "/approval_levels/" + change.levels[0], ann, true, true, false, null);
        assertFalse(SDPAPIUtil.isAPICallSuccessfull(wrong));
        assertEquals("failed", wrong.er.getResultJSON(null).getJSONObject("response_status").getString("status"));
        // The lookups return empty results or null and do not throw.
        assertTrue(mla.getApprovalLevelWithApprovalsAPI(request.id, "request", request.levels[0], null).isEmpty());
        assertNull(mla.getNextLevelIdAPI(request.id, "request", null, wrong, request.levels[1]));
        assertNull(mla.getLastApprovalLevelAPI(request.id, "request", null, wrong, mla.getSearchCriteria("deleted", true, "=")));
        // With the current data, the flag for showing all pending approvals is off.
        assertFalse(mla.showAllPendingApproval());
    }
}
