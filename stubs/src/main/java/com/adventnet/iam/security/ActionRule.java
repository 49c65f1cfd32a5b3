/* Stand-in for the security filter framework (com.adventnet.iam): see README, "Stand-ins". */
package com.adventnet.iam.security;

import java.util.Map;

/** One <url> of the security rule files: its attributes, the path pattern among them. */
public class ActionRule
{
    private final Map<String, String> attributes;

    public ActionRule(Map<String, String> attributes)
    {
        this.attributes = attributes;
    }

    public String getPath()
    {
        return attributes.get("path");
    }

    /** A URL needs a logged-in user unless its rule says authentication="optional". */
    public boolean isAuthenticationRequired()
    {
        return !"optional".equals(attributes.get("authentication"));
    }

    public Object getCustomAttribute(String name)
    {
        return attributes.get(name);
    }

    public String toString()
    {
        return attributes.toString();
    }
}
