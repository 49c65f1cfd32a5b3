/*
 * Adapts the integration framework's abstract hooks to the service desk platform. Nearly every
 * override forwards its arguments to a platform singleton (scheduling, data access, logging, mail,
 * resource bundles, OAuth, security), and the class keeps no fields of its own. A few methods
 * build queries themselves: the schedule lookups join Schedule to Task_Input on SCHEDULE_ID, and
 * the column lookups read ColumnAliases. The helpdesk context lives in MDHThreadLocal, so
 * loadMDHDetails must run on a thread before getCurrentHelpdeskID or getESMDir report that
 * helpdesk there. The OAuth methods build a client JSON from the configuration form and then hand
 * it to OauthUtil to store credentials and tokens.
 */
package com.calvodex.zrmeinteg.framework;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.servicedesk.authentication.oauth.util.OauthUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;
import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.recorder.DataRecorder;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;

import java.io.File;
import java.sql.Connection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.TransactionManager;

import org.json.JSONObject;

/**
 * Stateless, so one instance can serve every caller; results depend only on the arguments, the
 * platform singletons and the calling thread's helpdesk and user.
 */
public class ZRSDPFrameWorkImpl extends ZRMEFrameWorkHandler {
    @Override
    public void resumeTask(String taskTemplateName, String startDateStr, Long timePeriod, String unit) throws Exception {
        AdminUtil.getInstance().resumeTask(taskTemplateName, startDateStr, timePeriod, unit);
    }

    @Override
    public boolean isScheduleEnabled(String scheduleName) throws Exception {
        return AdminUtil.getInstance().isScheduleEnabled_ScheduleTable(scheduleName);
    }

    @Override
    public void suspendTask(String taskTemplateName) throws Exception {
        // Only ServiceDeskException is swallowed here; any other exception from the platform still
        // reaches the caller.
        try {
            AdminUtil.getInstance().suspendTask(taskTemplateName);
        } catch (ServiceDeskException e) {
            // a task that cannot be suspended is ignored
        }
    }

    @Override
    public DataObject getDataObject(SelectQuery sql) throws Exception {
        return DataAccessUtil.getInstance().get(sql);
    }

    @Override
    public void deleteData(Criteria cri) throws Exception {
        ResourcesUtil.getInstance().delete(cri);
    }

    @Override
    public void deleteData(DeleteQuery query) throws Exception {
        DeleteUtil.executeDelete(query);
    }

    @Override
    public String getUserTimeZone(Long userID) throws Exception {
        return ResourcesUtil.getInstance().getUserTimeZone(userID);
    }

    @Override
    public Scheduler getWorkEngine(String moduleName) throws Exception {
        return ResourcesUtil.getInstance().getTaskEngine(moduleName);
    }

    /**
     * Always writes the log entry without a user; populateUserAuditLog is the variant that
     * attributes it to the current user.
     */
    @Override
    public void populateAuditLog(String module, String message, String cause, int laudittype, int logLevel) throws Exception {
        ServiceDeskUtil.getInstance().populateSystemLog(module, "", message, cause, laudittype, logLevel);
    }

    @Override
    public void populateUserAuditLog(String module, String message, String cause, int laudittype, int logLevel) throws Exception {
        // With no logged-in user, such as on a scheduler thread, the entry falls back to the same
        // user-less form that populateAuditLog writes.
        Long userId = getUserId();
        if (userId == null) {
            ServiceDeskUtil.getInstance().populateSystemLog(module, "", message, cause, laudittype, logLevel);
        } else {
            ServiceDeskUtil.getInstance().populateSystemLog(module, "", message, cause, laudittype, logLevel, userId);
        }
    }

    @Override
    public Long getUserId() throws Exception {
        return ServiceDeskUtil.getInstance().getUserId();
    }

    @Override
    public String sendMailNotification(String toAddress, String subject, String mailContent, boolean copyToSDPAdmin) throws Exception {
        // Nothing is sent and null is returned when outgoing mail is not configured. When it is
        // configured, the system error notice always goes out, while toAddress is used only if
        // copyToSDPAdmin is true, and only that path returns a value.
        if (ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
            // The bridge class is loaded by name at runtime and built through its no-argument
            // constructor; loading or instantiation failures propagate to the caller as
            // exceptions.
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            sdpBridge.notifySystemError(subject, mailContent);
            if (copyToSDPAdmin) {
                return NotificationFactory.getInstance().sendMailNotification(toAddress, subject, mailContent);
            }
        }
        return null;
    }

    @Override
    public String getEmailIDforUserID(String userID) throws Exception {
        // The id arrives as text, so a null or non-numeric userID fails in Long.parseLong with
        // NumberFormatException before the platform is called.
        return ServiceDeskUtil.getInstance().getUserEMailID(Long.parseLong(userID));
    }

    @Override
    public String getRootDir() throws Exception {
        return SDDataManager.getInstance().getRootDir();
    }

    @Override
    public String getBuildNo() throws Exception {
        return SDDataManager.getInstance().getBuildNumber();
    }

    @Override
    public HashSet getIgnoreTableList() throws Exception {
        // A new set is built on every call, so callers may change it freely. HashSet matching is
        // exact and case-sensitive, so the names must be compared in the same case they are stored
        // here, including the mixed-case entry below.
        HashSet inValidTables = new HashSet();
        inValidTables.add("task_input");
        inValidTables.add("pendingindexrecords");
        inValidTables.add("pendinguploadrecords");
        inValidTables.add("PendingUniquePKModuleRecords");
        inValidTables.add("actablecolumns");
        inValidTables.add("dynamictables");
        inValidTables.add("servicemetatable");
        inValidTables.add("itservice");
        inValidTables.add("baseelement");
        inValidTables.add("errorlog");
        inValidTables.add("periodic");
        inValidTables.add("applicationstatus");
        inValidTables.add("globalconfig");
        inValidTables.add("aaaaccsession");
        inValidTables.add("scheduled_task");
        inValidTables.add("samlsp");
        inValidTables.add("connectivity_status");
        inValidTables.add("browserlogincount");
        inValidTables.add("calendar");
        inValidTables.add("ai_trainingjob");
        inValidTables.add("eventnotification");
        inValidTables.add("eventnotification_persview");
        inValidTables.add("agentsettings");
        inValidTables.add("backupschedule");
        inValidTables.add("lucenesettings");
        return inValidTables;
    }

    @Override
    public void populateModuleAdditionalFields(String moduleName) throws Exception {
        ZRUDFHandler.getInstance().populateModuleAdditionalFields(moduleName);
    }

    @Override
    public String getResourceBuldleString(String msgKey) throws Exception {
        return SDResourceBundle.getDefaultLocaleResourceBundle().getString(msgKey);
    }

    @Override
    public String getResourceBuldleString(String msgKey, Object[] param) throws Exception {
        return SDResourceBundle.getDefaultLocaleResourceBundle().getString(msgKey, param);
    }

    @Override
    public String getUSResourceBuldleString(String custom) throws Exception {
        return SDResourceBundle.getDefaultUSLocaleResourceBundle().getString(custom);
    }

    @Override
    public HashMap getProxyDetails() throws Exception {
        HashMap proxyDetails = new HashMap();
        ProxySettingsForm form = ProxySettingsUtil.getInstance().getProxyDetails();
        // An empty proxy form yields null rather than an empty map, so callers must check for null
        // before reading HOST or PORT.
        if (!form.isEmpty()) {
            proxyDetails.put("HOST", form.getProxyHost());
            proxyDetails.put("PORT", form.getProxyPort());
            proxyDetails.put("USERNAME", form.getProxyUserName());
            proxyDetails.put("PASSWORD", form.getProxyPassword());
            return proxyDetails;
        }
        return null;
    }

    @Override
    public HashMap getUserIDforEmailIDList(Set emailIDList) throws Exception {
        // Without the flag, the lookup runs case-sensitively, exactly as the two-argument overload
        // does when passed true.
        return ServiceDeskUtil.getInstance().getUserIDforEmailIDList(emailIDList, true);
    }

    @Override
    public HashMap getUserIDforEmailIDList(Set emailIDList, boolean isCaseSensitive) throws Exception {
        return ServiceDeskUtil.getInstance().getUserIDforEmailIDList(emailIDList, isCaseSensitive);
    }

    @Override
    public String getUserPersonalizedTimeFormat(long userId) throws Exception {
        return ServiceDeskUtil.getTimeFormatForUser(userId);
    }

    @Override
    public String getActiveDatabase() throws Exception {
        return ConnectionUtil.getActiveDBServer();
    }

    /**
     * A fresh bundle is built from the request on each call, unlike the default-locale bundle
     * methods above, which ignore the request.
     */
    @Override
    public String getRequestSDBundle(HttpServletRequest request, String key) throws Exception {
        return new SDResourceBundle(request).getString(key);
    }

    @Override
    public String getRequestSDBundle(HttpServletRequest request, String key, Object[] param) throws Exception {
        return new SDResourceBundle(request).getString(key, param);
    }

    @Override
    public String getMETrackerID() throws Exception {
        return ServiceDeskUtil.getInstance().getMETrackerID();
    }

    @Override
    public boolean reloadCredentials(HttpServletRequest request) throws Exception {
        return ServiceDeskUtil.getInstance().reloadCredentials(request);
    }

    @Override
    public Connection getDBConnection() throws Exception {
        return DBUtilities.getInstance().getConnection();
    }

    @Override
    public String getSelectQuery(SelectQuery sqlQuery) throws Exception {
        return RelationalAPI.getInstance().getSelectSQL(sqlQuery);
    }

    @Override
    public DataObject constructDataObject() throws Exception {
        return DataAccessUtil.getInstance().constructDataObject();
    }

    @Override
    public void addDataObject(DataObject dataObj) throws Exception {
        ResourcesUtil.getInstance().add(dataObj);
    }

    @Override
    public void updateDataObject(DataObject dataObj) throws Exception {
        ResourcesUtil.getInstance().update(dataObj);
    }

    @Override
    public String getNextScheduleTime(String scheduleName) throws Exception {
        // Schedule is joined to Task_Input on SCHEDULE_ID so that the single query yields the
        // task's next SCHEDULE_TIME for the named schedule.
        SelectQuery sqlImpl = new SelectQueryImpl(new Table("Schedule"));
        sqlImpl.addSelectColumn(Column.getColumn("Task_Input", "*"));
        sqlImpl.addSelectColumn(Column.getColumn("Schedule", "*"));
        sqlImpl.addJoin(new Join("Schedule", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, QueryConstants.INNER_JOIN));
        sqlImpl.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
        DataObject taskDO = DataAccessUtil.getInstance().get(sqlImpl);
        // An unknown schedule name leaves the object empty and the method returns null;
        // getLastExecutionTimeOfTask returns 0 in the same case.
        if (!taskDO.isEmpty()) {
            // getRow takes the first Task_Input row, so if several tasks share the schedule only
            // one of them is reported.
            Row taskRow = taskDO.getRow("Task_Input");
            Date fetchedDate = (Date) taskRow.get("SCHEDULE_TIME");
            GregorianCalendar cal = new GregorianCalendar(Locale.US);
            cal.setTime(fetchedDate);
            // The calendar gives back the same epoch milliseconds as the fetched date, and the
            // locale does not affect that value. The time is formatted with the current user's
            // personal time format; without a current user (a scheduler thread) in the default form.
            Long userId = getUserId();
            return DateTime.longdateToString((new Long(cal.getTimeInMillis())), userId == null ? null : getUserPersonalizedTimeFormat(userId));
        }
        return null;
    }

    @Override
    public String getColumnName(String columnAlias, String tableName) throws Exception {
        // Both conditions must match: the alias is looked up only within the given table, so the
        // same alias in two tables resolves separately.
        Criteria c = new Criteria(new Column("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL);
        c = c.and(new Criteria(new Column("ColumnAliases", "ALIASNAME"), columnAlias, QueryConstants.EQUAL));
        SelectQuery query = new SelectQueryImpl(new Table("ColumnAliases"));
        query.addSelectColumn(new Column("ColumnAliases", "COLUMNNAME"));
        query.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID"));
        query.setCriteria(c);
        DataObject daob = getDataObject(query);
        // If more than one alias row matches, the first row's COLUMNNAME is the one returned.
        Row row = daob.getFirstRow("ColumnAliases");
        return row.getString("COLUMNNAME");
    }

    @Override
    public JSONObject getColumnDetails(Object columnID) throws Exception {
        // The JSON keys columnName, columnAlias and tableName are what callers read back, so
        // renaming them changes the contract.
        JSONObject columnDetails = new JSONObject();
        SelectQuery query = new SelectQueryImpl(new Table("ColumnAliases"));
        query.addSelectColumn(new Column("ColumnAliases", "COLUMNNAME"));
        query.addSelectColumn(new Column("ColumnAliases", "ALIASNAME"));
        query.addSelectColumn(new Column("ColumnAliases", "TABLENAME"));
        query.addSelectColumn(new Column("ColumnAliases", "COLUMNALIASESID"));
        // The lookup is by the COLUMNALIASESID key, and columnID is passed to the criteria as
        // given without any conversion.
        Criteria c = new Criteria(new Column("ColumnAliases", "COLUMNALIASESID"), columnID, QueryConstants.EQUAL);
        query.setCriteria(c);
        DataObject daob = getDataObject(query);
        Row row = daob.getFirstRow("ColumnAliases");
        columnDetails.put("columnName", row.getString("COLUMNNAME"));
        columnDetails.put("columnAlias", row.getString("ALIASNAME"));
        columnDetails.put("tableName", row.getString("TABLENAME"));
        return columnDetails;
    }

    @Override
    public Long getLastExecutionTimeOfTask(String scheduleName) throws Exception {
        SelectQuery sqlImpl = new SelectQueryImpl(new Table("Schedule"));
        sqlImpl.addSelectColumn(Column.getColumn("Task_Input", "*"));
        sqlImpl.addSelectColumn(Column.getColumn("Schedule", "*"));
        sqlImpl.addJoin(new Join("Schedule", "Task_Input", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, QueryConstants.INNER_JOIN));
        sqlImpl.setCriteria(new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL));
        // This uses the same join as getNextScheduleTime but reads EXECUTION_START_TIME, going
        // through getDataObject rather than DataAccessUtil directly.
        DataObject taskDO = getDataObject(sqlImpl);
        if (!taskDO.isEmpty()) {
            Row taskRow = taskDO.getRow("Task_Input");
            Date fetchedDate = (Date) taskRow.get("EXECUTION_START_TIME");
            GregorianCalendar cal = new GregorianCalendar(Locale.US);
            cal.setTime(fetchedDate);
            // The calendar round trip returns the same epoch milliseconds as the stored date; for
            // example, a start time of 1,000 ms past the epoch comes back as 1000.
            return new Long(cal.getTimeInMillis());
        }
        // A missing schedule gives 0 rather than null, so callers can treat it as never run.
        return 0L;
    }

    @Override
    public TransactionManager getDBUserTransaction() throws Exception {
        return ResourcesUtil.getInstance().getUserTransaction();
    }

    @Override
    public Boolean isModuleEnabled(String moduleName) throws Exception {
        // The framework's module names are matched case-insensitively and mapped to the platform's
        // names; for example, "request" checks "Requests" and "Request Asset Map" checks "Assets".
        if ("Change".equalsIgnoreCase(moduleName)) {
            return ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
        } else if ("Request".equalsIgnoreCase(moduleName)) {
            return ServiceDeskUtil.getInstance().isModuleEnabled("Requests");
        } else if ("Assets".equalsIgnoreCase(moduleName) || "Request Asset Map".equalsIgnoreCase(moduleName)) {
            return ServiceDeskUtil.getInstance().isModuleEnabled("Assets");
        } else if ("Project".equalsIgnoreCase(moduleName)) {
            return ServiceDeskUtil.getInstance().isModuleEnabled("Projects");
        } else if ("Solutions".equalsIgnoreCase(moduleName)) {
            return ServiceDeskUtil.getInstance().isModuleEnabled("Solutions");
        }
        // Any name outside the five handled cases, including null, is treated as enabled.
        return Boolean.TRUE;
    }

    @Override
    public void updateforAA(String moduleid, String columnAlias, String oldValue, String newValue, String userIds, String valueType) throws Exception {
        DataRecorder.getInstance().updateforAA(moduleid, columnAlias, oldValue, newValue, userIds, valueType);
    }

    @Override
    public Long getCurrentHelpdeskID() {
        // The value is whatever loadMDHDetails or the platform last set on the calling thread;
        // other threads keep their own value.
        return MDHThreadLocal.getHelpdesk();
    }

    @Override
    public String getESMDir(String rootDir, String appUtilDir) {
        // For rootDir "/opt/app", helpdesk 3 and appUtilDir "/util", the result is "/opt/app" +
        // separator + "3/util". Because appUtilDir is appended with no separator, it must begin
        // with one itself, and a null helpdesk id is appended as the text null.
        return rootDir + File.separator + MDHThreadLocal.getHelpdesk() + appUtilDir;
    }

    @Override
    public String getHelpDeskName(Long helpdeskID) {
        return MDHSettings.getInstance().getHelpdeskName(helpdeskID);
    }

    @Override
    public void loadMDHDetails(Long helpdeskID) {
        // The id stays set on this thread until it is set again, so pooled threads keep the last
        // helpdesk they were given.
        MDHThreadLocal.setHelpdeskId(helpdeskID);
    }

    @Override
    public Long getHelpDeskIDForTask(DataObject taskDO) throws Exception {
        // The task's INSTANCE_ID links it to its ZRScheduleInfo row, and that row's HELPDESKID is
        // the value returned.
        Long taskID = null;
        if (taskDO.containsTable("Task_Input")) {
            taskID = (Long) taskDO.getFirstValue("Task_Input", "INSTANCE_ID");
            Criteria criteria = new Criteria(new Column("ZRScheduleInfo", "INSTANCEID"), taskID, QueryConstants.EQUAL);
            DataObject zrScheduleInfoDO = DataAccessUtil.getInstance().get("ZRScheduleInfo", criteria);
            return (Long) zrScheduleInfoDO.getFirstRow("ZRScheduleInfo").get("HELPDESKID");
        }
        // Reached only when the task object has no Task_Input table; the message includes the
        // whole data object to help trace the failing task.
        throw new Exception("Unable to find Helpdesk id From ZRScheduleInfo table\nTask DO ==>" + taskDO.toString());
    }

    @Override
    public String getMDHDynamicTableName(String tableName) {
        return MDHSettings.getInstance().getDynamicTableName(tableName);
    }

    @Override
    public JSONObject getZROauthCredentials(Object credID, boolean fetchRToken) throws Exception {
        JSONObject oauthJson = null;
        // A null credID skips every lookup and returns null; callers must check for it.
        if (credID != null) {
            OauthUtil oauthUtil = OauthUtil.getInstance();
            oauthJson = oauthUtil.getOauthClientJson(credID);
            // With fetchRToken set, the client JSON is extended with a refreshtoken entry taken
            // from the stored refresh token for that client.
            if (fetchRToken) {
                oauthJson.put("refreshtoken", oauthUtil.getRefreshToken(oauthJson).getValue());
            }
        }
        return oauthJson;
    }

    @Override
    public JSONObject generateOAUTHJson(ZRConfigurationDefForm form) throws Exception {
        // The client id and secret are copied from the form unchanged, and the auth and token URLs
        // are the form's accounts URL followed by a configured path, or a built-in path when none
        // is configured.
        JSONObject oauthJSON = new JSONObject();
        oauthJSON.put("clientid", form.getClientID());
        oauthJSON.put("clientsecret", form.getClientSecret());
        String oauthURL = ConfigurationInterface.getInstance().getToolParamsProperty("OAUTH_AUTH_URL");
        if (oauthURL != null) {
            oauthJSON.put("authurl", form.getAccountsURL() + oauthURL);
        } else {
            oauthJSON.put("authurl", form.getAccountsURL() + "/oauth/v2/auth");
        }
        String oauthTokenURL = ConfigurationInterface.getInstance().getToolParamsProperty("OAUTH_TOKEN_URL");
        if (oauthTokenURL != null) {
            oauthJSON.put("tokenurl", form.getAccountsURL() + oauthTokenURL);
        } else {
            oauthJSON.put("tokenurl", form.getAccountsURL() + "/oauth/v2/token");
        }
        String analyticsUrl = form.getURL();
        // The existing-sync test is a case-sensitive prefix check on the form URL, and a null or
        // empty URL counts as no existing sync.
        boolean isExistingZohoSync = (analyticsUrl != null && !analyticsUrl.equals("") && (analyticsUrl.startsWith("https://analyticsapi.zoho") || analyticsUrl.startsWith("https://analytics.zoho")));
        // Only the exact text "true" enables this flag; "TRUE" or "yes" leave it off.
        boolean enableZAInteg = ConfigurationInterface.getInstance().getToolParamsProperty("ENABLE_ZA_INTERGRATION") != null && ConfigurationInterface.getInstance().getToolParamsProperty("ENABLE_ZA_INTERGRATION").equals("true");
        // Scope precedence: an existing sync or the flag selects OAUTH_SCOPE; otherwise a ZROP
        // form selects APLUS_OAUTH_SCOPE; otherwise APLUSCLOUD_OAUTH_SCOPE stays in place.
        String oauthScope = ConfigurationInterface.getInstance().getToolParamsProperty("APLUSCLOUD_OAUTH_SCOPE");
        if (isExistingZohoSync || enableZAInteg) {
            oauthScope = ConfigurationInterface.getInstance().getToolParamsProperty("OAUTH_SCOPE");
        } else {
            if (form.isZROP()) {
                oauthScope = ConfigurationInterface.getInstance().getToolParamsProperty("APLUS_OAUTH_SCOPE");
            }
        }
        // When the selected property is null or empty, a built-in default is used, chosen by the
        // same branches. For example, with an empty URL, the flag off, a non-ZROP form and no
        // configured scope, the result is "MEAplus.fullaccess.all".
        if (oauthScope == null || oauthScope.equals("")) {
            oauthJSON.put("scope", (isExistingZohoSync || enableZAInteg) ? "ZohoAnalytics.fullaccess.all" : (form.isZROP()) ? "ZROP.modeling.all,ZROP.metadata.all,ZROP.usermanagement.all,ZROP.share.all,ZROP.data.all" : "MEAplus.fullaccess.all");
        } else {
            oauthJSON.put("scope", oauthScope);
        }
        return oauthJSON;
    }

    @Override
    public Object updateZROauthCredentials(ZRConfigurationDefForm form, OauthTokens tokens, Object credID, boolean isQuickSetup) throws Exception {
        OauthUtil oauthUtil = OauthUtil.getInstance();
        // The credentials are saved first because addOrUpdateOauthCredentials returns the id, new
        // or existing, that the tokens must then be stored under.
        JSONObject oauthJSON = generateOAUTHJson(form);
        credID = oauthUtil.addOrUpdateOauthCredentials(oauthJSON, credID);
        // credentialid must be in the JSON before storeTokens runs, since that JSON is how the
        // tokens are tied to the saved credentials.
        oauthJSON.put("credentialid", credID);
        // Quick setup saves only the client credentials; the tokens are stored only in the full
        // setup path.
        if (!isQuickSetup) {
            oauthUtil.storeTokens(oauthJSON, tokens, true);
        }
        return credID;
    }

    @Override
    public void deleteOauthCredentials(Object credID) throws Exception {
        // Credentials are removed before their tokens; with a null id, nothing is deleted.
        if (credID != null) {
            OauthUtil oauthUtil = OauthUtil.getInstance();
            oauthUtil.deleteOAuthCredentials(credID);
            oauthUtil.deleteOAuthTokens(credID);
        }
    }

    @Override
    public String decryptPassword(String encryptedpassword) throws Exception {
        return SecurityUtil.getInstance().decryptDataWithRSA(encryptedpassword);
    }

    @Override
    public String getSDWebURL() throws Exception {
        return ServiceDeskUtil.getInstance().getSDWebUrl();
    }

    @Override
    public String removeURLCharacters(String value) {
        // Each of the four characters is removed wherever it occurs; for example, "a/b?c#d&e"
        // becomes "abcde". Null is returned unchanged.
        if (value != null) {
            value = value.replace("#", "");
            value = value.replace("&", "");
            value = value.replace("/", "");
            value = value.replace("?", "");
        }
        return value;
    }

    @Override
    public String removeOSCommandInjectionChars(String value) throws Exception {
        return SecurityUtil.getInstance().removeOSCommandInjectionChars(value);
    }

    @Override
    public String getLoginNameFor(Long loginID) throws Exception {
        return String.valueOf(ServiceDeskUtil.getInstance().getLoginNameFor(loginID));
    }

    @Override
    public Object getResponseObject(HashMap requestObj) throws Exception {
        return IntegCommonUtil.getInstance().getResponseObject(requestObj);
    }

    @Override
    public void logRemoteCommand(String command) throws Exception {
        // Every command is logged under the fixed module name "AAIntegration", whatever the
        // caller's own module is.
        SecurityUtil.logRemoteCommand("AAIntegration", command);
    }

}
