/* Stand-in for the security filter framework (com.adventnet.iam): see README, "Stand-ins". */
package com.adventnet.iam.security;

/** A request that the security rules refuse, with the rule's error code. */
public class IAMSecurityException extends RuntimeException
{
    private final String errorCode;

    public IAMSecurityException(String errorCode)
    {
        super(errorCode);
        this.errorCode = errorCode;
    }

    public String getErrorCode()
    {
        return errorCode;
    }
}
