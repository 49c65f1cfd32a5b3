/*
 * Provides one shared validator for release approvals, created when the class loads; the class
 * adds nothing to what the interface supplies.
 */
package com.calvodex.servicedesk.release.validator;

import com.calvodex.servicedesk.approval.MLAModuleValidator;

/** The release module's approval validator. */
public class ReleaseApprovalValidator implements MLAModuleValidator
{
    private static final ReleaseApprovalValidator INSTANCE = new ReleaseApprovalValidator();

    public static ReleaseApprovalValidator getInstance()
    {
        return INSTANCE;
    }
}
