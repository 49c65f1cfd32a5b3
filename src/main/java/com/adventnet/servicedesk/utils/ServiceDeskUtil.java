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
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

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

    /** The time in the user's date format (GlobalConfig DATEFORMAT/Personalize, else dd MMM yyyy, HH:mm); the default for no time. */
    public static String getDateAsString(Long userId, Long timeInMillis, String defaultValue) throws Exception
    {
        if (timeInMillis == null || timeInMillis <= 0)
        {
            return defaultValue;
        }
        String format = GlobalConfigUtil.getInstance().getGlobalConfigValue("DATEFORMAT", "Personalize", "dd MMM yyyy, HH:mm");
        return new SimpleDateFormat(format).format(new Date(timeInMillis));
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
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("ErrorLog");
        row.set("ERRORMODULE", module);
        row.set("SUBERRORMODULE", subModule);
        row.set("MESSAGE", message);
        row.set("PROBABLECAUSE", cause);
        row.set("TYPE", type);
        row.set("ACTION", action);
        row.set("OWNERID", getUserId());
        row.set("OCCURREDTIME", System.currentTimeMillis());
        dob.addRow(row);
        DataAccessUtil.getInstance().add(dob);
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
}
