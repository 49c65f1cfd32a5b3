/* Stand-in for the security filter framework (com.adventnet.iam): see README, "Stand-ins". */
package com.adventnet.iam.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Decides for the security filter whether a request that needs a user may pass. The application
 * names its own provider in the filter's "authentication-provider" parameter.
 */
public class ZSecAuthenticationProviderImpl
{
    /** By default a request passes when the container knows its user. */
    public boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        return request.getUserPrincipal() != null;
    }

    /** The cookie that carries the login ticket, or null. */
    public String GET_IAM_COOKIE(HttpServletRequest request)
    {
        return null;
    }

    public String getRemoteAddr(HttpServletRequest request, String remoteIp)
    {
        return remoteIp;
    }
}
