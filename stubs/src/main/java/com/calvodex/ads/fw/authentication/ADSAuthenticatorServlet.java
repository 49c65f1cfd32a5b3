/* Stand-in for the two-factor framework (com.calvodex.ads.fw): see README, "Stand-ins". */
package com.calvodex.ads.fw.authentication;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The login servlet (/adsAuthenticator). A POST with j_username and j_password logs in through the
 * container (HttpServletRequest.login: the JAAS realm runs the login modules, the single sign-on
 * valve sets its cookie) and goes to the home page; when a second factor is due it forwards to
 * the second-factor page; a refused login goes back to the login page. "logout" logs out.
 * Init parameters: login-page, home-page, second-factor-page.
 */
public class ADSAuthenticatorServlet extends HttpServlet
{
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        if (request.getParameter("logout") != null)
        {
            request.logout();
            request.getSession().invalidate();
        }
        response.sendRedirect(request.getContextPath() + getInitParameter("login-page"));
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        if (request.getParameter("logout") != null)
        {
            doGet(request, response);
            return;
        }
        String loginName = request.getParameter("j_username");
        String password = request.getParameter("j_password");
        ADSAuthenticator.setRequest(request);
        try
        {
            request.login(loginName == null ? "" : loginName, password == null ? "" : password);
            response.sendRedirect(request.getContextPath() + getInitParameter("home-page"));
        }
        catch (ServletException e)
        {
            if (request.getAttribute(ADSAuthenticator.SECOND_FACTOR_DUE) != null)
            {
                request.getRequestDispatcher(getInitParameter("second-factor-page")).forward(request, response);
                return;
            }
            log("Login refused for " + loginName + ": " + e.getMessage());
            response.sendRedirect(request.getContextPath() + getInitParameter("login-page"));
        }
        finally
        {
            ADSAuthenticator.setRequest(null);
        }
    }
}
