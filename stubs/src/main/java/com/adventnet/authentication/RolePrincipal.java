/* Stand-in for the authentication framework (com.adventnet.authentication): see README, "Stand-ins". */
package com.adventnet.authentication;

import java.io.Serializable;
import java.security.Principal;

/** A role the login modules put on the subject; the JAAS realm reads these as the user's roles. */
public class RolePrincipal implements Principal, Serializable
{
    private final String name;

    public RolePrincipal(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public boolean equals(Object o)
    {
        return o instanceof RolePrincipal && name.equals(((RolePrincipal) o).name);
    }

    public int hashCode()
    {
        return name.hashCode();
    }

    public String toString()
    {
        return name;
    }
}
