/* Stand-in for the entity API framework (v3api): see README, "Stand-ins". */
package com.calvodex.sdpod.v3api;

/** A refused API input: the message key with its argument, and the API error code; the field is the input that was refused. */
public class SDPAPIException extends Exception
{
    private final int errorCode;

    public SDPAPIException(String i18nKey, String argument, int errorCode, String field)
    {
        super(argument == null ? i18nKey : i18nKey + ": " + argument);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
