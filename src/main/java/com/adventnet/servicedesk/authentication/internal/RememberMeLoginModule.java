/*
 * Authenticates a servlet login request and lets it through only when the request holds a matching
 * remember-me auth token, local or no-auth login is configured, or a SAML error permits local
 * login; any other request gets false. Within that, an OTP login maps the typed name to a real
 * account, then checks the OTP's expiry and value, while ordinary logins hand the password check
 * to the superclass authenticate. On success it fills session attributes that later login steps
 * read. authenticate must run before commit: it stores the account data in the inherited accountDO
 * field and sets the request attribute AUTHENTICATE_BYEPASS, and commit reads both to decide
 * whether to rehash the stored password with bcrypt.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.lm.PasswordValidator;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.internal.SDAuthenticator;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.utils.AuthenticationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.mindrot.jbcrypt.BCrypt;

public class RememberMeLoginModule extends SDAuthenticator {

    private static Logger logger = Logger.getLogger(RememberMeLoginModule.class.getName());

    @Override
    public boolean authenticate() throws LoginException {
        //OTP Login  -----starts 
        boolean otpbasedLogin=false;
        // The OTP flow is taken only when OTP login is enabled globally and the request carries an
        // OTPLogin parameter with any value.
        if(ServiceDeskUtil.isOTPLoginEnabled()){
	otpbasedLogin = request.getParameter("OTPLogin")!=null?true:false;
        }
        // Keeps the name as typed, because loginName is replaced below by the resolved account
        // name, while the OTP expiry, value and removal lookups are keyed by the typed name.
        String otploginname=loginName;
        Long userIdByOTP= null;
        //OTP Login -----Ends
        

        if (domainName == null) {
            domainName = "-";
        }
        super.isValidLoginNameLength();
        if (SDDataManager.getInstance().isDemoBuild()) {
            this.session.setAttribute("SKIP_TWO_FACTOR_AUTHENTICATION", Boolean.TRUE);
        }
        String requestURI = this.request.getRequestURI();
        // Exact match only, so only this API path skips the login-page CSRF check.
        boolean isApiCall = requestURI.equals("/api/v3/app_resources/authenticate");
        LoginUtil login = new LoginUtil();
        if(!isApiCall){
        login.validateLoginPageCSRF(request);
        }
        if(otpbasedLogin){

        try{
             // Any lookup failure becomes a FailedLoginException, and a resolved name of null is
             // rejected just below.
             userIdByOTP = MSPFactory.getMSPDeskUtil().getUserIdForOTPLogin(loginName);
               loginName =(String) ServiceDeskUtil.getInstance().getLoginNameFor(userIdByOTP);
        }catch(Exception ex){
            logger.log(Level.INFO,"Exception occurred getting login name, OTP login is enabled {0}", new Object[]{ex});
                   throw new FailedLoginException("Error on getting login name, OTP flow");
        }
                  if  (loginName == null){
                   throw new FailedLoginException("Login is not available for this account...");
}

        logger.log(Level.INFO,"Inside OTP block...");


}                                                       
                                                              
        boolean result = false;
        RememberMeUtil remMeUtil = new RememberMeUtil();
        PasswordValidator pwd = new PasswordValidator();
        // Given the same subject and callback handler, so it reads the same credentials the user
        // submitted.
        pwd.initialize(subject,callbackHandler, null, null);
        Long userId = null;
        Boolean isForcePasswordResetEnabled = false,isFirstLogin = false;
        String rememberMeAuthenticationType = null;
        // Replaces the default set above with the DOMAIN_NAME parameter in upper case, or "-" when
        // it is absent, so "corp" becomes "CORP" for the token match and the user lookups.
        domainName = this.request.getParameter("DOMAIN_NAME");
        domainName = (domainName != null ? domainName.toUpperCase():"-");
        boolean hasValidAuthToken ;
        try{
        	// login bypassed due to the following scenarios
            //1. local_auth_enabled is allowed ex: admin
            //2. when auth_token is valid (second login)
            //3. when NO_AUTHENTICATION mechanism
            //4. when SAML (only) authentication failed (so normal login is allowed (an error gets shown to the user)))
            hasValidAuthToken = remMeUtil.hasValidAuthTokenAndMatches(this.request, loginName, domainName);
            // When none of these four conditions holds, the method logs and returns false without
            // throwing.
            if (hasValidAuthToken || AuthenticationUtil.isLocalAuthEnabled() || AuthenticationUtil.isNoAuthEnabled() || (AuthenticationUtil.canAllowLocalAuthOnSamlError() && AuthenticationUtil.hasSamlError(request)))
            {
            	userId = remMeUtil.getUserId(loginName, domainName);
            	// The concurrent-login check runs before any password or account state is
            	// examined.
            	if (login.isUserAlreadyLogin(request,userId,false)) {
                     throw new LoginException("User Already Login");
                }
                
                try{
                // Flags left by an earlier attempt are cleared so they cannot carry into this
                // session.
                request.getSession().removeAttribute("password_expired");
                request.getSession().removeAttribute("firstLoginUser");
                request.getSession().removeAttribute("defaultUserAccount");
                DataObject passwordDO = SDPAPIUtil.getAccountDO(loginName,serviceName,domainName);
                String status = (String)passwordDO.getFirstValue("AaaPasswordStatus", "STATUS");
                // Status NEW marks a first login; the profile's CHPASSWD_ONFL value decides
                // whether a reset is forced.
                if(status.equals("NEW")){
                    isForcePasswordResetEnabled = (Boolean)passwordDO.getFirstValue("AaaPasswordProfile","CHPASSWD_ONFL");
                    isFirstLogin = true;
                }
                // Validation is skipped for administrator and guest on first login and for other
                // users when a reset is forced. The return value of pwd.login only drives a log
                // line; what matters is an exception such as "Password expired", caught just
                // below.
                if("administrator".equals(ServiceDeskUtil.getInstance().getLoginNameFor(userId)) || "guest".equals(ServiceDeskUtil.getInstance().getLoginNameFor(userId))){
                    if(!isFirstLogin){
                    if (pwd.login()) {
                    	logger.log(Level.FINE,"Password validation successfully:");
                    } 
                    }
                }else{
                    if (!isForcePasswordResetEnabled) {
                    if (pwd.login()) {
                    	logger.log(Level.FINE,"Password validation successfully:");
                    }
                    }
                }
                }catch(Exception ex){
                    if("Password expired".equalsIgnoreCase(ex.getMessage())){
                        this.request.getSession().setAttribute("password_expired","true");
                    }
                }
                // The returned account data is kept in the inherited accountDO field, which
                // updatePwdAlgorithm reads during commit.
                accountDO = new LoginUtil().checkIfAnyBadLogin(this.request, this.callbackHandler, loginName, serviceName);
                logger.log(Level.FINE,"loginName : "+loginName);
                logger.log(Level.FINE,"accountDO :: {0}",accountDO);
                if(accountDO == null)
                {
                    throw new PAMException("Account DO fetched is null for the given loginName");
                }
                else if(!accountDO.containsTable("AaaAccount"))
                {
                    throw new LoginException("No such account configured for the given loginName");
                }
                else if(!accountDO.containsTable("AaaPassword"))
                {
                    throw new LoginException("No password configured for this account");
                }
                // Proceeds only when the account is not locked and no captcha is required;
                // otherwise the else branch below leaves result false.
                if (this.request.getAttribute("account_locked") == null && !login.isCaptchaAuthEnabled(this.request, accountDO)) {
                    // On the token path the login succeeds without any password check.
                    if (hasValidAuthToken) { //No I18N
                        result = true;
                        DataObject remMeObject = remMeUtil.getRememberMeDetails(this.request);
                        if(remMeObject != null && remMeObject.containsTable("RememberMeDetails")){
                        rememberMeAuthenticationType = (String) remMeObject.getFirstRow("RememberMeDetails").get("AUTHENTICATION_TYPE");
	                  // For any remembered authentication type other than LOCAL_AUTH, the
	                  // expired-password and forced-reset flags are cleared so the session is not
	                  // sent to change its password.
	                  if(rememberMeAuthenticationType != null && !"LOCAL_AUTH".equals(rememberMeAuthenticationType))
	                  {
	                      if(this.request.getSession().getAttribute("password_expired") != null){
	                          this.request.getSession().removeAttribute("password_expired");
	                      }
	                      if(isForcePasswordResetEnabled){
	                      isForcePasswordResetEnabled = false;
	                      }
	                  }
                        }
                        // True here makes commit skip the hash migration.
                        this.request.setAttribute("AUTHENTICATE_BYEPASS", true);
                        this.request.getSession().setAttribute("SDLoginStatus","Authenticated");
	            }
	            else 
	            {
                        //Login Part  ---OTP Login---Start
                        if(otpbasedLogin){

                        Long crntTime = System.currentTimeMillis();
                        // The stored expiry is compared with the current time in milliseconds; an
                        // expired OTP sets OTP_EXPIRED for the login page and fails.
                        if(crntTime>MSPFactory.getMSPDeskUtil().getOTPExpiryTime(otploginname) ){
                             ServiceDeskUtil.getInstance().populateErrorLog("Login", "OTP provided is expaired for the "+otploginname, "");
                             //flag the expired otp for the login page
                             this.request.setAttribute("OTP_EXPIRED","true");
                            
                        throw new FailedLoginException("OTP provided is expaired..");
                        }
                        String otp = MSPFactory.getMSPDeskUtil().getOTPforLogin(otploginname);  
                             // The submitted password field holds the OTP and must equal the
                             // stored value exactly.
                             if(!this.password.equals(otp)){
                             ServiceDeskUtil.getInstance().populateErrorLog("Login", "Invalid otp provided for "+otploginname, "");
                             //flag the invalid otp for the login page
                             this.request.setAttribute("OTP_INVALID","true");
                            throw new FailedLoginException("Invalid OTP provided");
                        }

                        
                        // Removing the OTP after it succeeds makes it usable only once.
                        result =true;
                            //remove the used otp once login succeeds
                            MSPFactory.getMSPDeskUtil().removeOTPforLogin(otploginname);
                        }else{  


                                    	// For ordinary logins the superclass checks the password.
                                    	result = super.authenticate();
                        }
	                  if (result) 
	                  {
	                      // Records LOCAL_AUTH remember-me details, so a later request carrying
	                      // the token takes the bypass path.
	                      remMeUtil.addOrRemoveDetailsAfterSuccess(this.request, loginName, domainName, "LOCAL_AUTH");      //No I18N
                        this.request.getSession().setAttribute("SDLoginStatus","Authenticated");
                        this.request.getSession().setAttribute("AUTO_RELOAD_FLAG",true);
	                  }
                        // False for a password login, so commit migrates the hash. True for an OTP
                        // login, whose password field holds the OTP and not the account password.
                        this.request.setAttribute("AUTHENTICATE_BYEPASS", otpbasedLogin);
	                          //Login Part---OTP Login---End
	            }
	            if(result)
	            {
                        //Getting UserId
                        if(otpbasedLogin){
                            userId = userIdByOTP;
                        }else{
	                    userId = remMeUtil.getUserId(loginName, domainName);
                        }
                        // The earlier result is replaced, so this allowed-to-login check can still
                        // veto a successful authentication.
                        result = remMeUtil.isUserAllowedToLogin(this.request, loginName, domainName,accountDO);
	               }
            	}
            	else
            	{
                    // For a locked or captcha-bound account the result stays false and any stored
                    // remember-me details for the user are removed.
                    this.request.setAttribute("AUTHENTICATE_BYEPASS", false);
                    if(otpbasedLogin){
                        userId = userIdByOTP;
                    }else{
                    userId = remMeUtil.getUserId(loginName, domainName);
                    }
                    if(userId != null) {
                    remMeUtil.removeRememberMeDetails(userId);
                    }
            	}
            } 
            else
            {
            	logger.log(Level.SEVERE,"Local authentication is not allowed.");
            	// Returns false instead of throwing, so the caller sees a failed module without a
            	// FailedLoginException.
            	return false;
            }
        }
        catch(Exception e)
        {
            // Every exception from the block clears password_expired and is rethrown as a
            // LoginException whose cause is a Throwable wrapping the original, so the original
            // sits at getCause().getCause().
            if(this.request.getSession().getAttribute("password_expired") != null){
            	this.request.getSession().removeAttribute("password_expired");
            }
            e.printStackTrace();
            logger.log(Level.FINEST,"Exception thrown while login : {0}",e.getMessage());
            LoginException le = new LoginException("Couldn't send login result via callbacks");
            le.initCause(new Throwable(e));
            throw le;
        }
        if(result)
        {
            // Status 0 reports success through the callback handler.
            login.sendOutput(0, "Login Successful", this.callbackHandler);
            this.request.removeAttribute("captcha_image");
            this.request.removeAttribute("account_locked");
            logger.log(Level.INFO, "RememberMeLoginModule ---> removeAttribute : captcha_image");
            this.request.getSession().setAttribute("isUserLoggingIn", "true");
            this.request.getSession().setAttribute("LoggedUserId", userId);
            // The remembered authentication type is set only on the token path; every other
            // success records LOCAL_AUTH.
            if (rememberMeAuthenticationType != null) {
                
                this.request.getSession().setAttribute("USER_AUTHENTICATED_TYPE", rememberMeAuthenticationType);
            } else {
                this.request.getSession().setAttribute("USER_AUTHENTICATED_TYPE", "LOCAL_AUTH");
            }
            if (domainName != null) {
                this.request.getSession().setAttribute("USER_LOGGED_IN_DOMAIN", domainName);
            }
            // Registers the user for concurrent-login checking; the skipTFA call then decides from
            // the session and the result whether two-factor authentication is skipped.
            login.AddUserToConcurrentLoginCheckMap(this.request, userId, result);
            super.skipTFA(this.request, result);
            if(result) {
                if(isForcePasswordResetEnabled){
                this.request.getSession().setAttribute("password_expired","true");
                this.request.getSession().setAttribute("firstLoginUser","true");
                }
            }
            try{
                // A missing config value throws on toString; the catch below prints it and the
                // login still succeeds without these flags.
                boolean isAdminPwdChanged = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED","SECURITY").toString());
                boolean isGuestPwdChanged = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_GUEST_ACCOUNT_PASSWORD_CHANGED","SECURITY").toString());
                 
                if(result) {
                    // An administrator or guest account whose default password was never changed
                    // is marked expired and flagged as a default account.
                    if("administrator".equals(ServiceDeskUtil.getInstance().getLoginNameFor(userId)) && isAdminPwdChanged == false ){
                    this.request.getSession().setAttribute("password_expired","true");
                    this.request.getSession().setAttribute("defaultUserAccount","true");
                    }
                    else if("guest".equals(ServiceDeskUtil.getInstance().getLoginNameFor(userId)) && isGuestPwdChanged == false){
                    this.request.getSession().setAttribute("password_expired","true");
                    this.request.getSession().setAttribute("defaultUserAccount","true");
                    }
                } 
            }catch(Exception e){
                e.printStackTrace();
            }
            return result;
        }
        else
        {
            // Status 2 reports failure, the session is invalidated, and the method throws. The
            // method therefore returns true, returns false from the bypass check, or throws.
            login.sendOutput(2, "Invalid User Name or Password. Access denied !", callbackHandler);
            this.request.getSession().invalidate();
        }
        throw new FailedLoginException("Invalid Password");
    }

        @Override
        public boolean commit() throws LoginException {

            // Always returns true. Migration runs only when super.commit succeeds and the
            // attribute is exactly Boolean.FALSE; a missing attribute (null) skips it.
            if(super.commit() && Boolean.FALSE.equals(this.request.getAttribute("AUTHENTICATE_BYEPASS"))) {
                updatePwdAlgorithm();
            }
            return true;
        }


    /**
     * Rehashes the plaintext password still held from login into a bcrypt hash and writes it back
     * through accountDO.
     */
    private void updatePwdAlgorithm() {
        try {

            int workload = 12; //bcrypt cost factor (default 12)

            Row pwdProfileRow = accountDO.getFirstRow("AaaPasswordProfile");
            Object workFactor = pwdProfileRow.get("FACTOR");

            // A positive FACTOR in the password profile overrides the cost: "10" gives cost 10,
            // while null or 0 keeps 12. A non-numeric value throws and is caught below.
            if(workFactor != null && Integer.parseInt(workFactor.toString()) > 0) {
                workload = Integer.parseInt(workFactor.toString());
            }

            String salt = null;
            Row passwordRow = accountDO.getFirstRow("AaaPassword");
            String algorithm  = (String) passwordRow.get("ALGORITHM");

            // Only passwords not already stored as bcrypt are rehashed, so after one successful
            // migration later logins leave the row unchanged.
            if (!algorithm.equalsIgnoreCase("bcrypt")) {

                // A fresh salt at the chosen cost is generated, and it is stored together with the
                // cost, the new hash and the creation time before the row is persisted.
                salt = BCrypt.gensalt(workload);

                passwordRow.set("FACTOR", workload);
                String hashed_password = AuthUtil.getEncryptedPassword(password, salt, "bcrypt");
                logger.info("RememberMeLoginModule ::: password's algorithm successfully updated");
                passwordRow.set("ALGORITHM", "bcrypt");
                passwordRow.set("PASSWORD", hashed_password);
                passwordRow.set("SALT", salt);
                passwordRow.set("CREATEDTIME", System.currentTimeMillis());
                accountDO.updateRow(passwordRow);
                DataAccess.update(accountDO);
            }
        }

        catch (Exception e) {
            // A failed migration is only logged; the login has already been committed and is not
            // undone.
            logger.log(Level.WARNING,"RememberMeLoginModule ::: Failed to migrate the password's algorithm :: "+e.getMessage());
            e.printStackTrace();
        }
    }
}
