/*
 * Exports configured SQL query results to CSV files in chunks, uploads each file to a remote
 * reporting workspace, then records how the run ended. uploadDataToAdvancedAnalytics reads Query
 * elements from an XML file and counts the rows to send for each table. It pages the query with
 * getSelectqueryWithlimit, writes each page through constructCSVAndGetMaxPk and pushes the file
 * with the report client. The instance field tableWithoutData and the static failure maps carry
 * state between these steps, and checkAndUpdateUploadStatus reads the maps afterwards to either
 * stop the sync with an error message or mark it successful. getInstance must run first, because
 * it fills the static collaborators the other methods use.
 */
package com.calvodex.zrmeinteg.sync;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.AggregateColumn;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import zr.org.apache.commons.csv.CSVPrinter;
import zr.org.apache.commons.csv.CSVStrategy;

public class ZRMEUploadData {

    /**
     * Lazily created single instance; getInstance assigns it together with the four static
     * collaborators below, which stay null until that first call.
     */
    private static ZRMEUploadData zrUploadData = null;

    private static ZRMEFrameWorkHandler zrHandler = null;

    private static IntegCommonUtil commonUtil = null;

    private static ConfigurationInterface configInterface = null;

    private static DataSyncer dataSyncer = null;

    /**
     * Set to false by constructCSVAndGetMaxPk as soon as one data row is written, and reset to
     * true after every chunk, so it tells the upload loop whether the CSV just built holds any
     * rows.
     */
    private boolean tableWithoutData = true;

    /**
     * Label for the kind of run, chosen at the start of each upload and written into the audit log
     * entry on success.
     */
    private String uploadType = null;

    /**
     * Table name to the error code of the ServerException that stopped its upload; replaced with a
     * new map at the start of each run and read by checkAndUpdateUploadStatus.
     */
    private static HashMap<String, Integer> failedTables = null;

    /**
     * Table name to the exception message, keyed the same way as failedTables so both can be read
     * for one entry.
     */
    private static HashMap<String, String> failedTablesCause = null;

    /**
     * On the first call, creates the instance and fetches the framework handler, configuration,
     * syncer and common utility singletons; later calls return the same instance without touching
     * them again.
     */
    public static ZRMEUploadData getInstance() throws Exception {
        if (zrUploadData == null) {
            zrUploadData = new ZRMEUploadData();
            zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
            configInterface = ConfigurationInterface.getInstance();
            dataSyncer = DataSyncer.getInstance();
            commonUtil = IntegCommonUtil.getInstance();
        }
        return zrUploadData;
    }

    /**
     * Runs one full upload pass over every Query element and then updates the sync status; a
     * ServerException for one table is recorded and the loop moves on to the next table, while any
     * other exception ends the whole pass and is rethrown after the connection is closed.
     */
    public  void uploadDataToAdvancedAnalytics() throws Exception {
        String tempDir = zrHandler.getESMDir(zrHandler.getRootDir() + ZRMEHandlerConstant.ZREPORTS,
                ZRMEHandlerConstant.UPLOADTOOL_TEMP_FOLDER_PATH);
        // Clears CSV files from earlier runs so stale chunks are not reused; a file that cannot be
        // deleted is only logged and the pass carries on.
        if(new File(tempDir).exists())
        {
            try (Stream<Path> files = Files.list(Paths.get(tempDir))) {
                files.forEach(file -> {
                        try {
                            Files.delete(file);
                        } catch (IOException e) {
                            ZRLogger.log(Level.INFO, "Failed to delete file: " + file);
                            e.printStackTrace();
                        }
                    });
            }
        }
        ZRLogger.log(Level.INFO, "All files deleted successfully.");
        boolean isFullSync = false;
        String databaseServerName = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getActiveDatabase();
        // Defaults to the initial-sync label and switches to the scheduled-sync label only when
        // the syncer reports the upload type "Regular", compared case-insensitively.
        uploadType = zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatasync");
        if(dataSyncer.getUploadType()!=null && dataSyncer.getUploadType().equalsIgnoreCase("Regular")){
            uploadType = zrHandler.getResourceBuldleString("sdp.admin.zreports.schedule.sync");
        }
        zrHandler.getESMDir(zrHandler.getRootDir() + ZRMEHandlerConstant.ZREPORTS,
                ZRMEHandlerConstant.UPLOADTOOL_UPLOAD_STATUS_XML_PATH);
        NodeList impConfigNodes;
        Properties impParams = new Properties();
        // Optional properties file holding the upload settings; when it is absent impParams stays
        // empty, and the parseInt of LINES_TO_SEND below throws on the missing value.
        if(new File(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir() + ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH).exists()) {
            try (InputStream inStream = new FileInputStream(ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getRootDir() + ZRMEHandlerConstant.UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH)) {
                impParams.load(inStream);
            }
        }
        Criteria deleteCriteria=null;
        Connection conn = null;
        Statement stmt = null;
        try {

            // Each Query element of this XML holds one SQL statement plus attributes naming the
            // target workspace, table, import type and column options; a parse failure is wrapped
            // in a RuntimeException and ends the run.
            Document doc = IntegCommonUtil.getInstance().getAsXMLDoc(zrHandler.getESMDir(
                    zrHandler.getRootDir() + ZRMEHandlerConstant.ZREPORTS,
                    ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH));
            Element rootEl = doc.getDocumentElement();
            impConfigNodes = rootEl.getElementsByTagName("Query");

        } catch (Exception e1) {
            ZRLogger.log(Level.INFO, "Exception occured while parsing the import options XML.", e1);
            throw new RuntimeException("Exception occured while parsing the import options XML.", e1);
        }
        HashMap configData = configInterface.getConfiguredValues();
        String zUserEmailId = (String) configData.get("EmailID");
        int linesToSend = Integer.parseInt((String) impParams.get("LINES_TO_SEND"));
        // Both integration entries are optional JSON strings keyed by user email; they only feed
        // the sleep-time calculation below.
        JSONObject integrated_ZA = impParams.get("INTEGRATED_ZA")!=null?new JSONObject((String) impParams.get("INTEGRATED_ZA")):null;
        JSONObject integrated_AP = impParams.get("INTEGRATED_AP")!=null?new JSONObject((String) impParams.get("INTEGRATED_AP")):null;
        String sleepTime = (String) impParams.get("SLEEP_TIME_PER_API");
        // Seconds to wait per API call, defaulting to 1 when the setting is absent.
        double sleepTimePerAPI = sleepTime!=null? Double.parseDouble(sleepTime):1;
        failedTables = new HashMap();
        failedTablesCause = new HashMap();
        String successTables = null;
        // Computed once per run, in milliseconds, and passed to every batched import call.
        long sleepTimeBetweenAPIs = getSleepTimeBetweenAPIs(integrated_ZA,integrated_AP,sleepTimePerAPI,zUserEmailId);
        try {
            // One connection serves every Query element; the previous statement is closed quietly
            // before a new one is created for each element.
            conn = DBUtilities.getInstance().getConnection("Advanced Analytics Import");
            for (int i = 0; i < impConfigNodes.getLength(); i++) {
                DBUtilities.closeQuietly(stmt);
                stmt = conn.createStatement();
                Node node = impConfigNodes.item(i);
                Element impConfigEl = (Element) node;
                // The SQL text is taken from the element's first child node, so the query must be
                // the first content inside the element.
                Node queryNode = impConfigEl.getFirstChild();
                String query = queryNode.getNodeValue().trim();
                String dbNameFromXML = impConfigEl.getAttribute("workspacename");
                String tableNameFromXML = impConfigEl.getAttribute("tablename");
                // Workspace name falls back in order: workspacename, then zohoreports_workspace,
                // then dbname. DOM getAttribute returns an empty string for a missing attribute,
                // which is why emptiness is what triggers each fallback.
                String dbName = (dbNameFromXML != null && !dbNameFromXML
                        .equalsIgnoreCase("") ? dbNameFromXML : impConfigEl
                        .getAttribute("zohoreports_workspace"));
                if ((dbName == null) || (dbName.isEmpty())) {
                    dbName = impConfigEl.getAttribute("dbname");
                }
                String tableName =
                        (tableNameFromXML != null && !tableNameFromXML.equalsIgnoreCase("")) ?
                                tableNameFromXML : impConfigEl.getAttribute("zohoreports_tablename");
                // Module metadata supplies the key alias used in counts and CSV max tracking,
                // while pkColumnName below is the first physical primary-key column of the base
                // table, used to order paged queries.
                ModuleDetails module = AQBManager.getInstance().getModuleDetails(tableName);
                TableDetails baseTable = module.tableDetails.get(module.baseTable);
                Map tableDetails = baseTable.otherDetails;
                String pkAlias = (String)tableDetails.get("pkColumn");
                // Rows per CSV file; a value of zero would make the floorDiv below throw
                // ArithmeticException.
                int csvPushLimit = Integer.parseInt((String) impParams.get("CSV_PUSH_LIMIT"));
                String pkColumnName = (String) MetaDataUtil.getTableDefinitionByName(module.baseTable)
                        .getPrimaryKey()
                        .getColumnList()
                        .get(0);
                String importType = impConfigEl.getAttribute("importtype");
                long dataCount = 0;
                // TRUNCATEADD means a full sync, so the count covers the module's rows themselves,
                // restricted to rows created on or after the configured FromDate when the module
                // defines a created-time column.
                if(importType.equals("TRUNCATEADD")){
                    isFullSync =true;
                    QueryGenerator queryGenerator = new QueryGenerator(tableName);
                    List<AggregateColumn> aggregateColumns  = new ArrayList<>();
                    aggregateColumns.add(new AggregateColumn(pkAlias, "COUNT"));
                    queryGenerator.addAggregateFields(aggregateColumns);
                    queryGenerator.addFields(new String[] { pkAlias });
                    SelectQuery countSq = null;
                    if(tableDetails.get("createdTime")!= null){
                        Compare criteria = new Compare((String) tableDetails.get("createdTime"), configData.get("FromDate"), QueryConstants.GREATER_EQUAL);
                        queryGenerator.addCriteria(criteria);
                        countSq = queryGenerator.getSelectQuery();
                    } else {
                        countSq = queryGenerator.getSelectQuery();
                    }
                    dataCount = DButilities.getInstance().executeAndGetCountFromDB(countSq, 1);
                } else {
                    isFullSync = false;
                    // Regular sync counts pending-change rows instead, from the unique-key table
                    // or the general one depending on the base table, filtered by the criteria of
                    // the stored regular-sync query. That same criteria is kept in deleteCriteria
                    // for the cleanup after each uploaded chunk, and the clear list must hold an
                    // entry for this table or the lookup fails with a NullPointerException.
                    SelectQuery countSq = new SelectQueryImpl(new Table(baseTable.isUniquePK ? "PendingUniquePKModuleRecords" : "PendingUploadRecords"));
                    countSq.addSelectColumn(new Column(baseTable.isUniquePK ? "PendingUniquePKModuleRecords" : "PendingUploadRecords", "RECORDID").count());
                    SelectQuery selectQuery = (SelectQuery) ((Map) dataSyncer.getClearList().get(tableName)).get("REGULARSYNCQUERY");
                    deleteCriteria = selectQuery.getCriteria();
                    countSq.setCriteria(deleteCriteria);
                    dataCount = DButilities.getInstance().executeAndGetCountFromDB(countSq, 1);
                }
                // Ceiling division of rows by chunk size; for example 2500 rows with a limit of
                // 1000 gives floorDiv 2 plus 1 for the remainder of 500, so 3 chunks, and 0 rows
                // gives 0 chunks and skips the loop.
                int iterateCount = (int) (Math.floorDiv(dataCount , csvPushLimit) + ( ( dataCount % csvPushLimit == 0) ? 0 : 1 ));
                for (int itr = 1; itr <= iterateCount; itr++){
                    String matchCols = impConfigEl.getAttribute("matchingcols");
                    String htmlfields = impConfigEl.getAttribute("htmlField");
                    Pattern HTMLTagPattern = Pattern.compile("<.*?>");
                    String skipTop = impConfigEl.getAttribute("skiptop");
                    String selCols = impConfigEl.getAttribute("selectcols");
                    impConfigEl.getAttribute("batchimport");
                    // impParams is shared by every element and chunk, so an option set here stays
                    // in place for later elements unless they overwrite it.
                    if ((matchCols != null) && (!matchCols.equals(""))) {
                        impParams.put("ZOHO_MATCHING_COLUMNS", matchCols);
                    }
                    if (selCols != null) {
                        impParams.put("ZOHO_SELECTED_COLUMNS",
                                selCols);
                    }
                    if (skipTop != null) {
                        impParams.put("ZOHO_SKIPTOP", skipTop);
                    }
                    impParams.put("ZOHO_AUTO_IDENTIFY", "false");
                    // Delimiter and quoting defaults apply only when the properties file left
                    // these keys unset.
                    if (impParams.get("ZOHO_DELIMITER") == null) {
                        impParams.put("ZOHO_DELIMITER", Integer.valueOf(0));
                    }
                    if (impParams.get("ZOHO_QUOTED") == null) {
                        impParams.put("ZOHO_QUOTED", Integer.valueOf(2));
                    }
                    impParams.put("ZOHO_UPLOADTOOL", "true");
                    impParams.put("ZOHO_COMMENTCHAR", String.valueOf((char) 0));

                    // One file per chunk, for example <tempDir>/X_2.csv for table X on the second
                    // chunk.
                    String fileName = tempDir + "/" + tableName + "_" + itr + ".csv";

                    createFileIfNotPresent(fileName);
                    File file = new File(fileName);
                    Writer fw = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
                    // In a full sync only the first chunk keeps TRUNCATEADD; later chunks switch
                    // to APPEND so they add to the rows just loaded instead of replacing them.
                    // importType is read again from the element for the next table.
                    if (isFullSync && (itr != 1)){ importType = "APPEND";}
                    String tmpQuery = query;
                    // A single chunk runs the query unchanged; paging clauses are added only when
                    // the rows span more than one file.
                    if(iterateCount != 1) {
                        tmpQuery = getSelectqueryWithlimit(tmpQuery, csvPushLimit, pkColumnName, databaseServerName, isFullSync, module, itr);
                    }
                    // The column whose largest value is tracked is the matching-columns attribute
                    // when the module has no unique columns, otherwise the key alias; the value
                    // returned is used below to delete uploaded pending rows.
                    long maxNo = constructCSVAndGetMaxPk(stmt, tmpQuery, fw, htmlfields, HTMLTagPattern, dataSyncer.getModuleColumns(tableName), tableDetails.get("uniqueColumns") == null ? matchCols : pkAlias);
                ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
                String tableURI = reportClient.getURI(zUserEmailId, dbName, tableName);
                // Starts from a copy of all settings and drops every key not listed as accepted by
                // the import API, so internal keys such as the row and sleep limits are not sent.
                HashMap params = new HashMap(impParams);
                Set wantedParams = ZRMEHandlerConstant.WANTED_PARAMS_FOR_API;
                for (Object key : impParams.keySet()) {
                    if(!wantedParams.contains(key)) {
                        params.remove(key);
                    }
                }
                if(configInterface.isZROP() && wantedParams.contains("ZOHO_IMPORT_TIMEZONE")){
                    params.remove("ZOHO_IMPORT_TIMEZONE");
                }
                // An empty CSV is never sent; it only counts as success when it is the last chunk.
                if (!tableWithoutData) {
                    try{

                        reportClient.importDataInBatches(tableURI, importType,
                                file.getAbsoluteFile(), params,linesToSend,sleepTimeBetweenAPIs);
                        // A table is added to the comma-separated success list only after its last
                        // chunk uploads, so a table that fails midway is not listed.
                        if(iterateCount == itr) {
                            successTables = successTables != null ? successTables + "," + tableName : tableName;
                        }
                    // For regular sync, pending rows matching the sync criteria whose key value is
                    // at most the largest key just written are deleted after a successful upload.
                    if(!isFullSync) {
                        Criteria cri = deleteCriteria.and(new Criteria(new Column(baseTable.isUniquePK ? "PendingUniquePKModuleRecords" : "PendingUploadRecords","PKCOLUMNVALUE"), Long.valueOf(maxNo), QueryConstants.LESS_EQUAL));
                        ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().deleteData(cri);
                    }
                    } catch(ServerException e)
                    {
                        failedTables.put(tableName, e.getErrorCode());
                        failedTablesCause.put(tableName, e.getMessage());
                        tableWithoutData = true;
                        break;
                        }
                }else if(iterateCount == itr) {
                    successTables = successTables != null ? successTables + "," + tableName : tableName;
                }
                    // Reset before the next chunk so the next CSV has to prove on its own that it
                    // holds rows.
                    tableWithoutData = true;
                }
                // A table with nothing to send still counts as synced.
                if(iterateCount == 0) {
                    successTables = successTables != null ? successTables + "," + tableName : tableName;
                    tableWithoutData = true;
                }
            }
        } catch (Exception ex) {
            ZRLogger.log(Level.INFO, "Exception occured while advanced analytics data upload", ex);
            throw ex;
        } finally {
            DBUtilities.closeQuietly(stmt);
            DBUtilities.closeQuietly(conn);
        }
        // Runs only when the loop finished without an unhandled exception.
        logImportSucceededTables(successTables);
        checkAndUpdateUploadStatus();

    }

    /**
     * Decides the run's outcome from failedTables: with any failure it stops upload activities
     * once per failed table with a message chosen by error code, otherwise it records success and
     * restores the schedules.
     */
    private void checkAndUpdateUploadStatus() throws Exception
    {
        HashMap clearList = dataSyncer.getClearList();
        // A null clear list marks an initial upload; regular syncs always have one.
        boolean isInitialDataUpload = clearList != null ? Boolean.FALSE : Boolean.TRUE;
        if(failedTables != null && failedTables.size()>0) {
            logFailedTablesWithReason();
            String productName = zrHandler.getResourceBuldleString(ServiceDeskUtil.getInstance().isAssetBuild() ? "sdp.common.assetexplorer" : "sdp.common.servicedesk");
            for(Map.Entry<String, Integer> entry : failedTables.entrySet()){
                String errorCode = String.valueOf(entry.getValue());
                String errorCase = failedTablesCause.get(entry.getKey());
              // For a network error the thread first sleeps ReAttempt_Minutes minutes, for example
              // 5 gives 5*60*1000 = 300000 ms, and this wait repeats for each table that failed
              // this way.
              if(ZRMEHandlerConstant.NETWORK_CONNECTION_ERROR.equalsIgnoreCase(errorCode)){
                  int time = Integer.parseInt(ConfigurationInterface.getConfigDetails("ReAttempt_Minutes"));
                  Thread.sleep(time*60*1000);
                  String keymessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.sync.failed.networkconnection.notification.message",new Object[]{ZRMEHandlerConstant.report_server_product_name,productName});
                  String errorMessage = "The data has not been completely synced in Zoho Analytics as network connection might has failed.";
                  dataSyncer.stopUploadActivities(isInitialDataUpload,keymessage,errorMessage,errorCode,errorCase);
              }else if(ZRMEHandlerConstant.DB_SIZE_LIMIT_ERROR.equalsIgnoreCase(errorCode))
              {
                  String keymessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.dblimit.reached.notification.message",new Object[]{ZRMEHandlerConstant.report_server_product_name});
                  String errorMessage = "Zoho Analytics DB rows have exceeded the maximum limit, hence you cannot add new rows into your database.<br> Kindly Upgrade your plan so that to add more rows of data.";
                  dataSyncer.stopUploadActivities(isInitialDataUpload,keymessage,errorMessage,errorCode,errorCase);

              }else
              {
                  String keymessage = zrHandler.getResourceBuldleString("sdp.admin.zreports.unknown.error.notification.message",new Object[]{ZRMEHandlerConstant.report_server_product_name});
                  String errorMessage = "Data Synchronization is failed, data have not been completely synced in Zoho Analytics due to an unknown error.";
                  dataSyncer.stopUploadActivities(isInitialDataUpload,keymessage,errorMessage,errorCode,errorCase);
              }
            }

        }
        else {
            // Success path: the last sync time is updated and the scheduled uploader is started
            // again if it is not enabled for the current help desk.
            dataSyncer.updateLastSuccSynctime(commonUtil.getCurrentTime());
            if (!zrHandler.isScheduleEnabled("ZRScheduleDataUploader_" + zrHandler.getCurrentHelpdeskID())) {
                dataSyncer.reIinitiateSyncSchedule();
            }
            // Regular syncs clear the records processed in this run; an initial upload instead
            // sets the initial-sync flag to true and sends a success mail, whose text depends on
            // isZROP.
            if (!isInitialDataUpload) {
                dataSyncer.clearProcessedRecords(clearList);
            } else {
                dataSyncer.updateInitialSyncStatus("true");

                String title = zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatapopulation.success.notification.message.subject");
                String description = zrHandler.getResourceBuldleString("sdp.admin.zreports.initialdatapopulation.success.notification.message.description");
                if (configInterface.isZROP()) {
                    title = zrHandler.getResourceBuldleString("sdp.admin.mereports.initialdatapopulation.success.notification.message.subject");
                    description = zrHandler.getResourceBuldleString("sdp.admin.mereports.initialdatapopulation.success.notification.message.description");
                }
                IntegCommonUtil.getInstance().sendZRMailNotification(title, description);
            }
            dataSyncer.updateSyncStatus("Success");
            dataSyncer.setZRToolRunningStatus("Success");
            zrHandler.populateAuditLog("ZAnalytics", "ZAnalytics_Integ", uploadType + " data sync is Completed", ZRMEHandlerConstant.INFO, ZRMEHandlerConstant.UNKNOWNACTION);

            // Fetching plan details is best effort; every failure is only logged so a successful
            // sync is not reported as failed.
            try {
                ZRConfigurator.getInstance().fetchAndUpdateZRPlanInfo();
            } catch (ServerException se) {
                ZRLogger.log(Level.INFO, "Exception in fectching the zoho reports plan info from reports.zoho.com, check the zoho reports credentials", se);
            } catch (UnknownHostException uhe) {
                ZRLogger.log(Level.INFO, "There is a problem with your internet connection, please try again later.", uhe);
            } catch (Exception e) {
                ZRLogger.log(Level.INFO, "Exception in connecting reports.zoho.com, please check the configuration details and network connection", e);
            }

            // Schedules the retention policy only when the clean-up schedule for this help desk is
            // not already enabled.
            if (!zrHandler.isScheduleEnabled("ZRCleanUpSchedule_" + zrHandler.getCurrentHelpdeskID())) {
                configInterface.scheduleTheRetentionPolicy(null);
            }
        }
    }
    /**
     * Writes the query result to fw as CSV, one header line and then one line per row, and returns
     * the largest key value seen in pkColumn. Exceptions inside are logged and rethrown, so a
     * partial CSV is never uploaded.
     */
    private long constructCSVAndGetMaxPk(Statement stmt,String query, Writer fw,String htmlField,Pattern htmlPattern,List<String> columns,String pkColumn) throws Exception
    {
        // Field names are split on the literal text '','' so the attribute lists several names
        // joined by that separator.
        List htmlFields = null;
        if (htmlField != null) {
            htmlFields = Arrays.asList(htmlField.split("'',''"));
        }
        long maxNo = 0;
        ResultSet rs = null;
        // Fields are separated by commas and quoted with double quotes, with the NUL character
        // given as the comment character.
        CSVPrinter writer = new CSVPrinter(fw);
        CSVStrategy strategy = new CSVStrategy(',', '"', (char) 0);
        writer.setStrategy(strategy);
        String emptyForNull = "";
        boolean convertSpaceToNewLine = true;
        try {
            rs = stmt.executeQuery(query);

            ZRLogger.log(Level.INFO, "\n" + new Timestamp(System.currentTimeMillis()).toString() + " :: Query Executed... Generating CSV File...\n");
            ZRLogger.log(Level.INFO, "Generating CSV File...");

            ResultSetMetaData metaData = rs.getMetaData();
            int colCount = metaData.getColumnCount();
            // Sized colCount + 1 so index c matches the 1-based JDBC column number.
            Integer[] colTypes = new Integer[colCount + 1];
            for (int c = 1; c <= colCount; c++) {

                String colName = metaData.getColumnLabel(c);
                colTypes[c] = Integer.valueOf((metaData.getColumnType(c)));
                // The header name comes from the module's column list by position, not from the
                // query's column label, so that list must have at least as many entries as the
                // query has columns and be in the same order.
                colName = columns.get(c-1);
                writer.print(colName);
            }
            writer.println();

            // TIMESTAMP and DATE values are written as day/month/year with 24-hour time; null
            // becomes an empty field.
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            while (rs.next()) {
                    // Marks the CSV as non-empty for the caller's upload check.
                    tableWithoutData = false;
                for (int i = 1; i <= colCount; i++) {
                    int type = colTypes[i].intValue();
                    // Every type but VARCHAR, TIMESTAMP, DATE and CLOB goes through getObject and
                    // toString.
                    if (type == Types.VARCHAR) {
                        String s = rs.getString(i);
                        if (s == null) {
                            s = emptyForNull;
                        }
                        // Carriage returns and line feeds become spaces so each database row stays
                        // on one CSV line.
                        if (convertSpaceToNewLine) {
                            s = s.replaceAll("\r", " ").replaceAll("\n", " ");
                        }

                        writer.print(s);
                    } else {
                        if (type == Types.TIMESTAMP) {
                            Timestamp t = rs.getTimestamp(i);
                            String formattedDate = t == null ? "" : df.format(t);
                            writer.print(formattedDate);
                        } else if (type == Types.DATE) {
                            Date t = rs.getDate(i);
                            String formattedDate = t == null ? "" : df.format(t);
                            writer.print(formattedDate);
                        } else if (type == Types.CLOB) {
                            Clob clob = rs.getClob(i);
                            if (clob == null) {
                                writer.print(emptyForNull);
                            } else {
                                BufferedReader br = null;
                                try {
                                    // CLOB text is read line by line; readLine drops the line
                                    // breaks, so the lines are joined with no separator between
                                    // them.
                                    Reader read = clob.getCharacterStream();
                                    br = new BufferedReader(read);
                                    String line = null;
                                    StringBuilder sb = new StringBuilder();
                                    while ((line = br.readLine()) != null) {
                                        if (convertSpaceToNewLine) {
                                            line = line.replaceAll("\r", " ").replaceAll("\n", " ");
                                        }
                                        sb.append(line);
                                    }
                                    writer.print(sb.toString());
                                } finally {
                                    if (br != null) {
                                        br.close();
                                    }
                                }
                            }
                        } else {
                            Object obj = rs.getObject(i);
                            // Only columns read through getObject are checked for the key, and the
                            // cast requires the key column to come back as a Long; if it never
                            // appears maxNo stays 0.
                            if(pkColumn.equals(metaData.getColumnLabel(i)) && maxNo < (Long) obj)
                            {
                                maxNo = (Long) obj;
                            }
                            String objAsStr = obj == null ? emptyForNull : obj.toString();
                            if (convertSpaceToNewLine) {
                                objAsStr = objAsStr.replaceAll("\r", " ")
                                        .replaceAll("\n", " ");
                            }
                            // HTML handling applies only to values read through getObject: br tags
                            // become newlines after the CR/LF pass, so those line breaks survive,
                            // then all other tags are removed, the text is trimmed and entities
                            // are unescaped.
                            if (htmlFields != null &&
                                    htmlFields.contains(metaData.getColumnLabel(i))) {
                                objAsStr = objAsStr.replaceAll("<br.*?>", "\n");
                                objAsStr = StringEscapeUtils.unescapeHtml(htmlPattern.matcher(objAsStr).replaceAll("").trim());
                            }
                            writer.print(objAsStr);
                        }
                    }
                }
                writer.println();
            }

        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Exception in fetching data from db server\n");
            throw e;
        } finally {
            // Closing the result set and the writer flushes the CSV; errors while closing are
            // swallowed so they do not hide an earlier exception.
            try {
                if (rs != null) {
                    rs.close();
                }
                fw.close();
            } catch (Exception localException) {
            }
        }

        return maxNo;
    }
    /**
     * Adds ordering by the base table's key and a row limit for the given 1-based chunk number; a
     * database name other than postgres or mssql returns the query unchanged.
     */
    public String getSelectqueryWithlimit(String query, long csvPushLimit, String pkColumnName, String databaseServerName, boolean isFullSync, ModuleDetails module, int count) {
        if(isFullSync) {
            if (databaseServerName.equals("postgres")) {
                // Full sync pages by offset, for example a limit of 1000 and chunk 3 gives LIMIT
                // 1000 OFFSET 2000 on postgres, or OFFSET 2000 ROWS FETCH NEXT 1000 ROWS ONLY on
                // mssql.
                query = query + " order by " + module.baseTable + "." + pkColumnName + " LIMIT " + csvPushLimit + " OFFSET " + ((count - 1) * csvPushLimit);
            } else if (databaseServerName.equals("mssql")) {
                query = query + " order by " + module.baseTable + "." + pkColumnName + " OFFSET "+(csvPushLimit * (count - 1))+" ROWS FETCH NEXT " + csvPushLimit + " ROWS ONLY";
            }
        } else if(databaseServerName.equals("postgres")) {
            query = query + " order by " + module.baseTable + "." + pkColumnName + " LIMIT " + csvPushLimit ;
        } else if(databaseServerName.equals("mssql")){
            query = query + " order by " + module.baseTable +"."+ pkColumnName;
            // Case-insensitive replacement of only the first SELECT, so SELECT a FROM t becomes
            // SELECT TOP 1000 a FROM t for a limit of 1000.
            query = query.replaceFirst("(?i)SELECT","SELECT TOP "+ csvPushLimit);
        }
        return query;
    }
    /**
     * Returns milliseconds: when the user's email has an entry in the first map, checked before
     * the second, that entry is parsed as a JSON array and its length is multiplied by the
     * per-call seconds, so 3 entries at 1.5 s gives 4500. Without an entry, or on a parse error,
     * it returns sleepTime * 1000.
     */
    private static long getSleepTimeBetweenAPIs(JSONObject integrated_ZA,JSONObject integrated_AP, double sleepTime, String userName) {
        try {
            if (integrated_ZA != null && integrated_ZA.has(userName)) {
                return (long) ((new JSONArray(integrated_ZA.get(userName).toString())).length() * sleepTime *1000);
            } else if (integrated_AP != null && integrated_AP.has(userName)) {
                return (long) ((new JSONArray(integrated_AP.get(userName).toString())).length() * sleepTime *1000);
            }
        } catch (Exception e) {
            ZRLogger.log(Level.INFO, "Exception in setting sleep time.Error is :: {0}", e.getMessage());
        }
        return (long) (sleepTime *1000);
    }
    /**
     * Only makes sure the parent directories exist; the file itself is created later when the
     * FileOutputStream opens it.
     */
    private static void createFileIfNotPresent(String fileName) throws Exception
    {
        File f = new File(fileName);
        if(!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }
    }
    /**
     * successTables is a comma-separated list of table names, or null when no table succeeded.
     */
    private void logImportSucceededTables(String successTables){
        ZRLogger.log(Level.INFO,"\n***********************DATA UPLOAD SUCCEEDED TABLES*************************");
        ZRLogger.log(Level.INFO,successTables);
        ZRLogger.log(Level.INFO,"\n****************************************************************************");
    }

    /**
     * Reads both static maps, so it must run after an upload pass has filled them; the cause is
     * looked up by the same table name.
     */
    private static void logFailedTablesWithReason()  throws Exception
    {
        ZRLogger.log(Level.INFO,"\n***********************DATA UPLOAD FAILED TABLES*************************");
        for(Map.Entry<String, Integer> entry : failedTables.entrySet()){
            ZRLogger.log(Level.INFO,"\n\n" +"Table Name : "+ String.valueOf(entry.getKey()) + "\n" +"ErrorCode : "+String.valueOf(entry.getValue())
                    + "\n" + "Reason : "+ failedTablesCause.get(entry.getKey()));
        }
        ZRLogger.log(Level.INFO,"\n*************************************************************************");
    }

}
