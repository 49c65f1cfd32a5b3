/* Stand-in for the two-factor framework (com.calvodex.ads.fw): see README, "Stand-ins". */
package com.calvodex.ads.fw.authentication.mfa;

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
}
