package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * Which ways of logging in are open. Local (password) logins are open unless the AUTHENTICATION
 * settings close them; logins without authentication, and local logins after a failed SAML login,
 * only when the settings open them.
 */
public class AuthenticationUtil
{
    public static boolean isRequestFromMobileApp(HttpServletRequest request)
    {
        return "sdp_mobile".equals(request.getHeader("APICLIENT")) || "sdpmobilenative".equals(request.getHeader("requestFrom"));
    }

    public static boolean isLocalAuthEnabled() throws Exception
    {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("LOCAL_AUTHENTICATION", "AUTHENTICATION", "true"));
    }

    public static boolean isNoAuthEnabled() throws Exception
    {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("NO_AUTHENTICATION", "AUTHENTICATION", "false"));
    }

    public static boolean canAllowLocalAuthOnSamlError() throws Exception
    {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("LOCAL_AUTHENTICATION_ON_SAML_ERROR", "AUTHENTICATION", "false"));
    }

    /** A failed SAML login leaves its error in the session. */
    public static boolean hasSamlError(HttpServletRequest request)
    {
        return request.getSession().getAttribute("SAML_ERROR") != null;
    }
}
