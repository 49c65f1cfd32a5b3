/* Stand-in for the two-factor framework (com.calvodex.ads.fw): see README, "Stand-ins". */
package com.calvodex.ads.fw.authentication.impl;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.authentication.ADSAuthDO;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

/**
 * The product's plug-in into the login framework (the JAAS option "authImpl" names a subclass):
 * who may log in, which authenticators a login level asks for, and the user's account.
 */
public class ADSAuthDefaultImpl
{
    public boolean isValidUser(String loginName, String domainName) throws LoginException
    {
        return true;
    }

    /** By default no level beyond the password asks for an authenticator. */
    public List<ADSAuthDO> getAuthenticatorsList(Long authFactorLevel, List<ADSAuthDO> authDOs, String loginName, String domainName)
    {
        return new ArrayList<ADSAuthDO>();
    }

    public DataObject createUserPrincipal(HttpServletRequest request, String loginName, String serviceName, String domainName) throws LoginException
    {
        try
        {
            return AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
        }
        catch (Exception e)
        {
            throw new LoginException(e.getMessage());
        }
    }
}
