package com.calvodex.servicedesk.setup.util;

public class ProxySettingsUtil
{
}
