/* Stand-in for the security filter framework (com.adventnet.iam): see README, "Stand-ins". */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/** The request as the security filter hands it on: with its matched rule and the client's address. */
public class SecurityRequestWrapper extends HttpServletRequestWrapper
{
    private final ActionRule actionRule;
    private final ZSecAuthenticationProviderImpl provider;

    public SecurityRequestWrapper(HttpServletRequest request, ActionRule actionRule, ZSecAuthenticationProviderImpl provider)
    {
        super(request);
        this.actionRule = actionRule;
        this.provider = provider;
    }

    public ActionRule getURLActionRule()
    {
        return actionRule;
    }

    public String getRemoteAddr()
    {
        return provider.getRemoteAddr((HttpServletRequest) getRequest(), super.getRemoteAddr());
    }
}
