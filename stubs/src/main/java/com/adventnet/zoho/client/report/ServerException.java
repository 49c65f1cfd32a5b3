/* Stand-in for the reporting-server client's error: the code and message that the server stand-in (ReportServer) answers. */
package com.adventnet.zoho.client.report;

public class ServerException extends Exception
{
    private final int errorCode;

    public ServerException(int errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
