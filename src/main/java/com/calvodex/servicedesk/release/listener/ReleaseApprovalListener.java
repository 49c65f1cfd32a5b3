/*
 * Supplies one shared listener for release approvals, created when the class loads; it adds no
 * methods to what the interface provides.
 */
package com.calvodex.servicedesk.release.listener;

import com.calvodex.servicedesk.approval.MLAModuleListener;

/** The release module's approval listener. */
public class ReleaseApprovalListener implements MLAModuleListener
{
    private static final ReleaseApprovalListener INSTANCE = new ReleaseApprovalListener();

    public static ReleaseApprovalListener getInstance()
    {
        return INSTANCE;
    }
}
