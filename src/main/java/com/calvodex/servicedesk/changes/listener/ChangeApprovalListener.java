/*
 * Provides one shared listener, created when the class loads, through getInstance; it declares no
 * methods of its own.
 */
package com.calvodex.servicedesk.changes.listener;

import com.calvodex.servicedesk.approval.MLAModuleListener;

/** The change module's approval listener. */
public class ChangeApprovalListener implements MLAModuleListener
{
    private static final ChangeApprovalListener INSTANCE = new ChangeApprovalListener();

    public static ChangeApprovalListener getInstance()
    {
        return INSTANCE;
    }
}
