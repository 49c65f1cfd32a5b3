package com.calvodex.servicedesk.approval;

/** The approval validator of a module, registered by MultiLevelApprovalUtil.initialize(). */
public interface MLAModuleValidator
{
}
