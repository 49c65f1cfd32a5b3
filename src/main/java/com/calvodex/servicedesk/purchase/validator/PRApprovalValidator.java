/*
 * Supplies one eagerly created validator for purchase request approvals; every getInstance call
 * returns that same object, which adds no methods.
 */
package com.calvodex.servicedesk.purchase.validator;

import com.calvodex.servicedesk.approval.MLAModuleValidator;

/** The purchase request module's approval validator. */
public class PRApprovalValidator implements MLAModuleValidator
{
    private static final PRApprovalValidator INSTANCE = new PRApprovalValidator();

    public static PRApprovalValidator getInstance()
    {
        return INSTANCE;
    }
}
