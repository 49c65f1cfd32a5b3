/*
 * Provides one shared transformer for purchase request approvals, created when the class loads; it
 * adds no methods to those the interface supplies.
 */
package com.calvodex.servicedesk.purchase.transformer;

import com.calvodex.servicedesk.approval.MLAModuleTransformer;

/** The purchase request module's approval transformer. */
public class PRApprovalTransformer implements MLAModuleTransformer
{
    private static final PRApprovalTransformer INSTANCE = new PRApprovalTransformer();

    public static PRApprovalTransformer getInstance()
    {
        return INSTANCE;
    }
}
