/*
 * Drives the running product server over HTTP through the Browser helper. Each test checks
 * redirects and cookies, and then checks the session attributes, the container principal and the
 * account tables, which are read through sql. The whole class is skipped when the login module is
 * not in the build. Some tests turn on global settings and turn them off again in finally, so
 * tests that follow log in the plain way.
 */
package com.adventnet.servicedesk.authentication.internal;

import static com.calvodex.servicedesk.Browser.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.servicedesk.Browser;
import com.calvodex.servicedesk.ProductServer;

import java.net.http.HttpResponse;

import javax.servlet.http.HttpSession;

import org.apache.catalina.realm.GenericPrincipal;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mindrot.jbcrypt.BCrypt;

/**
 * Logins over HTTP: the login page's form to /adsAuthenticator, the JAAS realm running
 * RememberMeLoginModule (conf/jaas.conf), the single sign-on valve, and the filters of web.xml.
 */
class LoginTest
{
    @BeforeAll
    static void loginModuleInBuild()
    {
        // An assumption, not an assertion: a build without the module skips the class instead of
        // failing it.
        Assumptions.assumeTrue(Browser.loginModuleInBuild(), "the login module is not in the build yet");
        // The returned port is not used; the call is made once before any test runs.
        ProductServer.port();
    }

    private static Object accountSessionStatus(Long userId) throws Exception
    {
        // Follows session to account to login by user id, and takes the row with the highest
        // SESSION_ID as the latest session.
        return sql("SELECT STATUS FROM AaaAccSession s JOIN AaaAccount a ON s.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaLogin l ON a.LOGIN_ID = l.LOGIN_ID"
                + " WHERE l.USER_ID = ? ORDER BY SESSION_ID DESC LIMIT 1", userId);
    }

    @Test
    void passwordLoginOpensTheSingleSignOnSessionWithRolesAndSessionDetails() throws Exception
    {
        // The third argument of logIn is extra form text that is added to the post; empty means a
        // plain login.
        Long userId = Browser.addUser("jane", "pass1", "bcrypt");
        Browser browser = new Browser();
        HttpResponse<String> login = browser.logIn("jane", "pass1", "");
        // Success is a 302 to /HomePage.do, and it must come with the single sign-on cookie.
        assertEquals(302, login.statusCode());
        assertEquals("/HomePage.do", login.headers().firstValue("Location").get());
        assertNotNull(browser.cookie("JSESSIONIDSSO"));
        assertEquals(200, browser.get("/HomePage.do").statusCode());

        HttpSession session = browser.session();
        assertEquals(userId, session.getAttribute("LoggedUserId"));
        assertEquals("LOCAL_AUTH", session.getAttribute("USER_AUTHENTICATED_TYPE"));
        assertEquals("-", session.getAttribute("USER_LOGGED_IN_DOMAIN"));
        assertNull(session.getAttribute("password_expired"));
        // The realm's principal carries the login name and the SDAdmin role.
        GenericPrincipal principal = (GenericPrincipal) browser.containerSession().getPrincipal();
        assertEquals("jane", principal.getName());
        assertTrue(principal.hasRole("SDAdmin"));
        assertEquals("ACTIVE", accountSessionStatus(userId));
    }

    @Test
    void theAdministratorWithItsFirstPasswordIsAskedToChangeIt() throws Exception
    {
        Browser browser = new Browser();
        // The administrator with its first password still reaches /HomePage.do. The session then
        // holds the strings "true" for password_expired and defaultUserAccount.
        assertEquals("/HomePage.do", browser.logIn("administrator", "administrator", "").headers().firstValue("Location").get());
        assertEquals("true", browser.session().getAttribute("password_expired"));
        assertEquals("true", browser.session().getAttribute("defaultUserAccount"));
    }

    @Test
    void refusedLoginsDropTheSession() throws Exception
    {
        Browser.addUser("kim", "right", "bcrypt");
        // There are four refusals: a wrong password, an unknown name, a name of 101 characters,
        // and a forged CSRF value. A non-empty third field means "forged" is sent in place of the
        // real token.
        String[][] attempts = {{"kim", "wrong", ""}, {"nobody", "right", ""}, {"k".repeat(101), "right", ""}, {"kim", "right", "&sdplogincsrfparam=forged"}};
        for (String[] attempt : attempts)
        {
            Browser browser = new Browser();
            browser.get("/Login.jsp");
            String pageSession = browser.cookie("JSESSIONID");
            // The form is built by hand so the CSRF value can be swapped. The real value is copied
            // from the sdplogincsrfcookie cookie.
            String form = "j_username=" + attempt[0] + "&j_password=" + attempt[1] + "&sdplogincsrfparam=" + (attempt[2].isEmpty() ? browser.cookie("sdplogincsrfcookie") : "forged");
            HttpResponse<String> login = browser.post("/adsAuthenticator", form);
            // The attempt's user name is used as the assertion message, so a failure shows which
            // refusal broke.
            assertEquals("/Login.jsp", login.headers().firstValue("Location").get(), attempt[0]);
            assertNull(browser.cookie("JSESSIONIDSSO"), attempt[0]);
            // The session opened by the login page must be gone from the server's manager after a
            // refusal.
            assertNull(ProductServer.context().getManager().findSession(pageSession), attempt[0]);
            assertEquals(302, browser.get("/HomePage.do").statusCode());
        }
    }

    @Test
    void aPasswordStoredWithAnotherAlgorithmIsStoredAsBcryptAfterAGoodLogin() throws Exception
    {
        // The password is stored as SHA-256 first. After a good login it must be stored as bcrypt
        // with factor 12, and a second login with the rewritten hash must still succeed.
        Long userId = Browser.addUser("legacy", "old-secret", "SHA-256");
        assertEquals("/HomePage.do", new Browser().logIn("legacy", "old-secret", "").headers().firstValue("Location").get());
        // Each query fills %s with the column to read from the user's stored password.
        String passwordOf = "SELECT %s FROM AaaPassword p JOIN AaaAccPassword ap ON p.PASSWORD_ID = ap.PASSWORD_ID JOIN AaaAccount a ON ap.ACCOUNT_ID = a.ACCOUNT_ID"
                + " JOIN AaaLogin l ON a.LOGIN_ID = l.LOGIN_ID WHERE l.USER_ID = ?";
        assertEquals("bcrypt", sql(String.format(passwordOf, "ALGORITHM"), userId));
        assertTrue(BCrypt.checkpw("old-secret", (String) sql(String.format(passwordOf, "PASSWORD"), userId)));
        assertEquals(12, sql(String.format(passwordOf, "FACTOR"), userId));
        assertEquals("/HomePage.do", new Browser().logIn("legacy", "old-secret", "").headers().firstValue("Location").get());
    }

    @Test
    void aRememberedLoginNeedsNoPasswordAndDoesNotRewriteTheStoredOne() throws Exception
    {
        Long userId = Browser.addUser("rita", "pw-rita", "SHA-256");
        Browser first = new Browser();
        first.logIn("rita", "pw-rita", "&rememberMe=true");
        // rememberMe=true sets mesdp to the login name, without HttpOnly, and a _rem token.
        // RememberMeDetails gets an expiry time in the future.
        String remembered = first.get("/HomePage.do").headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("mesdp=rita;")).findFirst().get();
        assertFalse(remembered.contains("HttpOnly"), "the login page's script reads the login name");
        String token = first.cookie("_rem");
        assertNotNull(token);
        assertTrue(((Number) sql("SELECT EXPIRYTIME FROM RememberMeDetails WHERE USERID = ?", userId)).longValue() > System.currentTimeMillis());

        // Put the old hash back: the remembered login below must leave it as it is.
        sql("UPDATE AaaPassword SET ALGORITHM = 'SHA-256', SALT = 's4lt', PASSWORD = ? WHERE PASSWORD_ID = (SELECT ap.PASSWORD_ID FROM AaaAccPassword ap"
                + " JOIN AaaAccount a ON ap.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaLogin l ON a.LOGIN_ID = l.LOGIN_ID WHERE l.USER_ID = ?)",
                com.adventnet.authentication.util.AuthUtil.getEncryptedPassword("pw-rita", "s4lt", "SHA-256"), userId);
        // The new browser has only the two remembered cookies and no session.
        Browser later = new Browser();
        later.setCookie("_rem", token);
        later.setCookie("mesdp", first.cookie("mesdp"));
        // as the login page's script posts it: the remembered login name, no password
        assertEquals("/HomePage.do", later.logIn(later.cookie("mesdp"), "", "").headers().firstValue("Location").get());
        assertEquals(200, later.get("/HomePage.do").statusCode());
        assertEquals("LOCAL_AUTH", later.session().getAttribute("USER_AUTHENTICATED_TYPE"));
        // A token that has been used is replaced. The stored algorithm stays SHA-256, which shows
        // a remembered login does not rehash the password.
        assertFalse(token.equals(later.cookie("_rem")), "the token is renewed after use");
        assertEquals("SHA-256", sql("SELECT ALGORITHM FROM AaaPassword p JOIN AaaAccPassword ap ON p.PASSWORD_ID = ap.PASSWORD_ID"
                + " JOIN AaaAccount a ON ap.ACCOUNT_ID = a.ACCOUNT_ID JOIN AaaLogin l ON a.LOGIN_ID = l.LOGIN_ID WHERE l.USER_ID = ?", userId));

        // a logout forgets the browser: its cookies go and the token no longer signs in
        String renewed = later.cookie("_rem");
        // After logout, the mesdp cookie is dropped. Sending the renewed token again with an empty
        // password is refused.
        later.get("/adsAuthenticator?logout=true");
        assertNull(later.cookie("mesdp"));
        later.setCookie("_rem", renewed);
        assertEquals("/Login.jsp", later.logIn("rita", "", "").headers().firstValue("Location").get());

        Browser forged = new Browser();
        forged.setCookie("_rem", "forged");
        // A token the server does not know is cleared from the browser on its next visit, and it
        // cannot sign in.
        forged.get("/adsAuthenticator");
        assertNull(forged.cookie("_rem"));
        assertEquals("/Login.jsp", forged.logIn("rita", "", "").headers().firstValue("Location").get());
    }

    @Test
    void logoutClosesTheAccountSession() throws Exception
    {
        Long userId = Browser.addUser("leo", "pw-leo", "bcrypt");
        Browser browser = new Browser();
        browser.logIn("leo", "pw-leo", "");
        assertEquals(200, browser.get("/HomePage.do").statusCode());
        assertEquals("ACTIVE", accountSessionStatus(userId));
        // Logout redirects to /Login.jsp and moves the account session from ACTIVE to CLOSED. A
        // later visit to /HomePage.do redirects again.
        assertEquals("/Login.jsp", browser.get("/adsAuthenticator?logout=true").headers().firstValue("Location").get());
        assertEquals("CLOSED", accountSessionStatus(userId));
        assertEquals(302, browser.get("/HomePage.do").statusCode());
    }

    @Test
    void aDueSecondFactorStopsTheLoginAfterThePassword() throws Exception
    {
        Browser.addUser("tess", "pw-tess", "bcrypt");
        // Turns on the mail second-factor mode and the global second-factor switch. Both are
        // turned off in finally.
        sql("UPDATE ADSTFAProviderModes SET ENABLED = TRUE WHERE MODE_NAME = 'TFA_MAIL_AUTHENTICATOR'");
        sql("UPDATE ADSTFAConfig SET IS_ENABLED = TRUE");
        try
        {
            Browser browser = new Browser();
            browser.logIn("tess", "pw-tess", "");
            // After the password alone there is no single sign-on cookie. The session holds
            // TFA_LOGIN_NAME but no LoggedUserId.
            assertNull(browser.cookie("JSESSIONIDSSO"));
            HttpSession session = browser.session();
            assertEquals("tess", session.getAttribute("TFA_LOGIN_NAME"));
            assertNull(session.getAttribute("LoggedUserId"));
            assertEquals(302, browser.get("/HomePage.do").statusCode());
        }
        finally
        {
            sql("UPDATE ADSTFAConfig SET IS_ENABLED = FALSE");
            sql("UPDATE ADSTFAProviderModes SET ENABLED = FALSE WHERE MODE_NAME = 'TFA_MAIL_AUTHENTICATOR'");
        }
    }
}
