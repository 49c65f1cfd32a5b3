package com.calvodex.servicedesk.security;

public class SecurityUtil
{
    private static SecurityUtil securityUtil = new SecurityUtil();

    public static SecurityUtil getInstance()
    {
        return securityUtil;
    }

    /** Drops the characters a shell gives a meaning to; null stays null. */
    public String removeOSCommandInjectionChars(String value)
    {
        return value == null ? null : value.replaceAll("[;&|`$<>\\\\\"'\\r\\n(){}]", "");
    }

    /** Drops the parent-directory steps and separators from a name that is put into a path; null stays null. */
    public String removeDirectoryTraversalChars(String value)
    {
        return value == null ? null : value.replace("..", "").replace("/", "").replace("\\", "");
    }
}
