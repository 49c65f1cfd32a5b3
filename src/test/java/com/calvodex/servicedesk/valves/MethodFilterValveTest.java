/*
 * Tests MethodFilterValve over real HTTP on the shared embedded server. An echo servlet is
 * registered at runtime, then requests go out before and after the disabled-methods setting is
 * written. The login URL is checked for GET, for POST and for GET within a session carrying the
 * saml attribute. Every request goes through call(), which never follows redirects, so 302 answers
 * and their Location header can be checked directly.
 */
package com.calvodex.servicedesk.valves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.ProductServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.junit.jupiter.api.Test;

/**
 * MethodFilterValve as conf/server.xml puts it in front of the web app, with its GlobalConfig
 * setting. The valve keeps the methods once it has read them, so PUT and TRACE stay disabled for
 * the later tests of the shared server.
 */
class MethodFilterValveTest
{
    /** Answers any method with the method and the request's RequestTimeLapse. */
    public static class EchoServlet extends HttpServlet
    {
        /**
         * Overriding service instead of doGet answers every method, including PUT and TRACE, which
         * the default HttpServlet would handle itself.
         */
        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException
        {
            response.getWriter().write(request.getMethod() + " " + request.getAttribute("RequestTimeLapse"));
        }
    }

    /**
     * Sends one request to the shared server and returns the connection once the status is known;
     * the cookie header is set only when one is given.
     */
    private static HttpURLConnection call(String method, String path, String cookie) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + ProductServer.port() + path).openConnection();
        connection.setRequestMethod(method);
        // Redirects are left unfollowed so the 302 to the error page stays visible to the test.
        connection.setInstanceFollowRedirects(false);
        if (cookie != null)
        {
            connection.setRequestProperty("Cookie", cookie);
        }
        // Reading the status code forces the request to be sent before the connection is handed
        // back.
        connection.getResponseCode();
        return connection;
    }

    /**
     * Reads the whole response body as UTF-8; HttpURLConnection throws here for error statuses, so
     * it is used only on requests expected to pass.
     */
    private static String body(HttpURLConnection connection) throws Exception
    {
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void disabledMethodsGet405AndTheLoginUrlTakesOnlyPost() throws Exception
    {
        // Registers the echo servlet at /valveEcho on the live context, so the valve in front of
        // the web app sees these requests.
        Context context = ProductServer.context();
        Wrapper echo = context.createWrapper();
        echo.setName("valveEcho");
        echo.setServletClass(EchoServlet.class.getName());
        context.addChild(echo);
        context.addServletMappingDecoded("/valveEcho", "valveEcho");

        // With the setting empty, every method passes.
        assertEquals("PUT", body(call("PUT", "/valveEcho", null)).split(" ")[0]);
        // TRACE also reaches the servlet while no method is disabled.
        assertEquals(200, call("TRACE", "/valveEcho", null).getResponseCode());

        // The value mixes a blank entry and a lower-case name; the checks below expect PUT and
        // TRACE both refused, so blanks and case must not matter.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("DISABLED_HTTP_METHODS", "SECURITY_SETTINGS", "PUT, ,Trace");
        HttpURLConnection put = call("PUT", "/valveEcho", null);
        assertEquals(405, put.getResponseCode());
        assertTrue(put.getContentType().startsWith("text/plain"));
        HttpURLConnection trace = call("TRACE", "/valveEcho", null);
        assertEquals(405, trace.getResponseCode());
        // The refused answer carries an empty Allow header.
        assertEquals("", trace.getHeaderField("Allow"));
        HttpURLConnection get = call("GET", "/valveEcho", null);
        String[] answer = body(get).split(" ");
        assertEquals("GET", answer[0]);
        // The servlet echoes RequestTimeLapse, which must parse as a long above zero for a request
        // that passed.
        assertTrue(Long.parseLong(answer[1]) > 0);
        // DELETE is not in the list, so it still passes.
        assertEquals("DELETE", body(call("DELETE", "/valveEcho", null)).split(" ")[0]);

        // The login URL: GET goes to the error page, POST passes, and so does GET in a SAML session.
        HttpURLConnection login = call("GET", "/j_security_check", null);
        assertEquals(302, login.getResponseCode());
        assertTrue(login.getHeaderField("Location").endsWith("/jsp/AuthError.jsp"));
        HttpURLConnection post = call("POST", "/j_security_check", null);
        // POST may be redirected elsewhere or not at all, but never to the error page.
        assertTrue(post.getHeaderField("Location") == null || !post.getHeaderField("Location").endsWith("/jsp/AuthError.jsp"));
        // Takes the JSESSIONID name=value pair, cut at the first ';', from the GET response that
        // created a session.
        String cookie = get.getHeaderFields().get("Set-Cookie").stream().filter(c -> c.startsWith("JSESSIONID=")).findFirst().get().split(";")[0];
        // Marks that server-side session as a SAML one through the context's session manager,
        // using the ID after '='.
        context.getManager().findSession(cookie.substring(cookie.indexOf('=') + 1)).getSession().setAttribute("saml", "true");
        HttpURLConnection saml = call("GET", "/j_security_check", cookie);
        // With the saml attribute set, GET on the login URL is no longer redirected.
        assertNotEquals(302, saml.getResponseCode());
    }
}
