/* Stand-in for the two-factor framework (com.calvodex.ads.fw): see README, "Stand-ins". */
package com.calvodex.ads.fw.authentication;

import com.adventnet.authentication.callback.SessionIdCallback;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.authentication.impl.ADSAuthDefaultImpl;

import java.io.IOException;
import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * The base JAAS login module of the login framework. The login servlet hands it the HTTP request;
 * login() reads the login name and password from the callbacks, runs authenticate() (the password
 * against the Aaa tables), records the first factor in the session's MULTI_FACTOR_AUTH and asks
 * the plug-in (option "authImpl") whether a second factor is due. When one is, the login stops
 * here with SECOND_FACTOR_DUE and the pending user stays in the session (TFA_LOGIN_NAME,
 * TFA_DOMAIN_NAME); otherwise the principal is made and the container commits.
 */
public class ADSAuthenticator implements LoginModule
{
    public static final String SECOND_FACTOR_DUE = "SECOND_FACTOR_DUE";
    /** The session's one-time ticket that stands for the password once the second factor is verified. */
    public static final String SECOND_FACTOR_TICKET = "SECOND_FACTOR_TICKET";
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<HttpServletRequest>();

    protected Principal principal;
    protected Subject subject;
    protected CallbackHandler callbackHandler;
    protected DataObject accountDO;
    protected HttpServletRequest request;
    protected HttpSession session;
    protected String hostName;
    protected String loginName;
    protected String domainName;
    protected String serviceName;
    protected String password;
    protected boolean committed;
    private ADSAuthDefaultImpl authImpl;
    private WritableCredential credential;

    /** The login servlet names the request that the login modules of this thread work for. */
    public static void setRequest(HttpServletRequest httpRequest)
    {
        REQUEST.set(httpRequest);
    }

    public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options)
    {
        this.subject = subject;
        this.callbackHandler = new Handler(handler);
        this.request = REQUEST.get();
        this.session = request == null ? null : request.getSession();
        this.serviceName = options.get("serviceName") == null ? "System" : (String) options.get("serviceName");
        try
        {
            authImpl = options.get("authImpl") == null ? new ADSAuthDefaultImpl()
                    : (ADSAuthDefaultImpl) Class.forName((String) options.get("authImpl")).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Login plug-in " + options.get("authImpl") + " could not be made", e);
        }
    }

    public boolean login() throws LoginException
    {
        if (request == null)
        {
            throw new LoginException("No HTTP request for this login");
        }
        NameCallback name = new NameCallback("login name");
        PasswordCallback pwd = new PasswordCallback("password", false);
        handle(name, pwd);
        loginName = name.getName();
        password = pwd.getPassword() == null ? "" : new String(pwd.getPassword());
        hostName = request.getRemoteAddr();
        // the local domain, unless the subclass's authenticate() names the login's domain
        domainName = domainName == null ? "-" : domainName;
        boolean secondFactorVerified = isSecondFactorVerified();
        if (loginName == null || !authImpl.isValidUser(loginName, domainName) || !(secondFactorVerified || authenticate()))
        {
            return false;
        }
        if (secondFactorVerified)
        {
            principal = new ADSPrincipal(loginName);
            return true;
        }
        TreeMap<Long, Object> factors = new TreeMap<Long, Object>();
        factors.put(ADSAuthenticatorUtil.FIRST_FACTOR_AUTH, new JSONObject().put("IS_AUTHENTICATED", true));
        request.getSession().setAttribute("MULTI_FACTOR_AUTH", factors);
        if (!Boolean.TRUE.equals(request.getSession().getAttribute("SKIP_TWO_FACTOR_AUTHENTICATION")) && isSecondFactorDue()
                && !isTrustedBrowser())
        {
            request.getSession().setAttribute("TFA_LOGIN_NAME", loginName);
            request.getSession().setAttribute("TFA_DOMAIN_NAME", domainName);
            request.setAttribute(SECOND_FACTOR_DUE, Boolean.TRUE);
            throw new LoginException(SECOND_FACTOR_DUE);
        }
        if (accountDO == null || !accountDO.containsTable("AaaAccount"))
        {
            accountDO = authImpl.createUserPrincipal(request, loginName, serviceName, domainName);
        }
        principal = new ADSPrincipal(loginName);
        return true;
    }

    /**
     * The second round of a login whose second factor the two-factor API verified: the password is
     * the session's one-time ticket, the pending user is this login; the account is the one the
     * first round found.
     */
    private boolean isSecondFactorVerified() throws LoginException
    {
        HttpSession httpSession = request.getSession();
        String ticket = (String) httpSession.getAttribute(SECOND_FACTOR_TICKET);
        Map<Long, Object> factors = (Map<Long, Object>) httpSession.getAttribute("MULTI_FACTOR_AUTH");
        if (ticket == null || loginName == null || !ticket.equals(password) || !loginName.equals(httpSession.getAttribute("TFA_LOGIN_NAME")) || factors == null
                || !(factors.get(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH) instanceof JSONObject))
        {
            return false;
        }
        httpSession.removeAttribute(SECOND_FACTOR_TICKET);
        domainName = (String) httpSession.getAttribute("TFA_DOMAIN_NAME");
        accountDO = authImpl.createUserPrincipal(request, loginName, serviceName, domainName);
        return true;
    }

    private boolean isTrustedBrowser() throws LoginException
    {
        try
        {
            return com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAPI.isTrustedBrowser(request, loginName, domainName);
        }
        catch (Exception e)
        {
            throw (LoginException) new LoginException("Trusted browsers could not be read").initCause(e);
        }
    }

    private boolean isSecondFactorDue() throws LoginException
    {
        try
        {
            return !authImpl.getAuthenticatorsList(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH, ADSAuthenticatorUtil.getAuthDOs(), loginName, domainName).isEmpty();
        }
        catch (Exception e)
        {
            throw (LoginException) new LoginException("Second factor could not be looked up").initCause(e);
        }
    }

    /** The first factor: the password checked against the account's AaaPassword row. */
    public boolean authenticate() throws LoginException
    {
        try
        {
            accountDO = AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
            if (!accountDO.containsTable("AaaPassword"))
            {
                throw new FailedLoginException("No password for " + loginName);
            }
            Row pwd = accountDO.getFirstRow("AaaPassword");
            return AuthUtil.getEncryptedPassword(password, pwd.getString("SALT"), pwd.getString("ALGORITHM")).equals(pwd.getString("PASSWORD"));
        }
        catch (LoginException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw (LoginException) new LoginException("Password could not be checked").initCause(e);
        }
    }

    public boolean commit() throws LoginException
    {
        if (principal == null)
        {
            return false;
        }
        subject.getPrincipals().add(principal);
        WritableCredential wcr = constructWritableCredential();
        for (Object role : getRoles())
        {
            wcr.addRole((String) role);
        }
        wcr.setSessionId(createAccSession());
        subject.getPublicCredentials().add(wcr);
        committed = true;
        return true;
    }

    public boolean abort() throws LoginException
    {
        if (committed)
        {
            logout();
        }
        principal = null;
        return true;
    }

    public boolean logout() throws LoginException
    {
        if (credential != null && credential.getSessionId() instanceof Long)
        {
            closeAccSession((Long) credential.getSessionId());
        }
        return true;
    }

    /** The names of the account's roles (AaaAuthorizedRole, AaaRole). */
    public List getRoles() throws LoginException
    {
        List<String> roles = new ArrayList<String>();
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAuthorizedRole"));
            query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, QueryConstants.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("AaaAuthorizedRole", "*"));
            query.addSelectColumn(Column.getColumn("AaaRole", "*"));
            query.setCriteria(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID"), QueryConstants.EQUAL));
            Iterator<Row> rows = DataAccess.get(query).getRows("AaaRole");
            while (rows.hasNext())
            {
                roles.add(rows.next().getString("NAME"));
            }
        }
        catch (Exception e)
        {
            throw (LoginException) new LoginException("Roles could not be read").initCause(e);
        }
        return roles;
    }

    /** The credential of this login: names, user, login and account ids; the principal carries it. */
    public WritableCredential constructWritableCredential() throws LoginException
    {
        credential = new WritableCredential();
        credential.setLoginName(loginName);
        credential.setDomainName(domainName);
        credential.setServiceName(serviceName);
        credential.setHostName(hostName);
        try
        {
            credential.setUserId((Long) accountDO.getFirstValue("AaaLogin", "USER_ID"));
            credential.setLoginId((Long) accountDO.getFirstValue("AaaLogin", "LOGIN_ID"));
            credential.setAccountId((Long) accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID"));
        }
        catch (Exception e)
        {
            throw (LoginException) new LoginException("Account could not be read").initCause(e);
        }
        if (principal instanceof ADSPrincipal)
        {
            ((ADSPrincipal) principal).credential = credential;
        }
        return credential;
    }

    /** Opens an account session (AaaAccSession) for the login; its id. */
    public Object createAccSession() throws LoginException
    {
        try
        {
            Row row = new Row("AaaAccSession");
            row.set("ACCOUNT_ID", accountDO.getFirstValue("AaaAccount", "ACCOUNT_ID"));
            row.set("USER_HOST", hostName);
            row.set("OPENTIME", System.currentTimeMillis());
            row.set("STATUS", "ACTIVE");
            WritableDataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            DataAccess.add(dataObject);
            return row.get("SESSION_ID");
        }
        catch (Exception e)
        {
            throw (LoginException) new LoginException("Account session could not be opened").initCause(e);
        }
    }

    /** Closes the account session. */
    public void closeAccSession(Long sessionId) throws LoginException
    {
        try
        {
            DataObject accSession = DataAccess.get("AaaAccSession", new Criteria(Column.getColumn("AaaAccSession", "SESSION_ID"), sessionId, QueryConstants.EQUAL));
            if (accSession.containsTable("AaaAccSession"))
            {
                Row row = accSession.getFirstRow("AaaAccSession");
                row.set("STATUS", "CLOSED");
                row.set("CLOSETIME", System.currentTimeMillis());
                accSession.updateRow(row);
                DataAccess.update(accSession);
            }
        }
        catch (Exception e)
        {
            throw (LoginException) new LoginException("Account session could not be closed").initCause(e);
        }
    }

    private void handle(Callback... callbacks) throws LoginException
    {
        try
        {
            callbackHandler.handle(callbacks);
        }
        catch (IOException | UnsupportedCallbackException e)
        {
            throw (LoginException) new LoginException("Callbacks could not be handled").initCause(e);
        }
    }

    /** The logged-in user; it carries the login's credential for the requests that follow. */
    public static class ADSPrincipal implements Principal, Serializable
    {
        private final String name;
        private WritableCredential credential;

        public ADSPrincipal(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        public WritableCredential getCredential()
        {
            return credential;
        }

        public String toString()
        {
            return name;
        }
    }

    /**
     * The container's callback handler, which also answers the framework's own callbacks: the
     * account session id of this login, and the domain, service and host names.
     */
    private class Handler implements CallbackHandler
    {
        private final CallbackHandler container;

        Handler(CallbackHandler container)
        {
            this.container = container;
        }

        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
        {
            List<Callback> others = new ArrayList<Callback>();
            for (Callback callback : callbacks)
            {
                if (callback instanceof SessionIdCallback)
                {
                    ((SessionIdCallback) callback).setSessionId(credential == null ? null : (Long) credential.getSessionId());
                }
                else if (callback instanceof TextInputCallback && "domainName".equals(((TextInputCallback) callback).getPrompt()))
                {
                    ((TextInputCallback) callback).setText(domainName);
                }
                else if (callback instanceof TextInputCallback && "serviceName".equals(((TextInputCallback) callback).getPrompt()))
                {
                    ((TextInputCallback) callback).setText(serviceName);
                }
                else
                {
                    others.add(callback);
                }
            }
            if (!others.isEmpty())
            {
                container.handle(others.toArray(new Callback[0]));
            }
        }
    }
}
