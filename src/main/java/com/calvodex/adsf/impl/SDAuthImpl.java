/*
 * Customizes the framework's default authentication. Any login name counts as a valid user, the
 * second-factor authenticator list is narrowed to the enabled modes (or to the user's chosen one),
 * and the user principal is loaded from the account tables. getAuthenticatorsList returns an empty
 * list for other factor levels, for users without two-factor, or on error.
 */
package com.calvodex.adsf.impl;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.authentication.ADSAuthDO;
import com.calvodex.ads.fw.authentication.ADSAuthenticatorUtil;
import com.calvodex.ads.fw.authentication.impl.ADSAuthDefaultImpl;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class SDAuthImpl extends ADSAuthDefaultImpl {
	private static Logger logger = Logger.getLogger(SDAuthImpl.class.getName());

	@Override
	public boolean isValidUser(String loginName, String domainName) throws LoginException {
		return true;
	}
	
	@Override
	public List<ADSAuthDO> getAuthenticatorsList(Long authFactorLevel, List<ADSAuthDO> authDOs, String loginName, String domainName) {
		List<ADSAuthDO>  enabledAuthDOs = new ArrayList<ADSAuthDO> ();
		try {
			// Only second-factor requests are filtered; any other level yields an empty list.
			if(authFactorLevel.equals(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH)) {
				if(ADSTwoFactorHandler.isTwoFactorAuthEnabled(loginName, domainName)) {
					JSONObject tfaUserDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
					List<Long> tfaConfigList=getEnabledTFAModes(loginName, domainName, tfaUserDetails);
					Long selectedPAM = null;
					// A stored PAMMODULE_ID is used only if that mode is still enabled; otherwise
					// all enabled modes are offered, e.g. stored 3 with enabled [1,2] yields
					// authenticators 1 and 2.
					if(tfaUserDetails.has("PAMMODULE_ID")) {
						selectedPAM = tfaUserDetails.getLong("PAMMODULE_ID");
						if(!tfaConfigList.contains(selectedPAM)) {
							selectedPAM = null;
						}
					}
					if(selectedPAM != null) {
						// At most one authenticator is returned; if none has the selected ID, the
						// list stays empty.
						for(int i = 0 ; i < authDOs.size() ; i++) {
							ADSAuthDO auth = authDOs.get(i);
							if(auth.getId().equals(selectedPAM)) {
								enabledAuthDOs.add(auth);
								break;
							}
						}
					} else {
						for(int i = 0 ; i < authDOs.size() ; i++) {
							ADSAuthDO auth = authDOs.get(i);
							if(tfaConfigList.contains(auth.getId())){
								enabledAuthDOs.add(auth);
							}
						}
					}
				}
			}
		}catch(Exception e) {
			// Errors are logged, and the list built so far, possibly empty, is returned.
			logger.log(Level.INFO,"Exception in getAuthenticatorsList",e);
		}
		return enabledAuthDOs;
	}
	
	/**
	 * Protected hook for subclasses; here the per-user arguments are ignored and the global
	 * enabled-mode IDs are returned.
	 */
	protected List<Long> getEnabledTFAModes(String loginName, String domainName, JSONObject tfaUserDetails) throws Exception {
		return ADSTwoFactorHandler.getEnabledTFAModes();
	}
	
	@Override
	public DataObject createUserPrincipal(HttpServletRequest request, String loginName, String serviceName, String domainName) throws LoginException {
		try {
			// Failures are rethrown as LoginException carrying only the message, so the original
			// exception is not chained.
			return AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
		} catch (Exception e) {
			throw new LoginException(e.getMessage());
		}
	}
	
}
