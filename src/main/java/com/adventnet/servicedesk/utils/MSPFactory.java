/*
 * Holds one MSPDeskUtil, created at class load and shared by every getMSPDeskUtil caller.
 */
package com.adventnet.servicedesk.utils;

/** The MSP edition's utilities. */
public class MSPFactory
{
    private static MSPDeskUtil mspDeskUtil = new MSPDeskUtil();

    public static MSPDeskUtil getMSPDeskUtil()
    {
        return mspDeskUtil;
    }
}
