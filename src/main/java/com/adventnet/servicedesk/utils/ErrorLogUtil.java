package com.adventnet.servicedesk.utils;

public class ErrorLogUtil
{
}
