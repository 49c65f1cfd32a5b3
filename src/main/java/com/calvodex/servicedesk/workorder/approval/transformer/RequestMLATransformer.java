/*
 * Holds the one RequestMLATransformer that getInstance returns, and declares nothing beyond that
 * shared instance.
 */
package com.calvodex.servicedesk.workorder.approval.transformer;

import com.calvodex.servicedesk.approval.MLAModuleTransformer;

/** The request module's approval transformer. */
public class RequestMLATransformer implements MLAModuleTransformer
{
    private static final RequestMLATransformer INSTANCE = new RequestMLATransformer();

    public static RequestMLATransformer getInstance()
    {
        return INSTANCE;
    }
}
