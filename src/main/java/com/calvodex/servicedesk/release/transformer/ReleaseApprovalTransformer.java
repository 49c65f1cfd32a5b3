/*
 * Holds a single eagerly built transformer for release approvals, returned by every getInstance
 * call; the class declares no methods beyond the interface.
 */
package com.calvodex.servicedesk.release.transformer;

import com.calvodex.servicedesk.approval.MLAModuleTransformer;

/** The release module's approval transformer. */
public class ReleaseApprovalTransformer implements MLAModuleTransformer
{
    private static final ReleaseApprovalTransformer INSTANCE = new ReleaseApprovalTransformer();

    public static ReleaseApprovalTransformer getInstance()
    {
        return INSTANCE;
    }
}
