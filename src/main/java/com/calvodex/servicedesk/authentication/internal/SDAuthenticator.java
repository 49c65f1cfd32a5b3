/*
 * Completes, undoes or rolls back a login as a JAAS-style module built on ADSAuthenticator,
 * working on inherited fields such as subject, principal, request, session, loginName and
 * callbackHandler. commit puts the principal and role principals on the subject, builds a
 * WritableCredential, opens an account session except for mobile-app requests, and clears the
 * user's pending-approvals count cache. logout gets a session id through a SessionIdCallback and
 * closes that account session. abort may migrate two-factor enrollment, calls logout only after a
 * finished commit, and adds a credential that records the failed attempt.
 */
package com.calvodex.servicedesk.authentication.internal;

import com.adventnet.authentication.RolePrincipal;
import com.adventnet.authentication.callback.SessionIdCallback;
import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;
import com.calvodex.ads.fw.authentication.mfa.MFAMigrationHandler;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SDAuthenticator extends ADSAuthenticator {

	private static Logger logger = Logger
			.getLogger(SDAuthenticator.class.getName());

	@Override
	public boolean commit() throws LoginException {
		// Returns false without throwing and leaves the subject untouched; abort sets principal to
		// null, so a commit after it fails here.
		if (principal == null) {
			logger.log(Level.SEVERE, "principal obj is null, commit failed");
			return false;
		}

		// The principal is added only when absent, so a repeated commit does not try to add it
		// twice.
		if (!subject.getPrincipals().contains(principal)) {
			subject.getPrincipals().add(principal);
		}

		new LoginUtil().commit(accountDO, request, subject);

		List roleList = getRoles();
		WritableCredential wcr = constructWritableCredential();
		wcr.setHostName(hostName);

		String roleName = null;
		int noOfRoles = roleList.size();
		// Each role goes both onto the subject as a RolePrincipal and onto the credential, keeping
		// the two role lists the same.
		for (int i = 0; i < noOfRoles; i++) {
			roleName = (String) roleList.get(i);
			subject.getPrincipals().add(new RolePrincipal(roleName));
			wcr.addRole(roleName);
		}

		// Mobile-app requests get no account session, so setSessionId is never called on their
		// credential.
		if (!AuthenticationUtil.isRequestFromMobileApp(request)) {
			Object sessionId = createAccSession();
			wcr.setSessionId(sessionId);
		}

		subject.getPublicCredentials().add(wcr);
		logger.log(Level.FINEST,
				"[{0}] successfully logged in from the host [{1}]",
				new Object[] { principal.getName(), hostName });
		// A failure while dropping the cache is only logged, so the login still commits.
		try {
			MultiLevelApprovalUtil.getInstance()
					.dropPendingApprovalsCountCacheForUser(wcr.getUserId());
		} catch (Exception e) {
			logger.log(Level.WARNING,
					"Exception while dropping pending approvals cache", e);
		}
		// abort reads this flag to decide whether the account session opened above must be closed
		// through logout.
		committed = true;
		return true;
	}

	@Override
	public boolean logout() throws LoginException {
		logger.log(Level.FINEST, "logout invoked");
		if (callbackHandler == null) {
			throw new LoginException("No callbackHandler specified");
		}
		Callback callbacks[] = new Callback[] { new SessionIdCallback() };
		Long sessionId = null;
		// Any failure, including a handler that rejects SessionIdCallback, is rethrown as
		// LoginException, so closeAccSession is not reached.
		try {
			callbackHandler.handle(callbacks);
			sessionId = ((SessionIdCallback) callbacks[0]).getSessionId();
			logger.log(Level.FINEST, "sessionId obtained via callback is : {0}",
					sessionId);
		} catch (Exception e) {
			logger.log(Level.FINEST, "Error occured while handling callbacks: ",
					e);
			throw new LoginException("Error occured while handling callbacks");
		}
		closeAccSession(sessionId);

		return true;
	}

	@Override
	public boolean abort() throws LoginException {
		logger.log(Level.FINEST, "abort invoked");
		try {
			TreeMap<Long, Object> preLoginDetails = null;
			JSONObject loginData = null;

			// The MULTI_FACTOR_AUTH session attribute is a TreeMap whose entry under key 1L holds
			// JSON with an IS_AUTHENTICATED flag; if the attribute or entry is missing, the
			// exception is printed and abort carries on.
			preLoginDetails = (TreeMap<Long, Object>) session
					.getAttribute("MULTI_FACTOR_AUTH");
			loginData = (JSONObject) preLoginDetails.get(1L);
			boolean isLoginDetailsMFAVerified = loginData
					.getBoolean("IS_AUTHENTICATED");
			// Enrollment migration and the cache drop happen only when that flag is true.
			if (isLoginDetailsMFAVerified) {
				MFAMigrationHandler.migrateTFAtoMFAEnrollment(loginName,
						domainName);
				Long userId = AuthUtil.getUserId(loginName, domainName);
				MultiLevelApprovalUtil.getInstance()
						.dropPendingApprovalsCountCacheForUser(userId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		new LoginUtil().abort(request, accountDO, loginName, serviceName);
		if (committed) {
			logout();
		}
		// The credential is built fresh, not by constructWritableCredential, and carries only the
		// host, login, service and domain of the failed attempt.
		WritableCredential wcr = new WritableCredential();
		wcr.setHostName(hostName);
		wcr.setLoginName(loginName);
		wcr.setServiceName(serviceName);
		wcr.setDomainName(domainName);
		subject.getPublicCredentials().add(wcr);
		logger.log(Level.FINEST, "Login failed for [{0}] from the host [{1}]",
				new Object[] { loginName, hostName });

		principal = null;
		return true;
	}

	public void isValidLoginNameLength() throws LoginException {
		// The limit is 100 characters: 100 passes and 101 fails. The localized message, when the
		// bundle can be made, goes into a request attribute before the exception is thrown.
		if (loginName.length() > 100) {
			SDResourceBundle bnd = null;
			try {
				bnd = new SDResourceBundle(request);
			} catch (Exception e) {
				logger.log(Level.INFO,
						"Exception while getting the SDResourceBundle");
				e.printStackTrace();
			}
			if (bnd != null) {
				request.setAttribute("login_name_max_length_exceed",
						bnd.getString("loginpage.loginname.maxlength.error"));
			}
			throw new LoginException("Given user name exceeds maximum length");
		}
	}

	/**
	 * The flag is set only when result is true and two-factor authentication is off; otherwise the
	 * session is left as it is, and getSession creates a session when none exists.
	 */
	public void skipTFA(HttpServletRequest request, boolean result) {
		if (result && !ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
			request.getSession().setAttribute(
					"SKIP_TWO_FACTOR_AUTHENTICATION", Boolean.TRUE);
		}
	}
}
