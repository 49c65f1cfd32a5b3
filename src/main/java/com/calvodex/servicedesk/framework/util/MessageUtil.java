package com.calvodex.servicedesk.framework.util;

import java.util.HashMap;

/**
 * Builds the status messages that forms carry to the page: a type (success, warning, failure)
 * and the resource bundle key of the text.
 */
public class MessageUtil
{
    private static MessageUtil messageUtil = new MessageUtil();

    public static MessageUtil getInstance()
    {
        return messageUtil;
    }

    public Object constructMSGForm(String type, String messageKey)
    {
        HashMap msgForm = new HashMap();
        msgForm.put("type", type);
        msgForm.put("message", messageKey);
        return msgForm;
    }
}
