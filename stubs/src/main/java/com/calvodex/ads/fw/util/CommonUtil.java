/* Stand-in for the two-factor framework (com.calvodex.ads.fw): see README, "Stand-ins". */
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Properties;

public class CommonUtil
{
    /** The login's NAME and DOMAINNAME (AaaLogin). */
    public static Properties getUserDetails(Long loginId) throws Exception
    {
        Properties details = new Properties();
        DataObject login = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
        if (login.containsTable("AaaLogin"))
        {
            Row row = login.getFirstRow("AaaLogin");
            details.setProperty("NAME", row.getString("NAME"));
            details.setProperty("DOMAINNAME", row.getString("DOMAINNAME"));
        }
        return details;
    }

    /** A framework setting of the product (ADSProductParams), or the default when it is not set. */
    public static String getProductParamValue(String paramName, String defaultValue) throws Exception
    {
        DataObject param = DataAccess.get("ADSProductParams", new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
        return param.containsTable("ADSProductParams") ? (String) param.getFirstValue("ADSProductParams", "PARAM_VALUE") : defaultValue;
    }
}
