/*
 * Checks what the security filter does with requests that carry no login, an unknown or expired
 * API key, a valid key or a logged-in session. Each case is judged by the HTTP status, the
 * Location header or the JSON error body it gets back. API keys are rows put straight into
 * APIKeyDetails.
 */
package com.calvodex.servicedesk.security;

import static com.calvodex.servicedesk.Browser.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.servicedesk.Browser;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** Which requests the security filter lets through, as SdpAuthenticationProviderImpl decides. */
class SdpAuthenticationProviderImplTest
{
    /**
     * A refusal counts only when the HTTP status is 401 and the status_code in the body's
     * response_status is also 401. The first entry of messages must then be the expected message
     * key.
     */
    private static void assertRefusedAsJson(HttpResponse<String> response, String message)
    {
        assertEquals(401, response.statusCode());
        JSONObject status = new JSONObject(response.body()).getJSONObject("response_status");
        assertEquals(401, status.getInt("status_code"));
        assertEquals(message, status.getJSONArray("messages").getJSONObject(0).getString("message"));
    }

    @Test
    void aProtectedPageNeedsALogin() throws Exception
    {
        // A fresh Browser has no session, so the page answers with a redirect to the login page
        // rather than the page itself.
        HttpResponse<String> page = new Browser().get("/HomePage.do");
        assertEquals(302, page.statusCode());
        assertEquals("/Login.jsp", page.headers().firstValue("Location").get());
        // The login page must open without a login, or the redirect above would send a logged-out
        // user round in a loop.
        assertEquals(200, new Browser().get("/Login.jsp").statusCode());
    }

    @Test
    void anApiCallPassesWithAValidKeyOrALoginAndIsRefusedAsJsonOtherwise() throws Exception
    {
        Long userId = Browser.addUser("api", "pw-api", "bcrypt");
        // KEY-OK has no expiry time. KEY-OLD has an expiry time of 1, which lies long in the past,
        // so the filter must treat it as expired rather than unknown.
        sql("INSERT INTO APIKeyDetails (USERID, APIKEY, EXPIRYTIME) VALUES (?, 'KEY-OK', NULL), (?, 'KEY-OLD', 1)", userId, userId);
        assertRefusedAsJson(new Browser().get("/api/v3/requests"), "sdp.api.authentication.required");
        assertRefusedAsJson(new Browser().get("/api/v3/requests", "authtoken", "KEY-BAD"), "sdp.api.authentication.invalid_key");
        assertRefusedAsJson(new Browser().get("/api/v3/requests", "authtoken", "KEY-OLD"), "sdp.api.authentication.expired_key");
        // Past the filter there is no API servlet here: 404 means the call was let through.
        assertEquals(404, new Browser().get("/api/v3/requests", "authtoken", "KEY-OK").statusCode());
        // The same key is also accepted as the TECHNICIAN_KEY query parameter instead of the
        // authtoken header.
        assertEquals(404, new Browser().get("/api/v3/requests?TECHNICIAN_KEY=KEY-OK").statusCode());

        // The login half runs only when Browser.loginModuleInBuild() holds; otherwise JUnit marks
        // the rest skipped, not failed.
        Assumptions.assumeTrue(Browser.loginModuleInBuild(), "the login module is not in the build yet");
        Browser browser = new Browser();
        // The same Browser object is used for the next call, so its session carries the login and
        // the call needs no key.
        browser.logIn("api", "pw-api", "");
        assertEquals(404, browser.get("/api/v3/requests").statusCode());
    }
}
