package com.adventnet.servicedesk.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Remember-me logins: a RememberMeDetails row per remembered browser, whose token the browser keeps
 * in the "_rem" cookie (the row stores only the token's hash). A login with the remember-me box
 * ticked adds the row; the first request after a remembered login sends a fresh token.
 */
public class RememberMeUtil
{
    private static final String TOKEN_COOKIE = "_rem";
    private static final int REMEMBER_DAYS = 14;
    private static volatile boolean serverStarted = false;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Set by the start-up once the database is open. */
    public static void setServerStarted(boolean started)
    {
        serverStarted = started;
    }

    public boolean isServerStarted()
    {
        return serverStarted;
    }

    public String getCookieValue(HttpServletRequest request, String name)
    {
        return com.adventnet.iam.security.SecurityUtil.getCookie(request, name);
    }

    public void deleteCookie(HttpServletRequest request, HttpServletResponse response, String name)
    {
        deleteCookie(request, response, name, true);
    }

    public void deleteCookie(HttpServletRequest request, HttpServletResponse response, String name, boolean httpOnly)
    {
        addCookie(response, name, "", 0, httpOnly);
    }

    private static void addCookie(HttpServletResponse response, String name, String value, int maxAge, boolean httpOnly)
    {
        Cookie cookie = new Cookie(name, value);
        cookie.setPath("/");
        cookie.setMaxAge(maxAge);
        cookie.setHttpOnly(httpOnly);
        response.addCookie(cookie);
    }

    /** The second-factor framework keeps no cookie of its own here, so there is none to drop. */
    public void handleTFACookieDeletion(HttpServletRequest request, HttpServletResponse response)
    {
    }

    /** The row of the browser's remember-me token, when the token is known and not expired. */
    public DataObject getRememberMeDetails(HttpServletRequest request) throws Exception
    {
        String token = getCookieValue(request, TOKEN_COOKIE);
        if (token == null)
        {
            return null;
        }
        DataObject details = DataAccess.get("RememberMeDetails", new Criteria(Column.getColumn("RememberMeDetails", "AUTH_TOKEN"), hash(token), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("RememberMeDetails", "EXPIRYTIME"), System.currentTimeMillis(), QueryConstants.GREATER_THAN)));
        return details.containsTable("RememberMeDetails") ? details : null;
    }

    public boolean hasValidAuthToken(HttpServletRequest request) throws Exception
    {
        return getRememberMeDetails(request) != null;
    }

    /**
     * Whether the browser's token belongs to the login name in the domain; if so the session
     * records the user and the row (matchedUserId, rememberMeID) for the renewal that follows.
     */
    public boolean hasValidAuthTokenAndMatches(HttpServletRequest request, String loginName, String domainName) throws Exception
    {
        DataObject details = getRememberMeDetails(request);
        if (details == null)
        {
            return false;
        }
        Row row = details.getFirstRow("RememberMeDetails");
        if (!row.getString("LOGIN_NAME").equalsIgnoreCase(loginName) || !row.getString("DOMAIN_NAME").equalsIgnoreCase(domainName))
        {
            return false;
        }
        request.getSession().setAttribute("matchedUserId", row.getLong("USERID"));
        request.getSession().setAttribute("rememberMeID", row.getLong("REMEMBERME_ID"));
        return true;
    }

    /** Whether this session's login is remembered. */
    public boolean isRememberMeEnabled(HttpServletRequest request)
    {
        return request.getSession().getAttribute("rememberMeID") != null;
    }

    /**
     * After a login with the remember-me box ticked ("rememberMe" in the form) a row is added for
     * the browser; without it the browser's old row goes.
     */
    public void addOrRemoveDetailsAfterSuccess(HttpServletRequest request, String loginName, String domainName, String authenticationType) throws Exception
    {
        String rememberMe = request.getParameter("rememberMe");
        if (!"true".equals(rememberMe) && !"on".equals(rememberMe))
        {
            DataObject old = getRememberMeDetails(request);
            if (old != null)
            {
                DataAccess.delete(new Criteria(Column.getColumn("RememberMeDetails", "REMEMBERME_ID"), old.getFirstValue("RememberMeDetails", "REMEMBERME_ID"), QueryConstants.EQUAL));
            }
            return;
        }
        Long userId = getUserId(loginName, domainName);
        Row row = new Row("RememberMeDetails");
        row.set("USERID", userId);
        row.set("LOGIN_NAME", loginName);
        row.set("DOMAIN_NAME", domainName);
        row.set("AUTHENTICATION_TYPE", authenticationType);
        row.set("AUTH_TOKEN", hash(newToken()));
        row.set("EXPIRYTIME", System.currentTimeMillis());
        WritableDataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
        HttpSession session = request.getSession();
        session.setAttribute("matchedUserId", userId);
        session.setAttribute("rememberMeID", row.get("REMEMBERME_ID"));
    }

    /**
     * Gives the session's remembered row a fresh token and period, and the browser the token and,
     * readable by the login page's script, the remembered login name ("mesdp").
     */
    public void updateRememberMeDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        DataObject details = DataAccess.get("RememberMeDetails", new Criteria(Column.getColumn("RememberMeDetails", "REMEMBERME_ID"), request.getSession().getAttribute("rememberMeID"), QueryConstants.EQUAL));
        if (!details.containsTable("RememberMeDetails"))
        {
            return;
        }
        String token = newToken();
        Row row = details.getFirstRow("RememberMeDetails");
        row.set("AUTH_TOKEN", hash(token));
        row.set("EXPIRYTIME", System.currentTimeMillis() + REMEMBER_DAYS * 24L * 3600 * 1000);
        details.updateRow(row);
        DataAccess.update(details);
        addCookie(response, TOKEN_COOKIE, token, REMEMBER_DAYS * 24 * 3600, true);
        addCookie(response, "mesdp", URLEncoder.encode(row.getString("LOGIN_NAME"), StandardCharsets.UTF_8), REMEMBER_DAYS * 24 * 3600, false);
    }

    /** Forgets the browser's remembered login: its row and its cookies. */
    public void removeRememberMeDetails(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String token = getCookieValue(request, TOKEN_COOKIE);
        if (token != null)
        {
            DataAccess.delete(new Criteria(Column.getColumn("RememberMeDetails", "AUTH_TOKEN"), hash(token), QueryConstants.EQUAL));
            deleteCookie(request, response, TOKEN_COOKIE);
            deleteCookie(request, response, "febbc30d");
            deleteCookie(request, response, "mesdp", false);
        }
    }

    /** Forgets every remembered login of the user. */
    public void removeRememberMeDetails(Long userId) throws Exception
    {
        DataAccess.delete(new Criteria(Column.getColumn("RememberMeDetails", "USERID"), userId, QueryConstants.EQUAL));
    }

    public Long getUserId(String loginName, String domainName) throws Exception
    {
        return AuthUtil.getUserId(loginName, domainName);
    }

    /** A user may log in while the login has an account in the service. */
    public boolean isUserAllowedToLogin(HttpServletRequest request, String loginName, String domainName, DataObject accountDO)
    {
        return accountDO != null && accountDO.containsTable("AaaAccount");
    }

    private static String newToken()
    {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String hash(String token) throws Exception
    {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
    }
}
