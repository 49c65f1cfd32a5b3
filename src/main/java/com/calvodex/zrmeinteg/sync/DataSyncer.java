/*
 * Drives one upload cycle. syncData picks initial or regular sync from InitialSyncStatus and has
 * TableModeler update the workspace. It then rewrites each QUERY element of the helpdesk's
 * database_sql_queries.xml with fresh SQL and an import type, and starts the upload. The
 * singleton's uploadType and clearList fields hand that run's mode and pending-record queries to
 * the upload code through the getters, and clearProcessedRecords later deletes those records. The
 * other methods write status keys into the settings file.
 */
package com.calvodex.zrmeinteg.sync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.TableModeler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs a data sync of the current helpdesk and keeps its status in the integration's settings.
 * The first sync (until InitialSyncStatus is "true") sends every row of each module; later ones
 * send the rows that PendingUploadRecords (or PendingUniquePKModuleRecords) lists.
 */
public class DataSyncer
{
    private static final DataSyncer DATA_SYNCER = new DataSyncer();

    /**
     * Both fields are overwritten by each syncData run before the upload starts, and they are read
     * back without synchronization.
     */
    private String uploadType = null;
    private HashMap clearList = null;

    public static DataSyncer getInstance()
    {
        return DATA_SYNCER;
    }

    /**
     * The work of the ZRScheduleDataUploader task: brings the workspace's tables in step with the
     * modules, writes each module's sync SQL and import type into database_sql_queries.xml, and
     * uploads.
     */
    public synchronized void syncData() throws Exception
    {
        ZRMEFrameWorkHandler zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        // Any value other than exactly "true", including a missing key, counts as an initial sync.
        boolean initial = !"true".equals(ConfigurationInterface.getConfigDetails("InitialSyncStatus"));
        TableModeler modeler = TableModeler.getInstance();
        // Modeling runs before the SQL is written, so the queries are built against the updated
        // workspace tables.
        modeler.startModeling(initial);
        String path = zrHandler.getESMDir(zrHandler.getRootDir() + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH);
        Document doc = IntegCommonUtil.getInstance().getAsXMLDoc(path);
        NodeList queries = doc.getElementsByTagName(ZRMEHandlerConstant.QUERY);
        String fromDate = ConfigurationInterface.getConfigDetails(ZRMEHandlerConstant.FROMDATE);
        // Stays null on the initial sync, and getClearList then returns null.
        HashMap pendingLists = initial ? null : new HashMap();
        for (int i = 0; i < queries.getLength(); i++)
        {
            Element query = (Element) queries.item(i);
            String moduleName = query.getAttribute("tablename");
            String sql;
            if (initial)
            {
                // A missing FROMDATE is passed as 0; a non-numeric value throws
                // NumberFormatException.
                sql = modeler.getSyncQuery(moduleName, fromDate == null ? 0 : Long.parseLong(fromDate), true);
                query.setAttribute("importtype", ZRMEHandlerConstant.TRUNCATEADD);
            }
            else
            {
                ModuleDetails module = AQBManager.getInstance().getModuleDetails(moduleName);
                // A module whose base table is marked isUniquePK reads its pending keys from
                // PendingUniquePKModuleRecords; other modules read from PendingUploadRecords.
                String pendingTable = module.tableDetails.get(module.baseTable).isUniquePK ? "PendingUniquePKModuleRecords" : "PendingUploadRecords";
                SelectQuery pending = new SelectQueryImpl(new Table(pendingTable));
                pending.addSelectColumn(new Column(pendingTable, "PKCOLUMNVALUE"));
                // The element's id attribute serves as the MODULEID filter and must be numeric, or
                // Long.valueOf throws.
                pending.setCriteria(new Criteria(new Column(pendingTable, "MODULEID"), Long.valueOf(query.getAttribute("id")), 0));
                sql = modeler.getRegularSyncQuery(moduleName, pending);
                query.setAttribute("importtype", ZRMEHandlerConstant.UPDATEADD);
                Map entry = new HashMap();
                entry.put("REGULARSYNCQUERY", pending);
                // The same query object is kept so that its criteria can later delete this
                // module's pending rows.
                pendingLists.put(moduleName, entry);
            }
            // Every child is removed first, so the new SQL replaces the previous run's text
            // instead of following it.
            while (query.hasChildNodes())
            {
                query.removeChild(query.getFirstChild());
            }
            query.appendChild(doc.createTextNode(sql));
        }
        // The file is saved before the status and upload calls, so it already holds this run's SQL
        // when the upload starts.
        IntegCommonUtil.getInstance().WriteIntoXMLFile(doc, path);
        uploadType = initial ? ZRMEHandlerConstant.INITIAL_UPLOAD : ZRMEHandlerConstant.REGULAR_UPLOAD;
        clearList = pendingLists;
        // RUNNING is stored before the upload begins; stopUploadActivities sets FAILED on failure.
        setZRToolRunningStatus(ZRMEHandlerConstant.RUNNING);
        ZRMEUploadData.getInstance().uploadDataToAdvancedAnalytics();
    }

    public String getUploadType()
    {
        return uploadType;
    }

    /** Per module, the query of its pending records (REGULARSYNCQUERY); null on the initial upload. */
    public HashMap getClearList()
    {
        return clearList;
    }

    public List<String> getModuleColumns(String moduleName)
    {
        return SyncOperations.getInstance().getModuleColumns(moduleName);
    }

    public void reIinitiateSyncSchedule() throws Exception
    {
        ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().resumeTask(ZRMEHandlerConstant.ZRSCHEDULETEMPLATENAME, null, null, null);
    }

    /** Deletes the pending records that this sync has sent. */
    public void clearProcessedRecords(HashMap processed) throws Exception
    {
        // Expects a map shaped like getClearList's result, each value a map holding
        // REGULARSYNCQUERY. The initial run's null list would throw NullPointerException here.
        for (Object entry : processed.values())
        {
            // The criteria is MODULEID equal to the module's id, so every row of that module in
            // the pending table is deleted.
            ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().deleteData(((SelectQuery) ((Map) entry).get("REGULARSYNCQUERY")).getCriteria());
        }
    }

    public void updateInitialSyncStatus(String status) throws Exception
    {
        ConfigurationInterface.getInstance().setConfigValue("InitialSyncStatus", status);
    }

    public void updateSyncStatus(String status) throws Exception
    {
        ConfigurationInterface.getInstance().setConfigValue("SyncStatus", status);
    }

    public void setZRToolRunningStatus(String status) throws Exception
    {
        ConfigurationInterface.getInstance().setConfigValue("ZRToolRunningStatus", status);
    }

    public void updateLastSuccSynctime(Object time) throws Exception
    {
        // String.valueOf turns a null time into the text "null".
        ConfigurationInterface.getInstance().setConfigValue("LastSuccessSyncTime", String.valueOf(time));
    }

    /**
     * After a failed upload: suspends the upload schedule, records the failure and its code, and
     * tells the administrator.
     */
    public void stopUploadActivities(boolean isInitialDataUpload, String keyMessage, String errorMessage, String errorCode, String errorCause) throws Exception
    {
        ZRMEFrameWorkHandler zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        // Suspending first stops further scheduled uploads; the statuses, error code, audit entry
        // and mail follow.
        zrHandler.suspendTask(ZRMEHandlerConstant.ZRSCHEDULETEMPLATENAME);
        updateSyncStatus(ZRMEHandlerConstant.FAILED);
        setZRToolRunningStatus(ZRMEHandlerConstant.FAILED);
        // errorCode must be non-null, since setConfigValue passes it to Properties.setProperty,
        // which rejects null.
        ConfigurationInterface.getInstance().setConfigValue(ZRMEHandlerConstant.ERRORCODE, errorCode);
        zrHandler.populateAuditLog("ZAnalytics", "ZAnalytics_Integ", errorMessage + " " + errorCause, ZRMEHandlerConstant.ERROR, ZRMEHandlerConstant.UNKNOWNACTION);
        IntegCommonUtil.getInstance().sendZRMailNotification(keyMessage, errorMessage);
    }
}
