/* Stand-in for the two-factor framework (com.calvodex.ads.fw): see README, "Stand-ins". */
package com.calvodex.ads.fw.authentication;

/** An authenticator a login level may ask for: a mode of ADSTFAProviderModes. */
public class ADSAuthDO
{
    private final Long id;
    private final String name;

    public ADSAuthDO(Long id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public Long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }
}
