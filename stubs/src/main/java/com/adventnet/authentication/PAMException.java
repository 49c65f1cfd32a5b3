/* Stand-in for the authentication framework (com.adventnet.authentication): see README, "Stand-ins". */
package com.adventnet.authentication;

import javax.security.auth.login.LoginException;

public class PAMException extends LoginException
{
    public PAMException(String message)
    {
        super(message);
    }
}
