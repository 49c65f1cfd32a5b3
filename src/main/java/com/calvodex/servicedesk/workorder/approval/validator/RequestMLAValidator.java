/*
 * Holds the one RequestMLAValidator that getInstance returns, and declares nothing beyond that
 * shared instance.
 */
package com.calvodex.servicedesk.workorder.approval.validator;

import com.calvodex.servicedesk.approval.MLAModuleValidator;

/** The request module's approval validator. */
public class RequestMLAValidator implements MLAModuleValidator
{
    private static final RequestMLAValidator INSTANCE = new RequestMLAValidator();

    public static RequestMLAValidator getInstance()
    {
        return INSTANCE;
    }
}
