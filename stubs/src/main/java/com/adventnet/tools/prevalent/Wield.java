/* Stand-in for the licence manager (com.adventnet.tools.prevalent): see README, "Stand-ins". There is no licence here, so it grants nothing. */
package com.adventnet.tools.prevalent;

public class Wield
{
    private static final Wield wield = new Wield();

    public static Wield getInstance()
    {
        return wield;
    }

    /** The licensed product: none. */
    public String getProductName()
    {
        return "";
    }
}
