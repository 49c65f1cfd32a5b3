package com.calvodex.servicedesk.approval;

/** The approval listener of a module, registered by MultiLevelApprovalUtil.initialize(). */
public interface MLAModuleListener
{
}
