package com.calvodex.servicedesk;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Catalina;

/**
 * Starts the program once per test run as bin/run.sh does: Tomcat reads conf/server.xml and the
 * web app's web.xml from the product home (the repository root), on a free port of 127.0.0.1.
 */
public class ProductServer
{
    private static Catalina catalina;
    private static int port;

    public static synchronized int port()
    {
        if (catalina == null)
        {
            String home = Paths.get(System.getProperty("user.dir")).getParent().toString();
            System.setProperty("catalina.home", home);
            System.setProperty("catalina.base", home);
            System.setProperty("server.dir", home);
            System.setProperty("http.port", "0");
            System.setProperty("db.url", "jdbc:h2:mem:product;DB_CLOSE_DELAY=-1");
            // the search index kept under the home belongs to the database: a new database, a new index
            org.apache.commons.io.FileUtils.deleteQuietly(Paths.get(home, "LuceneIndex").toFile());
            catalina = new Catalina();
            catalina.setAwait(false);
            catalina.load();
            catalina.start();
            Connector connector = catalina.getServer().findServices()[0].findConnectors()[0];
            port = connector.getLocalPort();
        }
        return port;
    }

    /** The web app's context, as conf/server.xml sets it up. */
    public static Context context()
    {
        port();
        return (Context) catalina.getServer().findServices()[0].getContainer().findChild("localhost").findChild("");
    }

    /** A request without redirects followed; the answer's code, Location header and body. */
    public static String[] request(String method, String path) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        int code = connection.getResponseCode();
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new String[] {String.valueOf(code), connection.getHeaderField("Location"), body};
    }
}
