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

    /**
     * The text of the HTML (tags dropped, a line break for each br, entities decoded), trimmed and
     * cut to maxLen characters; -1 keeps the whole text.
     */
    public String getUnHTMLTrimmedString(String html, int maxLen)
    {
        if (html == null)
        {
            return null;
        }
        String text = org.apache.commons.lang.StringEscapeUtils.unescapeHtml(html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "")).trim();
        return maxLen >= 0 && text.length() > maxLen ? text.substring(0, maxLen) : text;
    }
}
