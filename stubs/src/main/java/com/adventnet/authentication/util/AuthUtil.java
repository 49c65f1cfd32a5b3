/* Stand-in for the authentication framework (com.adventnet.authentication): see README, "Stand-ins". */
package com.adventnet.authentication.util;

public class AuthUtil
{
    /** The credential of the request the thread is serving. */
    private static final ThreadLocal<Object> CREDENTIAL = new ThreadLocal<>();

    /** Forgets the thread's credential at the end of a request. */
    public static void flushCredentials()
    {
        CREDENTIAL.remove();
    }
}
