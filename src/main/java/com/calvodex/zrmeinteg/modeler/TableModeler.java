/*
 * Keeps a module, table and column model in a working XML file through AQBManager and mirrors that
 * model into a remote analytics workspace through ReportClient. It also records each module as a
 * DONotificationModule row, builds the SQL that later syncs feed to that workspace, and can create
 * and prepare a new workspace. getInstance must run first, because every instance method reads the
 * static collaborators it fills. startModeling snapshots the working XML into a temp file and
 * diffs that snapshot against the last applied copy. It sends only the differences as remote
 * calls, each throttled by checkApiCallsCount, and then promotes the snapshot to be the new copy.
 * The throttle counters and the last-seen modification time are static, so every caller shares
 * them.
 */
package com.calvodex.zrmeinteg.modeler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.zrmeinteg.aplus.quicksetup.handler.util.AplusQSUtil;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.IntegrationException;
import com.calvodex.zrmeinteg.common.ReportClientWrapper;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.sync.GiyME;
import com.calvodex.zrmeinteg.sync.SyncOperations;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Single shared modeler whose state sits in static fields rather than in instance fields, so a
 * second object made through the package-private constructor would still share every collaborator
 * and counter.
 */
public class TableModeler {

    /**
     * Cached singleton. It is created and assigned on the first getInstance call, before the other
     * collaborators are set.
     */
    private static TableModeler tableModeler = null;
    /**
     * Model manager holding the parsed module definitions. Most reads (getModuleDetails,
     * checkColumnZRMetaData) and every XML-backed change in this class go through it.
     */
    private static AQBManager aqb = null;

    /**
     * Framework handler that supplies directory paths, data-object access and HTTP calls. It is
     * resolved once in getInstance.
     */
    private static ZRMEFrameWorkHandler zrHandler = null;
    /**
     * Root directory captured at first getInstance. Several methods build the working, temp and
     * copy XML paths from it, while a few other methods re-read the root directory from zrHandler
     * on each call.
     */
    private static String serverDir = null;
    /**
     * Configuration source for the database name, the API call limit and whether the on-premise
     * mode (isZROP) is active.
     */
    private static ConfigurationInterface zrConfigurator = null;
    private static IntegCommonUtil commonUtil = null;
    /**
     * Cache key under which getZRInetgDO stores the full DONotificationModule data object.
     */
    private static final String NOTIFICATION_MODULES = "NOTIFICATION_MODULES";
    /**
     * Modification time of the working XML as of the last successful startModeling. The value 0
     * means nothing has been recorded yet, and isModuleXMLFileChanged then always reports a
     * change.
     */
    private static long lastModifiedTime = 0;
    /**
     * Number of remote calls counted in the current throttle window. It is public and static, so
     * every thread and caller adds to the same counter.
     */
    public static int apiCallsCount = 0;
    /**
     * Maximum calls per window, parsed from the API_CALLS_LIMIT property. The value 0 makes
     * checkApiCallsCount read the property again.
     */
    public static int apiCallsCountLimit = 0;
    /**
     * Start of the current throttle window in epoch milliseconds. The value 0 means no window is
     * open, and the next counted call opens one.
     */
    public static Long apiCallsStartTime = 0L;
    private static final String ENTITYDEFINITIONNAME = "ENTITYDEFINITION";

    /**
     * Package-private so that outside code goes through getInstance, which also fills the static
     * collaborators this object relies on.
     */
    TableModeler() throws Exception {

    }

    /**
     * Lazily builds the singleton and its collaborators on the first call and returns the cached
     * object afterwards. If parsing API_CALLS_LIMIT throws, tableModeler is already assigned, so
     * later calls return it with a limit of 0. checkApiCallsCount then retries the parse.
     */
    public static TableModeler getInstance() throws Exception {
        if (tableModeler == null) {
            tableModeler = new TableModeler();
            aqb = AQBManager.getInstance();
            zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
            serverDir = zrHandler.getRootDir();
            zrConfigurator = ConfigurationInterface.getInstance();
            commonUtil = IntegCommonUtil.getInstance();
            // Integer.parseInt throws NumberFormatException when the property is absent or not
            // numeric, so the limit must be configured as a plain integer.
            apiCallsCountLimit = Integer.parseInt(zrConfigurator.getPropertyValue("API_CALLS_LIMIT"));
        }

        return tableModeler;
    }

    /**
     * Converts a module JSON object into TableDetails entries, writes them into the working XML
     * through aqb.addNewModule, then registers the module name in DONotificationModule. Nothing is
     * written until every table has been parsed, so one invalid table aborts the whole module. The
     * method is synchronized with the other model-changing methods of this object.
     */
    synchronized void addNewModule(JSONObject moduleJsonObj) throws Exception {
        String serverdir = zrHandler.getRootDir();
        JSONObject jsonObject = moduleJsonObj;
        String moduleName = (String) jsonObject.get("name");
        JSONArray tables = (JSONArray) jsonObject.get("tables");

        // A module with no tables or an empty tables array is ignored completely: no XML change
        // and no DONotificationModule row.
        if (tables != null && tables.length() > 0) {
            List<TableDetails> tableDetails = new ArrayList<>(1);
            for (int i = 0; i < tables.length(); i++) {

                TableDetails tableObj = new TableDetails();
                JSONObject table = (JSONObject) tables.get(i);
                tableObj.name = (String) table.get("name");

                if (tables.get(i) != null) {
                    // A table needs either pkColumn, which makes it a base table, or parenttable,
                    // which makes it a joined child table. If both are present the pkColumn branch
                    // wins, because opt returns non-null for any present key.
                    if (table.has("pkColumn") || table.has("parenttable")) {
                        if (table.opt("pkColumn") != null) {
                            tableObj.pkColumn = (String) table.get("pkColumn");
                            if (table.opt("matchingcols") != null) {
                                tableObj.matchingCols = (String) table.get("matchingcols");
                            }
                            if (table.opt("regularSyncCriteria") != null) {
                                tableObj.regularSyncCriteria = (String) table.get("regularSyncCriteria");
                            }
                            if (table.opt("concatQuery") != null) {
                                tableObj.concatQuery = (String) table.get("concatQuery");
                            }
                            if (table.opt("isMultiSelectTable") != null) {
                                // getString followed by Boolean.valueOf, so any text other than a
                                // case-insensitive "true" gives false.
                                tableObj.isMultiSelectTable = Boolean.valueOf(table.getString("isMultiSelectTable"));
                            }
                            if (table.opt("fullSyncCriteria") != null) {
                                tableObj.fullSyncCriteria = (String) table.get("fullSyncCriteria");
                            }
                            if (table.opt("description") != null) {
                                tableObj.description = (String) table.get("description");
                            }
                            if (table.opt("parentModule") != null) {
                                tableObj.parentModule = (String) table.get("parentModule");
                            }
                            if (table.opt("createdTime") != null) {
                                tableObj.createdTime = (String) table.get("createdTime");
                            }
                            if (table.opt("dependency") != null) {
                                tableObj.dependency = (String) table.get("dependency");
                            }
                            if (table.opt("isTemplateTable") != null) {
                                tableObj.isTemplateTable = (String) table.get("isTemplateTable");
                            }
                            // Compares against the String "true", so a JSON boolean true does not
                            // match. For example {"isUniquePK": true} leaves isUniquePK unset,
                            // while {"isUniquePK": "true"} sets it.
                            if ("true".equals(table.opt("isUniquePK"))) {
                                tableObj.isUniquePK = true;
                            }
                            if (table.opt("nonAppTables") != null) {
                                tableObj.nonAppTables = (String) table.get("nonAppTables");
                            }
                            // Only the exact string "false" clears timeBound. getSyncQuery later
                            // checks this flag before appending the ">= fromDate" bound to
                            // fullSyncCriteria.
                            if ("false".equals(table.opt("timeBound"))) {
                                tableObj.timeBound = false;
                            }
                            if (table.opt("uniqueColumns") != null) {
                                tableObj.uniqueColumns = (String) table.get("uniqueColumns");
                            }
                            // A prebuilt query is taken only when both dialect variants are
                            // supplied. The variant for the active server is used only if it
                            // contains no '*'. For any other server name, or a '*' in the chosen
                            // variant, query stays unset and getSyncQuery generates the SQL
                            // instead.
                            if (table.opt("msquery") != null && table.opt("pgquery") != null) {
                                String dbserver = ReportUtil.getInstance().getActiveDBServer();
                                if (dbserver != null) {
                                    // Example: with dbserver "postgres" and pgquery "select a from
                                    // t", query becomes that text. With pgquery "select * from t"
                                    // no query is stored.
                                    if (dbserver.equals("mssql") && table.opt("msquery").toString().indexOf('*') == -1) {
                                        tableObj.query = (String) table.get("msquery");
                                    } else if (dbserver.equals("postgres") && table.opt("pgquery").toString().indexOf('*') == -1) {
                                        tableObj.query = (String) table.get("pgquery");
                                    }
                                }
                            }
                            // Reads the value through toString, so both a JSON boolean and the
                            // strings "true"/"false" are accepted here.
                            if (table.opt("hugeDataDump") != null) {
                                tableObj.hugeDataDump = Boolean.valueOf(table.get("hugeDataDump").toString());
                            }

                        } else if (table.opt("parenttable") != null) {
                            // Child-table branch: joinwith and alias are optional and are stored
                            // only when present.
                            tableObj.parenttable = (String) table.get("parenttable");
                            if (table.opt("joinwith") != null) {
                                tableObj.joinwith = (String) table.get("joinwith");
                            }
                            if (table.opt("alias") != null) {
                                tableObj.alias = (String) table.get("alias");
                            }
                        }
                        // Columns are keyed by their trimmed name in a HashMap. Two entries with
                        // the same name leave only the later one, and their listed order is not
                        // kept.
                        if (table.opt("columns") != null) {
                            JSONArray columns = (JSONArray) table.get("columns");
                            // This map becomes tableObj.columns. The existing-module path in
                            // addColumns builds a List instead and keeps the order.
                            HashMap<String, ColumnDetails> columnList = new HashMap<>();

                            for (int c = 0; c < columns.length(); c++) {
                                JSONObject column = (JSONObject) columns.get(c);
                                ColumnDetails colDetails = new ColumnDetails();
                                // The alias is trimmed and then passed through
                                // replaceDoubleQuoteToSingleQuote. removeColumn and addNewColumn
                                // apply the same step, so the stored alias and later lookups use
                                // the same transformed form.
                                String columAlias = ((String) column.get("alias")).trim();
                                colDetails.alias = commonUtil.replaceDoubleQuoteToSingleQuote(columAlias);
                                colDetails.name = ((String) column.get("name")).trim();
                                if (column.opt("hide") != null) {
                                    colDetails.hide = ((String) column.get("hide")).trim();
                                }
                                if (column.opt("type") != null) {
                                    colDetails.type = ((String) column.get("type")).trim();
                                }
                                // A replace rule is kept only when both replace and with are
                                // given. getselectCasePairs later turns the pair into a CASE
                                // expression.
                                if (column.opt("replace") != null && column.opt("with") != null) {
                                    colDetails.replace = ((String) column.get("replace")).trim();
                                    colDetails.replaceWith = ((String) column.get("with")).trim();
                                }

                                // Only the string "true" counts. A JSON boolean true is not equal
                                // to the String and leaves isHtmlField false.
                                if (column.opt("isHtmlField") != null && "true".equals(column.opt("isHtmlField"))) {
                                    colDetails.isHtmlField = true;
                                }

                                if (column.opt("isStatic") != null && "true".equals(column.opt("isStatic"))) {
                                    colDetails.isStatic = true;
                                }
                                if (column.opt("tempName") != null) {
                                    colDetails.tempName = (String) column.get("tempName");
                                }
                                if (column.opt("lookup") != null) {
                                    // getBoolean accepts a JSON boolean or the strings
                                    // "true"/"false" in any case and throws JSONException for any
                                    // other value, which aborts the whole module.
                                    colDetails.lookup = column.getBoolean("lookup");
                                }
                                if (column.opt("ignoreError") != null) {
                                    colDetails.ignoreError = column.getBoolean("ignoreError");
                                }
                                if (column.opt("formulaColumn") != null) {
                                    colDetails.formulaColumn = (String) column.get("formulaColumn");
                                }

                                // Keyed by column name, so a later duplicate name replaces the
                                // earlier ColumnDetails entry.
                                columnList.put(colDetails.name, colDetails);
                            }
                            tableObj.columns = columnList;
                        }
                        tableDetails.add(tableObj);
                    } else {
                        // Logged and thrown before aqb.addNewModule runs, so tables parsed earlier
                        // in this module are not written either.
                        ZRLogger.log(Level.INFO, "Mandatory parameters for a table are not passed====>>>" + tables.get(i));
                        throw new Exception("Mandatory parameters for a table are not passed ===>>>" + tables.get(i));
                    }
                }
            }
            // Writes the collected tables into the working module XML under the server root. This
            // call passes false where the single-table addNewTable passes Boolean.TRUE.
            aqb.addNewModule(zrHandler.getESMDir(serverdir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME), moduleName, tableDetails, false, serverdir);
            // Runs only after the XML write succeeds. If it throws, the XML already holds the
            // module without a DONotificationModule row.
            addZRModuleInfo(moduleName);
        }
    }

    /**
     * Throttles remote calls: it counts every call and opens a window on the first one. When the
     * count passes the limit, it sleeps for whatever is left of API_CALLS_WAIT_TIME since the
     * window opened, then closes the window. The call that tripped the limit is not counted in the
     * next window, because the count is reset to 0 after the sleep.
     */
    public void checkApiCallsCount() throws Exception {
        apiCallsCount = apiCallsCount + 1;

        // A limit of 0 means getInstance could not set it, so the property is read again here on
        // each call until it parses.
        if (apiCallsCountLimit == 0) {
            apiCallsCountLimit = Integer.parseInt(zrConfigurator.getPropertyValue("API_CALLS_LIMIT"));
        }
        // The window opens lazily, so time before the first counted call does not use up the wait
        // period.
        if (apiCallsStartTime == 0L) {
            apiCallsStartTime = System.currentTimeMillis();
        }
        // Example: with a limit of 100, the 101st call sleeps. If the window opened 20000 ms
        // earlier and the wait constant were 60000, it sleeps 40000 ms.
        if (apiCallsCount > apiCallsCountLimit) {
            ZRLogger.log(Level.INFO, "The api call count is " + apiCallsCount + ". Putting it to sleep for a minute.");
            // The value is negative once the window is already older than the wait period, and the
            // sleep is then skipped.
            Long timeToSleep = ZRMEHandlerConstant.API_CALLS_WAIT_TIME - (System.currentTimeMillis() - apiCallsStartTime);

            if (timeToSleep > 0) {
                Thread.sleep(timeToSleep);
            }
            // Resetting both fields means the next call opens a fresh window at its own time.
            apiCallsStartTime = 0L;
            apiCallsCount = 0;
        }
    }

    /**
     * Brings the columns listed under COLUMNS into an existing remote table. A column whose alias
     * is already present is skipped. A column with a different TEMPNAME is renamed from that
     * template name when it exists remotely. A column with no TEMPNAME is added. If TEMPNAME
     * equals the alias ignoring case, nothing happens. The expected JSON shape is the one
     * addingNewModuleInReports builds: COLUMNNAME, DATATYPE, TEMPNAME and optional LOOKUPCOLUMN.
     */
    void addColumnsInReports(String moduleName, JSONObject json) throws Exception {
        ReportClient rc = ReportClientWrapper.getInstance().getReportClient();
        String rootUserEmailId = ConfigurationInterface.getConfigDetails("EmailID");
        // URI of the module's table inside the configured database, owned by the configured root
        // e-mail account. Every add and rename below targets it.
        String tableURI = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName(), moduleName);

        JSONArray columnsList = (JSONArray) json.get("COLUMNS");
        HashMap config = new HashMap();
        // One config map serves every column in the loop, so referred table, referred column and
        // conversion keys put for one lookup column stay in it for all the columns after it.
        config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
        config.put("APLUSCompactVersion", ConfigurationInterface.getConfigDetails("APLUSCompactVersion"));
        for (int i = 0; i < columnsList.length(); i++) {
            JSONObject column = columnsList.getJSONObject(i);
            String columnAlias = (String) column.get("COLUMNNAME");
            String type = (String) column.get("DATATYPE");
            String tempName = null;

            if (column.opt("TEMPNAME") != null) {
                tempName = (String) column.get("TEMPNAME");
            }
            // A lookup column is sent with type LOOKUP, and the referred table and column are
            // taken from the nested LOOKUPCOLUMN object.
            if (column.opt("LOOKUPCOLUMN") != null) {
                JSONObject lookup = (JSONObject) column.get("LOOKUPCOLUMN");
                type = "LOOKUP";
                String ifErrorOnConversion = "ABORT";
                config.put("ZOHO_REFERREDTABLE", (String) lookup.get("TABLENAME"));
                config.put("ZOHO_REFERREDCOLUMN", (String) lookup.get("COLUMNNAME"));
                config.put("ZOHO_IFERRORONCONVERSION", ifErrorOnConversion);
            }
            try {
                // checkColumnZRMetaData is consulted before any remote call, so columns already
                // known to the model cost no API call.
                if (!aqb.checkColumnZRMetaData(moduleName, columnAlias)) {
                    // A template name that differs from the alias means the column came from a
                    // template under another name and is renamed rather than added. If the
                    // template column no longer exists, only a log line is written.
                    if (tempName != null && !tempName.equalsIgnoreCase(columnAlias)) {
                        if (aqb.checkColumnZRMetaData(moduleName, tempName)) {
                            checkApiCallsCount();
                            rc.renameColumn(tableURI, tempName, columnAlias, config);
                        } else {
                            ZRLogger.log(Level.INFO, "column name already deleted ========>" + tempName);
                        }
                    } else if (tempName == null) {
                        // Each remote add or rename is counted first, so a burst of columns may
                        // pause here for the throttle window.
                        checkApiCallsCount();
                        rc.addColumn(tableURI, columnAlias, type, config);
                    }
                } else {
                    ZRLogger.log(Level.INFO, "column name already exists ========>" + columnAlias);
                }
            } catch (ServerException se) {
                // These four server codes are logged as "already exists" and the loop goes on to
                // the next column.
                if (se.getErrorCode() == 7128 || se.getErrorCode() == 7166 || se.getErrorCode() == 7107 || se.getErrorCode() == 7105) {
                    ZRLogger.log(Level.INFO, "column name already exists ========>" + columnAlias);
                } else {
                    String message = "Exception in adding columns at Advanced analytics ";
                    ZRLogger.log(Level.INFO, message, se);
                    // Any other server error stops the loop unless the column JSON carries
                    // ignoreError true. Non-server exceptions are not caught here and always
                    // propagate.
                    boolean ignoreError = false;
                    if (column.opt("ignoreError") != null) {
                        ignoreError = column.getBoolean("ignoreError");
                    }
                    if (!ignoreError) {
                        throw new Exception(message);
                    }
                }
            }
        }

    }

    /**
     * Adds columns to an existing table of a module in the model and does nothing when the module
     * is unknown. Column JSON keys are parsed as in addNewModule. defaultVal and metaInfo are also
     * read, while hide is not. The details go to aqb.addNewColumn in their listed order.
     */
    synchronized void addColumns(String moduleName, String tableName, JSONArray columns) throws Exception {
        // isModuleExists asks aqb for the module, so columns are accepted only once the module is
        // in the loaded model.
        if (isModuleExists(moduleName)) {
            // A List rather than a map, so two entries with the same name are both passed on.
            List columnList = new ArrayList();

            for (int c = 0; c < columns.length(); c++) {
                JSONObject column = (JSONObject) columns.get(c);
                ColumnDetails colDetails = new ColumnDetails();
                String columnAlias = ((String) column.get("alias")).trim();
                colDetails.alias = commonUtil.replaceDoubleQuoteToSingleQuote(columnAlias);
                colDetails.name = ((String) column.get("name")).trim();
                if (column.opt("type") != null) {
                    colDetails.type = ((String) column.get("type")).trim();
                }
                if (column.opt("replace") != null && column.opt("with") != null) {
                    colDetails.replace = ((String) column.get("replace")).trim();
                    colDetails.replaceWith = ((String) column.get("with")).trim();
                }
                if (column.opt("isStatic") != null && "true".equals(column.opt("isStatic"))) {
                    colDetails.isStatic = true;
                }
                if (column.opt("isHtmlField") != null && "true".equals(column.opt("isHtmlField"))) {
                    colDetails.isHtmlField = true;
                }
                if (column.opt("tempName") != null) {
                    colDetails.tempName = (String) column.get("tempName");
                }
                // Only the string "false" clears defaultVal or metaInfo. Any other value, or no
                // value, leaves the ColumnDetails default.
                if (column.opt("defaultVal") != null && "false".equals(column.opt("defaultVal"))) {
                    colDetails.defaultVal = false;
                }
                if (column.opt("metaInfo") != null && "false".equals(column.opt("metaInfo"))) {
                    colDetails.metaInfo = false;
                }
                if (column.opt("lookup") != null) {
                    colDetails.lookup = column.getBoolean("lookup");
                }
                if (column.opt("ignoreError") != null) {
                    colDetails.ignoreError = column.getBoolean("ignoreError");
                }
                if (column.opt("formulaColumn") != null) {
                    colDetails.formulaColumn = (String) column.get("formulaColumn");
                }

                // Collected and sent in one aqb call, so a JSONException on a later column means
                // no column from this batch is added.
                columnList.add(colDetails);
            }
            // The table name is used as given. addNewTable passes the table alias here when one
            // exists.
            aqb.addNewColumn(moduleName, tableName, columnList);
        }
    }

    /**
     * Removes a column by alias from a table of an existing module. It is a no-op for an unknown
     * module.
     */
    synchronized void removeColumn(String moduleName, String tableName, String alias, boolean replaceSpecialChars) throws Exception {
        if (isModuleExists(moduleName)) {
            // Set the flag when the alias is given as originally written, so it gets the same
            // quote replacement used when columns were added. Every call in this class passes
            // false, because it already holds the stored alias.
            if (replaceSpecialChars) {
                alias = commonUtil.replaceDoubleQuoteToSingleQuote(alias);
            }
            // The alias is trimmed to match the trimmed aliases stored by the add methods.
            aqb.removeColumn(moduleName, tableName, alias.trim());
        }
    }

    /**
     * Deletes a module from the working XML and then its DONotificationModule row. It is a no-op
     * when the module is not in the model.
     */
    synchronized void removeModule(String moduleName) throws Exception {
        String serverdir = zrHandler.getRootDir();
        // The path is computed even when the module turns out not to exist, because the existence
        // check comes after it.
        String fileName = zrHandler.getESMDir(serverdir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME);
        // The XML removal runs before the row deletion. If the XML step throws, the database row
        // remains.
        if (isModuleExists(moduleName)) {
            aqb.removeModule(fileName, moduleName, serverdir);
            removeZRModuleName(moduleName);
        }
    }

    /**
     * Removes one table from a module through aqb. Unlike the column and module removals, it does
     * no existence check here.
     */
    synchronized void removeTable(String moduleName, String tableName) throws Exception {
        aqb.removeTable(moduleName, tableName);
    }

    /**
     * Adds a single table, with no columns, to a module in the working XML. Callers that have
     * columns use the overload that takes a JSONArray, which calls addColumns afterwards.
     */
    synchronized void addNewTable(String moduleName, String tableName, String parentTable, String tableAlias, String joinWithTable) throws Exception {
        String serverdir = zrHandler.getRootDir();
        TableDetails tableObj = new TableDetails();
        tableObj.name = tableName;
        tableObj.parenttable = parentTable;
        tableObj.alias = tableAlias;
        // joinwith is set only when supplied, so a null argument leaves the TableDetails default.
        if (joinWithTable != null) {
            tableObj.joinwith = joinWithTable;
        }
        List<TableDetails> tableDetails = new ArrayList<>(1);
        tableDetails.add(tableObj);
        // Unlike addNewModule, this passes Boolean.TRUE as the fourth argument and does not
        // register the module in DONotificationModule.
        aqb.addNewModule(zrHandler.getESMDir(serverdir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME), moduleName, tableDetails, Boolean.TRUE, serverdir);
    }

    /**
     * Registers a module name in DONotificationModule if no row with exactly that name exists.
     * Calling it twice leaves one row, so both addNewModule and addingNewModuleInReports can call
     * it.
     */
    void addZRModuleInfo(String moduleName) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("DONotificationModule"));
        Criteria criteria = new Criteria(Column.getColumn("DONotificationModule", "NAME"), moduleName, QueryConstants.EQUAL);
        sq.setCriteria(criteria);
        sq.addSelectColumn(Column.getColumn("DONotificationModule", "*"));
        DataObject daobCheck = zrHandler.getDataObject(sq);
        // An insert happens only when the exact-name query returns nothing.
        if (daobCheck.isEmpty()) {
            DataObject doab = zrHandler.constructDataObject();
            Row prow = new Row("DONotificationModule");
            prow.set("NAME", moduleName);
            doab.addRow(prow);
            zrHandler.addDataObject(doab);
        }
    }

    /**
     * Deletes every DONotificationModule row whose NAME equals the given module. It does not check
     * first and does not touch the XML model.
     */
    void removeZRModuleName(String moduleName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DONotificationModule", "NAME"), moduleName, QueryConstants.EQUAL);
        zrHandler.deleteData(criteria);
    }

    /**
     * Promotes the temp snapshot of the working XML to be the copy XML that the next startModeling
     * diffs against, then deletes the temp file. startModeling calls it only after all remote
     * changes have gone through.
     */
    public void copyZRMEModulesXMlFile() throws Exception {

        // The existence check is on the copy file, the destination. When the copy does not exist
        // yet, nothing is copied and the temp file is left in place.
        File backupFile = new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_PATH));
        // FileUtils.copyFile overwrites the destination with the temp file's content.
        if (backupFile.exists()) {
            try {
                // Any copy failure is logged with its cause and rethrown as a plain Exception
                // carrying only the message.
                FileUtils.copyFile(new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH)), new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_PATH)));
            } catch (Exception e) { // Catch exception if any
                String message = "Exception in copying the file ZRMEModules.xml to ZRMEModulesCopy.xml";
                ZRLogger.log(Level.INFO, message, e);
                throw new Exception(message);
            } finally {
                // Runs even when the copy fails, so a failed promotion also drops the snapshot.
                // The next startModeling takes a new snapshot anyway.
                File f = new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH));
                if (f.exists()) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Snapshots the working XML into the temp file. startModeling calls it before reading, so the
     * diff works on a fixed copy even if the working file changes during the run.
     */
    public void copyZRMEModulesXMlTempFile() throws Exception {
        // Nothing is copied when the working XML does not exist, and the later parse of the temp
        // file then depends on whatever file is already at that path.
        File backupFile = new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME));
        if (backupFile.exists()) {
            try {
                // FileUtils.copyFile creates or overwrites the temp file with the working file's
                // current content.
                FileUtils.copyFile(new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME)), new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH)));
            } catch (Exception e) { // Catch exception if any
                String message = "Exception in copying the file ZRMEModules.xml to ZRMEModulesCopy_temp.xml";
                ZRLogger.log(Level.INFO, message, e);
                throw new Exception(message);
            }
        }
    }

    /**
     * Creates a module's table in the remote workspace from its working-XML columns. For each
     * column it resolves the data type, the hidden flag, the template name and whether the column
     * is a lookup into another module. Columns beyond the first 25 are added after the table is
     * created. If the table already exists, its columns are added instead. It then records the
     * module's sync query entry and its DONotificationModule row.
     */
    void addingNewModuleInReports(String moduleName, ReportClient rc, HashMap workModules, HashMap config, String rootUserEmailId) throws Exception {
        ZRLogger.log(Level.INFO, "Adding module :" + moduleName + " in Working xml file");
        ModuleDetails moduleObj = aqb.getModuleDetails(moduleName);
        // If the model has no such module, nothing happens and no remote call is made.
        if (moduleObj != null) {

            String pkcolumnAliasName = null;
            Map<String, TableDetails> tableDetails = moduleObj.tableDetails;
            // Table-level attributes of the base table as strings, such as pkColumn,
            // uniqueColumns, matchingcols, parentModule and isTemplateTable. All later choices in
            // this method read from this map.
            Map mapPKColumn = tableDetails.get(moduleObj.baseTable).otherDetails;
            String description = (String) mapPKColumn.get("description");
            // uniqueColumns is preferred over pkColumn as the matching key. A matchingcols
            // attribute, checked near the end, overrides both.
            if (mapPKColumn.get("uniqueColumns") != null) {
                pkcolumnAliasName = (String) mapPKColumn.get("uniqueColumns");
            } else {
                pkcolumnAliasName = (String) mapPKColumn.get("pkColumn");
            }
            String isTemplateTable = (String) mapPKColumn.get("isTemplateTable");
            JSONObject json = new JSONObject();
            // workModules maps module name to a map of table name (or alias) to a map of column
            // name to alias. HashMap iteration decides the column order sent to the server, not
            // the order in the XML.
            HashMap newModule = (HashMap) workModules.get(moduleName);
            Iterator it = newModule.entrySet().iterator();
            JSONArray jsonArray = new JSONArray();
            boolean skipLicense = Boolean.FALSE;
            String referredModule = null;
            Boolean mainPkColumnCreated = Boolean.FALSE;
            JSONArray secondHalfColumnList = null;
            // Columns from every table of the module go into one flat jsonArray, because the
            // module becomes a single remote table.
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                String tableName = (String) pair.getKey();
                HashMap columnMap = (HashMap) pair.getValue();
                // Written on each table iteration with the same values, so the result does not
                // depend on how many tables there are.
                json.put("TABLENAME", moduleName);
                json.put("TABLEDESCRIPTION", description);
                ZRLogger.log(Level.INFO, "Adding table Name in wokring xml file :" + tableName);
                Iterator it1 = columnMap.entrySet().iterator();
                while (it1.hasNext()) {
                    Map.Entry pair1 = (Map.Entry) it1.next();
                    String columnName = (String) pair1.getKey();
                    String columnAlias = (String) pair1.getValue();
                    JSONObject colum = new JSONObject();
                    colum.put("COLUMNNAME", columnAlias);
                    ZRLogger.log(Level.INFO, "adding column " + columnName + " alias Name" + columnAlias);
                    // Type, hide flag and template name come from the model first. The database
                    // metadata below is consulted only when the model has no type.
                    String type = aqb.getSDPDataType(moduleName, tableName, columnName);
                    String hide = aqb.isColumnTypeHide(moduleName, tableName, columnName);
                    String tempName = aqb.getColumnTemplateName(moduleName, tableName, columnName);
                    colum.put("TEMPNAME", tempName);
                    String actualTableName;
                    // Fallback type lookup. The column may belong to a table other than the one it
                    // is listed under, so the temp snapshot is searched for its real table. If
                    // none is found, the listed table's database definition is used.
                    if (type == null) {
                        ZRLogger.log(Level.INFO, "finding actual table Name module Name " + moduleName + " columnName " + columnName);
                        actualTableName = aqb.getAcutalTableName(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH), moduleName, columnName);
                        ZRLogger.log(Level.INFO, "actual Table Name" + actualTableName);
                        if (actualTableName != null) {
                            type = MetaDataUtil.getTableDefinitionByName(actualTableName).getColumnDefinitionByName(columnName).getDataType();
                        } else {
                            type = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName).getDataType();
                        }
                    }
                    // Mapped to a remote type name. Unmapped names such as "TIMESTAMP" pass
                    // through unchanged, so the remote side receives the raw database type.
                    if (type != null) {
                        type = getZRDataType(type);
                    }
                    ZRLogger.log(Level.INFO, "the " + columnName + " type is " + type);
                    colum.put("DATATYPE", type);
                    colum.put("DEFAULT", "null");
                    colum.put("MANDATORY", "No");
                    // Only a hide value equal to "yes" in any case marks the column hidden. Any
                    // other value sends no ISHIDE key.
                    if (hide != null && hide.equalsIgnoreCase("yes")) {
                        colum.put("ISHIDE", "true");
                    }
                    JSONObject lookup = new JSONObject();
                    // A module with a parentModule is flagged so that skipLicense is sent as
                    // ZOHO_EXCLUDE_RESOURCE. The first column whose alias equals pkColumn,
                    // ignoring case, becomes a NUMBER lookup into the parent module.
                    // mainPkColumnCreated keeps this to one column.
                    if (mapPKColumn.get("parentModule") != null) {
                        skipLicense = Boolean.TRUE;
                        referredModule = (String) mapPKColumn.get("parentModule");
                        String mainPKColumn = (String) mapPKColumn.get("pkColumn");
                        // Because of the mainPkColumnCreated guard, a second column with the same
                        // alias in another table is not made a parent lookup here.
                        if (mainPKColumn != null && !mainPkColumnCreated) {
                            if (mainPKColumn.equalsIgnoreCase(columnAlias)) {
                                colum.put("DATATYPE", "NUMBER");
                                lookup.put("TABLENAME", referredModule);
                                lookup.put("COLUMNNAME", columnAlias);
                                colum.put("LOOKUPCOLUMN", lookup);
                                mainPkColumnCreated = Boolean.TRUE;
                            }
                        }
                    }
                    // referredModule lives across columns. A parent found for one column but not
                    // used as a lookup is re-checked against the next column's alias with
                    // isModuleExistsForGivenPkColumn rather than looked up again. A failed check
                    // resets it to null.
                    Boolean isValidLookupColumn = Boolean.FALSE;
                    // When a parentModule attribute exists, referredModule was reassigned just
                    // above for every column, so this branch always runs for such modules.
                    if (referredModule != null) {
                        isValidLookupColumn = aqb.isModuleExistsForGivenPkColumn(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH), referredModule, columnAlias);
                        if (!isValidLookupColumn) {
                            referredModule = null;
                        }
                    } else {
                        // Without a known parent, the temp snapshot is asked which module, if any,
                        // has this alias as its key column.
                        referredModule = aqb.getParentModuleName(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH), moduleName, columnAlias);
                    }
                    // A parent is used only if aqb.isLookUpColumn confirms this column. After use,
                    // referredModule is cleared so the next column searches afresh.
                    if (referredModule != null || isValidLookupColumn) {
                        if (aqb.isLookUpColumn(moduleObj, columnName, columnAlias)) {
                            colum.put("DATATYPE", "NUMBER");
                            lookup.put("TABLENAME", referredModule);
                            lookup.put("COLUMNNAME", columnAlias);
                            colum.put("LOOKUPCOLUMN", lookup);
                            // Clearing here is what makes each lookup apply to one column and not
                            // carry over to the next.
                            referredModule = null;
                        }
                    }
                    // Every column is added, lookup or not. Lookups differ only in DATATYPE NUMBER
                    // and the nested LOOKUPCOLUMN.
                    jsonArray.put(colum);
                }
            }
            // Columns beyond the first 25 are added in a separate call after the table is created
            int limit = 25;
            // Example: 40 columns give 25 in the create call and 15 in secondHalfColumnList, which
            // go through addColumnsInReports once the table exists. With 25 or fewer,
            // secondHalfColumnList stays null.
            if (jsonArray.length() > limit) {
                JSONArray firstHalfColumnList = new JSONArray();
                secondHalfColumnList = new JSONArray();
                int i = 0;
                for (i = 0; i < limit; i++) {
                    firstHalfColumnList.put(jsonArray.get(i));
                }
                for (i = limit; i < jsonArray.length(); i++) {
                    secondHalfColumnList.put(jsonArray.get(i));
                }
                jsonArray = firstHalfColumnList;
            }

            // SYSTEMTABLE is always sent as "true" with the create payload.
            json.put("COLUMNS", jsonArray);
            json.put("SYSTEMTABLE", "true");
            ZRLogger.log(Level.INFO, "Table Creation Json String " + json.toString());
            // The caller's config map is changed in place, so these keys stay in it for any later
            // module created with the same map in the same startModeling iteration.
            config.put("ZOHO_EXCLUDE_RESOURCE", skipLicense);
            config.put("APLUSCompactVersion", ConfigurationInterface.getConfigDetails("APLUSCompactVersion"));
            // The create call is skipped for template tables and for tables aqb already knows
            // remotely. Both cases fall through to adding columns to the existing table.
            if ((isTemplateTable == null || !"true".equalsIgnoreCase(isTemplateTable)) && !aqb.checkTableZRMetaData(moduleName)) {

                try {
                    String uri = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName());
                    checkApiCallsCount();
                    rc.createTable(uri, json.toString(), config);
                } catch (ServerException se) {
                    // Code 7111 is handled as "table already exists", so columns are added to it
                    // instead. Code 7005 becomes IntegrationException 6005. Any other code is
                    // logged and rethrown as a plain Exception.
                    if (se.getErrorCode() == 7111) {
                        //if the table is already exists need to perfrom the add column operations
                        ZRLogger.log(Level.INFO, "Table is already exists , so adding columns ====>>>" + moduleName);
                        addColumnsInReports(moduleName, json);
                    } else if (se.getErrorCode() == 7005) {
                        // The server exception is replaced, not wrapped, so only the integration
                        // code reaches the caller.
                        throw new IntegrationException(6005);
                    } else {
                        String message = "Exception in creating table at zoho reports";
                        ZRLogger.log(Level.INFO, message, se);
                        throw new Exception(message);
                    }
                }
            } else {
                // Same column path as the 7111 case, taken without a create attempt.
                ZRLogger.log(Level.INFO, "Table is already exists , so adding columns ====>>>" + moduleName);
                addColumnsInReports(moduleName, json);
            }
            // Runs after either branch above, so the overflow columns are added whether the table
            // was just created or already existed.
            if (secondHalfColumnList != null) {
                JSONObject obj = new JSONObject();
                obj.put("COLUMNS", secondHalfColumnList);
                addColumnsInReports(moduleName, obj);
            }
            // matchingcols, when set, wins over the uniqueColumns or pkColumn key chosen earlier.
            if (mapPKColumn.get("matchingcols") != null) {
                updateTableChangesInDatabaseSQLQueryXML(moduleName, (String) mapPKColumn.get("matchingcols"));
            } else {
                updateTableChangesInDatabaseSQLQueryXML(moduleName, pkcolumnAliasName);
            }
            // The module row is added last. updateTableChangesInDatabaseSQLQueryXML adds a Query
            // only when a module ID exists, so a module first registered here gets no query entry
            // in this call.
            addZRModuleInfo(moduleName);
        }
    }

    /**
     * Syncs the remote workspace with the working XML. It cleans the model, snapshots the working
     * file, and, if its modification time differs from the last run, diffs the snapshot against
     * the copy XML in two passes: removals from the copy's point of view, then additions and
     * renames from the snapshot's. Only after both passes are the time recorded and the snapshot
     * promoted to copy, so a failed run is retried in full next time.
     */
    public void startModeling(boolean isFullSync) throws Exception {
        try {
            // Cleans the model against the database first, so the diff does not try to sync
            // modules, tables or columns whose database objects are gone.
            removeInvalidSchema();

            // A full sync asks the framework to repopulate the additional fields of every module
            // before the snapshot is taken.
            if (isFullSync) {
                zrHandler.populateModuleAdditionalFields("AllModules");
            }
            //First need to copy the working xml file to temp working file zrmemodules_copy_temp.xml
            copyZRMEModulesXMlTempFile();
            // Only the count is reset. apiCallsStartTime keeps any window left open by an earlier
            // run.
            apiCallsCount = 0;
            // Time of the working file, not of the snapshot. It is stored only after success, so
            // an unchanged file skips the diff on later runs.
            long time = commonUtil.getLastModifiedTime(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME));

            // True on the first run (lastModifiedTime 0) and whenever the time differs in either
            // direction.
            if (isModuleXMLFileChanged(time)) {
                ZRLogger.log(Level.INFO, "Inside taking the diff between zrmemodules.xml and zrmemodules_copy.xml file");
                // Reloads the model manager from the workspace's current metadata, so the later
                // checkTableZRMetaData and checkColumnZRMetaData calls answer against what the
                // workspace reports now.
                AQBManager.getInstance().loadModules(zrConfigurator.getWorkspaceMetadata(ReportClientWrapper.getInstance().getReportClient()));
                // The snapshot taken above plays the role of the working file for the whole diff.
                Document working = commonUtil.getAsXMLDoc(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH));
                Document copy = commonUtil.getAsXMLDoc(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_PATH));

                // Every module element at any depth in each document, in document order.
                NodeList workList = working.getElementsByTagName("module");
                NodeList copyList = copy.getElementsByTagName("module");

                String rootUserEmailId = ConfigurationInterface.getConfigDetails("EmailID");
                ReportClient rc = ReportClientWrapper.getInstance().getReportClient();

                // Both mappings are keyed module, then table name or alias, then column name to
                // alias, the same key scheme the node loops below rebuild.
                HashMap workModules = aqb.loadModulesMappings(workList, false);
                HashMap copyModules = aqb.loadModulesMappings(copyList, false);
                // Holds modules created in this run, so a module reached both directly and as a
                // dependency or parent is created once.
                List addedModuleList = new ArrayList();
                ZRLogger.log(Level.INFO, "comparing the copyxml file to working xml file, removing the removing the removed columns and modules at reports.zoho.com");

                // Pass 1 walks the copy, the last applied state, and removes from the remote side
                // whatever the snapshot no longer has.
                for (int i = 0; i < copyList.getLength(); i++) {
                    // A fresh map per module, carrying the flag that also deletes dependent views.
                    HashMap config = new HashMap();
                    config.put("ZOHO_DELETE_DEPEND_VIEW", "true");
                    config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
                    // Module elements without a name attribute are skipped.
                    if (copyList.item(i).getAttributes().getNamedItem("name") != null) {
                        String moduleName = copyList.item(i).getAttributes().getNamedItem("name").getNodeValue();

                        // The module is absent from the snapshot: its remote table and dependent
                        // views are deleted if the model still knows it, and its sync query entry
                        // is removed in either case.
                        if (workModules.get(moduleName) == null) {
                            ZRLogger.log(Level.INFO, "removing the table at reports.zoho.com , the table Name :" + moduleName);
                            try {
                                // Deletion is attempted only when the model lists the table
                                // remotely, which avoids an API call for tables already gone.
                                if (aqb.checkTableZRMetaData(moduleName)) {
                                    String uri = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName());
                                    checkApiCallsCount();
                                    rc.deleteView(uri, moduleName, Boolean.TRUE, config);
                                } else {
                                    ZRLogger.log(Level.INFO, "table already deleted Name :::" + moduleName);
                                }
                            } catch (ServerException se) {
                                // These two codes are logged as "already deleted". Any other
                                // server error aborts the run through the outer catch.
                                if (se.getErrorCode() == 7138 || se.getErrorCode() == 7105) {
                                    ZRLogger.log(Level.INFO, "table already deleted Name :::" + moduleName);
                                } else {
                                    String message = "Exception in adding columns at Advanced Analytics";
                                    ZRLogger.log(Level.INFO, message, se);
                                    throw new Exception(message);
                                }
                            }
                            // Runs after a successful delete or an already-deleted case alike, so
                            // the query file stops listing the module.
                            removeTableChangesInDatabaseSQLQueryXML(moduleName);
                        } else {
                            ZRLogger.log(Level.INFO, "removing columns at reports.zoho.com, under the table " + moduleName);
                            // The module exists on both sides, so removed tables and removed
                            // columns are found by comparing the two maps.
                            HashMap workTableMap = (HashMap) workModules.get(moduleName);
                            HashMap copyTableMap = (HashMap) copyModules.get(moduleName);
                            // Child nodes include whitespace text nodes. Their attributes are
                            // null, so the checks below skip them.
                            NodeList tables = copyList.item(i).getChildNodes();
                            String tableURI = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName(), moduleName);
                            for (int j = 0; j < tables.getLength(); j++) {
                                // The table key is the dynamic table name, replaced by the alias
                                // when one is present. This must match the keys
                                // loadModulesMappings produced.
                                if (tables.item(j).getAttributes() != null && tables.item(j).getAttributes().getNamedItem("name") != null) {
                                    String tableName = zrHandler.getMDHDynamicTableName(tables.item(j).getAttributes().getNamedItem("name").getNodeValue());
                                    ZRLogger.log(Level.INFO, "finding the removed columns under the module " + moduleName + "table Name " + tableName);
                                    // An alias wins over the name, so aliased copies of one table
                                    // are tracked separately.
                                    if (tables.item(j).getAttributes().getNamedItem("alias") != null) {
                                        tableName = tables.item(j).getAttributes().getNamedItem("alias").getNodeValue();
                                    }
                                    // A table removed from the snapshot takes all of its copy-side
                                    // columns with it. Each column is deleted from the module's
                                    // single remote table.
                                    if (workTableMap.get(tableName) == null) {
                                        ZRLogger.log(Level.INFO, "removing the all columns under the module " + moduleName + " under table " + tableName + " as the table is removed in working xml file");
                                        HashMap copyColumnMap = (HashMap) copyTableMap.get(tableName);
                                        // Values are aliases, the names the columns carry
                                        // remotely.
                                        Iterator it = copyColumnMap.entrySet().iterator();
                                        while (it.hasNext()) {
                                            Map.Entry pair = (Map.Entry) it.next();
                                            String columnAlias = (String) pair.getValue();
                                            try {
                                                if (aqb.checkColumnZRMetaData(moduleName, columnAlias)) {
                                                    checkApiCallsCount();
                                                    rc.deleteColumn(tableURI, columnAlias, config);
                                                } else {
                                                    ZRLogger.log(Level.INFO, "column already deleted Name :::" + columnAlias + " table Name ::" + tableName);
                                                }

                                            } catch (ServerException se) {
                                                if (se.getErrorCode() == 7128 || se.getErrorCode() == 7166 || se.getErrorCode() == 7107 || se.getErrorCode() == 7105) {
                                                    ZRLogger.log(Level.INFO, "column already deleted Name :::" + columnAlias + " table Name ::" + tableName);
                                                } else {
                                                    String message = "Exception in adding columns at Advanced Analytics";
                                                    ZRLogger.log(Level.INFO, message, se);
                                                    throw new Exception(message);
                                                }
                                            }
                                        }
                                    } else {
                                        // The table is on both sides, so each non-static copy
                                        // column whose name is missing from the snapshot is
                                        // deleted.
                                        HashMap workColumnMap = (HashMap) workTableMap.get(tableName);
                                        NodeList columns = tables.item(j).getChildNodes();

                                        // Walks the copy's column nodes, so only columns that were
                                        // once applied are candidates for removal.
                                        for (int k = 0; k < columns.getLength(); k++) {
                                            if (columns.item(k).getAttributes() != null) {
                                                //Need to check with static columns.
                                                boolean isStatic = false;
                                                // Static columns are never removed by the diff,
                                                // whether they are marked static in the copy XML
                                                // here or in the current model below.
                                                if (columns.item(k).getAttributes().getNamedItem("isStatic") != null && "true".equals(columns.item(k).getAttributes().getNamedItem("isStatic").getNodeValue())) {
                                                    isStatic = true;
                                                }
                                                if (!isStatic) {
                                                    String columnName = columns.item(k).getAttributes().getNamedItem("name").getNodeValue();
                                                    String aliasName = columns.item(k).getAttributes().getNamedItem("alias").getNodeValue();

                                                    // Compared by column name. A column kept under a new
                                                    // alias is handled by the rename in pass 2, not
                                                    // removed.
                                                    if (workColumnMap.get(columnName) == null) {
                                                        // The current model is looked up by alias. A null
                                                        // result, when the column is gone from the model,
                                                        // still allows the delete.
                                                        ColumnDetails currentColumn = aqb.getModuleDetails(moduleName).tableDetails.get(tableName).columns.get(aliasName);
                                                        // A column the copy does not mark static but the
                                                        // current model does is kept.
                                                        if (currentColumn == null || !currentColumn.isStatic) {
                                                            ZRLogger.log(Level.INFO, "removing the column alias" + aliasName + " under the module" + moduleName + " under table Name" + tableName);
                                                            try {
                                                                // Deleted only if the model still lists it remotely.
                                                                if (aqb.checkColumnZRMetaData(moduleName, aliasName)) {
                                                                    checkApiCallsCount();
                                                                    rc.deleteColumn(tableURI, aliasName, config);

                                                                } else {
                                                                    ZRLogger.log(Level.INFO, "column already deleted Name :::" + aliasName + " table Name ::" + tableName);
                                                                }
                                                            } catch (ServerException se) {
                                                                // Only code 7107 is tolerated in this branch, while
                                                                // the table-removal branch tolerates four codes.
                                                                if (se.getErrorCode() == 7107) {
                                                                    ZRLogger.log(Level.INFO, "column already deleted Name :::" + aliasName + " table Name ::" + tableName);
                                                                } else {
                                                                    String message = "Exception in adding columns at Advanced Analytics";
                                                                    ZRLogger.log(Level.INFO, message, se);
                                                                    throw new Exception(message);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Pass 2 walks the snapshot and adds to the remote side whatever the copy lacks:
                // new modules, new tables, new columns and changed aliases.
                for (int i = 0; i < workList.getLength(); i++) {
                    // One config map per module iteration. The lookup keys written for any column
                    // stay in it for the rest of this module's columns and for dependency modules
                    // created in the same iteration.
                    HashMap config = new HashMap();
                    config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
                    config.put("APLUSCompactVersion", ConfigurationInterface.getConfigDetails("APLUSCompactVersion"));
                    if (workList.item(i).getAttributes().getNamedItem("name") != null) {
                        String moduleName = workList.item(i).getAttributes().getNamedItem("name").getNodeValue();

                        // A module missing from the copy is created in full by
                        // addingNewModuleInReports.
                        if (copyModules.get(moduleName) == null) {
                            // Skipped if the module was already created earlier in this run as
                            // another module's dependency or parent.
                            if (!addedModuleList.contains(moduleName)) {
                                addingNewModuleInReports(moduleName, rc, workModules, config, rootUserEmailId);
                                addedModuleList.add(moduleName);
                            }
                        } else {
                            ZRLogger.log(Level.INFO, " Inside comparing the the module name is already exists in zrmemodules.xml file, Module Name :" + moduleName);
                            String actualTableName;
                            // Both maps are present here, because the module exists on both sides.
                            HashMap copyTableMap = (HashMap) copyModules.get(moduleName);
                            HashMap workTableMap = (HashMap) workModules.get(moduleName);
                            NodeList tables = workList.item(i).getChildNodes();
                            String tableURI = rc.getURI(rootUserEmailId, zrConfigurator.getZRDatabaseName(), moduleName);
                            String referredModuleConstant;

                            for (int j = 0; j < tables.getLength(); j++) {
                                if (tables.item(j).getAttributes() != null && tables.item(j).getAttributes().getNamedItem("name") != null) {
                                    String tableName = zrHandler.getMDHDynamicTableName(tables.item(j).getAttributes().getNamedItem("name").getNodeValue());

                                    if (tables.item(j).getAttributes().getNamedItem("alias") != null) {
                                        tableName = tables.item(j).getAttributes().getNamedItem("alias").getNodeValue();
                                    }
                                    //For multi select tables we need to check dependency and parent module name, if we have any dependency in working xml then we need to check either that dependency is available or not in copy xml , if it is not available then we need to add dependency module.
                                    ModuleDetails moduleOBj = aqb.getModuleDetails(moduleName);
                                    Map<String, TableDetails> moduleTable = moduleOBj.tableDetails;
                                    // Cleared for each table, so a parent found for one table
                                    // seeds lookups only for that table's columns.
                                    referredModuleConstant = null;

                                    // Dependency and parent handling runs only when the model has
                                    // the module's base table.
                                    if (moduleTable != null && moduleTable.get(moduleOBj.baseTable) != null) {
                                        Map mapPKColumn = moduleTable.get(moduleOBj.baseTable).otherDetails;
                                        // dependency is a comma-separated module list. For example
                                        // "A,B" with B missing from the copy creates B before this
                                        // module's new columns are added.
                                        if (mapPKColumn.get("dependency") != null) {
                                            String dependancyString = (String) mapPKColumn.get("dependency");
                                            // StringTokenizer skips empty tokens, so "A,,B" yields
                                            // A and B. Spaces are kept as part of the names.
                                            StringTokenizer st = new StringTokenizer(dependancyString, ",");
                                            while (st.hasMoreTokens()) {
                                                String mName = st.nextToken();
                                                if (copyModules.get(mName) == null) {
                                                    if (!addedModuleList.contains(mName)) {
                                                        addingNewModuleInReports(mName, rc, workModules, config, rootUserEmailId);
                                                        addedModuleList.add(mName);
                                                    }
                                                }
                                            }

                                        }
                                        // A parent module missing from the copy is created and
                                        // remembered, so the columns below can become lookups into
                                        // it.
                                        if (mapPKColumn.get("parentModule") != null && copyModules.get(mapPKColumn.get("parentModule")) == null) {
                                            String mName = (String) mapPKColumn.get("parentModule");

                                            // Set even if the parent was created earlier in this
                                            // run, so lookups still see it.
                                            referredModuleConstant = mName;
                                            if (!addedModuleList.contains(mName)) {
                                                addingNewModuleInReports(mName, rc, workModules, config, rootUserEmailId);
                                                addedModuleList.add(mName);
                                            }
                                        }
                                    }
                                    // A table missing from the copy has every one of its snapshot
                                    // columns added to the module's remote table.
                                    if (copyTableMap.get(tableName) == null) {
                                        ZRLogger.log(Level.INFO, "table name " + tableName + "is not exists,So adding with associated columns");
                                        HashMap workColumnMap = (HashMap) workTableMap.get(tableName);
                                        MetaDataUtil.getTableDefinitionByName(tableName);
                                        // The model's TableDetails supplies each column's lookup
                                        // and ignoreError flags by alias.
                                        TableDetails tableDetailsObj = moduleTable.get(tableName);
                                        if (workColumnMap != null) {
                                            //if the alias name is not available in ZRMEModule_Temp.xml then we need to fetch the parent module from this.
                                            String referredModule = referredModuleConstant;
                                            // HashMap order decides the order in which the columns
                                            // are added remotely.
                                            Iterator it = workColumnMap.entrySet().iterator();
                                            while (it.hasNext()) {
                                                Map.Entry pair = (Map.Entry) it.next();
                                                String columnName = (String) pair.getKey();
                                                String columnAlias = (String) pair.getValue();
                                                // Looked up by alias. The flags read from it below
                                                // fail with a NullPointerException if the model has
                                                // no column under that alias.
                                                ColumnDetails columnObj = tableDetailsObj.columns.get(columnAlias);

                                                ZRLogger.log(Level.INFO, " column Name" + columnName);

                                                // Type resolution follows the same
                                                // model-then-database fallback as in
                                                // addingNewModuleInReports.
                                                String type = aqb.getSDPDataType(moduleName, tableName, columnName);
                                                if (type == null) {
                                                    actualTableName = aqb.getAcutalTableName(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH), moduleName, columnName);
                                                    if (actualTableName != null) {
                                                        type = MetaDataUtil.getTableDefinitionByName(actualTableName).getColumnDefinitionByName(columnName).getDataType();
                                                    } else {
                                                        type = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName).getDataType();
                                                    }
                                                }
                                                if (type != null) {
                                                    type = getZRDataType(type);
                                                }
                                                // Same referredModule carry-over as in
                                                // addingNewModuleInReports: an unused parent is
                                                // re-validated against the next alias, and a used
                                                // one is cleared.
                                                Boolean isValidLookupColumn = Boolean.FALSE;

                                                // Seeded from referredModuleConstant, so a freshly
                                                // created parent module is checked against each
                                                // column until one column uses it.
                                                if (referredModule != null) {
                                                    isValidLookupColumn = aqb.isModuleExistsForGivenPkColumn(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH), referredModule, columnAlias);
                                                    if (!isValidLookupColumn) {
                                                        referredModule = null;
                                                    }
                                                } else {
                                                    referredModule = aqb.getParentModuleName(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH), moduleName, columnAlias);
                                                }
                                                // Becomes a lookup only when the model marks the
                                                // column lookup. Otherwise the column is added with
                                                // its resolved plain type.
                                                if (referredModule != null || isValidLookupColumn) {
                                                    // Writes the lookup keys into the shared config,
                                                    // where they remain for the later columns of this
                                                    // module iteration.
                                                    if (columnObj.lookup) {
                                                        type = "LOOKUP";
                                                        String ifErrorOnConversion = "ABORT";
                                                        config.put("ZOHO_REFERREDTABLE", referredModule);
                                                        config.put("ZOHO_REFERREDCOLUMN", columnAlias);
                                                        config.put("ZOHO_IFERRORONCONVERSION", ifErrorOnConversion);
                                                        referredModule = null;
                                                    }

                                                }
                                                ZRLogger.log(Level.INFO, "column Type" + type);
                                                try {
                                                    // Added only when the model does not already list it
                                                    // remotely.
                                                    if (!aqb.checkColumnZRMetaData(moduleName, columnAlias)) {
                                                        checkApiCallsCount();
                                                        rc.addColumn(tableURI, columnAlias, type, config);
                                                    } else {
                                                        ZRLogger.log(Level.INFO, "Column already exists " + tableURI + " columnAlias " + columnAlias + " config " + config);
                                                    }
                                                } catch (ServerException se) {
                                                    // Only 7128 is treated as "already created". Other
                                                    // server errors stop the run unless the model column
                                                    // has ignoreError set.
                                                    if (se.getErrorCode() == 7128) {
                                                        //we can ignore the exception since the column is already created.
                                                        ZRLogger.log(Level.INFO, "Column already exists columnAlias " + columnAlias + " config " + config);
                                                    } else {
                                                        String message = "Exception in adding columns at Analytics";
                                                        ZRLogger.log(Level.INFO, message, se);
                                                        // ignoreError comes from the model's ColumnDetails,
                                                        // while the existing-table branch below reads it
                                                        // from the XML node attribute.
                                                        if (!columnObj.ignoreError) {
                                                            throw new Exception(message);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // The table exists on both sides: the snapshot's columns
                                        // are walked to find additions and renamed aliases.
                                        ZRLogger.log(Level.INFO, "the " + tableName + " is already exists , so comparing columns");
                                        HashMap copyColumnMap = (HashMap) copyTableMap.get(tableName);
                                        NodeList columns = tables.item(j).getChildNodes();
                                        // Starts from the same parent as the new-table branch and
                                        // is carried and cleared across columns in the same way.
                                        String referredModule = referredModuleConstant;

                                        // Static columns are skipped, as in pass 1, so they are
                                        // never added or renamed by the diff.
                                        for (int k = 0; k < columns.getLength(); k++) {
                                            if (columns.item(k).getAttributes() != null) {
                                                //Need to check with static columns.
                                                boolean isStatic = false;
                                                if (columns.item(k).getAttributes().getNamedItem("isStatic") != null && "true".equals(columns.item(k).getAttributes().getNamedItem("isStatic").getNodeValue())) {
                                                    isStatic = true;
                                                }
                                                if (!isStatic) {
                                                    String columnName = columns.item(k).getAttributes().getNamedItem("name").getNodeValue();
                                                    String aliasName = columns.item(k).getAttributes().getNamedItem("alias").getNodeValue();
                                                    // Defaults to true when the node has no lookup
                                                    // attribute, so a valid parent turns the column into
                                                    // a lookup unless the XML says lookup="false".
                                                    Boolean columnLookup = true;
                                                    Boolean ignoreError = false;
                                                    // Boolean.valueOf gives true only for "true" in any
                                                    // case. Other text gives false.
                                                    if (columns.item(k).getAttributes().getNamedItem("lookup") != null) {
                                                        columnLookup = Boolean.valueOf(columns.item(k).getAttributes().getNamedItem("lookup").getNodeValue());
                                                    }
                                                    if (columns.item(k).getAttributes().getNamedItem("ignoreError") != null) {
                                                        ignoreError = Boolean.valueOf(columns.item(k).getAttributes().getNamedItem("ignoreError").getNodeValue());
                                                    }
                                                    // A name missing from the copy means a new column. A
                                                    // name present with another alias means a rename.
                                                    if (copyColumnMap.get(columnName) == null) {
                                                        ZRLogger.log(Level.INFO, "adding columns name " + columnName);
                                                        MetaDataUtil.getTableDefinitionByName(tableName);
                                                        // Type resolution mirrors the new-table branch,
                                                        // using aliasName for the lookup checks.
                                                        String type = aqb.getSDPDataType(moduleName, tableName, columnName);
                                                        if (type == null) {
                                                            actualTableName = aqb.getAcutalTableName(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH), moduleName, columnName);
                                                            if (actualTableName != null) {
                                                                type = MetaDataUtil.getTableDefinitionByName(actualTableName).getColumnDefinitionByName(columnName).getDataType();
                                                            } else {
                                                                type = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName).getDataType();
                                                            }
                                                        }
                                                        if (type != null) {
                                                            type = getZRDataType(type);
                                                        }
                                                        // Same per-column parent validation as above, keyed
                                                        // by this node's alias.
                                                        Boolean isValidLookupColumn = Boolean.FALSE;

                                                        if (referredModule != null) {
                                                            isValidLookupColumn = aqb.isModuleExistsForGivenPkColumn(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH), referredModule, aliasName);
                                                            if (!isValidLookupColumn) {
                                                                referredModule = null;
                                                            }
                                                        } else {
                                                            referredModule = aqb.getParentModuleName(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULE_COPY_TEMP_PATH), moduleName, aliasName);
                                                        }
                                                        // Uses the XML lookup flag here rather than the
                                                        // model's, so the two branches can decide
                                                        // differently for the same column.
                                                        if (referredModule != null || isValidLookupColumn) {
                                                            if (columnLookup) {
                                                                type = "LOOKUP";
                                                                String ifErrorOnConversion = "ABORT";
                                                                config.put("ZOHO_REFERREDTABLE", referredModule);
                                                                config.put("ZOHO_REFERREDCOLUMN", aliasName);
                                                                config.put("ZOHO_IFERRORONCONVERSION", ifErrorOnConversion);
                                                                referredModule = null;
                                                            }
                                                        }
                                                        ZRLogger.log(Level.INFO, "type " + type + "adding columns name " + columnName);
                                                        try {
                                                            // A column the model already lists remotely is
                                                            // logged and skipped.
                                                            if (!aqb.checkColumnZRMetaData(moduleName, aliasName)) {
                                                                checkApiCallsCount();
                                                                rc.addColumn(tableURI, aliasName, type, config);
                                                            } else {
                                                                ZRLogger.log(Level.INFO, "column Name already exists ====>>" + aliasName);
                                                            }
                                                        } catch (ServerException se) {
                                                            // Only 7128 is tolerated. The XML node's ignoreError
                                                            // decides whether other server errors stop the run.
                                                            if (se.getErrorCode() == 7128) {
                                                                //we can ignore the exception since the column is already created.
                                                                ZRLogger.log(Level.INFO, "column Name already exists ====>>" + aliasName);
                                                            } else {
                                                                String message = "Exception in adding columns at reports.zoho.com";
                                                                ZRLogger.log(Level.INFO, message, se);
                                                                if (!ignoreError) {
                                                                    throw new Exception(message);
                                                                }
                                                            }
                                                        }
                                                    } else {
                                                        // Example: the copy maps SUBJECT to "Title" and the
                                                        // snapshot gives alias "Subject Line". With no
                                                        // differing template name, the remote column "Title"
                                                        // is renamed to "Subject Line".
                                                        if (copyColumnMap.get(columnName) != null && !copyColumnMap.get(columnName).equals(aliasName)) {
                                                            //In Analytics we need to pass either old alias or old column name.
                                                            String oldName = (String) copyColumnMap.get(columnName);
                                                            ZRLogger.log(Level.INFO, "renaming the column alias name finding old name and new name for the column :" + columnName);
                                                            // For multiselect tables the template name may not be found; the old alias is used then.
                                                            try {
                                                                // A differing template name replaces the old alias
                                                                // as the rename source, because a column created
                                                                // from a template may still carry that name
                                                                // remotely.
                                                                String tempName = aqb.getColumnTemplateName(moduleName, tableName, columnName);
                                                                // A template name equal to the old alias, ignoring
                                                                // case, changes nothing.
                                                                if (tempName != null && !tempName.equalsIgnoreCase(oldName)) {
                                                                    oldName = tempName;
                                                                }
                                                            } catch (Exception e) {
                                                                ZRLogger.log(Level.INFO, "multiselect column is renamed");
                                                            }
                                                            ZRLogger.log(Level.INFO, "renaming the column alias name old Name " + oldName + " new Name " + aliasName);
                                                            // Set again here because the same config map is
                                                            // shared with the add path in this module iteration.
                                                            config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
                                                            config.put("APLUSCompactVersion", ConfigurationInterface.getConfigDetails("APLUSCompactVersion"));

                                                            // Renamed only when the old name exists remotely and
                                                            // the new one does not. Both other cases are logged
                                                            // and skipped.
                                                            try {
                                                                // If the old name is gone, the column is not
                                                                // re-added here.
                                                                if (aqb.checkColumnZRMetaData(moduleName, oldName)) {
                                                                    if (!aqb.checkColumnZRMetaData(moduleName, aliasName)) {
                                                                        checkApiCallsCount();
                                                                        rc.renameColumn(tableURI, oldName, aliasName, config);
                                                                    } else {
                                                                        ZRLogger.log(Level.INFO, "column already exists Name :::" + aliasName + " table Name ::" + tableName);
                                                                    }
                                                                } else {
                                                                    ZRLogger.log(Level.INFO, "column already deleted Name :::" + oldName + " table Name ::" + tableName);
                                                                }
                                                            } catch (ServerException se) {
                                                                // These four codes are logged and skipped. Other
                                                                // server errors stop the run unless the node's
                                                                // ignoreError is true.
                                                                if (se.getErrorCode() == 7128 || se.getErrorCode() == 7166 || se.getErrorCode() == 7107 || se.getErrorCode() == 7105) {

                                                                    ZRLogger.log(Level.INFO, "column already deleted Name :::" + aliasName + " table Name ::" + tableName);
                                                                } else {
                                                                    String message = "Exception in renaming columns at Advanced Analytics";
                                                                    ZRLogger.log(Level.INFO, message, se);
                                                                    if (!ignoreError) {
                                                                        throw new Exception(message);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached only when no exception was thrown. Recording the time makes the next run
            // skip the diff if the working file is unchanged.
            resetZRModulesXMLLastModifiedTime(time);
            // Promotes the snapshot to be the new copy only after every remote change, so a failed
            // run diffs against the old copy next time.
            copyZRMEModulesXMlFile();
        } catch (Exception ex) {
            // Every failure, including a server error already logged above, is logged here again
            // with its stack trace.
            ZRLogger.log(Level.INFO, "Exception in comparing xml files ", ex);
            ex.printStackTrace();
            // The original exception type and message are not carried in what is thrown; callers
            // see only integration code 6006.
            throw new IntegrationException(6006);
        }
    }

    /**
     * Prunes the model against the database for modules registered in DONotificationModule. It
     * removes modules whose base table is gone, keeps one non-template module per base table,
     * removes tables that are gone, and removes meta-info columns whose database column is gone or
     * has no type. Within a table it keeps only the last alias of a repeated column name. Any
     * failure is logged with the entity being processed and rethrown.
     */
    public void removeInvalidSchema() throws Exception {
        // We need to remove the schema's which are not present in DB
        HashMap currentEntity = new HashMap();

        try {
            // Find duplicate tables
            HashMap modules = new HashMap();
            // All modules known to the model. Only those also registered in DONotificationModule
            // are checked.
            List moduleList = AQBManager.getInstance().getModuleList();
            Iterator moduleNames = moduleList.iterator();

            // Registered modules by name. Model modules without a row are left untouched.
            HashMap zrmemodules = getZRIntegModules();
            // While modules found
            while (moduleNames.hasNext()) {
                String moduleName = moduleNames.next().toString();
                // Cleared per module, so the error log shows only the current module, table and
                // column.
                currentEntity.clear();
                currentEntity.put("module", moduleName);

                // If the integrated modules contain current module
                if (zrmemodules.containsKey(moduleName)) {
                    // The model entry whose base table and tables are checked against database
                    // metadata.
                    ModuleDetails moduleObject = AQBManager.getInstance().getModuleDetails(moduleName);

                    // Remove module if base table is not present in db
                    if (MetaDataUtil.getTableDefinitionByName(moduleObject.baseTable) == null) {
                        // The whole module is removed, which also deletes its DONotificationModule
                        // row, and its tables are not visited.
                        removeModule(moduleName);
                        ZRLogger.log(Level.SEVERE, "Removing module:" + moduleName + " since it's base table is not present in db.");
                        continue;
                    }

                    // Base-table details used for the template check below.
                    TableDetails baseTableObject = moduleObject.tableDetails.get(moduleObject.baseTable);

                    // Template modules are exempt from the one-module-per-base-table rule, so
                    // several templates may share a base table.
                    if (baseTableObject.isTemplateTable == null || "false".equals(baseTableObject.isTemplateTable)) {
                        // Remove duplicate schema
                        if (modules.containsKey(moduleObject.baseTable)) {
                            // When two non-template modules share a base table, the one met
                            // earlier is removed and the current one is kept. The map then points
                            // to the current one.
                            removeModule(modules.get(moduleObject.baseTable).toString());
                            ZRLogger.log(Level.SEVERE, "Removing module:" + modules.get(moduleObject.baseTable).toString() + " since it is duplicated.");
                        }

                        // Records the current module as the owner of its base table for later
                        // duplicate checks.
                        modules.put(moduleObject.baseTable, moduleName);
                    }

                    // The loop iterates a copy, so it does not depend on changes removeTable or
                    // removeColumn make to the module's own maps.
                    LinkedHashMap tablesMap = new LinkedHashMap(moduleObject.tableDetails);

                    Iterator tableItr = tablesMap.values().iterator();

                    // While tables of a module found
                    while (tableItr.hasNext()) {
                        // Each table is checked against the database by its name, even when it
                        // carries an alias.
                        TableDetails tableObj = (TableDetails) tableItr.next();
                        String tableName = tableObj.name.toString();
                        currentEntity.put("table", tableName);

                        // A null definition means the database has no such table.
                        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);

                        // Remove table if not present in db
                        if (tableDefinition == null) {
                            // The table and all of its columns leave the model. Its columns are
                            // not checked.
                            removeTable(moduleName, tableName);
                            ZRLogger.log(Level.SEVERE, "Removing table:" + tableName + " since it is not present in db.");
                            continue;
                        }

                        // Column name to kept alias within this table, used to find repeated
                        // names.
                        HashMap tableColumns = new HashMap();

                        // Tables with no column map are kept as they are.
                        if (tableObj.columns != null) {
                            // A copy again, so column removals through aqb do not interfere with
                            // the loop.
                            LinkedHashMap columnsMap = new LinkedHashMap(tableObj.columns);
                            Iterator columnItr = columnsMap.values().iterator();

                            // While columns of a table found
                            while (columnItr.hasNext()) {
                                ColumnDetails colObj = (ColumnDetails) columnItr.next();

                                String colName = colObj.name;
                                String colAlias = colObj.alias;
                                // metaInfo decides whether a column found invalid is removed from
                                // the model or only logged.
                                boolean metaInfo = colObj.metaInfo;

                                currentEntity.put("columnName", colName);
                                currentEntity.put("columnAlias", colAlias);

                                String type = null;
                                // Type is read only when the column exists, so type stays null for
                                // a missing column.
                                boolean tableHasColumn = tableDefinition.hasColumn(colName);

                                // The definition is fetched a second time here. The same
                                // tableDefinition object would give the same column.
                                if (tableHasColumn) {
                                    type = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(colName).getDataType();
                                }

                                // Column missing in table or of unsupported type; only meta-info columns are removed
                                if (!tableHasColumn || getZRDataType(type) == null) {
                                    // Not a meta-info column: it is only logged and skipped, stays
                                    // in the model, and is not recorded for the duplicate check.
                                    if (!metaInfo) {
                                        ZRLogger.log(Level.SEVERE, "Removing column:'" + tableName + "." + colName + "' since it is not present in db");
                                        continue;
                                    } else {
                                        // Removed by alias, or by name when there is no alias. The
                                        // false flag means the stored alias is used as is.
                                        removeColumn(moduleName, tableName, colAlias != null ? colAlias : colName, false);
                                        ZRLogger.log(Level.SEVERE, "Removing column:'" + tableName + "." + colName + "' since it is not present in db");
                                        continue;
                                    }
                                }

                                // Remove duplicate column
                                if (tableColumns.containsKey(colName)) {
                                    // Example: name DESCRIPTION first seen with alias "Desc" and
                                    // then with "Details" removes "Desc" and keeps "Details".
                                    removeColumn(moduleName, tableName, tableColumns.get(colName).toString(), false);
                                    ZRLogger.log(Level.SEVERE, "Removing column:'" + colName + "' with alias name '" + tableColumns.get(colName).toString() + "' since it is duplicated");
                                }

                                // Keeps the later alias as the column to retain for this name.
                                tableColumns.put(colName, colAlias != null ? colAlias : colName);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Names the failing module, table and column, then rethrows the original exception
            // unchanged.
            ZRLogger.log(Level.SEVERE, "Error occurred while processing-" + currentEntity);
            throw e;
        }

    }

    /**
     * Adds a Query element for the module to the database SQL queries XML when none names it
     * (case-insensitive) and the module has a registered ID. The element holds the database name,
     * module ID, TRUNCATEADD import type, matching columns and HTML fields. The file is written
     * back even when nothing was added.
     */
    void updateTableChangesInDatabaseSQLQueryXML(String moduleName, String matchcols) throws Exception {
        String fileName = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH);
        ZRLogger.log(Level.INFO, " Inside updating the module details in database_sql_queries.xml file , Module Name:" + moduleName + " matchcols : " + matchcols);
        HashMap modules = getZRIntegModules();
        // The module ID comes from DONotificationModule. A module with no row yields null and no
        // Query is added.
        Long moduleID = (Long) modules.get(moduleName);
        Document doc = commonUtil.getAsXMLDoc(fileName);
        // The new element is appended to the first Queries element in the document.
        Node queries = doc.getElementsByTagName("Queries").item(0);
        NodeList nodeList = doc.getElementsByTagName("Query");
        boolean isAvailable = Boolean.FALSE;
        // Compares the tablename attribute ignoring case, so an existing entry under any case
        // blocks a new one.
        for (int i = 0; i < nodeList.getLength(); i++) {
            String xmlModuleName = nodeList.item(i).getAttributes().getNamedItem("tablename").getNodeValue();
            if (xmlModuleName.equalsIgnoreCase(moduleName)) {
                isAvailable = Boolean.TRUE;
                break;
            }
        }
        // Both an existing entry and a missing module ID skip the append.
        if (!isAvailable && moduleID != null) {
            Element query = doc.createElement("Query");
            query.setAttribute("dbname", zrConfigurator.getZRDatabaseName());
            query.setAttribute("id", moduleID.toString());
            // The import type is always TRUNCATEADD. selectcols and skiptop are written empty.
            query.setAttribute("importtype", "TRUNCATEADD");
            query.setAttribute("matchingcols", matchcols);
            query.setAttribute("selectcols", "");
            query.setAttribute("skiptop", "");
            query.setAttribute("tablename", moduleName);
            // HTML field list taken from the model's columns marked isHtmlField.
            query.setAttribute("htmlField", aqb.getHtmlFields(moduleName));
            queries.appendChild(query);
        }
        // Rewrites the file in every case, so its formatting follows WriteIntoXMLFile even with no
        // change.
        commonUtil.WriteIntoXMLFile(doc, fileName);
    }

    /**
     * Removes Query elements whose tablename matches the module ignoring case, then writes the
     * file back.
     */
    void removeTableChangesInDatabaseSQLQueryXML(String moduleName) throws Exception {
        String fileName = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.DATABASE_SQL_QUERIES_XML_PATH);
        ZRLogger.log(Level.INFO, "removing the module query in database_sql_queries.xml file , module Name" + moduleName);
        Document doc = commonUtil.getAsXMLDoc(fileName);
        Node queries = doc.getElementsByTagName("Queries").item(0);
        NodeList nodeList = doc.getElementsByTagName("Query");
        // The file is written back even when no entry matched.
        for (int i = 0; i < nodeList.getLength(); i++) {
            String xmlModuleName = nodeList.item(i).getAttributes().getNamedItem("tablename").getNodeValue();
            if (xmlModuleName.equalsIgnoreCase(moduleName)) {
                queries.removeChild(doc.getElementsByTagName("Query").item(i));
            }
        }
        // Written unconditionally, like the update method.
        commonUtil.WriteIntoXMLFile(doc, fileName);
    }

    /**
     * Maps each registered module that has a createdTime attribute in the model to that
     * attribute's value. Modules without it are left out.
     */
    public HashMap getSyncTimeModuleList() throws Exception {
        String value;
        HashMap moduleMap = new HashMap();
        HashMap modules = getZRIntegModules();
        Set s = modules.entrySet();
        Iterator i = s.iterator();
        while (i.hasNext()) {
            Map.Entry map = (Map.Entry) i.next();
            String moduleName = (String) map.getKey();
            // Read from the model through aqb, not from the database row.
            value = aqb.getValueOfAttribute(moduleName, "createdTime");
            if (value != null) {
                moduleMap.put(moduleName, value);
            }
        }
        return moduleMap;
    }

    /**
     * Maps database and form field type names to remote type names, ignoring case. Examples: "Pick
     * List" gives MULTI_LINE, "integer" gives NUMBER, "Date/Time" gives DATE, "Decimal" gives
     * DECIMAL_NUMBER. Any other name is returned unchanged and null stays null, which is why
     * removeInvalidSchema's null check catches only a missing type.
     */
    public String getZRDataType(String type) throws Exception {
        String returnType = type;
        // CHAR and every single or multi-line text type map to MULTI_LINE. Only PLAIN and NCHAR
        // map to PLAIN.
        if ("CHAR".equalsIgnoreCase(type) || "Single Line".equalsIgnoreCase(type) || "Pick List".equalsIgnoreCase(type) || "Multi Line".equalsIgnoreCase(type) || "Multi Line Text".equalsIgnoreCase(type)) {
            returnType = "MULTI_LINE";
        } else if ("BIGINT".equalsIgnoreCase(type) || "Numeric Field".equalsIgnoreCase(type) || "integer".equalsIgnoreCase(type) || "Numeric".equalsIgnoreCase(type)) {
            returnType = "NUMBER";

        } else if ("Date".equalsIgnoreCase(type) || "Date/Time Field".equalsIgnoreCase(type) || "Date/Time".equalsIgnoreCase(type)) {
            returnType = "DATE";
        } else if ("DOUBLE".equalsIgnoreCase(type) || "Decimal".equalsIgnoreCase(type) || "Decimal Field".equalsIgnoreCase(type)) {
            returnType = "DECIMAL_NUMBER";
        } else if ("BOOLEAN".equalsIgnoreCase(type)) {
            returnType = "BOOLEAN";
        } else if ("PLAIN".equalsIgnoreCase(type) || "NCHAR".equalsIgnoreCase(type)) {
            returnType = "PLAIN";
        }
        // Unmatched input is returned as given, so "TIMESTAMP" comes back as "TIMESTAMP".
        return returnType;
    }

    /**
     * Module ID to module name over all DONotificationModule rows. It is the reverse of
     * getZRIntegModules.
     */
    public HashMap getZRIntegModulesKeyWithModuleID() throws Exception {
        DataObject zrDataObj = getZRInetgDO();
        HashMap newModuels = new HashMap();
        Iterator md = zrDataObj.getRows("DONotificationModule");

        while (md.hasNext()) {
            Row row = (Row) md.next();
            // Keys are the raw MODULEID values. A repeated ID would keep only its last name.
            newModuels.put(row.get("MODULEID"), row.get("NAME"));
        }
        return newModuels;
    }

    /**
     * Returns the DONotificationModule data object, taken from the cache when present. On a miss
     * it loads every row and caches it under NOTIFICATION_MODULES, tied to the
     * DONotificationModule table. If anything in the cache path throws, it reads the table
     * directly and caches nothing.
     */
    private static DataObject getZRInetgDO() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("DONotificationModule");
        DataObject notificationModules = null;

        try {
            // The cached object is the one callers receive, so every caller in a run may see the
            // same rows.
            notificationModules = (DataObject) CacheManager.getCacheRepository().getFromCache(NOTIFICATION_MODULES);
            if (notificationModules == null) {
                // A null Criteria loads every row of the table.
                notificationModules = DataAccessUtil.getInstance().get("DONotificationModule", (Criteria) null);
                CacheManager.getCacheRepository().addToCache(NOTIFICATION_MODULES, notificationModules, tableName);
            }
        } catch (Exception ex) {
            // The fallback reads the database again directly. An error in this read propagates to
            // the caller.
            notificationModules = DataAccessUtil.getInstance().get("DONotificationModule", (Criteria) null);
        }
        return notificationModules;
    }

    /**
     * Module name to module ID over all DONotificationModule rows. Several methods use it both as
     * a registration check and as an ID source.
     */
    static HashMap getZRIntegModules() throws Exception {
        DataObject zrDataObj = getZRInetgDO();
        HashMap newModuels = new HashMap();
        Iterator md = zrDataObj.getRows("DONotificationModule");

        while (md.hasNext()) {
            Row row = (Row) md.next();
            // A repeated NAME keeps the last row's ID.
            newModuels.put(row.get("NAME"), row.get("MODULEID"));
        }
        return newModuels;
    }

    /**
     * A module counts as enabled only if the framework reports it enabled and its
     * DONotificationModule row, when there is one, has ISENABLED true. A module with no row counts
     * as enabled.
     */
    static Boolean isModuleEnabled(String moduleName) throws Exception {
        // The framework check comes first, so a framework-disabled module never reaches the row
        // lookup.
        if (!ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().isModuleEnabled(moduleName)) {
            return Boolean.FALSE;
        }

        DataObject zrDataObj = getZRInetgDO();
        // Matches the name with LIKE against the cached rows rather than with equality.
        Criteria criteria = new Criteria(Column.getColumn("DONotificationModule", "NAME"), moduleName, QueryConstants.LIKE);
        Row row = zrDataObj.getRow("DONotificationModule", criteria);

        // When a row matches, its ISENABLED value is returned as stored.
        if (row != null) {
            return (Boolean) row.get("ISENABLED");
        }
        // A missing row means enabled, so a module not yet registered is synced normally.
        return true;
    }

    /**
     * Turns double-quoted true and false tokens in generated SQL into single-quoted literals. For
     * example "x = \"true\"" becomes "x = 'true'". Other quoted identifiers are left alone.
     */
    String removeDoubleQuotesforVirutalColumns(String query) throws Exception {
        query = query.replace("\"false\"", "'false'");
        query = query.replace("\"true\"", "'true'");

        return query;
    }

    /**
     * Builds the regular sync SQL for a module. It takes the stored query or generates one,
     * appends " where " with regularSyncCriteria and the optional key-list subquery, and adds "is
     * null" conditions for disabled modules. It then swaps in configured CASE expressions and
     * formulas, applies the helpdesk criteria and appends concatQuery. It returns null for a
     * module not in the model.
     */
    public String getRegularSyncQuery(String moduleName, SelectQuery pkListQuery) throws Exception {
        String query = null;
        String ignoreCriteria;
        ModuleDetails module = aqb.getModuleDetails(moduleName);
        if (module != null) {
            Map<String, TableDetails> tableDetails = module.tableDetails;
            Map map = tableDetails.get(module.baseTable).otherDetails;
            String criteria = (String) map.get("regularSyncCriteria");
            String dependency = (String) map.get("dependency");
            String parentModule = (String) map.get("parentModule");
			String rawQuery = null;
            // The stored query is read from the otherDetails map here, while getSyncQuery reads
            // the TableDetails.query field.
            if (map.get("query") != null){
                query = (String) map.get("query");
			}else{
                // Generated path: every field of the module is selected, and the column aliases
                // are handed to SyncOperations before the SQL text is produced.
                QueryGenerator q = new QueryGenerator(moduleName);
                String[] ary = {"*"};
                q.addFields(ary);

                SelectQuery sql = q.getSelectQuery();
                List<String> columns = new ArrayList<>();
                for (Column col : sql.getSelectColumns()) {
                    columns.add(col.getColumnAlias());
                }
                // Registers the alias list for this module, so the sync side knows which columns
                // this query returns.
                SyncOperations.getInstance().addModuleColumns(moduleName, columns);
                // The SQL text comes from RelationalAPI, and quoted boolean tokens are then turned
                // into literals.
                query = RelationalAPI.getInstance().getSelectSQL(sql);
				query = removeDoubleQuotesforVirutalColumns(query);
			}

            ignoreCriteria = null;

            // A disabled module adds "<base table key> is null", taken from
            // aqb.getBaseTabeAndPkColumn, so the query selects no rows from its base table.
            // Dependencies and the parent are then not checked.
            if (!TableModeler.isModuleEnabled(moduleName)) {
                ignoreCriteria = aqb.getBaseTabeAndPkColumn(moduleName) + " is null";
            } else {
                // Each disabled dependency adds its own "is null" term joined with " and ". For
                // example dependency "A,B" with only B disabled adds B's key "is null".
                if (dependency != null) {
                    StringTokenizer st = new StringTokenizer(dependency, ",");
                    while (st.hasMoreTokens()) {
                        String mName = st.nextToken();
                        if (!TableModeler.isModuleEnabled(mName)) {
                            if (ignoreCriteria == null) {
                                ignoreCriteria = aqb.getBaseTabeAndPkColumn(mName) + " is null";
                            } else {
                                ignoreCriteria = ignoreCriteria + " and " + aqb.getBaseTabeAndPkColumn(mName) + " is null";
                            }
                        }
                    }
                }
                // A disabled parent module adds its "is null" term in the same way.
                if (parentModule != null && !TableModeler.isModuleEnabled(parentModule)) {
                    if (ignoreCriteria == null) {
                        ignoreCriteria = aqb.getBaseTabeAndPkColumn(parentModule) + " is null";
                    } else {
                        ignoreCriteria = ignoreCriteria + " and " + aqb.getBaseTabeAndPkColumn(parentModule) + " is null";
                    }
                }
            }

            // The key-list query, when given, is wrapped in parentheses so it can follow the
            // criteria text, as in "t.ID in" followed by "(select ...)".
            String pk = "";
            if (pkListQuery != null) {
                pk = "(" + RelationalAPI.getInstance().getSelectSQL(pkListQuery) + ")";
            }

            // Always adds " where ", so regularSyncCriteria must be set. A null value is
            // concatenated as the text "null".
            query = query + " where " + criteria + " " + pk;
            if (ignoreCriteria != null) {
                query = query + " and " + ignoreCriteria;
            }

            String dbName = zrHandler.getActiveDatabase();
            Map<String, String> selectCasePairs = null;
            // SQL Server gets double-quoted table.column keys to match how its generated SQL
            // quotes names.
            if (dbName.equals("mssql")) {
                selectCasePairs = getselectCasePairs(tableDetails, true);
            } else {
                selectCasePairs = getselectCasePairs(tableDetails, false);
            }
            if (selectCasePairs != null) {
                // replaceFirst changes only the first occurrence of each key in the query text.
                for (Map.Entry<String, String> selectCase : selectCasePairs.entrySet()) {
                    query = query.replaceFirst(selectCase.getKey(), selectCase.getValue());
                }
            }

            // The helpdesk criteria step runs after all replacements, so it works on the final
            // WHERE text.
            query = MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query, true);
            // The check uses the TableDetails field, but the appended text is read from the
            // otherDetails map.
            if (tableDetails.get(module.baseTable).concatQuery != null && tableDetails.get(module.baseTable).concatQuery != "") {
                query = query + map.get("concatQuery").toString();
            }
        }
        return query;
    }

    /**
     * Builds the column-reference replacements used by both sync-query builders: a CASE expression
     * for each column with a replace/with rule, and the formula for each formula column. Keys are
     * "table.column", double-quoted for SQL Server. The table part is the alias when set,
     * otherwise the table name. It returns null only when tables is null.
     */
    public HashMap getselectCasePairs(Map<String, TableDetails> tables, boolean isMSsql) {
        if (tables != null) {
            HashMap<String, String> selectCaseMap = new HashMap<>();
            for (Map.Entry<String, TableDetails> table : tables.entrySet()) {
                // An empty alias counts as no alias, so the table name is used.
                String tableName = table.getValue().alias;
                if (tableName == null || "".equals(tableName)) {
                    tableName = table.getValue().name;
                }
                String tableAlias = table.getValue().alias;
                Map<String, ColumnDetails> columns = table.getValue().columns;
                if (columns != null) {
                    for (Map.Entry<String, ColumnDetails> column : columns.entrySet()) {
                        ColumnDetails columnDetail = column.getValue();
                        if (columnDetail.replace != null && columnDetail.replaceWith != null) {
                            String columnName = columnDetail.name;
                            // replace is a comma list of values. The word "null" becomes an IS
                            // NULL test and every other value becomes an equality test on a quoted
                            // string.
                            String[] replace = columnDetail.replace.split(",");
                            String replaceWith = columnDetail.replaceWith;
                            String key = tableName + "." + columnName;
                            String mskey = "\"" + tableName + "\"." + "\"" + columnName + "\"";
                            String value = "(select case when " + key;
                            String msvalue = "(select case when " + mskey;

                            // Example: table alias t, column COL, replace "null,Open", with
                            // "Closed" gives "(select case when t.COL is null or t.COL='Open' then
                            // 'Closed' else t.COL end)".
                            for (int index = 0; index < replace.length; index++) {
                                if ("null".equals(replace[index])) {
                                    replace[index] = " is " + replace[index];
                                } else {
                                    replace[index] = "=" + "'" + replace[index] + "'";
                                }
                                if (index == 0) {
                                    value += replace[index];
                                    msvalue += replace[index];

                                } else {
                                    value += (" or " + key + replace[index]);
                                    msvalue += (" or " + mskey + replace[index]);

                                }
                            }
                            // A with value of "null" stays a bare SQL null. Any other value is
                            // single-quoted.
                            if (!("null".equals(replaceWith))) {
                                replaceWith = "'" + replaceWith + "'";
                            }
                            value += " then " + replaceWith + " else " + key + " end)";
                            msvalue += " then " + replaceWith + " else " + mskey + " end)";

                            // Only the dialect's own key form is stored, so the other form is
                            // never replaced.
                            if (isMSsql) {
                                selectCaseMap.put(mskey, msvalue);
                            } else {
                                selectCaseMap.put(key, value);

                            }

                        }

                        // A formula is stored under the same key after any CASE entry, so a column
                        // with both keeps the formula.
                        if (columnDetail.formulaColumn != null) {
                            String columnName = columnDetail.name;
                            String key = tableName + "." + columnName;
                            String mskey = "\"" + tableName + "\"." + "\"" + columnName + "\"";
                            if (isMSsql) {
                                selectCaseMap.put(mskey, columnDetail.formulaColumn);
                            } else {
                                selectCaseMap.put(key, columnDetail.formulaColumn);

                            }
                        }

                    }
                }
            }
            // May be empty but is never null here, so callers can iterate it directly.
            return selectCaseMap;
        }
        // Only a null tables map gets here.
        return null;
    }

    /**
     * Builds the sync SQL for a module. A non-initial sync with a non-zero fromDate uses
     * regularSyncCriteria ">=" fromDate. Otherwise it uses fullSyncCriteria, with ">=" fromDate
     * only when the base table is timeBound. Disabled-module conditions are added only when a
     * criteria exists. CASE and formula replacement, helpdesk criteria and concatQuery follow as
     * in getRegularSyncQuery. It returns null for a module not in the model.
     */
    public String getSyncQuery(String moduleName, long fromDate, boolean isInitialSync) throws Exception {
        String criteria = null;
        String query = null;
        ModuleDetails module = aqb.getModuleDetails(moduleName);

        if (module != null) {
            Map<String, TableDetails> tableDetails = module.tableDetails;

            Map map = tableDetails.get(module.baseTable).otherDetails;
            String pkColumn = (String) map.get("pkColumn");
            String dependency = (String) map.get("dependency");
            String parentModule = (String) map.get("parentModule");

            // Get Select Query
            if (tableDetails.get(module.baseTable).query != null) {
                // The dialect-specific query chosen in addNewModule. Without one, the same
                // generated query as in getRegularSyncQuery is used.
                query = tableDetails.get(module.baseTable).query;
            } else{
                QueryGenerator q = new QueryGenerator(moduleName);
                String[] ary = {"*"};
                q.addFields(ary);

                SelectQuery sql = q.getSelectQuery();
                List<String> columns = new ArrayList<>();
                for (Column col : sql.getSelectColumns()) {
                    columns.add(col.getColumnAlias());
                }
                // The generated path registers the selected aliases with SyncOperations before
                // producing the SQL.
                SyncOperations.getInstance().addModuleColumns(moduleName, columns);
                query = RelationalAPI.getInstance().getSelectSQL(sql);
				query = removeDoubleQuotesforVirutalColumns(query);
			}
            String ignoreCriteria = null;

            // Get additional criteria
            if (!TableModeler.isModuleEnabled(moduleName)) {
                // Same disabled-module, dependency and parent conditions as in
                // getRegularSyncQuery.
                ignoreCriteria = aqb.getBaseTabeAndPkColumn(moduleName) + " is null";
            } else {
                if (dependency != null) {
                    StringTokenizer st = new StringTokenizer(dependency, ",");
                    while (st.hasMoreTokens()) {
                        String mName = st.nextToken();
                        if (!TableModeler.isModuleEnabled(mName)) {
                            if (ignoreCriteria == null) {
                                ignoreCriteria = aqb.getBaseTabeAndPkColumn(mName) + " is null";
                            } else {
                                ignoreCriteria = ignoreCriteria + " and " + aqb.getBaseTabeAndPkColumn(mName) + " is null";
                            }
                        }
                    }
                }
                if (parentModule != null) {
                    if (!TableModeler.isModuleEnabled(parentModule)) {
                        if (ignoreCriteria == null) {
                            ignoreCriteria = aqb.getBaseTabeAndPkColumn(parentModule) + " is null";
                        } else {
                            ignoreCriteria = ignoreCriteria + " and " + aqb.getBaseTabeAndPkColumn(parentModule) + " is null";
                        }
                    }
                }
            }

            // Example: with regularSyncCriteria "t.UPDATED", fromDate 1000 and not initial, the
            // result is "where t.UPDATED>=1000". A fromDate of 0 falls through to the full-sync
            // branch even when the sync is not initial.
            if (!isInitialSync && fromDate != 0) {
                if (map.get("regularSyncCriteria") != null) {
                    criteria = map.get("regularSyncCriteria") + ">=" + fromDate;
                }
            } else {
                // Without fullSyncCriteria, criteria stays null and no WHERE clause is added at
                // all.
                if (map.get("fullSyncCriteria") != null) {
                    criteria = map.get("fullSyncCriteria").toString();
                    // timeBound false leaves fullSyncCriteria unbounded, so the whole table is
                    // selected.
                    if (tableDetails.get(module.baseTable).timeBound) {
                        criteria = criteria + ">=" + fromDate;
                    }
                }
            }

            // With no criteria, the ignore conditions are dropped too, so a disabled module's rows
            // are not filtered out here.
            if (criteria != null) {
                if (ignoreCriteria != null) {
                    query = query + " where " + criteria + " and " + ignoreCriteria;
                } else {
                    query = query + " where " + criteria;
                }
            }

            // Replace column references with the configured case expressions and formulas
            String dbName = zrHandler.getActiveDatabase();
            Map<String, String> selectCasePairs = null;
            if (dbName.equals("mssql")) {
                selectCasePairs = getselectCasePairs(tableDetails, true);
            } else {
                selectCasePairs = getselectCasePairs(tableDetails, false);
            }
            // Replacement runs on the whole query text, including the WHERE clause, but only the
            // first occurrence of each key changes.
            for (Map.Entry<String, String> selectCase : selectCasePairs.entrySet()) {
                query = query.replaceFirst(selectCase.getKey(), selectCase.getValue());
            }

            query = MDHSettings.getInstance().updateHelpdeskCriteriaForReport(query, true);
            // concatQuery is appended last, after the helpdesk criteria step.
            if (tableDetails.get(module.baseTable).concatQuery != null && tableDetails.get(module.baseTable).concatQuery != "") {
                query = query + map.get("concatQuery").toString();
            }

        }
        return query;
    }

    /**
     * Delegates to aqb with the live working XML path rather than the temp snapshot.
     */
    public List getZRMEModuleAndSubModules(String moduleName, String pkID) throws Exception {

        String zrMEModuleXMLPath = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME);
        return aqb.getZRMEModuleAndSubModules(zrMEModuleXMLPath, moduleName, pkID);
    }

    /**
     * Reports a change unless a time was recorded and equals the given one. The value 0, or any
     * different time, even an older one, counts as changed.
     */
    boolean isModuleXMLFileChanged(long time) throws Exception {
        // Both checks are needed: lastModifiedTime 0 means nothing was recorded, so even a time of
        // 0 is reported as changed.
        if (lastModifiedTime != 0 && lastModifiedTime == time) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * startModeling stores the time only after a full successful run.
     */
    public void resetZRModulesXMLLastModifiedTime(long time) throws Exception {
        lastModifiedTime = time;

    }

    /**
     * Trims both names and adds the column with no explicit type.
     */
    synchronized void addNewColumn(String moduleName, String tableName, String aliasName, String columnName) throws Exception {
        addNewColumn(moduleName, tableName, aliasName.trim(), columnName.trim(), null);
    }

    /**
     * Adds one column, never a lookup, to a module table through aqb. The alias gets the same
     * quote replacement as the other add paths.
     */
    synchronized void addNewColumn(String moduleName, String tableName, String aliasName, String columnName, String type) throws Exception {
        aliasName = commonUtil.replaceDoubleQuoteToSingleQuote(aliasName);

        List columnList = new ArrayList();
        ColumnDetails pkcolDetails = new ColumnDetails();
        // Trimmed after the quote replacement, so spaces the replacement might expose are also
        // dropped.
        pkcolDetails.alias = aliasName.trim();
        pkcolDetails.name = columnName.trim();
        // Forced false, so columns added this way never become lookups during the diff.
        pkcolDetails.lookup = false;

        if (type != null) {
            pkcolDetails.type = type.trim();
        }
        columnList.add(pkcolDetails);
        aqb.addNewColumn(moduleName, tableName, columnList);
    }

    /**
     * True exactly when aqb can return details for the module name.
     */
    boolean isModuleExists(String moduleName) throws Exception {
        ModuleDetails module = aqb.getModuleDetails(moduleName);
        if (module != null) {
            return Boolean.TRUE;

        }
        return Boolean.FALSE;
    }

    /**
     * Checks whether an alias is a key in a module's column maps. With a table name, only that
     * table is checked, and an unknown table gives false. Without one, every table is searched and
     * the first hit returns true. An unknown module gives false.
     */
    boolean isColumnExists(String moduleName, String tableName, String columnAliasName) throws Exception {
        ModuleDetails module = aqb.getModuleDetails(moduleName);
        Iterator<Map.Entry<String, TableDetails>> tablesIterator;

        if (module != null) {
            Map<String, TableDetails> tableDetails = module.tableDetails;

            // If tableName is provided and not null
            if (tableName != null) {
                // A missing table yields null, which isColumnExistsTable treats as false.
                return isColumnExistsTable(tableDetails.get(tableName), columnAliasName);
            }

            // Search order follows the module's table map and stops at the first table that has
            // the alias.
            tablesIterator = tableDetails.entrySet().iterator();

            // Check in all tables of this module
            while (tablesIterator.hasNext()) {
                if (isColumnExistsTable(tablesIterator.next().getValue(), columnAliasName)) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Case-sensitive scan of a table's column-map keys. A null table or null column map gives
     * false.
     */
    boolean isColumnExistsTable(TableDetails table, String columnAliasName) {
        Iterator<String> columnsIterator;

        if (table != null && table.columns != null) {
            columnsIterator = table.columns.keySet().iterator();

            // Check if column name exists in the given table
            while (columnsIterator.hasNext()) {
                // If column exists
                if (columnAliasName.equals(columnsIterator.next())) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }
    //This is common method to add/update attribute values in ZRMEModules.xml file for an Entity

    void updateModuleAttributeValues(String moduleName, String tableName, String attributeName, String attributeValue, boolean isAppend) throws Exception {
        // Sets or appends an attribute on the first table, among the first matching module's
        // tables, whose dynamic name matches ignoring case, then writes the file. With isAppend,
        // the new value is added after a space, so "a" plus "b" gives "a b". A new attribute is
        // created when absent. If nothing matches, the file is not written.
        String fileName = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME);
        Document doc = commonUtil.getAsXMLDoc(fileName);
        NodeList nodeList = doc.getElementsByTagName("module");
        for (int i = 0; i < nodeList.getLength(); i++) {
            // Module names are compared ignoring case.
            String modName = nodeList.item(i).getAttributes().getNamedItem("name").getNodeValue();
            if (modName != null && moduleName.equalsIgnoreCase(modName)) {
                NodeList tableList = ((Element) nodeList.item(i)).getElementsByTagName("table");
                for (int t = 0; t < tableList.getLength(); t++) {
                    // The table is matched by its dynamic name, not by an alias.
                    String tablName = zrHandler.getMDHDynamicTableName(tableList.item(t).getAttributes().getNamedItem("name").getNodeValue());
                    if (tableName != null && tableName.equalsIgnoreCase(tablName)) {
                        //need to check if this attribute is available or not
                        if (tableList.item(t).getAttributes().getNamedItem(attributeName) != null) {
                            // Appending to a missing attribute does not append: the else branch
                            // creates it with the given value alone.
                            if (isAppend) {
                                // Example: existing "id1" and attributeValue "id2" give "id1 id2".
                                String newValue = tableList.item(t).getAttributes().getNamedItem(attributeName).getNodeValue() + " " + attributeValue;
                                tableList.item(t).getAttributes().getNamedItem(attributeName).setNodeValue(newValue);
                            } else {
                                tableList.item(t).getAttributes().getNamedItem(attributeName).setNodeValue(attributeValue);
                            }
                        } else {
                            // Adds a new attribute node to the table element.
                            NamedNodeMap attributes = tableList.item(t).getAttributes();
                            Node attNode = doc.createAttribute(attributeName);
                            attNode.setNodeValue(attributeValue);
                            attributes.setNamedItem(attNode);
                        }
                        // The file is rewritten for each call, so callers that update several
                        // attributes read and write the file once per attribute.
                        commonUtil.WriteIntoXMLFile(doc, fileName);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Applies a change XML to the working model. A module marked operation="delete" is removed.
     * For a module already in the model, tables are deleted, their attributes updated, or the
     * table is added with its columns. A module not in the model is turned into JSON and added
     * through addNewModule. Each module that was not deleted then has its additional fields
     * repopulated.
     */
    public void writeNewXMLIntoWorkingXML(String filePath) throws Exception {
        Document doc = commonUtil.getAsXMLDoc(filePath);
        NodeList nodeList = doc.getElementsByTagName("module");
        for (int i = 0; i < nodeList.getLength(); i++) {
            String modName = nodeList.item(i).getAttributes().getNamedItem("name").getNodeValue();
            String modOperation = null;
            String tempName = null;
            if (nodeList.item(i).getAttributes().getNamedItem("operation") != null) {
                modOperation = nodeList.item(i).getAttributes().getNamedItem("operation").getNodeValue();
            }
            if (nodeList.item(i).getAttributes().getNamedItem("tempName") != null) {
                tempName = nodeList.item(i).getAttributes().getNamedItem("tempName").getNodeValue();
            }
            // Deletion goes through removeModule, so the DONotificationModule row is deleted as
            // well.
            if (modOperation != null && "delete".equalsIgnoreCase(modOperation)) {
                removeModule(modName);
            } else {
                // A module already in the model is handled table by table.
                if (modName != null && isModuleExists(modName)) {
                    NodeList tableList = nodeList.item(i).getChildNodes();
                    for (int t = 0; t < tableList.getLength(); t++) {
                        if (tableList.item(t).getAttributes() != null && tableList.item(t).getAttributes().getNamedItem("name") != null) {
                            String operation = null;
                            String tableAlias = null;
                            if (tableList.item(t).getAttributes().getNamedItem("operation") != null) {
                                operation = tableList.item(t).getAttributes().getNamedItem("operation").getNodeValue();
                            }
                            String tablName = zrHandler.getMDHDynamicTableName(tableList.item(t).getAttributes().getNamedItem("name").getNodeValue());
                            // A table marked for deletion is removed by its alias when it has one,
                            // otherwise by its dynamic name.
                            if (operation != null && "delete".equalsIgnoreCase(operation)) {
                                if (tableList.item(t).getAttributes().getNamedItem("alias") != null) {
                                    tablName = tableList.item(t).getAttributes().getNamedItem("alias").getNodeValue();
                                }
                                removeTable(modName, tablName);
                            } else {

                                if (tableList.item(t).getAttributes().getNamedItem("alias") != null) {
                                    tableAlias = tableList.item(t).getAttributes().getNamedItem("alias").getNodeValue();
                                }
                                // A base table, marked by pkColumn, has every other attribute
                                // copied into the working XML one by one, except name and
                                // pkColumn.
                                if (tableList.item(t).getAttributes().getNamedItem("pkColumn") != null) {
                                    NamedNodeMap attrList = tableList.item(t).getAttributes();
                                    for (int attr = 0; attr < attrList.getLength(); attr++) {
                                        Node atrNode = attrList.item(attr);
                                        String attrName = atrNode.getNodeName();
                                        String attrValue = atrNode.getNodeValue();
                                        // Each attribute overwrites the stored value (isAppend
                                        // false).
                                        if (!"name".equalsIgnoreCase(attrName) && !"pkColumn".equalsIgnoreCase(attrName)) {

                                            updateModuleAttributeValues(modName, tablName, attrName, attrValue, false);
                                        }
                                    }

                                }
                                // Tables with parenttable or pkColumn are passed on to addNewTable
                                // with their columns. A table with only pkColumn is passed with a
                                // null parent.
                                if (tableList.item(t).getAttributes() != null && ((tableList.item(t).getAttributes().getNamedItem("parenttable") != null) || (tableList.item(t).getAttributes().getNamedItem("pkColumn") != null))) {
                                    String parentTableName = null;
                                    String joinWithTable = null;
                                    if (tableList.item(t).getAttributes().getNamedItem("parenttable") != null) {
                                        parentTableName = tableList.item(t).getAttributes().getNamedItem("parenttable").getNodeValue();
                                    }
                                    if (tableList.item(t).getAttributes().getNamedItem("joinwith") != null) {
                                        joinWithTable = tableList.item(t).getAttributes().getNamedItem("joinwith").getNodeValue();
                                    }
                                    NodeList columnList = tableList.item(t).getChildNodes();
                                    JSONArray columnArray = new JSONArray();
                                    for (int col = 0; col < columnList.getLength(); col++) {
                                        if (columnList.item(col).getAttributes() != null) {
                                            NamedNodeMap attrList = columnList.item(col).getAttributes();
                                            String alias = null;
                                            String name = null;
                                            String type = null;
                                            String replace = null;
                                            String replaceWith = null;
                                            String isStatic = null;
                                            // Columns without both alias and name are ignored,
                                            // whatever their operation.
                                            if (attrList.getNamedItem("alias") != null && attrList.getNamedItem("name") != null) {
                                                // operation="delete" removes the column by its
                                                // stored alias and leaves it out of the add list.
                                                if (attrList.getNamedItem("operation") != null && "delete".equals(attrList.getNamedItem("operation").getNodeValue())) {
                                                    removeColumn(modName, tablName, attrList.getNamedItem("alias").getNodeValue(), false);
                                                } else {
                                                    JSONObject column = new JSONObject();
                                                    column.put("alias", attrList.getNamedItem("alias").getNodeValue());
                                                    column.put("name", attrList.getNamedItem("name").getNodeValue());
                                                    if (attrList.getNamedItem("type") != null) {
                                                        type = attrList.getNamedItem("type").getNodeValue();
                                                        column.put("type", type);
                                                    }
                                                    if (attrList.getNamedItem("replace") != null && attrList.getNamedItem("with") != null) {
                                                        replace = attrList.getNamedItem("replace").getNodeValue();
                                                        replaceWith = attrList.getNamedItem("with").getNodeValue();
                                                        column.put("replace", replace);
                                                        column.put("with", replaceWith);
                                                    }
                                                    if (attrList.getNamedItem("isStatic") != null && "true".equals(attrList.getNamedItem("isStatic").getNodeValue())) {
                                                        isStatic = "true";
                                                        column.put("isStatic", isStatic);
                                                    }
                                                    if (attrList.getNamedItem("isHtmlField") != null && "true".equals(attrList.getNamedItem("isHtmlField").getNodeValue())) {
                                                        column.put("isHtmlField", "true");
                                                    }
                                                    if (attrList.getNamedItem("tempName") != null) {
                                                        column.put("tempName", attrList.getNamedItem("tempName").getNodeValue());
                                                    }
                                                    if (attrList.getNamedItem("metaInfo") != null && "false".equals(attrList.getNamedItem("metaInfo").getNodeValue())) {
                                                        column.put("metaInfo", "false");
                                                    }
                                                    if (attrList.getNamedItem("defaultVal") != null && "false".equals(attrList.getNamedItem("defaultVal").getNodeValue())) {
                                                        column.put("defaultVal", "false");
                                                    }
                                                    if (attrList.getNamedItem("ignoreError") != null && "true".equals(attrList.getNamedItem("ignoreError").getNodeValue())) {
                                                        column.put("ignoreError", "true");
                                                    }
                                                    if (attrList.getNamedItem("formulaColumn") != null) {
                                                        column.put("formulaColumn", attrList.getNamedItem("formulaColumn").getNodeValue());
                                                    }
                                                    columnArray.put(column);
                                                }
                                            }
                                        }
                                    }
                                    // Adds the table, then its columns under the alias if one
                                    // exists.
                                    addNewTable(modName, tablName, parentTableName, columnArray, tableAlias, joinWithTable);
                                }
                            }
                        }
                    }
                } else if (modName != null) {
                    // A new module is rebuilt as the JSON shape addNewModule expects, so it takes
                    // the same validation path as other new modules.
                    JSONObject module = new JSONObject();
                    module.put("name", modName);
                    JSONArray tableArray = new JSONArray();
                    module.put("tables", tableArray);
                    NodeList tableList = nodeList.item(i).getChildNodes();
                    for (int t = 0; t < tableList.getLength(); t++) {
                        if (tableList.item(t).getAttributes() != null && tableList.item(t).getAttributes().getNamedItem("name") != null) {
                            String tablName = zrHandler.getMDHDynamicTableName(tableList.item(t).getAttributes().getNamedItem("name").getNodeValue());
                            JSONObject table = new JSONObject();
                            table.put("name", tablName);
                            NamedNodeMap attrList = tableList.item(t).getAttributes();
                            // Every table attribute is copied as a string. addNewModule compares
                            // flags such as isUniquePK and timeBound against strings, so these
                            // values match there.
                            for (int attr = 0; attr < attrList.getLength(); attr++) {
                                Node atrNode = attrList.item(attr);
                                String attrName = atrNode.getNodeName();
                                String attrValue = atrNode.getNodeValue();
                                table.put(attrName, attrValue);
                            }

                            NodeList columnList = tableList.item(t).getChildNodes();
                            JSONArray columnArray = new JSONArray();
                            for (int col = 0; col < columnList.getLength(); col++) {
                                if (columnList.item(col).getAttributes() != null) {
                                    JSONObject column = new JSONObject();
                                    NamedNodeMap colAttrList = columnList.item(col).getAttributes();
                                    for (int attr = 0; attr < colAttrList.getLength(); attr++) {
                                        Node atrNode = colAttrList.item(attr);
                                        String attrName = atrNode.getNodeName();
                                        String attrValue = atrNode.getNodeValue();
                                        column.put(attrName, attrValue);
                                    }
                                    columnArray.put(column);
                                }
                            }
                            table.put("columns", columnArray);
                            tableArray.put(table);
                        }
                    }
                    // addNewModule rejects the whole module if any table lacks pkColumn and
                    // parenttable.
                    addNewModule(module);
                }
                // Runs for added and updated modules, not for deleted ones.
                zrHandler.populateModuleAdditionalFields(modName);

            }
        }
    }

    /**
     * Adds a table, then its columns. Columns go under the table alias when one is given,
     * otherwise under the table name. An empty array adds none.
     */
    public void addNewTable(String moduleName, String tableName, String parentTable, JSONArray columns, String tableAlias, String joinWithTable) throws Exception {
        addNewTable(moduleName, tableName, parentTable, tableAlias, joinWithTable);
        // An empty array skips addColumns, so a table may be added with no columns.
        if (columns.length() != 0) {
            addColumns(moduleName, tableAlias == null ? tableName : tableAlias, columns);
        }
    }

    /**
     * Copies template tables, with their dependent views, into the workspace for modules the model
     * does not have yet. The new names are joined by commas and checked with isSystemTable. Only
     * names reported "false" are copied, and the copy is skipped when every name is reported
     * otherwise or absent. Errors are mapped: 15005 and unknown codes become plain exceptions;
     * 15014 sends an audit log and a notification mail and then throws IntegrationException 6007.
     */
    public void copyTableWithViews(List moduleNameList, String releaseTag, boolean withData) throws Exception {
        HashMap zrConfigData = ConfigurationInterface.getInstance().getConfiguredValues();
        String templateDBName = ZRMEHandlerConstant.ME_SERVICEDESK_PLUS_ANALYTICS;
        // Outside on-premise mode, the template database name is chosen by license type.
        if (!zrConfigurator.isZROP()) {
            templateDBName = "ME ServiceDesk Plus Analytics";
            if (ServiceDeskUtil.isMSPLicense()) {
                templateDBName = "ME ServiceDesk Plus MSP Analytics";
            } else if (ServiceDeskUtil.isSCPLicense()) {
                templateDBName = "ME SupportCenter Plus Analytics";
            }
        }
        // Falls back to the configured ZRDatabaseName when the configurator has no database name.
        String databaseName = zrConfigurator.getZRDatabaseName();
        if(databaseName == null){
            databaseName = (String) zrConfigData.get("ZRDatabaseName");
        }
        ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
        List actualNewModuleList = new ArrayList();
        HashMap config = new HashMap();
        String newModuleNames = null;
        for (int i = 0; i < moduleNameList.size(); i++) {
            String moduleName = (String) moduleNameList.get(i);
            // Modules already in the model are never copied again.
            if (!isModuleExists(moduleName)) {
                actualNewModuleList.add(moduleName);
                if (newModuleNames == null) {
                    newModuleNames = moduleName;
                } else {
                    newModuleNames = newModuleNames + "," + moduleName;
                }

            }
        }
        ZRLogger.log(Level.INFO, "newModuleNames =" + newModuleNames);
        // With no new modules, no remote call is made.
        if(newModuleNames == null){
            return;
        }
        // The comma-joined list goes to the isSystemTable check.
        config.put("TABLE_NAMES", newModuleNames);

        Boolean isCopied = Boolean.FALSE;
        String newModuleNamesChecked = null;
        try {
            // Counts the isSystemTable call against the throttle.
            checkApiCallsCount();
            Map result = reportClient.isSystemTable(reportClient.getURI((String) zrConfigData.get("EmailID"), databaseName), config);
            String mName;
            int copiedTableCount = 0;
            if (result != null) {
                ZRLogger.log(Level.INFO, "result =" + result.toString());
            }
            for (int i = 0; i < actualNewModuleList.size(); i++) {
                mName = (String) actualNewModuleList.get(i);
                // Example: new A, B, C with result {A:"false", B:"true"} selects A for copying. B
                // and C count as already present, and 2 of 3 is short of 3, so the copy runs for
                // "A".
                if (result.get(mName) != null && "false".equalsIgnoreCase((String) result.get(mName))) {
                    if (newModuleNamesChecked == null) {
                        newModuleNamesChecked = mName;
                    } else {
                        newModuleNamesChecked = newModuleNamesChecked + "," + mName;
                    }
                } else {
                    copiedTableCount++;
                }
            }
            // When every new module is counted as present, isCopied is true and no copy call is
            // made.
            if (actualNewModuleList.size() == copiedTableCount) {
                isCopied = Boolean.TRUE;
            }
        } catch (ServerException se) {
            ZRLogger.log(Level.INFO, "Exceptin in checking system table check error:::", se);
            throw new Exception("Exception in checking system table check" + se.getMessage());
        }

        // The copy asks for dependent views, continues past failures and marks the tables as
        // system tables.
        if (!isCopied) {
            HashMap copyConfig = new HashMap();

            // These flags are set on every copy, whether or not data is copied.
            copyConfig.put("ZOHO_COPY_WITHDEPENDENTVIEW", true);
            copyConfig.put("ZOHO_CONTINUE_ONFAILURE", true);

            copyConfig.put("ISSYSTEMTABLE", true);
            try {
                // Data is copied only when requested. The caller requests it for non-application
                // tables.
                if (withData) {
                    copyConfig.put("ZOHO_COPY_WITHDATA", true);
                }
                ZRLogger.log(Level.INFO, "newModuleNamesChecked =" + newModuleNamesChecked);
                reportClient.copyReport(reportClient.getURI(zrConfigData.get("TPLT_EmailID").toString(), templateDBName).toString(), newModuleNamesChecked, databaseName, (String) zrConfigData.get("TPLT_DBKey"), copyConfig);
            } catch (ServerException se) {
                String message = "Exception Found, some tables are already exists with same name in copying tables in adavanced analytics";
                // Code 15005 is reported as names that already exist. The server exception is
                // logged and replaced.
                if (se.getErrorCode() == 15005) {
                    ZRLogger.log(Level.INFO, message, se);
                    throw new Exception(message);
                } else if (se.getErrorCode() == 15014) {
                    // For 15014 the server message is logged, an audit entry and a notification
                    // mail are produced, and a specific integration error is thrown.
                    message = se.getMessage();
                    ZRLogger.log(Level.INFO, "We're sorry to inform you that ME- Advanced AnalyticsPlus is not reconcilable to integrate new modules: " + message + ", So we request you to upgrade the ME-A+ to utilize the benefit of the new module support");
                    String subject = zrHandler.getResourceBuldleString("sdp.admin.zreports.reconcilable.copytableview.subject");
                    String description = zrHandler.getResourceBuldleString("sdp.admin.zreports.reconcilable.copytableview.description");
                    String rootUserEmailId = ConfigurationInterface.getConfigDetails("EmailID");
                    reportClient.getURI(rootUserEmailId, databaseName);
                    zrHandler.populateAuditLog("Advanced Analytics", "Analytics_Integ", description, ZRMEHandlerConstant.INFO, ZRMEHandlerConstant.UNKNOWNACTION);
                    description = description + "<br><br>" + zrHandler.getResourceBuldleString("sdp.admin.zreports.support.emailid");
                    commonUtil.sendZRMailNotification(subject, description);
                    throw new IntegrationException(6007);
                } else {
                    message = "Server Exception in copying tables from template";
                    ZRLogger.log(Level.INFO, message, se);
                    throw new Exception(message);
                }
            }
        }

    }

    /**
     * Copies the template workspace, with data, into a new workspace named by ZRDatabaseName,
     * using the template key from the config. It returns the new workspace ID as a string.
     */
    public String copyDatabase(HashMap zrConfigData) throws Exception {
        String templateDBName = ZRMEHandlerConstant.ME_SERVICEDESK_PLUS_ANALYTICS;
        if (!zrConfigurator.isZROP()) {
            templateDBName = "ME ServiceDesk Plus Analytics";
            if (ServiceDeskUtil.isMSPLicense()) {
                templateDBName = "ME ServiceDesk Plus MSP Analytics";
            } else if (ServiceDeskUtil.isSCPLicense()) {
                templateDBName = "ME SupportCenter Plus Analytics";
            }
        }
        String databaseName = (String)zrConfigData.get("ZRDatabaseName");
        ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
        HashMap config = new HashMap();
        // The copy key and the template owner's e-mail come from the passed config, not from the
        // configurator.
        config.put("ZOHO_COPY_DB_KEY", zrConfigData.get("TPLT_DBKey"));
        config.put("ZOHO_DATABASE_NAME", databaseName);
        config.put("ZOHO_DATABASE_DESC", zrHandler.getResourceBuldleString("sdp.reports.zoho.com.for.uplaod.message"));
        config.put("ZOHO_COPY_WITHDATA", true);
        config.put("ZOHO_CREATEDBYSERVICE", GiyME.revGiy((String )zrConfigData.get("CreatedByService")));
        config.put("DBNAME", templateDBName);
        // The template URI is built from the template owner's e-mail and the template database
        // name chosen above.
        Object dbID = reportClient.copyDatabase(reportClient.getURI(zrConfigData.get("TPLT_EmailID").toString(), templateDBName).toString(), config);
        return dbID.toString();
    }

    /**
     * Prepares the folders of a newly created workspace. It builds OAuth headers when a credential
     * ID is set, adds an org-ID header outside on-premise mode, lists the folders, renames one
     * folder and makes it the default, and deletes another. Each remote step is checked with
     * isFolderAPISuccess and throws on failure.
     */
    public void doFolderRelatedChanges(String dbId, HashMap zrConfigData) throws Exception {
        String accessToken = null;
        // Presence of CredentialID, not its value, decides whether OAuth headers are sent.
        boolean isOAuth = zrConfigData.get("CredentialID") == null ? false:true;
        String orgId = null;
        JSONObject headers = new JSONObject();
        String accountsUrl =  (String) zrConfigData.get("ACCOUNTSURL");
        String urlStr = null;
        String result = null;

        boolean isZROP = zrConfigurator.isZROP();
        // Without a credential ID, no Authorization header is set.
        if (isOAuth) {
            JSONObject oauthMap = null;
             try {
                // A NullPointerException from the first credential lookup is retried with the flag
                // set to false.
                oauthMap = zrHandler.getZROauthCredentials((String) zrConfigData.get("CredentialID"), true);
            } catch (NullPointerException ne) {
                // Any failure in this second attempt propagates to the caller.
                oauthMap = zrHandler.getZROauthCredentials((String) zrConfigData.get("CredentialID"), false);
            }
            accessToken = AplusQSUtil.getInstance().getZohoAccessToken(accountsUrl, oauthMap.getString("clientid"), oauthMap.getString("clientsecret"), oauthMap.has("refreshtoken") ? oauthMap.getString("refreshtoken") : null, "ZROP.modeling.all,ZROP.metadata.all,ZROP.usermanagement.all,ZROP.share.all,ZROP.data.all");
            // The Authorization scheme differs by mode: "Bearer" on-premise and "Zoho-oauthtoken"
            // otherwise.
            if (isZROP) {
                headers.put("Authorization", "Bearer " + accessToken);
            } else {
                headers.put("Authorization", "Zoho-oauthtoken " + accessToken);
            }
        }
        // Outside on-premise mode, the org ID is taken from the owned-workspaces list and sent as
        // a header on every later call.
        if (!isZROP) {
            urlStr = ZRConfigurator.getInstance().getServerURL() + "/restapi/v2/workspaces/owned";
            result = (String) zrHandler.getResponseObject(getUrlConfig(urlStr, "GET", headers, isZROP));

            JSONObject workspaceObj = new JSONObject(result);

            JSONArray worksArray = ((JSONObject) workspaceObj.get("data")).getJSONArray("workspaces");

            // The first listed workspace's orgId is used. An empty list makes getJSONObject(0)
            // throw.
            orgId = worksArray.getJSONObject(0).getString("orgId");
            headers.put("ZANALYTICS-ORGID",orgId);
        }

        // Prefix for the REST folder operations used outside on-premise mode.
        String ZohoAnalyticsUrlPrefix = ZRConfigurator.getInstance().getServerURL() + "/restapi/v2/workspaces/"+dbId+"/folders/";
        ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
        String dbURI = reportClient.getURI(zrConfigData.get("EmailID").toString()).toString() + '/';

        String workspaceName = URLEncoder.encode((String) zrConfigData.get("ZRDatabaseName"), "UTF-8");
        // The folder list request uses the older action-style API in both modes.
        urlStr = dbURI + workspaceName + "?ZOHO_ACTION=FOLDERLIST&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=XML&ZOHO_API_VERSION=1.0";
        result = (String) zrHandler.getResponseObject(getUrlConfig(urlStr, "GET", headers, isZROP));

        JSONObject folderObj = new JSONObject(result);
        JSONArray folderArray = ((JSONObject) folderObj.get("response")).getJSONArray("result");
        //The ServiceDesk folder is renamed to AssetExplorer Data and made the default folder.
        //The Tables & Reports folder copied from the template is deleted.
        String folderIdTobeDeleted = null;
        String folderIdTobeRenamed = null;
        String folderNameTobeRenamed = null;
        String folderNameTobeDeleted = null;
        // If several folders match one pattern, the last match wins.
        for (Object data : folderArray) {
            JSONObject folderJson = (JSONObject) data;
            String folderName = String.valueOf(folderJson.get("folderName"));
            // The name check uses contains, so any folder whose name includes the marker text
            // qualifies.
            if (folderName.contains("ServiceDesk")) {
                folderIdTobeRenamed = String.valueOf(folderJson.get("folderId"));
                folderNameTobeRenamed = "AssetExplorer Data";
            } else if (folderName.contains("Tables & Reports")) {
                folderIdTobeDeleted = String.valueOf(folderJson.get("folderId"));
                folderNameTobeDeleted = folderName;
            }
        }
        // Renaming is skipped when no folder matched. Making a folder the default depends on the
        // rename succeeding first.
        if (folderIdTobeRenamed != null) {
            String method = "GET";
            JSONObject folderDescObj = new JSONObject();
            folderDescObj.put("folderName", folderNameTobeRenamed);
            // Outside on-premise mode, a REST PUT carries the new name in CONFIG. On-premise, a
            // GET with a RENAMEFOLDER action carries the folder ID and name.
            if (!isZROP) {
                method = "PUT";
                urlStr = ZohoAnalyticsUrlPrefix + folderIdTobeRenamed + "?CONFIG=" + URLEncoder.encode(folderDescObj.toString(), "UTF-8");
            } else {
                folderDescObj.put("folderId", folderIdTobeRenamed);
                urlStr = dbURI + workspaceName + "?ZOHO_ACTION=RENAMEFOLDER&FOLDER_CONFIG=" + URLEncoder.encode(folderDescObj.toString(), "UTF-8") + "&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=XML&ZOHO_API_VERSION=1.0";
            }

            result = (String) zrHandler.getResponseObject(getUrlConfig(urlStr, method, headers, isZROP));
            // Any failed step throws, so a later step, such as making the folder default, never
            // runs after an earlier failure.
            if (!isFolderAPISuccess(result, isZROP)) {
                ZRLogger.log(Level.INFO, "Rename folder in advanced Analytics failed. Reason {0}", new Object[]{result});
                throw new Exception("Rename folder in advanced Analytics failed");
            }
            // The second call makes the renamed folder the default: PUT on the REST path, or a GET
            // with a MAKEDEFAULTFOLDER action on-premise.
            if (!zrConfigurator.isZROP()) {
                method = "PUT";
                urlStr = ZohoAnalyticsUrlPrefix + folderIdTobeRenamed + "/default";
            } else {
                method = "GET";
                urlStr = dbURI + workspaceName + "?ZOHO_ACTION=MAKEDEFAULTFOLDER&FOLDER_CONFIG=" + URLEncoder.encode(folderDescObj.toString(), "UTF-8") + "&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=XML&ZOHO_API_VERSION=1.0";
            }
            result = (String) zrHandler.getResponseObject(getUrlConfig(urlStr, method, headers, isZROP));
            if (!isFolderAPISuccess(result, isZROP)) {
                ZRLogger.log(Level.INFO, "Making default folder in advanced Analytics failed. Reason {0}", new Object[]{result});
                throw new Exception("Making default folder in advanced Analytics failed");
            }
        }
        // Deletion is independent of the rename and runs whenever a folder matched.
        if (folderIdTobeDeleted != null) {
            String method = "GET";
            JSONObject folderDescObj = new JSONObject();
            folderDescObj.put("folderId", folderIdTobeDeleted);
            folderDescObj.put("folderName", folderNameTobeDeleted);
            // Outside on-premise mode the REST DELETE is used, while on-premise a GET with a
            // DELETEFOLDER action is used.
            if (!zrConfigurator.isZROP()) {
                method = "DELETE";
                urlStr = ZohoAnalyticsUrlPrefix + folderIdTobeDeleted;
            } else {
                urlStr = dbURI + workspaceName + "?ZOHO_ACTION=DELETEFOLDER&FOLDER_CONFIG=" + URLEncoder.encode(folderDescObj.toString(), "UTF-8") + "&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=XML&ZOHO_API_VERSION=1.0&authtoken=" + (String) zrConfigData.get("ATKey");
            }
            result = (String) zrHandler.getResponseObject(getUrlConfig(urlStr, method, headers, isZROP));

            if (!isFolderAPISuccess(result, isZROP)) {
                ZRLogger.log(Level.INFO, "Delete folder in advanced Analytics failed. Reason {0}", new Object[]{result});
                throw new Exception("Delete folder in advanced Analytics failed");
            }
        }

    }

    /**
     * Decides whether a folder call succeeded. In on-premise mode, response.result.message must
     * contain "success". Otherwise an empty response body counts as success and any other text as
     * failure.
     */
    public boolean isFolderAPISuccess(String response, boolean isZrop) throws Exception {
        // A response without response.result.message throws JSONException instead of returning
        // false.
        if (isZrop) {
            JSONObject responseObj = new JSONObject(response);
            String message = (String) ((JSONObject) ((JSONObject) responseObj.get("response")).get("result")).get("message");
            return message.contains("success") ?true:false;
        } else {
            // Example: "" returns true, while any error text returns false.
            return response.equals("")?true:false;
        }
    }

    /**
     * Packs one HTTP request for zrHandler.getResponseObject: the method, the URL, HTTPS on, the
     * mode flag, and the headers only when there are any.
     */
    public HashMap getUrlConfig(String url, String method, JSONObject headers, boolean isZROP) throws Exception {
        HashMap config = new HashMap();
        config.put("requestType", method);
        config.put("url", url);
        config.put("ishttps", true);
        // Without OAuth and outside on-premise mode, no headers key is added.
        if (!headers.isEmpty()) {
            config.put("headers", headers);
        }
        config.put("isZROP", isZROP);
        return config;
    }
    
    /**
     * Creates an empty workspace and copies in only the modules listed by each XML file in the
     * new-modules directory. Application tables are copied without data and non-application tables
     * with data. Folder setup follows. If folder setup fails, the workspace is deleted and the
     * error rethrown. A failure while copying does not trigger that deletion.
     */
    public String createBlankDatabaseAndCopyOnlyAllowedModules(HashMap zrConfigData) throws Exception {
        String databaseName = (String)zrConfigData.get("ZRDatabaseName");
        ReportClient reportClient = ReportClientWrapper.getInstance().getReportClient();
        HashMap config = new HashMap();
        config.put("ZOHO_CREATEDBYSERVICE", GiyME.revGiy((String)zrConfigData.get("AECreatedByService")));
        config.put("ZOHO_DATABASE_DESC", "CalvoDex AssetExplorer Analytics reporting workspace providing insightful reports and dashboards.");
        // The workspace is created under the account's URI with the configured name and
        // description.
        Object dbID = reportClient.createHelpDeskIntegDatabase(reportClient.getURI(zrConfigData.get("EmailID").toString()).toString(), databaseName, config);
        File sourceDirectory = new File(zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRME_NEWMODULES_PATH));
        // listFiles returns null for a missing directory, which the check below treats as no
        // files. File order is not guaranteed.
        File[] files = sourceDirectory.listFiles();
        List newModuleList = new ArrayList();
        if (files != null && files.length > 0) {
            for (int f = 0; f < files.length; f++) {
                String fileName = files[f].getName();
                // Any name containing ".xml" qualifies, so "r1.xml.bak" is processed as well.
                if (fileName.contains(".xml")) {
                    // The release tag is the text before the first dot, so "r1.xml" gives "r1".
                    String releaseTag = fileName.substring(0, fileName.indexOf("."));
                    String newModuleFilePath = zrHandler.getESMDir(serverDir + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRME_NEWMODULES_PATH + File.separator + fileName);
                    HashMap<String, List> toBeCopied = aqb.getModuleList(newModuleFilePath);
                    newModuleList.clear();
                    newModuleList.addAll(toBeCopied.get("AppTables"));
                    // Reused list cleared per file. Modules already in the model are skipped
                    // inside copyTableWithViews.
                    copyTableWithViews(newModuleList, releaseTag, false);
                    //non Application tables
                    if (toBeCopied.get("NonAppTables") != null && toBeCopied.get("NonAppTables").size() != 0) {
                        // Non-application tables are copied with data, and only when the file
                        // lists any.
                        copyTableWithViews(toBeCopied.get("NonAppTables"), releaseTag, true);
                    }
                }
            }
        }
        // Only the folder step is wrapped, so only its failure removes the new workspace.
        try {
            doFolderRelatedChanges(dbID.toString(), zrConfigData);
            return dbID.toString();
        } catch(Exception e) {
            // The same report client and database name are passed so the just-created workspace is
            // removed before the error is rethrown.
            deleteWorkspaceInAdvancedAnalytics(zrConfigData, databaseName, reportClient);
            throw e;
        }
    }
    
    /**
     * Deletes a workspace by name under the configured root account. If no client is given, it
     * first builds one from either ATKey or OAuth credentials. A null databaseName skips
     * everything.
     */
    private void deleteWorkspaceInAdvancedAnalytics(HashMap zrConfigData, String databaseName, ReportClient reportClient) throws Exception {
        HashMap config = new HashMap();
        boolean isOauth = zrConfigData.get("CredentialID") == null ? false:true;
        String rootUserEmailId = (String)zrConfigData.get("EmailID");
        config.put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");

        // With a null name nothing is deleted and no client is built.
        if(databaseName != null){
            // The single caller here passes the client it already used, so this branch runs only
            // for a null client.
            if(reportClient == null){
                if(isOauth == false){
                    reportClient = ReportClientWrapper.getInstance().initializeReportClient((String) zrConfigData.get("ATKey"), (String)zrConfigData.get("URL"), (String)zrConfigData.get("ACCOUNTSURL"), Boolean.parseBoolean((String)zrConfigData.get("USEPROXY")));
                }else{
                    JSONObject credMap = zrHandler.getZROauthCredentials(zrConfigData.get("CredentialID"), true);
                    reportClient = ReportClientWrapper.getInstance().initializeReportClient(credMap.getString("clientid"), credMap.getString("clientsecret"), credMap.getString("refreshtoken"), (String)zrConfigData.get("URL"), (String)zrConfigData.get("ACCOUNTSURL"), Boolean.parseBoolean((String)zrConfigData.get("USEPROXY")));
                }
            }
            // Sends the delete with the skip-system-table-check flag to the account URI of the
            // root e-mail.
            reportClient.deleteDatabase(reportClient.getURI(rootUserEmailId),databaseName,config);
        }
    }
}
