/*
 * Keeps a single validator for purchase order approvals, built when the class loads and returned
 * by getInstance; it adds no methods of its own.
 */
package com.calvodex.servicedesk.purchase.validator;

import com.calvodex.servicedesk.approval.MLAModuleValidator;

/** The purchase order module's approval validator. */
public class PurchaseApprovalValidator implements MLAModuleValidator
{
    private static final PurchaseApprovalValidator INSTANCE = new PurchaseApprovalValidator();

    public static PurchaseApprovalValidator getInstance()
    {
        return INSTANCE;
    }
}
