/* Stand-in for the two-factor framework (com.calvodex.ads.fw): see README, "Stand-ins". */
package com.calvodex.ads.fw.authentication;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ADSAuthenticatorUtil
{
    /** The login levels: the password, then the second factor. */
    public static final Long FIRST_FACTOR_AUTH = 1L;
    public static final Long SECOND_FACTOR_AUTH = 2L;

    /** Every authenticator the framework knows, one per row of ADSTFAProviderModes. */
    public static List<ADSAuthDO> getAuthDOs() throws Exception
    {
        List<ADSAuthDO> authDOs = new ArrayList<ADSAuthDO>();
        DataObject modes = DataAccess.get("ADSTFAProviderModes", (com.adventnet.ds.query.Criteria) null);
        Iterator<Row> rows = modes.getRows("ADSTFAProviderModes");
        while (rows.hasNext())
        {
            Row row = rows.next();
            authDOs.add(new ADSAuthDO(row.getLong("MODE_ID"), row.getString("MODE_NAME")));
        }
        return authDOs;
    }
}
