/*
 * Checks two things the RememberMe filter does on each request. The login CSRF cookie is tied to
 * the visitor's session and is expired once the visitor logs in. A technician's availability
 * status is set to online on a request unless it was already marked otherwise. Parts that need a
 * login are skipped when the login module is not in the build.
 */
package com.adventnet.servicedesk.filter;

import static com.calvodex.servicedesk.Browser.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.Browser;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** The per-request housekeeping of the RememberMe filter, as web.xml puts it after the security filter. */
class RememberMeTest
{
    private static String setCookie(HttpResponse<String> response, String name)
    {
        // Returns the first Set-Cookie header for the name, or null if there is none. The added
        // "=" keeps a cookie whose name merely starts with the same text from matching.
        return response.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith(name + "=")).findFirst().orElse(null);
    }

    @Test
    void aVisitorGetsTheLoginCsrfCookieOfItsSessionAndLosesItOnceLoggedIn() throws Exception
    {
        Browser browser = new Browser();
        String cookie = setCookie(browser.get("/Login.jsp"), "sdplogincsrfcookie");
        String token = (String) browser.session().getAttribute("sdplogincsrfparam");
        // The cookie value equals the session's sdplogincsrfparam. Max-Age 21600 seconds is 6
        // hours.
        assertTrue(cookie.startsWith("sdplogincsrfcookie=" + token + ";"), cookie);
        assertTrue(cookie.contains("Max-Age=21600"), cookie);
        // A second visit in the same session keeps the same token.
        browser.get("/Login.jsp");
        assertEquals(token, browser.cookie("sdplogincsrfcookie"));

        Assumptions.assumeTrue(Browser.loginModuleInBuild(), "the login module is not in the build yet");
        browser.logIn("administrator", "administrator", "");
        // After login, the cookie is sent once with Max-Age=0 to remove it, and later responses do
        // not set it at all.
        assertTrue(setCookie(browser.get("/HomePage.do"), "sdplogincsrfcookie").contains("Max-Age=0"));
        assertNull(browser.cookie("sdplogincsrfcookie"));
        assertNull(setCookie(browser.get("/HomePage.do"), "sdplogincsrfcookie"));
    }

    @Test
    void aTechnicianIsSetOnlineUnlessMarkedOffline() throws Exception
    {
        Assumptions.assumeTrue(Browser.loginModuleInBuild(), "the login module is not in the build yet");
        Long userId = Browser.addUser("tom", "pw-tom", "bcrypt");
        // With availability marking on, a request sets the status to 1. A status of 2 set by hand
        // is left alone. The setting goes back to "false" in finally.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("isEnabled", "Tech_availability_marking", "true");
        try
        {
            Browser browser = new Browser();
            browser.logIn("tom", "pw-tom", "");
            browser.get("/HomePage.do");
            assertEquals(1L, ((Number) sql("SELECT STATUS FROM TECHNICIANSTATUS WHERE TECHNICIANID = ?", userId)).longValue());
            sql("UPDATE TECHNICIANSTATUS SET STATUS = 2 WHERE TECHNICIANID = ?", userId);
            browser.get("/HomePage.do");
            assertEquals(2L, ((Number) sql("SELECT STATUS FROM TECHNICIANSTATUS WHERE TECHNICIANID = ?", userId)).longValue());
        }
        finally
        {
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("isEnabled", "Tech_availability_marking", "false");
        }
    }
}
