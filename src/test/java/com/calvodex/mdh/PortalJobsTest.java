/*
 * Runs MDHSettings, the persistence scoping and MDHRequestFilter against the portals seeded here,
 * read and written by plain SQL. The seed is loaded once before all tests and removed after them,
 * children before parents. Each test puts a portal and user on the thread with as(), calls
 * DataAccess or MDHSettings, and checks the stored rows through ALL_PORTAL_READONLY_PERSISTENCE or
 * SDRows, which read rows of every portal. MDHThreadLocal is the shared per-thread state: it is
 * cleared after each test. CacheManager.tablesChanged is called after direct SQL so cached data
 * does not hide the changes.
 */
package com.calvodex.mdh;

import static com.calvodex.servicedesk.SchedTestData.add;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.Browser;
import com.calvodex.servicedesk.ProductServer;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.servlet.FilterChain;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The portal jobs on the started program (schema, QueryInterceptor, cache repository and key
 * generator as the startup listener joins them), with four portals of our own beside the default
 * one: 41 Facilities (Production), 42 Old HR (Retired), 43 Legal (New), 44 Travel (Production).
 */
class PortalJobsTest
{
    /**
     * Alice is a user and owner of every seeded portal, Bob only of portal 1, Carol of 41, 42 and
     * 44, and Dave of none but holds the SDOrgAdmin role.
     */
    private static final Long ALICE = 410L, BOB = 411L, CAROL = 412L, DAVE = 413L;
    /**
     * The tables named here are passed to CacheManager.tablesChanged after seeding, cleanup and
     * direct edits.
     */
    private static final List<String> TABLES = Arrays.asList("HelpDeskDetails", "HelpDeskOwners", "ESMSequenceConfig", "PortalUsers", "UserDefaultHelpDesk", "DynamicUserCriteria", "HelpDeskLogo", "SDSeqGenState", "AaaAuthorizedRole");
    /**
     * Each seeded portal gets its own block of one million IDs (41 gets 1000001 to 2000000, 42
     * gets 2000001 to 3000000, and so on). Seeded IDs lie in the block of the portal they belong
     * to, e.g. PortalUsers 1000100 for portal 41 and the 9xxxxx IDs for portal 1.
     */
    private static final String[] SEED = {
        "INSERT INTO HelpDeskDetails (ID, NAME, DISPLAYNAME, TYPEID, STATUSID, IS_ALLUSER_AS_REQUESTER) VALUES (41, 'Facilities', 'Facilities Desk', 2, 3, FALSE), (42, 'Old HR', 'Old HR Desk', 1, 4, TRUE), (43, 'Legal', 'Legal Desk', 1, 1, TRUE), (44, 'Travel', 'Travel Desk', 1, 3, TRUE)",
        "INSERT INTO ESMSequenceConfig (HELPDESKID, START_SEQUENCE, END_SEQUENCE) VALUES (41, 1000001, 2000000), (42, 2000001, 3000000), (43, 3000001, 4000000), (44, 4000001, 5000000)",
        "INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (410, 'Alice'), (411, 'Bob'), (412, 'Carol'), (413, 'Dave')",
        "INSERT INTO SDUser (USERID, STATUS) VALUES (410, 'ACTIVE'), (411, 'ACTIVE'), (412, 'ACTIVE'), (413, 'ACTIVE')",
        "INSERT INTO PortalUsers (ID, USERID, HELPDESKID, STATUS) VALUES (900100, 410, 1, 'ACTIVE'), (900101, 411, 1, 'ACTIVE'), (1000100, 410, 41, 'ACTIVE'), (1000101, 412, 41, 'ACTIVE'), (2000100, 410, 42, 'ACTIVE'), (2000101, 412, 42, 'ACTIVE'), (3000100, 410, 43, 'ACTIVE'), (4000100, 410, 44, 'ACTIVE'), (4000101, 412, 44, 'ACTIVE')",
        "INSERT INTO PortalTechnicians (ID, USERID) VALUES (900100, 410), (1000100, 410), (3000100, 410)",
        "INSERT INTO HelpDeskOwners (ID, HELPDESKID, OWNEDBY) VALUES (1000110, 41, 410), (2000110, 42, 410), (3000110, 43, 410), (4000110, 44, 410)",
        "INSERT INTO UserDefaultHelpDesk (USERID, HELPDESKID) VALUES (412, 41)",
        "INSERT INTO RememberMeDetails (REMEMBERME_ID, USERID, LOGIN_NAME, DOMAIN_NAME, AUTH_TOKEN, AUTHENTICATION_TYPE, EXPIRYTIME) VALUES (900410, 410, 'alice', '-', 't410', 'local', 0), (900411, 411, 'bob', '-', 't411', 'local', 0)",
        "INSERT INTO DynamicUserCriteria (ID, FIELDID, CRITERIAID, OPERATOR, HELPDESKID) VALUES (900200, 1, 1, 'AND', 1), (1000200, 1, 1, 'AND', 41)",
        "INSERT INTO UserCriteriaSiteValues (ID, CRITERIAID, VALUEID) VALUES (900300, 900200, 1), (1000300, 1000200, 1)",
        "INSERT INTO AdminAuditHistory (ID, MODULE, OPERATION, HELPDESKID) VALUES (900400, 'common', 'edit', NULL)",
        "INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (413, 413, 'dave')",
        "INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID, SERVICE_ID) SELECT 413, 413, SERVICE_ID FROM AaaService WHERE NAME = 'System'",
        "INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT 413, ROLE_ID FROM AaaRole WHERE NAME = 'SDOrgAdmin'",
        "INSERT INTO FileInfo (FILEID, NAME) VALUES (900500, 'esm-facility.png')",
    };
    /**
     * Child rows are deleted before the rows they point to: history diffs before history, site
     * values before criteria, and logo before media before file. The portal and user rows go last.
     */
    private static final String[] CLEANUP = {
        "DELETE FROM HelpDeskLogo WHERE MEDIAID IN (SELECT MEDIAID FROM MediaDetails WHERE FILEID = 900500)",
        "DELETE FROM MediaDetails WHERE FILEID = 900500", "DELETE FROM FileInfo WHERE FILEID = 900500",
        "DELETE FROM AaaAuthorizedRole WHERE ACCOUNT_ID = 413", "DELETE FROM AaaAccount WHERE ACCOUNT_ID = 413", "DELETE FROM AaaLogin WHERE LOGIN_ID = 413",
        "DELETE FROM AdminAuditHistoryDiff WHERE AUDITID IN (SELECT ID FROM AdminAuditHistory WHERE ID = 900400 OR ENTITYID IN (41, 42, 43, 44))",
        "DELETE FROM AdminAuditHistory WHERE ID = 900400 OR ENTITYID IN (41, 42, 43, 44) OR HELPDESKID IN (41, 42, 43, 44)",
        "DELETE FROM UserCriteriaSiteValues WHERE CRITERIAID IN (SELECT ID FROM DynamicUserCriteria WHERE ID = 900200 OR HELPDESKID IN (41, 42, 43, 44))",
        "DELETE FROM DynamicUserCriteria WHERE ID = 900200 OR HELPDESKID IN (41, 42, 43, 44)",
        "DELETE FROM RememberMeDetails WHERE USERID IN (410, 411, 412, 413)",
        "DELETE FROM UserDefaultHelpDesk WHERE USERID IN (410, 411, 412, 413)",
        "DELETE FROM HelpDeskOwners WHERE HELPDESKID IN (41, 42, 43, 44)",
        "DELETE FROM PortalTechnicians WHERE USERID IN (410, 411, 412, 413)",
        "DELETE FROM PortalUsers WHERE USERID IN (410, 411, 412, 413)",
        "DELETE FROM SDSeqGenState WHERE HELPDESKID IN (41, 42, 43, 44)",
        "DELETE FROM ESMSequenceConfig WHERE HELPDESKID IN (41, 42, 43, 44)",
        "DELETE FROM UserAdditionalFields WHERE USERID IN (410, 411, 412, 413)",
        "DELETE FROM SDUser WHERE USERID IN (410, 411, 412, 413)", "DELETE FROM AaaUser WHERE USER_ID IN (410, 411, 412, 413)",
        "DELETE FROM HelpDeskDetails WHERE ID IN (41, 42, 43, 44)",
    };

    private static MDHSettings settings;

    @BeforeAll
    static void portals() throws Exception
    {
        ProductServer.port();
        settings = MDHSettings.getInstance();
        sql(SEED);
        // The seed is written by SQL rather than through persistence, so cached data on these
        // tables is marked changed here.
        CacheManager.tablesChanged(TABLES);
        // the users' default portals may already be loaded by an earlier login's request
        // The users' defaults may have been read already (a login of an earlier test).
        settings.updateUserDefaultCache(CAROL, 41L);
        // It is set to false again in removePortals after the cleanup.
        settings.setMDHSetup(true);
    }

    @AfterAll
    static void removePortals() throws Exception
    {
        sql(CLEANUP);
        CacheManager.tablesChanged(TABLES);
        settings.setMDHSetup(false);
    }

    @AfterEach
    void clearThread()
    {
        // The scoping flags and IDs set by as() or MDHThreadLocal.get().put live on the thread, so
        // they are cleared to keep one test's portal out of the next.
        MDHThreadLocal.clear();
    }

    @Test
    void queryInterceptorScopesEveryPersistenceCallToThePortal() throws Exception
    {
        as(41L, CAROL);
        // Portal 41 sees only its own criteria row, and only the site value 1000300 that hangs off
        // its criteria 1000200.
        assertEquals(Arrays.asList(41L), values(DataAccess.get("DynamicUserCriteria", (Criteria) null), "DynamicUserCriteria", "HELPDESKID"));
        assertEquals(Arrays.asList(1000300L), values(DataAccess.get("UserCriteriaSiteValues", (Criteria) null), "UserCriteriaSiteValues", "ID"));
        assertTrue(values(DataAccess.get("AdminAuditHistory", (Criteria) null), "AdminAuditHistory", "ID").contains(900400L), "common rows are read by every portal");

        // HELPDESKID is not given, yet the row gets 41, and its new ID maps back to portal 41
        // through the ID ranges.
        Row criteria = add("DynamicUserCriteria", "FIELDID", 1L, "CRITERIAID", 1L, "OPERATOR", "OR");
        assertEquals(41L, criteria.get("HELPDESKID"));
        assertEquals(41L, settings.getHelpdeskId((Long) criteria.get("ID")));

        // Criteria 900200 lies in portal 1's block, so a row in portal 41 pointing to it is
        // refused.
        DataAccessException outOfRange = assertThrows(DataAccessException.class, () -> add("UserCriteriaSiteValues", "CRITERIAID", 900200L, "VALUEID", 1L));
        assertTrue(outOfRange.getMessage().startsWith("Invalid range provided for the column 'CRITERIAID'"));

        // Bob is not a user of portal 41.
        as(41L, BOB);
        assertEquals("UNAUTHORIZED_ACCESS", assertThrows(DataAccessException.class, () -> DataAccess.get("DynamicUserCriteria", (Criteria) null)).getMessage());
        assertNull(MDHThreadLocal.getHelpdesk(), "a refused call leaves the thread without a portal");

        // Portal 42 is Retired, and a web request may not add rows to it. as() runs again before
        // each step, since a refused call can leave the thread without its portal.
        as(42L, ALICE);
        MDHThreadLocal.setRequestFromWeb(true);
        assertEquals("ADD_OPERATIONS_NOT_ALLOWED", assertThrows(DataAccessException.class, () -> add("DynamicUserCriteria", "FIELDID", 1L, "OPERATOR", "OR")).getMessage());
        as(42L, ALICE);
        MDHThreadLocal.setRequestFromWeb(true);
        assertEquals(42L, add("HelpDeskOwners", "OWNEDBY", ALICE).get("HELPDESKID"), "tables on the allow list are still written");
        // Carol is a user of 42 but not its owner, and even a read is refused for her.
        as(42L, CAROL);
        MDHThreadLocal.setRequestFromWeb(true);
        assertEquals("RESTRICTED_ACCESS", assertThrows(DataAccessException.class, () -> DataAccess.get("DynamicUserCriteria", (Criteria) null)).getMessage());
    }

    @Test
    void writesStayInTheirPortal() throws Exception
    {
        sql("INSERT INTO DynamicUserCriteria (ID, FIELDID, OPERATOR, HELPDESKID) VALUES (900201, 1, 'AND', 1), (1000201, 1, 'AND', 41)");
        // One row in portal 1 and one in portal 41 match this criteria, so each write below shows
        // which side it reaches.
        Criteria both = new Criteria(Column.getColumn("DynamicUserCriteria", "ID"), new Long[] {900201L, 1000201L}, 8);
        as(1L, ALICE);
        DataObject portalOneRow = DataAccess.get("DynamicUserCriteria", both);
        as(41L, CAROL);
        UpdateQuery update = new UpdateQueryImpl("DynamicUserCriteria");
        update.setUpdateColumn("OPERATOR", "OR");
        update.setCriteria(both);
        // The update runs in portal 41, so only row 1000201 changes. The expected list holds
        // portal 1's AND first, then 41's OR.
        DataAccess.update(update);
        assertEquals(Arrays.asList("AND", "OR"), values(SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("DynamicUserCriteria", both), "DynamicUserCriteria", "OPERATOR"));
        DataAccess.delete(both);
        assertEquals(Arrays.asList(900201L), values(SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("DynamicUserCriteria", both), "DynamicUserCriteria", "ID"));

        // The DataObject was read in portal 1, so writing it back while the thread is in 41 is
        // refused. The message names both portals' display names.
        as(41L, ALICE);
        Row row = portalOneRow.getFirstRow("DynamicUserCriteria");
        row.set("OPERATOR", "OR");
        portalOneRow.updateRow(row);
        assertTrue(assertThrows(DataAccessException.class, () -> DataAccess.update(portalOneRow)).getMessage().contains("You are currently using 'Facilities Desk' and cannot do CRUD operation on other servicedesk instance 'IT Service Desk'"));
        as(41L, ALICE);
        // An explicit ID of 5 lies outside portal 41's block.
        assertTrue(assertThrows(DataAccessException.class, () -> add("UserCriteriaSiteValues", "ID", 5L, "CRITERIAID", 1000200L, "VALUEID", 1L)).getMessage().startsWith("Invalid range provided for the PK column 'ID'"));

        // Portal 0 with the org-admin flag works outside every portal. A row added there gets no
        // HELPDESKID, and writes to portal tables are refused.
        as(0L, DAVE);
        MDHThreadLocal.get().put("IS_ORG_ADMIN_OPERATION_ENABLED", Boolean.TRUE);
        assertNull(add("AdminAuditHistory", "MODULE", "directory", "ENTITYID", 44L).get("HELPDESKID"), "an organization's row belongs to no portal");
        assertTrue(assertThrows(DataAccessException.class, () -> add("UserCriteriaSiteValues", "CRITERIAID", 1000200L, "VALUEID", 1L)).getMessage().startsWith("You cannot do CRUD operations on helpdesk specific tables under ESM Directory"));

        sql("INSERT INTO UserAdditionalFields (USERID, UDF_CHAR1) VALUES (411, 'Bob'), (412, 'Carol')");
        Criteria bobAndCarol = new Criteria(Column.getColumn("UserAdditionalFields", "USERID"), new Long[] {BOB, CAROL}, 8);
        as(41L, CAROL);
        // Bob is not a user of portal 41, so his row survives the delete while Carol's goes.
        DataAccess.delete(bobAndCarol);
        assertEquals(Arrays.asList(BOB), values(SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("UserAdditionalFields", bobAndCarol), "UserAdditionalFields", "USERID"), "only the portal's users' rows are deleted");
    }

    @Test
    void commonDataReads() throws Exception
    {
        // No portal is set on the thread, and the flag limits the read to common rows; exactly one
        // rule is expected.
        MDHThreadLocal.get().put("IS_ONLY_COMMON_DATA_TO_BE_FETCHED", Boolean.TRUE);
        assertEquals(Arrays.asList("OPERATION_TFA"), values(DataAccess.get("IDSFwEndpointAccessRule", (Criteria) null), "IDSFwEndpointAccessRule", "DISPLAY_NAME"), "no portal: the common rule");

        MDHThreadLocal.clear();
        CacheRepository repository = CacheManager.getCacheRepository();
        // The repository is put back in finally so later tests keep their cache.
        CacheManager.setCacheRepository(null);
        try
        {
            assertFalse(settings.isCommonFlexiListview(1L), "without a cache repository");
        }
        finally
        {
            CacheManager.setCacheRepository(repository);
        }
    }

    @Test
    void portalDirectory() throws Exception
    {
        Map<Long, String> alicePortals = settings.getAccessiblePortals(ALICE);
        // The map keys come back in ascending portal ID order, which the list comparison depends
        // on.
        assertEquals(Arrays.asList(1L, 41L, 42L, 43L, 44L), new ArrayList<>(alicePortals.keySet()));
        assertEquals("Old HR Desk", alicePortals.get(42L));
        // Carol is a user of 42, but the Retired portal is left out of her accessible portals
        // while still counted among the available ones.
        assertEquals(Arrays.asList(41L, 44L), new ArrayList<>(settings.getAccessiblePortals(CAROL).keySet()));
        assertEquals(Arrays.asList(41L, 42L, 44L), new ArrayList<>(settings.getAvailablePortals(CAROL).keySet()));
        assertEquals("Retired", settings.getHelpdeskStatus(42L));
        assertEquals("Facilities Desk", settings.getHelpdeskName(41L));
        // The status of the Retired portal is still readable, while its name is not returned.
        assertNull(settings.getHelpdeskName(42L));
        assertTrue(settings.isPortalOwnerForHelpdesk(41L, ALICE));
        assertFalse(settings.isPortalOwnerForHelpdesk(41L, CAROL));
        assertTrue(settings.isOrganizationAdmin(DAVE));
        assertFalse(settings.isOrganizationAdmin(ALICE));
        assertEquals("facility", settings.getPortalShortNameForHelpdesk(41L));
        // Portal 44 has TYPEID 1 and 41 has TYPEID 2, which the type map names Facilities.
        assertTrue(settings.isITHelpdesk(44L));
        assertFalse(settings.isITHelpdesk(41L));
        assertEquals("Facilities", settings.getPortalTypeDetails().get(2L));
        assertTrue(settings.getAllHelpdeskNames().keySet().containsAll(Arrays.asList(1L, 41L, 42L, 43L, 44L)));
        as(41L, CAROL);
        // With portal 41 on the thread, the view name gets the suffix _HD_41.
        assertEquals("RequestView_HD_41", settings.getPortalViewName("RequestView"));
        assertEquals("Workorder", settings.getDynamicTableName("Workorder"));
    }

    @Test
    void usersDefaultPortal() throws Exception
    {
        assertEquals(41L, settings.getUserDefaultHelpdesk(CAROL, null));
        // Bob has no stored default, so the default portal 1 is returned; Dave is in no portal and
        // there is no request, so he gets null.
        assertEquals(1L, settings.getUserDefaultHelpdesk(BOB, null));
        assertNull(settings.getUserDefaultHelpdesk(DAVE, null), "no portal, no request: no default");

        as(1L, ALICE);
        // Choosing New portal 43 as a default also moves it to Pre-Production, and that change is
        // logged as a portal-module audit with no HELPDESKID.
        assertTrue(settings.updateUserDefaultHelpdesk(null, ALICE, 43L));
        assertEquals("Pre-Production", settings.getHelpdeskStatus(43L));
        Row audit = SDRows.first("AdminAuditHistory", new Criteria(Column.getColumn("AdminAuditHistory", "ENTITYID"), 43L, 0));
        assertEquals("portal", audit.get("MODULE"));
        assertNull(audit.get("HELPDESKID"));
        Row diff = SDRows.first("AdminAuditHistoryDiff", new Criteria(Column.getColumn("AdminAuditHistoryDiff", "AUDITID"), audit.get("ID"), 0));
        assertEquals("New", diff.get("OLD_VALUE"));
        assertEquals("Pre-Production", diff.get("NEW_VALUE"));
        assertFalse(settings.updateUserDefaultHelpdesk(null, BOB, 99L), "no such portal");

        as(41L, CAROL);
        // Once her stored default is removed, Carol falls back to portal 1 even though she is a
        // user of 41.
        settings.removeUserDefaultPortal(CAROL);
        assertNull(SDRows.first("UserDefaultHelpDesk", new Criteria(Column.getColumn("UserDefaultHelpDesk", "USERID"), CAROL, 0)));
        assertEquals(1L, settings.getUserDefaultHelpdesk(CAROL, null), "without a default of her own, the default portal");
    }

    @Test
    void portalOfAWebRequest() throws Exception
    {
        // The portal is taken from the PORTALID parameter, then the header. A non-numeric
        // parameter gives way to the cookie, and an unknown ID ends on portal 1.
        assertEquals(41L, portalOf(request(Map.of("PORTALID", "41"), Map.of(), null, null), null));
        assertEquals(42L, portalOf(request(Map.of(), Map.of("PORTALID", "42"), null, null), null));
        assertEquals(44L, portalOf(request(Map.of("PORTALID", "x"), Map.of(), new Cookie("PORTALID", "44"), null), null));
        assertEquals(1L, portalOf(request(Map.of("PORTALID", "99"), Map.of(), null, null), null), "an unknown portal falls to the default one");
        List<Cookie> cookies = new ArrayList<>();
        // The filter sets a PORTALID cookie for a logged-in user whose request has none, which the
        // response proxy records.
        assertEquals(1L, portalOf(request(Map.of(), Map.of(), null, ALICE), cookies), "a logged-in user without a cookie gets the user's default portal");
        assertEquals("PORTALID", cookies.get(0).getName());
    }

    @Test
    void scopedReadsAfterADynamicTablesChange() throws Exception
    {
        // The DynamicTables row for portal 41 is added without notification, and the read below is
        // expected to stay scoped to 41. The row is deleted again in finally.
        add(SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION, "DynamicTables", "TABLENAME", "Workorder_41", "HELPDESKID", 41L);
        try
        {
            as(41L, CAROL);
            assertEquals(Arrays.asList(41L), values(DataAccess.get("DynamicUserCriteria", (Criteria) null), "DynamicUserCriteria", "HELPDESKID"));
        }
        finally
        {
            sql("DELETE FROM DynamicTables WHERE TABLENAME = 'Workorder_41'");
        }
    }

    @Test
    void changingAPortalsStatus() throws Exception
    {
        // Bob gets portal 44 as his default although he is not its user or owner, so the status
        // change can be seen removing it.
        sql("INSERT INTO UserDefaultHelpDesk (USERID, HELPDESKID) VALUES (411, 44)");
        CacheManager.tablesChanged(TABLES);
        as(1L, ALICE);
        // The change is made from portal 1, and the thread's portal is expected back at 1
        // afterwards.
        settings.updateHelpdeskStatus(44L, "License expired");
        assertEquals(1L, MDHThreadLocal.getHelpdesk(), "the thread's portal is put back");
        assertEquals("License expired", settings.getHelpdeskStatus(44L));
        assertTrue(settings.isRetiredOrLicenseExpiredHelpdesk(44L));
        // The license component name is set from the portal id, here NO_LICENSE_ALLOCATED_44.
        assertEquals("NO_LICENSE_ALLOCATED_44", SDRows.first("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), 44L, 0)).get("LICENSE_COMPONENT_NAME"));
        assertNull(SDRows.first("UserDefaultHelpDesk", new Criteria(Column.getColumn("UserDefaultHelpDesk", "USERID"), BOB, 0)), "non-owners' sessions end");
        assertNull(SDRows.first("RememberMeDetails", new Criteria(Column.getColumn("RememberMeDetails", "USERID"), BOB, 0)));
        assertTrue(SDRows.first("RememberMeDetails", new Criteria(Column.getColumn("RememberMeDetails", "USERID"), ALICE, 0)) != null);
        assertFalse(settings.getAccessiblePortals(CAROL).containsKey(44L));
        assertTrue(settings.getAccessiblePortals(ALICE).containsKey(44L), "owners keep it");
        DataObject log = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("ErrorLog", new Criteria(Column.getColumn("ErrorLog", "SUBERRORMODULE"), "servicedesk instance", 0));
        assertTrue(values(log, "ErrorLog", "MESSAGE").contains("Travel Desk instance 'Status' changed from 'Production' to 'License expired'"));

        // The status goes back to Production so the refusal below is checked from a known state.
        settings.updateHelpdeskStatus(44L, "Production");
        assertEquals("Production", settings.getHelpdeskStatus(44L));
        as(1L, BOB);
        // Bob owns no portal and is refused; the status stays Production, and no log line for the
        // change is written.
        assertEquals("UNAUTHORIZED_ACCESS", assertThrows(DataAccessException.class, () -> settings.updateHelpdeskStatus(44L, "Retired")).getMessage(), "a refused update is no change");
        assertEquals("Production", settings.getHelpdeskStatus(44L));
        log = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("ErrorLog", new Criteria(Column.getColumn("ErrorLog", "SUBERRORMODULE"), "servicedesk instance", 0));
        assertFalse(values(log, "ErrorLog", "MESSAGE").contains("Travel Desk instance 'Status' changed from 'Production' to 'Retired'"));
        // A status name that does not exist is rejected with this exact message.
        assertEquals("Status doesn't exists --> : Closed", assertThrows(Exception.class, () -> settings.updateHelpdeskStatus(44L, "Closed")).getMessage());
    }

    @Test
    void portalCreationsOfSeveralThreadsAtOnce() throws Exception
    {
        AtomicBoolean lost = new AtomicBoolean();
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 8; i++)
        {
            threads.add(new Thread(() -> {
                // Each of the eight threads enables creation mode for portal 45, checks it, then
                // removes it, up to 300000 times. If any thread finds its own mode gone right
                // after enabling it, the shared flag is set and every thread stops early.
                for (int n = 0; n < 300000 && !lost.get(); n++)
                {
                    settings.enableHelpDeskCreationMode(45L);
                    if (!settings.isHelpDeskCreationInProcess())
                    {
                        lost.set(true);
                    }
                    settings.removeHelpDeskCreationMode();
                }
            }, "portal-creator-" + i));
        }
        threads.forEach(Thread::start);
        for (Thread thread : threads)
        {
            // Each join waits at most 20 seconds, so a stalled thread does not hold the test
            // forever.
            thread.join(20000);
        }
        assertFalse(lost.get(), "a thread's creation entry was lost");
    }

    @Test
    void idRangesPerPortal() throws Exception
    {
        assertEquals(Map.of(1000001L, 2000000L), settings.getAllowedRange(41L));
        // 1500000 falls inside 41's block, 2000001 is the first ID of 42's, and a negative ID
        // belongs to no portal.
        assertEquals(41L, settings.getHelpdeskId(1500000L));
        assertEquals(42L, settings.getHelpdeskId(2000001L));
        assertNull(settings.getHelpdeskId(-5L));
        assertEquals(1000001L, settings.getStartSeqenceValue(41L));

        // Setting the batch end to 2000000, the last ID of 41's only block, leaves no room, so the
        // next ID has to come from a new block.
        sql("MERGE INTO SDSeqGenState (SEQNAME, CURRENTBATCHEND, HELPDESKID) KEY (SEQNAME, HELPDESKID) VALUES ('DynamicUserCriteria.ID', 2000000, 41)");
        as(41L, ALICE);
        Long id = (Long) add("DynamicUserCriteria", "FIELDID", 1L, "OPERATOR", "OR").get("ID");
        // The new ID is the first of its block, e.g. 5000001 if blocks are one million wide as in
        // the seed. Portal 41 then has two ranges, the new one ending at ID plus the block size
        // minus one.
        assertEquals(1L, id % MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK, "a used-up block moves to a new one");
        assertEquals(2, settings.getAllowedRange(41L).size());
        assertEquals(41L, settings.getHelpdeskId(id));
        assertEquals(id + MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK - 1, settings.getAllowedRange(41L).get(id));

        // the default portal's block kept out of the table (as in a migration): blocks 2 to 5 and on are taken
        sql("DELETE FROM ESMSequenceConfig WHERE HELPDESKID = 1");
        try
        {
            MDHThreadLocal.clear();
            // The thread is cleared first, so no portal is set for this call. The start returned
            // must lie beyond every block already taken in ESMSequenceConfig.
            Long start = settings.getNewStartSequence(43L, null, null);
            assertEquals(1L, start % MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK);
            assertTrue(start > 5000000L, "a block after the taken ones: " + start);
        }
        finally
        {
            // The block made for 43 is deleted and portal 1's first block is written back, so
            // later tests see the seeded ranges again.
            sql("DELETE FROM ESMSequenceConfig WHERE HELPDESKID = 43 AND START_SEQUENCE > 5000000", "INSERT INTO ESMSequenceConfig (HELPDESKID, START_SEQUENCE, END_SEQUENCE) VALUES (1, 1, 1000000)");
            CacheManager.tablesChanged(TABLES);
        }
    }

    @Test
    void idRangeCheckRaisesALaggingBatchEnd() throws Exception
    {
        sql("MERGE INTO SDSeqGenState (SEQNAME, CURRENTBATCHEND, HELPDESKID) KEY (SEQNAME, HELPDESKID) VALUES ('UserCriteriaSiteValues.ID', 1000001, 41)");
        // The stored batch end 1000001 lies inside 41's range, so the start-up check reports
        // nothing and leaves it unchanged.
        assertFalse(IncorrectUVHValuesChecker.incorrectSeqValuesChanger(true), "at start-up only stored batch ends are checked");
        assertEquals(1000001L, batchEnd("UserCriteriaSiteValues.ID", 41L));
        assertFalse(IncorrectUVHValuesChecker.incorrectSeqValuesChanger(false));
        // The full check raises the batch end to 1000301, one past the seeded site value 1000300
        // of portal 41.
        assertEquals(1000301L, batchEnd("UserCriteriaSiteValues.ID", 41L));

        sql("UPDATE SDSeqGenState SET CURRENTBATCHEND = 2500000 WHERE SEQNAME = 'UserCriteriaSiteValues.ID' AND HELPDESKID = 41");
        // 2500000 lies in portal 42's block, outside 41's ranges, so the check reports a problem.
        assertTrue(IncorrectUVHValuesChecker.incorrectSeqValuesChanger(true), "a batch end outside the portal's ranges is reported");
        sql("DELETE FROM SDSeqGenState WHERE SEQNAME = 'UserCriteriaSiteValues.ID' AND HELPDESKID = 41");
    }

    @Test
    void portalAliasURLAndLogo() throws Exception
    {
        Path rulesFile = Path.of("../src/main/webapp/WEB-INF/urlrewrite.xml");
        // saveInstanceAliasURL rewrites this file, so its bytes are kept and written back in
        // finally whatever the outcome.
        byte[] original = Files.readAllBytes(rulesFile);
        try
        {
            SDPAPIException clash = assertThrows(SDPAPIException.class, () -> settings.saveInstanceAliasURL(EntityOperation.ADD, new JSONObject().put("id", 41).put("alias_url", "adsAuthenticator")));
            // The alias adsAuthenticator is refused with error code 4004.
            assertEquals(4004, clash.getErrorCode());
            settings.saveInstanceAliasURL(EntityOperation.ADD, new JSONObject().put("id", 41).put("alias_url", "facilities"));
            String rules = Files.readString(rulesFile);
            // In the XML the & of the target URL is written as &amp;, while the served Location
            // header below carries a plain &.
            assertTrue(rules.contains("<from>^/portal/facilities$</from>") && rules.contains("<to type=\"redirect\">/HomePage.do?isFirstLogin=true&amp;PORTALID=41</to>"), rules);
            // The first two elements of the array returned by request are the status and the
            // redirect target.
            assertEquals(Arrays.asList("302", "/HomePage.do?isFirstLogin=true&PORTALID=41"), Arrays.asList(ProductServer.request("GET", "/portal/facilities")).subList(0, 2));
            settings.saveInstanceAliasURL(EntityOperation.UPDATE, new JSONObject().put("id", 41).put("alias_url", "fm"));
            // Renaming the alias removes the old rule, so the old path now gives 404.
            assertEquals("404", ProductServer.request("GET", "/portal/facilities")[0]);
            assertEquals("302", ProductServer.request("GET", "/portal/fm")[0]);
            settings.saveInstanceAliasURL(EntityOperation.UPDATE, new JSONObject().put("id", 41).put("alias_url", JSONObject.NULL));
            assertFalse(Files.readString(rulesFile).contains("PORTALID=41"));
            assertEquals("404", ProductServer.request("GET", "/portal/fm")[0]);
        }
        finally
        {
            Files.write(rulesFile, original);
        }

        settings.addInstanceLogoConfigEntry("facility");
        // The logo entry is made for portal 1; CLEANUP finds its rows again through the media of
        // seeded file 900500.
        Object mediaId = SDRows.first("HelpDeskLogo", new Criteria(Column.getColumn("HelpDeskLogo", "HELPDESKID"), 1L, 0)).get("MEDIAID");
        as(1L, ALICE);
        // With a portal on the thread the thumb path carries only res=50x50. Without one, the
        // medium path also carries a key parameter.
        assertEquals("/api/v3/portals/1/images/" + mediaId + "?res=50x50", settings.getPortalLogoPath("thumb", 1L));
        MDHThreadLocal.clear();
        assertTrue(settings.getPortalLogoPath("medium", 1L).matches("/api/v3/portals/1/images/" + mediaId + "\\?key=\\w+&res=120x120"));
        // Portal 41 has no logo, and with a null size the path is an empty string.
        assertEquals("", settings.getPortalLogoPath(null, 41L));
    }

    private static void as(Long helpdeskId, Long userId)
    {
        // Clearing first drops flags such as setRequestFromWeb left by an earlier step, so only
        // the portal and user given here remain.
        MDHThreadLocal.clear();
        MDHThreadLocal.setHelpdeskId(helpdeskId);
        MDHThreadLocal.setUserId(userId);
    }

    private static List<Object> values(DataObject dObj, String table, String column) throws Exception
    {
        List<Object> values = new ArrayList<>();
        for (Iterator<Row> it = dObj.getRows(table); it.hasNext();)
        {
            Object value = it.next().get(column);
            // Duplicates are dropped in first-seen order, so two portal 41 rows yield [41], and
            // lists compare by distinct values.
            if (!values.contains(value))
            {
                values.add(value);
            }
        }
        return values;
    }

    private static Long batchEnd(String seqName, Long helpdeskId) throws Exception
    {
        // The row is read through SDRows, so the batch end of any portal can be seen whatever
        // portal is on the thread.
        return SDRows.first("SDSeqGenState", new Criteria(Column.getColumn("SDSeqGenState", "SEQNAME"), seqName, 0).and(Column.getColumn("SDSeqGenState", "HELPDESKID"), helpdeskId, 0)).getLong("CURRENTBATCHEND");
    }

    /** The portal that the request filter puts on the thread for the request. */
    private static Long portalOf(HttpServletRequest request, List<Cookie> cookies) throws Exception
    {
        // An array holds the result, since the lambda cannot assign a local variable.
        Long[] portal = new Long[1];
        FilterChain chain = (req, res) -> portal[0] = MDHThreadLocal.getHelpdesk();
        // Only addCookie calls are recorded, and only when a list is given; every other response
        // method returns a default value.
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(PortalJobsTest.class.getClassLoader(), new Class<?>[] {HttpServletResponse.class}, (proxy, method, args) -> {
            if (method.getName().equals("addCookie") && cookies != null)
            {
                cookies.add((Cookie) args[0]);
            }
            return none(method);
        });
        new MDHRequestFilter().doFilter(request, response, chain);
        // The filter must clear the portal from the thread once the chain returns.
        assertNull(MDHThreadLocal.getHelpdesk(), "cleared when the request ends");
        return portal[0];
    }

    private static HttpServletRequest request(Map<String, String> parameters, Map<String, String> headers, Cookie cookie, Long loggedUserId)
    {
        Map<String, Object> attributes = new HashMap<>();
        if (loggedUserId != null)
        {
            attributes.put("LoggedUserId", loggedUserId);
        }
        // The session is backed by the attributes map, so the filter can read LoggedUserId and
        // store its own attributes there.
        HttpSession session = (HttpSession) Proxy.newProxyInstance(PortalJobsTest.class.getClassLoader(), new Class<?>[] {HttpSession.class}, (proxy, method, args) -> {
            switch (method.getName())
            {
                case "getAttribute": return attributes.get(args[0]);
                case "removeAttribute": return attributes.remove(args[0]);
                case "setAttribute": return attributes.put((String) args[0], args[1]);
                default: return none(method);
            }
        });
        return (HttpServletRequest) Proxy.newProxyInstance(PortalJobsTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
            switch (method.getName())
            {
                case "getParameter": return parameters.get(args[0]);
                case "getHeader": return headers.get(args[0]);
                // With no cookie the request returns null rather than an empty array, as servlet
                // requests do.
                case "getCookies": return cookie == null ? null : new Cookie[] {cookie};
                case "getSession": return session;
                default: return none(method);
            }
        });
    }

    private static Object none(java.lang.reflect.Method method)
    {
        // Proxy methods with a primitive return type cannot return null; this covers boolean and
        // int and returns null for every other type.
        return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
    }

    private static void sql(String... statements) throws Exception
    {
        for (String statement : statements)
        {
            // Each statement is run on its own, in the order given, which the CLEANUP order relies
            // on.
            Browser.sql(statement);
        }
    }

    /** Reads rows of every portal, past the interceptor. */
    private static class SDRows
    {
        static Row first(String table, Criteria criteria) throws Exception
        {
            DataObject dObj = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(table, criteria);
            // When no row matches, the DataObject holds no such table, and null is returned
            // instead of calling getFirstRow.
            return dObj.containsTable(table) ? dObj.getFirstRow(table) : null;
        }
    }
}
