/*
 * Tomcat valve that sits in the request pipeline and either stops a request or hands it to the
 * next valve. It lowercases the request method and answers 405 when the method appears in the
 * disabled-methods list. That list is read lazily from the global security settings on first use.
 * For the login URI it redirects any non-POST request to an error page unless the session carries
 * a SAML flag. Credentials are flushed in the finally block, so this happens on every exit path,
 * including early returns and rethrown exceptions.
 */
package com.calvodex.servicedesk.valves;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class MethodFilterValve extends ValveBase{
	
	private static final Logger LOG = Logger.getLogger(MethodFilterValve.class.getName());
	
	/**
	 * Holds lowercased method names. Stays null when the setting is empty or the lookup throws, so
	 * the lookup is retried on each later request until it yields a value.
	 */
	private ArrayList<String> excludedHttpMethods = null;
	private static final String OPTIONS = "options";
	private static final String POST = "post";
	private static final String TRUE = "true";
	private static final String LOGIN_URL = "/j_security_check";
	private static final String ALLOW = "Allow";
	private static final String CONTENT_TYPE = "text/plain";

	@Override
	public void invoke(Request request, Response response) throws IOException, ServletException 
	{
		try 
		{
			// Records the entry time in epoch milliseconds under the RequestTimeLapse attribute.
			Long timeLapse = System.currentTimeMillis();
			request.setAttribute("RequestTimeLapse", timeLapse);
			String requestMethod = request.getMethod().toLowerCase();
			final String uri = request.getRequestURI();
			if(excludedHttpMethods == null) {
				loadExcludedMethods();
			}
			request.setCharacterEncoding("UTF-8");
			if (excludedHttpMethods != null && !excludedHttpMethods.isEmpty() && excludedHttpMethods.contains(requestMethod)) 
			{
				response.setContentType(CONTENT_TYPE);
				// OPTIONS and TRACE rejections carry an empty Allow header, so no methods are
				// advertised for them.
				if(OPTIONS.equals(requestMethod) || "trace".equals(requestMethod)) {
					response.setHeader(ALLOW, "");
				}
				response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
				LOG.info("The request method '" + requestMethod + "' is not allowed for the " + request.getRequestURL() + " URL.");
				// Returning without calling getNext ends the pipeline, so no later valve or
				// servlet sees the request.
				return;
			}
			else {
				// The no-argument getSession creates a session when none exists, so the login
				// check below can run on a first request.
				final HttpSession session = request.getSession();
				if (session != null) {
					final boolean isSamlLogin = TRUE.equals(session.getAttribute("saml"));
					// A GET to /j_security_check without saml="true" in the session is redirected,
					// while a POST, or any method once that flag is set, continues down the chain.
					if (LOGIN_URL.equals(uri) && !POST.equals(requestMethod) && !isSamlLogin && session != null) {
						LOG.info("The request method '" + requestMethod + "' is not allowed for the " + uri + " URL.");
						response.sendRedirect("/jsp/AuthError.jsp");
						return;
					}
				}
				getNext().invoke(request, response);
			}		
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			throw e;
		}
		finally {
			// Runs after both early returns and after a rethrow, not only on the pass-through
			// path.
			AuthUtil.flushCredentials();
		}
	}
	
	/**
	 * Splits the comma-separated setting, trims each entry, drops blanks and lowercases the rest.
	 * For example, " PUT, ,Trace " yields [put, trace].
	 */
	private void loadExcludedMethods() {
		String[] methodValues = null;
		try {
			String disabledMethods = GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLED_HTTP_METHODS","SECURITY_SETTINGS");
			if(disabledMethods != null && !disabledMethods.isEmpty()) {
				methodValues = disabledMethods.split(",");
				excludedHttpMethods = new ArrayList<String>();
				for(String method : methodValues) {
					method = method.trim();
					if (!method.isEmpty()) {
						excludedHttpMethods.add(method.toLowerCase());
					}
				}
			}
			LOG.fine("Excluded methods :: "+excludedHttpMethods);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
