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

import org.json.JSONObject;

/** Two-factor settings: the global switch (ADSTFAConfig), the modes and the users' enrollments. */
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
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSTFAUserEnrollment"));
        query.addJoin(new Join("ADSTFAUserEnrollment", "ADSTFAProviderModes", new String[] {"MODE_ID"}, new String[] {"MODE_ID"}, QueryConstants.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ADSTFAUserEnrollment", "*"));
        query.addSelectColumn(Column.getColumn("ADSTFAProviderModes", "*"));
        query.setCriteria(new Criteria(Column.getColumn("ADSTFAUserEnrollment", "LOGIN_NAME"), loginName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("ADSTFAUserEnrollment", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false)));
        DataObject enrollment = DataAccess.get(query);
        JSONObject details = new JSONObject().put("IS_ENROLLED", enrollment.containsTable("ADSTFAUserEnrollment"));
        if (enrollment.containsTable("ADSTFAUserEnrollment"))
        {
            Row row = enrollment.getFirstRow("ADSTFAUserEnrollment");
            details.put("PAMMODULE_ID", row.getLong("MODE_ID"));
            details.put("PAMMODULE_NAME", enrollment.getFirstValue("ADSTFAProviderModes", "MODE_NAME"));
            details.put("ATTRIBUTE_VALUE", row.getString("ATTRIBUTE_VALUE"));
        }
        return details;
    }
}
