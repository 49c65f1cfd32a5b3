package com.adventnet.servicedesk.common;

public class StringUtil
{
    private static StringUtil stringUtil = new StringUtil();

    public static StringUtil getInstance()
    {
        return stringUtil;
    }

    public static boolean isNumeric(String value)
    {
        return value != null && value.matches("-?\\d+");
    }
}
