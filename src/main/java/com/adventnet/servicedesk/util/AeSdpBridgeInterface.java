package com.adventnet.servicedesk.util;

public interface AeSdpBridgeInterface
{
}
