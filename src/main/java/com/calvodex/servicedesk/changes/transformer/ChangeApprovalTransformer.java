/*
 * Provides one shared transformer, created when the class loads and returned by getInstance; it
 * declares no methods of its own.
 */
package com.calvodex.servicedesk.changes.transformer;

import com.calvodex.servicedesk.approval.MLAModuleTransformer;

/** The change module's approval transformer. */
public class ChangeApprovalTransformer implements MLAModuleTransformer
{
    private static final ChangeApprovalTransformer INSTANCE = new ChangeApprovalTransformer();

    public static ChangeApprovalTransformer getInstance()
    {
        return INSTANCE;
    }
}
