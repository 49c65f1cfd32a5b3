/* Stand-in for the authentication framework (com.adventnet.authentication): see README, "Stand-ins". */
package com.adventnet.authentication.internal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The logged-in user's credential: names, roles, user, login and account ids, account session. */
public class WritableCredential implements Serializable
{
    private String hostName, loginName, serviceName, domainName;
    private Long userId, loginId, accountId;
    private Object sessionId;
    private List<String> roles = new ArrayList<String>();

    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    public String getHostName()
    {
        return hostName;
    }

    public void setLoginName(String loginName)
    {
        this.loginName = loginName;
    }

    public String getLoginName()
    {
        return loginName;
    }

    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public void setDomainName(String domainName)
    {
        this.domainName = domainName;
    }

    public String getDomainName()
    {
        return domainName;
    }

    public void addRole(String role)
    {
        roles.add(role);
    }

    public List<String> getRoles()
    {
        return roles;
    }

    public void setSessionId(Object sessionId)
    {
        this.sessionId = sessionId;
    }

    public Object getSessionId()
    {
        return sessionId;
    }

    public void setUserId(Long userId)
    {
        this.userId = userId;
    }

    public Long getUserId()
    {
        return userId;
    }

    public void setLoginId(Long loginId)
    {
        this.loginId = loginId;
    }

    public Long getLoginId()
    {
        return loginId;
    }

    public void setAccountId(Long accountId)
    {
        this.accountId = accountId;
    }

    public Long getAccountId()
    {
        return accountId;
    }
}
