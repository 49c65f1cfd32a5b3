/*
 * Supplies one shared listener for purchase request approvals, created when the class loads; the
 * class adds no methods to the interface.
 */
package com.calvodex.servicedesk.purchase.listener;

import com.calvodex.servicedesk.approval.MLAModuleListener;

/** The purchase request module's approval listener. */
public class PRApprovalListener implements MLAModuleListener
{
    private static final PRApprovalListener INSTANCE = new PRApprovalListener();

    public static PRApprovalListener getInstance()
    {
        return INSTANCE;
    }
}
