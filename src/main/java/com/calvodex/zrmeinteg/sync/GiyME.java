package com.calvodex.zrmeinteg.sync;

/**
 * Reveals a value that the integration's settings keep hidden from a reader. This build decodes
 * nothing: the value is handed on as it is stored.
 */
public class GiyME
{
    public static String revGiy(String value)
    {
        return value;
    }
}
