package com.adventnet.servicedesk.authentication.internal;

import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.adventnet.persistence.DataObject;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * The steps of a login that the login modules share: the login page's CSRF check, the account
 * lookup, the sessions a user is logged in with, and what commit and abort leave in the session.
 */
public class LoginUtil
{
    private static Logger logger = Logger.getLogger(LoginUtil.class.getName());

    /** The login CSRF token: in the session, in the cookie RememberMe sets, and in the form. */
    public static final String CSRF_PARAM = "sdplogincsrfparam";
    public static final String CSRF_COOKIE = "sdplogincsrfcookie";

    /** User id to the ids of the sessions the user is logged in with. */
    private static Map<Long, Set<String>> concurrentLoginCheckMap = new ConcurrentHashMap<Long, Set<String>>();

    /**
     * The form must send back the session's token, and the browser the cookie that carries it;
     * otherwise the session is dropped and the login refused.
     */
    public void validateLoginPageCSRF(HttpServletRequest request) throws LoginException
    {
        HttpSession session = request.getSession();
        String token = (String) session.getAttribute(CSRF_PARAM);
        String cookie = com.adventnet.iam.security.SecurityUtil.getCookie(request, CSRF_COOKIE);
        if (token == null || !token.equals(cookie) || !token.equals(request.getParameter(CSRF_PARAM)))
        {
            session.invalidate();
            throw new FailedLoginException("Invalid login page CSRF token");
        }
    }

    /** The account of the login name in the service, in the domain the form names. */
    public DataObject checkIfAnyBadLogin(HttpServletRequest request, CallbackHandler callbackHandler, String loginName, String serviceName) throws Exception
    {
        String domainName = request.getParameter("DOMAIN_NAME");
        return SDPAPIUtil.getAccountDO(loginName, serviceName, domainName != null ? domainName.toUpperCase() : "-");
    }

    /** No captcha is set up for this product's login page. */
    public boolean isCaptchaAuthEnabled(HttpServletRequest request, DataObject accountDO)
    {
        return false;
    }

    /** Whether this very session is already logged in as the user. */
    public boolean isUserAlreadyLogin(HttpServletRequest request, Long userId, boolean removeEntry)
    {
        Set<String> sessions = userId == null ? null : concurrentLoginCheckMap.get(userId);
        if (sessions == null)
        {
            return false;
        }
        if (removeEntry)
        {
            return sessions.remove(request.getSession().getId());
        }
        return sessions.contains(request.getSession().getId()) && request.getUserPrincipal() != null;
    }

    public void AddUserToConcurrentLoginCheckMap(HttpServletRequest request, Long userId, boolean result)
    {
        if (result && userId != null)
        {
            concurrentLoginCheckMap.computeIfAbsent(userId, id -> ConcurrentHashMap.newKeySet()).add(request.getSession().getId());
        }
    }

    /** Tells the caller the login's outcome (0 success, 2 failure) through a text output callback. */
    public void sendOutput(int status, String message, CallbackHandler callbackHandler)
    {
        try
        {
            callbackHandler.handle(new Callback[] {new TextOutputCallback(status == 0 ? TextOutputCallback.INFORMATION : TextOutputCallback.ERROR, message)});
        }
        catch (Exception e)
        {
            logger.log(Level.FINE, "Login result not taken by the callback handler: {0}", message);
        }
    }

    /** Once logged in, the login page's token is used up. */
    public void commit(DataObject accountDO, HttpServletRequest request, Subject subject)
    {
        request.getSession().removeAttribute(CSRF_PARAM);
        // a login that its second factor finishes: the first round's abort left the session logged out
        try
        {
            if (request.getSession().getAttribute("LoggedUserId") == null)
            {
                request.getSession().setAttribute("LoggedUserId", accountDO.getFirstValue("AaaLogin", "USER_ID"));
                request.getSession().setAttribute("SDLoginStatus", "Authenticated");
            }
        }
        catch (com.adventnet.persistence.DataAccessException e)
        {
            logger.log(Level.WARNING, "Login of the second factor not marked in the session", e);
        }
    }

    /**
     * A refused login drops the session, unless its first factor passed and only the second
     * factor is still due: then the session keeps the pending second factor but is not logged in.
     */
    public void abort(HttpServletRequest request, DataObject accountDO, String loginName, String serviceName)
    {
        HttpSession session = request.getSession(false);
        if (session == null)
        {
            return;
        }
        try
        {
            TreeMap<Long, Object> factors = (TreeMap<Long, Object>) session.getAttribute("MULTI_FACTOR_AUTH");
            if (factors == null || factors.get(1L) == null || !((JSONObject) factors.get(1L)).optBoolean("IS_AUTHENTICATED"))
            {
                session.invalidate();
                return;
            }
            session.removeAttribute("LoggedUserId");
            session.removeAttribute("SDLoginStatus");
        }
        catch (IllegalStateException e)
        {
            logger.log(Level.FINE, "Session already dropped for {0}", loginName);
        }
    }
}
