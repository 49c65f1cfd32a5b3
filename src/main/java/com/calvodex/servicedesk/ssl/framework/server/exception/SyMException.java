package com.calvodex.servicedesk.ssl.framework.server.exception;

/**
 * A failure of the certificate import, carrying the error code that ImportSSLServlet turns into
 * an sslimport.error.* message.
 */
public class SyMException extends Exception
{
    private final int errorCode;

    public SyMException(int errorCode, Throwable cause)
    {
        super(cause == null ? null : cause.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
