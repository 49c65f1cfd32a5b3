package com.calvodex.zrmeinteg.common;

/**
 * A failure of the reporting integration, told by its code (6005 workspace, 6006 modelling,
 * 6007 template copy).
 */
public class IntegrationException extends Exception
{
    private final int errorCode;

    public IntegrationException(int errorCode)
    {
        super("Reporting integration error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
