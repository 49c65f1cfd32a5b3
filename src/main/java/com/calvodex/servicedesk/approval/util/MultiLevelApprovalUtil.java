/*
 * Central helper for multi-level approvals shared by several modules. When the class loads, it
 * resolves approval status ids by name from a cached status table. It then registers, for each
 * supported module, a handler, validator, transformer and listener, loaded by reflection into
 * allInstances under the module name. Later methods look up the module's handler there to get its
 * mapping and base tables, and then either query ApprovalLevel, ApprovalDetails, ApprovalReminder
 * and ApprovalClarification directly or call the internal API through SDPAPIUtil with paths of the
 * form /{module}s/{id}/approval_levels/... Several methods read or write transient values on the
 * current APIRequest, such as the module, path ids and cached approval or level JSON, so the
 * values they read must be set before they are called.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleListener;
import com.calvodex.servicedesk.approval.MLAModuleTransformer;
import com.calvodex.servicedesk.approval.MLAModuleValidator;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static state plus instance methods without fields of their own. Most instance methods
 * read the static status ids and allInstances, so every caller of getInstance works on the same
 * shared state.
 */
public class MultiLevelApprovalUtil {

    /**
     * Joins path segments in every API URL built here. For example, module change and id 42 give
     * /changes/42/approval_levels.
     */
    public static final String URL_SEPARATOR = "/";
    private static Logger logger = Logger.getLogger(MultiLevelApprovalUtil.class.getName());
    private static MultiLevelApprovalUtil multiLevelApprovalUtil;
    /**
     * Approval status ids, each looked up once by name in the static block. Each one stays null if
     * its name is missing from ApprovalStatusDefinition or if the lookup throws. Comparisons
     * elsewhere, such as approved.equals(...), depend on them being set.
     */
    public static Long to_be_sent, approved, denied, pending, deleted, pending_clarification;

    private MultiLevelApprovalUtil() {

    }

    /**
     * Creates the one shared instance on the first call and returns that same object afterwards.
     */
    public static MultiLevelApprovalUtil getInstance() throws Exception {
        if (multiLevelApprovalUtil == null) {
            multiLevelApprovalUtil = new MultiLevelApprovalUtil();
        }
        return multiLevelApprovalUtil;
    }

    /**
     * Maps a module name (change, release, request, purchase_order, purchase_request) to a map
     * holding that module's approval_handler, approval_validator, approval_transformer and
     * approval_listener. Every allInstances.get(module) below expects the module to be registered
     * here.
     */
    public static HashMap<String, HashMap> allInstances = new HashMap();
    /**
     * Names of the modules that initialize has registered, appended in the order they are added.
     */
    public static List<String> mla_supported_modules = new ArrayList();

    static {
        // Static initializers run in textual order, so allInstances and mla_supported_modules
        // above already exist when initialize() runs here. Any exception only prints its stack
        // trace, so class loading still succeeds even if status ids or module registrations are
        // left unset.
        try {
            to_be_sent = MultiLevelApprovalUtil.getApprStatusId("To Be Sent");
            approved = MultiLevelApprovalUtil.getApprStatusId("Approved");
            denied = MultiLevelApprovalUtil.getApprStatusId("Denied");
            pending = MultiLevelApprovalUtil.getApprStatusId("Pending Approval");
            pending_clarification = MultiLevelApprovalUtil.getApprStatusId("Pending Clarification");
            deleted = MultiLevelApprovalUtil.getApprStatusId("Deleted");
            // Runs after all six status ids are resolved. If it throws partway, the modules put
            // into allInstances before the failure stay there and the rest are missing.
            initialize();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the change module's approval map. The MSP license swaps in the MSP validator and
     * handler, while the transformer and listener are the same in both cases. Each class must
     * expose a public static no-argument getInstance; the receiver passed to invoke is ignored for
     * a static method. Any failure is logged, and the partial or empty map is returned instead of
     * thrown.
     */
    public static HashMap initializeChangeClasses() throws Exception {
        HashMap map = new HashMap();
        MLAModuleHandler changeApprovalHandler = null;
        try {
            // Module classes are loaded by name through reflection
            Class validator, handler;
            if (!ServiceDeskUtil.isMSPLicense()) {
                validator = Class.forName("com.calvodex.servicedesk.changes.validator.ChangeApprovalValidator");
                handler = Class.forName("com.calvodex.servicedesk.changes.handler.ChangeApprovalHandler");
            } else {
                validator = Class.forName("com.calvodex.servicedesk.changes.validator.MSPChangeApprovalValidator");
                handler = Class.forName("com.calvodex.servicedesk.changes.handler.MSPChangeApprovalHandler");
            }
            Class transformer = Class.forName("com.calvodex.servicedesk.changes.transformer.ChangeApprovalTransformer");
            Class listener = Class.forName("com.calvodex.servicedesk.changes.listener.ChangeApprovalListener");
            // getMethod finds only public methods, so a missing getInstance throws
            // NoSuchMethodException and ends up in the catch below.
            Method handlerMethod = handler.getMethod("getInstance", new Class[]{});
            Method validatorMethod = validator.getMethod("getInstance", new Class[]{});
            Method transformerMethod = transformer.getMethod("getInstance", new Class[]{});
            Method listenerMethod = listener.getMethod("getInstance", new Class[]{});
            // The handler is also kept in a local variable so that the stage column can be set
            // after the try block, and only when creation succeeded.
            changeApprovalHandler = (MLAModuleHandler) handlerMethod.invoke(handler, new Object[]{});
            map.put("approval_handler", changeApprovalHandler);
            map.put("approval_validator", (MLAModuleValidator) validatorMethod.invoke(validator, new Object[]{}));
            map.put("approval_transformer", (MLAModuleTransformer) transformerMethod.invoke(transformer, new Object[]{}));
            map.put("approval_listener", (MLAModuleListener) listenerMethod.invoke(listener, new Object[]{}));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while instantiating MLAModuleHandler, MLAModuleTransformer, and MLAModuleValidator ", ex);
        }
        // Runs after the try block, when the handler was built. It sets the stage column name that
        // getLevelIdsDerivedColumn and getStageIdFromDB use for this module.
        if (changeApprovalHandler != null) {
            MultiLevelApprovalUtil.identifyAndSetColumns(changeApprovalHandler, changeApprovalHandler.getModuleMappingTable());
        }
        return map;
    }

    /**
     * Same pattern as the change module, except that the MSP license swaps only the handler class.
     * On failure the returned map may be partial, and the stage column is set only when the
     * handler was created.
     */
    public static HashMap initializeReleaseClasses() throws Exception {
        HashMap map = new HashMap();
        MLAModuleHandler releaseApprovalHandler = null;
        try {
            Class handler = Class.forName(ServiceDeskUtil.isMSPLicense()
                    ? "com.calvodex.servicedesk.release.handler.MSPReleaseApprovalHandler"
                    : "com.calvodex.servicedesk.release.handler.ReleaseApprovalHandler");
            Class validator = Class.forName("com.calvodex.servicedesk.release.validator.ReleaseApprovalValidator");
            Class transformer = Class.forName("com.calvodex.servicedesk.release.transformer.ReleaseApprovalTransformer");
            Class listener = Class.forName("com.calvodex.servicedesk.release.listener.ReleaseApprovalListener");
            Method handlerMethod = handler.getMethod("getInstance", new Class[]{});
            Method validatorMethod = validator.getMethod("getInstance", new Class[]{});
            Method transformerMethod = transformer.getMethod("getInstance", new Class[]{});
            Method listenerMethod = listener.getMethod("getInstance", new Class[]{});
            releaseApprovalHandler = (MLAModuleHandler) handlerMethod.invoke(handler, new Object[]{});
            map.put("approval_handler", releaseApprovalHandler);
            map.put("approval_validator", (MLAModuleValidator) validatorMethod.invoke(validator, new Object[]{}));
            map.put("approval_transformer", (MLAModuleTransformer) transformerMethod.invoke(transformer, new Object[]{}));
            map.put("approval_listener", (MLAModuleListener) listenerMethod.invoke(listener, new Object[]{}));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while instantiating MLAModuleHandler, MLAModuleTransformer, and MLAModuleValidator ", ex);
        }
        if (releaseApprovalHandler != null) {
            MultiLevelApprovalUtil.identifyAndSetColumns(releaseApprovalHandler, releaseApprovalHandler.getModuleMappingTable());
        }
        return map;
    }

    /**
     * Builds the purchase order approval map. Here the MSP license swaps the validator rather than
     * the handler. identifyAndSetColumns is not called for this module.
     */
    public static HashMap initializePurchaseClasses() {
        HashMap map = new HashMap();
        try {
            Class handler = Class.forName("com.calvodex.servicedesk.purchase.handler.PurchaseApprovalHandler");
            Class validator = Class.forName("com.calvodex.servicedesk.purchase.validator.PurchaseApprovalValidator");
            // The default validator class is loaded first and only then replaced, so under MSP
            // both class names must resolve.
            if (ServiceDeskUtil.isMSPLicense()) {
                validator = Class.forName("com.calvodex.servicedesk.purchase.validator.MSPPurchaseApprovalValidator");
            }
            Class transformer = Class.forName("com.calvodex.servicedesk.purchase.transformer.PurchaseApprovalTransformer");
            Class listener = Class.forName("com.calvodex.servicedesk.purchase.listener.PurchaseApprovalListener");
            Method handlerMethod = handler.getMethod("getInstance", new Class[]{});
            Method validatorMethod = validator.getMethod("getInstance", new Class[]{});
            Method transformerMethod = transformer.getMethod("getInstance", new Class[]{});
            Method listenerMethod = listener.getMethod("getInstance", new Class[]{});
            map.put("approval_handler", (MLAModuleHandler) handlerMethod.invoke(handler, new Object[]{}));
            map.put("approval_validator", (MLAModuleValidator) validatorMethod.invoke(validator, new Object[]{}));
            map.put("approval_transformer", (MLAModuleTransformer) transformerMethod.invoke(transformer, new Object[]{}));
            map.put("approval_listener", (MLAModuleListener) listenerMethod.invoke(listener, new Object[]{}));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while instantiating MLAModuleHandler, MLAModuleTransformer, and MLAModuleValidator ", ex);
        }

        return map;
    }

    /**
     * Builds the purchase request approval map, with no license-specific classes and no stage
     * column setup. Errors are logged and the possibly partial map is returned.
     */
    public static HashMap initializePRClasses() {
        HashMap map = new HashMap();
        try {
            Class handler = Class.forName("com.calvodex.servicedesk.purchase.handler.PRApprovalHandler");
            Class validator = Class.forName("com.calvodex.servicedesk.purchase.validator.PRApprovalValidator");
            Class transformer = Class.forName("com.calvodex.servicedesk.purchase.transformer.PRApprovalTransformer");
            Class listener = Class.forName("com.calvodex.servicedesk.purchase.listener.PRApprovalListener");
            Method handlerMethod = handler.getMethod("getInstance", new Class[]{});
            Method validatorMethod = validator.getMethod("getInstance", new Class[]{});
            Method transformerMethod = transformer.getMethod("getInstance", new Class[]{});
            Method listenerMethod = listener.getMethod("getInstance", new Class[]{});
            map.put("approval_handler", (MLAModuleHandler) handlerMethod.invoke(handler, new Object[]{}));
            map.put("approval_validator", (MLAModuleValidator) validatorMethod.invoke(validator, new Object[]{}));
            map.put("approval_transformer", (MLAModuleTransformer) transformerMethod.invoke(transformer, new Object[]{}));
            map.put("approval_listener", (MLAModuleListener) listenerMethod.invoke(listener, new Object[]{}));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while instantiating MLAModuleHandler, MLAModuleTransformer, and MLAModuleValidator ", ex);
        }

        return map;
    }

    /**
     * Registers change, release and request only on a service desk build, and purchase_order and
     * purchase_request in every case. Each call puts a fresh map per module, so calling it again
     * replaces entries in allInstances but appends the names to mla_supported_modules again.
     */
    public static void initialize() throws Exception {
        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            allInstances.put("change", initializeChangeClasses());
            allInstances.put("release", initializeReleaseClasses());
            // initializeRequestClasses has no catch of its own. If it fails, change and release
            // stay in allInstances, but no module names are added, the purchase modules are
            // skipped, and the exception reaches the caller.
            allInstances.put("request", initializeRequestClasses());
            mla_supported_modules.add("request");
            mla_supported_modules.add("change");
            mla_supported_modules.add("release");
        }
        allInstances.put("purchase_order", initializePurchaseClasses());
        allInstances.put("purchase_request", initializePRClasses());
        mla_supported_modules.add("purchase_order");
        mla_supported_modules.add("purchase_request");
    }

    // Sets the stage column of the module's approval mapping table in MLAModuleHandler
    public static void identifyAndSetColumns(MLAModuleHandler mlaModuleHandler, String tableName) {
        // Every module handler passed in is given StageID as its stage column name.
        mlaModuleHandler.setStageColumn("StageID");
    }

    /**
     * Loads ApprovalReminder rows for the given approvals whose CLARIFICATIONID is null, joined to
     * ApprovalDetails by APPROVALID. approvalIds is passed straight to an IN criterion.
     */
    public DataObject getApprRemindersDO(Object approvalIds) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("ApprovalReminder"));
        sq.addSelectColumn(new Column("ApprovalReminder", "*"));
        sq.addSelectColumn(new Column("ApprovalDetails", "APPROVALID"));
        // The left join keeps a reminder even when no matching ApprovalDetails row exists.
        sq.addJoin(new Join("ApprovalReminder", "ApprovalDetails", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, QueryConstants.LEFT_JOIN));
        Criteria crit = new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalIds, QueryConstants.IN);
        // This filter is the only difference from getApprANDClarifRemindersDO, which drops it and
        // so also returns rows that carry a CLARIFICATIONID.
        crit = crit.and(new Criteria(Column.getColumn("ApprovalReminder", "CLARIFICATIONID"), null, QueryConstants.EQUAL));
        sq.setCriteria(crit);
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        return dObj;
    }

    /**
     * Same query as getApprRemindersDO without the CLARIFICATIONID filter, so rows with and
     * without a clarification id come back together.
     */
    public DataObject getApprANDClarifRemindersDO(Object approvalIds) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("ApprovalReminder"));
        sq.addSelectColumn(new Column("ApprovalReminder", "*"));
        sq.addSelectColumn(new Column("ApprovalDetails", "APPROVALID"));
        sq.addJoin(new Join("ApprovalReminder", "ApprovalDetails", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, QueryConstants.LEFT_JOIN));
        Criteria crit = new Criteria(Column.getColumn("ApprovalReminder", "APPROVALID"), approvalIds, QueryConstants.IN);
        sq.setCriteria(crit);
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        return dObj;
    }

    public void deleteReminder(Long approvalId) throws Exception {
        // Deletes by APPROVALID, which removes every reminder row with that approval id whatever
        // its CLARIFICATIONID.
        this.deleteReminder(approvalId, false);
    }

    /**
     * Deletes reminders directly in the database by one id column. isClarification chooses
     * CLARIFICATIONID instead of APPROVALID.
     */
    public void deleteReminder(Long approvalOrClarificationId, boolean isClarification) throws Exception {
        if (isClarification) {
            DataAccessUtil.getInstance().delete(new Criteria(new Column("ApprovalReminder", "CLARIFICATIONID"), approvalOrClarificationId, QueryConstants.EQUAL));
        } else {
            DataAccessUtil.getInstance().delete(new Criteria(new Column("ApprovalReminder", "APPROVALID"), approvalOrClarificationId, QueryConstants.EQUAL));
        }
    }

    /**
     * Returns a subquery column that selects LevelID from the module's mapping table for one
     * entity. It is meant as the IN value of an ApprovalLevel id criterion, as getCurrentLevelId
     * uses it. The stage filter is added only when the handler has a stage column and stageIds is
     * non-null. The extra criteria are ANDed last.
     */
    public DerivedColumn getLevelIdsDerivedColumn(Long moduleId, String module, Long[] stageIds, Criteria criteria) throws Exception {
        // The module must be registered in allInstances; an unknown name fails here with a
        // NullPointerException.
        MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) this.allInstances.get(module).get("approval_handler");
        String mappingTable = mlaModuleHandler.getModuleMappingTable(), mappingColumn = "LevelID";
        SelectQuery levelIdsSQ = new SelectQueryImpl(new Table(mappingTable));
        levelIdsSQ.addSelectColumn(Column.getColumn(mappingTable, mappingColumn));
        Criteria cri = new Criteria(Column.getColumn(mappingTable, "EntityID"), moduleId, QueryConstants.EQUAL);

        if (mlaModuleHandler.getStageColumn() != null && stageIds!= null) {
            cri = cri.and(Column.getColumn(mappingTable, mlaModuleHandler.getStageColumn()), stageIds, QueryConstants.IN);
        }
        if (criteria != null) {
            cri = cri.and(criteria);
        }
        levelIdsSQ.setCriteria(cri);
        DerivedColumn levelIds = new DerivedColumn(mappingColumn, levelIdsSQ);
        return levelIds;
    }
    
    public DerivedColumn getLevelIdsDerivedColumn(Long moduleId, String module, Long stageId, Criteria criteria) throws Exception {
        // Single-stage overload. A null stageId becomes a null array, which skips the stage filter
        // instead of matching no stage.
        return getLevelIdsDerivedColumn(moduleId, module, stageId == null ? null : new Long[] {stageId}, criteria);
    }

    /**
     * Builds, without running it, a query of approval levels together with their approval rows.
     * The left join from ApprovalLevel.id to ApprovalDetails.approval_level_id keeps levels that
     * have no approvals.
     */
    public SelectQuery getApprovalLevelsWithApprovalsSQL(Object levelIds, boolean approvalCondition, boolean activeLevels) {

        SelectQuery sq = new SelectQueryImpl(new Table("ApprovalLevel"));
        sq.addSelectColumn(new Column("ApprovalLevel", "*"));
        sq.addSelectColumn(new Column("ApprovalDetails", "*"));
        sq.addJoin(new Join("ApprovalLevel", "ApprovalDetails", new String[]{"id"}, new String[]{"approval_level_id"}, QueryConstants.LEFT_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("ApprovalLevel", "id"), levelIds, QueryConstants.IN);
        // activeLevels drops levels flagged is_deleted.
        if (activeLevels) {
            criteria = criteria.and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, QueryConstants.EQUAL));
        }
        if (approvalCondition) {
            // Accepting ISDELETED null keeps levels where the left join found no approval row;
            // filtering on false alone would drop them.
            criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), false, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("ApprovalDetails", "ISDELETED"), null, QueryConstants.EQUAL)));
        }
        sq.setCriteria(criteria);
        return sq;
    }

    /**
     * Selects the given column, or all columns with "*", of non-deleted levels in levelIds. Rows
     * are ordered by level number ascending, so the first row is the lowest active level.
     */
    public SelectQuery getApprovalLevelSelectQuery(Object levelIds, String selectColumns) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("ApprovalLevel"));
        sq.addSelectColumn(new Column("ApprovalLevel", selectColumns));
        sq.setCriteria(new Criteria(Column.getColumn("ApprovalLevel", "id"), levelIds, QueryConstants.IN).and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, QueryConstants.EQUAL)));
        sq.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel", "level"), true));
        return sq;
    }

    /**
     * Runs ResourcesUtil update for each DataObject inside one SDTxHandler transaction. The
     * updated objects are returned in input order, and null entries are skipped rather than added.
     */
    public ArrayList<DataObject> updateInTxn(List<DataObject> dObjs) throws Exception {

        // Declared final and filled from inside the anonymous Transaction, because its execute
        // method returns nothing.
        final ArrayList<DataObject> returnDOs = new ArrayList<DataObject>();
        SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {

            @Override
            public void execute() throws Exception {

                Iterator<DataObject> itr = dObjs.iterator();
                DataObject dObj;
                while (itr.hasNext()) {
                    dObj = itr.next();
                    if (dObj != null) {
                        dObj = ResourcesUtil.getInstance().update(dObj);
                        returnDOs.add(dObj);
                    }
                }
            }
        });
        return returnDOs;
    }

    /**
     * Returns null both when stageId is not the entity's current stage and when every active level
     * is approved. getCurrentLevelIdAPI is the API counterpart; it orders by id rather than by
     * level number.
     */
    public Long getCurrentLevelId(Long moduleId, String module, Long stageId) throws Exception {
        // The first active level (by level order) whose status is not approved is the current Approval Level
        if (stageId != null) { // Without a stage, the current stage need not be checked
            MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) allInstances.get(module).get("approval_handler");
            // The module handler supplies the entity's current stage. A null current stage also
            // makes any non-null stageId return null.
            Long currentStageId = mlaModuleHandler.getCurrentStageId(moduleId);
            if (!stageId.equals(currentStageId)) {
                return null;
            }
        }
        SelectQuery sq = this.getApprovalLevelSelectQuery(this.getLevelIdsDerivedColumn(moduleId, module, stageId, null), "*");
        // ANDs the not-approved filter onto the existing id and is_deleted criteria. For example,
        // levels 1, 2 and 3 with statuses approved, pending and to be sent yield level 2.
        sq.setCriteria(sq.getCriteria().and(new Criteria(Column.getColumn("ApprovalLevel", "status_id"), this.approved, QueryConstants.NOT_EQUAL)));
        // The range limits the fetch to the first row after sorting by level.
        sq.setRange(new Range(0, 1));
        DataObject currentLevelDO = DataAccessUtil.getInstance().get(sq);
        Row currentLevelRow = currentLevelDO.getRow("ApprovalLevel");
        if (currentLevelRow != null) {
            return (Long) currentLevelRow.get("id");
        } else {
            return null;
        }

    }

    /**
     * Extends the level-with-approvals query with a second left join to ApprovalReminder, so
     * approvals without reminders still appear.
     */
    public DataObject getApprovalLevelWithApprovalsReminderDO(Object levelIds, boolean approvalCondition, boolean activeLevels) throws Exception {

        SelectQuery sq = this.getApprovalLevelsWithApprovalsSQL(levelIds, approvalCondition, activeLevels);
        sq.addSelectColumn(Column.getColumn("ApprovalReminder", "*"));
        sq.addJoin(new Join("ApprovalDetails", "ApprovalReminder", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, QueryConstants.LEFT_JOIN));
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        return dObj;
    }

    /**
     * Returns the percentage of sent approvals that are approved, counting the approval approvalId
     * as if it had status statusId. The loop skips deleted entries, counts approved entries other
     * than approvalId, and counts every entry not in To Be Sent as sent. One is added when
     * statusId is Approved. For example, A approved, B (approvalId) pending, C pending and D to be
     * sent, with statusId Approved, give 2 approved of 3 sent, about 66.7. No sent entries gives 0
     * instead of dividing by zero.
     */
    public float getApprovedPercent(JSONArray approvals, Long statusId, Long approvalId) throws DataAccessException {
        float approvedCount = 0, sentCount = 0;

        for (int i = 0; i < approvals.length(); i++) {
            JSONObject approval = approvals.getJSONObject(i);
            Long currApprovalId = approval.getLong("id");
            if (!approval.getBoolean("deleted")) {
                Long currStatusId = approval.getJSONObject("status").getLong("id");
                // Leaving approvalId out here stops it being counted twice when it is already
                // stored as Approved and statusId is also Approved.
                if (approved.equals(currStatusId) && !currApprovalId.equals(approvalId)) {
                    approvedCount++;
                }
                if (!to_be_sent.equals(currStatusId)) {
                    sentCount++;
                }
            }
        }
        if (Objects.equals(statusId, approved)) {
            approvedCount++;
        }
        if (sentCount == 0) {
            return 0;
        }
        // Float division, so 1 of 3 gives about 33.3 rather than 0.
        return (approvedCount / sentCount) * 100;
    }

    /**
     * ANDs newCriteria onto the query's existing criteria, or sets it outright when the query has
     * none.
     */
    public void addCriteria(SelectQuery sql, Criteria newCriteria) {
        Criteria existingCriteria = sql.getCriteria();
        Criteria finalCriteria = null;
        if (existingCriteria == null) {
            finalCriteria = newCriteria;
        } else {
            finalCriteria = existingCriteria.and(newCriteria);
        }
        sql.setCriteria(finalCriteria);
    }

    /**
     * Reads the stage id stored on the mapping row of an approval level, or returns null when that
     * column is null. The module comes from the approval_module transient value of the current API
     * request, so that value must be set before the call.
     */
    public Long getStageIdFromDB(Long approvalLevelId) throws Exception {

        String module = APIContext.getAPIRequest().getTransientValue("approval_module").toString();
        MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) allInstances.get(module).get("approval_handler");
        String mappingTable = mlaModuleHandler.getModuleMappingTable(), mappingColumn = "LevelID";
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(mappingTable));
        sql.setCriteria(new Criteria(Column.getColumn(mappingTable, mappingColumn), approvalLevelId, QueryConstants.EQUAL));
        sql.addSelectColumn(Column.getColumn(mappingTable, "*"));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        // Only the first mapping row for the level is consulted.
        Row row = dObj.getFirstRow(mappingTable);
        if (row.get(mlaModuleHandler.getStageColumn()) != null) {
            return (Long) row.get(mlaModuleHandler.getStageColumn());
        } else {
            return null;
        }
    }

    /**
     * Works out which module an approval-related API entity belongs to, mostly by walking a fixed
     * number of steps up the navigation path for known entity names. Branches are tested in order.
     * The approval_level test comes before the approval test, and orguser under a level comes
     * before the general user/orguser test, so reordering changes results.
     */
    public String getModule(String entityName, NavigationInfo navigationInfo) {

        String module = null;
        Entity entity = Entity.getByName(entityName);
        if (entityName.equals("approval_history")) {
            // approval_history carries no usable path, so the module must already have been stored
            // as the approval_module transient value.
            module = (String) APIContext.getAPIRequest().getTransientValue("approval_module");
        } else if (entityName.equals("approval_level") || (entity != null && entity.isDescendantOf(Entity.getByName("approval_level"))) || entityName.contains("approval_levels")) {
            // For a level, the path's parent is the module entity; for example,
            // /changes/42/approval_levels gives change.
            module = navigationInfo.getParentEntity().getName();
        } else if (entityName.equals("approval") || entityName.equals("approvals") || (entity != null && entity.isDescendantOf(Entity.getByName("approval")))) {
            // An approval sits two steps below the module, under its level, so the grandparent's
            // parent entity is the module.
            module = navigationInfo.getGrandParentInfo().getParentEntity().getName();
        } else if ("orguser".equals(entityName) && (navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("approval_level")) || navigationInfo.getParentEntity().getName().equals("approval_level"))) {
            module = navigationInfo.getGrandParentInfo().getParentEntity().getName();
        } else if ("user".equals(entityName) || "orguser".equals(entityName)) {
            // A user here sits three steps below the module.
            module = navigationInfo.getGrandParentInfo().getGrandParentInfo().getParentEntity().getName();
        } else if (entityName.equals("sdp_approval_status")) {
            module = navigationInfo.getGrandParentInfo().getParentEntity().getName();
        } else if (entityName.equals("approval_custom_trigger") || entityName.equals("approval_level_custom_trigger")) {

            APIRequest apiRequest = APIContext.getAPIRequest();
            JSONObject inputJSON = apiRequest.inputData.getInputJSON();
            String extended_module = null;
            // For metainfo calls the extended module comes from the input JSON. Otherwise it is
            // read from the current bean's extended_module.name, skipping a missing or JSON-null
            // value.
            if ("metainfo".equals(apiRequest.convenienceOperationName) && inputJSON != null && inputJSON.has("extended_module")) {
                extended_module = inputJSON.getString("extended_module");
            } else {
                JSONObject currentBean = apiRequest.inputData.getCurrentBeanObject();
                if (currentBean != null && currentBean.has("extended_module") && !currentBean.isNull("extended_module")) {
                    extended_module = currentBean.getJSONObject("extended_module").getString("name");
                }
            }
            // Only request approval triggers map to a module; every other extended module, or
            // none, returns null.
            if (extended_module != null && (extended_module.equals("request_approval_level") || extended_module.equals("request_approval"))) {
                return "request";
            } else {
                return null;
            }

        } else if (navigationInfo != null) {

            // Fallback for other nested entities: takes the last key of the path's entity id map,
            // in that map's iteration order.
            Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(navigationInfo);
            int no_of_parent_entities = entityIDMap.size();
            String[] entities = entityIDMap.keySet().toArray(new String[no_of_parent_entities]);
            module = entities[no_of_parent_entities - 1];
        } else if ("FOR_GET_ALL".equals(entityName) && navigationInfo == null) {
            JSONObject input_data = APIContext.getAPIRequest().inputData.getInputJSON();
            if (input_data != null) {
                JSONObject entity_json = input_data.optJSONObject("entity");
                if (entity_json != null && !entity_json.equals(JSONObject.NULL)) {
                    Set<String> keys = entity_json.keySet();
                    module = keys.iterator().next();
                    APIContext.getAPIRequest().setTransientValue("approval_module", module);
                }
            }
        } else {
            // Top-level entities are their own module.
            module = entityName;
        }
        return module;
    }

    public String getModule() {
        // Applies getModule to the entity name and navigation of the current API request.
        return getModule(APIContext.getAPIRequest().getEntityOrRelationshipName(), APIContext.getAPIRequest().navigationInfo);
    }

    /**
     * Finds the id of the module record an entity sits under, using the same path depths as
     * getModule. The approval_level test must stay ahead of the approval test, because every level
     * name also contains approval. Returns null when no branch applies.
     */
    public Long getModuleId(String entityName, NavigationInfo navInfo) {
        Long moduleId = null;
        // For clarifications, the module id is the value of the last key in the path's entity id
        // map, in iteration order.
        if (entityName.contains("clarification")) {
            Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(navInfo);
            int no_of_parent_entities = entityIDMap.size();
            String[] entities = entityIDMap.keySet().toArray(new String[no_of_parent_entities]);
            return entityIDMap.get(entities[no_of_parent_entities - 1]);
        } else if (entityName.contains("approval_level") || entityName.contains("approval_levels")) {
            moduleId = navInfo.getParentId();
        } else if (entityName.contains("approval") || entityName.contains("approvals")) {
            moduleId = navInfo.getGrandParentInfo().getParentId();
        } else if ("user".equals(entityName)) {
            moduleId = navInfo.getGrandParentInfo().getGrandParentInfo().getParentId();
        } else if ("FOR_GET_ALL".equals(entityName) && navInfo == null) {
            JSONObject input_data = APIContext.getAPIRequest().inputData.getInputJSON();
            if (input_data != null) {
                JSONObject entity_json = input_data.optJSONObject("entity");
                if (entity_json != null && !entity_json.equals(JSONObject.NULL)) {
                    Set<String> keys = entity_json.keySet();
                    String module = keys.iterator().next();
                    // optLong returns 0 when the module object has no numeric id, so a missing id
                    // gives 0 rather than null.
                    moduleId = entity_json.optJSONObject(module).optLong("id");
                }
            }
        }
        return moduleId;
    }

    /**
     * Finds the approval level id for the current API request. For clarifications, every path key
     * naming a level is checked and the last match wins. For levels it is the request's own entity
     * id, and for approvals it is the parent id. Otherwise the path is searched and the scan stops
     * at the first match. Returns null when nothing applies.
     */
    public Long getApprovalLevelId(String entityName) {

        Long approvalLevelId = null;
        if (entityName.contains("clarification")) {
            Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(APIContext.getAPIRequest().navigationInfo);
            for (Map.Entry<String, Long> entry : entityIDMap.entrySet()) {
                String key = entry.getKey();
                if (key.equals("approval_level") || key.equals("approval_levels") || key.contains("approval_level")) {
                    approvalLevelId = entityIDMap.get(key);
                }
            }
        } else if (entityName.contains("approval_level") || entityName.contains("approval_levels")) {
            // The request targets the level itself, so its entity id is the level id.
            approvalLevelId = APIContext.getAPIRequest().entityId;
        } else if (entityName.contains("approval") || entityName.contains("approvals")) {
            approvalLevelId = APIContext.getAPIRequest().navigationInfo.getParentId();
        } else if (APIContext.getAPIRequest().navigationInfo != null) {
            // getEntityIdInPath is tried first. The map scan below also catches entities that
            // descend from approval_level under another name.
            approvalLevelId = APIContext.getAPIRequest().navigationInfo.getEntityIdInPath("approval_level");
            if (approvalLevelId == null) {
                Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(APIContext.getAPIRequest().navigationInfo);
                for (Map.Entry<String, Long> entry : entityIDMap.entrySet()) {
                    String key = entry.getKey();
                    Entity entity = Entity.getByName(key);
                    if (key.equals("approval_level") || key.equals("approval_levels") || (entity != null && entity.isDescendantOf(Entity.getByName("approval_level")))) {
                        approvalLevelId = entityIDMap.get(key);
                        break;
                    }
                }
            }
        }

        return approvalLevelId;
    }

    /**
     * Returns the id of the first path entry that is named approval or approvals, or whose entity
     * descends from approval. Returns null when the path has none.
     */
    public Long getApprovalId(String entityName) {

        Long approvalId = null;
        Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(APIContext.getAPIRequest().navigationInfo);

        for (Map.Entry<String, Long> entry : entityIDMap.entrySet()) {
            String key = entry.getKey();
            Entity entity = Entity.getByName(key);
            if (key.equals("approval") || key.equals("approvals") || (entity != null && entity.isDescendantOf(Entity.getByName("approval")))) {
                approvalId = entityIDMap.get(key);
                break;

            }
        }
        return approvalId;
    }

    /**
     * Resolves a module's level entity name from the entity referenced by its approval_levels
     * field, defaulting to approval_level. When that lookup throws, module names that start with
     * cm_ or that StringUtil.isNumeric accepts get cm_approval_level instead, and a warning is
     * logged.
     */
    public String getApprovalLevelEntityName(String module) {
        String entityName = "approval_level";
        if (module != null) {
            try {
                entityName = Entity.getByName(module).getFieldByName("approval_levels").getRefEntityName();
            } catch (Exception e) {
                if (module.indexOf("cm_") == 0 || StringUtil.isNumeric(module)) {
                    entityName = "cm_approval_level";
                }
                logger.log(Level.WARNING, "approval_levels is not available as a field for the module :: {0}", module);
                e.printStackTrace();
            }
        }
        return entityName;
    }

    /**
     * Follows the level entity's approvals field to find the module's approval entity, falling
     * back to approval when any step throws.
     */
    public String getApprovalEntityName(String module) {
        String entityName = "approval";
        if (module != null) {
            try {
                String approvalLevelEntity = getApprovalLevelEntityName(module);
                entityName = Entity.getByName(approvalLevelEntity).getFieldByName("approvals").getRefEntityName();
            } catch (Exception e) {
                logger.log(Level.WARNING, "approvals is not available as a field for the module :: {0}", module);
            }
        }
        return entityName;
    }

    /**
     * True only when levelId equals the current level found through the API or the database. The
     * stage used is the stageid transient value. A null current level gives false, and levelId
     * itself must be non-null.
     */
    public boolean isCurrentLevel(APIRequest apiRequest, Long moduleId, Long levelId, String module, boolean withAPI) throws Exception {

        Long currentLevelId;

        if (withAPI) {
            currentLevelId = getCurrentLevelIdAPI(moduleId, module, (Long) apiRequest.getTransientValue("stageid"), apiRequest);
        } else {
            currentLevelId = getCurrentLevelId(moduleId, module, (Long) apiRequest.getTransientValue("stageid"));
        }

        if (!levelId.equals(currentLevelId)) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Reverse lookup in the status map: returns the first id whose name equals apprStatusName
     * exactly, or null when no name matches.
     */
    public static Long getApprStatusId(String apprStatusName) throws Exception {
        HashMap statusMap = getApprStatusMap();

        if (statusMap.containsValue(apprStatusName)) {
            Set keySet = statusMap.keySet();
            Iterator it = keySet.iterator();
            while (it.hasNext()) {
                Long key = (Long) it.next();
                if (statusMap.get(key).toString().equals(apprStatusName)) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * Returns the id-to-name map of every approval status. It is cached under
     * APPR_STATUS_NAMES_ALL and registered against ApprovalStatusDefinition. On a cache miss the
     * whole table is read and cached.
     */
    public static HashMap getApprStatusMap() throws Exception {

        List tableNames = new ArrayList();
        tableNames.add("ApprovalStatusDefinition");
        HashMap statusMap = (HashMap) CacheUtil.getFromCache("APPR_STATUS_NAMES_ALL", tableNames, true);
        if (statusMap == null) {

            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalStatusDefinition"));
            sql.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));
            DataObject dataObject = DataAccessUtil.getInstance().get(sql);
            Iterator iter = dataObject.getRows("ApprovalStatusDefinition");
            statusMap = new HashMap();
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                // Keys are the stored STATUSID values, which getApprStatusId casts back to Long.
                statusMap.put(row.get("STATUSID"), row.get("STATUSNAME"));
            }
            CacheUtil.addToCache("APPR_STATUS_NAMES_ALL", statusMap, tableNames);
        }
        return statusMap;
    }

    /**
     * The public overloads decide how the private method picks the level entity: from the module
     * when an APIRequest is given, or from levelEntityName otherwise.
     */
    public Long getCurrentLevelIdAPI(Long moduleId, String module, Long stageId, APIRequest apiRequest) throws Exception {
        return this.getCurrentLevelIdAPI(moduleId, module, stageId, apiRequest, null);
    }

    public Long getCurrentLevelIdAPI(Long moduleId, String module, Long stageId, String levelEntityName) throws Exception {
        return this.getCurrentLevelIdAPI(moduleId, module, stageId, null, levelEntityName);
    }

    /**
     * Lists non-deleted, not-approved levels of the entity, optionally limited to one stage, sorts
     * them by id ascending and returns the first id. For example, levels 10 approved, 11 pending
     * and 12 to be sent yield 11. Returns null when no level remains, and also when both
     * apiRequest and levelEntityName are null, because then no call is made and the array stays
     * empty.
     */
    private Long getCurrentLevelIdAPI(Long moduleId, String module, Long stageId, APIRequest apiRequest, String levelEntityName) throws Exception {
        // Appends s to the module name to form the collection path; for example, change and 42
        // give /changes/42/approval_levels.
        String url = new StringBuilder().append(URL_SEPARATOR).append(module).append("s").append(URL_SEPARATOR).append(moduleId).append(URL_SEPARATOR).append("approval_levels").toString();
        JSONObject searchCriteria = this.getSearchCriteria("deleted", false, "=");

        JSONArray children_criteria = new JSONArray();
        if (stageId != null) {
            children_criteria.put(this.getChildCriteria("stage.id", stageId, "=", "AND"));
        }
        // The is-not condition against the Approved id drops finished levels, and the children are
        // combined with the root deleted = false filter using AND.
        children_criteria.put(this.getChildCriteria("status.id", approved, "is not", "AND"));

        searchCriteria.put("children", children_criteria);
        JSONObject listInfo = new JSONObject();
        listInfo.put("row_count", 1);
        listInfo.put("sort_field", "id");
        listInfo.put("sort_order", "asc");
        listInfo.put("search_criteria", searchCriteria);

        JSONArray levelJSON = new JSONArray();
        if (apiRequest != null) {
            levelJSON = SDPAPIUtil.invokeListAPICall(getApprovalLevelEntityName(module), listInfo, url, null, true, true).er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels");
        } else if (levelEntityName != null) {
            levelJSON = SDPAPIUtil.invokeListAPICall(levelEntityName, listInfo, url, null, true, true).er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels");
        }

        if (levelJSON.length() == 0) {
            return null;
        }
        return levelJSON.getJSONObject(0).getLong("id");

    }

    /**
     * Counts non-deleted levels of an entity through the _total_count convenience operation. The
     * children array is attached only when stageId is given, limiting the count to that stage.
     */
    public Integer getApprovalLevelCount(Long moduleId, Long stageId, String module, APIRequest apiRequest) throws Exception {

        String url = new StringBuilder().append(URL_SEPARATOR).append(module).append("s").append(URL_SEPARATOR).append(moduleId).append(URL_SEPARATOR).append("approval_levels").append(URL_SEPARATOR).append("_total_count").toString();
        JSONObject searchCriteria = this.getSearchCriteria("deleted", false, "=");

        JSONArray children_criteria = new JSONArray();
        if (stageId != null) {
            children_criteria.put(this.getChildCriteria("stage.id", stageId, "=", "AND"));
            searchCriteria.put("children", children_criteria);
        }

        JSONObject input = new JSONObject();
        input.put("list_info", new JSONObject().put("search_criteria", searchCriteria));
        APIRequest levelCountRequest = SDPAPIUtil.invokeConvenienceOperation(getApprovalLevelEntityName(module),
                null, url, EntityOperation.GET, input, null, "_total_count", null, true, true, false, false, null, Boolean.FALSE);

        JSONObject json = levelCountRequest.result.er.getResultJSON(EntityOperation.GET);
        logger.log(Level.INFO, "API response for getApprovalLevelCount " + json);
        // The count sits under _total_count.approval_levels in the result.
        return levelCountRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getInt("approval_levels");
    }

    /**
     * Lists the non-deleted approvals of one level through the list API, using the module's
     * approval entity, and returns the approvals array.
     */
    public JSONArray getApprovalsAPI(Long moduleId, String module, APIRequest apiRequest, Long levelId) throws Exception {
        String url = new StringBuilder().append(URL_SEPARATOR).append(module).append("s").append(URL_SEPARATOR).append(moduleId).append(URL_SEPARATOR).append("approval_levels").append(URL_SEPARATOR).append(levelId).append(URL_SEPARATOR).append("approvals").toString();
        JSONObject searchCriteria = this.getSearchCriteria("deleted", false, "=");
        JSONObject listInfo = new JSONObject().put("search_criteria", searchCriteria);
        JSONArray approvalJSON = SDPAPIUtil.invokeListAPICall(getApprovalEntityName(module), listInfo, url, null, true, true).er.getResultJSON(EntityOperation.GET).optJSONArray("approvals");
        return approvalJSON;
    }

    /**
     * Fetches level data from the level entity's own handler instead of the list API; the handler
     * must be a PreDefaultEntityHandler for the cast to succeed.
     */
    public JSONObject getApprovalLevelPartialData(Long moduleId, String module, Long levelId, APIRequest apiRequest) throws Exception {
        Entity approvalLevelEntity = Entity.getByName(getApprovalLevelEntityName(module));
        PreDefaultEntityHandler handler = (PreDefaultEntityHandler) approvalLevelEntity.getHandlerInstance();
        return handler.getPartialData(levelId);
    }

    /**
     * Gets one level with its approvals, called as the request's user. Without an APIRequest no
     * call is made and an empty object is returned.
     */
    public JSONObject getApprovalLevelWithApprovalsAPI(Long moduleId, String module, Long levelId, APIRequest apiRequest) throws Exception {
        String url = new StringBuilder().append(URL_SEPARATOR).append(module).append("s").append(URL_SEPARATOR).append(moduleId).append(URL_SEPARATOR).append("approval_levels").append(URL_SEPARATOR).append(levelId).toString();
        JSONObject levelJSON = new JSONObject();
        if (apiRequest != null) {
            JSONObject resultJSON = SDPAPIUtil.invokeGetAPI(this.getApprovalLevelEntityName(module), levelId, url, apiRequest.userId, true, true, false, null).er.getResultJSON(EntityOperation.GET);
            logger.log(Level.INFO, "API response status for getApprovalLevelWithApprovalsAPI {0}", resultJSON.optJSONObject("response_status"));
            levelJSON = resultJSON.optJSONObject("approval_level");

        }
        return levelJSON;
    }

    /**
     * Gets one approval by its full path, called as the request's user. Returns an empty object
     * when apiRequest is null.
     */
    public JSONObject getApproval(Long moduleId, String module, Long levelId, APIRequest apiRequest, Long approvalId) throws Exception {
        String url = new StringBuilder().append(URL_SEPARATOR).append(module).append("s").append(URL_SEPARATOR).append(moduleId).append(URL_SEPARATOR).append("approval_levels").append(URL_SEPARATOR).append(levelId).append(URL_SEPARATOR).append("approvals").append(URL_SEPARATOR).append(approvalId).toString();
        JSONObject approvalJSON = new JSONObject();
        if (apiRequest != null) {
            JSONObject resultJSON = SDPAPIUtil.invokeGetAPI(getApprovalEntityName(module), approvalId, url, apiRequest.userId, true, true, false, null).er.getResultJSON(EntityOperation.GET);
            logger.log(Level.INFO, "API status response for getApproval {0}", resultJSON.optJSONObject("response_status"));
            approvalJSON = resultJSON.optJSONObject("approval");
        }
        return approvalJSON;
    }

    /**
     * Returns the approval JSON cached on the request under approval. On the first call it fetches
     * the approval using the level, module and module id worked out from the request's own path.
     * Once cached, later calls return it without consulting approvalId.
     */
    public JSONObject getApprovalJSONFromAPIRequest(APIRequest apiRequest, Long approvalId) throws Exception {
        JSONObject approvalJSON = (JSONObject) apiRequest.getTransientValue("approval");
        if (approvalJSON == null) {
            String entityName = apiRequest.getEntityOrRelationshipName();
            Long apporvalLevelId = getApprovalLevelId(entityName);
            String module = getModule(entityName, apiRequest.navigationInfo);
            Long moduleId = getModuleId(entityName, apiRequest.navigationInfo);
            approvalJSON = getApproval(moduleId, module, apporvalLevelId, apiRequest, approvalId);
            apiRequest.setTransientValue("approval", approvalJSON);

            // Also stores the nested level on the request under approval_level, so it can be read
            // without another call.
            JSONObject levelJSON = approvalJSON.getJSONObject("approval_level");
            apiRequest.setTransientValue("approval_level", levelJSON);
        }
        return approvalJSON;
    }

    public boolean isAllApprovalLevelApproved(String module, Long moduleId, Long stageId, APIRequest apiRequest) throws Exception {
        // The overloads mirror getCurrentLevelIdAPI: the private method counts with the module's
        // level entity when an APIRequest is given, and with levelEntityName otherwise.
        return isAllApprovalLevelApproved(module, moduleId,stageId,apiRequest, null);
    }

    public boolean isAllApprovalLevelApproved(String module, Long moduleId, Long stageId, String  levelEntityName) throws Exception {
        return isAllApprovalLevelApproved(module, moduleId,stageId,null, levelEntityName);
    }
    
    /**
     * Counts non-deleted levels that are not approved, optionally within one stage, and returns
     * whether that count is zero. When both apiRequest and levelEntityName are null, no count is
     * made and the result is true.
     */
    private boolean isAllApprovalLevelApproved(String module, Long moduleId, Long stageId, APIRequest apiRequest, String levelEntityName) throws Exception {
        String url = new StringBuilder().append(URL_SEPARATOR).append(module).append("s").append(URL_SEPARATOR).append(moduleId).append(URL_SEPARATOR).append("approval_levels").append(URL_SEPARATOR).append("_total_count").toString();
        JSONObject searchCriteria = getSearchCriteria("deleted", false, "=");
        JSONArray children_criteria = new JSONArray();
        if (stageId != null) {
            children_criteria.put(this.getChildCriteria("stage.id", stageId, "=", "AND"));
        }

        children_criteria.put(this.getChildCriteria("status.id", approved, "is not", "AND"));
        searchCriteria.put("children", children_criteria);
        JSONObject input = new JSONObject();
        input.put("list_info", new JSONObject().put("search_criteria", searchCriteria));
        int count = 0;
        if (apiRequest != null) {
            count = SDPAPIUtil.invokeConvenienceOperation(getApprovalLevelEntityName(module), null, url, EntityOperation.GET, input, null, "_total_count", null, true, true, false, false, null, Boolean.FALSE).result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getInt("approval_levels");
        } else if (levelEntityName != null) {
            count = SDPAPIUtil.invokeConvenienceOperation(levelEntityName, null, url, EntityOperation.GET, input, null, "_total_count", null, true, true, false, false, null, Boolean.FALSE).result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getInt("approval_levels");
        }
        return count == 0;
    }

    /**
     * Returns the id of the first non-deleted level whose id is greater than currentLevelId,
     * within the stage when one is given; order is by id, not by level number. getApprovalLevels
     * resets row_count to 100, so up to 100 rows come back and only the first is used.
     */
    public Long getNextLevelIdAPI(Long moduleId, String module, Long stageId, APIRequest apiRequest, Long currentLevelId) throws Exception {
        JSONArray children_criteria = new JSONArray();
        children_criteria.put(this.getChildCriteria("id", currentLevelId, "gt", "AND"));
        JSONObject listInfo = new JSONObject();
        listInfo.put("row_count", 1);
        listInfo.put("sort_field", "id");
        listInfo.put("sort_order", "asc");
        JSONObject searchCriteria = getSearchCriteria("deleted", false, "=");
        JSONArray levelJSON = getApprovalLevels(module, moduleId, stageId, searchCriteria, children_criteria, apiRequest, listInfo);
        if (levelJSON.length() == 0) {
            return null;
        } else {
            return levelJSON.getJSONObject(0).getLong("id");
        }
    }

    /**
     * Returns the level with the highest id together with its approvals, as {approval_level,
     * approval}, or null when no level matches. deleteSearchCriteria becomes the root search
     * criteria and may be null.
     */
    public JSONObject getLastApprovalLevelAPI(Long moduleId, String module, Long stageId, APIRequest apiRequest, JSONObject deleteSearchCriteria) throws Exception {
        JSONObject listInfo = new JSONObject();
        listInfo.put("row_count", 1);
        listInfo.put("sort_field", "id");
        listInfo.put("sort_order", "desc");
        JSONArray levelJSON = getApprovalLevels(module, moduleId, stageId, deleteSearchCriteria, null, apiRequest, listInfo);
        if (levelJSON == null || levelJSON.length() == 0) {
            return null;
        }

        Long levelId = levelJSON.getJSONObject(0).getLong("id"); // last level, as levels are sorted by id in descending order
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("approval_level", levelJSON.getJSONObject(0));
        // The approvals come from a second list call on that level.
        jsonObject.put("approval", getApprovalsAPI(moduleId, module, apiRequest, levelId));
        return jsonObject;
    }

    public JSONArray getApprovalLevels(String module, Long moduleId, Long stageId, JSONObject searchCriteria, JSONArray children_criteria, APIRequest apiRequest, JSONObject listInfo) throws Exception {
        return getApprovalLevels(module, moduleId, stageId, searchCriteria, children_criteria, apiRequest, listInfo, null); 
    }

    public JSONArray getApprovalLevels(String module, Long moduleId, Long stageId, JSONObject searchCriteria, JSONArray children_criteria, JSONObject listInfo, String levelEntityName) throws Exception {
        return  getApprovalLevels(module, moduleId, stageId, searchCriteria, children_criteria, null, listInfo, levelEntityName); 
    }
    
    /**
     * Lists up to 100 levels of an entity. It changes its arguments in place: the stage filter is
     * appended to children_criteria, searchCriteria gets a children array, and listInfo gets
     * search_criteria, row_count 100 and start_index 1, replacing any row_count the caller set.
     */
    private JSONArray getApprovalLevels(String module, Long moduleId, Long stageId, JSONObject searchCriteria, JSONArray children_criteria, APIRequest apiRequest, JSONObject listInfo, String levelEntityName) throws Exception {

        String url = new StringBuilder().append(URL_SEPARATOR).append(module).append("s").append(URL_SEPARATOR).append(moduleId).append(URL_SEPARATOR).append("approval_levels").toString();
        SDPAPIUtil.getNavigationInfo(url);

        //to add default search criteria
        if (children_criteria == null) {
            children_criteria = new JSONArray();
        }

        if (stageId != null) {
            children_criteria.put(this.getChildCriteria("stage.id", stageId, "=", "AND"));
        }

        if (children_criteria.length() > 0) {
            if (searchCriteria != null) {
                searchCriteria.put("children", children_criteria);
            } else {
                // With no root criteria, the first child becomes the root, and any further
                // children are not sent.
                searchCriteria = children_criteria.getJSONObject(0);
            }
        }

        //to take care of list_info
        if (listInfo == null) {
            listInfo = new JSONObject();
        }
        if (searchCriteria != null) {
            listInfo.put("search_criteria", searchCriteria);
        }
        // This method always lists from the first row and never pages further.
        listInfo.put("row_count", 100).put("start_index", 1);

        // A null user id is passed when no APIRequest is given.
        Long userId = (apiRequest != null) ? apiRequest.userId : null;

        JSONArray levelJSON = SDPAPIUtil.invokeListAPICall(getApprovalLevelEntityName(module), listInfo, url, userId, true, false).er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels");
        return levelJSON;
    }

    /**
     * Builds one child filter in the shape used under search_criteria.children: field, value,
     * condition and logical_operator.
     */
    public JSONObject getChildCriteria(String field, Object value, String condition, String operator) {
        JSONObject criteria = new JSONObject();
        criteria.put("field", field);
        criteria.put("value", value);
        criteria.put("condition", condition);
        criteria.put("logical_operator", operator);
        return criteria;
    }

    /**
     * Builds the root filter, which has no logical_operator; callers attach child filters to it
     * under children.
     */
    public JSONObject getSearchCriteria(String field, Object value, String condition) {
        JSONObject criteria = new JSONObject();
        criteria.put("field", field);
        criteria.put("value", value);
        criteria.put("condition", condition);

        return criteria;
    }

    /**
     * Builds the request module's approval map. MSP is checked before SCP, so an MSP license picks
     * the MSP handler even if SCP is also reported. There is no try block, so any reflection
     * failure propagates to initialize.
     */
    public static HashMap initializeRequestClasses() throws Exception {
        HashMap map = new HashMap();

        // Module classes are loaded by name through reflection
        Class handler = Class.forName("com.calvodex.servicedesk.workorder.approval.handler.RequestMLAHandler");
        if (ServiceDeskUtil.isMSPLicense()) {
            handler = Class.forName("com.calvodex.servicedesk.workorder.approval.handler.MSPRequestMLAHandler");
        } else if (ServiceDeskUtil.isSCPLicense()) {
            handler = Class.forName("com.calvodex.servicedesk.workorder.approval.handler.SCPRequestMLAHandler");
        }
        Class validator = Class.forName("com.calvodex.servicedesk.workorder.approval.validator.RequestMLAValidator");
        Class transformer = Class.forName("com.calvodex.servicedesk.workorder.approval.transformer.RequestMLATransformer");
        Class listener = Class.forName("com.calvodex.servicedesk.workorder.approval.listener.RequestMLAListener");
        Method handlerMethod = handler.getMethod("getInstance", new Class[]{});
        Method validatorMethod = validator.getMethod("getInstance", new Class[]{});
        Method transformerMethod = transformer.getMethod("getInstance", new Class[]{});
        Method listenerMethod = listener.getMethod("getInstance", new Class[]{});
        map.put("approval_handler", (MLAModuleHandler) handlerMethod.invoke(handler, new Object[]{}));
        map.put("approval_validator", (MLAModuleValidator) validatorMethod.invoke(validator, new Object[]{}));
        map.put("approval_transformer", (MLAModuleTransformer) transformerMethod.invoke(transformer, new Object[]{}));
        map.put("approval_listener", (MLAModuleListener) listenerMethod.invoke(listener, new Object[]{}));

        return map;
    }

    /**
     * Looks up a status name by id, returning defaultValue for an id the map does not hold.
     */
    public static String getApprStatusName(Long statusId, String defaultValue) throws Exception {
        HashMap statusMap = getApprStatusMap();

        if (statusMap.containsKey(statusId)) {
            return (String) statusMap.get(statusId);
        }
        return defaultValue;
    }

    /**
     * Replaces $ApprovalLevel in a notification's title and description, updating
     * notificationContent in place. The module is read from the grandparent path entry when the
     * path has one, otherwise from the parent. The description gets an HTML block with the level's
     * name, its number and each non-deleted approver's name and email; the title gets only the
     * level name.
     */
    public void replaceApprovalVariables(APIRequest apiRequest, JSONObject notificationContent, Long entityId) throws Exception {
        String moduleName = null;
        if (apiRequest.navigationInfo.getGrandParentInfo() != null) {
            moduleName = apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().getName();
        } else {
            moduleName = apiRequest.navigationInfo.getParentEntity().getName();
        }
        String subject = notificationContent.getString("title");
        String description = notificationContent.getString("description");
        Long levelId = null;

        JSONObject levelObj = new JSONObject();

        if (description.contains("$ApprovalLevel")) {
            levelId = getApprovalLevelId(apiRequest.entity.getName());
            levelObj = this.getApprovalLevelWithApprovalsAPI(entityId, moduleName, levelId, apiRequest);

            StringBuilder level = new StringBuilder();
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());

            // Labels come from a resource bundle built for the current user, and lines end with
            // <br> because the description is HTML.
            level.append(bnd.getString("approval.level.name") + " - " + levelObj.getString("name") + "<br>");
            level.append(bnd.getString("approval.level.label") + " - " + levelObj.getLong("level") + "<br>");
            level.append(bnd.getString("approval.approvals") + " : <br>");
            JSONArray approvals = levelObj.getJSONArray("approvals");
            for (int i = 0; i < approvals.length(); i++) {
                JSONObject approval = approvals.getJSONObject(i);
                if (!approval.getBoolean("deleted")) {
                    // The approver name is HTML-encoded before it is inserted; the email is
                    // appended as the API returned it.
                    level.append(bnd.getString("sdp.common.name") + " - " + IAMEncoder.encodeHTML(approval.getJSONObject("approver").getString("name")));

                    String email = approval.getJSONObject("approver").get("email_id").toString();
                    level.append(", " + bnd.getString("sdp.admin.orgrole.import.key2") + " - " + email + "<br>");
                }
            }
            // quoteReplacement keeps $ or backslashes in the inserted text from being read as
            // group references by replaceAll.
            description = description.replaceAll("\\$ApprovalLevel", java.util.regex.Matcher.quoteReplacement(level.toString()));
        }
        if (subject.contains("$ApprovalLevel")) {
            // Reuses the level already fetched for the description, so the title needs no second
            // call. Otherwise only the level's partial data is fetched.
            if (levelObj.isEmpty()) {
                levelId = getApprovalLevelId(apiRequest.entity.getName());
                levelObj = this.getApprovalLevelPartialData(entityId, moduleName, levelId, apiRequest);
            }
            subject = subject.replaceAll("\\$ApprovalLevel", java.util.regex.Matcher.quoteReplacement(levelObj.getString("name")));
        }

        notificationContent.put("title", subject);
        notificationContent.put("description", description);
    }

    /**
     * Reads the HELPDESKID of one module record from the module's base table, using the handler's
     * table and key column names.
     */
    public Long getPortalId(String module, Long moduleId) throws Exception {
        MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) allInstances.get(module).get("approval_handler");
        String baseTableName = mlaModuleHandler.getBaseTableName(), primaryColumnName = mlaModuleHandler.getBaseColumnName();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(baseTableName));
        sql.addSelectColumn(Column.getColumn(baseTableName, primaryColumnName));
        sql.addSelectColumn(Column.getColumn(baseTableName, "HELPDESKID"));
        Criteria crit = new Criteria(Column.getColumn(baseTableName, primaryColumnName), new Long(moduleId.longValue()), QueryConstants.EQUAL);
        sql.setCriteria(crit);
        DataObject dO = DataAccessUtil.getInstance().get(sql);
        Long helpDeskId = (Long) dO.getFirstValue(baseTableName, "HELPDESKID");
        return helpDeskId;
    }

    public void populateApprovalTitleAndDescMaps(HashMap<Long, String> approvalIdstoTitle, HashMap<Long, String> approvalIdstoDesc, ArrayList<Long> approvalIds) throws Exception {
        // Uses the Notification and NotificationToDesc tables; the release and request variants
        // pass their own table pairs.
        this.populateApprovalTitleAndDescMaps(approvalIdstoTitle, approvalIdstoDesc, approvalIds, "Notification", "NotificationToDesc");
    }

    /**
     * Fills the two maps with the title and shortened description of the newest notification for
     * each approval id. Approval_Messageid links approvals to message ids, which join the
     * notification table and then its description table. The query runs through
     * MDHSettings.getAllHelpdeskData. Errors are logged and swallowed, so the maps may be left
     * partly filled.
     */
    public void populateApprovalTitleAndDescMaps(HashMap<Long, String> approvalIdstoTitle, HashMap<Long, String> approvalIdstoDesc, ArrayList<Long> approvalIds, String notification_table, String notification_desc_table) throws Exception {
        try {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Approval_Messageid"));
            sql.addSelectColumn(Column.getColumn("Approval_Messageid", "*"));
            sql.addSelectColumn(Column.getColumn(notification_table, "NOTIFICATIONID"));
            sql.addSelectColumn(Column.getColumn(notification_table, "MESSAGEID"));
            sql.addSelectColumn(Column.getColumn(notification_table, "NOTIFICATIONTITLE"));
            sql.addSelectColumn(Column.getColumn(notification_table, "NOTIFICATIONDATE"));
            sql.addJoin(new Join("Approval_Messageid", notification_table, new String[]{"MESSAGEID"}, new String[]{"MESSAGEID"}, QueryConstants.LEFT_JOIN));
            sql.addSelectColumn(Column.getColumn(notification_desc_table, "NOTIFICATIONID"));
            sql.addSelectColumn(Column.getColumn(notification_desc_table, "DESCRIPTION"));
            sql.addJoin(new Join(notification_table, notification_desc_table, new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, QueryConstants.LEFT_JOIN));

            Criteria cri = new Criteria(Column.getColumn("Approval_Messageid", "APPROVALID"), approvalIds.toArray(), QueryConstants.IN);

            sql.setCriteria(cri);
            Map<Long, Long> latestDateMap = new HashMap<Long, Long>();
            DataObject notifDO = MDHSettings.getInstance().getAllHelpdeskData(sql);
            // Nothing is filled when the result holds no notification rows.
            if (notifDO.containsTable(notification_table)) {
                Iterator it = notifDO.getRows("Approval_Messageid");
                while (it.hasNext()) {
                    Row apprMsgRow = (Row) it.next();
                    Long approvalId = apprMsgRow.getLong("APPROVALID");

                    // Matching rows are found inside the DataObject already fetched, not by new
                    // queries.
                    Criteria crit = new Criteria(Column.getColumn(notification_table, "MESSAGEID"), apprMsgRow.getString("MESSAGEID"), QueryConstants.EQUAL);
                    Row notifRow = notifDO.getRow(notification_table, crit);
                    Long notDate = notifRow.getLong("NOTIFICATIONDATE");
                    String title = notifRow.getString("NOTIFICATIONTITLE");
                    Long notiID = notifRow.getLong("NOTIFICATIONID");

                    Criteria desc_crit = new Criteria(Column.getColumn(notification_desc_table, "NOTIFICATIONID"), notiID, QueryConstants.EQUAL);
                    Row notifDescRow = notifDO.getRow(notification_desc_table, desc_crit);
                    String desc = notifDescRow.getString("DESCRIPTION");

                    // The description is passed through getUnHTMLTrimmedString with a limit of 500
                    // before it is stored.
                    desc = StringUtil.getInstance().getUnHTMLTrimmedString(desc, 500);

                    // Keeps the newest notification per approval. For example, approval 7 with
                    // notifications dated 100 and then 250 ends with the title and description
                    // dated 250. A later row also dated 250 does not replace it, because the
                    // comparison is strict.
                    if (latestDateMap.containsKey(approvalId)) {
                        Long currDate = latestDateMap.get(approvalId);
                        if (notDate > currDate) {
                            latestDateMap.put(approvalId, notDate);
                            approvalIdstoTitle.put(approvalId, title);
                            approvalIdstoDesc.put(approvalId, desc);
                        }
                    } else {
                        latestDateMap.put(approvalId, notDate);
                        approvalIdstoTitle.put(approvalId, title);
                        approvalIdstoDesc.put(approvalId, desc);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception occured while getting title and desc mapped to latest approval", e);
        }
    }

    public void populateReleaseApprovalTitleAndDescMaps(HashMap<Long, String> approvalIdstoTitle, HashMap<Long, String> approvalIdstoDesc, ArrayList<Long> releaseApprovalIds) throws Exception {
        this.populateApprovalTitleAndDescMaps(approvalIdstoTitle, approvalIdstoDesc, releaseApprovalIds, "RELEASENOTIFICATION", "RELEASENOTIFICATIONTODESC");
    }

    public void populateRequestApprovalTitleAndDescMaps(HashMap<Long, String> approvalIdstoTitle, HashMap<Long, String> approvalIdstoDesc, ArrayList<Long> requestApprovalIDs) throws Exception {
        this.populateApprovalTitleAndDescMaps(approvalIdstoTitle, approvalIdstoDesc, requestApprovalIDs, "RequestNotification", "RequestNotificationToDesc");
    }

    /**
     * Sets the fields the all-approvals list returns: a fixed default list plus only those
     * requested fields that appear in allowedFields. For example, requesting priority and foo adds
     * priority and ignores foo.
     */
    public void setDefaultReqFieldsForAllApprovals(ListInfo listInfo) throws Exception {
        List<String> defaultReqFields = new ArrayList(Arrays.asList("approval_level.name", "approver", "sent_on", "action_taken_on", "status", "comments", "associated_entity",
                "approval_level.change.priority", "approval_level.change_stage", "approval_level.change.emergency", "approval_level.change.title",
                "approval_level.request.subject", "approval_level.request.requester", "approval_level.request.priority",
                "approval_level.release.title", "approval_level.release.priority", "approval_level.release.release_requester",
                "approval_level.change.change_requester", "approval_level.purchase_order.id", "approval_level.purchase_order.name", "approval_level.purchase_order.requested_by",
                "approval_level.purchase_request.id", "approval_level.purchase_request.title", "approval_level.purchase_request.requested_by"));
        List<String> allowedFields = new ArrayList(Arrays.asList("moduleId", "module", "moduleTitle", "approval_name", "status.name", "comments", "subject", "sent_on", "action_taken_on", "requester_name", "priority",
                 "description", "helpdesk_name", "approval.notification_details","key" ,"approval_level.request.is_service_request", "approval_level.request.created_time", "approval_level.purchase_request.created_date", 
                "approval_level.purchase_order.created_date", "approval_level.release.created_time", "approval_level.change.created_time"));

        List<String> incomingReqFields = listInfo.getRequiredFields();
        List<String> fieldsToBeIncluded = new ArrayList<String>();

        // A null required-field list leaves only the defaults.
        if (incomingReqFields != null) {
            for (String field : incomingReqFields) {
                if (allowedFields.contains(field)) {
                    fieldsToBeIncluded.add(field);
                }
            }
            if (fieldsToBeIncluded.size() > 0) {
                defaultReqFields.addAll(fieldsToBeIncluded);
            }
        }

        String total_cost_col = "approval_level.request.total_cost";
        //Checking if user has view total cost permission
        defaultReqFields.remove(total_cost_col);
        // total_cost is added back only for technicians, or when the UserTypesToView setting of
        // ServiceCost is anything other than None.
        if (ServiceDeskUtil.getInstance().isTechnician() || !GlobalConfigUtil.getInstance().getGlobalConfigValue("UserTypesToView", "ServiceCost").equals("None")) {
            defaultReqFields.add(total_cost_col);
        }
        listInfo.setFieldsRequired(defaultReqFields);
    }

    /**
     * Returns the approval in levelJSON.approvals whose id equals apporvalId. If no id matches,
     * the loop ends on the last approval and that one is returned; an empty array returns an empty
     * object.
     */
    public JSONObject getApprovalJSONFormLevelJSON(JSONObject levelJSON, Long apporvalId) {
        JSONObject approvalJSON = new JSONObject();
        JSONArray approvals = levelJSON.optJSONArray("approvals");
        for (int i = 0; i < approvals.length(); i++) {

            approvalJSON = (JSONObject) approvals.get(i);
            Long appr_id = approvalJSON.getLong("id");
            if (appr_id.equals(apporvalId)) {
                break;
            }
        }
        approvals = new JSONArray().put(approvalJSON);
        return approvalJSON;
    }

    public int getMaxAllowedApprovalClarification() throws Exception {
        // Returns the configured clarification-and-reply limit, or 1000 when it is not set. A
        // non-numeric value throws NumberFormatException.
        String count = ApprovalConfigUtil.getInstance().getApprovalConfigValue("Clarification_And_Reply_Count", "Approval_Clarification");
        return count != null ? Integer.parseInt(count) : 1000;
    }

    public int getMaxAllowedClarificationReplies() throws Exception {
        // Returns the configured reply limit, or 100 when it is not set.
        String count = ApprovalConfigUtil.getInstance().getApprovalConfigValue("Clarification_Reply_Count", "Approval_Clarification");
        return count != null ? Integer.parseInt(count) : 100;
    }

    public int getReplyCount(Long clarificationId, APIRequest apiRequest) throws Exception {
        JSONObject clarificationJSON = getClarificationJSON(clarificationId, apiRequest);
        // optInt returns 0 when reply_count is absent.
        return clarificationJSON.optInt("reply_count");
    }

    /**
     * Returns the highest reply id under a clarification, or null when it has no replies. The path
     * ids come from the transient values level_id, approval_id, approval_module_id and
     * approval_module, which must be set on apiRequest. Only the first 100 replies are listed. For
     * example, reply ids 5, 12 and 9 give 12.
     */
    public Long getCurrentReply(Long clarificationId, APIRequest apiRequest) throws Exception {
        Long apporvalLevelId = (Long) apiRequest.getTransientValue("level_id");
        Long apporvalId = (Long) apiRequest.getTransientValue("approval_id");
        Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
        String module = (String) apiRequest.getTransientValue("approval_module");

        String url = new StringBuilder().append(URL_SEPARATOR).append(module).append("s").append(URL_SEPARATOR).append(moduleId)
                .append(URL_SEPARATOR).append("approval_levels").append(URL_SEPARATOR).append(apporvalLevelId)
                .append(URL_SEPARATOR).append("approvals").append(URL_SEPARATOR).append(apporvalId)
                .append(URL_SEPARATOR).append("clarifications").append(URL_SEPARATOR).append(clarificationId)
                .append(URL_SEPARATOR).append("replies").toString();
        NavigationInfo nav = SDPAPIUtil.getNavigationInfo(url);
        JSONObject input = new JSONObject();
        JSONObject listinfo = new JSONObject().put("row_count", 100).put("start_index", 1);

        input.put("list_info", listinfo);

        APIRequest resultRequest = SDPAPIUtil.invokeListAPICall("approval_clarification", input, nav, url, null, null, true, false, null, null, null, true);

        // On success the JSON is read from resultRequest.result; otherwise it is read from the
        // request's own er.
        JSONObject json = SDPAPIUtil.isAPICallSuccessfull(resultRequest) ? resultRequest.result.er.getResultJSON(EntityOperation.GET) : resultRequest.er.getResultJSON(EntityOperation.GET);
        JSONArray replies = json.optJSONArray("replies");
        Long latestReplyId = null;
        for (int i = 0; i < replies.length(); i++) {
            Long replyId = replies.getJSONObject(i).getLong("id");
            latestReplyId = (latestReplyId == null) ? replyId : (replyId > latestReplyId ? replyId : latestReplyId);
        }
        return latestReplyId;
    }

    /**
     * Gets one clarification, called as the request's user, using the same transient path values
     * as getCurrentReply.
     */
    public JSONObject getClarificationJSON(Long clarificationId, APIRequest apiRequest) throws Exception {
        Long apporvalLevelId = (Long) apiRequest.getTransientValue("level_id");
        Long apporvalId = (Long) apiRequest.getTransientValue("approval_id");
        Long moduleId = (Long) apiRequest.getTransientValue("approval_module_id");
        String module = (String) apiRequest.getTransientValue("approval_module");

        String url = new StringBuilder().append(URL_SEPARATOR).append(module).append("s").append(URL_SEPARATOR).append(moduleId)
                .append(URL_SEPARATOR).append("approval_levels").append(URL_SEPARATOR).append(apporvalLevelId)
                .append(URL_SEPARATOR).append("approvals").append(URL_SEPARATOR).append(apporvalId)
                .append(URL_SEPARATOR).append("clarifications").append(URL_SEPARATOR).append(clarificationId).toString();
        APIRequest resultRequest = SDPAPIUtil.invokeGetAPI("approval_clarification", clarificationId, url, apiRequest.userId, true, true, false, null);
        JSONObject clarificationJSON = resultRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("clarification");
        return clarificationJSON;
    }

    /**
     * Counts unresolved clarifications. With both a level and an approval it counts under that
     * approval's path. Otherwise it counts across the entity through /approval_clarifications with
     * an entity filter, and the count is then read under approval_clarifications instead of
     * clarifications.
     */
    public Integer getPendingClarificationCount(String module, Long moduleId, Long approvalLevelId, Long approvalId, APIRequest apiRequest) throws Exception {

        String url = "";
        String output_entity = "clarifications";
        JSONObject input = new JSONObject();
        if (approvalLevelId != null && approvalId != null) {
            url = new StringBuilder().append(URL_SEPARATOR).append(module).append("s").append(URL_SEPARATOR).append(moduleId)
                    .append(URL_SEPARATOR).append("approval_levels").append(URL_SEPARATOR).append(approvalLevelId)
                    .append(URL_SEPARATOR).append("approvals").append(URL_SEPARATOR).append(approvalId).toString();
            url = new StringBuilder().append(url).append(URL_SEPARATOR).append("clarifications").toString();
        } else {
            url = "/approval_clarifications";
            JSONObject moduleJson = new JSONObject().put("id", moduleId);
            input.put("entity", new JSONObject().put(module, moduleJson));
            input.put("for", "entity_clarifications");
            output_entity = "approval_clarifications";
        }
        JSONObject searchCriteria = getSearchCriteria("is_resolved", false, "=");
        NavigationInfo nav = SDPAPIUtil.getNavigationInfo(url);
        input.put("list_info", new JSONObject().put("search_criteria", searchCriteria));

        APIRequest pedingClarifCountRequest = SDPAPIUtil.invokeListAPICall("approval_clarification", input, nav, url, null, null, true, false, "_total_count", null, null, true);

        JSONObject json = pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET);
        logger.log(Level.INFO, "API response for getPendingClarificationCount " + json);
        return pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getInt(output_entity);
    }

    /**
     * Uses the same two URL forms as getPendingClarificationCount but with no is_resolved filter,
     * so all clarifications are counted.
     */
    public Integer getClarificationsRaised(String module, Long moduleId, Long approvalLevelId, Long approvalId, APIRequest apiRequest) throws Exception {
        String url = "";
        String output_entity = "clarifications";
        JSONObject input = new JSONObject();
        if (approvalLevelId != null && approvalId != null) {
            url = new StringBuilder().append(URL_SEPARATOR).append(module).append("s").append(URL_SEPARATOR).append(moduleId)
                    .append(URL_SEPARATOR).append("approval_levels").append(URL_SEPARATOR).append(approvalLevelId)
                    .append(URL_SEPARATOR).append("approvals").append(URL_SEPARATOR).append(approvalId).toString();
            url = new StringBuilder().append(url).append(URL_SEPARATOR).append("clarifications").toString();
        } else {
            url = "/approval_clarifications";
            JSONObject moduleJson = new JSONObject().put("id", moduleId);
            input.put("entity", new JSONObject().put(module, moduleJson));
            input.put("for", "entity_clarifications");
            output_entity = "approval_clarifications";
        }

        NavigationInfo nav = SDPAPIUtil.getNavigationInfo(url);
        APIRequest allClarifCountRequest = SDPAPIUtil.invokeListAPICall("approval_clarification", input, nav, url, null, null, true, false, "_total_count", null, null, true);

        JSONObject json = allClarifCountRequest.result.er.getResultJSON(EntityOperation.GET);
        logger.log(Level.INFO, "API response for getAllClarificationsCount " + json);
        return allClarifCountRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getInt(output_entity);
    }

    /**
     * Counts non-deleted approvals in one level whose status is Pending Clarification.
     * deleteApproverClarifications sets the level back to pending only when this count is 0.
     */
    public Integer getPendingClarificationApprovalCount(String module, Long moduleId, Long approvalLevelId, APIRequest apiRequest) throws Exception {
        String url = URL_SEPARATOR + module + "s" + URL_SEPARATOR + moduleId
                + URL_SEPARATOR + "approval_levels" + URL_SEPARATOR + approvalLevelId
                + URL_SEPARATOR + "approvals";
        NavigationInfo nav = SDPAPIUtil.getNavigationInfo(url);
        JSONObject input = new JSONObject();
        JSONObject searchCriteria = getSearchCriteria("status", pending_clarification, "=");
        JSONArray children_criteria = new JSONArray();
        children_criteria.put(this.getChildCriteria("deleted", false, "=", "AND"));
        searchCriteria.put("children", children_criteria);
        input.put("list_info", new JSONObject().put("search_criteria", searchCriteria));
        APIRequest pedingClarifCountRequest = SDPAPIUtil.invokeListAPICall(this.getApprovalEntityName(module), input, nav, url, null, null, true, false, "_total_count", null, null, false);

        JSONObject json = pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET);
        logger.log(Level.INFO, "API response for getPendingClarificationApprovalCount " + json);
        return pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getInt("approvals");
    }

    /**
     * Counts ApprovalClarification rows in the database for one level of one entity.
     * Clarifications are joined to approvals, and approvals to the module's mapping table. Query
     * errors are logged and give 0.
     */
    public Integer getClarificationsAndRepliesCountForLevel(String module, Long moduleId, Long approvalLevelId, APIRequest apiRequest) throws Exception {
        MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) allInstances.get(module).get("approval_handler");
        String mappingTable = mlaModuleHandler.getModuleMappingTable();
        SelectQueryImpl clarifSQImpl = new SelectQueryImpl(Table.getTable("ApprovalClarification"));
        clarifSQImpl.addSelectColumn(Column.getColumn("ApprovalClarification", "COMMENTID"));
        clarifSQImpl.addSelectColumn(Column.getColumn("ApprovalClarification", "APPROVALID"));
        Join apprJoin = new Join("ApprovalClarification", "ApprovalDetails",
                new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, QueryConstants.LEFT_JOIN);
        clarifSQImpl.addJoin(apprJoin);
        clarifSQImpl.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        Join apprLvlJoin = new Join("ApprovalDetails", mappingTable,
                new String[]{"approval_level_id"}, new String[]{"LevelID"}, QueryConstants.LEFT_JOIN);
        clarifSQImpl.addJoin(apprLvlJoin);
        clarifSQImpl.addSelectColumn(Column.getColumn(mappingTable, "*"));
        Criteria crit = new Criteria(Column.getColumn(mappingTable, "EntityID"), moduleId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn(mappingTable, "LevelID"), approvalLevelId, QueryConstants.EQUAL));
        clarifSQImpl.setCriteria(crit);
        int count = 0;
        try {
            DataObject dob = DataAccessUtil.getInstance().get(clarifSQImpl);
            if (!dob.isEmpty() && dob.containsTable("ApprovalClarification")) {
                count = dob.size("ApprovalClarification");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception whie getting clarifications and replies count for a level " + e);
        }
        return count;
    }

    /**
     * Returns the total count of clarifications for an entity through /approval_clarifications,
     * narrowed to one level when approvalLevelId is given.
     */
    public Integer getClarificationCountForLevel(String module, Long moduleId, Long approvalLevelId, APIRequest apiRequest) throws Exception {
        String url = "/approval_clarifications";
        JSONObject input = new JSONObject();
        JSONObject listinfo = new JSONObject().put("row_count", 100).put("start_index", 1);
        input.put("list_info", listinfo);
        JSONObject moduleJson = new JSONObject().put("id", moduleId);
        input.put("entity", new JSONObject().put(module, moduleJson));
        input.put("for", "entity_clarifications");
        if (approvalLevelId != null) {
            input.put("approval_level", new JSONObject().put("id", approvalLevelId));
        }
        APIRequest pedingClarifCountRequest = SDPAPIUtil.invokeListAPICall("approval_clarification", input, null, url, null, null, true, false, "_total_count", null, null, false);

        JSONObject json = pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET);
        logger.log(Level.INFO, "API response for getClarificationCountForLevel " + json);
        return pedingClarifCountRequest.result.er.getResultJSON(EntityOperation.GET).getJSONObject("_total_count").getInt("approval_clarifications");
    }

    /**
     * Lists up to 100 clarifications for an entity, optionally for one level, and returns the
     * approval_clarifications array.
     */
    public JSONArray getClarificationsForLevelIds(String module, Long moduleId, Long approvalLevelId, APIRequest apiRequest) throws Exception {
        String url = "/approval_clarifications";
        JSONObject list_info = new JSONObject();
        list_info.put("row_count", 100);
        list_info.put("start_index", 1);
        JSONObject input = new JSONObject();
        input.put("list_info", list_info);
        JSONObject moduleJson = new JSONObject().put("id", moduleId);
        input.put("entity", new JSONObject().put(module, moduleJson));
        input.put("for", "entity_clarifications");
        if (approvalLevelId != null) {
            input.put("approval_level", new JSONObject().put("id", approvalLevelId));
        }
        APIRequest levelRequest = SDPAPIUtil.invokeListAPICall("approval_clarification", input, null, url, null, null, true, false, null, null, null, true);
        JSONObject json = levelRequest.result.er.getResultJSON(EntityOperation.GET);
        logger.log(Level.INFO, "API response for getApprovalLevelCount {0}", json);
        return json.getJSONArray("approval_clarifications");
    }

    /**
     * Returns, from the database, the COMMENTID of every clarification whose approval belongs to
     * one of the given level ids; the list is empty when there are none.
     */
    public ArrayList getClarificationsForLevelIds(ArrayList approvalLevelIds) throws Exception {
        ArrayList<Long> clarifications = new ArrayList<Long>();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ApprovalClarification"));
        sq.addJoin(new Join("ApprovalClarification", "ApprovalDetails",
                new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, QueryConstants.LEFT_JOIN));
        sq.addSelectColumn(new Column("ApprovalClarification", "*"));
        sq.addSelectColumn(new Column("ApprovalDetails", "APPROVALID"));
        sq.setCriteria(new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), approvalLevelIds.toArray(), QueryConstants.IN));
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        if (!dObj.isEmpty() && dObj.containsTable("ApprovalClarification")) {
            Iterator<Row> clarificationItr = dObj.getRows("ApprovalClarification");
            while (clarificationItr.hasNext()) {
                Row clarificationRow = clarificationItr.next();
                clarifications.add((Long) clarificationRow.get("COMMENTID"));
            }
        }
        return clarifications;
    }

    /**
     * Deletes those clarifications by COMMENTID, skipping the delete when the list is empty.
     */
    public void deleteApprovalClarifications(ArrayList approvalLevelId) throws Exception {
        ArrayList<Long> clarifications = getClarificationsForLevelIds(approvalLevelId);
        if (clarifications.size() > 0) {
            DataAccessUtil.getInstance().delete(new Criteria(new Column("ApprovalClarification", "COMMENTID"), clarifications.toArray(), QueryConstants.IN));
        }
    }

    /**
     * True when the module's entity has a notifications field. Any exception from the lookup gives
     * false.
     */
    public boolean canSendNotificationUsingAPI(String module) {
        try {
            Field field = Entity.getByName(module).getFieldByName("notifications");
            return field != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Queues the notification as a one-time APPROVAL_NOTIFICATION_JOB when the job scheduler is
     * running, and sends it at once otherwise. The job input carries the entity name, sender and
     * entity id; the object store carries the notification, module, module id and helpdesk id.
     * Errors are logged, not thrown.
     */
    public void sendApprovalNotification(JSONObject notificationJSON, String entityName, Long entityId, String module, Long moduleId, Long helpdeskId, String notifyFrom) {
        try {
            if (JobScheduler.isJobSchedulerRunning()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ENTITY_NAME", entityName);
                jsonObject.put("NOTIFY_FROM", notifyFrom);
                jsonObject.put("ENTITY_ID", entityId);
                JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
                jobInputObjectStore.addObject("data", notificationJSON);
                jobInputObjectStore.addObject("module", module);
                jobInputObjectStore.addObject("moduleId", moduleId);
                jobInputObjectStore.addObject("helpdeskId", helpdeskId);
                JobInput jobInput = new JobInput(jsonObject);
                JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.APPROVAL_NOTIFICATION_JOB);
            } else {
                sendApprovalNotificationImmediately(notificationJSON, module, moduleId, helpdeskId);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while sending approval notifications {0}", e);
        }
    }

    /**
     * Sends one notification in the given helpdesk, changing the input JSON in place. The thread's
     * helpdesk id is saved first, switched when helpdeskId is set, and restored in finally, so the
     * caller's helpdesk context returns even after an error. Modules with a notifications field go
     * through the add API; others are URL-encoded and stored through NotificationFactory.
     */
    public void sendApprovalNotificationImmediately(JSONObject notificationObj, String module, Long moduleId, Long helpdeskId) {
        Long current_helpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            JSONObject notificationJSON = notificationObj.getJSONObject("notification");
            // Subject falls back to title when subject is absent.
            String subject = notificationJSON.has("subject") ? notificationJSON.optString("subject") : notificationJSON.optString("title");
            if (notificationJSON.has("attachments")) {// Attachments are not sent with these notifications
                notificationJSON.remove("attachments");
                notificationJSON.remove("has_attachments");
            }
            if (helpdeskId != null) {
                MDHThreadLocal.setHelpdeskId(helpdeskId);
            }
            if (canSendNotificationUsingAPI(module)) {
                notificationJSON.put("subject", subject);
                notificationJSON.remove("title");
                // Only the first to address is kept, wrapped as an object with email_id.
                JSONArray toAddress = notificationJSON.optJSONArray("to");

                JSONObject to_mail = new JSONObject().put("email_id", toAddress.optString(0));
                notificationJSON.put("to", new JSONArray().put(to_mail));
                notificationJSON.put("content_type", "text/html");
                notificationJSON.put("is_public", true);
                Field field = Entity.getByName(module).getFieldByName("notifications");
                String url1 = new StringBuilder().append(Entity.getByName(module).getPath()).append(URL_SEPARATOR).append(moduleId).append(URL_SEPARATOR).append("notifications").toString();
                // Posted under the module record's notifications path as the system user.
                APIRequest notifAppiReq = SDPAPIUtil.invokeAddAPI(field.getRefEntityName(), url1, notificationJSON, ServiceDeskUtil.getInstance().getSystemUser(), true, false, false, false, null, false, false);
                if (SDPAPIUtil.isAPICallSuccessfull(notifAppiReq)) {
                    notifAppiReq.result.getResultJSON(EntityOperation.ADD).getJSONObject("notification");
                }
            } else {
                String desc = notificationJSON.optString("description");
                String dbDescription = notificationJSON.optString("db_description");
                // db_description falls back to description when it is missing or empty.
                if ((dbDescription == null) || ("".equals(dbDescription))) {
                    dbDescription = desc;
                }
                // On this path, description, db_description and title are URL-encoded as UTF-8
                // before they are persisted.
                notificationJSON.put("description", URLEncoder.encode(desc, "UTF-8"));
                notificationJSON.put("db_description", URLEncoder.encode(dbDescription, "UTF-8"));
                notificationJSON.put("title", URLEncoder.encode(subject, "UTF-8"));
                NotificationFactory.getInstance().persistNotificationJSON(notificationObj, module, moduleId).get("messageId").toString();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while sending approval notification mails {0}", e);
        } finally {
            MDHThreadLocal.setHelpdeskId(current_helpdeskId);
        }
    }

    /**
     * Replaces clarification variables in every value of notificationJSON and returns the same
     * object. Each value is read with getString, so every value must be a string. Both the
     * variable and its replacement are quoted, so $ and backslashes are taken literally. Name
     * variables come from the user with the clarification's to_user_id.
     */
    public JSONObject replaceClarificationVariables(JSONObject notificationJSON, EntityBeanObject clarificationBean) throws Exception {
        Long to_user_id = clarificationBean.optLong("to_user_id");
        DataObject userDO = getUserDO(to_user_id);

        String[] variables = new String[]{"$CommentDate", "$Comments", "$ClarificationStatus", "$Commenter", "$FullName", "$FirstName", "$MiddleName", "$LastName", "$ClarificationLink"};

        Iterator it = notificationJSON.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            String content = notificationJSON.getString(key);
            for (int i = 0; i < variables.length; i++) {
                String variable = variables[i];
                if (content.contains(variables[i])) {
                    String str = getReplacedString(variable, clarificationBean, userDO);
                    content = content.replaceAll(Pattern.quote(variable), java.util.regex.Matcher.quoteReplacement(str));
                }
            }
            notificationJSON.put(key, content);
        }
        return notificationJSON;
    }

    /**
     * Produces the text for one variable; unknown variables and null values give an empty string.
     * Comment text and commenter name are HTML-encoded, and $FullName reads AaaUser.FIRST_NAME.
     */
    private String getReplacedString(String variable, EntityBeanObject clarificationBean, DataObject userDO) throws Exception {
        Object replacedString = "";
        switch (variable) {
            case "$CommentDate":
                replacedString = clarificationBean.optJSONObject("created_time").optString("display_value");
                break;
            case "$Comments":
                replacedString = IAMEncoder.encodeHTML(clarificationBean.optString("content"));
                break;
            case "$ClarificationStatus":
                replacedString = clarificationBean.optBoolean("is_resolved") ? "Resolved" : "Pending";
                break;
            case "$Commenter":
                replacedString = IAMEncoder.encodeHTML(clarificationBean.optJSONObject("created_by").optString("name"));
                break;
            case "$FullName":
                replacedString = userDO.getFirstValue("AaaUser", "FIRST_NAME");
                break;
            case "$FirstName":
                replacedString = userDO.getFirstValue("SDUser", "FIRSTNAME");
                break;
            case "$MiddleName":
                replacedString = userDO.getFirstValue("SDUser", "MIDDLENAME");
                break;
            case "$LastName":
                replacedString = userDO.getFirstValue("SDUser", "LASTNAME");
                break;
            case "$ClarificationLink":
                // The link is the scheme and web URL followed by a HomePage path carrying the
                // portal id of the parent request, so this variable needs a request parent object
                // on the bean.
                replacedString = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + "";
                JSONObject parentObj = (JSONObject) clarificationBean.getParentObject("request");
                Long requestID = parentObj.getLong("id");
                Long clarificationPortalID = MultiLevelApprovalUtil.getInstance().getPortalId("request", requestID);
                replacedString = replacedString + "/HomePage.do?view_type=my_view&nmi_preview=true&PORTALID=" + clarificationPortalID;
                break;
            default:
                replacedString = "";
        }
        return replacedString != null ? replacedString.toString() : "";
    }

    /**
     * Loads one user's AaaUser row with the SDUser name columns, joined on user id; the left join
     * keeps users who have no SDUser row.
     */
    public DataObject getUserDO(Long user_id) throws Exception {
        SelectQueryImpl userSQImpl = new SelectQueryImpl(Table.getTable("AaaUser"));
        userSQImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        userSQImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        userSQImpl.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        userSQImpl.addSelectColumn(Column.getColumn("SDUser", "FIRSTNAME"));
        userSQImpl.addSelectColumn(Column.getColumn("SDUser", "MIDDLENAME"));
        userSQImpl.addSelectColumn(Column.getColumn("SDUser", "LASTNAME"));
        Join sduserJoin = new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, QueryConstants.LEFT_JOIN);
        userSQImpl.addJoin(sduserJoin);
        Criteria idCriteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), user_id, QueryConstants.EQUAL);
        userSQImpl.setCriteria(idCriteria);
        return DataAccessUtil.getInstance().get(userSQImpl);
    }

    /**
     * Removes clarifications raised to the given approvers and moves the affected request
     * approvals back to pending. A clarification qualifies only when its approval is not deleted
     * and both the approval and its level are in Pending Clarification. After the delete, each
     * recorded approval is set to pending, and its level too once no approval in it still waits on
     * a clarification. Errors are logged.
     */
    public void deleteApproverClarifications(String[] approverIds, APIRequest apiRequest) {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ApprovalClarification"));
        sq.addSelectColumn(Column.getColumn("ApprovalClarification", "COMMENTID"));
        sq.addSelectColumn(Column.getColumn("ApprovalClarification", "APPROVALID"));
        sq.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        sq.addSelectColumn(Column.getColumn("ApprovalDetails", "STATUSID"));
        sq.addSelectColumn(Column.getColumn("ApprovalDetails", "ISDELETED"));
        sq.addSelectColumn(Column.getColumn("ApprovalDetails", "approval_level_id"));
        Join approvaljoin = new Join("ApprovalClarification", "ApprovalDetails", new String[]{"APPROVALID"}, new String[]{"APPROVALID"}, QueryConstants.LEFT_JOIN);
        sq.addJoin(approvaljoin);
        Join leveljoin = new Join("ApprovalDetails", "ApprovalLevel", new String[]{"approval_level_id"}, new String[]{"id"}, QueryConstants.LEFT_JOIN);
        sq.addJoin(leveljoin);
        sq.addSelectColumn(Column.getColumn("ApprovalLevel", "id"));
        sq.addSelectColumn(Column.getColumn("ApprovalLevel", "status_id"));
        // Only request module approvals are handled here.
        String module = "request";
        MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) allInstances.get(module).get("approval_handler");
        String mappingTable = mlaModuleHandler.getModuleMappingTable(), mappingColumn = "LevelID";
        Join modulejoin = new Join("ApprovalLevel", mappingTable, new String[]{"id"}, new String[]{mappingColumn}, QueryConstants.LEFT_JOIN);
        sq.addJoin(modulejoin);
        sq.addSelectColumn(Column.getColumn(mappingTable, "*"));

        Criteria apprCriteria = new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), approverIds, QueryConstants.IN);
        sq.setCriteria(apprCriteria);

        HashMap<Long, Long> clarificationApprlsToLevlMap = new HashMap<Long, Long>();
        HashMap<Long, Long> clarificationApprlsToModuleMap = new HashMap<Long, Long>();
        ArrayList<Long> clarificationTobeDeleted = new ArrayList<Long>();

        try {
            DataObject clarifDO = ResourcesUtil.getInstance().get(sq);
            if (!clarifDO.isEmpty() && clarifDO.containsTable("ApprovalClarification")) {
                Iterator<Row> it = clarifDO.getRows("ApprovalClarification");
                while (it.hasNext()) {
                    Row clarifRow = it.next();
                    Long clarificationId = clarifRow.getLong("COMMENTID");
                    Row apprRow = clarifDO.getRow("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), clarifRow.getLong("APPROVALID"), QueryConstants.EQUAL));
                    Long approvalId = apprRow.getLong("APPROVALID");
                    if (apprRow.getLong("STATUSID").equals(pending_clarification)) {
                        Row levelRow = clarifDO.getRow("ApprovalLevel", new Criteria(Column.getColumn("ApprovalLevel", "id"), apprRow.getLong("approval_level_id"), QueryConstants.EQUAL));
                        // For example, approval 11 with clarifications 101 and 102, both on a
                        // level in Pending Clarification: 101 records the level and entity, 102 is
                        // only added to the delete list, and approval 11 gets one status change.
                        if (levelRow.getLong("status_id").equals(pending_clarification) && !apprRow.getBoolean("ISDELETED")) {
                            if (clarificationApprlsToLevlMap.containsKey(approvalId)) {
                                clarificationTobeDeleted.add(clarificationId);
                                continue;
                            }
                            // The mapping row gives the entity id. Without it, the clarification
                            // is not deleted and the approval is not recorded.
                            Row moduleRow = clarifDO.getRow(mappingTable, new Criteria(Column.getColumn(mappingTable, mappingColumn), levelRow.getLong("id"), QueryConstants.EQUAL));
                            if (moduleRow != null) {
                                clarificationApprlsToModuleMap.put(approvalId, moduleRow.getLong("EntityID"));
                                clarificationTobeDeleted.add(clarificationId);
                                clarificationApprlsToLevlMap.put(approvalId, apprRow.getLong("approval_level_id"));
                            }
                        }
                    }
                }
                if (clarificationTobeDeleted.size() > 0) {
                    // Rows are deleted in the fetched DataObject and written back with one update.
                    clarifDO.deleteRows("ApprovalClarification", new Criteria(Column.getColumn("ApprovalClarification", "COMMENTID"), clarificationTobeDeleted.toArray(), QueryConstants.IN));
                    clarifDO = DataAccessUtil.getInstance().update(clarifDO);
                }
                if (clarificationApprlsToLevlMap.size() > 0) {
                    HashMap<String, String> transObj = new HashMap<String, String>();
                    // from_delete_user is passed as transient data to the update calls below.
                    transObj.put("from_delete_user", "true");
                    for (Iterator<Long> it1 = clarificationApprlsToLevlMap.keySet().iterator(); it1.hasNext();) {
                        Long approvalId = it1.next();
                        Long approvalLevelId = clarificationApprlsToLevlMap.get(approvalId);
                        Long moduleId = clarificationApprlsToModuleMap.get(approvalId);
                        changeApprovalStatusToPending(module, moduleId, approvalLevelId, approvalId, ServiceDeskUtil.getInstance().getSystemUser(), transObj);
                        // The level goes back to pending only when no approval in it is still in
                        // Pending Clarification.
                        int pending_clarif_appr_count = MultiLevelApprovalUtil.getInstance().getPendingClarificationApprovalCount(module, moduleId, approvalLevelId, null);
                        if (pending_clarif_appr_count == 0) {
                            changeLevelStatusToPending(module, moduleId, approvalLevelId, ServiceDeskUtil.getInstance().getSystemUser(), transObj);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while deleting approver clarifications{0}", e);
            e.printStackTrace();
        }
    }

    /**
     * Sets one approval to Pending through the update API as userId, or as the system user when
     * userId is null, with the action time set to now. It then inserts an ApprovalHistory row for
     * the change.
     */
    public void changeApprovalStatusToPending(String module, Long moduleId, Long approvalLevelId, Long approvalId, Long userId, HashMap<String, String> transObj) throws Exception {
        Long time = System.currentTimeMillis();
        userId = userId == null ? ServiceDeskUtil.getInstance().getSystemUser() : userId;
        DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
        Long statusId = this.pending;
        JSONObject approvalUpdateJSON = new JSONObject();
        JSONObject userJson = new JSONObject();
        userJson.put("id", userId);
        approvalUpdateJSON.put("action_by", userJson);
        approvalUpdateJSON.put("action_taken_on", time);
        approvalUpdateJSON.put("status", new JSONObject().put("id", statusId));
        String approvalUrl = new StringBuilder().append(URL_SEPARATOR).append(module).append("s").append(URL_SEPARATOR).append(moduleId).append(URL_SEPARATOR).append("approval_levels").append(URL_SEPARATOR).append(approvalLevelId).append(URL_SEPARATOR).append("approvals").append(URL_SEPARATOR).append(approvalId).toString();
        SDPAPIUtil.getNavigationInfo(approvalUrl);
        SDPAPIUtil.invokeUpdateAPI(getApprovalEntityName(module), approvalId, approvalUrl, approvalUpdateJSON, userId, true, true, false, false, transObj, false, false);
        Row historyRow = getApprovalHistoryRow(approvalLevelId, approvalId, userId, statusId, null);
        dObj.addRow(historyRow);
        DataAccessUtil.getInstance().update(dObj);
    }

    /**
     * Builds an unsaved ApprovalHistory row stamped with the current time; COMMENTS is set only
     * when comments is non-null.
     */
    public Row getApprovalHistoryRow(Long approvalLevelId, Long approvalId, Long userId, Long statusId, String comments) {
        Row historyRow = new Row("ApprovalHistory");
        historyRow.set("ACTION_DATE", System.currentTimeMillis());
        historyRow.set("APPROVALID", approvalId);
        historyRow.set("APPROVAL_LEVEL_ID", approvalLevelId);
        historyRow.set("APPROVEDBY", userId);
        if (comments != null) {
            historyRow.set("COMMENTS", comments);
        }
        historyRow.set("STATUSID", statusId);
        return historyRow;
    }

    /**
     * Counts the approvals awaiting clarification in the entity's current level, which is found
     * without a stage filter.
     */
    public int getCurrentLevelPendingClarificationCount(String module, Long moduleId) throws Exception {
        String levelEntityName = Entity.getByName(module).getFieldByName("approval_levels").getRefEntity().getName();
        Long currentLevel = MultiLevelApprovalUtil.getInstance().getCurrentLevelIdAPI(moduleId, module, null, levelEntityName);
        return MultiLevelApprovalUtil.getInstance().getPendingClarificationApprovalCount(module, moduleId, currentLevel, null);
    }

    /**
     * Sets a level's status to Pending through the update API and adds an ApprovalHistory row with
     * no approval id. When called within an API request and the update succeeds, the new level
     * JSON is stored on that request as updatedLevelJSON and approval_level. Errors are logged,
     * not thrown.
     */
    public void changeLevelStatusToPending(String module, Long moduleId, Long approvalLevelId, Long userId, HashMap<String, String> transObj) {
        try {
            Long time = System.currentTimeMillis();
            userId = userId == null ? ServiceDeskUtil.getInstance().getSystemUser() : userId;
            String url = new StringBuilder().append(URL_SEPARATOR).append(module).append("s").append(URL_SEPARATOR).append(moduleId).append(URL_SEPARATOR).append("approval_levels").append(URL_SEPARATOR).append(approvalLevelId).toString();
            SDPAPIUtil.getNavigationInfo(url);
            JSONObject approvalLevelUpdateJson = new JSONObject();
            JSONObject userJson = new JSONObject();
            userJson.put("id", userId);
            approvalLevelUpdateJson.put("status", new JSONObject().put("id", this.pending));
            APIRequest updateRequest = SDPAPIUtil.invokeUpdateAPI("approval_level", approvalLevelId, url, approvalLevelUpdateJson, userId, true, true, false, false, transObj, false, false);
            APIRequest apiRequest = APIContext.getAPIRequest();
            if (apiRequest != null && SDPAPIUtil.isAPICallSuccessfull(updateRequest)) {
                JSONObject newApprovalJSON = updateRequest.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("approval_level");
                apiRequest.setTransientValue("updatedLevelJSON", newApprovalJSON);
                apiRequest.setTransientValue("approval_level", newApprovalJSON);
            }
            Row historyRow = new Row("ApprovalHistory");
            historyRow.set("ACTION_DATE", System.currentTimeMillis());
            historyRow.set("APPROVAL_LEVEL_ID", approvalLevelId);
            historyRow.set("APPROVEDBY", userId);
            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            historyRow.set("STATUSID", this.pending);
            dObj.addRow(historyRow);
            DataAccessUtil.getInstance().update(dObj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while changing level statis to pending {0}", e);
        }
    }

    /**
     * Lists up to 100 approvals pending for userId through the my_pending_approvals filter, called
     * as that user. Returns null if the response has no approvals array.
     */
    public JSONArray getPendingApprovalsForUser(Long userId) throws Exception {
        String url = "/approvals";
        NavigationInfo nav = SDPAPIUtil.getNavigationInfo(url);
        JSONObject filter = new JSONObject().put("name", "my_pending_approvals");
        JSONObject list = new JSONObject().put("filter_by", filter).put("row_count", "100");
        JSONObject input = new JSONObject().put("list_info", list);

        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("all_modules_approval", input, nav, url, null, userId, true, false, null, null, null, true);

        JSONObject json = SDPAPIUtil.isAPICallSuccessfull(apiRequest) ? apiRequest.result.er.getResultJSON(EntityOperation.GET) : apiRequest.er.getResultJSON(EntityOperation.GET);
        logger.log(Level.FINE, "API response for getPendingApprovalsForUser " + json);
        return json.optJSONArray("approvals");
    }

    /**
     * Returns the user's pending approval count from the cached per-user map. On a miss it asks
     * the API for the total and stores it in the cache.
     */
    public int getPendingApprovalsCountForUser(Long userId) throws Exception {
        HashMap<Long, Integer> usersApprovalsMap = (HashMap) CacheUtil.getFromCache("USER_PENDING_APPROVALS_COUNT");
        if (usersApprovalsMap != null && usersApprovalsMap.containsKey(userId)) {
            return usersApprovalsMap.get(userId);
        }
        String url = "/approvals";
        NavigationInfo nav = SDPAPIUtil.getNavigationInfo(url);
        JSONObject filter = new JSONObject().put("name", "my_pending_approvals");
        JSONObject list = new JSONObject().put("filter_by", filter);
        JSONObject input = new JSONObject().put("list_info", list);

        APIRequest apiRequest = SDPAPIUtil.invokeListAPICall("all_modules_approval", input, nav, url, null, userId, true, false, "_total_count", null, null, true);

        JSONObject json = SDPAPIUtil.isAPICallSuccessfull(apiRequest) ? apiRequest.result.er.getResultJSON(EntityOperation.GET) : apiRequest.er.getResultJSON(EntityOperation.GET);
        logger.log(Level.FINE, "API response for getPendingApprovalsCountForUser " + json);
        Integer appCount = json.getJSONObject("_total_count").getInt("approvals");
        MultiLevelApprovalUtil.getInstance().updatePendingApprovalsCountInCache(userId, appCount);
        return appCount;
    }

    /**
     * Removes one user's count and stores the map back; nothing happens when no map is cached.
     */
    public void dropPendingApprovalsCountCacheForUser(Long userId) throws Exception {
        HashMap<Long, Integer> usersApprovalsMap = (HashMap) CacheUtil.getFromCache("USER_PENDING_APPROVALS_COUNT");
        if (usersApprovalsMap != null) {
            usersApprovalsMap.remove(userId);
            ArrayList<String> tableNames = new ArrayList(Arrays.asList("ApprovalDetails", "ApprovalLevel"));
            CacheUtil.addToCache("USER_PENDING_APPROVALS_COUNT", usersApprovalsMap, tableNames);
        }
    }

    /**
     * Stores one user's count, creating the map when none is cached. The map is registered against
     * ApprovalDetails and ApprovalLevel.
     */
    public void updatePendingApprovalsCountInCache(Long userId, Integer count) throws Exception {
        HashMap<Long, Integer> usersApprovalsMap = (HashMap) CacheUtil.getFromCache("USER_PENDING_APPROVALS_COUNT");
        if (usersApprovalsMap == null) {
            usersApprovalsMap = new HashMap();
        }
        usersApprovalsMap.put(userId, count);
        ArrayList<String> tableNames = new ArrayList(Arrays.asList("ApprovalDetails", "ApprovalLevel"));
        CacheUtil.addToCache("USER_PENDING_APPROVALS_COUNT", usersApprovalsMap, tableNames);

    }

    /**
     * Copies a criteria tree so that leaves on columns of table point at modified_table instead,
     * keeping column name, alias, value, comparator and case sensitivity. Leaves on other tables
     * are reused as they are. For example, A.STATUSID = 2 with table A and modified_table B
     * becomes B.STATUSID = 2.
     */
    public Criteria getModifiedCriteria(Criteria main_crit, String table, String modified_table) {
        Criteria modified_crit = main_crit;
        Criteria left_crit = main_crit.getLeftCriteria();
        Criteria right_crit = main_crit.getRightCriteria();
        if ((left_crit == null) && (right_crit == null)) {
            Column column = main_crit.getColumn();
            String table_alias = column.getTableAlias();
            if (table.equals(table_alias)) {
                Column modified_column = Column.getColumn(modified_table, column.getColumnName(), column.getColumnAlias());
                modified_crit = new Criteria(modified_column, main_crit.getValue(), main_crit.getComparator(), main_crit.isCaseSensitive());
            }
        } else {
            String operator = main_crit.getOperator();
            left_crit = getModifiedCriteria(left_crit, table, modified_table);
            right_crit = getModifiedCriteria(right_crit, table, modified_table);
            // The node's stored operator decides whether the rebuilt halves are joined with and or
            // with or.
            modified_crit = (operator.indexOf("AND") > 0) ? left_crit.and(right_crit) : left_crit.or(right_crit);
        }
        return modified_crit;
    }

    /**
     * Returns all org roles sorted by ORGROLENAME ascending, cached under ORG_ROLES against the
     * OrgRoles table. Errors are printed, and the result may then be null.
     */
    public DataObject getOrgRoles() throws Exception {
        DataObject orgRolesDO = null;
        ArrayList<String> tableName = new ArrayList<String>();
        tableName.add("OrgRoles");
        try {
            orgRolesDO = (DataObject) CacheUtil.getFromCache("ORG_ROLES", tableName, Boolean.FALSE);
            if (orgRolesDO == null) {
                SelectQuery sql = new SelectQueryImpl(Table.getTable("OrgRoles"));
                sql.addSelectColumn(Column.getColumn("OrgRoles", "*"));
                sql.addSortColumn(new SortColumn(Column.getColumn("OrgRoles", "ORGROLENAME"), Boolean.TRUE));
                orgRolesDO = DataAccessUtil.getInstance().get(sql);
                CacheUtil.addToCache("ORG_ROLES", orgRolesDO, tableName);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return orgRolesDO;
    }

    /**
     * Loads one non-deleted level with its non-deleted approvals.
     */
    private DataObject getApprovalsInLevel(Long levelId) throws Exception {
        SelectQuery select = this.getApprovalLevelsWithApprovalsSQL(new Long[]{levelId}, true, true);
        return DataAccessUtil.getInstance().get(select);
    }

    /**
     * Maps each module record id to its helpdesk id read from the base table; ids that have no row
     * are absent from the map.
     */
    public HashMap<Long, Long> getModuleHelpdeskMap(ArrayList moduleIds, String module) throws Exception {
        HashMap<Long, Long> moduleHelpdeskMap = new HashMap<Long, Long>();
        MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) allInstances.get(module).get("approval_handler");
        String baseTableName = mlaModuleHandler.getBaseTableName(), primaryColumnName = mlaModuleHandler.getBaseColumnName();

        SelectQuery sql = new SelectQueryImpl(Table.getTable(baseTableName));
        sql.addSelectColumn(Column.getColumn(baseTableName, primaryColumnName));
        sql.addSelectColumn(Column.getColumn(baseTableName, "HELPDESKID"));
        sql.setCriteria(new Criteria(Column.getColumn(baseTableName, primaryColumnName), moduleIds.toArray(), QueryConstants.IN));
        DataObject dObj = DataAccess.get(sql);
        Iterator itr = dObj.getRows(baseTableName);
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            moduleHelpdeskMap.put(row.getLong(primaryColumnName), row.getLong("HELPDESKID"));
        }
        return moduleHelpdeskMap;
    }

    /**
     * Returns one approver id per approval row of the level, preferring OBO_APPROVERID when it is
     * set over APPROVERID. Returns null when the result holds no ApprovalDetails table.
     */
    public Long[] getExistingApproversInLevel(Long approvalLevelId) throws Exception {
        Long[] approverIds = null;
        DataObject approvalsDO = getApprovalsInLevel(approvalLevelId);
        if (approvalsDO.containsTable("ApprovalDetails")) {
            approverIds = new Long[approvalsDO.size("ApprovalDetails")];
            int index = 0;
            Iterator iter = approvalsDO.getRows("ApprovalDetails");
            while (iter.hasNext()) {
                Row approvalsRow = (Row) iter.next();
                if (approvalsRow.getLong("OBO_APPROVERID") != null) {
                    approverIds[index] = approvalsRow.getLong("OBO_APPROVERID");
                } else {
                    approverIds[index] = approvalsRow.getLong("APPROVERID");
                }
                index++;
            }
        }
        return approverIds;
    }
    
    /**
     * Reads the SHOW_PENDING_APPROVALS setting of ALL_STATUS. A missing value or any lookup error
     * gives false.
     */
    public boolean showAllPendingApproval() {
        try {
            boolean showAllPendingApproval = false;
            String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("ALL_STATUS", "SHOW_PENDING_APPROVALS");
            showAllPendingApproval = value != null ? Boolean.parseBoolean(value) : false;
            return showAllPendingApproval;
        } catch (Exception xion) {
            logger.log(Level.SEVERE, "Exception while getting showAllPendingApproval ", xion);
        }
        return false;
    }

}
