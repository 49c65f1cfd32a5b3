package com.calvodex.servicedesk.authentication.internal;

import static com.calvodex.servicedesk.Browser.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.adsf.authfactor.impl.MFAConfigurationUtil;
import com.calvodex.adsf.impl.MFAConfigAuditImpl;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.Browser;
import com.calvodex.servicedesk.ProductServer;
import com.calvodex.servicedesk.SchedTestData;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The second factor at login and for sensitive operations and its administration over HTTP: the login form, the TFA routes of
 * WebClientServlet to TFAAction (mTCall on /RestAPI/TwoFactorAction, method on /RestAPI/WC/TwoFactorAction),
 * the two-factor framework and the product's plug-ins, mail caught by GreenMail.
 */
class TFAActionTest
{
    /**
     * LOGIN serves the step taken during login and picks the action from the mTCall parameter;
     * ADMIN serves the administration and picks it from the method parameter.
     */
    static final String LOGIN = "/RestAPI/TwoFactorAction", ADMIN = "/RestAPI/WC/TwoFactorAction";
    /**
     * Shared by every test of the class, so all mailed codes land in one inbox that nextMail
     * filters by recipient and message id.
     */
    static GreenMail mail;

    @BeforeAll
    static void start() throws Exception
    {
        // stop deletes the OutgoingMailServer row that has this server's SMTP port before stopping
        // the server itself.
        mail = SchedTestData.mailServer();
        for (String user : new String[] {"ti$1na", "toby", "tara", "olga"})
        {
            Long userId = Browser.addUser(user, "pw-" + user, "bcrypt");
            sql("INSERT INTO AaaContactInfo (EMAILID) VALUES (?)", user + "@127.0.0.1");
            // The contact row inserted just before is picked up as MAX(CONTACTINFO_ID), so the two
            // inserts must stay next to each other with no other contact insert between them.
            sql("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (?, (SELECT MAX(CONTACTINFO_ID) FROM AaaContactInfo))", userId);
        }
        // Must run before any login; until it does, a correct password alone would finish the
        // login.
        switchTwoFactor(true);
        // Two users are enrolled up front with mode 2 and their own address, so logIn works for
        // them at once; the first user in the list stays unenrolled for the first-time flow of the
        // login test.
        sql("INSERT INTO ADSTFAUserEnrollment (MODE_ID, LOGIN_NAME, DOMAIN_NAME, ATTRIBUTE_VALUE) VALUES (2, 'tara', '-', 'tara@127.0.0.1')");
        sql("INSERT INTO ADSTFAUserEnrollment (MODE_ID, LOGIN_NAME, DOMAIN_NAME, ATTRIBUTE_VALUE) VALUES (2, 'olga', '-', 'olga@127.0.0.1')");
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Leaves the global switch and the mail mode both off when the class is done.
        switchTwoFactor(false);
        sql("DELETE FROM OutgoingMailServer WHERE PORT = ?", mail.getSmtp().getPort());
        mail.stop();
    }

    /**
     * Both switches move together: the global flag in ADSTFAConfig and the mail mode row. Tests
     * that turn modes off restore both through this one call.
     */
    static void switchTwoFactor(boolean on) throws Exception
    {
        sql("UPDATE ADSTFAConfig SET IS_ENABLED = ?", on);
        sql("UPDATE ADSTFAProviderModes SET ENABLED = ? WHERE MODE_NAME = 'TFA_MAIL_AUTHENTICATOR'", on);
    }

    static JSONObject call(Browser browser, String path, String form) throws Exception
    {
        // The body must be JSON; an HTML or plain-text answer makes the JSONObject constructor
        // throw.
        return new JSONObject(browser.post(path, form).body());
    }

    static String enc(String value)
    {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Ids of messages already handed out; read.add returns false for an id seen before, so a mail
     * is never returned twice across tests.
     */
    static final java.util.Set<String> read = new java.util.HashSet<>();

    /** The first unread mail to the address: its subject, body and the code in it. */
    static String[] nextMail(String address) throws Exception
    {
        // Polls up to 50 times and sleeps 100 ms after each pass, so it waits about five seconds
        // before giving up.
        for (int wait = 0; wait < 50; wait++, Thread.sleep(100))
        {
            for (MimeMessage message : mail.getReceivedMessages())
            {
                // Only the first recipient is compared, and older mails to the same address are
                // skipped because their ids are already in read.
                if (message.getAllRecipients()[0].toString().equals(address) && read.add(message.getMessageID()))
                {
                    // The code is the first run of six digits in the body; for a body "Your code
                    // is 123456." it is "123456", and null when there is none.
                    Matcher code = Pattern.compile("\\d{6}").matcher(GreenMailUtil.getBody(message));
                    return new String[] {message.getSubject(), GreenMailUtil.getBody(message), code.find() ? code.group() : null};
                }
            }
        }
        throw new AssertionError("no mail to " + address);
    }

    /** Logs in with the password and the mailed code of an enrolled user. */
    static Browser logIn(String user) throws Exception
    {
        Browser browser = new Browser();
        browser.logIn(user, "pw-" + user, "");
        // For a user who is already enrolled, this call also mails the code (see the login test),
        // so no sendSecretCode is needed before verifying.
        assertTrue(call(browser, LOGIN, "mTCall=getEnrollmentDetails").getBoolean("IS_SUCCESS"));
        assertTrue(call(browser, LOGIN, "mTCall=verifySecretCode&secretCode=" + nextMail(user + "@127.0.0.1")[2]).getBoolean("IS_SUCCESS"));
        return browser;
    }

    static Object audited(String field) throws Exception
    {
        // sql yields the first column of the first row, so this is the newest audited value for
        // the field, or null when the field was never audited.
        return sql("SELECT NEW_VALUE FROM AdminAuditHistoryDiff WHERE FIELD = ? ORDER BY ID DESC", field);
    }

    @Test
    void aMailedCodeFinishesTheLoginAndAWrongCodeOrADroppedAttemptDoesNot() throws Exception
    {
        Browser browser = new Browser();
        // The right password on its own leads to the second-step page, not to the home page.
        HttpResponse<String> page = browser.logIn("ti$1na", "pw-ti$1na", "");
        assertTrue(page.body().contains("Verify it is you"), "the password leads to the second step");
        // Between the two steps the session holds only the login name; LoggedUserId appears only
        // after the code is verified.
        assertEquals("ti$1na", browser.session().getAttribute("TFA_LOGIN_NAME"));

        JSONObject details = call(browser, LOGIN, "mTCall=getEnrollmentDetails");
        // While unenrolled, the user's primary contact address is the one offered for the code.
        assertEquals("ti$1na@127.0.0.1", details.getString("AUTH_SECRET_KEY"));
        // Any other address is refused, so a code can only go to the primary one.
        assertFalse(call(browser, LOGIN, "mTCall=sendSecretCode&mailId=other@127.0.0.1").getBoolean("IS_SUCCESS"), "only the primary address");
        assertTrue(call(browser, LOGIN, "mTCall=sendSecretCode&mailId=ti$1na@127.0.0.1").getBoolean("IS_SUCCESS"));
        String[] sent = nextMail("ti$1na@127.0.0.1");
        // The body names the user and the domain "-", the same domain value that the enrollment
        // rows use.
        assertTrue(sent[1].contains("Dear ti$1na,") && sent[1].contains("Domain: -"), sent[1]);

        // The prefix "x" makes the code wrong: the answer fails and the home page still redirects
        // with 302.
        assertFalse(call(browser, LOGIN, "mTCall=verifySecretCode&secretCode=x" + sent[2]).getBoolean("IS_SUCCESS"));
        assertEquals(302, browser.get("/HomePage.do").statusCode());
        assertTrue(call(browser, LOGIN, "mTCall=verifySecretCode&secretCode=" + sent[2]).getBoolean("IS_SUCCESS"));
        assertEquals(200, browser.get("/HomePage.do").statusCode());
        // The right code logs the session in as the user's id and stores the address as that
        // user's enrollment.
        assertEquals(sql("SELECT USER_ID FROM AaaLogin WHERE NAME = 'ti$1na'"), browser.session().getAttribute("LoggedUserId"));
        assertEquals("ti$1na@127.0.0.1", sql("SELECT ATTRIBUTE_VALUE FROM ADSTFAUserEnrollment WHERE LOGIN_NAME = 'ti$1na'"));

        // enrolled now: the code comes with the enrollment details; a dropped attempt cannot use it
        Browser again = new Browser();
        again.logIn("ti$1na", "pw-ti$1na", "");
        // Now enrolled, the details carry MAIL_ID and a code is mailed at the same time.
        assertEquals("ti$1na@127.0.0.1", call(again, LOGIN, "mTCall=getEnrollmentDetails").getString("MAIL_ID"));
        String code = nextMail("ti$1na@127.0.0.1")[2];
        // Invalidating the session drops the half-done login, so the code mailed for it no longer
        // verifies.
        assertTrue(call(again, LOGIN, "mTCall=sessionInvalidate").getBoolean("IS_SUCCESS"));
        assertFalse(call(again, LOGIN, "mTCall=verifySecretCode&secretCode=" + code).getBoolean("IS_SUCCESS"));
        assertEquals(302, again.get("/HomePage.do").statusCode());
    }

    @Test
    void theAdministrationSavesSwitchesAndAuditsTheConfigurationAndServesEnrollmentsBrowsersAndBackupCodes() throws Exception
    {
        // This user is enrolled here, inside the test, so that deleteEnrolledUsers at the end has
        // an enrollment to remove.
        sql("INSERT INTO ADSTFAUserEnrollment (MODE_ID, LOGIN_NAME, DOMAIN_NAME, ATTRIBUTE_VALUE) VALUES (2, 'toby', '-', 'toby@127.0.0.1')");
        Browser admin = logIn("toby");

        JSONObject config = call(admin, ADMIN, "method=getTwoFactorAuthConfig");
        assertEquals("User name", config.getJSONArray("MACRO_ATTRIBUTES").getJSONObject(0).getString("CLIENT_VALUE"));
        // Reuses the PARAMS of the second entry in TFA_CONFIG_LIST (index 1) and changes only
        // SUBJECT; the self-enrollment mail later proves the new subject was saved.
        JSONObject mailMode = new JSONObject().put("MODE_NAME", "TFA_MAIL_AUTHENTICATOR").put("IS_ENABLED", true).put("PARAMS", config.getJSONArray("TFA_CONFIG_LIST").getJSONObject(1)
                .getJSONObject("PARAMS").put("SUBJECT", "Your code"));
        // The mode JSON is URL-encoded because it travels in a form body.
        assertTrue(call(admin, ADMIN, "method=saveTwoFactorModeConfig&TFA_MODE_CONFIG=" + enc(mailMode.toString())).getBoolean("IS_SUCCESS"));
        assertEquals("Your code", audited("subject"));
        // Every switch writes an audit row whose diff holds "disabled" or "enabled", and USERID on
        // the newest audit row is the administrator who made the change.
        assertTrue(call(admin, ADMIN, "method=enableDisableTwoFactorAuthConfig&IS_ENABLE=false").getBoolean("IS_SUCCESS"));
        assertEquals("disabled", audited("two_factor_authentication"));
        Long tobyId = (Long) sql("SELECT USER_ID FROM AaaLogin WHERE NAME = 'toby'");
        assertEquals(tobyId, sql("SELECT USERID FROM AdminAuditHistory ORDER BY ID DESC"), "the audit names who changed it");
        assertTrue(call(admin, ADMIN, "method=enableDisableTwoFactorAuthConfig&IS_ENABLE=true").getBoolean("IS_SUCCESS"));
        assertEquals("enabled", audited("two_factor_authentication"));

        // self-enrollment with another address, then the administrator's list and its deletion
        call(admin, ADMIN, "method=getSelfEnrollmentConfiguration");
        // Self-enrollment to a second address; the mail carries the subject saved above, and its
        // code confirms the new address.
        assertTrue(call(admin, ADMIN, "method=sendSelfEnrollmentSecretCode&mailId=toby2@127.0.0.1").getBoolean("IS_SUCCESS"));
        String[] sent = nextMail("toby2@127.0.0.1");
        assertEquals("Your code", sent[0]);
        assertTrue(call(admin, ADMIN, "method=verifySelfEnrollmentSecretCode&secretCode=" + sent[2]).getBoolean("IS_SUCCESS"));
        assertTrue(call(admin, ADMIN, "method=getUserEnrollmentConfig").getJSONArray("USER_ENROLLMENT_LIST").toString().contains("toby2@127.0.0.1"));

        // backup codes: generated, listed, exported; one of them stands in for the mailed code once
        String code = call(admin, ADMIN, "method=generateBackupVerificationCode").getJSONArray("BACKUP_CODES").getString(0);
        // Generation creates ten codes; the list shows all of them while none has been used.
        assertEquals(10, call(admin, ADMIN, "method=getBackupVerificationCode").getJSONArray("BACKUP_CODES").length());
        // The export is sent as a plain body that begins with the first generated code.
        assertTrue(admin.post(ADMIN, "method=exportBackupVerificationCode").body().startsWith(code));
        Browser other = new Browser();
        other.logIn("toby", "pw-toby", "");
        // A backup code stands in for the mailed code at login, and TRUST_BROWSER=true records
        // this browser as trusted; the list then drops from 10 to 9 codes.
        assertTrue(call(other, LOGIN, "mTCall=verifySecretCode&MODE_NAME=TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR&secretCode=" + code + "&TRUST_BROWSER=true").getBoolean("IS_SUCCESS"));
        assertEquals(9, call(admin, ADMIN, "method=getBackupVerificationCode").getJSONArray("BACKUP_CODES").length());

        // the trusted browser skips the second factor until it is deleted
        Object trustId = call(other, ADMIN, "method=getUserTrustedBrowsers").getJSONArray("TRUSTED_BROWSERS").getJSONObject(0).get("TRUST_ID");
        // After logout, the same browser (cookies kept) logs in straight to /HomePage.do because
        // it is trusted.
        other.get("/adsAuthenticator?logout=true");
        assertEquals("/HomePage.do", other.logIn("toby", "pw-toby", "").headers().firstValue("Location").get());
        // Once the trust entry is deleted, the next login answers 200 with the second-step page
        // instead of a redirect.
        assertTrue(call(other, ADMIN, "method=deleteUserTrustedBrowser&TRUST_ID=" + trustId).getBoolean("IS_SUCCESS"));
        other.get("/adsAuthenticator?logout=true");
        assertEquals(200, other.logIn("toby", "pw-toby", "").statusCode(), "the second step again");

        // USER_IDS takes a JSON array of ids; deleting an enrollment also removes the user's
        // backup codes, and the audit lists the deleted ids.
        assertTrue(call(admin, ADMIN, "method=deleteEnrolledUsers&USER_IDS=" + enc("[" + tobyId + "]")).getBoolean("IS_SUCCESS"));
        assertNull(sql("SELECT ATTRIBUTE_VALUE FROM ADSTFAUserEnrollment WHERE LOGIN_NAME = 'toby'"));
        assertNull(sql("SELECT VERIFICATION_CODE FROM ADSTFABackupVerificationCode WHERE LOGIN_NAME = 'toby'"));
        assertEquals("DELETED_USER_IDS: [" + tobyId + "]", audited("USER_ENROLLMENT_DELETION"));
    }

    @Test
    void theSecondFactorPageOffersNoAdministrationWithoutALogin() throws Exception
    {
        // A GET without any session; ProductServer.request returns an array whose third element is
        // the body, and that body is the second-step page.
        String[] answer = ProductServer.request("GET", "/TFALogin.do?method=enableDisableTwoFactorAuthConfig&IS_ENABLE=false");
        assertTrue(answer[2].contains("Verify it is you"), answer[2]);
        // The configuration is still enabled, so the administration method never ran.
        assertEquals(true, sql("SELECT IS_ENABLED FROM ADSTFAConfig"));
    }

    @Test
    void savingWithEveryModeOffOrEnablingWithoutAModeLeavesTwoFactorOff() throws Exception
    {
        Browser admin = logIn("tara");
        try
        {
            // The same mode settings, saved with IS_ENABLED false so that no mode is left on.
            JSONObject params = call(admin, ADMIN, "method=getTwoFactorAuthConfig").getJSONArray("TFA_CONFIG_LIST").getJSONObject(1).getJSONObject("PARAMS");
            String off = new JSONObject().put("MODE_NAME", "TFA_MAIL_AUTHENTICATOR").put("IS_ENABLED", false).put("PARAMS", params).toString();
            // With no mode left, the save still answers but with a status ending in this key, and
            // two-factor as a whole switches off; the audit records both changes together.
            assertTrue(call(admin, ADMIN, "method=saveTwoFactorModeConfig&TFA_MODE_CONFIG=" + enc(off)).getString("STATUS").endsWith("settings_saved_alert_enable_atleast_one_mode"));
            assertEquals(false, sql("SELECT IS_ENABLED FROM ADSTFAConfig"));
            assertEquals("disabled and TFA DISABLED SINCE ALL THE MODES ARE DISABLED", audited("tfa_mail_authenticator"));
            // Switching on while no mode is enabled is refused, and the flag stays false.
            assertTrue(call(admin, ADMIN, "method=enableDisableTwoFactorAuthConfig&IS_ENABLE=true").getString("STATUS").endsWith("enable_atleast_one_config"));
            assertEquals(false, sql("SELECT IS_ENABLED FROM ADSTFAConfig"), "the audit plug-in switches it back off");
        }
        finally
        {
            // Runs even when an assertion fails, because later tests log in through the mailed
            // code and need both switches on.
            switchTwoFactor(true);
        }
    }

    @Test
    void aDemoBuildRefusesToSaveOrSwitch() throws Exception
    {
        Browser admin = logIn("tara");
        // The private product Properties of the SDDataManager instance is reached by reflection
        // and changed in place, so the running server sees demo.build at once.
        Field field = SDDataManager.class.getDeclaredField("product");
        field.setAccessible(true);
        Properties product = (Properties) field.get(SDDataManager.getInstance());
        product.setProperty("demo.build", "true");
        try
        {
            for (String form : new String[] {"method=saveTwoFactorModeConfig&TFA_MODE_CONFIG=x", "method=enableDisableTwoFactorAuthConfig&IS_ENABLE=false"})
            {
                HttpResponse<String> answer = admin.post(ADMIN, form);
                // Both the save and the switch get this JSON body with a text/plain type; the demo
                // check answers before the payload is read, so even the invalid "x" gets it.
                assertEquals("{\"wSTATUS\":\"sdp.setup.orgdef.demoonline.jserror\"}", answer.body());
                assertTrue(answer.headers().firstValue("Content-Type").get().startsWith("text/plain"));
            }
            assertEquals(true, sql("SELECT IS_ENABLED FROM ADSTFAConfig"));
        }
        finally
        {
            // Reset in finally, so later tests can save and switch again.
            product.setProperty("demo.build", "false");
        }
    }

    @Test
    void aProtectedAdminOperationAsksForAMailedCodeOnceTwoFactorForAdminOperationsIsOn() throws Exception
    {
        Browser admin = logIn("olga");
        JSONObject mailMode = new JSONObject().put("MODE_NAME", "TFA_MAIL_AUTHENTICATOR").put("IS_ENABLED", true)
                .put("PARAMS", call(admin, ADMIN, "method=getTwoFactorAuthConfig").getJSONArray("TFA_CONFIG_LIST").getJSONObject(1).getJSONObject("PARAMS"));
        String save = "method=saveTwoFactorModeConfig&TFA_MODE_CONFIG=" + enc(mailMode.toString());
        // While no protection rule exists, the save goes through without a code.
        assertEquals(200, admin.post(ADMIN, save).statusCode(), "not protected while the rule is off");

        String settings = "/idsauthn/settings", update = "operation=update&input_data=";
        // The rule starts with no resources and a trust period of 61, so that each validation can
        // be reached in turn by fixing one field at a time.
        JSONObject on = new JSONObject().put("data", new JSONObject().put("attributes", new JSONObject().put("is_mfa_enabled", true)
                .put("resources", new org.json.JSONArray()).put("mfa_trust_period", 61).put("mfa_trust_period_unit_type", 2)));
        // With every mode off, the rule is refused first for lack of a mode; switchTwoFactor(true)
        // then turns the mail mode back on.
        sql("UPDATE ADSTFAProviderModes SET ENABLED = FALSE");
        assertEquals("Enable at least one two-factor authentication mode first.", call(admin, settings, update + enc(on.toString())).getString("status_msg"));
        switchTwoFactor(true);
        assertEquals("Choose at least one operation to protect.", call(admin, settings, update + enc(on.toString())).getString("status_msg"));
        on.getJSONObject("data").getJSONObject("attributes").getJSONArray("resources").put("Security_Settings");
        // Once a resource is chosen, 61 is out of the range 1 to 60; 10 is valid.
        assertEquals("The trust period must be between 1 and 60.", call(admin, settings, update + enc(on.toString())).getString("status_msg"));
        on.getJSONObject("data").getJSONObject("attributes").put("mfa_trust_period", 10);
        // A copy of the rule with unknown resources fails as a whole: nothing is stored for them
        // and nothing is audited.
        JSONObject unknown = new JSONObject(on.toString());
        unknown.getJSONObject("data").getJSONObject("attributes").put("is_mfa_enabled", false).getJSONArray("resources").put("Password_Policy").put("Reports");
        assertEquals("failure", call(admin, settings, update + enc(unknown.toString())).getString("status"));
        assertNull(sql("SELECT RESOURCE_NAME FROM IDSFwEndpointAccessRuleVsResources WHERE RESOURCE_NAME = 'Password_Policy'"));
        assertNull(audited("password_policy"), "no protection change is audited");
        // The valid rule is saved and audited as enabled, and the Security_Settings resource is
        // stored under saveTwoFactorModeConfig.
        assertEquals("success", call(admin, settings, update + enc(on.toString())).getString("status"));
        assertEquals("enabled", audited("is_mfa_enabled"));
        assertEquals("saveTwoFactorModeConfig", sql("SELECT RESOURCE_NAME FROM IDSFwEndpointAccessRuleVsResources WHERE RESOURCE_NAME = 'saveTwoFactorModeConfig'"));
        // getAllTFAEnabledResources takes the user and portal from the thread, so both are set
        // here and cleared in finally.
        MDHThreadLocal.setUserId((Long) sql("SELECT USER_ID FROM AaaLogin WHERE NAME = 'olga'"));
        MDHThreadLocal.setHelpdeskId(1L);
        try
        {
            org.json.JSONArray urls = MFAConfigurationUtil.getAllTFAEnabledResources().getJSONArray("/RestAPI/WC/TwoFactorAction");
            // The ADMIN path maps to two protected resources in this order, both picked by the
            // method parameter.
            assertEquals("saveTwoFactorModeConfig deleteEnrolledUsers", urls.getJSONObject(0).get("resourceName") + " " + urls.getJSONObject(1).get("resourceName"));
            assertEquals("method", urls.getJSONObject(0).get("operation_param"));
        }
        finally
        {
            MDHThreadLocal.clear();
        }
        JSONObject read = new JSONObject(admin.get(settings).body());
        assertEquals("mfa.config.operation.securitysettings.general.name", read.getJSONArray("data").getJSONObject(0).getJSONObject("attributes")
                .getJSONObject("authnsettings").getJSONObject("resources").getJSONArray("actions").getJSONObject(0).getString("display_name"));

        // A protected save is now refused with 403 and IDS_MFA_REQUIRED, and a code is mailed
        // under its own subject.
        HttpResponse<String> asked = admin.post(ADMIN, save);
        assertEquals(403, asked.statusCode());
        assertTrue(new JSONObject(asked.body()).getBoolean("IDS_MFA_REQUIRED"));
        String[] sent = nextMail("olga@127.0.0.1");
        assertEquals("Verification code for a protected operation", sent[0]);
        // The code travels as ids_mfa_code on the same request; a wrong code is refused again, the
        // right one lets the save through.
        assertEquals(403, admin.post(ADMIN, save + "&ids_mfa_code=x" + sent[2]).statusCode());
        assertEquals(200, admin.post(ADMIN, save + "&ids_mfa_code=" + sent[2]).statusCode());
        // Within the trust period of 10, the next save needs no code.
        assertEquals(200, admin.post(ADMIN, save).statusCode(), "within the trust period");
        assertEquals(200, admin.post(ADMIN, "method=getUserEnrollmentConfig").statusCode(), "an unprotected method");

        // With is_mfa_enabled false the rule stays stored but stops applying, so a fresh session
        // of another user saves freely.
        on.getJSONObject("data").getJSONObject("attributes").put("is_mfa_enabled", false);
        assertEquals("success", call(admin, settings, update + enc(on.toString())).getString("status"));
        assertEquals(200, logIn("tara").post(ADMIN, save).statusCode(), "not protected once the rule is off again");
    }

    @Test
    void anEsmSaveWithoutResourcesKeepsThePageScriptsProtected() throws Exception
    {
        // updateAccessRuleSettings is called directly; the user, the portal and the
        // IS_ESM_DIRECTORY flag all come from the thread.
        MDHThreadLocal.setUserId((Long) sql("SELECT USER_ID FROM AaaLogin WHERE NAME = 'tara'"));
        MDHThreadLocal.setHelpdeskId(1L);
        MDHThreadLocal.get().put("IS_ESM_DIRECTORY", true);
        try
        {
            JSONObject attributes = new JSONObject().put("resources", new org.json.JSONArray().put("field_form_rules"));
            // The first save stores field_form_rules as a protected resource.
            MFAConfigAuditImpl.getInstance().updateAccessRuleSettings(new JSONObject().put("data", new JSONObject().put("attributes", attributes)));
            // This save switches the rule off with no resources key at all, and the stored
            // resource remains.
            JSONObject off = new JSONObject().put("data", new JSONObject().put("attributes", new JSONObject().put("is_mfa_enabled", false)));
            assertEquals("success", MFAConfigAuditImpl.getInstance().updateAccessRuleSettings(off).getString("status"));
            assertEquals("field_form_rules", sql("SELECT RESOURCE_NAME FROM IDSFwEndpointAccessRuleVsResources WHERE RESOURCE_NAME = 'field_form_rules'"));
        }
        finally
        {
            MDHThreadLocal.clear();
        }
    }

    @Test
    void eachUrlsBlockOfASecurityFileTakesItsOwnResourceIds() throws Exception
    {
        java.io.File file = java.io.File.createTempFile("security-", ".xml");
        file.deleteOnExit();
        // The first urls block carries ids-urls-id on the block itself; the second block has
        // ids-url-id on one url only and nothing on the other.
        java.nio.file.Files.writeString(file.toPath(), "<security><urls ids-urls-id=\"save\"><url path=\"/a\"/></urls>"
                + "<urls><url path=\"/b\" ids-url-id=\"delete\"/><url path=\"/c\"/></urls></security>");
        // The private static method is reached by reflection and invoked with a null target.
        java.lang.reflect.Method rules = MFAConfigurationUtil.class.getDeclaredMethod("getAllURLRulesByMappingResourceXML", java.io.File[].class, java.util.Map.class, java.util.Map.class);
        rules.setAccessible(true);
        // The first map gives each id its resource name; the second map lists the same ids, each
        // set to false.
        java.util.Map<?, ?> urls = (java.util.Map<?, ?>) rules.invoke(null, new java.io.File[] {file}, new java.util.HashMap<>(java.util.Map.of("save", "saveIt", "delete", "deleteIt")),
                new java.util.HashMap<>(java.util.Map.of("save", false, "delete", false)));
        // A block-level id applies to the urls inside it, and a url-level id applies to that url
        // alone.
        assertEquals("saveIt", ((java.util.Map<?, ?>) ((java.util.List<?>) urls.get("/a")).get(0)).get("resourceName"));
        assertEquals("deleteIt", ((java.util.Map<?, ?>) ((java.util.List<?>) urls.get("/b")).get(0)).get("resourceName"));
        assertNull(urls.get("/c"), "a url without a resource id is not protected");
    }
}
