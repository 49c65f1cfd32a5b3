/* Stand-in for the sensitive-operation framework (com.calvodex.wsmfw): see README, "Stand-ins". */
package com.calvodex.wsmfw.ids.authn.base.common.servlets;

import com.calvodex.wsmfw.ids.authn.base.common.apis.SettingsAPI;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The access-rule settings page's endpoint: reads the settings, or with operation=update writes
 * input_data ({data: {attributes}}), through the product's SettingsAPI (init parameter
 * "settings-api": a class with a static getInstance(), or a public no-argument constructor).
 */
public class SettingsServlet extends HttpServlet
{
    private SettingsAPI settingsAPI;

    public void init() throws ServletException
    {
        try
        {
            Class<?> apiClass = Class.forName(getInitParameter("settings-api"));
            settingsAPI = (SettingsAPI) apiClass.getMethod("getInstance").invoke(null);
        }
        catch (NoSuchMethodException e)
        {
            try
            {
                settingsAPI = (SettingsAPI) Class.forName(getInitParameter("settings-api")).getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException e2)
            {
                throw new ServletException(e2);
            }
        }
        catch (ReflectiveOperationException e)
        {
            throw new ServletException(e);
        }
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            JSONObject result = "update".equals(request.getParameter("operation"))
                    ? settingsAPI.updateAccessRuleSettings(new JSONObject(request.getParameter("input_data")))
                    : settingsAPI.getAccessRuleSettings(new JSONObject());
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.getWriter().write(result.toString());
        }
        catch (Exception e)
        {
            throw new ServletException(e);
        }
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        doGet(request, response);
    }
}
