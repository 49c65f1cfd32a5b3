package com.calvodex.servicedesk;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.ConnectionManager;
import com.adventnet.persistence.Row;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.apache.catalina.Session;
import org.mindrot.jbcrypt.BCrypt;

/** A browser with its own cookies against the program ProductServer starts; no redirect is followed. */
public class Browser
{
    /**
     * ACCEPT_ALL keeps every cookie the server sets; a null store gives the default in-memory
     * store.
     */
    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    /**
     * Redirects are never followed, so tests see 3xx codes and the Location header.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NEVER).build();

    private URI uri(String path)
    {
        return URI.create("http://127.0.0.1:" + ProductServer.port() + path);
    }

    public HttpResponse<String> get(String path, String... headers) throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder(uri(path)).GET();
        // Headers come as alternating name and value; an odd count fails with an index error on
        // the last name.
        for (int i = 0; i < headers.length; i += 2)
        {
            request.header(headers[i], headers[i + 1]);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The form must already be URL-encoded, since it is sent as given.
     */
    public HttpResponse<String> post(String path, String form) throws Exception
    {
        return client.send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Opens the login page, then posts its form with the page's domain field as it stands, the page's CSRF token and the extra fields. */
    public HttpResponse<String> logIn(String loginName, String password, String extra) throws Exception
    {
        // Finds the DOMAIN_NAME field and the value of an option directly after it. For example,
        // <select name="DOMAIN_NAME"><option value="-"> gives "-". A field with no option after it
        // gives an empty value, and no field means the parameter is left out.
        Matcher domain = Pattern.compile("name=\"DOMAIN_NAME\"[^>]*>(?:<option value=\"([^\"]*)\")?").matcher(get("/Login.jsp").body());
        String domainField = domain.find() ? "&DOMAIN_NAME=" + (domain.group(1) == null ? "" : domain.group(1)) : "";
        // Values are concatenated unencoded, so extra must begin with its own "&".
        return post("/adsAuthenticator", "j_username=" + loginName + "&j_password=" + password + domainField + "&sdplogincsrfparam=" + cookie("sdplogincsrfcookie") + extra);
    }

    public String cookie(String name)
    {
        // Returns the first cookie with that name, whatever its path, or null if there is none.
        return cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals(name)).map(HttpCookie::getValue).findFirst().orElse(null);
    }

    public void setCookie(String name, String value)
    {
        HttpCookie cookie = new HttpCookie(name, value);
        cookie.setPath("/");
        cookie.setVersion(0);
        cookie.setDomain("127.0.0.1");
        cookies.getCookieStore().add(uri("/"), cookie);
    }

    /** The container's session of this browser, or null. */
    public Session containerSession() throws Exception
    {
        String id = cookie("JSESSIONID");
        return id == null ? null : ProductServer.context().getManager().findSession(id);
    }

    public HttpSession session() throws Exception
    {
        // Requires an existing session; with no JSESSIONID cookie, containerSession returns null
        // and this call fails.
        return containerSession().getSession();
    }

    /**
     * Reports whether the class is on the classpath, by trying to load it.
     */
    public static boolean loginModuleInBuild()
    {
        try
        {
            Class.forName("com.adventnet.servicedesk.authentication.internal.RememberMeLoginModule");
            return true;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }

    /** Runs an SQL statement; the first column of the first row of a query, or null. */
    public static Object sql(String statement, Object... values) throws Exception
    {
        // Starts the program first so ConnectionManager has a database.
        ProductServer.port();
        try (Connection connection = ConnectionManager.getConnection(); PreparedStatement ps = connection.prepareStatement(statement))
        {
            for (int i = 0; i < values.length; i++)
            {
                ps.setObject(i + 1, values[i]);
            }
            // execute returns false for updates, which give null; queries give the first column of
            // the first row.
            if (!ps.execute())
            {
                return null;
            }
            try (ResultSet rs = ps.getResultSet())
            {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /**
     * Returns the value of the first primary-key column, which is the id generated for the new
     * row.
     */
    private static Object add(String table, Object... columnsAndValues) throws Exception
    {
        Row row = SchedTestData.add(table, columnsAndValues);
        return row.get(row.getPKColumns().get(0).toString());
    }

    /** Adds a technician of the default portal whose password is stored with the algorithm; its user id. */
    public static Long addUser(String loginName, String password, String algorithm) throws Exception
    {
        ProductServer.port();
        // bcrypt gets a generated salt with cost 4; other algorithms get a fixed salt string.
        String salt = "bcrypt".equals(algorithm) ? BCrypt.gensalt(4) : "s4lt";
        Long userId = (Long) add("AaaUser", "FIRST_NAME", loginName);
        add("SDUser", "USERID", userId, "STATUS", "ACTIVE");
        Object loginId = add("AaaLogin", "USER_ID", userId, "NAME", loginName, "DOMAINNAME", "-");
        // Service, password profile and role ids are looked up by name through sql, each yielding
        // null if no row matches.
        Object accountId = add("AaaAccount", "LOGIN_ID", loginId, "SERVICE_ID", sql("SELECT SERVICE_ID FROM AaaService WHERE NAME = 'System'"));
        Object passwordId = add("AaaPassword", "PASSWORD", AuthUtil.getEncryptedPassword(password, salt, algorithm), "ALGORITHM", algorithm, "SALT", salt,
                "PASSWDPROFILE_ID", sql("SELECT PASSWDPROFILE_ID FROM AaaPasswordProfile WHERE NAME = 'Default'"));
        add("AaaAccPassword", "ACCOUNT_ID", accountId, "PASSWORD_ID", passwordId);
        add("AaaPasswordStatus", "ACCOUNT_ID", accountId, "STATUS", "ACTIVE");
        add("AaaAuthorizedRole", "ACCOUNT_ID", accountId, "ROLE_ID", sql("SELECT ROLE_ID FROM AaaRole WHERE NAME = 'SDAdmin'"));
        // The PortalUsers id is reused as the PortalTechnicians ID.
        Object portalUserId = add("PortalUsers", "USERID", userId, "HELPDESKID", 1L, "STATUS", "ACTIVE");
        add("PortalTechnicians", "ID", portalUserId, "USERID", userId);
        return userId;
    }
}
