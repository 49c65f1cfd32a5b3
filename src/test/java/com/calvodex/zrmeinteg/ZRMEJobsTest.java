/*
 * Runs the reporting integration's jobs for portal 12 against a local ReportServer and a GreenMail
 * server. A one-time setup creates the portal, its sequence range and four users, three of them in
 * portal 12 and one in portal 1, then switches on the multi-portal setup by reflection. Before
 * each test the portal's files are recopied, and a fresh workspace name is written into the config
 * and the queries file. After each test, pending upload rows are cleared. The tests drive
 * TableModeler, DataSyncer and the framework handler, then compare the database, the server's
 * workspace JSON and the mail received. Helpers at the end read that JSON, run raw SQL and add
 * rows.
 */
package com.calvodex.zrmeinteg;

import static com.calvodex.servicedesk.Browser.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ConnectionManager;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.zoho.client.report.ReportServer;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.ProductServer;
import com.calvodex.servicedesk.SchedTestData;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.TableModeler;
import com.calvodex.zrmeinteg.sync.DataSyncer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.icegreen.greenmail.util.GreenMail;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The reporting integration's jobs, run for portal 12 against the reporting server stand-in: the
 * portal's files are copied from the shipped ones of portal 1 (zreports/1) for each test.
 */
public class ZRMEJobsTest
{
    static final Long PORTAL = 12L;
    /**
     * The template's users map both tokens to this name, so workspaces are read back as this user.
     */
    static final String ADMIN = "admin@desk.example";
    /**
     * Owner of the template workspace that copies are made from.
     */
    static final String TEMPLATE_OWNER = "template-users@reports.example";

    /**
     * Persistence used for every row the test writes or deletes directly.
     */
    static Persistence DB;
    static GreenMail mail;
    static ReportServer server;
    static File home;
    static File portalDir;
    /**
     * Parallel to portalUsers: index i holds the AaaUser ID and the PortalUsers ID of the same
     * person, in the order Ann, Bob, Cid, Dee.
     */
    static List<Long> users = new ArrayList<>();
    static List<Long> portalUsers = new ArrayList<>();
    /**
     * Name of the workspace the current test works in, set anew before each test.
     */
    static String workspace;
    /**
     * Counter that makes each test's workspace name unique on the shared report server.
     */
    static int workspaceCount;

    @BeforeAll
    public static void start() throws Exception
    {
        // Called for its side effect before any setup; the returned port is not used here.
        ProductServer.port();
        DB = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION;
        // Root of the integration's files; the shipped portal-1 folder and the upload tool's
        // settings live beneath it.
        home = new File(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir());
        portalDir = new File(home, "zreports/" + PORTAL);
        add("HelpDeskDetails", "ID", PORTAL, "NAME", "Facilities", "DISPLAYNAME", "Facilities desk", "DESCRIPTION", "<p>Rooms &amp; desks<br>and more</p>", "TYPEID", 2L, "STATUSID", 3L);
        add("ESMSequenceConfig", "HELPDESKID", PORTAL, "START_SEQUENCE", 11000001L, "END_SEQUENCE", 12000000L);
        // Cid goes to portal 1, so every portal-12 query below is expected to leave him out.
        for (Object[] user : new Object[][] {{"Ann", PORTAL}, {"Bob", PORTAL}, {"Cid", 1L}, {"Dee", PORTAL}})
        {
            // add returns the stored row, from which the generated USER_ID is read.
            Long id = (Long) add("AaaUser", "FIRST_NAME", user[0]).get("USER_ID");
            add("SDUser", "USERID", id, "STATUS", "ACTIVE");
            // The generated PortalUsers ID is kept for the pending-record rows that later tests
            // add.
            portalUsers.add((Long) add("PortalUsers", "USERID", id, "HELPDESKID", user[1], "STATUS", "ACTIVE").get("ID"));
            users.add(id);
        }
        // Port 0 is passed and the actual port is read back with getPort() wherever a URL is
        // built.
        server = new ReportServer(0, template());
        mail = SchedTestData.mailServer();
        // Switches the multi-portal setup on so the sync SQL is scoped to the current portal.
        mdhSetup(true);
    }

    @AfterAll
    public static void stop() throws Exception
    {
        // Switches the multi-portal setup off again before the data it relied on is removed.
        mdhSetup(false);
        MDHThreadLocal.clear();
        server.stop();
        mail.stop();
        sql("DELETE FROM OutgoingMailServer");
        // Per user, rows are deleted child first: PortalUsers, then SDUser, then AaaUser.
        for (Long user : users)
        {
            DB.delete(new Criteria(Column.getColumn("PortalUsers", "USERID"), user, 0));
            DB.delete(new Criteria(Column.getColumn("SDUser", "USERID"), user, 0));
            DB.delete(new Criteria(Column.getColumn("AaaUser", "USER_ID"), user, 0));
        }
        // Removes the sequence rows of portal 12, including SDSeqGenState rows that the setup did
        // not add itself.
        for (String table : new String[] {"SDSeqGenState", "ESMSequenceConfig"})
        {
            DB.delete(new Criteria(Column.getColumn(table, "HELPDESKID"), PORTAL, 0));
        }
        DB.delete(new Criteria(Column.getColumn("HelpDeskDetails", "ID"), PORTAL, 0));
        FileUtils.deleteDirectory(portalDir);
    }

    /** A new copy of the shipped files and a new workspace name for each test. */
    @BeforeEach
    public void portalFiles() throws Exception
    {
        // Config values and portal files resolve through the current helpdesk, so this must
        // precede the config writes below.
        MDHThreadLocal.setHelpdeskId(PORTAL);
        FileUtils.deleteDirectory(portalDir);
        // A fresh copy of portal 1's shipped files undoes whatever the previous test changed;
        // false leaves the copies' file dates unset.
        FileUtils.copyDirectory(new File(home, "zreports/1"), portalDir, false);
        // For example, the first test gets "Analytics 1" and the next "Analytics 2", so no test
        // runs on a workspace that an earlier one created.
        workspace = "Analytics " + (++workspaceCount);
        ConfigurationInterface config = ConfigurationInterface.getInstance();
        // Points both the reporting URL and the accounts URL at the local report server.
        config.setConfigValue("URL", "http://127.0.0.1:" + server.getPort());
        config.setConfigValue("ACCOUNTSURL", "http://127.0.0.1:" + server.getPort());
        config.setConfigValue("ZRDatabaseName", workspace);
        config.setConfigValue("ReAttempt_Minutes", "0");
        // The shipped queries file names the default workspace; rewriting it to this test's name
        // keeps the upload and the workspace in step.
        String queries = new String(Files.readAllBytes(queriesFile().toPath()), StandardCharsets.UTF_8);
        Files.write(queriesFile().toPath(), queries.replace("Service Desk Analytics", workspace).getBytes(StandardCharsets.UTF_8));
    }

    @AfterEach
    public void clearPending() throws Exception
    {
        // Pending rows of modules 1 and 2 are removed so rows added by one test never reach
        // another test's upload.
        DB.delete(new Criteria(Column.getColumn("PendingUploadRecords", "MODULEID"), new Long[] {1L, 2L}, 8));
    }

    @Test
    public void syncQueriesRunOnTheDatabaseForTheCurrentPortalOnly() throws Exception
    {
        TableModeler modeler = TableModeler.getInstance();
        // The full sync query for Portal Users, ordered by its first column, must return Ann, Bob
        // and Dee but not Cid of portal 1.
        String full = modeler.getSyncQuery("Portal Users", 0, true);
        assertEquals(List.of("Ann", "Bob", "Dee"), column(full + " ORDER BY 1", "User Name"));

        // Pending keys are added for Bob and for Cid; only Bob is in portal 12.
        addPending(2L, portalUsers.get(1));
        addPending(2L, portalUsers.get(2));
        // The regular query takes pending keys as a subquery; Cid's key is pending too, yet the
        // portal scope still drops him.
        String regular = modeler.getRegularSyncQuery("Portal Users", pendingQuery(2L));
        assertEquals(List.of("Bob"), column(regular, "User Name"));
        assertEquals(List.of("Facilities"), column(modeler.getSyncQuery("Portals", 0, true), "Portal Name"));
        // An unknown module gives null instead of a query.
        assertNull(modeler.getSyncQuery("No such module", 0, true));
    }

    @Test
    public void modelingMergesAChangeFileAndKeepsTheWorkspaceInStep() throws Exception
    {
        TableModeler modeler = TableModeler.getInstance();
        // The workspace must exist on the server before modeling can add or change its tables.
        modeler.copyDatabase(ConfigurationInterface.getInstance().getConfiguredValues());
        File change = new File(portalDir, "newmodules/change.xml");
        // The change file adds a Portal Owners module, deletes the Portal User Status column and
        // gives the NAME column of Portals a new alias.
        FileUtils.writeStringToFile(change, "<modules>"
                + "<module name=\"Portal Owners\"><table name=\"HelpDeskOwners\" pkColumn=\"Owner Entry ID\" regularSyncCriteria=\"HelpDeskOwners.ID in\" timeBound=\"false\">"
                + "<column name=\"ID\" alias=\"Owner Entry ID\"/><column name=\"HELPDESKID\" alias=\"Portal ID\"/><column name=\"OWNEDBY\" alias=\"Owner ID\"/></table></module>"
                + "<module name=\"Portal Users\"><table name=\"PortalUsers\" pkColumn=\"Portal User ID\"><column name=\"STATUS\" alias=\"Portal User Status\" operation=\"delete\"/></table></module>"
                + "<module name=\"Portals\"><table name=\"HelpDeskDetails\" pkColumn=\"Portal ID\"><column name=\"NAME\" alias=\"Name of Portal\"/></table></module>"
                + "</modules>", StandardCharsets.UTF_8);
        try
        {
            // The change is merged into the working modules file first; modeling then applies the
            // result to the workspace.
            modeler.writeNewXMLIntoWorkingXML(change.getPath());
            modeler.startModeling(false);

            JSONObject ws = server.getWorkspace(ADMIN, workspace);
            List<String> owners = columns(ws, "Portal Owners");
            owners.sort(null);
            assertEquals("[Owner Entry ID, Owner ID, Portal ID]", owners.toString());
            // Only the Portal ID column of the new table looks up Portals.Portal ID; every other
            // column has no lookup.
            JSONArray ownerColumns = table(ws, "Portal Owners").getJSONArray("columns");
            for (int i = 0; i < ownerColumns.length(); i++)
            {
                assertEquals(ownerColumns.getJSONObject(i).getString("name").equals("Portal ID") ? "Portals.Portal ID" : null, ownerColumns.getJSONObject(i).optString("lookup", null));
            }
            assertTrue(columns(ws, "Portals").contains("Name of Portal"));
            // Re-aliasing NAME renames the column, so the old alias is gone rather than
            // duplicated.
            assertFalse(columns(ws, "Portals").contains("Portal Name"));
            assertFalse(columns(ws, "Portal Users").contains("Portal User Status"));
            // The template's view survives modeling as the first view.
            assertEquals("Users per portal", ws.getJSONArray("views").getJSONObject(0).getString("name"));
            assertTrue(FileUtils.readFileToString(queriesFile(), StandardCharsets.UTF_8).contains("tablename=\"Portal Owners\""));
            // After modeling, the working modules file and its reference copy must be identical.
            assertEquals(FileUtils.readFileToString(new File(portalDir, "sync/conf/ZRMEModules.xml"), StandardCharsets.UTF_8),
                    FileUtils.readFileToString(new File(portalDir, "reference/ZRMEModulesCopy.xml"), StandardCharsets.UTF_8));
        }
        finally
        {
            // Removes the notification-module row named after the new module, whether or not the
            // checks above passed.
            DB.delete(new Criteria(Column.getColumn("DONotificationModule", "NAME"), "Portal Owners", 0));
        }
    }

    @Test
    public void aNewModuleThatIsNoTemplateTableGetsItsOwnTable() throws Exception
    {
        TableModeler modeler = TableModeler.getInstance();
        modeler.copyDatabase(ConfigurationInterface.getInstance().getConfiguredValues());
        File modules = new File(portalDir, "sync/conf/ZRMEModules.xml");
        // Appends a module straight to the working file, with isTemplateTable false, instead of
        // merging it through a change file.
        FileUtils.writeStringToFile(modules, FileUtils.readFileToString(modules, StandardCharsets.UTF_8).replace("</modules>", "<module name=\"Portal Owners\">"
                + "<table name=\"HelpDeskOwners\" pkColumn=\"Owner Entry ID\" timeBound=\"false\" isTemplateTable=\"false\"><column name=\"ID\" alias=\"Owner Entry ID\"/><column name=\"OWNEDBY\" alias=\"Owner ID\"/></table></module></modules>"), StandardCharsets.UTF_8);
        try
        {
            modeler.startModeling(false);
            assertNotNull(table(server.getWorkspace(ADMIN, workspace), "Portal Owners"));
            // The new table has exactly the two declared columns, in declaration order.
            assertEquals("[Owner Entry ID, Owner ID]", columns(server.getWorkspace(ADMIN, workspace), "Portal Owners").toString());
        }
        finally
        {
            DB.delete(new Criteria(Column.getColumn("DONotificationModule", "NAME"), "Portal Owners", 0));
        }
    }

    @Test
    public void aChangeFileSetsTheAttributesOfItsOwnModulesTable() throws Exception
    {
        File modules = new File(portalDir, "sync/conf/ZRMEModules.xml");
        // Adds a second module, Portal List, on the same table that Portals uses.
        FileUtils.writeStringToFile(modules, FileUtils.readFileToString(modules, StandardCharsets.UTF_8).replace("</modules>",
                "<module name=\"Portal List\"><table name=\"HelpDeskDetails\" pkColumn=\"Portal ID\"><column name=\"ID\" alias=\"Portal ID\"/></table></module></modules>"), StandardCharsets.UTF_8);
        File change = new File(portalDir, "newmodules/change.xml");
        FileUtils.writeStringToFile(change, "<modules><module name=\"Portal List\"><table name=\"HelpDeskDetails\" pkColumn=\"Portal ID\" description=\"Every portal\"/></module></modules>", StandardCharsets.UTF_8);
        // Merging the change file updates the module manager's definitions, which the checks below
        // read.
        TableModeler.getInstance().writeNewXMLIntoWorkingXML(change.getPath());
        com.calvodex.framework.sqlbuilder.AQBManager aqb = com.calvodex.framework.sqlbuilder.AQBManager.getInstance();
        // The description lands only on Portal List, while Portals keeps the description from the
        // shipped files.
        assertEquals("Every portal", aqb.getModuleDetails("Portal List").tableDetails.get("HelpDeskDetails").otherDetails.get("description"));
        assertEquals("The service desk portals", aqb.getModuleDetails("Portals").tableDetails.get("HelpDeskDetails").otherDetails.get("description"));
    }

    @Test
    public void workspacesAreMadeFromTheTemplateWithTheirFolders() throws Exception
    {
        TableModeler modeler = TableModeler.getInstance();
        HashMap config = ConfigurationInterface.getInstance().getConfiguredValues();
        // copyDatabase returns the new workspace's ID as a string, which must equal the ID the
        // server assigned.
        String copied = modeler.copyDatabase(config);
        JSONObject copy = server.getWorkspace(ADMIN, workspace);
        assertEquals(copied, String.valueOf(copy.getLong("id")));
        assertEquals("[Portals, Portal Users, Asset Summary, Software List]", names(copy.getJSONArray("tables")).toString());
        assertEquals("[Users per portal, Assets by type]", names(copy.getJSONArray("views")).toString());
        // A plain copy keeps the template's rows, here the one Asset Summary row.
        assertEquals(1, table(copy, "Asset Summary").getJSONArray("rows").length());

        // The second workspace gets a derived name, written both into the map passed on and into
        // the stored config.
        String blank = workspace + " (assets)";
        config.put("ZRDatabaseName", blank);
        ConfigurationInterface.getInstance().setConfigValue("ZRDatabaseName", blank);
        // The modules file named 14010.xml lists Asset Summary, Software List (marked
        // nonAppTables) and Portals.
        FileUtils.writeStringToFile(new File(portalDir, "newmodules/14010.xml"), "<modules>"
                + "<module name=\"Asset Summary\"><table name=\"HelpDeskDetails\" pkColumn=\"Asset ID\"/></module>"
                + "<module name=\"Software List\"><table name=\"HelpDeskDetails\" pkColumn=\"Software ID\" nonAppTables=\"true\"/></module>"
                + "<module name=\"Portals\"><table name=\"HelpDeskDetails\" pkColumn=\"Portal ID\"/></module></modules>", StandardCharsets.UTF_8);
        String id = modeler.createBlankDatabaseAndCopyOnlyAllowedModules(config);
        JSONObject assets = server.getWorkspace(ADMIN, blank);
        assertEquals(id, String.valueOf(assets.getLong("id")));
        // Portals is listed too, yet the new workspace gets only the two asset tables.
        assertEquals("[Asset Summary, Software List]", names(assets.getJSONArray("tables")).toString());
        // Asset Summary is copied without rows, while Software List, marked nonAppTables, keeps
        // both template rows.
        assertEquals(0, table(assets, "Asset Summary").getJSONArray("rows").length());
        assertEquals(2, table(assets, "Software List").getJSONArray("rows").length());
        // Only the view over a copied table comes along.
        assertEquals("[Assets by type]", names(assets.getJSONArray("views")).toString());
        // The copy's folders are replaced by a single folder, which also becomes the default
        // folder.
        assertEquals("[AssetExplorer Data]", assets.getJSONArray("folders").toString().replace("\"", ""));
        assertEquals("AssetExplorer Data", assets.getString("defaultFolder"));
    }

    @Test
    public void aTemplateThatLacksANewModuleIsReportedAndStopsTheCopy() throws Exception
    {
        TableModeler modeler = TableModeler.getInstance();
        modeler.copyDatabase(ConfigurationInterface.getInstance().getConfiguredValues());
        // The mail count is taken first, so exactly one new message can be checked.
        int mails = mail.getReceivedMessages().length;
        // Contracts is not in the template, so copying it fails with error code 6007.
        IntegrationException e = assertThrows(IntegrationException.class, () -> modeler.copyTableWithViews(List.of("Contracts"), "14010", false));
        assertEquals(6007, e.getErrorCode());
        assertFalse(columnsOf(workspace).containsKey("Contracts"));
        // The failure also sends one mail with the subject checked below.
        assertEquals(mails + 1, mail.getReceivedMessages().length);
        assertEquals("New modules can not be added to the reporting workspace", mail.getReceivedMessages()[mails].getSubject());
    }

    @Test
    public void uploadSendsEveryRowInBatchesThenOnlyThePendingOnes() throws Exception
    {
        File params = new File(home, "zreports/uploadtool/conf/common_params.conf");
        String shipped = new String(Files.readAllBytes(params.toPath()), StandardCharsets.UTF_8);
        try
        {
            // A push limit of 1 sends each row in its own batch; a zero sleep keeps the many API
            // calls from pausing.
            Files.write(params.toPath(), shipped.replace("CSV_PUSH_LIMIT=1000", "CSV_PUSH_LIMIT=1").replace("SLEEP_TIME_PER_API=1", "SLEEP_TIME_PER_API=0").getBytes(StandardCharsets.UTF_8));
            TableModeler.getInstance().copyDatabase(ConfigurationInterface.getInstance().getConfiguredValues());
            // The first sync is an initial sync of every row; afterwards the initial-sync flag,
            // the status and both per-portal schedules are set.
            DataSyncer.getInstance().syncData();
            assertEquals(List.of("Ann", "Bob", "Dee"), remote("Portal Users", "User Name"));
            assertEquals(List.of("Facilities"), remote("Portals", "Portal Name"));
            assertEquals("true", ConfigurationInterface.getConfigDetails("InitialSyncStatus"));
            assertEquals("Success", ConfigurationInterface.getConfigDetails("SyncStatus"));
            assertTrue(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().isScheduleEnabled("ZRScheduleDataUploader_" + PORTAL));
            assertTrue(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().isScheduleEnabled("ZRCleanUpSchedule_" + PORTAL));

            // Appends "by" to the names of Ann, Bob and Dee, so Bob becomes "Bobby".
            sql("UPDATE AaaUser SET FIRST_NAME = FIRST_NAME || 'by' WHERE USER_ID IN (" + users.get(0) + ", " + users.get(1) + ", " + users.get(3) + ")");
            // Only Dee and Bob are pending, so the next sync should resend those two rows and
            // leave Ann's remote name unchanged.
            addPending(2L, portalUsers.get(3));
            addPending(2L, portalUsers.get(1));
            DataSyncer.getInstance().syncData();
            assertEquals(List.of("Ann", "Bobby", "Deeby"), remote("Portal Users", "User Name"));
            // A successful upload empties PendingUploadRecords.
            assertEquals(List.of("0"), column("SELECT COUNT(*) AS N FROM PendingUploadRecords", "N"));
            // After the initial sync, the second query, Portal Users, is switched to UPDATEADD.
            assertEquals("UPDATEADD", ((org.w3c.dom.Element) com.calvodex.zrmeinteg.common.IntegCommonUtil.getInstance().getAsXMLDoc(queriesFile().getPath()).getElementsByTagName("Query").item(1)).getAttribute("importtype"));

            // A full-sync table ahead of it leaves the next table updating its rows in batches.
            org.w3c.dom.Document doc = com.calvodex.zrmeinteg.common.IntegCommonUtil.getInstance().getAsXMLDoc(queriesFile().getPath());
            // The first query, Portals, is turned into a full truncate-and-add sync ahead of the
            // Portal Users query.
            org.w3c.dom.Element portals = (org.w3c.dom.Element) doc.getElementsByTagName("Query").item(0);
            portals.setAttribute("importtype", "TRUNCATEADD");
            portals.setTextContent(TableModeler.getInstance().getSyncQuery("Portals", 0, true));
            com.calvodex.zrmeinteg.common.IntegCommonUtil.getInstance().WriteIntoXMLFile(doc, queriesFile().getPath());
            sql("UPDATE AaaUser SET FIRST_NAME = 'Annby' WHERE USER_ID = " + users.get(0));
            addPending(2L, portalUsers.get(0));
            addPending(2L, portalUsers.get(1));
            // Runs the upload step alone, without the syncer's other work.
            com.calvodex.zrmeinteg.sync.ZRMEUploadData.getInstance().uploadDataToAdvancedAnalytics();
            // Portal Users still takes only its pending rows, while Portals is refilled whole and
            // keeps its one row.
            assertEquals(List.of("Annby", "Bobby", "Deeby"), remote("Portal Users", "User Name"));
            assertEquals(List.of("Facilities"), remote("Portals", "Portal Name"));
        }
        finally
        {
            // Restores the shipped upload settings, then strips "by" from the three changed names,
            // for example Annby back to Ann.
            Files.write(params.toPath(), shipped.getBytes(StandardCharsets.UTF_8));
            sql("UPDATE AaaUser SET FIRST_NAME = REPLACE(FIRST_NAME, 'by', '') WHERE USER_ID IN (" + users.get(0) + ", " + users.get(1) + ", " + users.get(3) + ")");
        }
    }

    @Test
    public void aFailedUploadIsRecordedAndStopsTheSchedule() throws Exception
    {
        // A second server allows only 2 rows, fewer than the 3 portal-12 users, so the first
        // upload fails.
        ReportServer small = new ReportServer(0, template().put("rowLimit", 2));
        HashMap config = ConfigurationInterface.getInstance().getConfiguredValues();
        // Re-points the shared report client at the small server; the finally block points it back
        // at the configured URL.
        com.calvodex.zrmeinteg.common.ReportClientWrapper.getInstance().initializeReportClient((String) config.get("ATKey"), "http://127.0.0.1:" + small.getPort(), null, false);
        try
        {
            TableModeler.getInstance().copyDatabase(config);
            int mails = mail.getReceivedMessages().length;
            DataSyncer.getInstance().syncData();
            assertEquals("Failed", ConfigurationInterface.getConfigDetails("SyncStatus"));
            // The failure is recorded with status Failed and error code 6001, and the initial-sync
            // flag stays unset.
            assertEquals("6001", ConfigurationInterface.getConfigDetails("errorcode"));
            assertNull(ConfigurationInterface.getConfigDetails("InitialSyncStatus"));
            // The failed upload also disables the per-portal upload schedule and sends a mail that
            // mentions the row limit.
            assertFalse(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().isScheduleEnabled("ZRScheduleDataUploader_" + PORTAL));
            assertTrue(mail.getReceivedMessages()[mails].getSubject().contains("row limit"));
        }
        finally
        {
            small.stop();
            com.calvodex.zrmeinteg.common.ReportClientWrapper.getInstance().initializeReportClient((String) config.get("ATKey"), (String) config.get("URL"), null, false);
        }
    }

    @Test
    public void aQueryThatFailsWhileReadingFailsTheUpload() throws Exception
    {
        File modules = new File(portalDir, "sync/conf/ZRMEModules.xml");
        // Casting the textual user status to an integer makes the sync query fail while rows are
        // read from the database.
        FileUtils.writeStringToFile(modules, FileUtils.readFileToString(modules, StandardCharsets.UTF_8)
                .replace("alias=\"User Status\"", "alias=\"User Status\" formulaColumn=\"CAST(SDUser.STATUS AS INT)\""), StandardCharsets.UTF_8);
        TableModeler.getInstance().copyDatabase(ConfigurationInterface.getInstance().getConfiguredValues());
        // The SQL error propagates out of syncData, no rows reach the server and neither sync
        // status is written.
        assertThrows(java.sql.SQLException.class, () -> DataSyncer.getInstance().syncData());
        assertEquals(List.of(), remote("Portal Users", "User Name"));
        assertNull(ConfigurationInterface.getConfigDetails("SyncStatus"));
        assertNull(ConfigurationInterface.getConfigDetails("InitialSyncStatus"));
    }

    @Test
    public void theScheduledTaskUploadsThroughTheBindingToTheSchedulerAndTheData() throws Exception
    {
        ZRMEFrameWorkHandler handler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        String schedule = "ZRScheduleDataUploader_" + PORTAL;
        // Resuming the template task enables the per-portal schedule, whose name ends in the
        // portal ID.
        handler.resumeTask("ZRScheduleDataUploaderTemplate", null, null, null);
        assertTrue(handler.isScheduleEnabled(schedule));
        // A next run time must be found both with no current user and with one.
        MDHThreadLocal.setUserId(null);
        assertNotNull(handler.getNextScheduleTime(schedule));
        MDHThreadLocal.setUserId(users.get(0));
        assertNotNull(handler.getNextScheduleTime(schedule));
        TableModeler.getInstance().copyDatabase(ConfigurationInterface.getInstance().getConfiguredValues());
        // Moves the task's schedule time into the past so the scheduler treats it as due.
        sql("UPDATE Task_Input SET SCHEDULE_TIME = TIMESTAMP '2000-01-01 00:00:00' WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = '" + schedule + "')");
        long before = System.currentTimeMillis();
        // get() on each future waits for the run and rethrows any failure inside it.
        for (java.util.concurrent.Future<?> run : com.adventnet.taskengine.Scheduler.getInstance().runDueTasks())
        {
            run.get();
        }
        assertEquals(List.of("Ann", "Bob", "Dee"), remote("Portal Users", "User Name"));
        // The recorded last run may be up to one second before the start mark.
        assertTrue(handler.getLastExecutionTimeOfTask(schedule) >= before - 1000);
        DataObject task = handler.getDataObject(taskQuery(schedule));
        // The portal is recovered from the task's own Schedule and Task_Input rows.
        assertEquals(PORTAL, handler.getHelpDeskIDForTask(task));
        handler.suspendTask("ZRScheduleDataUploaderTemplate");
        assertFalse(handler.isScheduleEnabled(schedule));

        int mails = mail.getReceivedMessages().length;
        // Only the call with true sends mail, so exactly one new message arrives, yet both
        // messages are logged in ErrorLog in call order.
        handler.sendMailNotification(ADMIN, "Sync stopped", "The sync has stopped.", false);
        handler.sendMailNotification(ADMIN, "Sync resumed", "The sync has resumed.", true);
        assertEquals(mails + 1, mail.getReceivedMessages().length);
        assertEquals("Sync resumed", mail.getReceivedMessages()[mails].getSubject());
        assertEquals(List.of("Sync stopped", "Sync resumed"), column("SELECT MESSAGE FROM ErrorLog WHERE MESSAGE LIKE 'Sync %' ORDER BY OCCURREDTIME, ERRORLOGID", "MESSAGE"));
    }

    @Test
    public void cloudDeploymentTakesItsTokenFromTheOAuthCredentialAndUsesTheFolderApi() throws Exception
    {
        ZRMEFrameWorkHandler handler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        File params = new File(home, "zreports/uploadtool/conf/common_params.conf");
        String shipped = FileUtils.readFileToString(params, StandardCharsets.UTF_8);
        ZRConfigurationDefForm form = new ZRConfigurationDefForm();
        form.setClientID("desk-client");
        form.setClientSecret("desk-secret");
        form.setAccountsURL("http://127.0.0.1:" + server.getPort());
        form.setZROP(true);
        Object credential = null;
        try
        {
            // An extra scope line is appended to the upload tool's settings, and the stored
            // credential is expected to take its scope from there.
            FileUtils.writeStringToFile(params, shipped + "APLUS_OAUTH_SCOPE=ZROP.data.all\n", StandardCharsets.UTF_8);
            // Stores client, refresh token and scope as an OAuth credential; the returned ID is
            // what the finally block deletes.
            credential = handler.updateZROauthCredentials(form, new OauthTokens("at-1", "desk-refresh"), null, false);
            JSONObject stored = handler.getZROauthCredentials(credential, true);
            assertEquals("desk-refresh", stored.getString("refreshtoken"));
            assertEquals("ZROP.data.all", stored.getString("scope"));

            ConfigurationInterface config = ConfigurationInterface.getInstance();
            // With ZROP off, the config points at the stored credential instead.
            config.setConfigValue("ZROP", "false");
            config.setConfigValue("CredentialID", String.valueOf(credential));
            HashMap values = config.getConfiguredValues();
            // Re-initializes the shared report client with client ID, secret and refresh token
            // rather than a plain access key.
            com.calvodex.zrmeinteg.common.ReportClientWrapper.getInstance().initializeReportClient("desk-client", "desk-secret", "desk-refresh", (String) values.get("URL"), (String) values.get("ACCOUNTSURL"), false);
            String id = TableModeler.getInstance().copyDatabase(values);
            // The folder changes replace the copy's folders with a single default folder.
            TableModeler.getInstance().doFolderRelatedChanges(id, values);
            JSONObject ws = server.getWorkspace(ADMIN, workspace);
            assertEquals("[AssetExplorer Data]", ws.getJSONArray("folders").toString().replace("\"", ""));
            assertEquals("AssetExplorer Data", ws.getString("defaultFolder"));
        }
        finally
        {
            // Restores the shipped settings, deletes the credential and returns the client to the
            // access-key form.
            FileUtils.writeStringToFile(params, shipped, StandardCharsets.UTF_8);
            handler.deleteOauthCredentials(credential);
            HashMap values = ConfigurationInterface.getInstance().getConfiguredValues();
            com.calvodex.zrmeinteg.common.ReportClientWrapper.getInstance().initializeReportClient((String) values.get("ATKey"), (String) values.get("URL"), null, false);
        }
        // Deleting the credential leaves the OauthToken table empty.
        assertEquals(List.of("0"), column("SELECT COUNT(*) AS N FROM OauthToken", "N"));
    }

    @Test
    public void definitionsTheDatabaseNoLongerBacksArePruned() throws Exception
    {
        File modules = new File(portalDir, "sync/conf/ZRMEModules.xml");
        String xml = FileUtils.readFileToString(modules, StandardCharsets.UTF_8);
        // Adds a RETIRED column to Portals, plus a module on RetiredTable and a Portal List
        // module.
        FileUtils.writeStringToFile(modules, xml.replace("<column name=\"NAME\" alias=\"Portal Name\"/>", "<column name=\"NAME\" alias=\"Portal Name\"/><column name=\"RETIRED\" alias=\"Retired\"/>")
                .replace("</modules>", "<module name=\"Old Module\"><table name=\"RetiredTable\" pkColumn=\"Old ID\"><column name=\"ID\" alias=\"Old ID\"/></table></module>"
                        + "<module name=\"Portal List\"><table name=\"HelpDeskDetails\" pkColumn=\"Portal ID\"><column name=\"ID\" alias=\"Portal ID\"/></table></module></modules>"), StandardCharsets.UTF_8);
        // Each added module also gets a notification-module row, removed again in finally.
        add("DONotificationModule", "NAME", "Old Module");
        add("DONotificationModule", "NAME", "Portal List");
        try
        {
            TableModeler.getInstance().removeInvalidSchema();
            List modulesLeft = com.calvodex.framework.sqlbuilder.AQBManager.getInstance().getModuleList();
            // After pruning, only Portal Users and Portal List are expected; Old Module and
            // Portals are gone.
            assertEquals("[Portal Users, Portal List]", modulesLeft.toString());
            String pruned = FileUtils.readFileToString(modules, StandardCharsets.UTF_8);
            // The RETIRED column is also removed from the modules file itself.
            assertFalse(pruned.contains("RETIRED"));
        }
        finally
        {
            DB.delete(new Criteria(Column.getColumn("DONotificationModule", "NAME"), new String[] {"Old Module", "Portal List"}, 8));
        }
    }

    @Test
    public void replacedValuesAndFormulasRewriteTheSyncQuery() throws Exception
    {
        File modules = new File(portalDir, "sync/conf/ZRMEModules.xml");
        String xml = FileUtils.readFileToString(modules, StandardCharsets.UTF_8);
        // Portal User Status maps ACTIVE and null to "Active", and User Status is computed as the
        // lower-cased SDUser status.
        FileUtils.writeStringToFile(modules, xml.replace("alias=\"Portal User Status\"", "alias=\"Portal User Status\" replace=\"ACTIVE,null\" with=\"Active\"")
                .replace("alias=\"User Status\"", "alias=\"User Status\" formulaColumn=\"LOWER(SDUser.STATUS)\""), StandardCharsets.UTF_8);
        String sql = TableModeler.getInstance().getSyncQuery("Portal Users", 0, true);
        // All three portal-12 users are active, so each column shows its rewritten value three
        // times.
        assertEquals(List.of("Active", "Active", "Active"), column(sql, "Portal User Status"));
        assertEquals(List.of("active", "active", "active"), column(sql, "User Status"));
    }

    @Test
    public void callsBeyondTheLimitWaitForTheRestOfTheMinute() throws Exception
    {
        TableModeler modeler = TableModeler.getInstance();
        // A limit of 2 calls in a window that began 59.7 seconds ago leaves about 300 ms until the
        // minute ends.
        TableModeler.apiCallsCountLimit = 2;
        TableModeler.apiCallsCount = 0;
        TableModeler.apiCallsStartTime = System.currentTimeMillis() - 59700;
        try
        {
            long start = System.currentTimeMillis();
            // The first two calls stay within the limit and return at once.
            modeler.checkApiCallsCount();
            modeler.checkApiCallsCount();
            assertTrue(System.currentTimeMillis() - start < 100);
            // The third call exceeds the limit, waits out the rest of the minute and resets the
            // count to 0.
            modeler.checkApiCallsCount();
            assertTrue(System.currentTimeMillis() - start >= 150);
            assertEquals(0, TableModeler.apiCallsCount);
        }
        finally
        {
            // The limit and the window start are reset for later tests.
            TableModeler.apiCallsCountLimit = 0;
            TableModeler.apiCallsStartTime = 0L;
        }
    }

    /**
     * Reads a schedule and its Task_Input row together, joined on SCHEDULE_ID, for the handler's
     * task lookups.
     */
    static SelectQuery taskQuery(String schedule)
    {
        SelectQuery query = new SelectQueryImpl(new Table("Schedule"));
        query.addSelectColumn(Column.getColumn("Task_Input", "*"));
        query.addSelectColumn(Column.getColumn("Schedule", "*"));
        query.addJoin(new com.adventnet.ds.query.Join("Schedule", "Task_Input", new String[] {"SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, 2));
        query.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), schedule, 0));
        return query;
    }

    static List<String> names(JSONArray items)
    {
        List<String> names = new ArrayList<>();
        items.forEach(item -> names.add(((JSONObject) item).getString("name")));
        return names;
    }

    /**
     * Returns the table with that name from the workspace JSON, or null when there is none.
     */
    static JSONObject table(JSONObject ws, String name)
    {
        for (Object t : ws.getJSONArray("tables"))
        {
            if (((JSONObject) t).getString("name").equals(name))
            {
                return (JSONObject) t;
            }
        }
        return null;
    }

    /**
     * Column names of the table in server order; a missing table makes this throw.
     */
    static List<String> columns(JSONObject ws, String table)
    {
        List<String> names = new ArrayList<>();
        table(ws, table).getJSONArray("columns").forEach(c -> names.add(((JSONObject) c).getString("name")));
        return names;
    }

    /** The workspace's tables and their columns, as the integration asks the reporting server for them. */
    static java.util.Map columnsOf(String name) throws Exception
    {
        // Reads through the shared report client, so the result comes from whichever server that
        // client was last initialized with.
        return (java.util.Map) ConfigurationInterface.getInstance().getWorkspaceMetadata(com.calvodex.zrmeinteg.common.ReportClientWrapper.getInstance().getReportClient());
    }

    /** The values of the column in the rows that the reporting server holds for the table, sorted. */
    static List<String> remote(String table, String column)
    {
        // Collects from every table entry with that name; a row without the column adds null.
        List<String> values = new ArrayList<>();
        for (Object t : server.getWorkspace(ADMIN, workspace).getJSONArray("tables"))
        {
            if (((JSONObject) t).getString("name").equals(table))
            {
                ((JSONObject) t).getJSONArray("rows").forEach(row -> values.add(((JSONObject) row).optString(column, null)));
            }
        }
        values.sort(null);
        return values;
    }

    /**
     * Builds the server's seed: two tokens mapped to the admin, and one template workspace with
     * one folder, four tables and two views.
     */
    static JSONObject template()
    {
        JSONArray portalsColumns = new JSONArray();
        for (String c : new String[] {"Portal ID", "Portal Name", "Display Name", "Description", "Portal Status", "Portal Type"})
        {
            // Portal ID is NUMBER and every other Portals column is MULTI_LINE.
            portalsColumns.put(new JSONObject().put("name", c).put("type", c.equals("Portal ID") ? "NUMBER" : "MULTI_LINE"));
        }
        JSONArray usersColumns = new JSONArray();
        for (String c : new String[] {"Portal User ID", "Portal ID", "Portal User Status", "User Status", "User Name"})
        {
            // Names ending in "ID" are NUMBER, for example Portal User ID and Portal ID.
            usersColumns.put(new JSONObject().put("name", c).put("type", c.endsWith("ID") ? "NUMBER" : "MULTI_LINE"));
        }
        JSONObject template = new JSONObject().put("owner", TEMPLATE_OWNER).put("name", ZRMEHandlerConstant.ME_SERVICEDESK_PLUS_ANALYTICS)
                .put("folders", new JSONArray().put("ServiceDesk Data"))
                .put("tables", new JSONArray().put(new JSONObject().put("name", "Portals").put("folder", "ServiceDesk Data").put("columns", portalsColumns))
                        .put(new JSONObject().put("name", "Portal Users").put("folder", "ServiceDesk Data").put("columns", usersColumns)))
                .put("views", new JSONArray().put(new JSONObject().put("name", "Users per portal").put("table", "Portal Users").put("folder", "ServiceDesk Data").put("columns", new JSONArray().put("Portal ID").put("User Status"))));
        // Asset Summary carries one row and Software List two, so copies with and without rows can
        // be told apart.
        JSONArray assetColumns = new JSONArray().put(new JSONObject().put("name", "Asset ID").put("type", "NUMBER")).put(new JSONObject().put("name", "Asset Type"));
        template.getJSONArray("tables").put(new JSONObject().put("name", "Asset Summary").put("folder", "ServiceDesk Data").put("columns", assetColumns)
                .put("rows", new JSONArray().put(new JSONObject().put("Asset ID", "1").put("Asset Type", "Laptop"))));
        template.getJSONArray("tables").put(new JSONObject().put("name", "Software List").put("folder", "ServiceDesk Data").put("columns", new JSONArray().put(new JSONObject().put("name", "Software ID")))
                .put("rows", new JSONArray().put(new JSONObject().put("Software ID", "7")).put(new JSONObject().put("Software ID", "8"))));
        template.getJSONArray("views").put(new JSONObject().put("name", "Assets by type").put("table", "Asset Summary").put("folder", "ServiceDesk Data").put("columns", new JSONArray().put("Asset Type")));
        return new JSONObject().put("users", new JSONObject().put("desk-admin-token", ADMIN).put("desk-refresh", ADMIN)).put("workspaces", new JSONArray().put(template));
    }

    /** Several portals: the sync SQL is scoped to the current one. */
    static void mdhSetup(boolean several) throws Exception
    {
        // setMDHSetup is not public, so it is called through reflection.
        java.lang.reflect.Method setter = MDHSettings.class.getDeclaredMethod("setMDHSetup", boolean.class);
        setter.setAccessible(true);
        setter.invoke(MDHSettings.getInstance(), several);
    }

    static File queriesFile()
    {
        return new File(portalDir, "uploadtool/conf/database_sql_queries.xml");
    }

    /**
     * Selects the pending keys of one module, for use as the regular sync query's subquery.
     */
    static SelectQuery pendingQuery(Long module)
    {
        SelectQuery pending = new SelectQueryImpl(new Table("PendingUploadRecords"));
        pending.addSelectColumn(new Column("PendingUploadRecords", "PKCOLUMNVALUE"));
        pending.setCriteria(new Criteria(new Column("PendingUploadRecords", "MODULEID"), module, 0));
        return pending;
    }

    static void addPending(Long module, Long key) throws Exception
    {
        add("PendingUploadRecords", "MODULEID", module, "PKCOLUMNVALUE", key);
    }

    /**
     * Runs raw SQL on a pooled connection and reads one column by label; try-with-resources closes
     * the result set, statement and connection.
     */
    static List<String> column(String sql, String label) throws Exception
    {
        List<String> values = new ArrayList<>();
        try (Connection con = ConnectionManager.getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql))
        {
            while (rs.next())
            {
                values.add(rs.getString(label));
            }
        }
        return values;
    }

    /**
     * Adds a row through the test-data helper using DB, with alternating column names and values.
     */
    static Row add(String table, Object... columnsAndValues) throws Exception
    {
        return SchedTestData.add(DB, table, columnsAndValues);
    }
}
