/* Stand-in for the two-factor framework (com.calvodex.ads.fw): see README, "Stand-ins". */
package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two-factor settings: the global switch (ADSTFAConfig), the modes with their parameters
 * (ADSTFAProviderModes, ADSTFAModeParams) and the users' enrollments; and the product's plug-ins
 * named there: the audit class (ADSTFAConfig.AUDIT_CLASS) and each mode's handler (HANDLER_CLASS).
 */
public class ADSTwoFactorHandler
{
    private static final Logger LOGGER = Logger.getLogger(ADSTwoFactorHandler.class.getName());

    /** Whether two-factor authentication is switched on; false when it cannot be read. */
    public static boolean isTwoFactorAuthEnabled()
    {
        try
        {
            DataObject config = DataAccess.get("ADSTFAConfig", (Criteria) null);
            return config.containsTable("ADSTFAConfig") && Boolean.TRUE.equals(config.getFirstRow("ADSTFAConfig").getBoolean("IS_ENABLED"));
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Two-factor setting could not be read", e);
            return false;
        }
    }

    /** The switch holds for every user. */
    public static boolean isTwoFactorAuthEnabled(String loginName, String domainName)
    {
        return isTwoFactorAuthEnabled();
    }

    /** The ids of the enabled modes (ADSTFAProviderModes.ENABLED). */
    public static List<Long> getEnabledTFAModes() throws Exception
    {
        List<Long> modes = new ArrayList<Long>();
        DataObject enabled = DataAccess.get("ADSTFAProviderModes", new Criteria(Column.getColumn("ADSTFAProviderModes", "ENABLED"), Boolean.TRUE, QueryConstants.EQUAL));
        Iterator<Row> rows = enabled.getRows("ADSTFAProviderModes");
        while (rows.hasNext())
        {
            modes.add(rows.next().getLong("MODE_ID"));
        }
        return modes;
    }

    /**
     * The user's enrollment: IS_ENROLLED, and for an enrolled user PAMMODULE_ID, PAMMODULE_NAME
     * (the mode) and ATTRIBUTE_VALUE.
     */
    public static JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName) throws Exception
    {
        return getTwoFactorAuthUserDetails(loginName, domainName, null, null);
    }

    /** The user's enrollment in the one mode, as getTwoFactorAuthUserDetails(loginName, domainName). */
    public static JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName, String modeName) throws Exception
    {
        return getTwoFactorAuthUserDetails(loginName, domainName, new Criteria(Column.getColumn("ADSTFAProviderModes", "MODE_NAME"), modeName, QueryConstants.EQUAL), modeName);
    }

    /** The enrollment in the mode that modeCriteria picks (named modeName), or, with null, in the user's one mode. */
    private static JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName, Criteria modeCriteria, String modeName) throws Exception
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSTFAUserEnrollment"));
        query.addJoin(new Join("ADSTFAUserEnrollment", "ADSTFAProviderModes", new String[] {"MODE_ID"}, new String[] {"MODE_ID"}, QueryConstants.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ADSTFAUserEnrollment", "*"));
        query.addSelectColumn(Column.getColumn("ADSTFAProviderModes", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ADSTFAUserEnrollment", "LOGIN_NAME"), loginName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("ADSTFAUserEnrollment", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false))
                .and(modeCriteria));
        DataObject enrollment = DataAccess.get(query);
        JSONObject details = new JSONObject().put("IS_ENROLLED", enrollment.containsTable("ADSTFAUserEnrollment"));
        if (enrollment.containsTable("ADSTFAUserEnrollment"))
        {
            Row row = enrollment.getFirstRow("ADSTFAUserEnrollment");
            details.put("PAMMODULE_ID", row.getLong("MODE_ID"));
            details.put("PAMMODULE_NAME", modeCriteria == null ? enrollment.getFirstValue("ADSTFAProviderModes", "MODE_NAME") : modeName);
            details.put("ATTRIBUTE_VALUE", row.getString("ATTRIBUTE_VALUE"));
        }
        return details;
    }

    /** The mode's parameters (ADSTFAModeParams), such as the mail mode's SUBJECT and MESSAGE. */
    public static JSONObject getTwoFactorAuthProperties(String modeName) throws Exception
    {
        JSONObject properties = new JSONObject();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSTFAModeParams"));
        query.addJoin(new Join("ADSTFAModeParams", "ADSTFAProviderModes", new String[] {"MODE_ID"}, new String[] {"MODE_ID"}, QueryConstants.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ADSTFAModeParams", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ADSTFAProviderModes", "MODE_NAME"), modeName, QueryConstants.EQUAL));
        Iterator<Row> rows = DataAccess.get(query).getRows("ADSTFAModeParams");
        while (rows.hasNext())
        {
            Row row = rows.next();
            properties.put(row.getString("PARAM_NAME"), row.getString("PARAM_VALUE"));
        }
        return properties;
    }

    /** Drops every enrollment, backup code and trusted browser of the users (AaaUser ids). */
    public static void deleteUserEnrollment(JSONArray userIds)
    {
        try
        {
            for (int i = 0; i < userIds.length(); i++)
            {
                Iterator<Row> logins = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userIds.getLong(i), QueryConstants.EQUAL)).getRows("AaaLogin");
                while (logins.hasNext())
                {
                    Row login = logins.next();
                    for (String table : new String[] {"ADSTFAUserEnrollment", "ADSTFABVCUserEnrollement", "ADSTFABackupVerificationCode", "ADSTFATrust"})
                    {
                        DataAccess.delete(new Criteria(Column.getColumn(table, "LOGIN_NAME"), login.getString("NAME"), QueryConstants.EQUAL, false)
                                .and(new Criteria(Column.getColumn(table, "DOMAIN_NAME"), login.getString("DOMAINNAME"), QueryConstants.EQUAL, false)));
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.WARNING, "Enrollments of " + userIds + " could not be deleted", e);
        }
    }

    /** Switches two-factor authentication on or off. */
    public static void setTwoFactorConfigStatus(boolean isEnabled) throws Exception
    {
        com.adventnet.ds.query.UpdateQuery update = new com.adventnet.ds.query.UpdateQueryImpl("ADSTFAConfig");
        update.setUpdateColumn("IS_ENABLED", isEnabled);
        DataAccess.update(update);
    }

    /** Whether any mode is enabled. */
    public static boolean isTwoFactorModeEnabled() throws Exception
    {
        return !getEnabledTFAModes().isEmpty();
    }

    /** The enabled modes: MODE_ID, MODE_NAME, MODE_DISPLAY_NAME. */
    public static JSONArray getEnabledTwoFactorAuthConfig() throws Exception
    {
        JSONArray modes = new JSONArray();
        for (Object mode : getTwoFactorAuthConfig().getJSONArray("TFA_CONFIG_LIST"))
        {
            if (((JSONObject) mode).getBoolean("IS_ENABLED"))
            {
                modes.put(mode);
            }
        }
        return modes;
    }

    /** The whole configuration: IS_ENABLED and TFA_CONFIG_LIST, each mode with IS_ENABLED and its PARAMS. */
    public static JSONObject getTwoFactorAuthConfig() throws Exception
    {
        JSONArray modes = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSTFAProviderModes"));
        query.addSelectColumn(Column.getColumn("ADSTFAProviderModes", "*"));
        query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("ADSTFAProviderModes", "MODE_ID"), true));
        Iterator<Row> rows = DataAccess.get(query).getRows("ADSTFAProviderModes");
        while (rows.hasNext())
        {
            Row row = rows.next();
            modes.put(new JSONObject().put("MODE_ID", row.getLong("MODE_ID")).put("MODE_NAME", row.getString("MODE_NAME"))
                    .put("MODE_DISPLAY_NAME", row.getString("MODE_DISPLAY_NAME")).put("IS_ENABLED", Boolean.TRUE.equals(row.getBoolean("ENABLED")))
                    .put("PARAMS", getTwoFactorAuthProperties(row.getString("MODE_NAME"))));
        }
        return new JSONObject().put("IS_ENABLED", isTwoFactorAuthEnabled()).put("TFA_CONFIG_LIST", modes);
    }

    /** The handler the product registers for the mode (ADSTFAProviderModes.HANDLER_CLASS), or null. */
    public static Object getModeHandler(String modeName) throws Exception
    {
        DataObject mode = DataAccess.get("ADSTFAProviderModes", new Criteria(Column.getColumn("ADSTFAProviderModes", "MODE_NAME"), modeName, QueryConstants.EQUAL));
        String className = mode.containsTable("ADSTFAProviderModes") ? (String) mode.getFirstValue("ADSTFAProviderModes", "HANDLER_CLASS") : null;
        return className == null ? null : Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** The product's audit and configuration plug-in (ADSTFAConfig.AUDIT_CLASS), or null. */
    public static Object getAuditHandler() throws Exception
    {
        DataObject config = DataAccess.get("ADSTFAConfig", (Criteria) null);
        String className = config.containsTable("ADSTFAConfig") ? (String) config.getFirstValue("ADSTFAConfig", "AUDIT_CLASS") : null;
        return className == null ? null : Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
