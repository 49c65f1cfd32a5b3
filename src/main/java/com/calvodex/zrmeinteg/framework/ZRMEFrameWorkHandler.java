/*
 * Declares the platform services the integration calls: scheduling, persistence, audit logging,
 * mail, localisation, helpdesk paths and OAuth credentials. It loads one concrete binding by
 * reflection. The first call to getZRMEFrameWorkIMPL instantiates the named class, and later calls
 * return that same instance, so any state kept in the binding is shared by every caller in the
 * JVM. Classes in this document reach the platform only through that instance.
 */
package com.calvodex.zrmeinteg.framework;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.zrmeinteg.client.form.ZRConfigurationDefForm;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.TransactionManager;

import org.json.JSONObject;

/**
 * The hooks through which the reporting integration reaches the platform it runs in. The service
 * desk's binding is ZRSDPFrameWorkImpl.
 */
public abstract class ZRMEFrameWorkHandler
{
    private static final String FRAMEWORK_IMPL = "com.calvodex.zrmeinteg.framework.ZRSDPFrameWorkImpl";
    /**
     * Stays null until a load succeeds; if loading throws, the next call tries again.
     */
    private static ZRMEFrameWorkHandler frameWorkImpl = null;

    /** The platform's binding, loaded by its class name. */
    public static synchronized ZRMEFrameWorkHandler getZRMEFrameWorkIMPL() throws Exception
    {
        // Synchronized so that concurrent first calls create a single binding.
        if (frameWorkImpl == null)
        {
            // The named class must exist, extend this class and have an accessible no-argument
            // constructor. Otherwise the reflective call throws and the exception reaches the
            // caller.
            frameWorkImpl = (ZRMEFrameWorkHandler) Class.forName(FRAMEWORK_IMPL).getDeclaredConstructor().newInstance();
        }
        return frameWorkImpl;
    }

    /**
     * Callers in this document pass only the template name, with null start date, period and unit.
     */
    public abstract void resumeTask(String taskTemplateName, String startDateStr, Long timePeriod, String unit) throws Exception;
    public abstract boolean isScheduleEnabled(String scheduleName) throws Exception;
    /**
     * stopUploadActivities suspends the upload template through this method.
     */
    public abstract void suspendTask(String taskTemplateName) throws Exception;
    public abstract DataObject getDataObject(SelectQuery sql) throws Exception;
    /**
     * clearProcessedRecords passes each pending-records query's criteria here to delete the rows
     * that criteria selects.
     */
    public abstract void deleteData(Criteria cri) throws Exception;
    public abstract void deleteData(DeleteQuery query) throws Exception;
    public abstract String getUserTimeZone(Long userID) throws Exception;
    public abstract Scheduler getWorkEngine(String moduleName) throws Exception;
    public abstract void populateAuditLog(String module, String message, String cause, int laudittype, int logLevel) throws Exception;
    public abstract void populateUserAuditLog(String module, String message, String cause, int laudittype, int logLevel) throws Exception;
    public abstract Long getUserId() throws Exception;
    public abstract String sendMailNotification(String toAddress, String subject, String mailContent, boolean copyToSDPAdmin) throws Exception;
    public abstract String getEmailIDforUserID(String userID) throws Exception;
    /**
     * Base directory for the zreports tree and for the upload tool's common_params.conf.
     */
    public abstract String getRootDir() throws Exception;
    public abstract String getBuildNo() throws Exception;
    public abstract HashSet getIgnoreTableList() throws Exception;
    public abstract void populateModuleAdditionalFields(String moduleName) throws Exception;
    public abstract String getResourceBuldleString(String msgKey) throws Exception;
    public abstract String getResourceBuldleString(String msgKey, Object[] param) throws Exception;
    public abstract String getUSResourceBuldleString(String custom) throws Exception;
    /**
     * ReportClientWrapper reads the HOST and PORT keys of the result and treats a null result as
     * no proxy.
     */
    public abstract HashMap getProxyDetails() throws Exception;
    public abstract HashMap getUserIDforEmailIDList(Set emailIDList) throws Exception;
    public abstract HashMap getUserIDforEmailIDList(Set emailIDList, boolean isCaseSensitive) throws Exception;
    public abstract String getUserPersonalizedTimeFormat(long userId) throws Exception;
    public abstract String getActiveDatabase() throws Exception;
    public abstract String getRequestSDBundle(HttpServletRequest request, String key) throws Exception;
    public abstract String getRequestSDBundle(HttpServletRequest request, String key, Object[] param) throws Exception;
    public abstract String getMETrackerID() throws Exception;
    public abstract boolean reloadCredentials(HttpServletRequest request) throws Exception;
    public abstract Connection getDBConnection() throws Exception;
    public abstract String getSelectQuery(SelectQuery sqlQuery) throws Exception;
    /**
     * DataRecorder builds an empty data object with this method, fills it with rows and saves them
     * in one addDataObject call.
     */
    public abstract DataObject constructDataObject() throws Exception;
    public abstract void addDataObject(DataObject dataObj) throws Exception;
    public abstract void updateDataObject(DataObject dataObj) throws Exception;
    public abstract String getNextScheduleTime(String scheduleName) throws Exception;
    public abstract String getColumnName(String columnAlias, String tableName) throws Exception;
    public abstract JSONObject getColumnDetails(Object columnID) throws Exception;
    public abstract Long getLastExecutionTimeOfTask(String scheduleName) throws Exception;
    public abstract TransactionManager getDBUserTransaction() throws Exception;
    public abstract Boolean isModuleEnabled(String moduleName) throws Exception;
    public abstract void updateforAA(String moduleid, String columnAlias, String oldValue, String newValue, String userIds, String valueType) throws Exception;
    /**
     * Keys the per-helpdesk client cache in ReportClientWrapper, so it must return the same ID for
     * the same helpdesk.
     */
    public abstract Long getCurrentHelpdeskID();
    /**
     * Turns a root directory and a relative path into the helpdesk's file path.
     * ConfigurationInterface and DataSyncer build their file paths with it.
     */
    public abstract String getESMDir(String rootDir, String appUtilDir);
    public abstract String getHelpDeskName(Long helpdeskID);
    public abstract void loadMDHDetails(Long helpdeskID);
    public abstract Long getHelpDeskIDForTask(DataObject taskDO) throws Exception;
    public abstract String getMDHDynamicTableName(String tableName);
    /**
     * With fetchRToken true, ReportClientWrapper expects the result to hold the CLIENTID,
     * CLIENTSECRET and REFRESHTOKEN keys.
     */
    public abstract JSONObject getZROauthCredentials(Object credID, boolean fetchRToken) throws Exception;
    public abstract JSONObject generateOAUTHJson(ZRConfigurationDefForm form) throws Exception;
    public abstract Object updateZROauthCredentials(ZRConfigurationDefForm form, OauthTokens tokens, Object credID, boolean isQuickSetup) throws Exception;
    public abstract void deleteOauthCredentials(Object credID) throws Exception;
    public abstract String decryptPassword(String encryptedpassword) throws Exception;
    public abstract String getSDWebURL() throws Exception;
    public abstract String removeURLCharacters(String value);
    public abstract String removeOSCommandInjectionChars(String value) throws Exception;
    public abstract String getLoginNameFor(Long loginID) throws Exception;
    public abstract Object getResponseObject(HashMap requestObj) throws Exception;
    public abstract void logRemoteCommand(String command) throws Exception;
}
