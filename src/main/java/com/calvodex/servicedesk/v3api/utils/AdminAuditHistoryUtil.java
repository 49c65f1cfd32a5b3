package com.calvodex.servicedesk.v3api.utils;

public class AdminAuditHistoryUtil
{
}
