package com.adventnet.servicedesk.filter;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class RememberMe implements Filter{
	
	private static Logger logger = Logger.getLogger(RememberMe.class.getName());
	
	private String successMessage ="Authenticated";
	private String loginStatus ="SDLoginStatus";
	private String matchedUserId = "matchedUserId";
	private String jsessionId = "JSESSIONIDSSO";
	private String adsAuthenticatorURI="/adsAuthenticator";
	private String portalURI="/portal/";
	private RememberMeUtil utilObj = new RememberMeUtil();
	
	public static final Long STATUS_ONLINE = new Long(1L);
	public static final Long STATUS_OFFLINE = new Long(2L);
	
	public void destroy(){
	}
	
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,ServletException {

		final HttpServletRequest httprequest=(HttpServletRequest)request;
		final HttpServletResponse httpresponse=(HttpServletResponse)response;
		HttpSession session=httprequest.getSession();
		 
		try{
			
			
			// This runs only on the /adsAuthenticator path once the server has started; a logout
			// forgets the browser's remembered login, and a _rem cookie without a valid auth token
			// clears all three related cookies.
			if(this.adsAuthenticatorURI.equals(SecurityUtil.getRequestPath(httprequest)) && utilObj.isServerStarted()){
				if(httprequest.getParameter("logout") != null){
					utilObj.removeRememberMeDetails(httprequest, httpresponse);
				}
				else if(utilObj.getCookieValue(httprequest, "_rem") != null  && ! utilObj.hasValidAuthToken(httprequest)){
					utilObj.deleteCookie(httprequest,httpresponse,"_rem");
		        	utilObj.deleteCookie(httprequest,httpresponse,"febbc30d");
		        	utilObj.deleteCookie(httprequest,httpresponse,"mesdp",false);
				}
				utilObj.handleTFACookieDeletion(httprequest,httpresponse);
			}

			Long userId = ServiceDeskUtil.getInstance().getUserId();
			String cookieCsrfValue = this.utilObj.getCookieValue(httprequest, "sdplogincsrfcookie");
			
			//delete sdplogincsrfcookie if user already logged in because cookie must be deleted after login and user shouldn't be allowed to login again without cookie 
			if(userId !=null && cookieCsrfValue !=null ){
				this.utilObj.deleteCookie(httprequest,httpresponse, "sdplogincsrfcookie");
			}
			
			// The login status attribute is removed at the end of this branch, so this branch runs
			// once per successful login, not on every request.
			if(this.successMessage.equals(session.getAttribute(this.loginStatus)) && httprequest.isRequestedSessionIdValid()){
				
				//Main Login scenario(successMessage= "Authenticated" and request.isRequestedSessionIdValid()= true)
				logger.log(Level.INFO,"successMessage : {0}; isRequestedSessionIdValid : {1}",new Object[]{session.getAttribute(this.loginStatus),httprequest.isRequestedSessionIdValid()});
				
				if(!"true".equals(session.getAttribute("saml")) && this.utilObj.isRememberMeEnabled(httprequest)){
					
					// Remember-me details are renewed only when the user matched at remember-me
					// login is the current user; both attributes are then dropped so the renewal
					// is not repeated.
					if(httprequest.getSession().getAttribute(matchedUserId)!=null && userId.equals(httprequest.getSession().getAttribute(matchedUserId))){
						
						this.utilObj.updateRememberMeDetails(httprequest,httpresponse);
						httprequest.getSession().removeAttribute(matchedUserId);
						httprequest.getSession().removeAttribute("rememberMeID");
					
					}
					else{
						
						//matchedUserId and userId differ
						this.utilObj.removeRememberMeDetails(httprequest, httpresponse);
						Thread.dumpStack();
						httprequest.getSession().invalidate();
					}
				}
				else{
					//SSO Scenario and Concurrent login by same user with "un-remembered" device
			        this.utilObj.removeRememberMeDetails(httprequest, httpresponse);
				}
				
				httprequest.getSession().removeAttribute(this.loginStatus);
			}
			else{
				
				List<String> invalidSSOIDs = ServiceDeskUtil.getInstance().getAllInactiveSessionIDs();
				// A JSESSIONIDSSO cookie that names an inactive session causes the remember-me
				// details to be removed, the session to be invalidated and that ID to be passed to
				// removeSession.
				if(invalidSSOIDs.size() > 0){
					final String jsessionIdValue = this.utilObj.getCookieValue(httprequest, this.jsessionId);
					if(invalidSSOIDs.contains(jsessionIdValue)){
						//SSO session cookie belongs to an inactive session
						this.utilObj.removeRememberMeDetails(httprequest, httpresponse);
						httprequest.getSession().invalidate();
						session = httprequest.getSession();
						ServiceDeskUtil.getInstance().removeSession(jsessionIdValue);
					}
				}
				
				String token=(String)session.getAttribute("sdplogincsrfparam");
				
				//If user is not logged-in and token is null that mean its fresh session
				if(userId == null && ( token == null || cookieCsrfValue ==null)){
					// An existing session token is reused, so the cookie always carries the same
					// value as the session attribute; a new UUID is made only when the session has
					// none.
					if(token == null){
						token=UUID.randomUUID().toString();
						session.setAttribute("sdplogincsrfparam", token);
					}
					//send a cookie carrying the login CSRF token
					try{
						// The setting is in minutes and becomes the cookie's max age in seconds;
						// the default "360" gives 360*60 = 21600 seconds.
						int INACTIVE_SESSION_TIMEOUT = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("INACTIVE_SESSION_TIMEOUT", "SECURITY_SETTINGS", "360"))*60;//in seconds  
						Cookie cookie = new Cookie("sdplogincsrfcookie",token);
						cookie.setPath("/");
						cookie.setMaxAge(INACTIVE_SESSION_TIMEOUT);
						httpresponse.addCookie(cookie);
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			  }


			// If the session was invalidated above, getSession() starts a new one here, so
			// userName is null.
			String userName = (String) httprequest.getSession().getAttribute("userName");
			if(userName == null){
				if(MDHSettings.getInstance().isPortalTechnicianInAnyHelpdesk(userId))
				{
					String isTechAvailabilityEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("isEnabled", "Tech_availability_marking");
					if(isTechAvailabilityEnabled != null && isTechAvailabilityEnabled.equalsIgnoreCase("true"))
					{
						AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
						JSONObject techInfo = sdpBridge.getTechAvailabilityInfo(userId, "Technician");
						// A technician whose recorded status is offline (2) stays offline; any
						// other status, or none, is set to online (1).
						if(techInfo != null && techInfo.opt("status") != null && techInfo.opt("status").equals(STATUS_OFFLINE)){
							logger.log(Level.FINE,"Technician Availability status remains to be offline");
						}
						else{
							sdpBridge.setTechAvailabilityStatus(userId, STATUS_ONLINE, "");
						}
					}
				}
			}
			
				if(request.getAttribute("isRedirectToESMPortalPageForSDP")!=null){
						
					// The redirect happens only outside /portal/; otherwise the flag is removed and
					// the request goes on.
					if (!SecurityUtil.getRequestPath(httprequest).startsWith(this.portalURI)) {
						
						httpresponse.sendRedirect("/ESM.do?type=portal");
						return;
					}
					httprequest.removeAttribute("isRedirectToESMPortalPageForSDP");
				}
		}catch(Exception e){
			e.printStackTrace();
		
		}
	
		// This call sits after the try block, so any exception thrown above is only printed and
		// the request still continues down the filter chain; a redirected request does not.
		chain.doFilter(request, response);
	}
	
	public void init(FilterConfig filterConfig){
	}

}
