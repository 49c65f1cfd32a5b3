/*
 * Checks whether outbound HTTP works and exchanges requests with remote URLs through Apache
 * HttpClient, with an optional proxy. getHttpClient builds a client from a proxy map with the keys
 * proxyHost, proxyPort, proxyUsername and proxyPassword. fetchProxyDetails fills that map from
 * ProxySettingsUtil, and checkConnectivity, connectToTargetURLAndPost and
 * connectToTargetURLAndPull each build their own client from it on every call. connectToCreator
 * and checkConnectivityViaProxy turn a series of GET checks against CHECK_URL1 and CHECK_URL2 into
 * an int status code. persistOperationStatus writes that code's name and a timestamp to the
 * Connectivity_Status table.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.util.TimeZoneUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;

/*
 * MAIN FUNCTIONS
 * 
 * connectToCreator
 * connectToCreatorAndPersist
 * checkConnectivityViaProxy
 * checkConnectivity
 * connectToTargetURLAndPost
 * connectToTargetURLAndPull
 * getHttpClient
 *
 */

public class HttpClientUtil {
	
	/*
	 * This Singleton class is used for handling the Internet connectivity.
	 * The main methods used in this class are connectToTargetURLAndPost,
	 * connectToTargetURLAndPull and checkConnectivity
	 */
	
	private static HttpClientUtil httpClientUtil = null;
	private static Logger logger=java.util.logging.Logger.getLogger(HttpClientUtil.class.getName());
	/**
	 * Probed first; a 200 from this URL is reported as success.
	 */
	private static final String CHECK_URL1 ="https://creator.zoho.com/";
	/**
	 * Probed only after the first URL fails, to tell whether the internet in general is reachable
	 * even though the first URL is not.
	 */
	private static final String CHECK_URL2 ="https://www.google.com/";

	// Variables used for persisting Operation Status.
	private static final int CONNECTED_SUCCESSFULLY = 1;
	/**
	 * Codes 1 and 5 are the success outcomes; 2, 3, 4 and 6 are failures, and
	 * persistOperationStatus stores each group with a different time column.
	 */
	private static final int SITE_NOT_REACHABLE = 2;
	private static final int PROXY_NOT_CONFIGURED = 3;
	private static final int NO_INTERNET_CONNECTIVITY = 4;
	private static final int CONNECTED_SUCCESSFULLY_VIA_PROXY = 5;
	private static final int SITE_NOT_REACHABLE_VIA_PROXY = 6;
	
	/**
	 * Instances come only from getInstance; every other method is static, so the instance carries
	 * no state.
	 */
	private HttpClientUtil(){
		logger.log(Level.FINE,"HttpClientUtil class has been instantiated");
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static HttpClientUtil getInstance(){
		if(httpClientUtil == null)
			httpClientUtil = new HttpClientUtil();
		return httpClientUtil;
	}
    
    /*
     * <p>
	 * Sends a GET request to the given URL, optionally through the given proxy,
	 * and returns true if the response status is 200
	 * </p>
	 */
    public static Boolean checkConnectivity(String url ,HashMap<String,String> httpProxy){
    	// Starts false, so an exception or any final status other than 200, such as 404 or 503,
    	// yields false.
    	Boolean connectivityStatus = false;
    	HttpClient client = getHttpClient(httpProxy);
    	HttpGet method = new HttpGet(url);
    	try {
    		HttpResponse response = client.execute(method);    		
    		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
    			connectivityStatus = true;
    	}catch(IOException io) {
    		logger.log(Level.SEVERE, "Exception in executing the GET request to the target URL within the method checkConnectivity(String, HashMap<String, String>): {0}", io);
    	} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in the process of checking connectivity to the target URL within the method checkConnectivity(String, HashMap<String, String>): {0}", e);
		}
		finally {
			// Runs whether execute returned or threw, so the connection is freed in both cases.
			method.releaseConnection();
		}
    		
    	return connectivityStatus;
    }
    
    /*
     * Builds httpClient with the proxy details if exists.
     */
    public static HttpClient getHttpClient(HashMap<String, String> httpProxy) {
    	HttpClientBuilder httpClientBuilder =  HttpClientBuilder.create();
    	// A null map gives a direct client. A non-null map must hold proxyPort as a decimal
    	// string, because Integer.parseInt throws NumberFormatException for a missing or
    	// non-numeric value, and that exception propagates to the caller.
    	if(httpProxy != null)
    	{
    		String proxyHost = httpProxy.get("proxyHost");
    		int proxyPort = Integer.parseInt(httpProxy.get("proxyPort"));
    		String proxyUsername = httpProxy.get("proxyUsername");
    		String proxyPassword = httpProxy.get("proxyPassword");		
    		
            HttpHost proxy = new HttpHost(proxyHost, proxyPort);
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            // The credentials are scoped to the proxy's host and port, so they are offered to the
            // proxy and not to the target site.
            credentialsProvider.setCredentials(new AuthScope(proxyHost, proxyPort), 
	    		new UsernamePasswordCredentials(proxyUsername, proxyPassword));
            httpClientBuilder.setProxy(proxy).setDefaultCredentialsProvider(credentialsProvider);
            
            // The request config repeats the proxy and limits proxy authentication to Basic, so a
            // 407 challenge is answered with the username and password set above.
            RequestConfig requestConfig = RequestConfig.custom()
								            .setProxy(proxy)
								            .setProxyPreferredAuthSchemes(Collections.singleton("Basic"))
								            .build();
            httpClientBuilder.setDefaultRequestConfig(requestConfig);
    	}
    	// Pooled connections live at most five seconds; this limits their reuse, not how long a
    	// single request may take.
    	httpClientBuilder.setConnectionTimeToLive(5, TimeUnit.SECONDS);
        return httpClientBuilder.build();
    }
    
    /* 
	 * <p>
	 * Executes each HttpPost of the map and collects the responses by the map keys.
	 * In case of an IOException it logs the exception and skips that entry.
	 * </p>
	 */
	
	public static HashMap<String,String>connectToTargetURLAndPost(HashMap<String,HttpPost> urlParametersMap, HashMap<String,String> httpProxy){
		// A key whose request throws an IOException is left out of the result, so callers can spot
		// failures by a missing key. An empty input map gives an empty result.
		HashMap<String,String> responseFromTargetURLMap = new HashMap<>();				
		 StringBuilder  responseFromTargetURL;		
		 Iterator urlParametersMapIterator = urlParametersMap.entrySet().iterator();
		 // One client built here serves every POST in the map.
		 HttpClient client = getHttpClient(httpProxy);
		 while (urlParametersMapIterator.hasNext()) { 
			 Map.Entry urlParametersPair = (Map.Entry)urlParametersMapIterator.next();
			 HttpPost method = (HttpPost)urlParametersPair.getValue();
			 InputStream is = null;
			 BufferedReader rd = null;	
			 try
			 {			
				 // Any status code is accepted; the body is stored whatever the response status
				 // is.
				 HttpResponse response = client.execute(method);				 
				 is = response.getEntity().getContent();
				 rd = new BufferedReader(new InputStreamReader(is));
				 String line;
				 // A new builder for each entry keeps one response from spilling into the next
				 // key's value.
				 responseFromTargetURL = new StringBuilder ();
				 while ((line = rd.readLine()) != null) 
				 {
					 responseFromTargetURL.append(line);
					 // readLine drops the original line endings and each line is stored with a
					 // carriage return. For example, a body with the lines a and b is stored as
					 // "a\rb\r".
					 responseFromTargetURL.append('\r');
				 }
				 responseFromTargetURLMap.put((String)urlParametersPair.getKey(), responseFromTargetURL.toString());
			}
			catch(IOException io){
				logger.log(Level.SEVERE, "Exception in the process of writing the urlParameters and flushing or reading the response within the method connectToTargetURLAndPost(HashMap<String, HttpPost>, HashMap<String, String>): {0}", io.getMessage());			
			}
			finally {
				try {
					if (is != null) {
						is.close();
					}
					if (rd != null) {
						rd.close();
					}
				} catch (IOException io) {
					logger.log(Level.SEVERE, "Exception in the process of closing DataOutputStream or InputStream or BufferedReader objects within the method connectToTargetURLAndPost(HashMap<String, HttpPost>, HashMap<String, String>): {0}", io.getMessage());
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception in the process of cleaning up objects within the method connectToTargetURLAndPost(HashMap<String, HttpPost>, HashMap<String, String>): {0}", e.getMessage());
				} finally {
					// Releasing after each entry frees the connection before the next POST uses
					// the same client.
					method.releaseConnection();
				}
			}
		 }
		return responseFromTargetURLMap;
    }		
	
	/*
	 * To get proxy details 
	 */
	public static HashMap<String, String> fetchProxyDetails() {
		// Stays null when no proxy is configured or when the lookup throws, and getHttpClient
		// treats null as a direct connection.
		HashMap<String, String> httpProxy = null;
		try {
			Boolean proxyConfiguredStatus = ProxySettingsUtil.getInstance().isProxyConfigured();
			if(proxyConfiguredStatus)
			{
				httpProxy = new HashMap<>();
				ProxySettingsForm proxyForm = ProxySettingsUtil.getInstance().getProxyDetails();
				httpProxy.put("proxyHost", proxyForm.getProxyHost());
				// The port is kept as a string here and parsed later by getHttpClient, so it must
				// hold a decimal number.
				httpProxy.put("proxyPort", proxyForm.getProxyPort());
				httpProxy.put("proxyUsername",proxyForm.getProxyUserName());
				httpProxy.put("proxyPassword", proxyForm.getProxyPassword());
			}
		}catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in fetching the proxy settings within the method fetchProxyDetails(): {0}", e.getMessage());
		}
		return  httpProxy;
	}
	
	/* 
	 * <p>
	 * Executes the given HttpGet and returns the response body.
	 * In case of an IOException it logs the exception and returns what was read so far.
	 * </p>
	 */
	
	public static String connectToTargetURLAndPull(HttpGet getMethodForPull, HashMap<String,String> httpProxy){
		 // Lines are joined with no separator, unlike connectToTargetURLAndPost; a body with the
		 // lines a and b comes back as "ab".
		 StringBuilder  responseFromTargetURL = new StringBuilder ();
		 HttpClient client = getHttpClient(httpProxy);
		 InputStream is = null;
		 BufferedReader rd = null;
		 try
		 {			
			HttpResponse response = client.execute(getMethodForPull);
			is = response.getEntity().getContent();
			rd = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = rd.readLine()) != null) 
			{
			    responseFromTargetURL.append(line);				    
			}
		 }
		 catch(IOException io){
			// Whatever was read before the error stays in the builder and is returned.
			logger.log(Level.SEVERE, "Exception in the process of writing the urlParameters and flushing or reading the response within the method connectToTargetURLAndPull(HttpGet, HashMap<String, String>): {0}", io.getMessage());
		 }
		 finally {
				try {
					if (is != null) {
						is.close();
					}
					if (rd != null) {
						rd.close();
					}
				} catch (IOException io) {
					logger.log(Level.SEVERE, "Exception in the process of closing DataOutputStream or InputStream or BufferedReader objects within the method connectToTargetURLAndPull(HttpGet, HashMap<String, String>): {0}", io.getMessage());
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception in the process of cleaning up objects within the method connectToTargetURLAndPull(HttpGet, HashMap<String, String>): {0}", e.getMessage());
				} finally {
					getMethodForPull.releaseConnection();
				}
		 	}
		 // Returns an empty string, not null, when execute itself fails.
		 return responseFromTargetURL.toString();
    }

	 /* 
	 * Checks the connectivity to Creator and persists the resulting status
	 */
	public static int connectToCreatorAndPersist(){
	  // Whatever code comes back is persisted, including 0, so every call writes a status.
	  int operationStatus = connectToCreator(CHECK_URL1);
	  persistOperationStatus(operationStatus);
	  return operationStatus;
	}

	/* 
	 * This method verifies the availability of creator and Internet Connectivity 
	 * without proxy
	 */
	public static int connectToCreator(String check_url1) {

		// Stays 0 only when an exception reaches the catch below, for example from the
		// proxy-configured lookup or from parsing the proxy port.
		int operationStatus = 0;
		// A null proxy map makes this first attempt go direct.
		Boolean connectivityStatus = checkConnectivity(check_url1,null);

		if (connectivityStatus)
			operationStatus = CONNECTED_SUCCESSFULLY;
		else {
			// If the second URL answers directly while the first did not, the internet works but
			// the target does not, giving code 2.
			connectivityStatus = checkConnectivity(CHECK_URL2,null);
			if (connectivityStatus) {
				operationStatus = SITE_NOT_REACHABLE;
				logger.log(java.util.logging.Level.SEVERE, "site is not reachable");
			} else {
				Boolean proxyConfiguredStatus = false;
				try {
					proxyConfiguredStatus = ProxySettingsUtil.getInstance().isProxyConfigured();
					if(proxyConfiguredStatus) {
						// The proxy path runs only after both direct checks fail. For example, if
						// the proxy reaches the first URL, the result is 5; if it reaches only the
						// second, 6; if neither, 4.
						operationStatus = checkConnectivityViaProxy(check_url1, true);
					} else {
						operationStatus = PROXY_NOT_CONFIGURED;
						logger.log(java.util.logging.Level.SEVERE, "Proxy not configured. Unable to connect");
					}	
				} catch (Exception e) {
					logger.log(java.util.logging.Level.SEVERE, "Exception thrown in the method connectToCreator: {0}",e.getMessage());
				}
			}
		}
		return operationStatus;
	}
	
	//connection to Creator via proxy
	public static int connectToCreatorViaProxyAndPersist(){
		// Skips the direct checks, goes straight to the proxy path and then stores the resulting
		// code.
		int operationStatus = checkConnectivityViaProxy(CHECK_URL1, true);
		persistOperationStatus(operationStatus);
		return operationStatus;
	}
	
	//connectivity check via Proxy, optionally adding a SystemLog entry on failure
	public static int checkConnectivityViaProxy(String check_url1, boolean captureErrorLog){
		int operationStatus = 0;
		// When no proxy is configured the map is null, so both checks below go direct while still
		// returning the via-proxy codes.
		HashMap<String, String> httpProxy = fetchProxyDetails();
		Boolean connectivityStatus = checkConnectivity(check_url1,httpProxy);
		
		if (connectivityStatus) {
			operationStatus = CONNECTED_SUCCESSFULLY_VIA_PROXY;
			logger.log(java.util.logging.Level.INFO, "Connected successfully via proxy");
		} else {
			connectivityStatus = checkConnectivity(CHECK_URL2,httpProxy);
			if (connectivityStatus) {
				operationStatus = SITE_NOT_REACHABLE_VIA_PROXY;
				logger.log(java.util.logging.Level.SEVERE, "site not reachable via proxy");
			}
			else {
				operationStatus = NO_INTERNET_CONNECTIVITY;
				logger.log(java.util.logging.Level.SEVERE, "No internet Connectivity");
				try {
					// The log entry is written only for code 4 and only when captureErrorLog is
					// true. A failure to write it is logged and does not change the returned code.
					if(captureErrorLog)
						ServiceDeskUtil.getInstance().populateSystemLog("Admin","Zoho Creator - Connection","Unable to establish connection to Zoho Creator","Not able to connect to the Creator. Please check the proxy settings.",2, 1);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "Exception in trying to populate System Log within the method checkConnectivityViaProxy: {0}", e.getMessage());
				}
			}
		}
		return operationStatus;
	}
	/*
	 * Method to persist Operation Status and the current time.
	 */
	public static void persistOperationStatus(int operationStatus){
		
		try {
			
			UpdateQuery uq = new UpdateQueryImpl("Connectivity_Status");
	  		// The time comes from TimeZoneUtil's current time in milliseconds rather than from the
	  		// JVM clock.
	  		Timestamp timestamp = new Timestamp(TimeZoneUtil.getInstance().getCurrentTimeInISTMillis().longValue());
	  	
	  		// Codes 1 and 5 set SUCCESS_TIME and leave ERROR_TIME untouched, while every other
	  		// code sets ERROR_TIME and leaves SUCCESS_TIME. The table therefore keeps the latest
	  		// time of each kind of outcome.
	  		if(operationStatus == CONNECTED_SUCCESSFULLY){
	  			uq.setUpdateColumn("SUCCESS_TIME", timestamp);
	  			uq.setUpdateColumn("STATUS", "CONNECTED_SUCCESSFULLY");
	  		}
	  		else if(operationStatus == SITE_NOT_REACHABLE){
	  			uq.setUpdateColumn("ERROR_TIME", timestamp);
	  			uq.setUpdateColumn("STATUS", "SITE_NOT_REACHABLE");
	  		}
	  		else if(operationStatus == PROXY_NOT_CONFIGURED){
	  			uq.setUpdateColumn("ERROR_TIME", timestamp);
	  			uq.setUpdateColumn("STATUS", "PROXY_NOT_CONFIGURED");
	  		}
	  		else if(operationStatus == NO_INTERNET_CONNECTIVITY){
	  			uq.setUpdateColumn("ERROR_TIME", timestamp);
	  			uq.setUpdateColumn("STATUS", "NO_INTERNET_CONNECTIVITY");
	  		}
	  		else if(operationStatus == CONNECTED_SUCCESSFULLY_VIA_PROXY){
	  			uq.setUpdateColumn("SUCCESS_TIME", timestamp);
	  			uq.setUpdateColumn("STATUS", "CONNECTED_SUCCESSFULLY_VIA_PROXY");
	  		}	
	  		else if(operationStatus == SITE_NOT_REACHABLE_VIA_PROXY){
	  			uq.setUpdateColumn("ERROR_TIME", timestamp);
	  			uq.setUpdateColumn("STATUS", "SITE_NOT_REACHABLE_VIA_PROXY");
	  		}
	  		else{
	  			// Any unlisted value, such as the 0 from connectToCreator after an exception, is
	  			// stored as ERROR_IN_EXECUTION.
	  			uq.setUpdateColumn("ERROR_TIME", timestamp);
	  			uq.setUpdateColumn("STATUS", "ERROR_IN_EXECUTION");
	  		}
			// Database and remote failures are only logged; the caller gets no sign that the
			// status was not stored.
			ResourcesUtil.getInstance().update(uq);
		} catch (RemoteException r) {
			logger.log(Level.SEVERE, "RemoteException thrown in the method persistOperationStatus: {0}",r.getMessage());	
		} catch (DataAccessException d) {
			logger.log(Level.SEVERE, "DataAccessException thrown in the method persistOperationStatus: {0}",d.getMessage());
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception thrown in the method persistOperationStatus: {0}",e.getMessage());
		}	
	}
	
		
}
