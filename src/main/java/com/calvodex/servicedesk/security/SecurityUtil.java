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

    /** This build holds no RSA key, so it decodes nothing: the value is handed on as stored. */
    public String decryptDataWithRSA(String value)
    {
        return value;
    }

    /** Writes a command sent to another system to the security log, under the module that sent it. */
    public static void logRemoteCommand(String module, String command)
    {
        java.util.logging.Logger.getLogger("SecurityAudit").log(java.util.logging.Level.INFO, "[{0}] remote command: {1}", new Object[] {module, command});
    }
}
