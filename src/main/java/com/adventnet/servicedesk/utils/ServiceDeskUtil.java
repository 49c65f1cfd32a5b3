package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHLicense;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class ServiceDeskUtil
{
    private static final ServiceDeskUtil serviceDeskUtil = new ServiceDeskUtil();

    public static ServiceDeskUtil getInstance()
    {
        return serviceDeskUtil;
    }

    public String getSiteName(Long siteId) throws Exception
    {
        return getName("SiteDefinition", "SITEID", siteId, "SITENAME");
    }

    public String getDepartmentName(Long departmentId) throws Exception
    {
        return getName("DepartmentDefinition", "DEPTID", departmentId, "DEPTNAME");
    }

    public String getUserName(Long userId) throws Exception
    {
        return getName("AaaUser", "USER_ID", userId, "FIRST_NAME");
    }

    /** The name column of the row with the id, in any servicedesk instance; null when none. */
    private String getName(String tableName, String idColumn, Long id, String nameColumn) throws Exception
    {
        DataObject dObj = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(tableName, new Criteria(Column.getColumn(tableName, idColumn), id, 0));
        return dObj.containsTable(tableName) ? (String) dObj.getFirstRow(tableName).get(nameColumn) : null;
    }

    // schedules, notifications and the admin utilities
    public static boolean isIT360 = false;
    public static boolean IS_TIMESHEET_ENABLED = false;

    /** The instance registered under the key to replace a util class; no replacement is registered here, so the default. */
    public static Object getUtilClassInstance(String key, Object defaultInstance)
    {
        return defaultInstance;
    }

    public static boolean isMSPOrSCP()
    {
        return MDHLicense.isMSPOrSCP();
    }

    public static boolean isMSPLicense()
    {
        return MDHLicense.isMSPOrSCP() && !MDHLicense.isSCPLicense();
    }

    /** The time as "dd MMM yyyy, HH:mm" in the user's time zone and language; the default for no time. */
    public static String getDateAsString(Long userId, Long timeInMillis, String defaultValue) throws Exception
    {
        if (timeInMillis == null || timeInMillis <= 0)
        {
            return defaultValue;
        }
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy, HH:mm", ResourcesUtil.getInstance().getLocale(userId));
        format.setTimeZone(TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(userId)));
        return format.format(new Date(timeInMillis));
    }

    public Long getUserId()
    {
        return MDHThreadLocal.getUserId();
    }

    public String getUserName() throws Exception
    {
        return getUserName(getUserId());
    }

    /** The names of the user's roles: AaaLogin, AaaAccount, AaaAuthorizedRole, AaaRole. */
    private List<String> getRoles(Long userId) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
        query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 2));
        query.addSelectColumn(Column.getColumn("AaaRole", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
        DataObject dob = DataAccessUtil.getInstance().get(query);
        List<String> roles = new ArrayList<>();
        for (Iterator it = dob.getRows("AaaRole"); it.hasNext();)
        {
            roles.add((String) ((Row) it.next()).get("NAME"));
        }
        return roles;
    }

    public List getRole() throws Exception
    {
        return getRoles(getUserId());
    }

    public boolean isUserContainsRole(String role, Long userId) throws Exception
    {
        return getRoles(userId).contains(role);
    }

    /** The setting numbers a site admin may change (GlobalConfig SiteAdminPermittedSettings/SiteAdmin, comma-separated). */
    public HashSet<Integer> getSiteAdminPermittedSettings() throws Exception
    {
        HashSet<Integer> settings = new HashSet<>();
        String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("SiteAdminPermittedSettings", "SiteAdmin");
        if (value != null)
        {
            for (String setting : value.split(","))
            {
                if (!setting.trim().isEmpty())
                {
                    settings.add(Integer.valueOf(setting.trim()));
                }
            }
        }
        return settings;
    }

    /** The names of the sites the user (the current user for null) is associated with. */
    public Collection getSites(Long userId, String purpose) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("UserSite"));
        query.addJoin(new Join("UserSite", "SiteDefinition", new String[]{"SITEID"}, new String[]{"SITEID"}, 2));
        query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        query.setCriteria(new Criteria(Column.getColumn("UserSite", "USERID"), userId == null ? getUserId() : userId, 0));
        DataObject dob = DataAccessUtil.getInstance().get(query);
        List<String> sites = new ArrayList<>();
        for (Iterator it = dob.getRows("SiteDefinition"); it.hasNext();)
        {
            sites.add((String) ((Row) it.next()).get("SITENAME"));
        }
        return sites;
    }

    /** Whether the licence names the asset edition of the product. */
    public boolean isAssetBuild()
    {
        return "AdventNet CalvoDex AssetExplorer".equals(Wield.getInstance().getProductName());
    }

    public boolean isServiceDeskBuild()
    {
        return !isAssetBuild();
    }

    /** Whether the module is switched on in SDModules; an empty name names no module and is on. */
    public boolean isModuleEnabled(String module) throws Exception
    {
        if (module == null || module.isEmpty())
        {
            return true;
        }
        DataObject dob = DataAccessUtil.getInstance().get("SDModules", new Criteria(Column.getColumn("SDModules", "MODULENAME"), module, 0));
        return dob.containsTable("SDModules") && Boolean.TRUE.equals(dob.getFirstValue("SDModules", "ISENABLED"));
    }

    public boolean isCMDBEnabled(List roles) throws Exception
    {
        return isModuleEnabled("CMDB");
    }

    public boolean isPurchaseRequestEnabled() throws Exception
    {
        return isModuleEnabled("PurchaseRequest");
    }

    public boolean isCTIEnabled() throws Exception
    {
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("enabled", "CTI"));
    }

    /** Whether the current user is a technician of the current portal (PortalTechnicians). */
    public boolean isTechnician() throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
        query.addJoin(new Join("PortalTechnicians", "PortalUsers", new String[]{"ID"}, new String[]{"ID"}, 2));
        query.addSelectColumn(Column.getColumn("PortalTechnicians", "*"));
        query.setCriteria(new Criteria(Column.getColumn("PortalTechnicians", "USERID"), getUserId(), 0)
                .and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0)));
        return DataAccessUtil.getInstance().get(query).containsTable("PortalTechnicians");
    }

    /** Whether the acting user is left out of the notifications of their own actions (GlobalConfig IntelligentNotification/Notification). */
    public boolean isIntelligentNotificationEnabled() throws Exception
    {
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IntelligentNotification", "Notification"));
    }

    /** Whether notifications go out as HTML mail (GlobalConfig HtmlNotification/Notification). */
    public Boolean isHtmlEnabledForNotification() throws Exception
    {
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("HtmlNotification", "Notification"));
    }

    /** Every GlobalConfig row. */
    public DataObject getGlobalConfigCache() throws Exception
    {
        return DataAccessUtil.getInstance().get("GlobalConfig", (Criteria) null);
    }

    /** The product home, without a trailing separator. */
    public String getServerHomeDir()
    {
        return new File(SDDataManager.getInstance().getRootDir()).getPath();
    }

    /** The largest attachment, in MB (GlobalConfig MaxSize/FileAttachment), which also bounds a CSV file. */
    public String getFileAttachmentSize() throws Exception
    {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("MaxSize", "FileAttachment", "10");
    }

    /** Adds a system log (ErrorLog) entry. */
    public void populateSystemLog(String module, String subModule, String message, String cause, int type, int action) throws Exception
    {
        populateSystemLog(module, subModule, message, cause, type, action, getUserId());
    }

    /** Whether the current user holds the role in the current servicedesk instance. */
    public boolean isUserContainsRole(String role) throws Exception
    {
        return MDHUsers.getInstance().isUserContainsRole(role);
    }

    /** "Technician" when the current user is a technician of the current servicedesk instance, else "Requester". */
    public String getUserType()
    {
        return MDHUsers.getInstance().isPortalTechnician(getUserId(), MDHThreadLocal.getHelpdesk()) ? "Technician" : "Requester";
    }

    public static boolean isSCPLicense()
    {
        return MDHLicense.isSCPLicense();
    }

    // login
    /** The download URL of a sign-off attachment: /api/v3/<module>/<id>/sign_off/attachments/<id>/download. */
    public static final java.util.regex.Pattern SIGNOFF_ATTACHMENT_URL_PATTERN = java.util.regex.Pattern.compile("/api/v3/[a-z0-9_]+/\\d+/sign_off/attachments/\\d+/download");
    /** SSO ids whose sessions were ended here while their browsers may still send the SSO cookie. */
    private static final java.util.Set<String> INACTIVE_SESSION_IDS = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Logins by one-time password belong to the MSP edition. */
    public static boolean isOTPLoginEnabled()
    {
        return isMSPLicense();
    }

    /** Sign-off (GlobalConfig isEnabled/SignOff). */
    public boolean isSignoffEnabled() throws Exception
    {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("isEnabled", "SignOff", "false"));
    }

    /** The user's login name (AaaLogin), or null. */
    public Object getLoginNameFor(Long userId) throws Exception
    {
        DataObject login = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
        return login.containsTable("AaaLogin") ? login.getFirstValue("AaaLogin", "NAME") : null;
    }

    /** Adds a system log (ErrorLog) entry of the module. */
    public void populateErrorLog(String module, String message, String cause) throws Exception
    {
        populateSystemLog(module, null, message, cause, 1, 1);
    }

    public List<String> getAllInactiveSessionIDs()
    {
        return new ArrayList<String>(INACTIVE_SESSION_IDS);
    }

    /** The SSO id's session has been dealt with. */
    public void removeSession(String ssoId)
    {
        INACTIVE_SESSION_IDS.remove(ssoId);
    }

    // reporting integration
    /** Adds a system log (ErrorLog) entry owned by the given user. */
    public void populateSystemLog(String module, String subModule, String message, String cause, int type, int action, Long userId) throws Exception
    {
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("ErrorLog");
        row.set("ERRORMODULE", module);
        row.set("SUBERRORMODULE", subModule);
        row.set("MESSAGE", message);
        row.set("PROBABLECAUSE", cause);
        row.set("TYPE", type);
        row.set("ACTION", action);
        row.set("OWNERID", userId);
        row.set("OCCURREDTIME", System.currentTimeMillis());
        dob.addRow(row);
        DataAccessUtil.getInstance().add(dob);
    }

    /** An outgoing mail server is set (OutgoingMailServer). */
    public boolean isOutgoingMailConfigured() throws Exception
    {
        return !DataAccessUtil.getInstance().get("OutgoingMailServer", (Criteria) null).isEmpty();
    }

    /** The user's mail address (AaaContactInfo), or null. */
    public String getUserEMailID(long userId) throws Exception
    {
        for (Object[] user : getUserMailAddresses(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, 0)))
        {
            return (String) user[1];
        }
        return null;
    }

    /** The users of the mail addresses, by address; case-insensitive matching returns the addresses as given. */
    public java.util.HashMap getUserIDforEmailIDList(java.util.Set emailIDs, boolean isCaseSensitive) throws Exception
    {
        java.util.HashMap users = new java.util.HashMap();
        for (Object[] user : getUserMailAddresses(null))
        {
            for (Object emailID : emailIDs)
            {
                if (user[1] != null && (isCaseSensitive ? user[1].equals(emailID) : ((String) user[1]).equalsIgnoreCase((String) emailID)))
                {
                    users.put(emailID, user[0]);
                }
            }
        }
        return users;
    }

    private List<Object[]> getUserMailAddresses(Criteria criteria) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, 2));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        query.setCriteria(criteria);
        return com.calvodex.sdpod.v3api.utils.DButilities.getInstance().executeAndGetValueFromDB(query, false);
    }

    /** The date and time format the user sees (GlobalConfig DATEFORMAT/Personalize, else dd MMM yyyy, HH:mm). */
    public static String getTimeFormatForUser(long userId) throws Exception
    {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("DATEFORMAT", "Personalize", "dd MMM yyyy, HH:mm");
    }

    /** The installation's usage-tracking id (GlobalConfig TrackerID/METracking), or null. */
    public String getMETrackerID() throws Exception
    {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("TrackerID", "METracking");
    }

    /** Drops the cached credential of the request's user, so that its next request reads its roles again. */
    public boolean reloadCredentials(javax.servlet.http.HttpServletRequest request) throws Exception
    {
        com.adventnet.authentication.util.AuthUtil.flushCredentials();
        return true;
    }

    /** The host and port that the service desk answers on (GlobalConfig SERVER_URL/ServerSettings, else this machine). */
    public String getSDWebUrl() throws Exception
    {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("SERVER_URL", "ServerSettings", "127.0.0.1:" + System.getProperty("http.port", "8080"));
    }

    /** The current user's login (AaaLogin.LOGIN_ID). */
    public Long getLoginId() throws Exception
    {
        return (Long) DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), getUserId(), 0)).getFirstValue("AaaLogin", "LOGIN_ID");
    }

    /** Writes the text as the whole answer, of the content type, in UTF-8. */
    public static void writeResponse(javax.servlet.http.HttpServletResponse response, String content, String contentType, Object unused)
    {
        try
        {
            response.setContentType(contentType);
            response.setCharacterEncoding("UTF-8");
            response.getWriter().write(content);
            response.flushBuffer();
        }
        catch (java.io.IOException e)
        {
            throw new IllegalStateException("Answer not written", e);
        }
    }

    /** The user that the product itself acts as. */
    public Long getSystemUser()
    {
        return MDHUsers.getInstance().getSystemUser();
    }

    /** The scheme that the service desk answers on (GlobalConfig SERVER_SCHEME/ServerSettings, else http). */
    public String getScheme() throws Exception
    {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("SERVER_SCHEME", "ServerSettings", "http");
    }
}
