package com.adventnet.servicedesk.utils;

/** Writes system log (ErrorLog) entries that belong to the whole installation, not to one portal. */
public class ErrorLogUtil
{
    private static ErrorLogUtil errorLogUtil = new ErrorLogUtil();

    public static ErrorLogUtil getInstance()
    {
        return errorLogUtil;
    }

    public void populateCommonSystemLog(String module, String subModule, String message, String cause, int type, int action) throws Exception
    {
        ServiceDeskUtil.getInstance().populateSystemLog(module, subModule, message, cause, type, action);
    }
}
