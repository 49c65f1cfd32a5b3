/*
 * Exposes a single shared transformer for purchase order approvals through getInstance; the class
 * declares no behavior of its own beyond the interface.
 */
package com.calvodex.servicedesk.purchase.transformer;

import com.calvodex.servicedesk.approval.MLAModuleTransformer;

/** The purchase order module's approval transformer. */
public class PurchaseApprovalTransformer implements MLAModuleTransformer
{
    private static final PurchaseApprovalTransformer INSTANCE = new PurchaseApprovalTransformer();

    public static PurchaseApprovalTransformer getInstance()
    {
        return INSTANCE;
    }
}
