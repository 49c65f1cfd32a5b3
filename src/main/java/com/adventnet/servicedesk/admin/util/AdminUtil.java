/*
 * Manages task-engine schedules, backup-file cleanup and the list of admin setting pages for the
 * current user. The scheduling methods find a template in TaskEngine_Task, read its Task_Input
 * rows and change each row's ADMIN_STATUS through the task engine. resumeTask may first rewrite
 * the Periodic row of a schedule found through a template-to-schedule name map, and it creates the
 * schedule and task input when none exist yet. The ZR templates are kept per helpdesk, keyed by
 * MDHThreadLocal.getHelpdesk(). Backup cleanup turns a retention period in days into a cutoff
 * time, deletes older backups' files and rows and records admin audit history, while getModules
 * turns roles, deployment kind and enabled modules into an ordered list of setting keys.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModelImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.query.util.AdminSelectQueryUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Instance methods are reached through getInstance, while setListViewRange and setViewOptionsList
 * are static and work on a request directly. Apart from the cached instance and the logger, the
 * class holds no state, so every call reads the database again and sees changes made by other
 * callers.
 */
public class AdminUtil {

    /**
     * Cached result of getInstance; it is written only inside the synchronized method and then
     * reused for every later caller.
     */
    private static AdminUtil util;
    private static Logger logger = Logger.getLogger(AdminUtil.class.getName());

    /**
     * The pool names below are the same strings passed as the last argument of scheduleTask
     * further down, for example Asset for workstation scheduling and CommonActivities for the ZR
     * and OPToOD tasks.
     */
    public static final String ASSET_POOL = "Asset";
    public static final String ASSET_SCAN_POOL = "AssetScan";
    public static final String ASSET_NOTIFICATION_POOL = "AssetNotification";
    public static final String COMMONACTIVITIES_POOL = "CommonActivities";
    public static final String HELPDESK_POOL = "Helpdesk";
    public static final String SERVICEDESK_COMMON_POOL = "ServiceDeskCommon";
    public static final String REPORTS = "Reports";
    public static final String INTEGRATION_ACTIVITIES_POOL = "IntegrationActivities";
    public static final String MAILFETCHING_POOL = "MailFetching";
    public static final String PASSWORD_RESET_NOTIFICATION_POOL = "PasswordResetNotification";

    /**
     * Lazily creates the shared instance under the class lock, so concurrent first callers all get
     * the same object. A class supplied for the ADMIN_UTIL key takes precedence, and a plain
     * AdminUtil is used when none is supplied.
     */
    public static synchronized AdminUtil getInstance() throws Exception {
        if (util == null) {
            // Called only for its side effect, so that ServiceDeskUtil is set up before its
            // getUtilClassInstance lookup runs.
            ServiceDeskUtil.getInstance();
            // The returned object is cast to AdminUtil, so anything supplied under ADMIN_UTIL must
            // be AdminUtil or a subclass, or the cast throws ClassCastException.
            util = (AdminUtil) com.adventnet.servicedesk.utils.ServiceDeskUtil.getUtilClassInstance("ADMIN_UTIL", null);
            if (util == null) {
                util = new AdminUtil();
            }
        }
        return util;
    }

    /**
     * Applies the paging window for a list view. Explicit FROM_INDEX and TO_INDEX request
     * attributes win; otherwise the model's current range is applied again.
     */
    public static void setListViewRange(HttpServletRequest request, CVTableModelImpl model) {
        String startIndex = (String) request.getAttribute("FROM_INDEX");
        String endIndex = (String) request.getAttribute("TO_INDEX");
        // Only FROM_INDEX is tested, so when it is set TO_INDEX must also be set and numeric,
        // otherwise new Long throws NumberFormatException.
        if (startIndex != null) {
            model.showRange(new Long(startIndex), new Long(endIndex));
        }
        else {
            model.showRange(model.getStartIndex(), model.getEndIndex());
        }
    }

    /**
     * Puts the page-size choices 10 and 25, in that order, into the request under optionsList.
     */
    public static void setViewOptionsList(HttpServletRequest request) {
        ArrayList list = new ArrayList();
        list.add(new Integer(10));
        list.add(new Integer(25));
        request.setAttribute("optionsList", list);
    }

    /**
     * Returns true only when the template's first Task_Input row has ADMIN_STATUS equal to
     * Scheduler.ENABLED. A template that has no TaskEngine_Task row makes getExistingTask throw
     * instead of returning false. A template that exists but has no Task_Input rows returns false.
     */
    public boolean isScheduleEnabled(String taskTemplateName) throws Exception {
        DataObject dObject = getExistingTask(taskTemplateName);
        if (dObject.isEmpty()) {
            return false;
        }
        // Only the first Task_Input row is checked; a template with several instances reports on
        // that row alone.
        Row row = dObject.getFirstRow("Task_Input");
        Integer statusId = (Integer) row.get("ADMIN_STATUS");
        if (statusId.intValue() == Scheduler.ENABLED) {
            return true;
        }
        return false;
    }

    /**
     * Same check as isScheduleEnabled with the template fixed to ScheduleWorkstation, so it also
     * throws when that template is absent.
     */
    public boolean isAuditScheduleEnabled() throws Exception {
        DataObject dObject = getExistingTask("ScheduleWorkstation");
        if (dObject.isEmpty()) {
            return false;
        }
        Row row = dObject.getFirstRow("Task_Input");
        Integer statusId = (Integer) row.get("ADMIN_STATUS");
        if (statusId.intValue() == Scheduler.ENABLED) {
            return true;
        }
        return false;
    }

    /**
     * Same check as isScheduleEnabled with the template fixed to RediscoverWorkstation.
     */
    public boolean isRediscoveryEnabled() throws Exception {
        DataObject dObject = getExistingTask("RediscoverWorkstation");
        if (dObject.isEmpty()) {
            return false;
        }
        Row row = dObject.getFirstRow("Task_Input");
        Integer statusId = (Integer) row.get("ADMIN_STATUS");
        if (statusId.intValue() == Scheduler.ENABLED) {
            return true;
        }
        return false;
    }

    /**
     * Same check as isScheduleEnabled with the template fixed to CleanupAudit.
     */
    public boolean isAuditCleanupEnabled() throws Exception {
        DataObject dObject = getExistingTask("CleanupAudit");
        if (dObject.isEmpty()) {
            return false;
        }
        Row row = dObject.getFirstRow("Task_Input");
        Integer statusId = (Integer) row.get("ADMIN_STATUS");
        if (statusId.intValue() == Scheduler.ENABLED) {
            return true;
        }
        return false;
    }

    /**
     * Looks the schedule up by its exact name in the Schedule table rather than by template. It
     * returns false, without throwing, when either the schedule or its Task_Input rows are
     * missing.
     */
    public boolean isScheduleEnabled_ScheduleTable(String scheduleName) throws Exception {
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL);
        DataObject dObject = DataAccessUtil.getInstance().get("Schedule", c);
        if (dObject.isEmpty()) {
            return false;
        }
        Row row = dObject.getFirstRow("Schedule");
        Long scheduleID = (Long) row.get("SCHEDULE_ID");

        // Task_Input rows are linked to a schedule through SCHEDULE_ID; only the first linked row
        // is checked.
        c = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);
        dObject = DataAccessUtil.getInstance().get("Task_Input", c);
        if (dObject.isEmpty()) {
            return false;
        }

        row = dObject.getFirstRow("Task_Input");
        Integer statusId = (Integer) row.get("ADMIN_STATUS");
        if (statusId.intValue() == Scheduler.ENABLED) {
            return true;
        }
        return false;
    }

    /**
     * Resolves a template name to its task inputs in two queries: TaskEngine_Task by name gives
     * TASK_ID, then Task_Input rows with that TASK_ID are returned. The result may be empty, which
     * callers treat as not yet scheduled.
     */
    public DataObject getExistingTask(String taskTemplateName) throws Exception {
        logger.log(Level.FINE, "in getExistingTask for " + taskTemplateName);
        String table1 = "TaskEngine_Task";
        // TASK_NAME is matched with LIKE, so wildcard characters in the argument widen the match,
        // and only the first matching task is used.
        Criteria c = new Criteria(Column.getColumn(table1, "TASK_NAME"), taskTemplateName, QueryConstants.LIKE);
        DataObject dObject = DataAccessUtil.getInstance().get(table1, c);
        logger.log(Level.FINE, "Existing template : {0}", dObject);
        if (dObject.isEmpty()) {
            // The same message is thrown for every template name, not only the workstation ones.
            throw new ServiceDeskException("Workstation schedule task entry is not available.");
        }
        Row row = dObject.getFirstRow(table1);
        Long taskId = (Long) row.get("TASK_ID");
        String table2 = "Task_Input";
        c = new Criteria(Column.getColumn(table2, "TASK_ID"), taskId, QueryConstants.EQUAL);
        dObject = DataAccessUtil.getInstance().get(table2, c);
        return dObject;
    }

    /**
     * Returns the Schedule rows whose name matches with LIKE; the result may be empty, and callers
     * test isEmpty before using it.
     */
    public DataObject getExistingScheduleDO(String task) throws Exception {
        logger.log(Level.FINE, "in getExistingScheduleDO for " + task);
        String table1 = "Schedule";
        Criteria c = new Criteria(Column.getColumn(table1, "SCHEDULE_NAME"), task, QueryConstants.LIKE);
        DataObject dObject = DataAccessUtil.getInstance().get(table1, c);
        logger.log(Level.FINE, "Existing Schedule : {0}", dObject);
        return dObject;
    }

    /**
     * Precondition: scheduleDo holds at least one Schedule row. Only the first row's SCHEDULE_ID
     * is followed, and the Task_Input rows of that schedule are returned, possibly none.
     */
    public DataObject getExistingTaskInputDO(DataObject scheduleDo) throws Exception {
        Row row = scheduleDo.getFirstRow("Schedule");
        Long scheduleId = (Long) row.get("SCHEDULE_ID");
        String table2 = "Task_Input";
        Criteria c = new Criteria(Column.getColumn(table2, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        DataObject dObject = DataAccessUtil.getInstance().get(table2, c);
        return dObject;
    }

    /**
     * Sets every Task_Input row of the template that is not already suspended to
     * Scheduler.SUSPENDED. The template must exist in TaskEngine_Task, since getExistingTask
     * throws otherwise, and this holds for the ZR templates too.
     */
    public void suspendTask(String taskTemplateName) throws Exception {
        logger.log(Level.INFO, "Going to suspend workstation schedule : " + taskTemplateName);
        DataObject dObject = getExistingTask(taskTemplateName);
        // For the two ZR templates only the current helpdesk's schedule is touched. With helpdesk
        // 5, ZRCleanUpScheduleTemplate maps to ZRCleanUpSchedule_5, and its task inputs replace
        // the template-wide rows found above. If that schedule is missing, dObject stays the empty
        // Schedule result and nothing is suspended.
        if (taskTemplateName.equalsIgnoreCase("ZRCleanUpScheduleTemplate") || taskTemplateName.equalsIgnoreCase("ZRScheduleDataUploaderTemplate")) {
            HashMap<String, String> templateToSchedule = new HashMap<String, String>();
            templateToSchedule.put("ZRScheduleDataUploaderTemplate", "ZRScheduleDataUploader_" + MDHThreadLocal.getHelpdesk());
            templateToSchedule.put("ZRCleanUpScheduleTemplate", "ZRCleanUpSchedule_" + MDHThreadLocal.getHelpdesk());
            dObject = getExistingScheduleDO(templateToSchedule.get(taskTemplateName));
            if (!dObject.isEmpty()) {
                dObject = getExistingTaskInputDO(dObject);
            }

        }
        logger.log(Level.FINE, "Existing schedule : {0}", dObject);
        // An empty result is logged and ignored rather than treated as an error, so suspending
        // twice or suspending a never-scheduled task is harmless.
        if (dObject.isEmpty()) {
            logger.log(Level.INFO, "{0} schedule task is not currently scheduled.", taskTemplateName);
        }
        else {
            Iterator iterator = dObject.getRows("Task_Input");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Integer opStatus = (Integer) row.get("ADMIN_STATUS");
                // Rows already suspended are skipped, so only rows whose status actually changes
                // go to the scheduler.
                if (opStatus.intValue() != Scheduler.SUSPENDED) {
                    Long instanceId = (Long) row.get("INSTANCE_ID");
                    getScheduler().setTaskInputAdminStatus(instanceId, Scheduler.SUSPENDED);
                    logger.log(Level.INFO, "Unscheduled task : {0}", row);
                }
                else {
                    logger.log(Level.INFO, "The task is already disabled : {0}", row);
                }
            }
        }
    }

    /**
     * Returns the Schedule and Periodic rows for a template's schedule. The template name is first
     * translated through the fixed map below; the ZR entries add the current helpdesk id, so each
     * helpdesk resolves to its own schedule.
     */
    public DataObject getExistingSchedule(String templateName) throws Exception {
        logger.log(Level.FINE, "in getExistingSchedule for " + templateName);
        HashMap templateToSchedule = new HashMap();
        templateToSchedule.put("RequestAgingTemplate", "RequestAgingSchedule");
        templateToSchedule.put("ScheduleWorkstation", "WorkstationSchedule");
        templateToSchedule.put("RediscoverWorkstation", "WorkstationRediscovery");
        templateToSchedule.put("CleanupAudit", "CleanupAuditSchedule");
        templateToSchedule.put("DataArchiveTemplate", "DataArchiveSchedule");
        templateToSchedule.put("FosReplicationTemplate", "FosSchedule");
        templateToSchedule.put("ZRScheduleDataUploaderTemplate", "ZRScheduleDataUploader_" + MDHThreadLocal.getHelpdesk());
        templateToSchedule.put("ZRCleanUpScheduleTemplate", "ZRCleanUpSchedule_" + MDHThreadLocal.getHelpdesk());
        templateToSchedule.put("ComplianceCalculationTemplate", "ComplianceCalculation");
        SelectQuery sq = new SelectQueryImpl(Table.getTable("Schedule"));
        sq.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_ID"));
        sq.addSelectColumn(Column.getColumn("Schedule", "SCHEDULE_NAME"));
        sq.addSelectColumn(Column.getColumn("Periodic", "SCHEDULE_ID"));
        sq.addSelectColumn(Column.getColumn("Periodic", "START_DATE"));
        sq.addSelectColumn(Column.getColumn("Periodic", "TIME_PERIOD"));
        sq.addSelectColumn(Column.getColumn("Periodic", "UNIT_OF_TIME"));
        // The mapped schedule name is matched with LIKE, so the map entry must agree with the name
        // used when the task was scheduled, for example RequestAgingSchedule in
        // scheduleRequestAging.
        Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), templateToSchedule.get(templateName), QueryConstants.LIKE);
        sq.setCriteria(c);
        // Inner join: a schedule with no Periodic row is left out of the result, which resumeTask
        // detects through containsTable.
        Join joinA = new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, QueryConstants.INNER_JOIN);
        sq.addJoin(joinA);
        logger.log(Level.FINE, "Going to get schedule period \nSQL : " + RelationalAPI.getInstance().getSelectSQL(sq) + "\nsq object:{0}", sq);
        DataObject dObject = DataAccessUtil.getInstance().get(sq);
        return dObject;
    }

    /**
     * Resumes without touching the start date; the null start date skips every start-date
     * comparison in the four-argument form.
     */
    public void resumeTask(String taskTemplateName, Long timePeriod, String unit) throws Exception {

        String startDate = null;
        resumeTask(taskTemplateName, startDate, timePeriod, unit);
    }

    /**
     * Updates a schedule's period and start date when asked, creates the ZR schedules for the
     * current helpdesk when missing, schedules the task if it has no task input yet, and otherwise
     * re-enables rows that changed or were suspended. The changed flag carries the result of the
     * Periodic comparison forward to that final loop.
     */
    public void resumeTask(String taskTemplateName, String startDateStr, Long timePeriod, String unit) throws Exception {
        logger.log(Level.INFO, "Going to resume schedule task : " + taskTemplateName);
        // Throws when the template is not in TaskEngine_Task, before any update is attempted.
        DataObject dObject = getExistingTask(taskTemplateName);
        boolean changed = false;
        // Period and unit are applied only as a pair. Passing only one of them skips the period
        // update and, for the ZR templates, reaches the create-if-missing branches below instead.
        if (timePeriod != null && unit != null) {
            DataObject pObj = getExistingSchedule(taskTemplateName);
            if (pObj.containsTable("Periodic")) {
                Row periodicRow = pObj.getFirstRow("Periodic");
                Long time = (Long) periodicRow.get("TIME_PERIOD");
                String u = (String) periodicRow.get("UNIT_OF_TIME");
                // changed becomes true when either value differs. For example, a stored 24 Hours
                // and an incoming 12 Hours differ in period only; TIME_PERIOD is then rewritten,
                // UNIT_OF_TIME is left as is, and every Task_Input row is later re-enabled.
                if ((time.longValue() != timePeriod.longValue()) || (!u.equals(unit))) {
                    changed = true;
                }
                if (timePeriod != null && time.longValue() != timePeriod.longValue()) {
                    periodicRow.set("TIME_PERIOD", timePeriod);
                }
                if (unit != null && !u.equals(unit)) {
                    periodicRow.set("UNIT_OF_TIME", unit);
                }
                /*Check for start date only if startdate parameter is passed and is not an
                 empty string*/
                if (startDateStr != null && !"".equals(startDateStr.trim())) {
                    // The start date is compared as text against the stored value's toString, so
                    // the incoming string must match that form exactly to count as unchanged. Any
                    // other text marks the schedule changed.
                    Date sDate = (Date) periodicRow.get("START_DATE");
                    String sDateStr = null;
                    if (sDate != null) {
                        sDateStr = sDate.toString();
                    }
                    /*set changed=true if startDate is changed*/
                    if (!startDateStr.equals(sDateStr)) {
                        logger.log(Level.INFO, "SETTING startDateStr in  periodicRow : {0} ", startDateStr);
                        changed = true;
                        // Timestamp.valueOf accepts only the yyyy-[m]m-[d]d hh:mm:ss[.f...] form
                        // and throws IllegalArgumentException otherwise, which aborts the resume
                        // before the Periodic row is saved.
                        periodicRow.set("START_DATE", Timestamp.valueOf(startDateStr));
                    }
                }
                // The Periodic row is written back even when nothing differed; the changed flag
                // alone decides whether tasks are cycled below.
                pObj.updateRow(periodicRow);
                logger.log(Level.INFO, "Going to update time period : {0} ", periodicRow);
                ResourcesUtil.getInstance().update(pObj);
            }
            else {
                // Without a Periodic row the new period is dropped, but the method goes on and
                // still re-enables suspended rows below.
                logger.log(Level.SEVERE, "<<<<<< TABLE PERIODIC NOT FOUND IN DATA OBJECT FOR " + taskTemplateName + " >>>>>>>");
                logger.log(Level.SEVERE, "<<<<<< " + taskTemplateName + " TASK SCHEDULE PERIOD NOT UPDATED >>>>>");
            }
        }
        else if (taskTemplateName.equalsIgnoreCase("ZRScheduleDataUploaderTemplate")) {
            // Reached only when period or unit is null. The uploader schedule for this helpdesk is
            // created with a period of 1 Hours when missing, then its task inputs replace the
            // template-wide ones.
            String scheduleName = "ZRScheduleDataUploader_" + MDHThreadLocal.getHelpdesk();
            if (getExistingScheduleDO(scheduleName).isEmpty()) {
                createSchedule(startDateStr, new Long(1), "Hours", scheduleName);
            }
            dObject = getExistingTaskInputDO(getExistingScheduleDO(scheduleName));
            if (!dObject.containsTable("Task_Input")) {
                // With no task input yet, a new one is scheduled and the method returns at once,
                // so the enabling loop below is not run for it.
                scheduleDataUploader();
                return;
            }
        }
        else if (taskTemplateName.equalsIgnoreCase("ZRCleanUpScheduleTemplate")) {
            String scheduleName = "ZRCleanUpSchedule_" + MDHThreadLocal.getHelpdesk();
            if (getExistingScheduleDO(scheduleName).isEmpty()) {
                // Same flow for the clean-up template, with a default period of 168 Hours, that is
                // 7 × 24, one week.
                createSchedule(startDateStr, new Long(168), "Hours", scheduleName);
            }
            dObject = getExistingTaskInputDO(getExistingScheduleDO(scheduleName));
            if (!dObject.containsTable("Task_Input")) {
                scheduleZReportsCleanUp();
                return;
            }
        }
        logger.log(Level.FINE, "Current task scheduled : {0}", dObject);
        // No Task_Input rows means the task was never scheduled, so the template name picks the
        // matching schedule method. Template names not listed here fall through and nothing is
        // scheduled.
        if (!dObject.containsTable("Task_Input")) {
            logger.log(Level.INFO, "Going to add new schedule.");
            if (taskTemplateName.equalsIgnoreCase("ScheduleWorkstation")) {
                scheduleWorkstation();
            }
            else if (taskTemplateName.equalsIgnoreCase("CleanupAudit")) {
                scheduleAuditCleanup();
            }
            else if (taskTemplateName.equalsIgnoreCase("RequestAgingTemplate")) {
                scheduleRequestAging();
            }
            else if (taskTemplateName.equalsIgnoreCase("RediscoverWorkstation")) {
                rediscoverWorkstation();
            }
            else if (taskTemplateName.equalsIgnoreCase("DataArchiveTemplate")) {
                scheduleDataArchive();
            }
            else if (taskTemplateName.equalsIgnoreCase("ComplianceCalculationTemplate")) {
                scheduleSWCompliance();
            }
            else if (taskTemplateName.equalsIgnoreCase("OPToODZipCreationTemplate")) {
                scheduleOPToODZipCreation();
            }
            else if (taskTemplateName.equalsIgnoreCase("OPToODDataUploadTemplate")) {
                scheduleOPToODDataUpload();
            }
        }
        else {
            // Existing instances are enabled when the period or start date changed, or when they
            // are suspended. Enabled rows with no change are left alone.
            Iterator iterator = dObject.getRows("Task_Input");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Integer opStatus = (Integer) row.get("ADMIN_STATUS");
                if (changed || opStatus.intValue() == Scheduler.SUSPENDED) {
                    Long instanceId = (Long) row.get("INSTANCE_ID");
                    logger.log(Level.INFO, "Going to enable task : {0}", row);
                    if (taskTemplateName.equalsIgnoreCase("RequestAgingTemplate") || taskTemplateName.equalsIgnoreCase("DataArchiveTemplate") || taskTemplateName.equalsIgnoreCase("OPToODZipCreationTemplate") || taskTemplateName.equalsIgnoreCase("OPToODDataUploadTemplate")) {
                        // Each selected row goes to SUSPENDED before ENABLED, so a row that is
                        // already enabled still sees a status change after its Periodic row was
                        // edited. Both branches of this test make the same pair of calls.
                        getScheduler().setTaskInputAdminStatus(instanceId, Scheduler.SUSPENDED);
                        getScheduler().setTaskInputAdminStatus(instanceId, Scheduler.ENABLED);

                    }
                    else {
                        getScheduler().setTaskInputAdminStatus(instanceId, Scheduler.SUSPENDED);
                        getScheduler().setTaskInputAdminStatus(instanceId, Scheduler.ENABLED);
                    }
                }
            }
        }
    }

    /**
     * Creates a Schedule row and its Periodic row when no schedule matches the name with LIKE; an
     * existing schedule is left as it is, so repeated calls are harmless.
     */
    public void createSchedule(String startDateStr, Long timePeriod, String unit, String scheduleName) throws Exception {
        String table = "Schedule";
        Criteria c = new Criteria(Column.getColumn(table, "SCHEDULE_NAME"), scheduleName, QueryConstants.LIKE);
        DataObject pObj = DataAccessUtil.getInstance().get(table, c);

        if (!pObj.containsTable(table)) {
            Row scheduleRow = new Row(table);
            scheduleRow.set("SCHEDULE_NAME", scheduleName);
            DataObject scheduleDO = ResourcesUtil.getInstance().constructDataObject();
            scheduleDO.addRow(scheduleRow);
            // The Schedule row is added on its own first, because its SCHEDULE_ID is needed for
            // the Periodic row below.
            ResourcesUtil.getInstance().add(scheduleDO);

            Row periodicRow = new Row("Periodic");
            // SCHEDULE_ID is read from scheduleDO after the add, which relies on the add filling
            // in the generated key. The two adds are separate calls, so a failure in the second
            // leaves a Schedule row without a Periodic row.
            periodicRow.set("SCHEDULE_ID", scheduleDO.getFirstRow(table).get("SCHEDULE_ID"));
            periodicRow.set("TIME_PERIOD", timePeriod);
            periodicRow.set("UNIT_OF_TIME", unit);
            // The start date is optional: null or blank leaves START_DATE unset. Any other value
            // must follow the Timestamp.valueOf format.
            if (startDateStr != null && !"".equals(startDateStr.trim())) {
                periodicRow.set("START_DATE", Timestamp.valueOf(startDateStr));
            }
            DataObject periodicDO = ResourcesUtil.getInstance().constructDataObject();
            periodicDO.addRow(periodicRow);
            ResourcesUtil.getInstance().add(periodicDO);
        }
    }

    /**
     * The task engine obtained from ResourcesUtil; every status change in this class goes through
     * it.
     */
    public Scheduler getScheduler() throws Exception {
        return ResourcesUtil.getInstance().getTaskEngine();
    }

    /**
     * Schedule by Data Uploader
     */
    public void scheduleDataUploader() throws Exception {
        logger.log(Level.INFO, "----->>>>> Going to schedule ZRScheduleDataUploaderTemplate");
        // The task input holds a single empty Task_Input row; the scheduler fills in its
        // identifiers, including the INSTANCE_ID read back below.
        DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
        Row taskInputRow = new Row("Task_Input");
        spTaskInput.addRow(taskInputRow);
        logger.log(Level.INFO, "----->>>>> Task Input added : " + spTaskInput);
        logger.log(Level.INFO, "----->>>>> Going to schedule task : ZR Data Uploader ");
        // The schedule name carries the current helpdesk id and must already exist as a Schedule
        // row. resumeTask makes sure of that by calling createSchedule first.
        DataObject taskInputDO = ResourcesUtil.getInstance().getTaskEngine().scheduleTask("ZRScheduleDataUploader_" + MDHThreadLocal.getHelpdesk(),
                "ZRScheduleDataUploaderTemplate", spTaskInput,
                2, 500, -1,
                "CommonActivities");

        // Records which helpdesk owns the new task instance by pairing its INSTANCE_ID with
        // HELPDESKID in ZRScheduleInfo.
        Row zrScheduleInfoRow = new Row("ZRScheduleInfo");
        zrScheduleInfoRow.set("INSTANCEID", taskInputDO.getRow("Task_Input").get("INSTANCE_ID"));
        zrScheduleInfoRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
        DataObject zrScheduleInfoDo = ResourcesUtil.getInstance().constructDataObject();
        zrScheduleInfoDo.addRow(zrScheduleInfoRow);
        ResourcesUtil.getInstance().add(zrScheduleInfoDo);

        logger.log(Level.INFO, "----->>>>> Task added : " + spTaskInput);
    }

    /**
     * Method to schedule Software Licenses or Application Compliance values
     * settings.</br>
     */
    public void scheduleSWCompliance() throws Exception {
        // Schedules compliance calculation under the ComplianceCalculation schedule, the name that
        // getExistingSchedule maps ComplianceCalculationTemplate to, on the AssetNotification
        // pool.
        logger.log(Level.INFO, "----->>>>> Going to schedule ComplianceCalculationTemplate");
        DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
        Row taskInputRow = new Row("Task_Input");
        spTaskInput.addRow(taskInputRow);
        logger.log(Level.INFO, "----->>>>> Task Input added : " + spTaskInput);
        Scheduler sc = ResourcesUtil.getInstance().getTaskEngine();
        sc.scheduleTask("ComplianceCalculation", "ComplianceCalculationTemplate", spTaskInput, 2, 500, 0, "AssetNotification");
        logger.log(Level.INFO, "----->>>>> Task added : " + spTaskInput);
    }

    /**
     * Schedule by CleanUp ZReports
     */
    public void scheduleZReportsCleanUp() throws Exception {
        logger.log(Level.INFO, "----->>>>> Going to schedule ZRCleanUpScheduleTemplate");
        DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
        Row taskInputRow = new Row("Task_Input");
        spTaskInput.addRow(taskInputRow);
        logger.log(Level.INFO, "----->>>>> Task Input added : " + spTaskInput);
        logger.log(Level.INFO, "----->>>>> Going to schedule task : Cleanup in Zoho reports ");
        // Same flow as scheduleDataUploader for the clean-up template. It relies on the
        // ZRCleanUpSchedule schedule of the current helpdesk, which resumeTask creates with a
        // one-week period.
        DataObject taskInputDO = ResourcesUtil.getInstance().getTaskEngine().scheduleTask("ZRCleanUpSchedule_" + MDHThreadLocal.getHelpdesk(),
                "ZRCleanUpScheduleTemplate", spTaskInput,
                2, 500, 0,
                "CommonActivities");

        // As for the uploader, the instance is tied to the current helpdesk in ZRScheduleInfo so
        // instances of different helpdesks can be told apart.
        Row zrScheduleInfoRow = new Row("ZRScheduleInfo");
        zrScheduleInfoRow.set("INSTANCEID", taskInputDO.getRow("Task_Input").get("INSTANCE_ID"));
        zrScheduleInfoRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
        DataObject zrScheduleInfoDo = ResourcesUtil.getInstance().constructDataObject();
        zrScheduleInfoDo.addRow(zrScheduleInfoRow);
        ResourcesUtil.getInstance().add(zrScheduleInfoDo);

        logger.log(Level.INFO, "----->>>>> Task added : " + spTaskInput);
    }

    /**
     * Schedules RequestAgingTemplate under RequestAgingSchedule on the ServiceDeskCommon pool; the
     * schedule name matches the getExistingSchedule map, so later period changes find it.
     */
    public void scheduleRequestAging() throws Exception {
        logger.log(Level.INFO, "----->>>>> Going to schedule RequestAging");
        DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
        Row taskInputRow = new Row("Task_Input");
        spTaskInput.addRow(taskInputRow);
        logger.log(Level.INFO, "----->>>>> Task Input added : " + spTaskInput);
        logger.log(Level.INFO, "----->>>>> Going to schedule task : RequestAging ");
        ResourcesUtil.getInstance().getTaskEngine().scheduleTask("RequestAgingSchedule",
                "RequestAgingTemplate", spTaskInput,
                2, 500, -1,
                "ServiceDeskCommon");
        logger.log(Level.INFO, "----->>>>> Task added : " + spTaskInput);
    }

    /**
     * Schedules ScheduleWorkstation under WorkstationSchedule on the Asset pool.
     */
    public void scheduleWorkstation() throws Exception {
        logger.log(Level.INFO, "Going to schedule workstations.");
        DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
        Row taskInputRow = new Row("Task_Input");
        spTaskInput.addRow(taskInputRow);
        logger.log(Level.INFO, "Task Input added : {0} ", spTaskInput);
        logger.log(Level.INFO, "Going to schedule task : ");
        ResourcesUtil.getInstance().getTaskEngine().scheduleTask("WorkstationSchedule",
                "ScheduleWorkstation", spTaskInput,
                2, 500, 0,
                "Asset");
        logger.log(Level.INFO, "Task added : {0}", spTaskInput);
    }

    /**
     * Schedules DataArchiveTemplate under DataArchiveSchedule on the ServiceDeskCommon pool. The
     * first numeric argument here differs from the other schedule methods, which pass 2.
     */
    public void scheduleDataArchive() throws Exception {
        logger.log(Level.INFO, "Going to schedule Data Archive.");
        DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
        Row taskInputRow = new Row("Task_Input");
        spTaskInput.addRow(taskInputRow);
        logger.log(Level.INFO, "Task Input to be added : {0} ", spTaskInput);
        logger.log(Level.INFO, "Going to schedule rediscovery task : ");
        ResourcesUtil.getInstance().getTaskEngine().scheduleTask("DataArchiveSchedule",
                "DataArchiveTemplate", spTaskInput, 1, 500, -1, "ServiceDeskCommon");
        logger.log(Level.INFO, "Task added : {0}", spTaskInput);
    }

    /**
     * Schedules RediscoverWorkstation under WorkstationRediscovery on the Asset pool.
     */
    public void rediscoverWorkstation() throws Exception {
        logger.log(Level.INFO, "Going to schedule rediscovery of workstations.");
        DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
        Row taskInputRow = new Row("Task_Input");
        spTaskInput.addRow(taskInputRow);
        logger.log(Level.INFO, "Task Input added : {0} ", spTaskInput);
        logger.log(Level.INFO, "Going to schedule rediscovery task : ");
        ResourcesUtil.getInstance().getTaskEngine().scheduleTask("WorkstationRediscovery",
                "RediscoverWorkstation", spTaskInput,
                2, 500, -1,
                "Asset");
        logger.log(Level.INFO, "Task added : {0}", spTaskInput);
    }

    /**
     * Schedules CleanupAudit under CleanupAuditSchedule on the AssetNotification pool;
     * resumeAuditCleanupSchedule calls this when no task input exists.
     */
    public void scheduleAuditCleanup() throws Exception {
        logger.log(Level.INFO, "Going to schedule rediscovery of workstations.");
        DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
        Row taskInputRow = new Row("Task_Input");
        spTaskInput.addRow(taskInputRow);
        logger.log(Level.INFO, "Task Input added : {0} ", spTaskInput);
        logger.log(Level.INFO, "Going to schedule rediscovery task : ");
        ResourcesUtil.getInstance().getTaskEngine().scheduleTask("CleanupAuditSchedule",
                "CleanupAudit", spTaskInput,
                2, 500, -1,
                "AssetNotification");
        logger.log(Level.INFO, "Task added : {0}", spTaskInput);
    }

    /**
     * Schedules OPToODZipCreationTemplate under OPToODZipCreationSchedule on the CommonActivities
     * pool; this schedule name has no entry in the getExistingSchedule map.
     */
    public void scheduleOPToODZipCreation() throws Exception {
        logger.log(Level.INFO, "Going to schedule OPToODZipCreation task");
        DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
        Row taskInputRow = new Row("Task_Input");
        spTaskInput.addRow(taskInputRow);
        logger.log(Level.INFO, "Task Input added : {0} ", spTaskInput);
        logger.log(Level.INFO, "Going to schedule  OPToODZipCreation task : ");
        ResourcesUtil.getInstance().getTaskEngine().scheduleTask("OPToODZipCreationSchedule",
                "OPToODZipCreationTemplate", spTaskInput,
                2, 500, -1,
                "CommonActivities");
        logger.log(Level.INFO, "Task added : {0}", spTaskInput);
    }

    /**
     * Schedules OPToODDataUploadTemplate under OPToODDataUploadSchedule on the CommonActivities
     * pool, in the same way as the zip creation task.
     */
    public void scheduleOPToODDataUpload() throws Exception {
        logger.log(Level.INFO, "Going to schedule OPToODDataUpload task");
        DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
        Row taskInputRow = new Row("Task_Input");
        spTaskInput.addRow(taskInputRow);
        logger.log(Level.INFO, "Task Input added : {0} ", spTaskInput);
        logger.log(Level.INFO, "Going to schedule  OPToODDataUpload task : ");
        ResourcesUtil.getInstance().getTaskEngine().scheduleTask("OPToODDataUploadSchedule",
                "OPToODDataUploadTemplate", spTaskInput,
                2, 500, -1,
                "CommonActivities");
        logger.log(Level.INFO, "Task added : {0}", spTaskInput);
    }

    /**
     * Puts a list-view model into the request and applies its paging window. The page-size options
     * are set even when no model is found.
     */
    public void setCVToRequest(String modelName, HttpServletRequest request) throws Exception {
        logger.log(Level.FINE, "Inside setCVToRequest ... modelName : {0}", modelName);
        CVTableModelImpl model = null;
        model = (CVTableModelImpl) AdminSelectQueryUtil.getInstance().getCVModel(modelName);
        // The attribute key is the model name plus Model, for example requester becomes
        // requesterModel.
        modelName = modelName + "Model";
        logger.log(Level.FINE, " modelName : {0}", modelName);
        logger.log(Level.FINE, " model : {0}", model);
        if (model != null) {
            request.setAttribute(modelName, model);
            setListViewRange(request, model);
        }
        setViewOptionsList(request);
    }

    /**
     * A null criteria fetches every AuditConfiguration row; callers read only the first row.
     */
    public DataObject getExistingAuditCleanupSchedule() throws Exception {
        Criteria c = null;
        DataObject dObject = DataAccessUtil.getInstance().get("AuditConfiguration", c);
        return dObject;
    }

    /**
     * Sets the audit clean-up interval, makes sure the CleanupAudit task exists and runs, and
     * records admin audit history for what changed. FieldDiff entries collect in fieldDiffList
     * across both steps and are written once at the end.
     */
    public void resumeAuditCleanupSchedule(Long timePeriod) throws Exception {
        logger.log(Level.INFO, "Going to resume audit cleanup task : ");
        DataObject dObject = getExistingAuditCleanupSchedule();
        logger.log(Level.INFO, "Existing cleanup period : {0}", dObject);
        String table1 = "AuditConfiguration";
        boolean changed = false;
        List<FieldDiff> fieldDiffList = new ArrayList();
        HashMap<String, Object> paraMap = new HashMap();
        paraMap.put("module", "scan_schedule");
        paraMap.put("operation", "edit");
        // The audit entry is keyed by the CleanupAuditSchedule schedule id, looked up by exact
        // name.
        paraMap.put("entityId", getScheduleIDByName("CleanupAuditSchedule"));
        // An existing configuration is updated only when the interval differs, for example from 30
        // to 60, which records scan_history_cleanup_days going from 30 to 60.
        if (!dObject.isEmpty()) {
            Row row = dObject.getFirstRow(table1);
            Long currentTimePeriod = (Long) row.get("CLEANUPINTERVAL");
            if (currentTimePeriod.longValue() != timePeriod.longValue()) {
                changed = true;
                row.set("CLEANUPINTERVAL", timePeriod);
                dObject.updateRow(row);
                ResourcesUtil.getInstance().update(dObject);
                FieldDiff diff = new FieldDiff("scan_history_cleanup_days", currentTimePeriod, timePeriod);
                fieldDiffList.add(diff);
            }
        }
        else {
            // With no configuration row, one is inserted and the change is recorded as clean-up
            // being turned on.
            changed = true;
            Row row = new Row("AuditConfiguration");
            row.set("CLEANUPINTERVAL", timePeriod);
            dObject.addRow(row);
            ResourcesUtil.getInstance().add(dObject);
            FieldDiff diff = new FieldDiff("scan_history_cleanup", Boolean.valueOf(false), Boolean.valueOf(true));
            fieldDiffList.add(diff);
        }
        String table2 = "Task_Input";
        // getExistingTask throws if the CleanupAudit template itself is absent, after the
        // configuration above has already been saved.
        dObject = getExistingTask("CleanupAudit");
        logger.log(Level.INFO, "Current task scheduled : {0}", dObject);
        // With no task input, the task is scheduled and history is written unconditionally, since
        // this branch always adds a diff.
        if (dObject.isEmpty()) {
            logger.log(Level.INFO, "Going to add new audit cleanup task.");
            scheduleAuditCleanup();
            FieldDiff diff = new FieldDiff("scan_history_cleanup", Boolean.valueOf(false), Boolean.valueOf(true));
            fieldDiffList.add(diff);
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffList, null, paraMap);
        }
        else {
            Iterator iterator = dObject.getRows(table2);
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                Integer opStatus = (Integer) row.get("ADMIN_STATUS");
                // An interval change or a suspended status cycles the row through SUSPENDED and
                // then ENABLED, so the running instance also sees the new interval.
                if (changed || opStatus.intValue() == Scheduler.SUSPENDED) {
                    Long instanceId = (Long) row.get("INSTANCE_ID");
                    logger.log(Level.INFO, "Going to enable task : {0}", row);
                    getScheduler().setTaskInputAdminStatus(instanceId, Scheduler.SUSPENDED);
                    getScheduler().setTaskInputAdminStatus(instanceId, Scheduler.ENABLED);
                    // Only a row that was suspended adds a turned-on entry; a plain interval
                    // change is already covered by the days diff.
                    if (opStatus.intValue() == Scheduler.SUSPENDED) {
                        FieldDiff diff = new FieldDiff("scan_history_cleanup", Boolean.valueOf(false), Boolean.valueOf(true));
                        fieldDiffList.add(diff);
                    }
                }
            }
            // History is written only when something changed, so calling again with the same
            // interval on an enabled task leaves no audit entry.
            if (!fieldDiffList.isEmpty()) {
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffList, null, paraMap);
            }
        }
    }

    /*From GlobalConfig get BACKUPSCHEDULE,CLEANUP 
    The PARAMVALUE will have the number of days for which the file has to be retained
    If the PARAMVALUE is not a positive number then no cleanup will be done. 
    */
    public void deleteBackupData() throws Exception {
        // Reads the retention setting from the cached GlobalConfig data rather than the database;
        // only the first row matching BACKUPSCHEDULE and CLEANUP is used, and a missing row or
        // blank value does nothing.
        DataObject dobj = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "BACKUPSCHEDULE", QueryConstants.LIKE, false);
        Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CLEANUP", QueryConstants.LIKE, false);
        c1 = c1.and(c2);
        Iterator iter = dobj.getRows("GlobalConfig", c1);
        if (iter.hasNext()) {
            Row row = (Row) iter.next();
            String cleanupStr = (String) row.get("PARAMVALUE");
            if (cleanupStr != null && !"".equals(cleanupStr.trim())) {
                int days = 0;
                try {
                    // A non-numeric value is logged and ends the run. Zero or negative numbers
                    // parse and are handled, and logged, in deleteBackupData(int).
                    days = Integer.parseInt(cleanupStr);
                }
                catch (Exception e) {
                    logger.log(Level.SEVERE, "Invalid entry for backup schedule : {0}.  Going to skip deleting backup data.", cleanupStr);
                    return;
                }
                deleteBackupData(days);
            }
        }
    }

    /**
     * Deletes every backup whose CREATEDDATE is older than the given number of days. Each backup
     * goes through deleteBackup on its own, so one failure does not stop the rest.
     */
    public void deleteBackupData(int days) throws Exception {
        if (days > 0) {
            // The first factor is cast to long before multiplying, so 30 days gives 2,592,000,000
            // ms without exceeding the int maximum of 2,147,483,647.
            long timevalue = (long) days * 24L * 60L * 60L * 1000L;
            long currentTime = System.currentTimeMillis();
            long tobedeleted = currentTime - timevalue;
            SelectQuery sq =null;
            // On PostgreSQL the rows come from a derived table over BackupSchedule, sorted by
            // BACKUPID descending with a Range applied, and the age filter below runs on that set.
            // Other databases read BackupSchedule directly.
            if ("postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {
                SelectQuery subQuery = new SelectQueryImpl(new Table("BackupSchedule"));
                subQuery.addSelectColumn(Column.getColumn("BackupSchedule", "BACKUPID"));
                subQuery.addSelectColumn(Column.getColumn("BackupSchedule", "BACKUPFILEPATH"));
                subQuery.addSelectColumn(Column.getColumn("BackupSchedule", "CREATEDDATE"));
                subQuery.addSortColumn(new SortColumn(Column.getColumn("BackupSchedule", "BACKUPID"), Boolean.FALSE));
                subQuery.setRange(new Range(3,0));

                // The derived table keeps the name BackupSchedule, so the outer select columns and
                // the criteria below resolve against it unchanged.
                sq = new SelectQueryImpl(new DerivedTable("BackupSchedule", subQuery));
            }
            else{
                sq = new SelectQueryImpl(new Table("BackupSchedule"));
            }
            sq.addSelectColumn(Column.getColumn("BackupSchedule", "BACKUPID"));
            sq.addSelectColumn(Column.getColumn("BackupSchedule", "BACKUPFILEPATH"));
            // CREATEDDATE is compared with a millisecond value, so only rows created strictly
            // before now minus the retention period are picked.
            Criteria c1 = new Criteria(Column.getColumn("BackupSchedule", "CREATEDDATE"), Long.valueOf(tobedeleted), QueryConstants.LESS_THAN);
            sq.setCriteria(c1);
            logger.log(Level.INFO,"Backup Deletion Query {0}",RelationalAPI.getInstance().getSelectSQL(sq));
            List<Object[]> dbResult = null;
            dbResult = DButilities.getInstance().executeAndGetValueFromDB(sq, false);
            for(int i=0; i<dbResult.size();i++){
                Long backupId = (Long) dbResult.get(i)[0];
                String filePath = (String) dbResult.get(i)[1];
                // The file name is only used in log text; with no separator, lastIndexOf returns
                // -1 and the whole path is used.
                int index = filePath.lastIndexOf(File.separator);
                String fileName = filePath.substring(index + 1);
                try{
                    // Each id is passed alone, so deleteBackup's comma split yields a single id
                    // here.
                    if (deleteBackup(String.valueOf(backupId))) {
                        logger.log(Level.INFO, "Successfully deleted the Backup file : {0}", fileName);
                    } else {
                        logger.log(Level.INFO, "Error while deleting Backup file :{0}", fileName);
                    }
                }
                catch (Exception e) {
                    String delStr = "Exception while deleting the backup file : " + fileName;
                    logger.log(Level.SEVERE, delStr);
                    logger.log(Level.SEVERE, "Exception is : ", e);
                    // A failure is also written to the system log and the loop moves on to the
                    // next backup.
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Backup", delStr, "", 2, 3);
                }

            }
        }
    else{
            // Values of zero or less turn clean-up off; nothing is queried or deleted.
            logger.log(Level.INFO, "Backup data clean up schedule value : {0} : seem to be invalid.", days);
        }
    }

    /**
     * Deletes the listed backups, given as comma-separated ids, from disk and then from
     * BackupSchedule. It returns false only when an exception escapes the outer try; per-file
     * errors are logged and still count as success.
     */
    public boolean deleteBackup(String backup_ids) {
        try {
            // The isCommonNotification flag is set on the current thread for the whole call and
            // removed in the finally block, so it does not leak into later work on the same
            // thread.
            MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("BackupSchedule"));
            sqi.addSelectColumn(Column.getColumn("BackupSchedule", "*"));
            // The ids are split on commas and matched with IN, so "4,7" selects backups 4 and 7;
            // the same criteria later deletes those rows.
            Criteria c = new Criteria(Column.getColumn("BackupSchedule", "BACKUPID"), backup_ids.split(","), QueryConstants.IN);
            sqi.setCriteria(c);
            DataObject dObject = DataAccessUtil.getInstance().get(sqi);
            if (dObject.containsTable("BackupSchedule")) {
                Iterator it = dObject.getRows("BackupSchedule");
                while (it.hasNext()) {
                    Row backupRow = (Row) it.next();
                    String file_path = (String) backupRow.get("BACKUPFILEPATH");
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Backup", "Going to delete backups " + file_path, "", 2, 3);
                    // BACKUPFILEPATH holds a directory plus comma-separated file names after its
                    // last separator. With a Unix separator, /b/x/a.zip,b.zip gives directory /b/x
                    // and files a.zip and b.zip.
                    String backupDir = file_path.substring(0, file_path.lastIndexOf(File.separator));
                    String allfilenames = file_path.substring(file_path.lastIndexOf(File.separator) + 1);
                    String[] files = allfilenames.split(",");
                    try {
                        if (new File(backupDir).exists()) {
                            // An already empty directory is removed at once; otherwise the named
                            // files are deleted, and the directory is removed if that leaves it
                            // empty.
                            if (new File(backupDir).list().length == 0) {
                                new File(backupDir).delete();
                            } else {
                                for (int k = 0; k < files.length; k++) {
                                    if (new File(backupDir + File.separator + files[k]).exists()) {
                                        new File(backupDir + File.separator + files[k]).delete();
                                    }
                                }
                                if (new File(backupDir).list().length == 0) {
                                    new File(backupDir).delete();
                                }
                            }
                        }
                        // An audit entry is recorded for each backup path whose removal finished
                        // without an exception.
                        List<FieldDiff> historyDiffValues = new ArrayList();
                        historyDiffValues.add(new FieldDiff("backup_file_path", file_path, null));
                        HashMap paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("delete", "backup_schedule", Long.valueOf(1L), null, null, Boolean.valueOf(true));
                        paramMap.put("previousValue", file_path);
                        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(historyDiffValues, null, paramMap);
                    } catch (Exception e) {
                        // A file error does not stop the loop, and the database row is still
                        // removed afterwards, as the log text states.
                        logger.log(Level.INFO, "Error when deleting the backup file {0}. Entry in the db is deleted.", file_path);
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Backup", "Error while deleting " + file_path, "", 2, 3);
                        e.printStackTrace();
                    }
                }
                // Rows are deleted only after every file has been handled, using the same IN
                // criteria as the select.
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Backup", "Going to delete entry in db " + backup_ids, "", 2, 3);
                // delete entries from table...
                ResourcesUtil.getInstance().delete(c);
            }
        } catch (Exception e) {
            // Any failure in the query or the row delete lands here and returns false; the finally
            // block still clears the thread flag.
            e.printStackTrace();
            return false;
        } finally {
            MDHThreadLocal.removeAdditionalInfo("isCommonNotification");
        }
        return true;
    }

    /**
     * Builds the ordered list of admin setting keys shown to the current user. siteAdminPermitted
     * is an output parameter: keys a site admin reaches through site-admin permissions are
     * appended to it. A wizardName of reqFromCustom hides the organisation, user, rule, SLA and
     * later sections but keeps the common request settings.
     */
    public Vector getModules(String wizardName, ArrayList siteAdminPermitted) throws Exception {

        Vector moduleVec = new Vector();
        // Each role check below is a membership test on this list, taken once up front.
        List roles = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getRole();

        boolean isSDAdmin = roles.contains("SDAdmin");
        boolean isSDSiteAdmin = roles.contains("SDSiteAdmin");
        boolean isHelpdeskConfig = roles.contains("HelpdeskConfig");
        boolean isCSIConfig = roles.contains("CSIConfig");
        boolean isStatusConfig = roles.contains("StatusConfig");
        boolean isLevelConfig = roles.contains("LevelConfig");
        boolean isModeConfig = roles.contains("ModeConfig");
        boolean isImpactConfig = roles.contains("ImpactConfig");
        boolean isUrgencyConfig = roles.contains("UrgencyConfig");
        boolean isPriorityConfig = roles.contains("PriorityConfig");
        boolean isPriorityMatrixConfig = roles.contains("PriorityMatrixConfig");
        boolean isCommonRequestConfig = roles.contains("CommonRequestConfig");
        boolean isWorkLogConfig = roles.contains("WorkLogConfig");
        boolean isIncidentRequestConfig = roles.contains("IncidentRequestConfig");
        boolean isConfigureSpace = roles.contains("ConfigureSpace");
        boolean isTaskConfig = roles.contains("TaskConfig");
        boolean isIncidentBusinessRuleConfig = roles.contains("IncidentBusinessRuleConfig");
        boolean isSLAConfig = roles.contains("ServiceLevelAgreementConfig");
        boolean isTechnicianAutoAssignConfig = roles.contains("TechnicianAutoAssignConfig");
        boolean isDataArchiveConfig = roles.contains("DataArchiveConfig");
        boolean isServiceRequestConfig = roles.contains("ServiceRequestConfig");
        boolean isRLCConfig = roles.contains("RLCConfig");

        // Settings a site admin has been allowed; entries are tested with contains against fixed
        // values for ophours, holidays and queues.
        HashSet permittedConfigs = ServiceDeskUtil.getInstance().getSiteAdminPermittedSettings();

        // A setup counts as multi-helpdesk when MDH is set up or the user can reach more than one
        // portal; this flag picks the organisation-wide block below.
        boolean is_mdh_setup = MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().getAccessiblePortals().size() > 1;
        boolean isITHelpDesk = MDHSettings.getInstance().isITHelpdesk();
        MDHSettings.getInstance().isMDHSetup();
        MDHSettings.getInstance().isOrganizationAdmin();

        // Three layouts follow: the full service desk build, an asset build with a remote
        // installation, and an asset build without one.
        if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
            //Organization wise settings
            if (is_mdh_setup && (wizardName == null || !wizardName.equals("reqFromCustom"))) {
                // Only the portal owner sees instance settings.
                if (MDHSettings.getInstance().isPortalOwner()) {
                    moduleVec.add("instancesettings");//No I18N
                }

                // A site admin sees site and department pages only when getSites returns at least
                // one site for the header.
                if (isSDAdmin || (isSDSiteAdmin && !com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSites((Long) null, "ForHeader").isEmpty())) {
                    moduleVec.add("site");//No I18N
                }

                // Site admins reach ophours only with the matching permitted setting, and in that
                // case the key is also added to siteAdminPermitted.
                if (isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(1))) {
                    moduleVec.add("ophours");//No I18N
                    siteAdminPermitted.add("ophours");//No I18N
                }

                if (isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(2))) {
                    moduleVec.add("holidays");//No I18N
                    siteAdminPermitted.add("holidays");//No I18N
                }
                if (isSDAdmin) {
                    moduleVec.add("leaveType");//No I18N
                }

                if (isSDAdmin || (isSDSiteAdmin && !com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSites((Long) null, "ForHeader").isEmpty())) {
                    moduleVec.add("department");//No I18N
                }

                /*Site Admin will not see the rules created in helpdesk.*/
                if (!isHelpdeskConfig && isSDSiteAdmin && isIncidentBusinessRuleConfig) {
                    // Site-admin rules are offered only to users without HelpdeskConfig; users
                    // with HelpdeskConfig get rule through the later isIncidentBusinessRuleConfig
                    // check instead.
                    moduleVec.add("rule");//No I18N
                    siteAdminPermitted.add("rule");//No I18N
                }

                if (isSDAdmin) {
                    moduleVec.add("email");//No I18N
                    moduleVec.add("sms_configurations");
                    moduleVec.add("asset_booking_setting");//No I18N
                    moduleVec.add("booking_purpose");//No I18N
                    moduleVec.add("booking_field");//No I18N
                    moduleVec.add("asset_booking_status");//No I18N
                }
            }

            // The single-helpdesk layout adds orgdetails, location and orgroles, which the
            // multi-helpdesk block above does not.
            if (!is_mdh_setup && (wizardName == null || !wizardName.equals("reqFromCustom"))) {
                if (isSDAdmin) {
                    moduleVec.add("orgdetails");//No I18N
                    moduleVec.add("email");//No I18N
                    moduleVec.add("sms_configurations");
                    moduleVec.add("location");//No I18N
                }

                if (isSDAdmin || (isSDSiteAdmin && !com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSites((Long) null, "ForHeader").isEmpty())) {
                    moduleVec.add("site");//No I18N
                }

                if (isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(1))) {
                    moduleVec.add("ophours");//No I18N
                    siteAdminPermitted.add("ophours");//No I18N
                }

                if (isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(2))) {
                    moduleVec.add("holidays");//No I18N
                    siteAdminPermitted.add("holidays");//No I18N
                }

                if (isSDAdmin || (isSDSiteAdmin && !com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSites((Long) null, "ForHeader").isEmpty())) {
                    moduleVec.add("department");//No I18N
                }

                //Site Admin will not see the rules created in helpdesk.
                if (!isHelpdeskConfig && isSDSiteAdmin && isIncidentBusinessRuleConfig) {
                    moduleVec.add("rule");//No I18N
                    siteAdminPermitted.add("rule");//No I18N
                }

                if (isSDAdmin) {
                    moduleVec.add("orgroles");//No I18N
                }
            }

            //User wise settings
            if (wizardName == null || !wizardName.equals("reqFromCustom")) {

                // domain is listed here only when the Assets module is off; with Assets on it
                // comes from the asset block further down.
                if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && isSDAdmin) {
                    moduleVec.add("domain");//No I18N
                }

                if (isSDAdmin) {
                    moduleVec.add("role");//No I18N
                    moduleVec.add("requesterUDF");//No I18N
                }

                if (isSDAdmin || (isSDSiteAdmin && !com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSites((Long) null, "ForHeader").isEmpty())) {
                    moduleVec.add("requester");//No I18N
                    moduleVec.add("technician");//No I18N
                }

                // Queues follow the same site-admin permission pattern as operational hours and
                // holidays.
                if (isSDAdmin || (isSDSiteAdmin && permittedConfigs.contains(4))) {
                    moduleVec.add("queues");//No I18N
                    siteAdminPermitted.add("queues");//No I18N
                }

                if (isSDAdmin) {
                    moduleVec.add("userGroupsDef");//No I18N
                    // Directory and SAML settings are hidden for IT360 and for multi-helpdesk
                    // setups.
                    if (!ServiceDeskUtil.isIT360 && !is_mdh_setup) {
                        moduleVec.add("activeDirectory");//No I18N
                        moduleVec.add("LDAP");//No I18N
                        moduleVec.add("Saml");//No I18N
                    }
                    if (!is_mdh_setup) {
                        moduleVec.add("leaveType");//No I18N
                    }
                }

                if (isTechnicianAutoAssignConfig) {
                    moduleVec.add("technicianautoassign");//No I18N
                }
                if (isSDAdmin && ServiceDeskUtil.IS_TIMESHEET_ENABLED) {
                    moduleVec.add("TimesheetConfig");//No I18N
                }

            }
            //Common settings
            if (isCSIConfig) {
                moduleVec.add("category");//No I18N
            }

            if (isStatusConfig) {
                moduleVec.add("status");//No I18N
            }

            if (isLevelConfig) {
                moduleVec.add("level");//No I18N
            }

            if (isModeConfig) {
                moduleVec.add("mode");//No I18N
            }

            // Impact and urgency are offered only when the Problem or Change module is enabled.
            if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") || ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {

                if (isImpactConfig) {
                    moduleVec.add("impact");//No I18N
                }
                if (isUrgencyConfig) {
                    moduleVec.add("urgency");//No I18N
                }

            }

            if (isPriorityConfig) {
                moduleVec.add("priority");//No I18N

            }
            if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule") && isPriorityMatrixConfig) {
                moduleVec.add("priorityMatrix");//No I18N
            }
            if (isCommonRequestConfig) {
                moduleVec.add("requestType");//No I18N
            }

            if (isWorkLogConfig) {
                moduleVec.add("worklogType");//No I18N
            }

            if (isTaskConfig) {
                moduleVec.add("tasktypes");//No I18N
                moduleVec.add("task-templates");//No I18N
                moduleVec.add("TaskClosingRules");//No I18N
                moduleVec.add("taskautoaction");//No I18N
            }
            if (isWorkLogConfig) {
                moduleVec.add("worklog");//No I18N
            }
            // This is the only key in the common block that reqFromCustom hides.
            if ((wizardName == null || !wizardName.equals("reqFromCustom")) && (isSDAdmin || isHelpdeskConfig)) {
                moduleVec.add("notDefconfig");//No I18N
            }

            // checklists is added for every user, whatever the roles.
            moduleVec.add("checklists");//No I18N
            if (isSDAdmin || isHelpdeskConfig) {
                moduleVec.add("announcement-types");//No I18N
            }

            //Incidents
            if (isIncidentRequestConfig) {
                moduleVec.add("incident-templates");//No I18N
                moduleVec.add("fafr-incident-templates");
                moduleVec.add("reqUDF");//No I18N
            }

            if (isCommonRequestConfig) {
                moduleVec.add("requestclosurecode");//No I18N
                moduleVec.add("closerequestfilter");//No I18N                
            }

            //Answers
            if (isCommonRequestConfig) {
                moduleVec.add("ResolutionTemplate");//No I18N
                moduleVec.add("ReplyTemplate");//No I18N
            }

            // The plain service page is shown only while ServiceCatalog is off; with it on, the
            // catalogue pages further down are listed instead.
            if (!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog") && isServiceRequestConfig) {
                moduleVec.add("service");//No I18N
            }

            if (isCommonRequestConfig) {
                moduleVec.add("externalMenuAction");//No I18N
                moduleVec.add("externalAutoAction");//No I18N
            }

            if (isHelpdeskConfig) {
                moduleVec.add("rcf");//No I18N
            }

            if (isSDAdmin) {
                moduleVec.add("chats/settings");//No I18N
            }

            if (isRLCConfig) {
                moduleVec.add("rlc");//No I18N
            }

        if (wizardName == null || !wizardName.equals("reqFromCustom")) {

            // Rule and SLA pages need SDAdmin or HelpdeskConfig plus the specific configuration
            // role.
            if ((isSDAdmin || isHelpdeskConfig) && isIncidentBusinessRuleConfig) {
                moduleVec.add("rule");//No I18N
                siteAdminPermitted.add("rule");//No I18N
            }

            if ((isSDAdmin || isHelpdeskConfig) && isSLAConfig) {
                moduleVec.add("sla");//No I18N
            }
        }

            //Space
            if ("facility".equalsIgnoreCase(MDHSettings.getInstance().getPortalShortNameForHelpdesk()) && ServiceDeskUtil.getInstance().isModuleEnabled("Space") && isConfigureSpace) {
                // Space pages need a portal whose short name is facility (case ignored), the Space
                // module and the ConfigureSpace role.
                moduleVec.add("campus");//No I18N
                moduleVec.add("structure");//No I18N
                moduleVec.add("floor");//No I18N
                moduleVec.add("room");//No I18N
                moduleVec.add("space-amenities");//No I18N
                moduleVec.add("space-criticalities");//No I18N
                moduleVec.add("room-layouts");//No I18N
                moduleVec.add("space-statuses");//No I18N
                moduleVec.add("space-units");//No I18N
                moduleVec.add("space");//No I18N

                moduleVec.add("facility-service-templates");//No I18N
                moduleVec.add("facility-service");//No I18N
            }

        if (wizardName == null || !wizardName.equals("reqFromCustom")) {

            if (isSDAdmin) {
                // Problem and Change pages are only for SDAdmin and depend on those modules being
                // enabled.
                if (ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")) {
                    moduleVec.add("problemudf");//No I18N
                    moduleVec.add("problemmanclose");//No I18N
                }

                if (ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {

                    moduleVec.add("changetype");//No I18N
                    moduleVec.add("risk");//No I18N
                    moduleVec.add("reasonforchange");//No I18N
                    moduleVec.add("cab"); //NOI18N
                    moduleVec.add("changeroles"); //NOI18N
                    moduleVec.add("changestage");//No I18N
                    moduleVec.add("stageandstatus");//No I18N
                    moduleVec.add("changeworkflow");//No I18N
                    moduleVec.add("cwf");//No I18N
                    moduleVec.add("changeudf");//No I18N
                    moduleVec.add("changetemplate");//No I18N
                    moduleVec.add("changeclosurecode");//No I18N
                    moduleVec.add("changemanclose");//No I18N
                    moduleVec.add("changeslalistview");//No I18N
                    moduleVec.add("changeautoaction");//No I18N
                    moduleVec.add("ccf");//No I18N
                }
            }

            // Catalogue pages need both the ServiceRequestConfig role and the ServiceCatalog
            // module.
            if (isServiceRequestConfig && ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
                moduleVec.add("servicecategorylist");//No I18N
                moduleVec.add("modules/servicecatalog");//No I18N
                moduleVec.add("fafr-service-templates");//NOI18N
                moduleVec.add("servicecatalogudf");//No I18N
                moduleVec.add("modules/resource-questions");//No I18N
                moduleVec.add("modules/resource-sections");//No I18N
                moduleVec.add("servicecatalogsla");//No I18N
                moduleVec.add("servicecatalogbrules");//No I18N
            }

            if (isSDAdmin) {
                if (ServiceDeskUtil.getInstance().isModuleEnabled("Projects")) {

                    moduleVec.add("projecttypes");//No I18N
                    moduleVec.add("projectroles");//No I18N
                    moduleVec.add("projectstatus");//No I18N
                    moduleVec.add("projectsettings");//No I18N
                    moduleVec.add("project");//No I18N
                    moduleVec.add("project-templates");//No I18N
                    moduleVec.add("projectautoaction");//No I18N
                }

                if (ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {

                    // Agent, network and discovery pages appear only for an IT helpdesk; product,
                    // vendor and asset field pages appear for any helpdesk with Assets on.
                    if (MDHSettings.getInstance().isITHelpdesk()) {

                        moduleVec.add("agentsettings");//No I18N
                        moduleVec.add("credentials");//No I18N
                        moduleVec.add("domain");//No I18N
                        moduleVec.add("network");//No I18N
                        moduleVec.add("netDefconfig");//No I18N
                        moduleVec.add("ExportImport");

                        moduleVec.add("rcSettings");//No I18N
                        moduleVec.add("aesettings");//No I18N
                        moduleVec.add("sccmsettings");//No I18N
                        moduleVec.add("solarwindssettings");//No I18N
                        moduleVec.add("snmpConfigurations");//No I18N
                        moduleVec.add("dcinteg");
                    }

                    moduleVec.add("productType");//No I18N
                    moduleVec.add("product");//No I18N
                    moduleVec.add("vendor");//No I18N

                    if (MDHSettings.getInstance().isITHelpdesk()) {
                        moduleVec.add("wsUDF");//No I18N
                    }
                    moduleVec.add("assetUDF");//No I18N

                    moduleVec.add("resourceStateView");
                    // CI type pages need a local installation and CMDB enabled for these roles.
                    if (!checkIfAssetInstallationIsRemote() && ServiceDeskUtil.getInstance().isCMDBEnabled(roles)) {
                        moduleVec.add("ciType");//No I18N
                        moduleVec.add("relationshipType");//No I18N
                    }
                    if (MDHSettings.getInstance().isITHelpdesk()) {
                        moduleVec.add("softwareTypeView");
                        moduleVec.add("softwareCategoryView");
                        moduleVec.add("licenseudf");//No I18N
                        moduleVec.add("licenseTypes");//No I18N
                        moduleVec.add("agreementudf");//No I18N
                        moduleVec.add("importswlicenses");
                    }

                    moduleVec.add("purchaseudf");//No I18N
                    if (ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
                        moduleVec.add("prsettings"); //NO I18N
                        moduleVec.add("purchaserequestudf");//No I18N
                    }
                    moduleVec.add("purDefconfig");//No I18N
                    moduleVec.add("show_cost_center");//No I18N
                    moduleVec.add("show_gl_codes");//No I18N
                    // Currency configuration is hidden in multi-helpdesk setups.
                    if (!is_mdh_setup) {
                        moduleVec.add("currencyConfig");//No I18N
                    }

                    moduleVec.add("vendorServices");//No I18N
                    moduleVec.add("contractTypeView");
                    moduleVec.add("contractsUDF");//No I18N
                }
            }

            //Security settings
            if (isSDAdmin) {
                moduleVec.add("surveyconfig");//No I18N
                moduleVec.add("surveyglobalrules");//No I18N
                moduleVec.add("emailsettings");//No I18N
                moduleVec.add("surveyreports");//No I18N
                moduleVec.add("settings");//No I18N

                moduleVec.add("securitysettings");//No I18N
                // importssl appears only in single-helpdesk setups where the importssl enabled
                // flag in GlobalConfig is the string true.
                if (!is_mdh_setup && "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("enabled", "importssl"))) {
                    moduleVec.add("importssl");//No I18N
                }
                moduleVec.add("themes");//No I18N
                moduleVec.add("tfa");
                if (!is_mdh_setup) {
                    moduleVec.add("auto-update");//No I18N
                    moduleVec.add("backupschedule");//No I18N
                }
            }

            //Archive
            if (isDataArchiveConfig) {
                moduleVec.add("archive");//No I18N
            }

            //API
            if (isSDAdmin) {
                moduleVec.add("custom-schedules");//No I18N
                moduleVec.add("csf");//No I18N
                moduleVec.add("cbf");//No I18N
                moduleVec.add("api");//No I18N
                if (CustomModuleUtil.isCustomModuleEnabled()) {
                    moduleVec.add("custom-modules");//No I18N
                }
                if ("true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isEnabled", "OPtoODMigration"))) {
                    moduleVec.add("optood");
                }
                if (!is_mdh_setup) {
                    moduleVec.add("ProxySettings");//No I18N
                }
                moduleVec.add("PrivacySettings");//No I18N
                // Performance settings appear only while the current helpdesk is the default
                // helpdesk.
                if (MDHSettings.getInstance().getDefaultHelpdeskId() == MDHThreadLocal.getHelpdesk()) {
                    moduleVec.add("PerformanceSettings");//No I18N
                }
                moduleVec.add("translations");//No I18N
                moduleVec.add("pagescripts");//No I18N
                if (!ServiceDeskUtil.getInstance().isAssetBuild()) {
                    moduleVec.add("fosconfiguration");//No I18N
                    // fosreplication needs a Windows host, checked through the os.name prefix, and
                    // the Fos module.
                    if (System.getProperty("os.name").startsWith("Windows") && ServiceDeskUtil.getInstance().isModuleEnabled("Fos")) {
                        moduleVec.add("fosreplication");//No I18N
                    }

                    moduleVec.add("ziaconfigurations");//No I18N
                    moduleVec.add("zia-bot");
                }
                // These integration pages appear for single-helpdesk setups and for IT helpdesks
                // in multi-helpdesk setups.
                if (!is_mdh_setup || (is_mdh_setup && isITHelpDesk)) {
                    moduleVec.add("admanagerplus");//No I18N
                    moduleVec.add("adselfserviceplus");//No I18N
                    moduleVec.add("zrconfig");//No I18N
                    moduleVec.add("desktopcentral");//No I18N
                    moduleVec.add("mobiledevicemanagerplus");//No I18N
                    moduleVec.add("opmanager");//No I18N
                    moduleVec.add("passwordmanagerpro"); //No I18N
                    moduleVec.add("microsoftteams");//No I18N
                    moduleVec.add("outlookoffice");//No I18N
                    moduleVec.add("mscalendar");//No I18N
                    moduleVec.add("integrationkey");
                    if (ServiceDeskUtil.getInstance().isCTIEnabled()) {
                        moduleVec.add("telephony"); //No I18N
                    }
                }
                moduleVec.add("custom-link");
                if (!is_mdh_setup || (is_mdh_setup && isITHelpDesk)) {
                    moduleVec.add("jira");//No I18N
                }
            }
        }
        }
        else if (checkIfAssetInstallationIsRemote()) {
            // A remote asset installation gets a fixed list that ignores roles entirely.
            moduleVec.add("email");//No I18N
            moduleVec.add("notification");//No I18N
            moduleVec.add("requester");//No I18N
            moduleVec.add("technician");//No I18N
            if (!ServiceDeskUtil.isIT360) {
                moduleVec.add("activeDirectory");
                moduleVec.add("LDAP");
                moduleVec.add("Saml");
            }

            moduleVec.add("agentsettings");//No I18N
            moduleVec.add("credentials");//No I18N
            moduleVec.add("domain");//No I18N
            moduleVec.add("network");//No I18N
            moduleVec.add("netDefconfig");//No I18N
            moduleVec.add("ExportImport");//No I18N
            moduleVec.add("rcSettings");//No I18N
            moduleVec.add("aesettings");//No I18N
            moduleVec.add("sccmsettings");//No I18N
            moduleVec.add("integrationkey");//No I18N
            moduleVec.add("solarwindssettings");//No I18N
            moduleVec.add("snmpConfigurations");//No I18N
            moduleVec.add("dcinteg");//No I18N
            moduleVec.add("productType");//No I18N

            moduleVec.add("securitysettings");//No I18N
            moduleVec.add("ProxySettings");//No I18N
        }
        else {
            //Organization wise settings
            if (isSDAdmin) {
                // Without a remote installation, the asset build mostly gates on SDAdmin, with
                // site admins reaching sites, departments, requesters and technicians when they
                // have sites.
                moduleVec.add("orgdetails");//No I18N
                moduleVec.add("email");//No I18N
                moduleVec.add("location");//No I18N
                moduleVec.add("ProxySettings");//No I18N
            }

            if (isSDAdmin || (isSDSiteAdmin && !com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSites((Long) null, "ForHeader").isEmpty())) {
                moduleVec.add("site");//No I18N
                siteAdminPermitted.add("site");//No I18N

                moduleVec.add("department");//No I18N
                siteAdminPermitted.add("department");//No I18N
            }

            //User wise settings
            if (isSDAdmin) {
                moduleVec.add("notification");//No I18N
                moduleVec.add("role");//No I18N
                moduleVec.add("requesterUDF");//No I18N
            }

            if (isSDAdmin || (isSDSiteAdmin && !com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSites((Long) null, "ForHeader").isEmpty())) {
                moduleVec.add("requester");//No I18N
                siteAdminPermitted.add("requester");//No I18N
                moduleVec.add("technician");//No I18N
                siteAdminPermitted.add("technician");//No I18N
            }

            if (isSDAdmin) {
                if (!ServiceDeskUtil.isIT360) {
                    moduleVec.add("activeDirectory");//No I18N
                    moduleVec.add("LDAP");//No I18N
                    moduleVec.add("Saml");//No I18N
                }

                moduleVec.add("agentsettings");//No I18N
                moduleVec.add("credentials");//No I18N
                moduleVec.add("domain");//No I18N
                moduleVec.add("network");//No I18N
                moduleVec.add("netDefconfig");//No I18N
                moduleVec.add("ExportImport");
                moduleVec.add("rcSettings");//No I18N

                moduleVec.add("aesettings");//No I18N
                moduleVec.add("sccmsettings");//No I18N
                moduleVec.add("solarwindssettings");//No I18N
                moduleVec.add("snmpConfigurations");//No I18N
                moduleVec.add("dcinteg");
                moduleVec.add("productType");//No I18N
                moduleVec.add("product");//No I18N
                moduleVec.add("vendor");//No I18N
                moduleVec.add("wsUDF");//No I18N
                moduleVec.add("assetUDF");//No I18N

                moduleVec.add("resourceStateView");
                moduleVec.add("service");//No I18N
                // The CMDB group here also adds impact and ciImport, unlike the service desk
                // layout.
                if (!checkIfAssetInstallationIsRemote() && ServiceDeskUtil.getInstance().isCMDBEnabled(roles)) {
                    moduleVec.add("ciType");//No I18N
                    moduleVec.add("relationshipType");//No I18N
                    moduleVec.add("impact");//No I18N
                    moduleVec.add("ciImport");//No I18N
                }
                moduleVec.add("softwareTypeView");
                moduleVec.add("softwareCategoryView");
                moduleVec.add("licenseudf");//No I18N
                moduleVec.add("licenseTypes");//No I18N
                moduleVec.add("agreementudf");//No I18N
                moduleVec.add("importswlicenses");
                moduleVec.add("softwaremetering");//No I18N
                moduleVec.add("purchaseudf");//No I18N

                if (ServiceDeskUtil.getInstance().isPurchaseRequestEnabled()) {
                    moduleVec.add("prsettings"); //NO I18N
                    moduleVec.add("purchaserequestudf");//No I18N
                }

                moduleVec.add("purDefconfig");//No I18N
                moduleVec.add("show_cost_center");//No I18N
                moduleVec.add("show_gl_codes");//No I18N
                moduleVec.add("currencyConfig");//No I18N
                moduleVec.add("vendorServices");//No I18N
                moduleVec.add("contractTypeView");
                moduleVec.add("contractsUDF");//No I18N

                //security
                moduleVec.add("securitysettings");//No I18N
                moduleVec.add("importssl");//No I18N
                moduleVec.add("themes");//No I18N
                moduleVec.add("two-factor-auth");//No I18N
                moduleVec.add("auto-update");//No I18N
                moduleVec.add("backupschedule");//No I18N

                //API
                moduleVec.add("apisettings");//No I18N
                moduleVec.add("privacy-settings");//No I18N
                moduleVec.add("PerformanceSettings");//No I18N
                moduleVec.add("fosconfiguration");//No I18N
                if (System.getProperty("os.name").startsWith("Windows") && ServiceDeskUtil.getInstance().isModuleEnabled("Fos")) {
                    moduleVec.add("fosreplication");//No I18N
                }
            }
        }
        return moduleVec;
    }
  /**
   * Returns true only when GlobalConfig has a row with CATEGORY IsRemoteServer whose PARAMVALUE
   * equals true exactly (case-sensitive). All GlobalConfig rows are loaded and filtered in memory,
   * and a missing table or row gives false.
   */
  public boolean checkIfAssetInstallationIsRemote() throws Exception{
  Criteria criteria =null;  
  DataObject dataobject = DataAccessUtil.getInstance().get("GlobalConfig",criteria);   
  if(dataobject.containsTable("GlobalConfig")) {
      criteria=new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"IsRemoteServer",QueryConstants.EQUAL);
      Row globalConfigRow = dataobject.getRow("GlobalConfig", criteria);
      if(globalConfigRow!=null){
      String isRemote = (String) globalConfigRow.get("PARAMVALUE");   
      // PARAMVALUE must be non-null when the row exists, since equals is called on it.
      if(isRemote.equals("true")){
          return true;
      }else{
          return false;
      }  
    }else{
           return false;
      }
  }else{
        return false;
    } 
  
  }
  
    /**
     * Returns the SCHEDULE_ID of the schedule with exactly this name, using the first value when
     * several rows match.
     */
    private Long getScheduleIDByName(String scheduleName) throws Exception {
        logger.log(Level.INFO, "getScheduleIDByName - starts");
        logger.log(Level.FINE, "getScheduleIDByName - scheduleName:{0}", scheduleName);
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Schedule"));
        sql.addSelectColumn(Column.getColumn("Schedule", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        Long scheduleID = (Long) dObj.getFirstValue("Schedule", "SCHEDULE_ID");
        logger.log(Level.FINE, "getScheduleIDByName - scheduleID::{0}", new Object[]{scheduleID});
        return scheduleID;
    }
}
