package com.adventnet.servicedesk.utils;

public class AeSdpBridgeImpl
{
}
