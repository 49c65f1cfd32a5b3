package com.calvodex.mdh;

import com.adventnet.tools.prevalent.Wield;

/** The edition of the licence: the MSP and SCP editions serve several customers' portals. */
public class MDHLicense
{
    public static boolean isMSPOrSCP()
    {
        return isMSPLicense() || isSCPLicense();
    }

    public static boolean isSCPLicense()
    {
        return getProductName().endsWith(" SCP");
    }

    private static boolean isMSPLicense()
    {
        return getProductName().endsWith(" MSP");
    }

    private static String getProductName()
    {
        String productName = Wield.getInstance().getProductName();
        return productName == null ? "" : productName;
    }
}
