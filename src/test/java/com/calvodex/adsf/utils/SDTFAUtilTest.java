/*
 * Checks that SDTFAUtil keeps the two-factor tables in step with account changes. enroll seeds one
 * row each in ADSTFAUserEnrollment, ADSTFABVCUserEnrollement and ADSTFATrust, and count reads them
 * back by login and domain. One test runs a single user through a rename, a domain rename, a mail
 * change and a delete in order, each step relying on the rows the previous one left. The other
 * tests cover a mail change with only a trust row, and the IS_ENABLED flag in ADSTFAConfig, which
 * is reset in a finally block.
 */
package com.calvodex.adsf.utils;

import static com.calvodex.servicedesk.Browser.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.Browser;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The enrollments follow the users' changes; the switch is the global one. */
class SDTFAUtilTest
{
    static void enroll(String login, String domain) throws Exception
    {
        // The stored ATTRIBUTE_VALUE equals the oldEmailID sent in the updates, so a request whose
        // newEmailID differs from it counts as a mail change for this enrollment.
        sql("INSERT INTO ADSTFAUserEnrollment (MODE_ID, LOGIN_NAME, DOMAIN_NAME, ATTRIBUTE_VALUE) VALUES (2, ?, ?, 'old@127.0.0.1')", login, domain);
        sql("INSERT INTO ADSTFABVCUserEnrollement (LOGIN_NAME, DOMAIN_NAME) VALUES (?, ?)", login, domain);
        // The trust token is the login followed by the domain, e.g. "uma-" for login uma in domain
        // "-".
        sql("INSERT INTO ADSTFATrust (LOGIN_NAME, DOMAIN_NAME, TRUST_TOKEN) VALUES (?, ?, ?)", login, domain, login + domain);
    }

    static Object count(String table, String login, String domain) throws Exception
    {
        // The table name is joined into the SQL text, while login and domain are bound parameters.
        // The result is compared with Long values such as 1L.
        return sql("SELECT COUNT(*) FROM " + table + " WHERE LOGIN_NAME = ? AND DOMAIN_NAME = ?", login, domain);
    }

    @Test
    void renamesFollowTheUserAndTheDomainAndAChangedMailOrADeletedUserDropsTheEnrollments() throws Exception
    {
        Long userId = Browser.addUser("uma", "pw-uma", "bcrypt");
        enroll("uma", "-");
        SDTFAUtil util = SDTFAUtil.getInstance();
        // Null domains on both sides correspond to rows stored under "-", and the same old and new
        // mail means only the login changes.
        JSONObject rename = new JSONObject().put("loginName", "ursula").put("oldLoginName", "uma").put("domainName", JSONObject.NULL).put("oldDomainName", JSONObject.NULL)
                .put("oldEmailID", "old@127.0.0.1").put("newEmailID", "old@127.0.0.1").put("userID", userId);
        util.handleME1FWUserEnrollmentDetails("userUpdate", rename);
        for (String table : new String[] {"ADSTFAUserEnrollment", "ADSTFABVCUserEnrollement", "ADSTFATrust"})
        {
            assertEquals(1L, count(table, "ursula", "-"), table);
            assertEquals(0L, count(table, "uma", "-"), table);
        }

        // The new domain is given as "corp" but read back as "CORP", so the stored domain name
        // comes out upper-cased.
        util.handleME1FWUserEnrollmentDetails("domainUpdate", new JSONObject().put("domainName", "corp").put("domainNameOld", "-"));
        assertEquals(1L, count("ADSTFATrust", "ursula", "CORP"));

        // The login row is brought in line with the renamed user before the next update, which
        // again identifies the user by userID.
        sql("UPDATE AaaLogin SET NAME = 'ursula', DOMAINNAME = 'CORP' WHERE USER_ID = ?", userId);
        // The same JSON object is reused, so userID and oldEmailID carry over. Here the domains
        // are objects with a "name", and only newEmailID changes.
        util.handleME1FWUserEnrollmentDetails("userUpdate", rename.put("loginName", "ursula").put("oldLoginName", "ursula").put("domainName", new JSONObject().put("name", "CORP"))
                .put("oldDomainName", new JSONObject().put("name", "CORP")).put("newEmailID", "new@127.0.0.1"));
        assertEquals(0L, count("ADSTFAUserEnrollment", "ursula", "CORP"), "a changed mail drops the enrollments");
        assertEquals(0L, count("ADSTFATrust", "ursula", "CORP"));

        // The rows are inserted again so the delete step has enrollments to remove; the delete
        // request carries only the user id.
        enroll("ursula", "CORP");
        util.handleME1FWUserEnrollmentDetails("userDelete", new JSONObject().put("delUserID", userId));
        assertEquals(0L, count("ADSTFABVCUserEnrollement", "ursula", "CORP"));
    }

    @Test
    void aMailChangeWithoutAMailEnrollmentKeepsTheOthers() throws Exception
    {
        Long userId = Browser.addUser("vera", "pw-vera", "bcrypt");
        // Only a trust row exists, with no mail enrollment, so the mail change from a@ to b@ must
        // leave this row in place.
        sql("INSERT INTO ADSTFATrust (LOGIN_NAME, DOMAIN_NAME, TRUST_TOKEN) VALUES ('vera', '-', 'vera-')");
        SDTFAUtil.getInstance().handleME1FWUserEnrollmentDetails("userUpdate", new JSONObject().put("loginName", "vera").put("oldLoginName", "vera")
                .put("domainName", JSONObject.NULL).put("oldDomainName", JSONObject.NULL).put("oldEmailID", "a@127.0.0.1").put("newEmailID", "b@127.0.0.1").put("userID", userId));
        assertEquals(1L, count("ADSTFATrust", "vera", "-"));
    }

    @Test
    void theSwitchIsTheGlobalOneForEveryUser() throws Exception
    {
        // The flag is set back to FALSE in the finally block, so a failed assertion does not leave
        // two-factor turned on for later tests.
        sql("UPDATE ADSTFAConfig SET IS_ENABLED = TRUE");
        try
        {
            // An arbitrary user id and an unknown login both return true, so neither argument
            // changes the result.
            assertTrue(SDTFAUtil.getInstance().isTwoFactorAuthEnabled(12345L));
            assertTrue(SDTFAUtil.getInstance().isTwoFactorAuthEnabled("nobody", "-"));
        }
        finally
        {
            sql("UPDATE ADSTFAConfig SET IS_ENABLED = FALSE");
        }
        assertFalse(SDTFAUtil.getInstance().isTwoFactorAuthEnabled());
    }
}
