/*
 * Runs HttpClientUtil against two local HTTP servers. One site answers 404 on /gone and otherwise
 * 200 with two text lines. A proxy demands Basic credentials and then fetches the URL it is given.
 * A ProxySettings row points the utility at that proxy. The tests check the proxy details read
 * back, the codes that connectivity checks return, how fetched bodies are reshaped, and what is
 * written to Connectivity_Status and ErrorLog. The servers, the proxied list and the stored rows
 * are shared by both tests.
 */
package com.calvodex.servicedesk.setup.util;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.SchedTestData;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpClientUtilTest
{
    static HttpServer site, proxy;
    static String target;
    static List<String> proxied = new ArrayList<>();

    private static void answer(HttpExchange exchange, int code, byte[] body) throws java.io.IOException
    {
        // For HttpServer, a length of -1 means no body is sent. An empty array therefore gives a
        // bodyless answer instead of a chunked one.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    @BeforeAll
    static void start() throws Exception
    {
        SchedTestData.init();
        site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path but /gone gets the same two-line body "a\nb\n", so the reshaped results below
        // can be compared against it.
        site.createContext("/", exchange -> answer(exchange, exchange.getRequestURI().getPath().equals("/gone") ? 404 : 200, "a\nb\n".getBytes(StandardCharsets.UTF_8)));
        site.start();
        target = "http://127.0.0.1:" + site.getAddress().getPort();
        // a proxy that asks for Basic credentials, then fetches the page for the client
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The first request without Proxy-Authorization gets a 407 challenge. The client must then
        // retry with the saved credentials for the fetch to happen.
        proxy.createContext("/", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
            if (auth == null)
            {
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"test\"");
                answer(exchange, 407, new byte[0]);
                return;
            }
            // Strips the "Basic " prefix (six characters) and decodes the rest. It records
            // "user:password URI" so a test can check which credentials reached which target.
            proxied.add(new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8) + " " + exchange.getRequestURI());
            // A proxied request line holds the absolute URL, so it can be opened directly.
            // NO_PROXY keeps this fetch from going through any proxy itself.
            HttpURLConnection connection = (HttpURLConnection) new URL(exchange.getRequestURI().toString()).openConnection(Proxy.NO_PROXY);
            connection.setRequestMethod(exchange.getRequestMethod());
            int code = connection.getResponseCode();
            // For error codes the body comes from the error stream, which can be null. An empty
            // body is sent back in that case.
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream())
            {
                answer(exchange, code, in == null ? new byte[0] : in.readAllBytes());
            }
        });
        proxy.start();
        // HttpClientUtil takes its proxy from this row: the loopback host, this proxy's port and
        // the Basic user name and password.
        SchedTestData.add("ProxySettings", "PROXYHOST", "127.0.0.1", "PROXYPORT", proxy.getAddress().getPort(), "USERNAME", "px", "PASSWORD", "secret");
    }

    @AfterAll
    static void stop()
    {
        // A delay of 0 stops each server at once, without waiting for open exchanges.
        site.stop(0);
        proxy.stop(0);
    }

    @Test
    void connectsThroughTheSavedProxyAndRecordsTheStatus() throws Exception
    {
        HashMap<String, String> httpProxy = HttpClientUtil.fetchProxyDetails();
        assertEquals(String.valueOf(proxy.getAddress().getPort()), httpProxy.get("proxyPort"));
        // Going through the proxy to a page that answers 200 returns 5.
        assertEquals(5, HttpClientUtil.checkConnectivityViaProxy(target + "/ok", false));
        assertTrue(proxied.contains("px:secret " + target + "/ok"));
        // The pulled body "a\nb\n" comes back as "ab" with the line breaks dropped. The posted
        // answer further down comes back as "a\rb\r", each line ending in \r.
        assertEquals("ab", HttpClientUtil.connectToTargetURLAndPull(new HttpGet(target + "/pull"), httpProxy));
        HashMap<String, HttpPost> posts = new HashMap<>();
        posts.put("one", new HttpPost(target + "/post"));
        assertEquals("a\rb\r", HttpClientUtil.connectToTargetURLAndPost(posts, httpProxy).get("one"));

        assertEquals(1, HttpClientUtil.connectToCreator(target + "/ok"));
        // The test expects status 5 to be stored as CONNECTED_SUCCESSFULLY_VIA_PROXY, together
        // with a success time.
        HttpClientUtil.persistOperationStatus(5);
        // A null criteria reads every row of Connectivity_Status. The first row is the one
        // checked.
        DataObject status = DataAccess.get("Connectivity_Status", (Criteria) null);
        assertEquals("CONNECTED_SUCCESSFULLY_VIA_PROXY", status.getFirstValue("Connectivity_Status", "STATUS"));
        assertNotNull(status.getFirstValue("Connectivity_Status", "SUCCESS_TIME"));
    }

    @Test
    void aSiteTheProxyCannotReachIsLoggedAsNoConnectivity() throws Exception
    {
        // A 404 from the site makes the direct check false.
        assertFalse(HttpClientUtil.checkConnectivity(target + "/gone", null));
        // Through the proxy the same page gives 4. With true as the second argument, an ErrorLog
        // row is expected under the connection sub-module looked up below.
        assertEquals(4, HttpClientUtil.checkConnectivityViaProxy(target + "/gone", true));
        assertTrue(DataAccess.get("ErrorLog", new Criteria(Column.getColumn("ErrorLog", "SUBERRORMODULE"), "Zoho Creator - Connection", 0)).containsTable("ErrorLog"));
        // The test expects status 0 to be stored as ERROR_IN_EXECUTION.
        HttpClientUtil.persistOperationStatus(0);
        assertEquals("ERROR_IN_EXECUTION", DataAccess.get("Connectivity_Status", (Criteria) null).getFirstValue("Connectivity_Status", "STATUS"));
    }
}
