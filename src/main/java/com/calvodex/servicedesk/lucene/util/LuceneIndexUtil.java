/*
 * Maintains one Lucene full-text index per configured search module and answers searches against
 * those indexes. Changes are queued as "<moduleId>_<key>" entries carrying an add, update or
 * delete code, both in a shared in-memory map and in the PendingIndexRecords table;
 * addToIndexRecord(), deleteFromIndexRecord() and the other queueing methods feed that queue, and
 * setIndexData() reloads it on first use. indexDocuments(), called per module by executeIndexing()
 * or reIndexData(), turns each update into a delete plus an add, removes old documents, builds new
 * ones from SQL rows or bridge JSON, and clears the processed entries from both stores. search()
 * turns the user's text into field queries, limits hits to the allowed helpdesks and returns the
 * stored ids ordered by sort_id. Request, archived request and conversation indexes are split into
 * year subdirectories, and all module, table, column and setting metadata comes from cached
 * SearchModule, IndexTable, IndexColumn and LuceneSettings rows.
 */
package com.calvodex.servicedesk.lucene.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.apache.lucene.index.LogDocMergePolicy;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a lazily built singleton obtained through getInstance(). The pending-work map and the
 * table and column lists are static, so every caller shares them, while the isAddingRecords flag
 * lives on the single instance.
 */
public class LuceneIndexUtil {

    private Logger logger = Logger.getLogger(LuceneIndexUtil.class.getName());
    /**
     * Holds the one instance; set by the first getInstance() call and never reset here.
     */
    private static LuceneIndexUtil luceneIndex = null;
    /**
     * Operation codes shared by the in-memory map and the OPERATIONID column of
     * PendingIndexRecords. indexDocuments() selects keys by comparing with these three values.
     */
    private static final Long OPERATION_ADD = 1L;
    private static final Long OPERATION_UPDATE = 2L;
    private static final Long OPERATION_DELETE = 3L;
    /**
     * Name of the stored, untokenized field that holds the record key. Deletes match documents by
     * an exact term on this field, so its value must equal the key text written at index time.
     */
    private static final String IDFIELD = "id";
    /**
     * Tokenized field that holds all selected column text of generic modules in one lowercased
     * string built by getData(); findFieldsForOtherModuleSearch() searches it by name.
     */
    private static final String DATAFIELD = "data";
    private static final String LAST_MODIFIED = "modified";
    /**
     * Field used to restrict hits to helpdesks; search() adds "helpdeskid:<id>" as a required or
     * excluded clause.
     */
    private static final String HELPDESKID = "helpdeskid";
    /**
     * Joins the module id and the primary key in map keys, for example "5_1001", and also
     * separates conversation id and request id in conversation document ids such as "77_1001".
     */
    private static final String KEYSEPARATOR = "_";
    private static final String EMPTYSPACE = " ";

    /**
     * Pending work keyed by "<moduleId>_<primary key>", with the operation code (1 add, 2 update,
     * 3 delete) as the value. For example, module 5, row 1001, pending update is stored as
     * "5_1001" -> 2. indexDocuments() reads its work only from this map. The PendingIndexRecords
     * table is the durable copy, loaded back by setIndexData(). Request threads and the scheduled
     * run share it, so it is synchronized, and a walk over it holds its lock.
     */
    private static Map indexRecordDetails = Collections.synchronizedMap(new LinkedHashMap());

    private static Analyzer analyzer = null;

    /**
     * Column data type that marks a text column; when an index column entry is "*", addJoins()
     * selects and isValidColumn() checks only the columns of this type.
     */
    private String textDataType = "CHAR";
    /**
     * Set to TRUE while updatePendingIndexReocrd() or deleteFromIndexRecord() is queuing records.
     * indexDocuments() returns at once while it is TRUE, leaving the work queued for a later run.
     */
    private Boolean isAddingRecords = Boolean.FALSE;
    /**
     * Tables whose presence anywhere in a changed DataObject makes addToIndexRecord() ignore that
     * object; filled once by fillInvalidTables().
     */
    private static ArrayList inValidTables = new ArrayList();
    /**
     * Maps a table name to the columns whose change makes an update worth re-indexing; "*" stands
     * for every CHAR column. A later put for the same table replaces the earlier list.
     */
    private static HashMap validColumnMap = new LinkedHashMap();
    /**
     * Class name of the bridge loaded by reflection, which supplies JSON data for requests, users,
     * assets and conversations, plus extra asset field names.
     */
    private static final String AESDPBRIDGE = "com.adventnet.servicedesk.utils.AeSdpBridgeImpl";

    /**
     * Returns an instance of the class
     */
    public static LuceneIndexUtil getInstance() throws Exception {
        // First call builds the instance and runs setup in this order: createLuceneFile() loads
        // the pending queue and creates the index directories, then the watched-column map and the
        // blocked-table list are filled.
        if (luceneIndex == null) {
            luceneIndex = new LuceneIndexUtil();
            // Must run before any indexing, because it is where setIndexData() reloads the queued
            // work left in PendingIndexRecords.
            luceneIndex.createLuceneFile();
            luceneIndex.fillValidColumnMap();
            luceneIndex.fillInvalidTables();

        }
        return luceneIndex;
    }

    /**
     * Prepares one index directory per search module under "<root>/LuceneIndex/<name>_index" and
     * writes an empty index into any directory that is still empty, so that later readers find a
     * valid index.
     */
    private void createLuceneFile() throws Exception {
        // Loads the durable queue into the map first; reIndexData() depends on this to pick up the
        // rows it has just inserted.
        setIndexData();
        DataObject searchModules = getSearchModules();
        if (searchModules.containsTable("SearchModule")) {
            String userDir = SDDataManager.getInstance().getRootDir();
            File indexDirectory = null;
            Iterator it = searchModules.getRows("SearchModule");
            String module;
            while (it.hasNext()) {
                Row row = (Row) it.next();
                module = (String) row.get("NAME");
                // Characters that could walk out of the LuceneIndex folder are removed before the
                // name becomes part of a path. For example, module "Solution" gives
                // "<root>/LuceneIndex/Solution_index".
                module = SecurityUtil.getInstance().removeDirectoryTraversalChars(module);
                // The root folder here comes from SDDataManager, whereas search() and
                // indexDocuments() build their paths from "..".
                indexDirectory = new File(userDir +File.separator+"LuceneIndex"+File.separator +module + "_" + "index");
                    if(!(indexDirectory.exists())) {
		    indexDirectory.mkdirs();
		    }
                // Only a name containing both "Request" and "Conversation" skips the empty index;
                // a module named "Request" alone still gets one.
                if(!((module.indexOf("Request")>=0)&&(module.indexOf("Conversation")>=0))){
                // list() is null when the path is not a directory, and an existing non-empty index
                // is left alone, since opening a writer in CREATE mode would replace its contents.
                if (indexDirectory.list() != null && indexDirectory.list().length == 0) {
                    try {
                        Directory dir = FSDirectory.open(Paths.get(indexDirectory.toString()));
		                IndexWriterConfig iwc = new IndexWriterConfig(new WhitespaceAnalyzer());
		                iwc.setOpenMode(OpenMode.CREATE);

                 		// Opening and closing a writer in CREATE mode leaves an empty commit
                 		// behind, so DirectoryReader.open() in search() can read the folder before
                 		// any document has been added.
                 		IndexWriter writer = new IndexWriter(dir, iwc);  
        		writer.close();
                    } catch (IOException e) {
                        logger.log(Level.INFO, "Exception while creating lucene index file {0}", e);
                    }
                }
                    }
            }
        }

    }

    /**
     * Rebuilds the in-memory queue from every PendingIndexRecords row. A key already in the map is
     * overwritten by the stored code, and an error is only logged, which may leave the map partly
     * filled.
     */
    private void setIndexData() throws Exception {

        Connection con = null;
        DataSet ds = null;
        try {
            con = RelationalAPI.getInstance().getConnection();
            SelectQuery sql = new SelectQueryImpl(Table.getTable("PendingIndexRecords"));
            sql.addSelectColumn(Column.getColumn("PendingIndexRecords", "MODULEID"));
            sql.addSelectColumn(Column.getColumn("PendingIndexRecords", "PKCOLUMNVALUE"));
            sql.addSelectColumn(Column.getColumn("PendingIndexRecords", "OPERATIONID"));
            ds = RelationalAPI.getInstance().executeQuery(sql, con);
            while (ds.next()) {
                // Key is "<MODULEID>_<PKCOLUMNVALUE>"; for example, module 5, key 1001, code 2
                // gives "5_1001" -> 2.
                indexRecordDetails.put(ds.getValue("MODULEID") + KEYSEPARATOR + ds.getValue("PKCOLUMNVALUE"), (Long) ds.getValue("OPERATIONID"));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while querying pending index records {0}", e);
        } finally {
            // The DataSet is closed before the connection it reads from.
            if (ds != null) {
                ds.close();
            }
            if (con != null) {
                con.close();
            }
        }
    }

    /**
     * Returns every SearchModule row. The rows are cached under "SEARCH_MODULES" tied to the
     * SearchModule table, and if the cache call throws, they are read straight from the database
     * without being cached.
     */
    public DataObject getSearchModules() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("SearchModule");
        DataObject searchModules = null;
        try {
            // A cache miss returns null, which triggers the load and the store into the cache.
            searchModules = (DataObject) CacheUtil.getFromCache("SEARCH_MODULES");
            if (searchModules == null) {
                searchModules = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("SearchModule", (Criteria) null);
                CacheUtil.addToCache("SEARCH_MODULES", searchModules, tableName);
            }
        } catch (Exception ex) {
            // Fallback read when the cache itself fails; the result is not cached.
            searchModules = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("SearchModule", (Criteria) null);
        }
        return searchModules;
    }

    /**
     * Decides whether a changed DataObject can affect any index: false when any of its tables is
     * in the blocked list, true when some module's IndexTable rows name at least one of its
     * tables, false otherwise.
     */
    private boolean isValidTableList(List tableList) throws Exception {
        // The blocked list is checked first, so one blocked table rejects the whole object even if
        // other tables are indexed.
        for (Object invalidTable : inValidTables) {
            if (tableList.contains(invalidTable)) {
                return false;
            }
        }
        // Each module's IndexTable rows are fetched through the per-module cache, and the first
        // module that lists any of the tables ends the search.
        Iterator it = getSearchModules().getRows("SearchModule");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            DataObject dObj = getAllTables((Long) row.get("MODULEID"));
            Criteria cri = new Criteria(Column.getColumn("IndexTable", "NAME"), getStringArray(tableList.toArray()), QueryConstants.IN);
            if (dObj.getRow("IndexTable", cri) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Entry point for a changed DataObject. Inserts whose base table belongs to a module queue
     * that module's rows directly. Updates, and inserts without a base table, are traced from each
     * changed related table up to the base rows, and those rows are queued as updates.
     */
    public void addToIndexRecord(DataObject addedObj) throws Exception {
        boolean isUserFromEMSDir = false;
            // Only the first UserDeptHistory row is checked; a null HELPDESKID there makes the
            // whole object skipped.
            if (addedObj.containsTable("UserDeptHistory")) {
                Row row = addedObj.getRow("UserDeptHistory");
                Long helpdeskId = row.getLong("HELPDESKID");
                if (helpdeskId == null) {
                    isUserFromEMSDir = true;
                }
            }

        // Everything below runs inside a try block that prints and swallows any exception, so
        // callers never see indexing errors.
        if (!isUserFromEMSDir) {
            try {
                List<String> tableList = addedObj.getTableNames();
                if (!isValidTableList(tableList)) {
                    return;
                }
                // A single UPDATE action among the object's operations makes the whole object an
                // update; objects with only inserts or deletes stay on the add path.
                List<ActionInfo> operations = addedObj.getOperations();
                boolean isAddOperation = true;
                for (ActionInfo opObj : operations) {
                    if (opObj.getValue().getOperationIndex() == Row.UPDATE) {
                        isAddOperation = false;
                        break;
                    }
                }
                Row row = null;
                boolean isParentTableMatched = false;

                // Add path: the first module in SearchModule order whose BASETABLE is among the
                // object's tables is queued, and the method returns, so no other module is queued
                // for that object.
                if (isAddOperation) {
                    DataObject dObj = getSearchModules();
                    Iterator it = dObj.getRows("SearchModule");
                    while (it.hasNext()) {
                        row = (Row) it.next();
                        String parentTableName = (String) row.get("BASETABLE");
                        if (tableList.contains(parentTableName)) {
                            isParentTableMatched = true;
                            break;
                        }
                    }
                    // The loop breaks on the match, so row still refers to the matched module
                    // here.
                    if (isParentTableMatched) {
                        updatePendingIndexReocrd((Long) row.get("MODULEID"), (String) row.get("BASETABLE"), addedObj, isAddOperation);
                        return;
                    }
                }

                // Reached for every update and for adds whose tables include no module's base
                // table.
                if (!isParentTableMatched) {
                    ArrayList matchedModules = new ArrayList();
                    Iterator it = getSearchModules().getRows("SearchModule");
                    while (it.hasNext()) {
                        row = (Row) it.next();
                        DataObject allTables = getAllTables((Long) row.get("MODULEID"));
                        Criteria indexTableNameCrit = new Criteria(Column.getColumn("IndexTable", "NAME"), getStringArray(tableList.toArray()), QueryConstants.IN);
                        if (allTables.getRow("IndexTable", indexTableNameCrit) != null) {
                            matchedModules.add((Long) row.get("MODULEID"));
                        }

                    }
                    // Second pass restricted to the modules that listed at least one of the
                    // changed tables.
                    if (matchedModules.size() > 0) {
                        SelectQuery sql = null;
                        // Module ids are rebuilt as a Long array so the IN criterion compares like
                        // types.
                        Criteria searchModuleCrit = new Criteria(Column.getColumn("SearchModule", "MODULEID"), getLongArray(matchedModules.toArray()), QueryConstants.IN);
                        Iterator it1 = getSearchModules().getRows("SearchModule", searchModuleCrit);
                        while (it1.hasNext()) {
                            row = (Row) it1.next();
                            DataObject joinedTables = getAllTables((Long) row.get("MODULEID"));
                            Criteria tmpCriteria = null;
                            for (String joinTable : tableList) {

                                //check the joining table is contains in moduleobject
                                Criteria indexTableNameCrit = new Criteria(Column.getColumn("IndexTable", "NAME"), joinTable, QueryConstants.EQUAL);
                                // getAllTables() holds only this module's IndexTable rows, so this
                                // row is found whenever the module has any IndexTable entry.
                                Criteria indexTableModuleCrit = new Criteria(Column.getColumn("IndexTable", "MODULEID"), row.get("MODULEID"), QueryConstants.EQUAL);
                                Row joinTableRow = joinedTables.getRow("IndexTable", indexTableNameCrit);
                                Row moduleTableRow = joinedTables.getRow("IndexTable", indexTableModuleCrit);
                                // A related table counts only when one of its watched columns in
                                // validColumnMap changed; tables without an entry there never
                                // trigger re-indexing.
                                boolean isColumnChanged = isValidColumn(joinTable, addedObj);
                                if (joinTableRow != null && moduleTableRow != null && isColumnChanged) {
                                    // A change in the base table itself queues its own rows as
                                    // updates, and the loop moves on to the next changed table.
                                    if (joinTable.equalsIgnoreCase((String) row.get("BASETABLE"))) {
                                        updatePendingIndexReocrd((Long) row.get("MODULEID"), (String) row.get("BASETABLE"), addedObj, false);
                                        continue;
                                    }
                                    // Only the first row of the related table in the object is
                                    // used to build the lookup.
                                    Row tmpRow = addedObj.getRow(joinTable);
                                    if (tmpRow != null) {
                                        String tmpPKColumnName = (String) tmpRow.getPKColumns().get(0);
                                        // The criterion grows across the loop: the second matching
                                        // related table's key equality is ANDed onto the first
                                        // one's, so later lookups require every earlier key to
                                        // match as well.
                                        if (tmpCriteria == null) {
                                            tmpCriteria = new Criteria(Column.getColumn(joinTable, tmpPKColumnName), tmpRow.get(tmpPKColumnName), QueryConstants.EQUAL);
                                        } else {
                                            tmpCriteria = tmpCriteria.and(Column.getColumn(joinTable, tmpPKColumnName), tmpRow.get(tmpPKColumnName), QueryConstants.EQUAL);
                                        }
                                        if (tmpCriteria != null) {
                                            // A table can appear in several IndexTable rows under
                                            // different parents, so one lookup query is run per
                                            // parent entry.
                                            ArrayList parantTableIDList = getParentTableIdList(joinTable, (Long) row.get("MODULEID"));

                                            for (int i = 0; i < parantTableIDList.size(); i++) {
                                                Long parentTableID = (Long) parantTableIDList.get(i);
                                                // getUpdateQuery() joins from the changed table up
                                                // through its parents to the base table and selects
                                                // the base key; the criterion limits it to the
                                                // changed row, and the base rows found are queued as
                                                // updates.
                                                sql = getUpdateQuery((Long) row.get("MODULEID"), (String) row.get("BASETABLE"), joinTable, parentTableID);
                                                sql.setCriteria(tmpCriteria);
                                                DataObject tmpDObj = DataAccessUtil.getInstance().get(sql);
                                                if (tmpDObj != null) {
                                                    updatePendingIndexReocrd((Long) row.get("MODULEID"), (String) row.get("BASETABLE"), tmpDObj, false);
                                                }
                                            }

                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            } catch (Exception exp) {
                // Errors are printed and swallowed, so a failed lookup leaves the change unqueued.
                exp.printStackTrace();
            }
        }
    }

    /**
     * Queues each base-table row of the object for one module. A key not yet queued gets a new
     * PendingIndexRecords row plus a map entry; a key already queued only has its map code
     * changed, and its stored row keeps the code first written.
     */
    private void updatePendingIndexReocrd(Long moduleId, String baseTable, DataObject addedObj, boolean isAddOperation) throws Exception {

        try {
            // While TRUE, a concurrent indexDocuments() call on this instance returns without
            // indexing.
            isAddingRecords = Boolean.TRUE;
            TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
            // Only the first primary key column is used, so keys are assumed to be single-column
            // and numeric (they are cast to Long below).
            String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            Iterator it = addedObj.getRows(baseTable);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                // Looks up the existing code for "<moduleId>_<key>"; null means the key is not yet
                // queued.
                Long tempOperation = (Long) indexRecordDetails.get(moduleId + KEYSEPARATOR + row.get(pkColumnName));
                if (tempOperation == null) {
                    Row prow = new Row("PendingIndexRecords");
                    prow.set("MODULEID", moduleId);
                    prow.set("PKCOLUMNVALUE", row.get(pkColumnName));
                    // A row whose operation index equals the add code is queued as an add; any
                    // other row is queued as an update.
                    if (OPERATION_ADD.longValue() == row.getOperationIndex()) {
                        prow.set("OPERATIONID", OPERATION_ADD);
                        updateIndexRecords(moduleId, (Long) row.get(pkColumnName), OPERATION_ADD);
                    } else {
                        prow.set("OPERATIONID", OPERATION_UPDATE);
                        updateIndexRecords(moduleId, (Long) row.get(pkColumnName), OPERATION_UPDATE);
                    }
                    dObj.addRow(prow);
                } else {
                    // Existing work becomes add when the caller is on the add path or the key was
                    // already an add; otherwise it becomes update.
                    if (isAddOperation || tempOperation == OPERATION_ADD) {
                        updateIndexRecords(moduleId, (Long) row.get(pkColumnName), OPERATION_ADD);
                    } else {
                        updateIndexRecords(moduleId, (Long) row.get(pkColumnName), OPERATION_UPDATE);
                    }
                }
            }
            // All new PendingIndexRecords rows are written in one call after the loop.
            DataAccessUtil.getInstance().add(dObj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reset outside the try block, so the flag is also cleared after a swallowed exception.
        isAddingRecords = Boolean.FALSE;
    }

    /**
     * Maps a deleted row to its module by base table name and queues a delete for the row's first
     * primary key column.
     */
    public void deleteFromIndexRecord(Row removedRow) throws Exception {
        String baseTable = removedRow.getOriginalTableName();
        // Base table match ignores case; a row from a table that is no module's base table queues
        // nothing.
        Row row = getSearchModules().getRow("SearchModule", new Criteria(Column.getColumn("SearchModule", "BASETABLE"), baseTable, QueryConstants.EQUAL, false));
        if (row != null) {
            Long moduleId = (Long) row.get("MODULEID");
            TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
            String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
            deleteFromIndexRecord(moduleId, (Long) removedRow.get(pkColumnName));
        }
    }

    /**
     * Queues a delete for one key. A durable row is written only when the key is not yet queued,
     * but the map always ends with the delete code; for example, a queued add "5_1001" -> 1
     * becomes 3 while its stored row keeps 1.
     */
    public void deleteFromIndexRecord(Long moduleId, Long pkColumnValue) throws Exception {
        isAddingRecords = Boolean.TRUE;
        try {
            Long tempOperation = (Long) indexRecordDetails.get(moduleId + KEYSEPARATOR + pkColumnValue);
            // Only unqueued keys get a PendingIndexRecords row, so no second durable row is
            // written for a key.
            if (tempOperation == null) {
                DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
                Row row = new Row("PendingIndexRecords");
                row.set("MODULEID", moduleId);
                row.set("PKCOLUMNVALUE", pkColumnValue);
                row.set("OPERATIONID", OPERATION_DELETE);
                dObj.addRow(row);
                DataAccessUtil.getInstance().add(dObj);
            }
            // Overwrites any earlier code, so a pending add or update is turned into a delete in
            // memory.
            indexRecordDetails.put(moduleId + KEYSEPARATOR + pkColumnValue, OPERATION_DELETE);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        isAddingRecords = Boolean.FALSE;
    }

    /**
     * Sets the in-memory code for a key whenever a code is given; PendingIndexRecords is not
     * touched here.
     */
    private void updateIndexRecords(Long moduleId, Long pkColumnValue, Long operation) throws Exception {
        if (operation != null) {
            indexRecordDetails.put(moduleId + KEYSEPARATOR + pkColumnValue, operation);

        } else if (Objects.equals(operation, OPERATION_DELETE)) {
            indexRecordDetails.remove(moduleId + KEYSEPARATOR + pkColumnValue);
        }
    }

    /**
     * Resolves a module id from either its NAME or its BASETABLE, ignoring case, and returns null
     * when neither matches. Callers compare ids with equals(), so a null lookup simply never
     * matches.
     */
    public Long getSearchModuleID(String moduleName) throws Exception {

        Long moduleId = null;
        Criteria cri = new Criteria(Column.getColumn("SearchModule", "NAME"), moduleName, QueryConstants.EQUAL, false);
        Criteria cri1 = new Criteria(Column.getColumn("SearchModule", "BASETABLE"), moduleName, QueryConstants.EQUAL, false);
        // For example, both "Request" and "WorkOrder" can resolve the same module when those are
        // its name and base table.
        cri = cri.or(cri1);
        Row row = getSearchModules().getRow("SearchModule", cri);
        if (row != null) {
            moduleId = (Long) row.get("MODULEID");
        }
        return moduleId;
    }

    /**
     * Looks a module up by NAME only, ignoring case, and returns its base table or null.
     */
    public String getBaseTableName(String moduleName) throws Exception {
        String baseTableName = null;
        Criteria criteria = new Criteria(Column.getColumn("SearchModule", "NAME"), moduleName, QueryConstants.EQUAL, false);
        Row row = getSearchModules().getRow("SearchModule", criteria);
        if (row != null) {
            baseTableName = (String) row.get("BASETABLE");
        }
        logger.log(Level.INFO, "baseTableName is {0}", baseTableName);
        return baseTableName;
    }

    /**
     * Search without excluded solution ids.
     */
    public ArrayList<Long> search(Long moduleId, String searchData) throws Exception {
        return search(moduleId, searchData, null);
    }

    /**
     * Runs one user search for a module and returns matching record ids. The text picks the fields
     * and the query mode, helpdesk clauses are added, the index (or, for requests, all year
     * indexes) is read, and stored ids are collected in sort_id order up to the configured row
     * limit.
     */
    public ArrayList<Long> search(Long moduleId, String searchData, ArrayList<String> assoc_solutionIDs) throws Exception {
        ArrayList<String> result = new ArrayList<String>();

        // Anything other than "true", including a missing setting, means ascending order.
        String isDescendingOrderVal = getLuceneSettingValue("IsDescendingOrder");
        boolean isDescendingOrder = "true".equalsIgnoreCase(isDescendingOrderVal) ? true : false;

        // A null search text skips the query, so the method returns an empty list.
        if (searchData != null) {
            searchData = searchData.trim();
            // Documents are stored lowercased and WhitespaceAnalyzer does not lowercase, so the
            // query text must be lowercased to match.
            searchData = searchData.toLowerCase();
            // Resultrowsize must exist and be numeric; otherwise parseInt throws before any
            // search.
            int indexQuerySize = Integer.parseInt(getLuceneSettingValue("Resultrowsize"));
            // Any value other than "false", including null, selects the phrase mode below.
            String isExactSearch = getLuceneSettingValue("IsExactSearch");
            QueryParser parser = new QueryParser(DATAFIELD, new WhitespaceAnalyzer());
            int idflag = 0;

            // Solutions are indexed with one field per column, so their field names come from
            // findFieldsForSolutionSearch().
            if (moduleId.equals(getSearchModuleID("Solution"))) {
                ArrayList searchIn = findFieldsForSolutionSearch(searchData);

                // When the only field searched is the id, besides the always searched helpdeskid,
                // the text is treated as an exact match below and never wrapped in wildcards.
                if (searchIn.contains("solutionid") && searchIn.size() == 2) {
                    idflag = 1;
                }
                String[] searchFields = new String[searchIn.size()];
                searchFields = (String[]) searchIn.toArray(searchFields);
                parser = new MultiFieldQueryParser(searchFields, new WhitespaceAnalyzer());
                parser.setAllowLeadingWildcard(true);
                // Only the text after the last colon is searched, for example "title:vpn error"
                // becomes "vpn error"; a colon at position 0 is kept, because the fields were then
                // chosen as all fields.
                if (searchData.indexOf(':') != -1 && searchData.indexOf(':') != 0) {
                    searchData = searchData.substring(searchData.lastIndexOf(':') + 1, searchData.length());
                }

            } else {
                ArrayList searchIn = new ArrayList();
                if (moduleId.equals(getSearchModuleID("Request"))) {
                    searchIn = findFieldsForRequestSearch(searchData);

                } else if (moduleId.equals(getSearchModuleID("User"))) {
                    searchIn = findFieldsForRequesterSearch(searchData);

                } else if (moduleId.equals(getSearchModuleID("Asset"))) {
                    searchIn = findFieldsForAssetSearch(searchData);
                } else {
                    searchIn = findFieldsForOtherModuleSearch();
                }

                // For other modules, an id-only search is treated as exact, with no wildcards.
                if (searchIn.contains("id") && searchIn.size() == 1) {
                    idflag = 1;
                }
                String[] searchFields = new String[searchIn.size()];
                searchFields = (String[]) searchIn.toArray(searchFields);
                parser = new MultiFieldQueryParser(searchFields, new WhitespaceAnalyzer());
                parser.setAllowLeadingWildcard(true);
                if (searchData.indexOf(':') != -1 && searchData.indexOf(':') != 0) {
                    searchData = searchData.substring(searchData.lastIndexOf(':') + 1, searchData.length());
                }
            }
            // Phrase mode: quotes are stripped and special characters escaped, and AND makes every
            // word required; for example, "vpn error" must contain both words.
            if (searchData.startsWith("\"") || searchData.endsWith("\"") || idflag == 1 || !"false".equals(isExactSearch)) { // phrase based search
                parser.setDefaultOperator(QueryParser.Operator.AND);
                searchData = searchData.replaceAll("\"", "");
                searchData = QueryParser.escape(searchData);
            } else { //wild card based search
                // Wildcard mode: the escaped text is wrapped in asterisks. Spaces are not escaped,
                // so "vpn error" becomes "*vpn error*", which parses to the terms "*vpn" and
                // "error*", either of which may match.
                searchData = QueryParser.escape(searchData);
                searchData = "*" + searchData + "*";
            }

            Criteria moduleCrit = new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleId, QueryConstants.EQUAL);
            Row searchModuleObj = getSearchModules().getRow("SearchModule", moduleCrit);
            String moduleName = (String) searchModuleObj.get("NAME");
            moduleName = SecurityUtil.getInstance().removeDirectoryTraversalChars(moduleName);
            // Path relative to the working directory, matching the one indexDocuments() writes to.
            File indexDirectory = new File(".." + File.separator + "LuceneIndex" + File.separator + moduleName + "_" + "index");
            FSDirectory dir = FSDirectory.open(Paths.get(indexDirectory.toString()));
            if (dir != null) {
                IndexReader reader = null;
                try {
                    Query dataQuery = parser.parse(searchData);

                    // Thread-local flag set per request; when absent, only the current helpdesk is
                    // searched.
                    String acrossPortalSearchEnabled = (String) MDHThreadLocal.getAdditionalInfo("luceneSearchInAllPortal");
                    BooleanQuery.Builder booleanQuery = new BooleanQuery.Builder();

                    // Requests and solutions never take the cross-portal branch; they are always
                    // limited to the thread's helpdesk in the else branch below.
                    if (acrossPortalSearchEnabled != null && (!moduleId.equals(getSearchModuleID("Request")) && !moduleId.equals(getSearchModuleID("Solution")))) {
                        ArrayList<Long> portalIds = getPortalIdsForLuceneSearch(moduleId);
                        // One allowed portal becomes a required helpdeskid clause; this includes
                        // the placeholder 0 returned when no portal is allowed.
                        if (portalIds.size() == 1) {
                            booleanQuery.add(dataQuery, BooleanClause.Occur.MUST).add(parser.parse(HELPDESKID + ":" + portalIds.get(0)), BooleanClause.Occur.MUST);
                        } else {
                            // With several allowed portals the filter is negative: every helpdesk
                            // known to the settings but not allowed becomes a MUST_NOT clause, and
                            // the data query is re-added as MUST in each pass.
                            for (Object portalId : MDHSettings.getInstance().getAllHelpdeskNames().keySet()) {
                                booleanQuery.add(dataQuery, BooleanClause.Occur.MUST);
                                if (!portalIds.contains(portalId)) {
                                    booleanQuery.add(parser.parse(HELPDESKID + ":" + portalId), BooleanClause.Occur.MUST_NOT);
                                }
                            }
                        }
                    } else {
                        // Default filter: hits must carry the current thread's helpdesk id.
                        booleanQuery.add(dataQuery, BooleanClause.Occur.MUST).add(parser.parse(HELPDESKID + ":" + MDHThreadLocal.getHelpdesk()), BooleanClause.Occur.MUST);
                    }

                    // Each given solution id is excluded by its own MUST_NOT clause.
                    if (assoc_solutionIDs != null && !assoc_solutionIDs.isEmpty()) {
                        for (String solutionID : assoc_solutionIDs) {
                            booleanQuery.add(parser.parse("solutionid:" + solutionID), BooleanClause.Occur.MUST_NOT);
                        }
                    }
                    BooleanQuery query = booleanQuery.build();
                    IndexSearcher searcher = null;
                    // Request and archived request searches read every year subdirectory of both
                    // the request index and the matching conversation index through one
                    // MultiReader, so conversation hits, with ids like "77_1001", appear in the
                    // same result list.
                    if (moduleId.equals(getSearchModuleID("Request")) || moduleId.equals(getSearchModuleID("ArcRequest"))) {
                        String indexPath = ".." + File.separator + "LuceneIndex" + File.separator + moduleName + "_" + "index";
                        String convIndexPath;
                        if (moduleId.equals(getSearchModuleID("Request"))) {
                            convIndexPath = ".." + File.separator + "LuceneIndex" + File.separator + "Conversation" + "_" + "index";
                        } else {
                            convIndexPath = ".." + File.separator + "LuceneIndex" + File.separator + "ArcConversation" + "_" + "index";
                        }

                        // Canonical paths give absolute folder names for the year directories
                        // opened below.
                        indexPath = new File(indexPath).getCanonicalPath();
                        convIndexPath = new File(convIndexPath).getCanonicalPath();
                        File file = new File(indexPath);
                        File[] yearFiles = new File[0];
                        // A missing folder leaves zero readers for that side; with no readers at
                        // all, the MultiReader has no documents and the search returns nothing.
                        if (file.exists()) {
                            yearFiles = file.listFiles();
                        }
                        int count = yearFiles.length;
                        File convFile = new File(convIndexPath);
                        File[] convYears = new File[0];
                        if (convFile.exists()) {
                            convYears = convFile.listFiles();
                        }
                        int convCount = convYears.length;
                        ArrayList list = new ArrayList();
                        if (count > 0) {
                            for (int i = 0; i < count; i++) {
                                File childDirName = yearFiles[i];
                                // Only subdirectories are opened; stray files inside the module
                                // folder are skipped.
                                if (childDirName.isDirectory()) {
                                    logger.log(Level.INFO, "Request Year:::: {0}", childDirName);
                                    String index_file = indexPath + File.separator + childDirName.getName();
                                    Directory yearDir = FSDirectory.open(Paths.get(index_file));
                                    IndexReader yearReader = DirectoryReader.open(yearDir);
                                    list.add(yearReader);
                                }
                            }
                        }
                        if (convCount > 0) {
                            for (int i = 0; i < convCount; i++) {
                                File childDirName = convYears[i];
                                if (childDirName.isDirectory()) {
                                    logger.log(Level.INFO, "Conversation Year:::: {0}", childDirName);
                                    String index_file = convIndexPath + File.separator + childDirName.getName();
                                    Directory yearDir = FSDirectory.open(Paths.get(index_file));
                                    IndexReader yearReader = DirectoryReader.open(yearDir);
                                    list.add(yearReader);
                                }
                            }
                        }
                        int readerCount = list.size();
                        IndexReader[] readers = new IndexReader[readerCount];
                        for (int i = 0; i < readerCount; i++) {
                            readers[i] = (IndexReader) list.get(i);
                        }
                        // The MultiReader closes its sub-readers when it is closed, which the
                        // finally block does.
                        reader = new MultiReader(readers);
                        searcher = new IndexSearcher(reader);
                    } else {
                        // Other modules use the single directory opened above.
                        reader = DirectoryReader.open(dir);
                        searcher = new IndexSearcher(reader);
                    }

                    // Sorting reads the sort_id numeric doc values written at index time; the
                    // boolean is Lucene's reverse flag, so true gives descending ids.
                    Sort sortBy = new Sort(new SortField("sort_id", SortField.Type.LONG, isDescendingOrder));
                    ScoreDoc[] hits = searcher.search(query, indexQuerySize,sortBy).scoreDocs;
                    int hitLen = hits.length;
                    for (int i = 0; i < hitLen; i++) {
                        // The id comes from the stored field; the literal text "null" is skipped,
                        // and repeated ids keep their first position.
                        Document hitDoc = searcher.doc(hits[i].doc);
                        String id = hitDoc.get("id");
                        if (!"null".equals(id)) {
                            if (!result.contains(id)) {
                                result.add(id);
                            }
                        }
                    }
                } catch (IOException | ParseException e) {
                    logger.log(Level.INFO, "Exception while searching data  {0}", e);
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                    dir.close();
                }
            }
        }

        // Request results are reduced to request ids: the part after the first underscore replaces
        // a conversation key, for example "77_1001" becomes "1001", and duplicates are dropped.
        if (moduleId.equals(getSearchModuleID("Request")) || moduleId.equals(getSearchModuleID("ArcRequest"))) {
            ArrayList<String> woIdList = new ArrayList<String>();
            int resultLen = result.size();
            for (int i = 0; i < resultLen; i++) {
                String id = result.get(i);
                // Plain request ids have no underscore and pass through unchanged.
                if (id.indexOf(KEYSEPARATOR) > 0) {
                    id = id.split(KEYSEPARATOR)[1];
                }
                if (!woIdList.contains(id)) {
                    woIdList.add(id);
                }
            }
            // The list is only reversed, not sorted: for example, [3, 5, 9] becomes [9, 5, 3] when
            // descending order is required.
            if (isDescendingOrder) {
                boolean isListInDescendingOrder = isListDescending(woIdList);
                if (isListInDescendingOrder == false) {
                    Collections.reverse(woIdList);
                }
            } else {
                // Collections.sort orders the id strings by character when the list came out
                // descending.
                boolean isDescendingOrderList = isListDescending(woIdList);
                if (isDescendingOrderList) {
                    Collections.sort(woIdList);
                }
            }
            result = woIdList;
        }
        // Hits of the Conversation and ArcConversation modules still carry
        // "<conversationId>_<requestId>", and their conversation id is returned.
        return (ArrayList) result.stream().map(id -> Long.parseLong(id.split(KEYSEPARATOR)[0])).collect(Collectors.toList());
    }

    /**
     * Indexes pending work for a module in normal, non-reindex mode.
     */
    public void indexDocuments(Long moduleId, String baseTable) throws Exception {
        indexDocuments(moduleId, baseTable, false);
    }

    /**
     * Processes a module's queued work: deletes run first, then adds in batches. Update keys
     * appear in both lists, so the old document is removed and rebuilt from current data.
     * Processed keys leave the map and PendingIndexRecords, and the module's document count
     * setting is saved after each batch.
     */
    public void indexDocuments(Long moduleId, String baseTable, boolean reIndex) throws Exception {

        // Only the WorkOrder base table counts as the request module; it controls conversation
        // cleanup and the JSON data path.
        boolean isRequestModule = "WorkOrder".equals(baseTable) ? true : false;
        // Carries the module id and base table to getModuleData(), which picks the bridge call by
        // base table.
        JSONObject inputInfo = new JSONObject();
        inputInfo.put("module_id", moduleId);
        inputInfo.put("base_table", baseTable);
        Date date = new Date();
        logger.log(Level.FINE, "START time is :::::::::{0}", date.toString());
        // Returns while queueing is in progress; nothing is lost, because the work stays in the
        // map for the next run.
        if (isAddingRecords) {
            logger.log(Level.INFO, "INDEXING DOCUMENTS IS DELAYED.");
            return;
        }
        // Each list holds key strings for one operation code, taken from the shared map under its
        // lock.
        ArrayList pkValuesForAdd = getAllPKColumnValues(moduleId, OPERATION_ADD);
        ArrayList<String> pkValuesForUpdate = getAllPKColumnValues(moduleId, OPERATION_UPDATE);
        ArrayList<String> pkValuesForDelete = getAllPKColumnValues(moduleId, OPERATION_DELETE);

        ArrayList<String> pkValues4Unchange = new ArrayList<String>();

        int addKeyLen = pkValuesForAdd.size();
        int updateKeyLen = pkValuesForUpdate.size();
        int delKeyLen = pkValuesForDelete.size();

        logger.log(Level.INFO, "pkValuesForAdd is calling ::::::::::  {0}", addKeyLen);
        logger.log(Level.INFO, "pkValuesForUpdate is calling ::::::::::  {0}", updateKeyLen);
        logger.log(Level.INFO, "pkValuesForDelete is calling ::::::::::  {0}", delKeyLen);

        // With no adds queued, search not yet enabled and no reindex, the migration flag is marked
        // complete here.
        if (addKeyLen == 0 && (!isLuceneSearchEnabled()) && (!reIndex)) {
            logger.log(Level.INFO, "updateMigrationCompletedInfo is calling ::::::::::");
            updateMigrationCompletedInfo("true");
        }
        // Nothing queued for this module, so no index is opened.
        if (addKeyLen == 0 && updateKeyLen == 0 && delKeyLen == 0) {
            logger.log(Level.INFO, "No Data Available");
            return;
        }

        // Each update key is appended to both the delete and the add list; for the request module
        // it is also remembered, so its conversations are not deleted below.
        if (updateKeyLen > 0) {
            for (String id : pkValuesForUpdate) {
                if (isRequestModule) {
                    pkValues4Unchange.add(id);
                }
                pkValuesForDelete.add(id);
                pkValuesForAdd.add(id);
            }
        }
        addKeyLen = pkValuesForAdd.size();
        delKeyLen = pkValuesForDelete.size();

        Criteria searchModuleIdCrit = new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleId, QueryConstants.EQUAL);
        Row searchModuleObj = getSearchModules().getRow("SearchModule", searchModuleIdCrit);
        String indexPath = "";
        String moduleName = (String) searchModuleObj.get("NAME");
        moduleName = SecurityUtil.getInstance().removeDirectoryTraversalChars(moduleName);
        // Per-module setting name that holds the running document count, for example
        // "RequestIndexDocCount".
        String moduleRowCount = moduleName + "IndexDocCount";
        String rowCount = getLuceneSettingValue(moduleRowCount);
        long moduleCount = 0;
        if (rowCount != null) {
            // The stored count must be numeric, or construction throws before indexing starts.
            moduleCount = new Long(rowCount);
        }
        String basePath = "";
        // A reindex and a scheduled run both write under "../LuceneIndex/...", where search() reads.
        if (reIndex) {
            basePath = ".." + File.separator + "LuceneIndex" + File.separator;
        } else {
            basePath = ".." + File.separator + "LuceneIndex" + File.separator;
        }
        // For example, module "Solution" gives "../LuceneIndex/Solution_index".
        indexPath = indexPath + basePath + moduleName + "_" + "index";

        if (delKeyLen > 0) {
            IndexWriter writer = null;
            Directory fsd = null;
            ArrayList<Long> woIdList = new ArrayList<Long>();
            try {
                // Year-split modules: deletes are applied to every year subdirectory, because a
                // document may sit in any of them.
                if (isRequestModule || "ArcRequest".equals(moduleName) || "Conversation".equals(moduleName) || "ArcConversation".equals(moduleName)) {

                    indexPath = new File(indexPath).getCanonicalPath();
                    File file = new File(indexPath);
                    // listFiles() returns null when the folder is missing, and then no delete runs
                    // for these modules.
                    File[] years = file.listFiles();
                    if (years != null) {
                        int count = years.length;
                        if (count > 0) {
                            for (int j = 0; j < count; j++) {
                                File childDirName = years[j];
                                if (childDirName.isDirectory()) {
                                    String yearIndexPath = indexPath + File.separator + childDirName.getName();
                                    File indexDirectory = new File(yearIndexPath);
		                    fsd = FSDirectory.open(Paths.get(indexDirectory.toString()));
		                    IndexWriterConfig iwc = new IndexWriterConfig(new WhitespaceAnalyzer()); 
		                    LogDocMergePolicy policy = new LogDocMergePolicy();
		                    policy.setMinMergeDocs(100);
		                    iwc.setMergePolicy(policy);
		                    iwc.setRAMBufferSizeMB(32);
		                    iwc.setOpenMode(OpenMode.CREATE_OR_APPEND);
		                    logger.log(Level.INFO, "Going to open IndexWriter for delete operation");
		                    writer = new IndexWriter(fsd, iwc);

					// The same term set is rebuilt for each year folder; every id of the delete
					// list is in it.
					Term[] terms = new Term[pkValuesForDelete.size()];
					int i = 0;
					for (String id : pkValuesForDelete) {
					    // Conversation documents are deleted by their conv_id field, not by the
					    // composite id.
					    if("RequestNotification".equals(baseTable)){
					         terms[i++] = new Term("conv_id", id);
					    }else{
					         terms[i++] = new Term("id", id);

					    }
						logger.log(Level.FINE, "Deleted pkValuesForDelete {0}", id);
						indexRecordDetails.remove(moduleId + KEYSEPARATOR + id);
						// Only true request deletes, not updates, collect ids for the conversation
						// cleanup below.
						if(isRequestModule) {
							if (!pkValues4Unchange.contains(id)) {
								woIdList.add(new Long(id));
							}
						}
					}
					// Removes every document whose term matches, in this year folder only.
					writer.deleteDocuments(terms);
					writer.commit();
                                        logger.log(Level.INFO, "Going to close IndexWriter for delete operation");
					writer.close();
					fsd.close();
                                }
                            }
                        }
                    }

		}
		else
		{
                    // Non-split modules hold a single index folder.
                    File indexDirectory = new File(indexPath);
		    fsd = FSDirectory.open(Paths.get(indexDirectory.toString()));
		    IndexWriterConfig iwc = new IndexWriterConfig(new WhitespaceAnalyzer()); 
		    LogDocMergePolicy policy = new LogDocMergePolicy();
		    policy.setMinMergeDocs(100);
		    iwc.setMergePolicy(policy);
		    iwc.setRAMBufferSizeMB(32);
		    iwc.setOpenMode(OpenMode.CREATE_OR_APPEND);
		    logger.log(Level.INFO, "Going to open IndexWriter for delete operation");
		    writer = new IndexWriter(fsd, iwc);
		
                    Term[] terms = new Term[pkValuesForDelete.size()];
                    int i = 0;
                    for (String id : pkValuesForDelete) {
                        terms[i++] = new Term("id", id);
                        logger.log(Level.FINE, "Deleted pkValuesForDelete {0}", id);
                        indexRecordDetails.remove(moduleId + KEYSEPARATOR + id);
                    }
                    writer.deleteDocuments(terms);
                    writer.commit();
                    logger.log(Level.INFO, "Going to close IndexWriter for delete operation");
                    writer.close();
		    
                }
                // Conversations of deleted requests are deleted too: the bridge returns their
                // "<conversationId>_<requestId>" keys, which are removed from every Conversation
                // year folder.
                if (isRequestModule) {
		     AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName(AESDPBRIDGE).newInstance();
                    ArrayList<String> convIndexIdKeyList = sdpBridge.getConversationIndexKeyId(woIdList);
		    int convCount = convIndexIdKeyList.size();
		    if(convCount > 0) {
			    // Built from the relative base path without canonicalizing, for example
			    // "../LuceneIndex/Conversation_index".
			    indexPath = basePath + "Conversation" + "_" + "index";
			    File file = new File(indexPath);
			    File[] years = file.listFiles();
			    if (years != null && years.length > 0) {
				int count = years.length;
				if (count > 0) {
				    for (int j = 0; j < count; j++) {
					File childDirName = years[j];
					if (childDirName.isDirectory()) {
					    String yearIndexPath = indexPath + File.separator + childDirName.getName();
					    File indexDirectory = new File(yearIndexPath);
					    fsd = FSDirectory.open(Paths.get(indexDirectory.toString()));
					    IndexWriterConfig iwc = new IndexWriterConfig(new WhitespaceAnalyzer()); 
					    LogDocMergePolicy policy = new LogDocMergePolicy();
					    policy.setMinMergeDocs(100);
					    iwc.setMergePolicy(policy);
					    iwc.setRAMBufferSizeMB(32);
					    iwc.setOpenMode(OpenMode.CREATE_OR_APPEND);
					    logger.log(Level.INFO, "Going to open IndexWriter for delete operation");
					    writer = new IndexWriter(fsd, iwc);
					    

					    Term[] convTerms = new Term[convCount];
					    int i = 0;
					    for (String conversationIndexIdKey : convIndexIdKeyList) {
						convTerms[i] = new Term("id", conversationIndexIdKey);
						String conversationId = (conversationIndexIdKey.split(KEYSEPARATOR))[0];
						logger.log(Level.FINE, "Deleted Conversation pkValuesForDelete {0}", conversationId);
						// Conversation map keys use the conversation module id and the part before
						// the underscore, for example "<conversation module id>_77".
						String recordKey = (getModuleId("Conversation") + KEYSEPARATOR + conversationId);
						indexRecordDetails.remove(recordKey);
						i++;					    
					    }
					    writer.deleteDocuments(convTerms);
					    writer.commit();
					    logger.log(Level.INFO, "Going to close IndexWriter for delete operation");
					    writer.close();
					    fsd.close();
					}
				    }
				}
			    }
		    }
                    
                }else if("Arc_WorkOrder".equals(baseTable)){
		    ArrayList<String> arcConversationIdKeyIndex = new ArrayList<String>(); 
                    Long arcConvModuleId = getSearchModuleID("ArcConversation");
		    for (String arcWOId : pkValuesForDelete) {
                         // search() keeps only the text after the colon, so the request id alone
                         // is matched against the fields chosen for that module, within the
                         // helpdesk filter of the current thread.
                         String searchText = "wo_id:"+arcWOId;
                         ArrayList arcConversationIdList = search(arcConvModuleId,searchText);
                         int len = arcConversationIdList.size();
                         for(int count=0; count < len; count++){
                            Object convId = arcConversationIdList.get(count);
                            String keyId = convId.toString()+KEYSEPARATOR+arcWOId;
                            arcConversationIdKeyIndex.add(keyId);
                         }
                    }
		    
                    int convCount = arcConversationIdKeyIndex.size();
		    if(convCount > 0) {
			    indexPath = basePath + "ArcConversation" + "_" + "index";
			    File file = new File(indexPath);
			    File[] years = file.listFiles();
			    if (years != null && years.length > 0) {
				int count = years.length;
				if (count > 0) {
				    for (int j = 0; j < count; j++) {
					File childDirName = years[j];
					if (childDirName.isDirectory()) {
					    String yearIndexPath = indexPath + File.separator + childDirName.getName();
					    File indexDirectory = new File(yearIndexPath);
					    fsd = FSDirectory.open(Paths.get(indexDirectory.toString()));
					    IndexWriterConfig iwc = new IndexWriterConfig(new WhitespaceAnalyzer()); 
					    LogDocMergePolicy policy = new LogDocMergePolicy();
					    policy.setMinMergeDocs(100);
					    iwc.setMergePolicy(policy);
					    iwc.setRAMBufferSizeMB(32);
					    iwc.setOpenMode(OpenMode.CREATE_OR_APPEND);
					    logger.log(Level.INFO, "Going to open IndexWriter for delete operation");
					    writer = new IndexWriter(fsd, iwc);
					    
					    Term[] convTerms = new Term[convCount];
					    int i = 0;
					    for (String conversationIndexIdKey : arcConversationIdKeyIndex) {
						convTerms[i] = new Term("id", conversationIndexIdKey);
						String conversationId = (conversationIndexIdKey.split(KEYSEPARATOR))[0];
						logger.log(Level.FINE, "Deleted Conversation pkValuesForDelete {0}", conversationId);
						String recordKey = (getModuleId("ArcConversation") + KEYSEPARATOR + conversationId);
						indexRecordDetails.remove(recordKey);
						i++;					    
					    }
					    writer.deleteDocuments(convTerms);
					    writer.commit();
					    logger.log(Level.INFO, "Going to close IndexWriter for delete operation");
					    writer.close();
					    fsd.close();
					}
				    }
				}
			    }
		    }
                    
                }

                // Removes the durable rows of every id handled above, including update ids; their
                // re-add below works from the in-memory list.
                Criteria cri = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleId, QueryConstants.EQUAL);
                cri = cri.and(Column.getColumn("PendingIndexRecords", "PKCOLUMNVALUE"), pkValuesForDelete.toArray(), QueryConstants.IN);
                SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.delete(cri);

            } catch (Exception exp) {
                // A failure here is logged, and the add phase below still runs.
                logger.log(Level.INFO, "Exception while deleting data from index file  {0}", exp);
            } finally {
                try {
                    // Each loop above closes its own writer and directory. Only the last ones
                    // assigned can still be open here, for example after an exception.
                    if (writer != null && writer.isOpen()) {
                        logger.log(Level.INFO, "Going to close IndexWriter for delete operation");
                        writer.close();
                    }
                    if (fsd != null) {
                        fsd.close();
                    }
                } catch (IOException ex) {
                    logger.log(Level.INFO, "Exception while closing directory while deleting data from index file  {0}", ex);
                }
            }
        }

        // Adds are written in batches of IndexquerySize keys; after each batch the batch's
        // PendingIndexRecords rows are deleted and the document count is saved.
        if (addKeyLen > 0) {
            IndexWriter writer = null;
            Directory fsd = null;
            try {

                ArrayList pkValuesAddSubList = new ArrayList();
                Calendar cal = Calendar.getInstance();
                // New documents of year-split tables go into a folder named after the current
                // calendar year.
                String yearDir = String.valueOf(cal.get(Calendar.YEAR));
                indexPath = basePath + moduleName + "_" + "index";
                int dirPartCount = 0;
                // Tables whose indexes are split by year; other tables write straight into
                // "<name>_index".
                if (isRequestModule || "Arc_WorkOrder".equals(baseTable) || "RequestNotification".equals(baseTable) || "Arc_Notification"
					.equals(baseTable)) {
                    indexPath = basePath + moduleName + "_index";
                    indexPath = new File(indexPath).getCanonicalPath();
                    File file = new File(indexPath);
                    File[] years = file.listFiles();
                    if (years != null) {
                        int count = years.length;
                        if (count > 0) {
			    // Finds the highest "_#n" suffix among the folder entries; for example, "<year>",
			    // "<year>_#1" and "<year>_#2" give 2, and the writer then opens "<year>_#2".
			    for (int i = 0; i < count; i++) {
				File childDirName = years[i];
				String folderName = childDirName.toString();
				if(folderName.indexOf("_#")>0){
				String dirPart = folderName.split("_#")[1] ;
				int tmpDirPart = new Integer(dirPart);
					if(tmpDirPart > dirPartCount){
					    dirPartCount = tmpDirPart;
					}
				}
			    }

                        }
                    }
                    // With no numbered folder present, the plain year folder is used.
                    if(dirPartCount >0 ){
                    indexPath = indexPath + File.separator + yearDir+"_#"+dirPartCount;
                     }else
                     {
                     indexPath = indexPath + File.separator + yearDir;
                     }
                }

		logger.log(Level.INFO, "Going to open IndexWriter for add operation");
                // Opens in CREATE_OR_APPEND mode, so a missing folder gets a new index and an
                // existing one is appended to.
                writer = getIndexWriter(indexPath);
                fsd = writer.getDirectory();

                // Batch size; it must be a numeric setting. For example, 250 keys with size 100
                // are processed as batches of 100, 100 and 50.
                int indexQuerySize = Integer.parseInt(getLuceneSettingValue("IndexquerySize"));

                for (int i = 0; i < addKeyLen; i++) {
                    pkValuesAddSubList.add(pkValuesForAdd.get(i));
                    // A batch is flushed when it reaches the batch size or at the last key.
                    if (pkValuesAddSubList.size() == indexQuerySize || i == pkValuesForAdd.size() - 1) {
                        int idLen = pkValuesAddSubList.size();
                        // These base tables get their document content as JSON from the bridge;
                        // all others are built from an SQL query over the module's configured
                        // columns.
                        if ("WorkOrder".equals(baseTable) || "SDUser".equals(baseTable) || "Resources".equals(baseTable) || "RequestNotification".equals(baseTable) || "Arc_Notification".equals(baseTable)) {
				logger.log(Level.INFO, "Fetching data from table  {0}", baseTable);
				JSONArray dataJsonArr = getModuleData(inputInfo, pkValuesAddSubList);
				int len = dataJsonArr.length();
				try

				{
				    for (int counter = 0; counter < len; counter++) {
					if (isRequestModule || "RequestNotification".equals(baseTable) || "Arc_Notification"
						.equals(baseTable)) {
					    // The stored count grows by one per document. Past 1,000,000 the writer is
					    // committed and closed, a writer on "<year>_#(highest suffix + 1)" is
					    // opened, and the count restarts at 0.
					    moduleCount = moduleCount + 1;
					    if (moduleCount > 1000000) {
						writer.commit();
						logger.log(Level.INFO, "Going to close IndexWriter for add operation");
						writer.close();
						fsd.close();
						indexPath = basePath + moduleName + "_index";
						indexPath = indexPath + File.separator + yearDir+"_#"+(dirPartCount+1);
				                logger.log(Level.INFO, "Going to open IndexWriter for add operation");
				                writer = getIndexWriter(indexPath);
						fsd = writer.getDirectory();
						moduleCount = 0;
					    }
					}
					JSONObject dataJson = dataJsonArr.getJSONObject(counter);
					String id = dataJson.getString(IDFIELD);
					Document document = new Document();
					// Stored without tokenizing, so the exact-term deletes in the delete phase can
					// find this document.
					document.add(new StringField(IDFIELD, id, Field.Store.YES));
					Long sortId = null;
					// Without a sort_id in the JSON, the id itself must parse as a long.
					if (dataJson.has("sort_id")) {
					    sortId = dataJson.getLong("sort_id");
					} else {
					    sortId = new Long(id);
					}
					// sort_id is indexed three ways: as a point for numeric queries, as a stored
					// value to read back, and as doc values that the sort in search() needs.
					document.add(new LongPoint("sort_id", sortId));
					document.add(new StoredField("sort_id",sortId));
					document.add(new NumericDocValuesField("sort_id",sortId));
					document.add(new SortedDocValuesField(IDFIELD, new BytesRef(id)));
					Iterator<String> keys = dataJson.keys();
					while (keys.hasNext()) {
					    String key = keys.next();
					    if (!IDFIELD.equals(key)) {
						Object value = dataJson.get(key);
						String data = value.toString();
						// Each other JSON key becomes a stored, tokenized field of the same name,
						// with HTML stripped and the text lowercased; these are the names the
						// findFieldsFor...Search() methods choose.
						data = getHTMLStrippedValue(data);
						document.add(new Field(key, data.toLowerCase(), TextField.TYPE_STORED));
					    }
					}
					writer.addDocument(document);
					if("Arc_Notification".equals(baseTable) || "RequestNotification".equals(baseTable)){
					    // Notification ids look like "<conversationId>_<requestId>", and only the
					    // conversation part is in the map key.
					    id = id.split(KEYSEPARATOR)[0];
					}
					indexRecordDetails.remove(moduleId + KEYSEPARATOR + id);
				    }
				}
				catch (IOException | JSONException e) {
				    logger.log(Level.SEVERE, "Error occured while indexing Request ..{0}", e);
				    // Rethrown to the outer catch, which logs it; this batch's PendingIndexRecords
				    // rows are not deleted, so they remain queued.
				    throw e;
				}
				for (int counter = 0; counter < idLen; counter++) {
				    String primaryId = (String) pkValuesAddSubList.get(counter);
				    inputInfo.put("primary_id", new Long(primaryId));
				}
                        }else {
                            // Selects the base key, the configured columns and the joined child
                            // columns for just this batch's keys.
                            SelectQuery sql = getSelectQuery(moduleId, baseTable, pkValuesAddSubList);
                            // Caps the rows read at the batch size.
                            sql.setRange(new Range(1, indexQuerySize));
                            ArrayList<HashMap> docList = new ArrayList();
                            // Rows are turned into documents inside the transformer and added to
                            // the index only afterwards. An exception inside it is logged and
                            // rethrown, which stops the add run and keeps the batch's pending rows.
                            SDQueryExecutor.execQuery(sql, new SDQueryExecutor.SDDataSetTransformer<Long>() {
                                @Override
                                public Long transform(DataSet ds) throws SQLException {
                                    try {

					TableDefinition baseTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
					String pkColumnName = (String) baseTableObj.getPrimaryKey().getColumnList().get(0);
					logger.log(Level.INFO, "Indexing for table {0}", baseTable);
					while (ds.next()) {
					    Object obj = ds.getValue(pkColumnName);
					    String idValue = obj.toString();
					    Document document = new Document();

					    // Solutions get one field per selected column; every other module gets the
					    // id, sort_id, the concatenated data field and helpdeskid.
					    if (moduleId.equals(getSearchModuleID("Solution"))) {
						indexDocumentsForSolutions(idValue, ds, document);
					    } else {
						String dataValue = getData(ds);
						dataValue = getHTMLStrippedValue(dataValue);
						Long longSortId = new Long(idValue);
						document.add(new StringField(IDFIELD, idValue, Field.Store.YES));
						document.add(new LongPoint("sort_id", longSortId));
						document.add(new StoredField("sort_id", longSortId));
						document.add(new NumericDocValuesField("sort_id", longSortId));
						document.add(new Field(DATAFIELD, dataValue.toLowerCase(), TextField.TYPE_STORED));
						// The result set must contain a HELPDESKID column; getData() leaves it out
						// of the text, and it is indexed as its own field here.
						Object helpdeskId = ds.getValue("HELPDESKID");
						document.add(new Field(HELPDESKID, helpdeskId.toString(), TextField.TYPE_STORED));
					    }
					    HashMap docMap = new HashMap();
					    docMap.put("document", document);
					    docMap.put(IDFIELD, idValue);
					    docMap.put("module_id", moduleId);
					    docList.add(docMap);
					}
					// The DataSet is closed inside the transformer after all rows are read.
					ds.close();

                                    } catch (Exception e) {
                                        logger.log(Level.INFO, "Exception while getting data set {0}", e);
                                        // Wrapped in SQLException because that is the only checked
                                        // exception transform() may throw.
                                        throw new SQLException(e);
                                    }
                                    return null;
                                }
                            });

                            // Documents are added only after the query finished, in result order.
                            for (int j = 0; j < docList.size(); j++) {
                                HashMap docMap = docList.get(j);
                                Document document = (Document) docMap.get("document");
                                Long mapModuleId = (Long) docMap.get("module_id");
                                String idValue = (String) docMap.get(IDFIELD);
				// On this path only archived requests count documents toward the roll-over to a
				// new numbered folder.
				if ("Arc_WorkOrder".equals(baseTable)) {
                                    moduleCount = moduleCount + 1;
                                    if (moduleCount > 1000000) {
                                        writer.commit();
					logger.log(Level.INFO, "Going to close IndexWriter for add operation");
                                        writer.close();
                                        fsd.close();
                                        indexPath = basePath + moduleName + "_index";
					indexPath = indexPath + File.separator + yearDir+"_#"+(dirPartCount+1);
					logger.log(Level.INFO, "Going to open IndexWriter for add operation");
					writer = getIndexWriter(indexPath);
					fsd = writer.getDirectory();
                                        moduleCount=0;
                                    }
                                }
                                
				writer.addDocument(document);
                                // The key leaves the map once its document has been handed to the
                                // writer.
                                indexRecordDetails.remove(mapModuleId + KEYSEPARATOR + idValue);
                            }
                        }

                            try {
                                // Durable rows of the whole batch are deleted; a failure here is
                                // logged, and the rows stay for the next run.
                                Criteria cri = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleId, QueryConstants.EQUAL);
                                cri = cri.and(Column.getColumn("PendingIndexRecords", "PKCOLUMNVALUE"), pkValuesAddSubList.toArray(), QueryConstants.IN);
                                logger.log(Level.INFO, "Criteria before deletion for module id " + moduleId + "  is  " + cri);
                                SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.delete(cri);
                            } catch (Exception e) {
                                logger.log(Level.INFO, "Module id is  " + moduleId);
                                logger.log(Level.INFO, "PK column values are  " + pkValuesAddSubList);
                                logger.log(Level.INFO, "Exception while deletion of entries in PendingIndexRecords  " + e);
                            }

                            pkValuesAddSubList.clear();
                            // The count is written into a clone of the settings DataObject and
                            // saved through ResourcesUtil, only when the module's count row
                            // exists.
                            DataObject luceneDObj = getLuceneSettings();
                            DataObject luceneDO = (DataObject) luceneDObj.clone();
                            Criteria crit = new Criteria(Column.getColumn("LuceneSettings", "CATEGORY"), moduleRowCount, QueryConstants.EQUAL);
                            Row row = luceneDO.getRow("LuceneSettings", crit);
                            if (row != null) {
                                row.set("VALUE", moduleCount + "");
                                luceneDO.updateRow(row);
                                ResourcesUtil.getInstance().update(luceneDO);
                            }
                        }
                    }

                // One commit after all batches; closing the writer and its directory is left to
                // the finally block.
                if(writer!=null) {
		writer.commit(); 

                }
                logger.log(Level.INFO, "data is commited in lucene folder");

            } catch (Exception exp) {
                logger.log(Level.INFO, "Exception while indexing data  {0}", exp);
            } finally {
                try {
                    if (writer != null) {
			logger.log(Level.INFO, "Going to close IndexWriter for add operation");
			writer.close();
                    } 
                } catch (IOException ex) {
                    logger.log(Level.INFO, "Exception while closing writer for indexing  {0}", ex);
                }
                try {
                    if (fsd != null) {
                        fsd.close();
                    }
                } catch (IOException ex) {
                    logger.log(Level.INFO, "Exception while closing direcory for indexing  {0}", ex);
                }
            }
        }
        logger.log(Level.INFO, "END time is :::::::::{0}", (new Date().toString()));
    }

	/**
	 * Opens a writer with the settings used throughout this class: whitespace analysis, a log-doc
	 * merge policy with a minimum of 100 docs per merge, a 32 MB RAM buffer and CREATE_OR_APPEND.
	 * The caller must close both the writer and its directory.
	 */
	private IndexWriter getIndexWriter(String indexPath) throws Exception
	{
                File indexDirectory = new File(indexPath);
		Directory indexDirectory1 = FSDirectory.open(Paths.get(indexDirectory.toString()));
		IndexWriterConfig iwc = new IndexWriterConfig(new WhitespaceAnalyzer()); 
		LogDocMergePolicy policy = new LogDocMergePolicy();
		policy.setMinMergeDocs(100);
		iwc.setMergePolicy(policy);
		iwc.setRAMBufferSizeMB(32);
		iwc.setOpenMode(OpenMode.CREATE_OR_APPEND);
		IndexWriter writer = new IndexWriter(indexDirectory1, iwc); 
		return writer;
	}
    /**
     * Builds a solution document: the id as a tokenized stored field, sort_id in its three forms,
     * and one stored, tokenized field per result column, named by the lowercased column name, for
     * example TITLE becomes "title", which matches findFieldsForSolutionSearch().
     */
    private void indexDocumentsForSolutions(String idValue, DataSet ds, Document document) throws Exception { //Special Case Solutions
        logger.log(Level.FINE, "Indexing solutions...");
        try {
            String colVal = null, colName = null;
            int colCnt = ds.getColumnCount();
            int j = 1;
            Long longSortId = new Long(idValue);
            // Unlike other modules, the id here is a TextField, so it is tokenized rather than
            // kept as one exact term.
            document.add(new Field(IDFIELD, idValue, TextField.TYPE_STORED));
            document.add(new LongPoint("sort_id", longSortId));
            document.add(new StoredField("sort_id", longSortId));
            document.add(new NumericDocValuesField("sort_id", longSortId));
            while (j <= colCnt) {
                colName = ds.getColumnName(j);
                colVal = getHTMLStrippedValue(ds.getString(j++));
                // Each value is HTML-stripped first, so a null or empty column is indexed as the
                // placeholder word getHTMLStrippedValue() returns.
                document.add(new Field(colName.toLowerCase(), colVal.toLowerCase(), TextField.TYPE_STORED));
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error occured while indexing Solutions..{0}", e);
            throw e;
        }
    }

    /**
     * Concatenates every non-null column except HELPDESKID, lowercased, trimmed and followed by a
     * space; for example, "VPN " and "Down" give "vpn down ". The text is then HTML-stripped and
     * query-syntax characters are replaced.
     */
    private String getData(DataSet ds) throws Exception {
        StringBuffer buffer = new StringBuffer();
        int columnCount = ds.getColumnCount();
        if (columnCount > 0) {
            for (int i = 1; i <= columnCount; i++) {
                String colName = ds.getColumnName(i);
                // HELPDESKID is indexed as its own field, so it is kept out of the free text.
                if (!"HELPDESKID".equals(colName)) {
                    String dataValue = ds.getString(i);
                    if (dataValue != null) {
                        buffer.append(dataValue.toLowerCase().trim() + EMPTYSPACE);
                    }
                }
            }
        }

        String textValue = getHTMLStrippedValue(buffer.toString());

        // Runs after HTML stripping so that brackets decoded from &lt; and &gt; entities are still
        // untouched, while characters used in query syntax become "-".
        textValue = getSpcialCharactersValue(textValue);
        return textValue;
    }

    /**
     * Builds the SQL used to index generic modules: the base table sorted by its first key column
     * ascending, the base table's configured columns, the joins from addJoins(), and an IN filter
     * on the given keys when they are non-null.
     */
    public SelectQuery getSelectQuery(Long moduleId, String baseTable, ArrayList pkColumnValues) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable(baseTable));
        TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
        basetTableObj.getColumnList();
        String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
        Column col = Column.getColumn(baseTable, pkColumnName);
        // Ascending key order gives a fixed row order for the batch.
        SortColumn sc = new SortColumn(col, true);
        sql.addSortColumn(sc);

        DataObject dObj = getAllTables(moduleId);
        // The base table must have an IndexTable row in this module; otherwise getIndexTableID()
        // fails on the missing row.
        ArrayList selectColumnList = getIndexColumnName(getIndexTableID(dObj, baseTable));
        String selectColumn = null;

        for (int i = 0; i < selectColumnList.size(); i++) {
            selectColumn = (String) selectColumnList.get(i);
            // A "*" entry adds no base-table column here.
            if (selectColumn != null && (!selectColumn.equalsIgnoreCase("*"))) {
                sql.addSelectColumn(Column.getColumn(baseTable, selectColumn));
            }
        }

        // Child tables are joined after the base columns are added.
        addJoins(sql, baseTable, moduleId);
        if (pkColumnValues != null) {
            Criteria cri = new Criteria(Column.getColumn(baseTable, pkColumnName), pkColumnValues.toArray(), QueryConstants.IN);
            sql.setCriteria(cri);
        }
        return sql;
    }

    /**
     * Adds a LEFT JOIN for every IndexTable row that has a parent, using the foreign keys between
     * parent and child. Without JOINWITH, the child's configured columns are selected, "*" meaning
     * every CHAR column; with a JOINWITH that is one of the key columns, an aliased join is made
     * and only named columns are selected.
     */
    private void addJoins(SelectQuery sql, String baseTable, Long moduleId) throws Exception {
        DataObject dObj = null;

        dObj = getAllTables(moduleId);

        Row row = null;
        Join join = null;
        String childTable = null, parentTable = null;
        String[] parentColumnId = null, childColumnId = null;
        Long parentTableId = null;

        Iterator it = dObj.getRows("IndexTable");
        while (it.hasNext()) {
            row = (Row) it.next();
            parentTableId = (Long) row.get("PARENTTABLEID");
            // Rows without a parent, such as the base table, are joined to nothing.
            if (parentTableId == null) {

                continue;
            }

            childTable = (String) row.get("NAME");
            parentTable = getParentTable(dObj, parentTableId);
            String joinWith = (String) row.get("JOINWITH");
            String childTableAlias = (String) row.get("ALIAS");
            Long indexTableID = (Long) row.get("INDEXTABLEID");
            String parentTableAlias = getParentTableAlias(dObj, (Long) row.get("PARENTTABLEID"));

            // Every foreign key between the two tables is tried, so more than one join can be
            // added for one IndexTable row.
            List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(parentTable, childTable);
            List<ColumnDefinition> columnList = null;
            String masterTableName = null;
            if (fkdList != null) {
                for (ForeignKeyDefinition fkd : fkdList) {
                    String definedColumn = null;
                    try {
                        // An exception here is ignored and leaves definedColumn null, which
                        // selects the else branch.
                        definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, (String) fkd.getFkColumns().get(0));
                    } catch (Exception e) {
                    }
                    // When the first key column belongs to the parent, the parent side uses the
                    // key columns and the child side the referenced ones; otherwise the sides
                    // swap.
                    if (definedColumn != null) {
                        parentColumnId = getStringArray(fkd.getFkColumns().toArray());
                        childColumnId = getStringArray(fkd.getFkRefColumns().toArray());

                    } else {
                        childColumnId = getStringArray(fkd.getFkColumns().toArray());
                        parentColumnId = getStringArray(fkd.getFkRefColumns().toArray());
                    }
                    try {
                        ArrayList selectColumn = getIndexColumnName(indexTableID);

                        // No JOINWITH: a plain join by table names.
                        if (joinWith == null) {
                            join = new Join(parentTable, childTable, parentColumnId, childColumnId, QueryConstants.LEFT_JOIN);
                            sql.addJoin(join);

                            String column = null;
                            if (!selectColumn.isEmpty()) {
                                int size = selectColumn.size();
                                for (int i = 0; i < size; i++) {
                                    column = (String) selectColumn.get(i);

                                    if (!column.equalsIgnoreCase("*") && !column.equalsIgnoreCase("null")) {
                                        sql.addSelectColumn(Column.getColumn(childTable, column));
                                    } else if (column.equalsIgnoreCase("*")) {
                                        // "*" expands to every column of the child whose data type
                                        // equals the CHAR marker.
                                        columnList = MetaDataUtil.getTableDefinitionByName(childTable).getColumnList();
                                        if (columnList != null) {
                                            for (ColumnDefinition cd : columnList) {
                                                if (cd.getDataType().equals(textDataType)) {
                                                    sql.addSelectColumn(Column.getColumn(childTable, cd.getColumnName()));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (joinWith != null && fkd.getFkColumns().contains(joinWith)) {
                            // Without a parent alias, the parent's table name serves as its alias.
                            if (parentTableAlias == null) {
                                parentTableAlias = parentTable;
                            }

                            if (childTableAlias != null) {

                                String column = null;

                                join = new Join(parentTable, childTable, parentColumnId, childColumnId, parentTableAlias, childTableAlias, QueryConstants.LEFT_JOIN);
                                sql.addJoin(join);
                                int size = selectColumn.size();
                                for (int i = 0; i < size; i++) {
                                    column = (String) selectColumn.get(i);

                                    if (!column.equalsIgnoreCase("*") && !column.equalsIgnoreCase("null")) {
                                        sql.addSelectColumn(Column.getColumn(childTableAlias, column));
                                    }
                                }
                            }

                        }
                    } catch (Exception ex) {
                        // A join that fails to build is logged at FINE and skipped; the query
                        // still runs without it.
                        logger.log(Level.FINE, "Exception is getting while trying to join " + ex);

                    }
                }
            }
        }
    }

    /**
     * Name of the IndexTable row with the given id; the row must exist, since get() is called on
     * the lookup result directly.
     */
    private String getParentTable(DataObject dObj, Long parentTableId) throws Exception {
        String parentTable = (String) dObj.getRow("IndexTable", new Criteria(Column.getColumn("IndexTable", "INDEXTABLEID"), parentTableId, QueryConstants.EQUAL)).get("NAME");
        return parentTable;
    }

    private String getParentTableAlias(DataObject dObj, Long parentTableId) throws Exception {
        String parentTableAlias = (String) dObj.getRow("IndexTable", new Criteria(Column.getColumn("IndexTable", "INDEXTABLEID"), parentTableId, QueryConstants.EQUAL)).get("ALIAS");
        return parentTableAlias;
    }

    /**
     * Id of the IndexTable row with this exact name; the row must exist for the same reason.
     */
    private Long getIndexTableID(DataObject dObj, String tableName) throws Exception {
        Long indexId = (Long) dObj.getRow("IndexTable", new Criteria(Column.getColumn("IndexTable", "NAME"), tableName, QueryConstants.EQUAL)).get("INDEXTABLEID");
        return indexId;
    }

    /**
     * This module's IndexTable rows, cached under "SEARCH_INDEX" plus the module id and tied to
     * the IndexTable table; when the cache call throws, they are read directly without caching.
     */
    private DataObject getAllTables(Long moduleId) throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("IndexTable");
        DataObject searchIndexTables = null;
        try {
            // For example, module 5 is cached under "SEARCH_INDEX5".
            searchIndexTables = (DataObject) CacheUtil.getFromCache("SEARCH_INDEX" + moduleId);
            if (searchIndexTables == null) {
                searchIndexTables = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexTable", new Criteria(Column.getColumn("IndexTable", "MODULEID"), moduleId, QueryConstants.EQUAL));
                CacheUtil.addToCache("SEARCH_INDEX" + moduleId, searchIndexTables, tableName);
            }

        } catch (Exception ex) {
            searchIndexTables = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexTable", new Criteria(Column.getColumn("IndexTable", "MODULEID"), moduleId, QueryConstants.EQUAL));
        }
        return searchIndexTables;
    }

    /**
     * Loads a module's IndexTable rows left-joined to their IndexColumn rows straight from the
     * database, without the cache.
     */
    private DataObject getSearchTableNColumnDO(Long moduleId) throws Exception {
        SelectQueryImpl sqi = new SelectQueryImpl(new Table("IndexTable"));
        Join join = new Join("IndexTable", "IndexColumn", new String[]{"INDEXTABLEID"}, new String[]{"INDEXTABLEID"}, QueryConstants.LEFT_JOIN);
        sqi.addJoin(join);
        sqi.addSelectColumn(Column.getColumn("IndexTable", "INDEXTABLEID"));
        sqi.addSelectColumn(Column.getColumn("IndexTable", "MODULEID"));
        sqi.addSelectColumn(Column.getColumn("IndexTable", "NAME"));
        sqi.addSelectColumn(Column.getColumn("IndexTable", "JOINWITH"));
        sqi.addSelectColumn(Column.getColumn("IndexTable", "ALIAS"));
        sqi.addSelectColumn(Column.getColumn("IndexTable", "PARENTTABLEID"));

        sqi.addSelectColumn(Column.getColumn("IndexColumn", "INDEXCOLUMNID"));
        sqi.addSelectColumn(Column.getColumn("IndexColumn", "INDEXTABLEID"));
        sqi.addSelectColumn(Column.getColumn("IndexColumn", "NAME"));
        Criteria crit = new Criteria(Column.getColumn("IndexTable", "MODULEID"), moduleId, QueryConstants.EQUAL);
        sqi.setCriteria(crit);
        DataObject dO = DataAccessUtil.getInstance().get(sqi);
        return dO;
    }

    /**
     * Converts each element with toString(); a null element throws.
     */
    private String[] getStringArray(Object[] columnNames) {
        String[] tmp = new String[columnNames.length];
        int i = 0;
        for (Object tmpColumnName : columnNames) {
            tmp[i++] = tmpColumnName.toString();
        }
        return tmp;
    }

    /**
     * Parses each element's text as a Long; non-numeric text throws NumberFormatException.
     */
    private Long[] getLongArray(Object[] values) {
        Long[] tmp = new Long[values.length];
        int i = 0;
        for (Object value : values) {
            tmp[i++] = new Long(value.toString());
        }
        return tmp;
    }

    /**
     * Returns the keys queued for one module with one operation code, read from the map under its
     * lock, sorted in reverse string order; strings compare by character, so "9" comes before
     * "10".
     */
    private ArrayList getAllPKColumnValues(Long moduleId, Long operation) throws Exception {
        ArrayList list = new ArrayList();
        // Iterating a synchronized map needs the map's own lock; request threads may add keys
        // meanwhile.
        synchronized (indexRecordDetails) {
            Iterator it = indexRecordDetails.keySet().iterator();
            while (it.hasNext()) {
                String keyValue = (String) it.next();
                Long tmpOperation = (Long) indexRecordDetails.get(keyValue);
                // The trailing separator keeps modules apart: prefix "5_" matches "5_1001" but not
                // "55_1001". The text after the first separator is returned.
                if (tmpOperation.longValue() == operation.longValue() && keyValue.startsWith(moduleId + KEYSEPARATOR)) {
                    list.add(keyValue.split(KEYSEPARATOR)[1]);
                }
            }
        }
        // Reverse order of the key strings.
        Collections.sort(list, Collections.reverseOrder());
        return list;
    }

    /**
     * Rebuilds one module's index from scratch: clears its queued rows, queues every base-table
     * row as an add with one INSERT ... SELECT, deletes the index folder, recreates the folders
     * (which reloads the queue from the table), and indexes with reIndex set.
     */
    public void reIndexData(final String moduleName) throws Exception {
        try {
            String baseTable = getBaseTableName(moduleName);
            Long moduleID = getSearchModuleID(moduleName);
            if (baseTable != null && moduleID != null) {
                String filePath = ".." + File.separator + "LuceneIndex" + File.separator;
                File indexDirectory = new File(filePath + moduleName + "_" + "index");
                TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(baseTable);
                String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
                Criteria cri = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleID, QueryConstants.EQUAL);
                // Old queue rows are removed first, so the INSERT below does not meet rows left
                // from earlier work.
                SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.delete(cri);
                // RECORDID and PKCOLUMNVALUE both take the base key, OPERATIONID is 1 (add), and
                // HELPDESKID is copied from the base row.
                String query = "insert into PENDINGINDEXRECORDS(RECORDID,MODULEID,PKCOLUMNVALUE,OPERATIONID,HELPDESKID) SELECT " + pkColumnName + "," + moduleID + "," + pkColumnName + ",1,HELPDESKID FROM " + baseTable;
                logger.log(Level.INFO, "insert query =  {0}", query);
                try {
                    // Used only to run the statement; the transformer reads nothing.
                    SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Long>() {
                        @Override
                        public Long transform(DataSet ds) {
                            return null;
                        }
                    });
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while inserting rows to PENDINGINDEXRECORDS for " + moduleName + " module {0}", e);
                }

                // deleteThisFolder() removes the contents and, when empty, the folder itself;
                // delete() is called again afterwards.
                if (indexDirectory.exists()) {
                    deleteThisFolder(indexDirectory);
                    indexDirectory.delete();
                }
                // Creates the empty index again and, through setIndexData(), loads the inserted
                // rows into the map, which indexDocuments() reads its work from.
                createLuceneFile();
                indexDocuments(moduleID, baseTable, true);
            } else {
                // Unknown module name: the accepted names are logged and nothing is changed.
                logger.log(Level.INFO, "********************************************************");
                logger.log(Level.INFO, "*  Please Use the correct Syntax. Available modules:   *");
                logger.log(Level.INFO, "*  For Request Module, use this      => Request        *");
                logger.log(Level.INFO, "*  For Solution Module, use this     => Solution       *");
                logger.log(Level.INFO, "*  For Announcement Module, use this => Announcement   *");
                logger.log(Level.INFO, "*  For Requester Module, use this    => Requester      *");
                logger.log(Level.INFO, "*  For Asset Module, use this        => Asset          *");
                logger.log(Level.INFO, "*  For Change Module, use this       => Change         *");
                logger.log(Level.INFO, "*  For PurchaseOrder Module, use this => Purchase_Order *");
                logger.log(Level.INFO, "*  For All Modules, use this         => AllModule      *");
                logger.log(Level.INFO, "********************************************************");
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while reindexing the data {0}", ex);
        }

    }

    /**
     * Queues a delete for each given key of the module found by name or base table. A
     * PendingIndexRecords row is written for every key, whether or not it is already queued, and
     * the map code becomes delete.
     */
    public void deleteIndexRow(Long[] pkColumnValue, String tableName, String columnName) throws Exception {
        try {
            Long moduleID = getSearchModuleID(tableName);
            DataObject deleteIndexDO = DataAccessUtil.getInstance().constructDataObject();
            if (moduleID != null) {
                for (Long woID : pkColumnValue) {
                    Row indexRow = new Row("PendingIndexRecords");
                    indexRow.set("MODULEID", moduleID);
                    indexRow.set("PKCOLUMNVALUE", woID);
                    indexRow.set("OPERATIONID", OPERATION_DELETE);
                    deleteIndexDO.addRow(indexRow);
                    // Overwrites any pending add or update for the same key in memory.
                    indexRecordDetails.put(moduleID + KEYSEPARATOR + woID, OPERATION_DELETE);
                }
                // All rows are added in one call; a failure is logged and not rethrown, while the
                // map entries are already set.
                DataAccessUtil.getInstance().add(deleteIndexDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Unable to add delete operation id {0}", ex);
        }
    }

    /**
     * Deletes only the direct entries of a folder; a non-empty subfolder fails to delete and
     * stays.
     */
    private void deleteDir(File file) throws Exception {
        File[] files = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            files[i].getName();
            files[i].delete();
        }
    }

    /**
     * Deletes a folder tree depth first: files are deleted, subfolders are handled recursively,
     * then the folder itself is removed once it is empty.
     */
    private void deleteThisFolder(File delFolder) {
        logger.log(Level.INFO, "{0} exists(): {1}", new Object[]{delFolder.toString(), delFolder.exists()});
        if (delFolder == null || !delFolder.exists()) {
            return;
        }

        // Entry names are resolved relative to the folder being cleared.
        String[] list = delFolder.list();
        for (String temp : list) {
            File delFile = new File(delFolder, temp);
            if (delFile.isDirectory()) {
                deleteThisFolder(delFile);
            } else {
                delFile.delete();
            }
        }

        // A folder is removed only when every entry was deleted.
        if (delFolder.list().length == 0) {
            delFolder.delete();
            return;
        }
    }

    /**
     * Turns HTML into plain text for indexing. Line-breaking tags become newlines, remaining tags
     * are dropped, non-breaking spaces become spaces, and entities for angle brackets are decoded
     * last. Null or empty input returns the literal word "emptystring", which is indexed like any
     * other text.
     */
    private String getHTMLStrippedValue(String content) {
        // Replace HTML tags with respective escape characters
        if (content == null || content.length() == 0) {
            return "emptystring";
        }
        // Double quotes become single quotes before any other step.
        content = content.replaceAll("\"", "'");
        content = content.replaceAll("[-+.^:,]\"", "");
        content = content.replaceAll("<br>", "\n");
        content = content.replaceAll("<br />", "\n");
        content = content.replaceAll("<!--.*?-->", "");
        content = content.replaceAll("<head>.*?</head>", "");
        content = content.replaceAll("<p>", "\n");
        content = content.replaceAll("</p>", "\n");
        content = content.replaceAll("</h[1-6]>", "\n");
        content = content.replaceAll("</tr>", "\n");
        content = content.replaceAll("</td>", " ");
        content = content.replaceAll("</th>", " ");
        content = content.replaceAll("</li>", "\n");
        // Line-breaking tags are turned into newlines first; every remaining tag is then dropped.
        // For example, "<p>Hi&nbsp;there</p>" becomes "Hi there" followed by a newline.
        content = content.replaceAll("<.*?>", "");
        content = content.replaceAll("&nbsp;", " ");
        // Leading whitespace is removed, and a trailing whitespace run is replaced by one newline.
        content = content.replaceFirst("^\\s+", "");
        content = content.replaceFirst("\\s+$", "\n");
        // Decoded after tag removal, so "&lt;b&gt;" survives as the text "<b>" rather than being
        // dropped as a tag.
        content = content.replaceAll("&lt;", "<");
        content = content.replaceAll("&gt;", ">");

        return content;
    }

    /**
     * This Method will return true , if Lucene Search is enabled and search
     * index completed all records , else it will return false
     */
    public boolean isLuceneSearchEnabled() throws Exception {
        return isLuceneSearchEnabled(false);
    }

    /**
     * With isSchedule true, only EnableSearch must be "true"; otherwise IsmigrationCompleted must
     * be "true" as well. When the settings table has rows, both settings must exist, since their
     * values are compared directly.
     */
    public boolean isLuceneSearchEnabled(boolean isSchedule) throws Exception {
        boolean isEnabled = false;
        DataObject dObj = getLuceneSettings();
        // An empty settings object means search is disabled.
        if (!dObj.isEmpty() && dObj.containsTable("LuceneSettings")) {
            String enableSearch = getLuceneSettingValue("EnableSearch");
            String isMigrationCompleted = getLuceneSettingValue("IsmigrationCompleted");
            if (isSchedule) {
                isEnabled = enableSearch.equalsIgnoreCase("true");
            } else {
                isEnabled = enableSearch.equalsIgnoreCase("true") && isMigrationCompleted.equalsIgnoreCase("true");
            }
        }
        return isEnabled;
    }

    /**
     * Sets IsmigrationCompleted to the given value, but only while it currently reads "false",
     * ignoring case; any other current value is left unchanged.
     */
    public void updateMigrationCompletedInfo(String paramValue) throws Exception {
        UpdateQueryImpl updateLuceneSetting = new UpdateQueryImpl("LuceneSettings");
        Criteria criteria = new Criteria(Column.getColumn("LuceneSettings", "CATEGORY"), "Ismigrationcompleted", QueryConstants.EQUAL, false);
        // The setting must exist, or the comparison on its null value throws.
        if ((getLuceneSettingValue("Ismigrationcompleted")).equalsIgnoreCase("false")) {
            updateLuceneSetting.setCriteria(criteria);
            updateLuceneSetting.setUpdateColumn("VALUE", paramValue);
            ResourcesUtil.getInstance().update(updateLuceneSetting);
        }
    }

    /**
     * Collects PARENTTABLEID from every IndexTable row of the module whose name matches, ignoring
     * case; a row without a parent contributes null.
     */
    private ArrayList getParentTableIdList(String tableName, Long moduleId) throws Exception {
        ArrayList aList = new ArrayList();

        DataObject baseTableDO = getAllTables(moduleId);
        Criteria criteria = new Criteria(Column.getColumn("IndexTable", "NAME"), tableName, QueryConstants.EQUAL, false);
        Iterator it = baseTableDO.getRows("IndexTable", criteria);
        while (it.hasNext()) {
            Row row = (Row) it.next();
            aList.add(row.get("PARENTTABLEID"));
        }
        logger.log(Level.INFO, "parentTableID is calling {0}", aList);
        return aList;
    }

    /**
     * Replaces characters that have a meaning in query syntax with "-": ^ ( ) { } [ ] " ; and :.
     * For example, "error(42): disk" becomes "error-42-- disk".
     */
    private String getSpcialCharactersValue(String content) throws Exception {
        content = content.replaceAll("\\^", "-");
        content = content.replaceAll("\\(", "-");
        content = content.replaceAll("\\)", "-");
        content = content.replaceAll("\\}", "-");
        content = content.replaceAll("\\{", "-");
        content = content.replaceAll("\\[", "-");
        content = content.replaceAll("\\]", "-");
        content = content.replaceAll("\"", "-");
        content = content.replaceAll(";", "-");
        content = content.replaceAll(":", "-");
        return content;
    }

    /**
     * Column names configured for one IndexTable id, read from the cached IndexColumn rows; any
     * error is printed, and the list collected so far, possibly empty, is returned.
     */
    private ArrayList getIndexColumnName(Long indexTableID) {
        ArrayList selectColumnList = new ArrayList();
        try {
            Criteria criteria = new Criteria(new Column("IndexColumn", "INDEXTABLEID"), indexTableID, QueryConstants.EQUAL);
            DataObject indexColumnDO = getIndexColumn();
            Iterator it = indexColumnDO.getRows("IndexColumn", criteria);
            while (it.hasNext()) {
                Row row = (Row) it.next();
                selectColumnList.add(row.get("NAME"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return selectColumnList;
    }

    /**
     * All IndexColumn rows, cached under "INDEX_COLUMN" and tied to the IndexColumn table, with an
     * uncached read when the cache call throws.
     */
    private DataObject getIndexColumn() throws Exception {
        List tableNames = new ArrayList(1);
        tableNames.add("IndexColumn");
        DataObject indexColumn = null;
        try {
            indexColumn = (DataObject) CacheUtil.getFromCache("INDEX_COLUMN");
            if (indexColumn == null) {
                indexColumn = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexColumn", (Criteria) null);
                CacheUtil.addToCache("INDEX_COLUMN", indexColumn, tableNames);
            }
        } catch (Exception ex) {
            indexColumn = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexColumn", (Criteria) null);
        }
        return indexColumn;
    }

    /**
     * Builds a query from a changed related table to the module's base table. It selects the
     * changed table's key, adds a LEFT JOIN for each step up the IndexTable parent chain, and
     * selects the base key once the base table is reached. For a chain A -> B -> base, it joins A
     * to B, then B to base.
     */
    private SelectQuery getUpdateQuery(Long moduleId, String baseTable, String refrenceTable, Long indexTableID) throws Exception {
        String[] parentColumnId = null, childColumnId = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable(refrenceTable));
        String parentTable = null;
        DataObject dObj = getAllTables(moduleId);
        parentTable = getParentTable(dObj, indexTableID);

        TableDefinition basetTableObj = MetaDataUtil.getTableDefinitionByName(refrenceTable);
        String pkColumnName = (String) basetTableObj.getPrimaryKey().getColumnList().get(0);
        sql.addSelectColumn(Column.getColumn(refrenceTable, pkColumnName));
        // Each pass joins the current table to its parent; the loop returns early, without
        // selecting the base key, when no foreign key links the two.
        while (true) {
            List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(refrenceTable, parentTable);
            if (fkdList == null) {
                return sql;
            }
            ForeignKeyDefinition fkd = fkdList.get(0);

            if (fkd == null) {
                return sql;
            }
            parentColumnId = getStringArray(fkd.getFkColumns().toArray());
            childColumnId = getStringArray(fkd.getFkRefColumns().toArray());
            String childColumn = (String) fkd.getFkRefColumns().get(0);
            List referTableList = MetaDataUtil.getTableDefinitionByName(refrenceTable).getColumnNames();
            // The join's column order depends on which table owns the referenced column.
            if (referTableList.contains(childColumn)) {
                Join join = new Join(refrenceTable, parentTable, childColumnId, parentColumnId, QueryConstants.LEFT_JOIN);
                sql.addJoin(join);
            } else {
                Join join = new Join(refrenceTable, parentTable, parentColumnId, childColumnId, QueryConstants.LEFT_JOIN);
                sql.addJoin(join);
            }
            // Reaching the base table ends the walk; the base key is then selected after the loop.
            if (parentTable.equalsIgnoreCase(baseTable)) {
                break;
            }
            // Moves one level up: the parent becomes the current table, and its own parent, or the
            // base table when it has none, becomes the next target.
            refrenceTable = parentTable;
            Long parentTableID = getParentTableID(moduleId, indexTableID);
            indexTableID = getIndexTableID(dObj, refrenceTable);
            if (parentTableID == null) {
                parentTable = baseTable;
            } else {
                parentTable = getParentTable(dObj, parentTableID);
            }
        }
        TableDefinition bTableObj = MetaDataUtil.getTableDefinitionByName(parentTable);
        String pkName = (String) bTableObj.getPrimaryKey().getColumnList().get(0);
        sql.addSelectColumn(Column.getColumn(parentTable, pkName));
        return sql;

    }

    /**
     * PARENTTABLEID of the IndexTable row with the given id; the row must exist.
     */
    private Long getParentTableID(Long moduleId, Long indexTableId) throws Exception {
        DataObject dObj = getAllTables(moduleId);
        Long parentTableID = (Long) dObj.getRow("IndexTable", new Criteria(Column.getColumn("IndexTable", "INDEXTABLEID"), indexTableId, QueryConstants.EQUAL)).get("PARENTTABLEID");
        return parentTableID;
    }

    /**
     * True when some row of the table in the object has a watched column whose value changed.
     * Original and current values are compared with the != operator; "*" checks every CHAR column
     * of the table, and a table with no watched list gives false.
     */
    private boolean isValidColumn(String tableName, DataObject addedObj) throws Exception {
        boolean isValidColumn = false;
        ArrayList<String> validcolumnList = (ArrayList<String>) validColumnMap.get(tableName);
        if (validcolumnList != null) {
            for (String columnName : validcolumnList) {
                Iterator rowItr = addedObj.getRows(tableName);
                while (rowItr.hasNext()) {
                    Row daobRow = (Row) rowItr.next();
                    List<ColumnDefinition> columnList = null;

                    // "*" expands to the table's CHAR columns, and the first changed one ends the
                    // inner loop.
                    if (columnName.equalsIgnoreCase("*")) {
                        columnList = MetaDataUtil.getTableDefinitionByName(tableName).getColumnList();
                        if (columnList != null) {
                            for (ColumnDefinition cd : columnList) {
                                if (cd.getDataType().equals(textDataType) && daobRow.getOriginalValue(cd.getColumnName()) != daobRow.get(cd.getColumnName()))
                                {
                                    isValidColumn = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        if (daobRow.getOriginalValue(columnName) != daobRow.get(columnName)) {
                            isValidColumn = true;
                            break;
                        }
                    }
                }
            }
        }
        return isValidColumn;
    }

    /**
     * Fills the watched-column lists per table; addToIndexRecord() re-indexes an update only when
     * one of these columns changed. Called once from getInstance().
     */
    private void fillValidColumnMap() throws Exception {
        List workorderStatesList = new ArrayList();
        workorderStatesList.add("CATEGORYID");
        workorderStatesList.add("SUBCATEGORYID");
        workorderStatesList.add("ITEMID");
        workorderStatesList.add("OWNERID");
        workorderStatesList.add("STATUSID");
        workorderStatesList.add("LEVELID");
        workorderStatesList.add("PRIORITYID");
        workorderStatesList.add("IMPACTID");
        workorderStatesList.add("IMPACTDETAILS");
        workorderStatesList.add("URGENCYID");
	workorderStatesList.add("REQUESTTYPEID");
        validColumnMap.put("WorkOrderStates", workorderStatesList);

        List workorderList = new ArrayList();
        workorderList.add("REQUESTERID");
        workorderList.add("MODEID");
        workorderList.add("TITLE");
        workorderList.add("SITEID");
        validColumnMap.put("WorkOrder", workorderList);

        List workorderDescList = new ArrayList();
        workorderDescList.add("FULLDESCRIPTION");
        validColumnMap.put("WorkOrderToDescription", workorderDescList);

        List wQueList = new ArrayList();
        wQueList.add("QUEUEID");
        validColumnMap.put("WorkOrder_Queue", wQueList);

        List wQfieldList = new ArrayList();
        wQfieldList.add("*");
        validColumnMap.put("WorkOrder_Fields", wQfieldList);

        List statusList = new ArrayList();
        statusList.add("STATUSNAME");
        validColumnMap.put("StatusDefinition", statusList);

        List priorityList = new ArrayList();
        priorityList.add("PRIORITYNAME");
        validColumnMap.put("PriorityDefinition", priorityList);

        List categoryList = new ArrayList();
        categoryList.add("CATEGORYNAME");
        validColumnMap.put("CategoryDefinition", categoryList);

        List subCategList = new ArrayList();
        subCategList.add("NAME");
        validColumnMap.put("SubCategoryDefinition", subCategList);

        List itemList = new ArrayList();
        itemList.add("NAME");
        validColumnMap.put("ItemDefinition", itemList);

        List levelList = new ArrayList();
        levelList.add("LEVELNAME");
        validColumnMap.put("LevelDefinition", levelList);

        List impactList = new ArrayList();
        impactList.add("NAME");
        validColumnMap.put("ImpactDefinition", impactList);

        List urgencyList = new ArrayList();
        urgencyList.add("NAME");
        validColumnMap.put("UrgencyDefinition", urgencyList);

        List queueList = new ArrayList();
        queueList.add("QUEUENAME");
        validColumnMap.put("QueueDefinition", queueList);

        List aaaUserList = new ArrayList();
        aaaUserList.add("FIRST_NAME");
        validColumnMap.put("AaaUser", aaaUserList);

        List sdOrgList = new ArrayList();
        sdOrgList.add("NAME");
        validColumnMap.put("SDOrganization", sdOrgList);

        List modeList = new ArrayList();
        modeList.add("MODENAME");
        validColumnMap.put("ModeDefinition", modeList);

        List depatList = new ArrayList();
        depatList.add("DEPTNAME");
        validColumnMap.put("DepartmentDefinition", depatList);

        List requestTypeList = new ArrayList();
        requestTypeList.add("NAME");
        validColumnMap.put("RequestTypeDefinition", requestTypeList);

        List solutionList = new ArrayList();
        solutionList.add("TITLE");
        solutionList.add("DESCRIPTION");
        solutionList.add("TOPICID");
        solutionList.add("SOLUTIONTYPE");
        solutionList.add("STATUSID");
        validColumnMap.put("Solution", solutionList);

        List topicList = new ArrayList();
        topicList.add("TOPICNAME");
        validColumnMap.put("KB_Topics", topicList);

        List solStatusList = new ArrayList();
        solStatusList.add("STATUSNAME");
        validColumnMap.put("Sol_StatusDefinition", solStatusList);

        List keywordList = new ArrayList();
        keywordList.add("KEYWORD");
        validColumnMap.put("Solution_Keywords", keywordList);

        List announcementList = new ArrayList();
        announcementList.add("ANNOUNCEID");
        announcementList.add("TITLE");
        announcementList.add("MESSAGE");
        validColumnMap.put("Announcement", announcementList);

        List projectDetailsList = new ArrayList();
        projectDetailsList.add("PROJECTID");
        projectDetailsList.add("TITLE");
        projectDetailsList.add("PROJECTCODE");
        projectDetailsList.add("PROJECTTYPEID");
        projectDetailsList.add("PRIORITYID");
        projectDetailsList.add("STATUSID");
        projectDetailsList.add("CREATEDBY");
        projectDetailsList.add("REQUESTEDBY");
        projectDetailsList.add("DEPARTMENTID");
        projectDetailsList.add("OWNERID");
        validColumnMap.put("ProjectDetails", projectDetailsList);

        List projectDescriptionList = new ArrayList();
        projectDescriptionList.add("DESCRIPTION");
        validColumnMap.put("ProjectDescription", projectDescriptionList);

        List projectUdfList = new ArrayList();
        projectUdfList.add("*");
        validColumnMap.put("Project_Fields", projectUdfList);

        List commentsList = new ArrayList();
        commentsList.add("COMMENT");
        validColumnMap.put("Comments", commentsList);

        List mileStoneDetailsList = new ArrayList();
        mileStoneDetailsList.add("TITLE");
        validColumnMap.put("MileStoneDetails", mileStoneDetailsList);

        List projectStatusList = new ArrayList();
        projectStatusList.add("STATUSNAME");
        validColumnMap.put("ProjectStatus", projectStatusList);

        List taskDetailsList = new ArrayList();
        taskDetailsList.add("TITLE");
        validColumnMap.put("TaskDetails", taskDetailsList);

        List taskDescriptionList = new ArrayList();
        taskDescriptionList.add("DESCRIPTION");
        validColumnMap.put("TaskDescription", taskDescriptionList);

        List mileStoneDescriptionList = new ArrayList();
        mileStoneDescriptionList.add("DESCRIPTION");
        validColumnMap.put("MileStoneDescription", mileStoneDescriptionList);

        List projectTypeDefinitionList = new ArrayList();
        projectTypeDefinitionList.add("PROJECTTYPENAME");
        validColumnMap.put("ProjectTypeDefinition", projectTypeDefinitionList);

        List priorityDefinitionList = new ArrayList();
        priorityDefinitionList.add("PRIORITYNAME");
        validColumnMap.put("PriorityDefinition", priorityDefinitionList);

        List departmentDefinitionList = new ArrayList();
        departmentDefinitionList.add("DEPTNAME");
        validColumnMap.put("DepartmentDefinition", departmentDefinitionList);

        List wMSUDFList = new ArrayList();
        wMSUDFList.add("*");
        validColumnMap.put("WorkOrder_Multi_Fields", wMSUDFList);

        List resourcesList = new ArrayList();
        resourcesList.add("RESOURCEID");
        resourcesList.add("RESOURCENAME");
        resourcesList.add("SERIALNO");
        resourcesList.add("ASSETTAG");
        resourcesList.add("SCANSERIALNUMBER");
        resourcesList.add("COMPONENTID");
        resourcesList.add("RESOURCESTATEID");
        resourcesList.add("BARCODEID");
        resourcesList.add("IPADDRESSES");
        validColumnMap.put("Resources", resourcesList);

        List resourceOwnerList = new ArrayList();
        resourceOwnerList.add("RESOURCEID");
        resourceOwnerList.add("RESOURCEOWNERID");
        resourceOwnerList.add("USERID");
        resourceOwnerList.add("DEPTID");
        validColumnMap.put("ResourceOwner", resourceOwnerList);

        List resourceUDFList = new ArrayList();
        resourceUDFList.add("*");
        validColumnMap.put("Resource_Fields", resourceUDFList);

        List workstationList = new ArrayList();
        workstationList.add("SERVICETAG");
        workstationList.add("LOGGEDUSER");
        workstationList.add("LOGGEDONUSER");
        validColumnMap.put("SystemInfo", workstationList);

        List mobileDeviceList = new ArrayList();
        mobileDeviceList.add("IMEI");
        mobileDeviceList.add("MODEL");
        mobileDeviceList.add("MODEMFIRMWAREVERSION");
        mobileDeviceList.add("UDID");
        mobileDeviceList.add("SERIALNUMBER");
        validColumnMap.put("MobileDevices", mobileDeviceList);

        List productList = new ArrayList();
        productList.add("COMPONENTID");
        productList.add("COMPONENTNAME");
        validColumnMap.put("ComponentDefinition", productList);

        List asset_state_list = new ArrayList();
        asset_state_list.add("RESOURCESTATEID");
        asset_state_list.add("STATEDESC");
        asset_state_list.add("DISPLAYSTATE");
        validColumnMap.put("ResourceState", asset_state_list);

        List osList = new ArrayList();
        osList.add("OSNAME");
        validColumnMap.put("OsInfo", osList);

        List workstationUDFList = new ArrayList();
        workstationUDFList.add("*");
        validColumnMap.put("Workstation_Fields", workstationUDFList);

        List resourcesLocationList = new ArrayList();
        resourcesLocationList.add("RESOURCEID");
        resourcesLocationList.add("LOCATION");
        validColumnMap.put("ResourceLocation", resourcesLocationList);

        List barCodeList = new ArrayList();
        barCodeList.add("BARCODEID");
        barCodeList.add("BARCODE");
        validColumnMap.put("Barcodes", barCodeList);

        List networkInfoList = new ArrayList();
        networkInfoList.add("NETWORKID");
        networkInfoList.add("IPADDRESS");
        validColumnMap.put("NetworkInfo", networkInfoList);

        List purchaseList = new ArrayList();
        purchaseList.add("PURCHASEORDERID");
        purchaseList.add("PONAME");
        purchaseList.add("POCUSTOMID");
        validColumnMap.put("PurchaseOrder", purchaseList);

        List purchaseStatusList = new ArrayList();
        purchaseStatusList.add("STATUSNAME");
        validColumnMap.put("POStatus", purchaseStatusList);

        List purchaseVendorList = new ArrayList();
        purchaseVendorList.add("NAME");
        purchaseVendorList.add("DESCRIPTION");
        // Replaces the NAME-only list stored earlier for SDOrganization, so NAME and DESCRIPTION
        // are watched for that table.
        validColumnMap.put("SDOrganization", purchaseVendorList);

        List purchaseItemList = new ArrayList();
        purchaseItemList.add("ITEMNAME");
        validColumnMap.put("PurchaseOrderItem", purchaseItemList);

        List purchaseOwnerList = new ArrayList();
        purchaseOwnerList.add("FIRST_NAME");
        // Stores a new FIRST_NAME list for AaaUser, replacing the earlier one.
        validColumnMap.put("AaaUser", purchaseOwnerList);

    }

    /**
     * Tables that make addToIndexRecord() ignore a change; entries are appended on each call, and
     * getInstance() calls this once.
     */
    private void fillInvalidTables() {
        inValidTables.add("Task_Input");
        inValidTables.add("PendingIndexRecords");
        inValidTables.add("ACTableColumns");
        inValidTables.add("DynamicTables");
        inValidTables.add("ServiceMetaTable");
        inValidTables.add("ITService");
    }

    /**
     * Picks the bridge call that returns indexable JSON for a batch of keys by base table; any
     * other table gets an empty array. The bridge is instantiated by reflection on every call.
     */
    private JSONArray getModuleData(JSONObject inputInfo, ArrayList pkIdList) throws Exception {
        String table = inputInfo.getString("base_table");
        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName(AESDPBRIDGE).newInstance();
        if ("WorkOrder".equals(table)) {
            return sdpBridge.getWODataToIndex(pkIdList);
        } else if ("SDUser".equals(table)) {
            return sdpBridge.getUserDataToIndex(pkIdList);
        } else if ("Resources".equals(table)) {
            return sdpBridge.getAssetDataToIndex(pkIdList);
        }
        else if ("RequestNotification".equals(table)){
            return sdpBridge.getConversationDataToIndex(pkIdList);
        }else if ("Arc_Notification".equals(table)){
            return sdpBridge.getArcConversationDataToIndex(pkIdList);
        }else{
            return new JSONArray();
        }
    }

    /**
     * Chooses request fields from "field:" prefixes in the text. A recognized name picks one
     * field; no colon, a leading colon or an unknown name selects all fields. For example,
     * "subject:vpn" gives [subject], while "subject:vpn status:open" reads "vpn status" as the
     * second name and falls back to all fields.
     */
    private ArrayList findFieldsForRequestSearch(String searchData) throws Exception {
        try {
            ArrayList<String> searchIn = new ArrayList<String>();
            ArrayList<String> allFields = new ArrayList<String>();
            allFields.add("id");
            allFields.add("subject");
            allFields.add("mode");
            allFields.add("site");
            allFields.add("department");
            allFields.add("sla_name");
            allFields.add("template_name");
            allFields.add("email_to_notify");
            allFields.add("requester");
            allFields.add("technician");
            allFields.add("priority");
            allFields.add("status");
            allFields.add("category");
            allFields.add("subcategory");
            allFields.add("item");
            allFields.add("impact");
            allFields.add("urgency");
            allFields.add("request_type");
            allFields.add("service_category");
            allFields.add("level");
            allFields.add("impact_details");
            allFields.add("group");
            allFields.add("description");
            allFields.add("tag");
            allFields.add("resolution");
            allFields.add("conv_id");
            allFields.add("conv_title");
            allFields.add("conv_description");
            allFields.add("udf_fields");
            // A colon at position 0 is treated like no colon.
            if (searchData.indexOf(':') > 0) {
                int fromIndex = 0;
                int endIndex = searchData.indexOf(':');
                // The text between one colon and the next is read as the next field name.
                while (endIndex != -1) {
                    String fieldname = searchData.substring(fromIndex, endIndex).trim().toLowerCase();
                    if (fieldname.equals("id") || fieldname.equals("requestid")) {
                        searchIn.add("id");
                    } else if (fieldname.startsWith("subject") || fieldname.equals("title")) {
                        searchIn.add("subject");
                    } else if (fieldname.startsWith("description")) {
                        searchIn.add("description");
                    } else if (fieldname.startsWith("requester")) {
                        searchIn.add("requester");
                    } else if (fieldname.equals("level")) {
                        searchIn.add("level");
                    } else if (fieldname.equals("impact")) {
                        searchIn.add("impact");
                    } else if (fieldname.equals("technician")) {
                        searchIn.add("technician");
                    } else if (fieldname.equals("priority")) {
                        searchIn.add("priority");
                    } else if (fieldname.equals("mode")) {
                        searchIn.add("mode");
                    } else if (fieldname.equals("urgency")) {
                        searchIn.add("urgency");
                    } else if (fieldname.equals("impact_details")) {
                        searchIn.add("impact_details");
                    } else if (fieldname.equals("category")) {
                        searchIn.add("category");
                    } else if (fieldname.equals("subcategory")) {
                        searchIn.add("subcategory");
                    } else if (fieldname.equals("item")) {
                        searchIn.add("item");
                    } else if (fieldname.equals("status")) {
                        searchIn.add("status");
                    } else if (fieldname.equals("tag")) {
                        searchIn.add("tag");
                    } 
		    else if (fieldname.equals("resolution")) {
                        searchIn.add("resolution");
                    }
		    else if (fieldname.equals("conv_id")) {
                        searchIn.add("conv_id");
                    }
		    else if (fieldname.equals("conv_title")) {
                        searchIn.add("conv_title");
                    }
		    else if (fieldname.equals("conv_description")) {
                        searchIn.add("conv_description");
                    }
		    else {
                        searchIn = new ArrayList<String>(allFields);
                        break;
                    }
                    fromIndex = endIndex + 1;
                    endIndex = searchData.indexOf(':', fromIndex);
                }
            } else
            {
                searchIn = new ArrayList<String>(allFields);
            }
            logger.log(Level.FINE, "Parsing : {0}", searchIn);
            return searchIn;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while finding the search fields for solutions : {0}", e);
            throw e;
        }
    }

    /**
     * Chooses solution fields; helpdeskid is always present. For example, "id:42" gives
     * [helpdeskid, solutionid], which search() treats as an exact id match.
     */
    private ArrayList findFieldsForSolutionSearch(String searchData) throws Exception {
        try {
            ArrayList<String> searchIn = new ArrayList<String>();
            searchIn.add("helpdeskid");
            ArrayList<String> allFields = new ArrayList<String>();
            allFields.add("solutionid");
            allFields.add("topicname");
            allFields.add("title");
            allFields.add("description");
            allFields.add("keyword");
            allFields.add("statusname");
            allFields.add("helpdeskid");
            // No colon, or a colon only at the start, searches all fields.
            if (searchData.indexOf(':') == -1 || searchData.indexOf(':') == 0) {

                searchIn = new ArrayList<String>(allFields);

            } else {
                int fromIndex = 0;
                int endIndex = searchData.indexOf(':');
                while (endIndex != -1) {
                    String keyword = searchData.substring(fromIndex, endIndex).trim();
                    String fieldname = keyword.toUpperCase();
                    fieldname = fieldname.toLowerCase();
                    if (fieldname.startsWith("keyword")) {
                        searchIn.add("keyword");
                    } else if (fieldname.startsWith("topic")) {
                        searchIn.add("topicname");
                    } else if (fieldname.startsWith("status")) {
                        searchIn.add("statusname");
                    } else if (fieldname.equals("subject") || fieldname.equals("title")) {
                        searchIn.add("title");
                    } else if (fieldname.equals("description")) {
                        searchIn.add("description");
                    } else if (fieldname.equals("id") || fieldname.equals("solutionid")) {
                        searchIn.add("solutionid");
                    }
		    else{
                        searchIn = new ArrayList<String>(allFields);
                        break;
                    }
                    fromIndex = endIndex + 1;
                    endIndex = searchData.indexOf(':', fromIndex);
                }
            }
            logger.log(Level.FINE, "Parsing : {0}", searchIn);
            return searchIn;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while finding the search fields for solutions : {0}", e);
            throw e;
        }

    }

    /**
     * Chooses requester fields like the request variant; "sms_email" and "department" are searched
     * only through the all-fields fallback.
     */
    private ArrayList findFieldsForRequesterSearch(String searchData) throws Exception {
        try {
            ArrayList<String> searchIn = new ArrayList<String>();
            ArrayList<String> allFields = new ArrayList<String>();
            allFields.add("id");
            allFields.add("name");
            allFields.add("description");
            allFields.add("employee_id");
            allFields.add("jobtitle");
            allFields.add("email");
            allFields.add("secondary_email");
            allFields.add("sms_email");
            allFields.add("phone");
            allFields.add("mobile");
            allFields.add("department");

            if (searchData.indexOf(':') > 0) {
                int fromIndex = 0;
                int endIndex = searchData.indexOf(':');
                while (endIndex != -1) {
                    String fieldname = searchData.substring(fromIndex, endIndex).trim().toLowerCase();
                    if (fieldname.equals("id") || fieldname.equals("requesterid")) {
                        searchIn.add("id");
                    } else if (fieldname.startsWith("name") || fieldname.equals("first_name")) {
                        searchIn.add("name");
                    } else if (fieldname.startsWith("description")) {
                        searchIn.add("description");
                    } else if (fieldname.startsWith("employee_id")) {
                        searchIn.add("employee_id");
                    } else if (fieldname.equals("jobtitle")) {
                        searchIn.add("jobtitle");
                    } else if (fieldname.equals("email")) {
                        searchIn.add("email");
                    } else if (fieldname.equals("secondary_email")) {
                        searchIn.add("secondary_email");
                    } else if (fieldname.equals("phone")) {
                        searchIn.add("phone");
                    } else if (fieldname.equals("mobile")) {
                        searchIn.add("mobile");
                    } else {
                        searchIn = new ArrayList<String>(allFields);
                        break;
                    }
                    fromIndex = endIndex + 1;
                    endIndex = searchData.indexOf(':', fromIndex);
                }
            } else {
                searchIn = new ArrayList<String>(allFields);
            }
            logger.log(Level.FINE, "Parsing : {0}", searchIn);
            return searchIn;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while finding the search fields for Requester : {0}", e);
            throw e;
        }
    }

    /**
     * Chooses asset fields. The fallback list also holds each additional column the bridge
     * reports, prefixed "resource_" or "workstation_"; those fields cannot be picked by prefix.
     */
    private ArrayList findFieldsForAssetSearch(String searchData) throws Exception {
        try {
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName(AESDPBRIDGE).newInstance();
            ArrayList<String> searchIn = new ArrayList<String>();
            ArrayList<String> allFields = new ArrayList<String>();

            allFields.add("id");
            allFields.add("name");
            allFields.add("serial");
            allFields.add("asset_tag");
            allFields.add("location");
            allFields.add("product");
            allFields.add("owner");
            allFields.add("department");
            allFields.add("ip");
            allFields.add("barcode");
            allFields.add("scan_serial_no");
            allFields.add("resource_state");
            allFields.add("service_tag");
            allFields.add("logged_user");
            allFields.add("logged_on_user");
            allFields.add("os");
            allFields.add("imei");
            allFields.add("mobile_model");
            allFields.add("modem_firmware_version");
            allFields.add("udid");
            allFields.add("mobile_serial_no");

            List tableName = new ArrayList(1);

            tableName.add("Resource_Fields");
            // Each returned entry's column_name becomes a field name, for example
            // "resource_<column>".
            JSONArray fieldsArray = sdpBridge.getAdditionalFieldsColumns(tableName, "Resource_Fields", "Resources_Additional_Columns");
            int len = fieldsArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject json = fieldsArray.getJSONObject(i);
                String columnName = json.getString("column_name");
                allFields.add("resource_" + columnName);
            }

            tableName = new ArrayList(1);
            tableName.add("Workstation_Fields");
            fieldsArray = sdpBridge.getAdditionalFieldsColumns(tableName, "Workstation_Fields", "Workstation_Additional_Columns");
            len = fieldsArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject json = fieldsArray.getJSONObject(i);
                String columnName = json.getString("column_name");
                allFields.add("workstation_" + columnName);
            }

            // Prefix parsing as in the request variant; an unknown name falls back to the full
            // list, including the additional columns.
            if (searchData.indexOf(':') > 0) {
                int fromIndex = 0;
                int endIndex = searchData.indexOf(':');
                while (endIndex != -1) {
                    String fieldname = searchData.substring(fromIndex, endIndex).trim().toLowerCase();

                    if (fieldname.equals("id") || fieldname.equals("assetid")) {
                        searchIn.add("id");
                    } else if (fieldname.startsWith("name")) {
                        searchIn.add("name");
                    } else if (fieldname.startsWith("serial")) {
                        searchIn.add("serial");
                    } else if (fieldname.startsWith("location")) {
                        searchIn.add("location");
                    } else if (fieldname.equals("product")) {
                        searchIn.add("product");
                    } else if (fieldname.equals("owner")) {
                        searchIn.add("owner");
                    } else if (fieldname.equals("department")) {
                        searchIn.add("department");
                    } else if (fieldname.equals("ip")) {
                        searchIn.add("ip");
                    } else if (fieldname.equals("barcode")) {
                        searchIn.add("barcode");
                    } else if (fieldname.equals("scan_serial_no")) {
                        searchIn.add("scan_serial_no");
                    } else if (fieldname.equals("resource_state")) {
                        searchIn.add("resource_state");
                    } else if (fieldname.equals("os")) {
                        searchIn.add("os");
                    } else if (fieldname.equals("service_tag")) {
                        searchIn.add("service_tag");
                    } else if (fieldname.equals("logged_user")) {
                        searchIn.add("logged_user");
                    } else if (fieldname.equals("logged_on_user")) {
                        searchIn.add("logged_on_user");
                    } else if (fieldname.equals("imei")) {
                        searchIn.add("imei");
                    } else if (fieldname.equals("mobile_model")) {
                        searchIn.add("mobile_model");
                    } else if (fieldname.equals("modem_firmware_version")) {
                        searchIn.add("modem_firmware_version");
                    } else if (fieldname.equals("udid")) {
                        searchIn.add("udid");
                    } else if (fieldname.equals("mobile_serial_no")) {
                        searchIn.add("mobile_serial_no");

                    } else if (fieldname.equals("asset_tag")) {
                        searchIn.add("asset_tag");
                    } else {
                        searchIn = new ArrayList<String>(allFields);
                        break;
                    }
                    fromIndex = endIndex + 1;
                    endIndex = searchData.indexOf(':', fromIndex);
                }
            } else {
                searchIn = new ArrayList<String>(allFields);
            }
            logger.log(Level.FINE, "Parsing : {0}", searchIn);
            return searchIn;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while finding the search fields for Asset : {0}", e);
            throw e;
        }
    }

    /**
     * Generic modules are searched in the concatenated data field, the id and the helpdesk id.
     */
    private ArrayList findFieldsForOtherModuleSearch() throws Exception {
        ArrayList<String> searchIn = new ArrayList<String>();
        searchIn.add(DATAFIELD);
        searchIn.add(IDFIELD);
        searchIn.add(HELPDESKID);
        return searchIn;
    }

    /**
     * Module id for an exact, case-sensitive NAME match in the cached SearchModule rows.
     */
    public Long getModuleId(String module) throws Exception {
        DataObject dobj = getSearchModules();
        Criteria crit = new Criteria(Column.getColumn("SearchModule", "NAME"), module, QueryConstants.EQUAL);
        Long id = (Long) dobj.getValue("SearchModule", "MODULEID", crit);
        return id;
    }

    /**
     * Maps an operation name to its AuditOperation id. All rows are cached as one JSON object
     * keyed by the lowercased name; a name missing from it makes getLong() throw.
     */
    public Long getOperationId(String operation) throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("AuditOperation");
        JSONObject json = (JSONObject) CacheUtil.getFromCache("AUDIT_OPERATION");
        if (json == null) {
            json = new JSONObject();
            DataObject dobj = DataAccessUtil.getInstance().get("AuditOperation", (Criteria) null);
            Iterator itr = dobj.getRows("AuditOperation");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Long operationId = (Long) row.get("OPERATION");
                String operationName = (String) row.get("OPERATIONSTRING");
                // Keys are stored lowercased, so callers must pass lowercase names such as
                // "insert".
                json.put(operationName.toLowerCase(), operationId);
            }
            CacheUtil.addToCache("AUDIT_OPERATION", json, tableName);
        }
        // The id is whatever AuditOperation stores for that name.
        Long id = json.getLong(operation);
        return id;
    }

    /**
     * Queues one record from a JSON request holding module, operation, primary_key_id and an
     * optional helpdesk_id. A row is written only for a positive helpdesk id and only when the
     * module and key have no PendingIndexRecords row yet.
     */
    public void addRecordForIndexing(JSONObject json) throws Exception {
        String module = json.getString("module");
        String operation = json.getString("operation");
        Long primaryKeyId = json.getLong("primary_key_id");

        Long helpDeskId = null;

        if (json.has("helpdesk_id")) {
            helpDeskId = json.getLong("helpdesk_id");
        } else {
            helpDeskId = MDHThreadLocal.getHelpdesk();
        }

        // "Add" is renamed so it matches the lowercase AuditOperation name.
        if ("Add".equals(operation)) {
            operation = "insert";
        }
        // Without a helpdesk id from the JSON or from the thread, or with zero, nothing is queued.
        if (helpDeskId != null && helpDeskId > 0) {
            Long moduleId = getModuleId(module);
            Long operationId = getOperationId(operation);
            Criteria crit = new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), moduleId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn("PendingIndexRecords", "PKCOLUMNVALUE"), primaryKeyId, QueryConstants.EQUAL));
            DataObject dobj = DataAccessUtil.getInstance().get("PendingIndexRecords", crit);
            // containsTable() is false when the lookup found no rows, so only an unqueued key gets
            // a new row.
            if (!dobj.containsTable("PendingIndexRecords")) {
                Long addOperationId = getOperationId("insert");
                Long updateOperationId = getOperationId("update");
                Long delOperationId = getOperationId("delete");
                if ("update".equals(operation)) {
                    crit = new Criteria(Column.getColumn("PendingIndexRecords", "OPERATIONID"), addOperationId, QueryConstants.EQUAL);
                    crit = crit.or(new Criteria(Column.getColumn("PendingIndexRecords", "OPERATIONID"), delOperationId, QueryConstants.EQUAL));
                    dobj.deleteRows("PendingIndexRecords", crit);
                } else if ("delete".equals(operation)) {
                    crit = new Criteria(Column.getColumn("PendingIndexRecords", "OPERATIONID"), addOperationId, QueryConstants.EQUAL);
                    crit = crit.or(new Criteria(Column.getColumn("PendingIndexRecords", "OPERATIONID"), updateOperationId, QueryConstants.EQUAL));
                    dobj.deleteRows("PendingIndexRecords", crit);
                }
                Row row = new Row("PendingIndexRecords");
                row.set("MODULEID", moduleId);
                row.set("PKCOLUMNVALUE", primaryKeyId);
                row.set("OPERATIONID", operationId);
                row.set("HELPDESKID", helpDeskId);
                dobj.addRow(row);
                DataAccessUtil.getInstance().add(dobj);
                // Keeps the in-memory map in step with the new durable row.
                updateIndexRecords(moduleId, primaryKeyId, operationId);
            }
        }
    }

    /**
     * Queues a Request-module update for each given key that is not queued yet; keys already
     * queued, with any code, are left as they are.
     */
    public void updateTagIndexRecords(ArrayList<Long> pkColumnValueList) {
        try {
            Long moduleId = getSearchModuleID("Request");
            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            for (Long pkColumnValue : pkColumnValueList) {
                try {
                    Long tempOperation = (Long) indexRecordDetails.get(moduleId + KEYSEPARATOR + pkColumnValue);
                    // Map and durable row are both set only for unqueued keys; a failure on one
                    // key is printed and the loop continues.
                    if (tempOperation == null) {
                        indexRecordDetails.put(moduleId + KEYSEPARATOR + pkColumnValue, OPERATION_UPDATE);
                        Row prow = new Row("PendingIndexRecords");
                        prow.set("MODULEID", moduleId);
                        prow.set("PKCOLUMNVALUE", pkColumnValue);
                        prow.set("OPERATIONID", OPERATION_UPDATE);
                        dObj.addRow(prow);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            DataAccessUtil.getInstance().add(dObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the IndexColumn names configured under every IndexTable row of the module, in
     * IndexTable order; duplicates are kept.
     */
    public ArrayList getModuleColumns(String moduleName) throws Exception {
        Long moduleId = getSearchModuleID(moduleName);
        DataObject dObj = getAllTables(moduleId);
        DataObject columnDObj = getAllIndexConfColumns();
        Row row = null;
        ArrayList list = new ArrayList();
        Iterator itr = dObj.getRows("IndexTable");
        while (itr.hasNext()) {
            row = (Row) itr.next();
            Long indextableId = (Long) row.get("INDEXTABLEID");
            Criteria crit = new Criteria(Column.getColumn("IndexColumn", "INDEXTABLEID"), indextableId, QueryConstants.EQUAL);
            Iterator it = columnDObj.getRows("IndexColumn", crit);
            while (it.hasNext()) {
                Row colRow = (Row) it.next();
                String name = (String) colRow.get("NAME");
                list.add(name);
            }
        }
        return list;
    }

    /**
     * Scheduled entry point: runs indexDocuments() for each search module when search is enabled
     * or migration is unfinished, then marks migration complete if it was unfinished.
     */
    public void executeIndexing() throws Exception {
        // Goes through getInstance(), which builds the singleton and loads the queue if that has
        // not happened yet.
        boolean isLuceneEnabled = LuceneIndexUtil.getInstance().isLuceneSearchEnabled(true);
        String isMigrationComplated = getLuceneSettingValue("Ismigrationcompleted");
        boolean isReindex = "false".equals(isMigrationComplated);
        String isConvIndexingAllowed = getLuceneSettingValue("IsConversationIndex");
        String isArcConvIndexingAllowed = getLuceneSettingValue("IsArcConversationIndex");
        if (isLuceneEnabled || isReindex) {
            DataObject dObj = getSearchModules();
            if (dObj != null && dObj.containsTable("SearchModule")) {
                Iterator it = dObj.getRows("SearchModule");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    String baseTable = (String) row.get("BASETABLE");
                    Long moduleId = (Long) row.get("MODULEID");
                    // A base table containing "Notification" after its first character is a
                    // conversation module; for example, "RequestNotification" is indexed only when
                    // IsConversationIndex is "true", and any other such table only when
                    // IsArcConversationIndex is "true".
                    if(baseTable.indexOf("Notification") > 0){
                        if("RequestNotification".equals(baseTable)){
                            if("true".equals(isConvIndexingAllowed)){
                            indexDocuments(moduleId, baseTable);
                            }
                        }else{
                            if("true".equals(isArcConvIndexingAllowed)){
                            indexDocuments(moduleId, baseTable);
                        }
                        }
                    }else{
                        indexDocuments(moduleId, baseTable);
                    }
                }
                // Set only after every module has been processed in this run.
                if (isReindex) {
                    updateMigrationCompletedInfo("true");
                }
            }

        }
    }

    /**
     * Lists the helpdesks whose documents the current user may see for a module. Each candidate
     * portal is loaded into the thread and checked with that module's role rule, then the original
     * helpdesk is restored. An empty result becomes [0], and modules without a rule here always
     * end with [0].
     */
    private ArrayList getPortalIdsForLuceneSearch(Long moduleId) throws Exception {

        ArrayList<Long> searchEnabledPortalIds = new ArrayList<>();
        List<Long> accessiblePortalIds = new ArrayList<>();
        // The value "false" limits the check to the current helpdesk; any other value checks every
        // accessible portal.
        if ("false".equalsIgnoreCase((String) MDHThreadLocal.getAdditionalInfo("luceneSearchInAllPortal"))) {
            accessiblePortalIds.add(MDHThreadLocal.getHelpdesk());
        } else {
            accessiblePortalIds.addAll(MDHSettings.getInstance().getAccessiblePortals().keySet());
        }
        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        // Each portal is checked separately, since the role checks read the thread's current
        // helpdesk.
        for (Long portalId : accessiblePortalIds) {
            // The role checks below read the thread's current helpdesk, so each portal is loaded
            // into the thread before its own check. The thread's own portal is restored after.
            MDHThreadLocal.loadHelpdeskDetails(portalId);
            if (moduleId.equals(getSearchModuleID("Project"))) {
                if (sdpBridge.isUserAllowedToViewProjectsTab()) {
                    searchEnabledPortalIds.add(portalId);
                }
            } else if (moduleId.equals(getSearchModuleID("Request")) || moduleId.equals(getSearchModuleID("ArcRequest"))) {
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                    searchEnabledPortalIds.add(portalId);
                }
            } else if (moduleId.equals(getSearchModuleID("User"))) {
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewTechnician") || ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequester")) {
                    searchEnabledPortalIds.add(portalId);
                }
            } else if (moduleId.equals(getSearchModuleID("Asset"))) {
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) {
                    searchEnabledPortalIds.add(portalId);
                }
            } else if (moduleId.equals(getSearchModuleID("Solution"))) {
                String userType = ServiceDeskUtil.getInstance().getUserType();
                if ((("Technician".equals(userType) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions")) || ("Requester".equals(userType) && sdpBridge.canRequesterAccessSolution()))) {
                    searchEnabledPortalIds.add(portalId);
                }
            } else if (moduleId.equals(getSearchModuleID("Announcement"))) {
                if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewAnnouncements")) {
                    searchEnabledPortalIds.add(portalId);
                }
            }
        }
        // Restores the caller's helpdesk after the loop.
        MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);

        // For Announcement searches across portals, the thread's helpdesk id is then set to null.
        if (moduleId.equals(getSearchModuleID("Announcement")) && !("false".equalsIgnoreCase((String) MDHThreadLocal.getAdditionalInfo("luceneSearchInAllPortal")))) {
            MDHThreadLocal.setHelpdeskId(null);
        }

        // With no allowed portal, 0 is returned, and search() then requires helpdeskid:0.
        if (searchEnabledPortalIds.size() == 0) {
            searchEnabledPortalIds.add(0L);
        }
        return searchEnabledPortalIds;
    }

    /**
     * All IndexColumn rows, cached under "SEARCH_INDEX_COLUMN", a separate cache entry from
     * getIndexColumn()'s; when the cache call throws, they are read without caching.
     */
    private DataObject getAllIndexConfColumns() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("IndexColumn");
        DataObject searchIndexColumns = null;
        Criteria crit = null;
        try {
            searchIndexColumns = (DataObject) CacheUtil.getFromCache("SEARCH_INDEX_COLUMN");
            if (searchIndexColumns == null) {
                searchIndexColumns = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexColumn", crit);
                CacheUtil.addToCache("SEARCH_INDEX_COLUMN", searchIndexColumns, tableName);
            }
        } catch (Exception ex) {
            searchIndexColumns = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("IndexColumn", crit);
        }

        return searchIndexColumns;
    }

    /**
     * Reads one LuceneSettings value by CATEGORY, ignoring case; returns null when the setting row
     * is missing.
     */
    public String getLuceneSettingValue(String categoryName) throws Exception {
        String columnValue = null;
        DataObject luceneDO = getLuceneSettings();
        Criteria criteria = new Criteria(new Column("LuceneSettings", "CATEGORY"), categoryName, QueryConstants.EQUAL, false);
        Row luceneSettingRow = luceneDO.getRow("LuceneSettings", criteria);
        if (luceneSettingRow != null) {
            columnValue = (String) luceneSettingRow.get("VALUE");
        }
        logger.log(Level.FINE, "luceneSettingRow {0}", columnValue);
        return columnValue;
    }

    /**
     * All LuceneSettings rows from the cache, loaded and cached on a miss, and read directly when
     * the cache call throws.
     */
    public DataObject getLuceneSettings() throws Exception {
        List tableName = new ArrayList(1);
        tableName.add("LuceneSettings");
        DataObject luceneSettings;
        try {
            luceneSettings = (DataObject) CacheUtil.getFromCache("LUCENE_SETTINGS", tableName, false);
            if (luceneSettings == null) {
                luceneSettings = DataAccessUtil.getInstance().get("LuceneSettings", (Criteria) null);
                CacheUtil.addToCache("LUCENE_SETTINGS", luceneSettings, tableName);
            }
        } catch (Exception ex) {
            luceneSettings = DataAccessUtil.getInstance().get("LuceneSettings", (Criteria) null);
        }
        return luceneSettings;
    }
    /**
     * True when each value is less than or equal to the one before it, so an empty or one-element
     * list counts as descending. For example, [9, 5, 5, 3] gives true and [3, 5] gives false; a
     * non-numeric id throws.
     */
    private static boolean isListDescending(List<String> list) {
       int size = list.size();
       long val2;
       for(int i=1; i<size ; i++){
           long val1 = Long.parseLong(list.get(i));
           val2 = Long.parseLong(list.get(i-1));
           if(val1 > val2){
               return false;
           }
       }
       return true;
    }

}
