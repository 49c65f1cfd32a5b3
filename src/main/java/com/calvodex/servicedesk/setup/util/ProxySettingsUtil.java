/*
 * Copies the first saved ProxySettings row into a form, and leaves the form empty when the table
 * has no rows. A proxy counts as configured only when that form has a non-blank host.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;

/** Reads the HTTP proxy saved in the ProxySettings table. */
public class ProxySettingsUtil
{
    private static ProxySettingsUtil proxySettingsUtil = new ProxySettingsUtil();

    public static ProxySettingsUtil getInstance()
    {
        return proxySettingsUtil;
    }

    public Boolean isProxyConfigured() throws Exception
    {
        return !getProxyDetails().isEmpty();
    }

    /** The saved proxy, or an empty form when none is saved. */
    public ProxySettingsForm getProxyDetails() throws Exception
    {
        ProxySettingsForm form = new ProxySettingsForm();
        // A null criteria reads the whole table; rows after the first are ignored.
        DataObject dob = DataAccessUtil.getInstance().get("ProxySettings", (Criteria) null);
        if (dob.containsTable("ProxySettings"))
        {
            Row row = dob.getFirstRow("ProxySettings");
            form.setProxyHost((String) row.get("PROXYHOST"));
            // The port is turned into text whatever its column type, and a null port stays null
            // instead of becoming the text "null".
            form.setProxyPort(row.get("PROXYPORT") == null ? null : String.valueOf(row.get("PROXYPORT")));
            form.setProxyUserName((String) row.get("USERNAME"));
            form.setProxyPassword((String) row.get("PASSWORD"));
        }
        return form;
    }
}
