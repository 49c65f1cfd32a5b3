package com.calvodex.servicedesk.approval;

/** The approval transformer of a module, registered by MultiLevelApprovalUtil.initialize(). */
public interface MLAModuleTransformer
{
}
