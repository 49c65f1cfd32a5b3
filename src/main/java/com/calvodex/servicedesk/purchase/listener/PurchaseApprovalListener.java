/*
 * Holds a single eagerly built listener for purchase order approvals, reached through getInstance;
 * it defines nothing beyond what the interface provides.
 */
package com.calvodex.servicedesk.purchase.listener;

import com.calvodex.servicedesk.approval.MLAModuleListener;

/** The purchase order module's approval listener. */
public class PurchaseApprovalListener implements MLAModuleListener
{
    private static final PurchaseApprovalListener INSTANCE = new PurchaseApprovalListener();

    public static PurchaseApprovalListener getInstance()
    {
        return INSTANCE;
    }
}
