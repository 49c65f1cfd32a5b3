/*
 * Escapes text for use in HTML by passing it to the IAM XSS encoder, through one shared instance.
 */
package com.calvodex.servicedesk.security;

import com.adventnet.iam.xss.IAMEncoder;

public class XSSEncoder
{
    private static XSSEncoder xssEncoder = new XSSEncoder();

    public static XSSEncoder getInstance()
    {
        return xssEncoder;
    }

    public String encodeHTML(String text)
    {
        return IAMEncoder.encodeHTML(text);
    }
}
