/* Stand-in for the security filter framework (com.adventnet.iam): see README, "Stand-ins". */
package com.adventnet.iam.security;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.authentication.ADSAuthenticator;

import java.io.File;
import java.io.IOException;
import java.security.Principal;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The first filter of the application. It matches each request against the URL rules, wraps it as
 * a SecurityRequestWrapper with the matched rule, sets the current user's credential, and lets a
 * request that needs a user pass only when the authentication provider says so; otherwise the
 * browser is sent to the login page (init parameter "login-page"). A URL without a rule is let
 * through unchecked.
 */
public class SecurityFilter implements Filter
{
    private static final String PROPERTIES = SecurityFilterProperties.class.getName();
    private SecurityFilterProperties properties;
    private String loginPage;

    public void init(FilterConfig config) throws ServletException
    {
        try
        {
            properties = new SecurityFilterProperties(new File(config.getServletContext().getRealPath("/WEB-INF/security")),
                    config.getInitParameter("authentication-provider"));
        }
        catch (Exception e)
        {
            throw new ServletException("Security rules could not be read", e);
        }
        loginPage = config.getInitParameter("login-page");
        config.getServletContext().setAttribute(PROPERTIES, properties);
    }

    public static SecurityFilterProperties getInitParameters(HttpServletRequest request)
    {
        return (SecurityFilterProperties) request.getServletContext().getAttribute(PROPERTIES);
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
    {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        URLRule urlRule = properties.getURLRule(request);
        ActionRule actionRule = urlRule == null ? null : urlRule.getActionRule();
        ZSecAuthenticationProviderImpl provider = properties.getAuthenticationProvider();
        request.setAttribute("urlrule", actionRule);

        Principal user = request.getUserPrincipal();
        AuthUtil.setUserCredential(user instanceof ADSAuthenticator.ADSPrincipal ? ((ADSAuthenticator.ADSPrincipal) user).getCredential() : null);
        // The login ticket of the container's single sign-on marks the session as logged in.
        String ticket = provider.GET_IAM_COOKIE(request);
        if (user != null && ticket != null)
        {
            request.getSession().setAttribute("JSESSIONIDSSO", ticket);
        }

        SecurityRequestWrapper wrapper = new SecurityRequestWrapper(request, actionRule, provider);
        if (actionRule != null && actionRule.isAuthenticationRequired() && !provider.isAuthenticated(wrapper, response))
        {
            // A provider that already answered (an API error) keeps its answer.
            if (!response.isCommitted() && response.getStatus() < HttpServletResponse.SC_BAD_REQUEST)
            {
                response.sendRedirect(request.getContextPath() + loginPage);
            }
            return;
        }
        chain.doFilter(wrapper, response);
    }

    public void destroy()
    {
    }
}
