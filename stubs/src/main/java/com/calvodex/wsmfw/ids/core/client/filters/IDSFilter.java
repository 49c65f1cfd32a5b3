/* Stand-in for the sensitive-operation framework (com.calvodex.wsmfw): see README, "Stand-ins". */
package com.calvodex.wsmfw.ids.core.client.filters;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAPI;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.authentication.twofactor.impl.ADSMailAuthenticator;
import com.calvodex.wsmfw.ids.authn.base.common.handlers.SettingsHandler;
import com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.state.StateManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Asks for a second factor before a sensitive operation: a URL whose rule (the security filter's
 * "urlrule") carries an ids-url-id of a resource that the enabled access rule protects. A user who
 * passed the check in this session within the trust period goes on; otherwise a right mailed code
 * in the parameter ids_mfa_code lets the request through, a wrong one is answered 403, and without
 * one the code is mailed and the request is answered 403 with {IDS_MFA_REQUIRED, IS_SUCCESS,
 * MESSAGE, MAIL_ID}. A user enrolled
 * in no mail factor is refused (IDS_MFA_ENROLLMENT_REQUIRED) unless the resource lets such users by.
 */
public class IDSFilter implements Filter
{
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
    {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        try
        {
            ActionRule actionRule = (ActionRule) request.getAttribute("urlrule");
            String resource = actionRule == null ? null : SettingsHandler.getResourceName((String) actionRule.getCustomAttribute("ids-url-id"));
            Row rule = SettingsHandler.getAccessRule();
            WritableCredential user = AuthUtil.getUserCredential();
            if (resource == null || rule == null || user == null || !Long.valueOf(3).equals(rule.getLong("ACCESS_TYPE_FLAG")) || !SettingsHandler.isValidResource(resource, true))
            {
                chain.doFilter(req, res);
                return;
            }
            HttpSession session = request.getSession();
            String mode = ADSTwoFactorAPI.MAIL_MODE;
            if (StateManager.isVerified(user.getUserId(), session.getId(), SettingsHandler.getTrustPeriodMillis(rule.getLong("ACCESS_RULE_ID")))
                    || ADSMailAuthenticator.verifyKey(user.getLoginName(), user.getDomainName(), request.getParameter("ids_mfa_code"), mode))
            {
                StateManager.addState(user.getUserId(), session.getId());
                chain.doFilter(req, res);
                return;
            }
            if (request.getParameter("ids_mfa_code") != null)
            {
                answer(response, new JSONObject().put("IDS_MFA_REQUIRED", true).put("IS_SUCCESS", false));
                return;
            }
            if (!ADSTwoFactorHandler.getTwoFactorAuthUserDetails(user.getLoginName(), user.getDomainName(), mode).getBoolean("IS_ENROLLED"))
            {
                if (SettingsHandler.isBypassForNotEnrolled(resource))
                {
                    chain.doFilter(req, res);
                    return;
                }
                answer(response, new JSONObject().put("IDS_MFA_ENROLLMENT_REQUIRED", true));
                return;
            }
            // The mail mode serves the logged-in user as the pending user of a login, not as one who enrolls.
            session.removeAttribute("ADS_SESSION_LOGIN_ID");
            session.setAttribute("TFA_LOGIN_NAME", user.getLoginName());
            session.setAttribute("TFA_DOMAIN_NAME", user.getDomainName());
            request.setAttribute("MODULE_NAME", "SensitiveResources");
            JSONObject sent;
            try
            {
                sent = ((ADSMailAuthenticator) ADSTwoFactorHandler.getModeHandler(mode)).getEnrollmentDetails(request);
            }
            finally
            {
                session.removeAttribute("TFA_LOGIN_NAME");
                session.removeAttribute("TFA_DOMAIN_NAME");
            }
            answer(response, new JSONObject().put("IDS_MFA_REQUIRED", true).put("IS_SUCCESS", sent.opt("IS_SUCCESS"))
                    .put("MESSAGE", sent.opt("MESSAGE")).put("MAIL_ID", sent.opt("MAIL_ID")));
        }
        catch (IOException | ServletException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ServletException("Second factor for a sensitive operation could not be checked", e);
        }
    }

    private static void answer(HttpServletResponse response, JSONObject json) throws IOException
    {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(json.toString());
    }
}
