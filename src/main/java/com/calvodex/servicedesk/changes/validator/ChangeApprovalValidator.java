/*
 * Provides one shared validator, created when the class loads and returned by getInstance; it
 * declares no methods of its own.
 */
package com.calvodex.servicedesk.changes.validator;

import com.calvodex.servicedesk.approval.MLAModuleValidator;

/** The change module's approval validator. */
public class ChangeApprovalValidator implements MLAModuleValidator
{
    private static final ChangeApprovalValidator INSTANCE = new ChangeApprovalValidator();

    public static ChangeApprovalValidator getInstance()
    {
        return INSTANCE;
    }
}
