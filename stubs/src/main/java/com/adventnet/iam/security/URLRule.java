/* Stand-in for the security filter framework (com.adventnet.iam): see README, "Stand-ins". */
package com.adventnet.iam.security;

import java.util.regex.Pattern;

/** A URL path pattern of the rule files and the action rule it stands for. */
public class URLRule
{
    private final Pattern path;
    private final ActionRule actionRule;

    public URLRule(ActionRule actionRule)
    {
        this.actionRule = actionRule;
        this.path = Pattern.compile(actionRule.getPath());
    }

    public boolean matches(String uri)
    {
        return path.matcher(uri).matches();
    }

    /** The path matches and, when the rule names an operation-param, the request's value of it is the operation-value. */
    public boolean matches(String uri, javax.servlet.http.HttpServletRequest request)
    {
        Object param = actionRule.getCustomAttribute("operation-param");
        return matches(uri) && (param == null || String.valueOf(actionRule.getCustomAttribute("operation-value")).equals(request.getParameter((String) param)));
    }

    public ActionRule getActionRule()
    {
        return actionRule;
    }
}
