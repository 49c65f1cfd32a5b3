/*
 * Holds the one RequestMLAListener that getInstance returns, and declares nothing beyond that
 * shared instance.
 */
package com.calvodex.servicedesk.workorder.approval.listener;

import com.calvodex.servicedesk.approval.MLAModuleListener;

/** The request module's approval listener. */
public class RequestMLAListener implements MLAModuleListener
{
    private static final RequestMLAListener INSTANCE = new RequestMLAListener();

    public static RequestMLAListener getInstance()
    {
        return INSTANCE;
    }
}
