/*
 * Starts the product server once, then loads conf/ui_routes.json and adds test routes of each
 * kind. These are a plain path string, a struts action, a paths map with default and sub paths,
 * and a struts action with a method parameter and named forwards. The result goes into the
 * UI_ROUTES cache. Each test sends real HTTP requests and reads the status, Location and body to
 * see which route WebClientServlet chose and how it passed on ids and forwards.
 */
package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.ProductServer;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Routing by conf/ui_routes.json through WebClientServlet as web.xml maps it. */
class WebClientServletTest
{
    private static final String PROBE = RouteProbeAction.class.getName();

    @BeforeAll
    static void routes() throws Exception
    {
        // The server must be running, and its product home set, before the routes file is read and
        // the cache filled.
        ProductServer.port();
        // The path is relative to the working directory, whose parent is the product home that
        // ProductServer uses.
        JSONObject routes = CommonUtil.getInstance().readJSONFile("../conf/ui_routes.json");
        routes.put("home.do", "/jsp/HomePage.jsp");
        routes.put("probe", new JSONObject().put("struts", new JSONObject().put("actionClass", PROBE)));
        // A "mod" request with a first segment of "sub" goes to the sub path and any other goes to
        // the default. A trailing numeric segment becomes entityId.
        routes.put("mod", new JSONObject().put("paths", new JSONObject().put("default", "/RestAPI/probe").put("sub", "/RestAPI/probe/sub")));
        // "parameter" names the request parameter that picks the action method. "away" is a
        // redirect forward, while "home" is a plain forward.
        routes.put("probe.do", new JSONObject().put("struts", new JSONObject().put("actionClass", PROBE).put("parameter", "method")
                .put("forwards", new JSONObject().put("home", "/jsp/HomePage.jsp")
                        .put("away", new JSONObject().put("path", "/jsp/HomePage.jsp").put("redirect", true)))));
        // The tests rely on WebClientServlet reading its routes from this cache entry, so the
        // added routes take effect without touching the file.
        CacheUtil.addToCache("UI_ROUTES", routes, new ArrayList());
    }

    @Test
    void stringRouteForwardsToItsPath() throws Exception
    {
        String[] answer = ProductServer.request("GET", "/home.do");
        assertEquals("200", answer[0]);
        assertTrue(answer[2].contains("<h1>Service desk</h1>"));
    }

    @Test
    void pathsRoutePicksSubPathOrDefaultAndAddsNumericId() throws Exception
    {
        // The sub path is chosen and 42 arrives as entityId. With "/RestAPI/mod/7", the default
        // path is used and entityId is 7.
        assertEquals("execute /RestAPI/probe/sub entityId=42", ProductServer.request("GET", "/RestAPI/mod/sub/42")[2]);
        assertEquals("execute /RestAPI/probe entityId=7", ProductServer.request("GET", "/RestAPI/mod/7")[2]);
        assertEquals("execute /RestAPI/probe entityId=null", ProductServer.request("GET", "/RestAPI/mod")[2]);
        // A non-numeric last segment is not taken as an id, and "other" is not a sub path name, so
        // the default path is used with no entityId.
        assertEquals("execute /RestAPI/probe entityId=null", ProductServer.request("GET", "/RestAPI/mod/other")[2]);
    }

    @Test
    void strutsRouteCallsTheNamedMethodAndFollowsItsForward() throws Exception
    {
        // A missing or empty method parameter makes the action's unspecified method run.
        assertEquals("unspecified", ProductServer.request("GET", "/probe.do")[2]);
        assertEquals("unspecified", ProductServer.request("GET", "/probe.do?method=")[2]);
        assertEquals("execute /probe.do entityId=3", ProductServer.request("GET", "/probe.do?method=execute&entityId=3")[2]);
        // Following the "home" forward renders the home page within the same request.
        assertTrue(ProductServer.request("GET", "/probe.do?method=follow&to=home")[2].contains("Home"));
        // The redirect forward answers 302, with Location ending in its path, instead of rendering
        // the page.
        String[] redirect = ProductServer.request("GET", "/probe.do?method=follow&to=away");
        assertEquals("302", redirect[0]);
        assertTrue(redirect[1].endsWith("/jsp/HomePage.jsp"));
        // AuthError is not among this route's forwards, yet the mapping still resolves it, to a
        // page that says Not allowed.
        assertTrue(ProductServer.request("GET", "/probe.do?method=follow&to=AuthError")[2].contains("Not allowed"));
    }

    @Test
    void strutsRouteWithoutParameterCallsExecute() throws Exception
    {
        // The plain "probe" route sets no parameter, so method=follow is ignored and execute runs,
        // still receiving entityId.
        assertEquals("execute /RestAPI/probe entityId=5", ProductServer.request("GET", "/RestAPI/probe?method=follow&entityId=5")[2]);
    }

    @Test
    void unknownModuleFallsToHomePage() throws Exception
    {
        // A .do name with no route still answers 200 with the home page, not an error.
        String[] answer = ProductServer.request("GET", "/nowhere.do");
        assertEquals("200", answer[0]);
        assertTrue(answer[2].contains("<h1>Service desk</h1>"));
    }
}
