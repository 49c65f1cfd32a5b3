/* Stand-in for the authentication framework (com.adventnet.authentication): see README, "Stand-ins". */
package com.adventnet.authentication.lm;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Checks the password of the login name that the callbacks give (in the domain and service they
 * give) against its AaaPassword row.
 */
public class PasswordValidator implements LoginModule
{
    private CallbackHandler callbackHandler;

    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options)
    {
        this.callbackHandler = callbackHandler;
    }

    public boolean login() throws LoginException
    {
        NameCallback name = new NameCallback("login name");
        PasswordCallback password = new PasswordCallback("password", false);
        TextInputCallback domain = new TextInputCallback("domainName");
        TextInputCallback service = new TextInputCallback("serviceName");
        try
        {
            callbackHandler.handle(new Callback[] {name, password, domain, service});
            DataObject account = AuthDBUtil.getAccountDO(name.getName(), service.getText(), domain.getText());
            if (!account.containsTable("AaaPassword"))
            {
                throw new FailedLoginException("No password for " + name.getName());
            }
            Row row = account.getFirstRow("AaaPassword");
            String typed = password.getPassword() == null ? "" : new String(password.getPassword());
            if (!AuthUtil.getEncryptedPassword(typed, row.getString("SALT"), row.getString("ALGORITHM")).equals(row.getString("PASSWORD")))
            {
                throw new FailedLoginException("Invalid password");
            }
            return true;
        }
        catch (LoginException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw (LoginException) new LoginException("Password could not be checked").initCause(e);
        }
    }

    public boolean commit()
    {
        return true;
    }

    public boolean abort()
    {
        return true;
    }

    public boolean logout()
    {
        return true;
    }
}
