/* Stand-in for the authentication framework (com.adventnet.authentication): see README, "Stand-ins". */
package com.adventnet.authentication.callback;

import javax.security.auth.callback.Callback;

/** Asks the callback handler for the account session id of the login being closed. */
public class SessionIdCallback implements Callback
{
    private Long sessionId;

    public Long getSessionId()
    {
        return sessionId;
    }

    public void setSessionId(Long sessionId)
    {
        this.sessionId = sessionId;
    }
}
