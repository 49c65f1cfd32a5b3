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

    /** The text with each $variable (not a longer name that begins with it) replaced by the value taken literally. */
    public String replaceNotificationVariable(String text, String value, String variable)
    {
        if (text == null)
        {
            return null;
        }
        return text.replaceAll("\\$" + java.util.regex.Pattern.quote(variable) + "(?!\\w)", java.util.regex.Matcher.quoteReplacement(value == null ? "" : value));
    }
}
