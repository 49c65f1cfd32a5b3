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
import com.calvodex.servicedesk.SchedTestData;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.changes.handler.ChangeApprovalHandler;
import com.calvodex.servicedesk.reports.utils.QueryAPITransformer;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.handler.RequestMLAHandler;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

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
    static final Long PENDING = 1L, APPROVED = 2L, DENIED = 3L, TO_BE_SENT = 4L, CLARIFICATION = 5L;
    static GreenMail mail;
    static Long ann, ben, cat, dan, other;
    static MultiLevelApprovalUtil mla;

    /** A record's level ids and, per level, its approval ids. */
    static class Rec
    {
        Long id;
        Long[] levels = new Long[2];
        Long[][] approvals = new Long[2][2];
    }

    Rec request, change;

    @BeforeAll
    static void start() throws Exception
    {
        SchedTestData.init();
        mail = new GreenMail(new ServerSetup(8188, "127.0.0.1", "smtp"));
        mail.start();
        DataAccess.delete(new Criteria(Column.getColumn("OutgoingMailServer", "SERVERID"), null, 1));
        SchedTestData.add("OutgoingMailServer", "SERVERNAME", "127.0.0.1", "PORT", 8188, "SENDERADDRESS", "desk@127.0.0.1");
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
        mail.stop();
        DataAccess.delete(new Criteria(Column.getColumn("OutgoingMailServer", "PORT"), 8188, 0));
    }

    @BeforeEach
    void records() throws Exception
    {
        MDHThreadLocal.setHelpdeskId(1L);
        MDHThreadLocal.setUserId(ann);
        request = record("WorkOrderApprovalLevel", (Long) SchedTestData.add("WorkOrder", "TITLE", "Laptop", "HELPDESKID", 1L).get("WORKORDERID"), null);
        change = record("ChangeApprovalLevel", (Long) SchedTestData.add("ChangeDetails", "TITLE", "Upgrade", "STAGEID", 3L, "HELPDESKID", 1L).get("CHANGEID"), 3L);
        mail.purgeEmailFromAllMailboxes();
    }

    @AfterEach
    void leave()
    {
        APIContext.setAPIRequest(null);
        MDHThreadLocal.clear();
    }

    static Rec record(String mapping, Long id, Long stage) throws Exception
    {
        Rec rec = new Rec();
        rec.id = id;
        Long[][] approvers = {{ann, ben}, {cat, dan}};
        for (int l = 0; l < 2; l++)
        {
            rec.levels[l] = (Long) SchedTestData.add("ApprovalLevel", "name", "Level " + (l + 1), "level", l + 1, "status_id", l == 0 ? PENDING : TO_BE_SENT).get("id");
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

    static void set(String table, String key, Long id, String column, Object value) throws Exception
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

    static String url(String module, Rec rec, int level)
    {
        return "/" + module + "s/" + rec.id + "/approval_levels/" + rec.levels[level];
    }

    @Test
    void startUpRegistersTheModulesOfThisEditionAndReadsTheStatuses() throws Exception
    {
        assertEquals(Arrays.asList("change", "purchase_order", "purchase_request", "release", "request"), new ArrayList<>(new java.util.TreeSet<>(MultiLevelApprovalUtil.allInstances.keySet())));
        MLAModuleHandler requestHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get("request").get("approval_handler");
        assertTrue(requestHandler instanceof RequestMLAHandler);
        assertNull(requestHandler.getStageColumn());
        MLAModuleHandler changeHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get("change").get("approval_handler");
        assertTrue(changeHandler instanceof ChangeApprovalHandler);
        assertEquals("StageID", changeHandler.getStageColumn());
        assertEquals(4, MultiLevelApprovalUtil.allInstances.get("purchase_order").size());
        assertEquals(APPROVED, MultiLevelApprovalUtil.approved);
        assertEquals(CLARIFICATION, MultiLevelApprovalUtil.pending_clarification);
        assertEquals(TO_BE_SENT, MultiLevelApprovalUtil.getApprStatusId("To Be Sent"));
        assertNull(MultiLevelApprovalUtil.getApprStatusId("approved"));
        assertEquals("Denied", MultiLevelApprovalUtil.getApprStatusMap().get(DENIED));
        assertEquals("none", MultiLevelApprovalUtil.getApprStatusName(99L, "none"));
    }

    @Test
    void levelsAndApprovalsFromTheDatabase() throws Exception
    {
        assertEquals(request.levels[0], mla.getCurrentLevelId(request.id, "request", null));
        assertEquals(change.levels[0], mla.getCurrentLevelId(change.id, "change", null));
        assertEquals(change.levels[0], mla.getCurrentLevelId(change.id, "change", 3L));
        assertNull(mla.getCurrentLevelId(change.id, "change", 4L));
        set("ApprovalLevel", "id", request.levels[0], "status_id", APPROVED);
        assertEquals(request.levels[1], mla.getCurrentLevelId(request.id, "request", null));
        set("ApprovalLevel", "id", request.levels[1], "status_id", APPROVED);
        assertNull(mla.getCurrentLevelId(request.id, "request", null));

        set("ApprovalDetails", "APPROVALID", change.approvals[1][1], "OBO_APPROVERID", other);
        assertArrayEquals(new Long[] {cat, other}, mla.getExistingApproversInLevel(change.levels[1]));

        APIRequest apiRequest = SDPAPIUtil.invokeGetAPI("approval_level", change.levels[0], url("change", change, 0), ann, true, true, false, null);
        apiRequest.setTransientValue("approval_module", "change");
        APIContext.setAPIRequest(apiRequest);
        assertEquals(3L, mla.getStageIdFromDB(change.levels[0]));
    }

    @Test
    void remindersAreReadAndDeleted() throws Exception
    {
        Long approval = request.approvals[0][0];
        Long clarification = (Long) SchedTestData.add("ApprovalClarification", "APPROVALID", approval, "CONTENT", "why?", "CREATEDBY", ann, "TO_USER_ID", other).get("COMMENTID");
        SchedTestData.add("ApprovalReminder", "APPROVALID", approval);
        SchedTestData.add("ApprovalReminder", "APPROVALID", approval, "CLARIFICATIONID", clarification);
        assertEquals(1, mla.getApprRemindersDO(new Long[] {approval}).size("ApprovalReminder"));
        assertEquals(2, mla.getApprANDClarifRemindersDO(new Long[] {approval}).size("ApprovalReminder"));
        assertEquals(2, mla.getApprovalLevelWithApprovalsReminderDO(new Long[] {request.levels[0]}, true, true).size("ApprovalReminder"));
        mla.deleteReminder(clarification, true);
        assertEquals(1, mla.getApprANDClarifRemindersDO(new Long[] {approval}).size("ApprovalReminder"));
        mla.deleteReminder(approval);
        assertFalse(mla.getApprANDClarifRemindersDO(new Long[] {approval}).containsTable("ApprovalReminder"));
    }

    @Test
    void updateInTxnWritesAllOrNone() throws Exception
    {
        DataObject bad = DataAccess.constructDataObject();
        bad.addRow(mla.getApprovalHistoryRow(request.levels[0], null, ann, 99L, null));
        assertThrows(Exception.class, () -> mla.updateInTxn(Arrays.asList(approve(request.levels[0]), bad)));
        assertEquals(request.levels[0], mla.getCurrentLevelId(request.id, "request", null));

        DataObject good = DataAccess.constructDataObject();
        good.addRow(mla.getApprovalHistoryRow(request.levels[0], null, ann, APPROVED, "ok"));
        assertEquals(2, mla.updateInTxn(Arrays.asList(approve(request.levels[0]), null, good)).size());
        assertEquals(request.levels[1], mla.getCurrentLevelId(request.id, "request", null));
        assertTrue(DataAccess.get("ApprovalHistory", new Criteria(Column.getColumn("ApprovalHistory", "COMMENTS"), "ok", 0)).containsTable("ApprovalHistory"));
    }

    @Test
    void levelsAndApprovalsThroughTheEntityAPI() throws Exception
    {
        APIRequest flag = SDPAPIUtil.invokeGetAPI("approval_level", request.levels[0], url("request", request, 0), ann, true, true, false, null);
        JSONArray levels = mla.getApprovalLevels("request", request.id, null, mla.getSearchCriteria("deleted", false, "="), null, flag, null);
        assertEquals(2, levels.length());
        assertEquals("Ben", levels.getJSONObject(0).getJSONArray("approvals").getJSONObject(1).getJSONObject("approver").getString("name"));
        assertEquals(0, mla.getApprovalLevels("change", change.id, 4L, null, null, flag, null).length());
        JSONArray approvals = mla.getApprovalsAPI(change.id, "change", flag, change.levels[1]);
        assertEquals(2, approvals.length());
        assertEquals(change.levels[0], mla.getCurrentLevelIdAPI(change.id, "change", 3L, flag));
        assertEquals(2, mla.getApprovalLevelCount(change.id, 3L, "change", flag));
        assertEquals(0, mla.getApprovalLevelCount(change.id, 4L, "change", flag));
        flag.setTransientValue("stageid", 3L);
        assertTrue(mla.isCurrentLevel(flag, change.id, change.levels[0], "change", true));
        assertTrue(mla.isCurrentLevel(flag, change.id, change.levels[0], "change", false));
        assertFalse(mla.isCurrentLevel(flag, change.id, change.levels[1], "change", true));
        assertFalse(mla.isAllApprovalLevelApproved("request", request.id, null, flag));
        set("ApprovalLevel", "id", request.levels[0], "status_id", APPROVED);
        set("ApprovalLevel", "id", request.levels[1], "status_id", APPROVED);
        assertTrue(mla.isAllApprovalLevelApproved("request", request.id, null, "approval_level"));
        assertNull(mla.getCurrentLevelIdAPI(request.id, "request", null, "approval_level"));
        assertEquals(change.levels[1], mla.getNextLevelIdAPI(change.id, "change", 3L, flag, change.levels[0]));

        JSONArray first = mla.getApprovalsAPI(request.id, "request", flag, request.levels[0]);
        assertEquals(50.0f, mla.getApprovedPercent(first, APPROVED, request.approvals[0][0]));
    }
}
