/* Stand-in for the two-factor framework (com.calvodex.ads.fw): see README, "Stand-ins". */
package com.calvodex.ads.fw.authentication.mfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;

/**
 * Moves a user's two-factor enrollment over to the sensitive-operation (MFA) framework. This
 * stand-in's MFA side reads the enrollments straight from ADSTFAUserEnrollment, so there is
 * nothing to move.
 */
public class MFAMigrationHandler
{
    public static void migrateTFAtoMFAEnrollment(String loginName, String domainName)
    {
    }

    /** Whether a second factor is asked for sensitive operations: an access rule with flag 3 (MFA). */
    public static boolean isMFAEnabled() throws Exception
    {
        return DataAccess.get("IDSFwEndpointAccessRule", new Criteria(Column.getColumn("IDSFwEndpointAccessRule", "ACCESS_TYPE_FLAG"), 3, QueryConstants.EQUAL)).containsTable("IDSFwEndpointAccessRule");
    }
}
