/*
 * Handles SSL certificate import for organization admins: GET requests dispatch on the "action"
 * parameter to download the current keystore, build a support zip, report a certificate summary,
 * report import progress, reset cached state, hide per-user notifications or clear the import
 * workspace. POST with action "fileUpload" picks a chain builder from the uploaded file's
 * extension, runs it, bundles the result into a keystore, rewrites server.xml and records success
 * or failure. The two sides share state through cache keys: POST writes IMPORT_SSL_CURRENT_STEP,
 * IMPORT_SSL_CURRENT_STATUS and IMPORT_SSL_ERROR_INFO, and the GET pollForProgress action reads
 * them back. Every failure, in both the summary and the import paths, is turned into a localized
 * message by getResponseMessageFromException.
 */
package com.calvodex.servicedesk.ssl.servlet;

import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.helpdesk.action.SupportZipUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.ssl.framework.server.certificate.CertificateUtils;
import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;
import com.calvodex.servicedesk.ssl.framework.server.fileaccess.FileAccessAPI;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.CERorCRTCertificateChainBuilder;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.CertificateChainBuilder;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.CertificateChainObject;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.PFXorJKSCertificateChainBuilder;
import com.calvodex.servicedesk.ssl.onpremise.webclient.admin.certificate.CertificateUtil;
import com.calvodex.servicedesk.ssl.util.ImportSSLUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Both handlers check organization-admin rights and the importssl global flag; only the keystore
 * download skips the flag check. Exceptions that escape the per-action try blocks are only logged,
 * so the client receives whatever had already been written.
 */
public class ImportSSLServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(ImportSSLServlet.class.getName());
	/**
	 * Key used for the message in the map built by getResponseMessageFromException and in the
	 * summary JSON. Its upper-case form is also the failure status that doPost writes and
	 * pollForProgress compares case-insensitively.
	 */
	private static final String ERROR = "error";

	protected void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Catches everything from every branch and only logs it; no error status is sent from
		// here.
		try {
			SDResourceBundle bnd = new SDResourceBundle(request);
			// Non-admins skip every action and are redirected to the auth error page by the else
			// branch at the end.
			if (MDHSettings.getInstance().isOrganizationAdmin()) {
				String action = request.getParameter("action");
				// The download runs before the importssl flag is read, so it works even when
				// import is disabled. Afterwards control still falls through to the flag check,
				// where no other branch matches this action, and the final else-if excludes it so
				// no redirect follows a body that is already written.
				if("downloadSSLCert".equals(action)){
	        		LOGGER.log(Level.INFO, "inside downloadSSLCert");
	                ServletOutputStream servletOutputStream = null;
	                FileInputStream inputFileStream = null;	        
	                try 
	                {
	                	// Only the base name of the keystore from server.xml is used; a null
	                	// result becomes the text "null" in the path below, the file is not found,
	                	// and the catch answers 404.
	                	String keystorefilename=getKeystoreFileName();
	                	LOGGER.log(Level.INFO, "THE KEYSTORE FILE NAME IS {0}",keystorefilename);
				        // The file is resolved by plain string concatenation of the conf directory
				        // and the base name.
				        File certKey = new File(SDDataManager.getInstance().getConfDir()+keystorefilename);
				        response.setContentType("application/*");  
				        // File.length is cast to int for the header; it is 0 for a file that does
				        // not exist.
				        response.setContentLength((int) certKey.length());        
				        response.setHeader( "Content-Disposition", "attachment; filename=\"" + keystorefilename + "\"" );	
				        servletOutputStream = response.getOutputStream();			                 	                
		                inputFileStream = new FileInputStream(certKey);				       
		                // Copies in 1024-byte chunks; read returns -1 at end of file, which ends
		                // the loop.
		                byte[] buf = new byte[1024];		                
		                int len;		               
		                while ( ( len = inputFileStream.read( buf ) ) > 0 )			           
		                 	servletOutputStream.write( buf, 0, len );		                    	                
			            //auditlog
                        SDPAPIUtil.logFileIO(SecurityUtil.getRequestPath(request), certKey.getName(), certKey.length(), SDDataManager.getInstance().getConfDir(), ServiceDeskUtil.getInstance().getUserId(), "SSLCertificate", SDPAPIUtil.getClientIP(request), false);
	                }
				   catch( Exception e ) 
				   {
				    	e.printStackTrace();
				    	// A 404 can only be set while headers are unsent; once bytes have been
				    	// streamed the status cannot change.
				    	if (!response.isCommitted()) {
				    		response.sendError(HttpServletResponse.SC_NOT_FOUND);
				    	}
				    }				   
				   finally 			    	
				   {				       
			            // The input stream is closed first, then the servlet output stream;
			            // failures here are logged, not rethrown.
			            try 
			            {			            
			                 if (inputFileStream != null) {
			                     inputFileStream.close();
			                 }
			                 servletOutputStream.close();
			            }			             
			            catch( Exception e )
			            {			    
			                 LOGGER.log(Level.SEVERE,"EXCEPTION when closing the keycert file to download ",e);
			            }	           	                     
			       }	                
			   }	
				// Only the exact string "true" for key "enabled" in the "importssl" group enables
				// the remaining actions.
				String importSSLEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("enabled", "importssl");
				if ("true".equals(importSSLEnabled)) {
					// On a demo build every action except getSummaryInformation is refused with a
					// redirect, so the read-only summary still works there.
					if (SDDataManager.getInstance().isDemoBuild() && !"getSummaryInformation".equals(action)) {
						LOGGER.log(Level.SEVERE,"###--This feature is disabled for the Online Demo.--###");
						response.sendRedirect("/AuthError.jsp?ErrorMsg=sdp.setup.orgdef.demoonline.jserror");
						return;
					}
					// Clears the current step first, then writes the archive under
					// <logDir>support/<userId>. The streamed file is filePath with ".zip.gz"
					// appended, so createSupportZip must produce its output at exactly that name.
					if ("createSupportZip".equals(action)) {
						ServletOutputStream servletOutputStream = null;
		                FileInputStream inputZipFileStream = null;
						try {
							CacheUtil.addToCache("IMPORT_SSL_CURRENT_STEP", null, null);
							String supportDirForCurrentUser = SDDataManager.getInstance().getLogDir() + "support" + File.separator + ServiceDeskUtil.getInstance().getUserId();
							CertificateUtil.getInstance().createDirectory(supportDirForCurrentUser);
							String fileName = SupportZipUtil.getFileName() + "_import_ssl";
							String filePath = supportDirForCurrentUser + File.separator + fileName;
							ImportSSLUtil.getInstance().createSupportZip(filePath);
							File zipFileToWrite = new File(filePath + ".zip.gz");
							response.setContentType("application/gzip");
			                response.setContentLength((int) zipFileToWrite.length());        
			                response.setHeader( "Content-Disposition", "attachment; filename=\"" + fileName + ".zip.gz" + "\"" );	
			                servletOutputStream = response.getOutputStream();
			                inputZipFileStream = new FileInputStream(zipFileToWrite);
			                byte[] buf = new byte[1024];		                
			                int len;	
			                while ( ( len = inputZipFileStream.read( buf ) ) > 0 )			           
			                	servletOutputStream.write( buf, 0, len );
						} catch (Exception ex) {
			                // A failure is only logged; the client gets no error status or body
			                // from this branch.
			                LOGGER.log(Level.SEVERE, "Exception occurred when creating support zip for failure of import SSL certificate! : {0}", ex.getMessage());
			            } finally {
			            	try {
			                    if (inputZipFileStream != null) {
			                        inputZipFileStream.close();
			                    }
			                    servletOutputStream.close();
			                } catch (Exception ex) {
			                    LOGGER.log(Level.SEVERE, "Exception occurred when creating support zip for failure of import SSL certificate! : {0}", ex.getMessage());
			                }
			            }
					} else if ("getSummaryInformation".equals(action)) {
						// Starts as an empty map so the catch can test it; the call below may
						// replace it with null.
						HashMap<String, String> serverXMLProperties = new HashMap<String, String>();
						try {
							serverXMLProperties = ImportSSLUtil.getInstance().readServerXMLFile();
							// A null result from reading server.xml is reported as the
							// tampered-file message with "error": true, not through the exception
							// path.
							if (serverXMLProperties != null) {
								JSONObject summaryInformationJSON = ImportSSLUtil.getInstance().getSummaryInformation(serverXMLProperties);
								response.setContentType("text/plain;charset=UTF-8");
								PrintWriter out = response.getWriter();
								out.print(summaryInformationJSON);
							} else {
								JSONObject summaryInformationJSON = new JSONObject();
								summaryInformationJSON.put(ERROR, true);
								summaryInformationJSON.put("errorMsg", bnd.getString("sslimport.serverxml.tampered"));
								response.setContentType("text/plain;charset=UTF-8");
								PrintWriter out = response.getWriter();
								out.print(summaryInformationJSON);
							}
						} catch (Exception e) {
							// Any exception that is not a SyMException is wrapped with code 81008;
							// that code has no case in the switch, so it maps to the unknownError
							// message.
							SyMException exp = null;
							if (e instanceof SyMException) {
								exp = (SyMException) e;
							} else {
							    exp = new SyMException(81008, e);
							}
							Properties certProps = new Properties();							
							// When the keystore path is known, its base name after the last
							// File.separator becomes {0} in file-specific messages; for example
							// "conf/sdp.keystore" on a system using "/" gives "sdp.keystore".
							if(serverXMLProperties != null && serverXMLProperties.get("keystoreFile") != null){
								LOGGER.log(Level.SEVERE, "inside set file name in props");
								String keystoreFileName = serverXMLProperties.get("keystoreFile");
								LOGGER.log(Level.SEVERE, "keystore file name is {0} ",new Object[]{keystoreFileName});
								certProps.setProperty("certificateFileName", keystoreFileName.substring(keystoreFileName.lastIndexOf(File.separator) + 1));
								LOGGER.log(Level.SEVERE, "test "+certProps.getProperty("certificateFileName"));
							}
							HashMap mapMessage = getResponseMessageFromException(exp, certProps, new Properties(), bnd);
							JSONObject summaryInformationJSON = new JSONObject();
							// Failures here use the keys isHTTPS, errorGetSummary and
							// errorMsgGetSummary, unlike the "error"/"errorMsg" pair used when
							// server.xml could not be read.
							summaryInformationJSON.put("isHTTPS", true);
							summaryInformationJSON.put("errorGetSummary", true);
							summaryInformationJSON.put("errorMsgGetSummary", mapMessage.get(ERROR));
							response.setContentType("text/plain;charset=UTF-8");
							PrintWriter out = response.getWriter();
							out.print(summaryInformationJSON);
							LOGGER.log(Level.SEVERE, "Exception occurred when fetching certificate summary details imported SSL certificate! : {0}\nCause: {1}", new Object[] { e.getMessage(), mapMessage.get(ERROR) });
						}
					} else if ("pollForProgress".equals(action)) {
						// String.valueOf turns an absent cache value into the text "null", which
						// is what the client sees before any import has recorded a step or status.
						JSONObject importProgressJSON = new JSONObject();
						String currentStep = String.valueOf(CacheUtil.getFromCache("IMPORT_SSL_CURRENT_STEP"));
						String currentStatus = String.valueOf(CacheUtil.getFromCache("IMPORT_SSL_CURRENT_STATUS"));
						// The cached URL list is read unchecked; it is added to the reply only
						// when the status is an error and the list is non-empty.
						List<String> intermediateCertDownloadUrls = (List<String>) CacheUtil.getFromCache("INTERMEDIATE_CERT_DOWNLOAD_URLS");
						importProgressJSON.put("currentStep", currentStep);
						importProgressJSON.put("currentStatus", currentStatus);
						// doPost stores the status as "ERROR" on failure; the case-insensitive
						// match lets this branch attach the cached error text for the client.
						if ("ERROR".equalsIgnoreCase(currentStatus)) {
							String errorInfo = String.valueOf(CacheUtil.getFromCache("IMPORT_SSL_ERROR_INFO"));
							importProgressJSON.put("errorInfo", errorInfo);
							if(intermediateCertDownloadUrls != null && !intermediateCertDownloadUrls.isEmpty()) {
								JSONArray jsonArrayOfUrls = new JSONArray(intermediateCertDownloadUrls);
								importProgressJSON.put("autoDownloadURLS", jsonArrayOfUrls);
							}
						}
						response.setContentType("text/plain;charset=UTF-8");
						PrintWriter out = response.getWriter();
						out.print(importProgressJSON);
					} else if ("resetCache".equalsIgnoreCase(action)) {
						try {
							CacheUtil.addToCache("IMPORT_SSL_CURRENT_STEP", null, null);
							CacheUtil.addToCache("IMPORT_SSL_CURRENT_STATUS", null, null);
							CacheUtil.addToCache("IMPORT_SSL_ERROR_INFO", null, null);
						} catch (Exception e) {
							LOGGER.log(Level.SEVERE, "Exception occurred when resetting cache values during import SSL certificate process! : {0}", e.getMessage());
						}
					} else if ("hideServerRestartNotification".equalsIgnoreCase(action)) {
						// Read-modify-write of a per-user map keyed by user id: fetch it, create
						// it if absent, mark the current user and store it back. A successful
						// import clears this map, so the restart notice shows again for every
						// user.
						HashMap<Long, String> readServerRestartMap = null;
						try {
							readServerRestartMap = (HashMap<Long, String>) CacheUtil.getFromCache("SERVER_RESTART_READ_MAP");
							if (readServerRestartMap == null) {
								readServerRestartMap = new HashMap<Long, String>();
							}
							readServerRestartMap.put(ServiceDeskUtil.getInstance().getUserId(), "true");
							CacheUtil.addToCache("SERVER_RESTART_READ_MAP", readServerRestartMap, null);
						} catch (Exception e) {
							LOGGER.log(Level.SEVERE, "Exception occurred when hiding server restart notification! : {0}", e.getMessage());
						}
					} else if ("hideSSLRenewalNotification".equalsIgnoreCase(action)) {
						// Same per-user marking as the restart notice, for the renewal notice; a
						// successful import clears this map too.
						HashMap<Long, String> readSSLRenewalMap = null;
						try {
							readSSLRenewalMap = (HashMap<Long, String>) CacheUtil.getFromCache("SSL_RENEWAL_READ_MAP");
							if (readSSLRenewalMap == null) {
								readSSLRenewalMap = new HashMap<Long, String>();
							}
							readSSLRenewalMap.put(ServiceDeskUtil.getInstance().getUserId(), "true");
							CacheUtil.addToCache("SSL_RENEWAL_READ_MAP", readSSLRenewalMap, null);
						} catch (Exception e) {
							LOGGER.log(Level.SEVERE, "Exception occurred when hiding SSL certificate renewal notification! : {0}", e.getMessage());
						}
					} else if ("cleanUpDirectories".equalsIgnoreCase(action)) {
						// Not wrapped in its own try, so a delete or cache failure reaches the
						// outer catch and is only logged. This removes the workspace that the
						// failure path of doPost leaves behind.
						FileAccessAPI.getInstance().deleteDirectory(ImportSSLUtil.getInstance().getSSLWorkSpaceFolderPathForCurrentUser());
						CacheUtil.addToCache("IMPORT_SSL_CURRENT_STEP", null, null);
					}
				} else if(!"downloadSSLCert".equals(action)){
					response.sendRedirect("/AuthError.jsp");
				}
			} else {
				response.sendRedirect("/AuthError.jsp");
			}
		} 
		catch(Exception e) 
        {
            e.printStackTrace();
            LOGGER.log(Level.SEVERE, "Exception thrown in the method doGet: {0}", e.getMessage());
        }
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Unlike doGet, the demo-build check runs before the admin check and blocks all POST
		// actions.
		if(SDDataManager.getInstance().isDemoBuild()){
			LOGGER.log(Level.INFO,"###--This feature is disabled for the Online Demo.--###");
			response.sendRedirect("/AuthError.jsp?ErrorMsg=sdp.setup.orgdef.demoonline.jserror");
			return;
		}
		try
		{
			if (MDHSettings.getInstance().isOrganizationAdmin()) {
				LOGGER.log(Level.INFO, "---###--- Import SSL Process Started ---###---");
				SDResourceBundle bnd = new SDResourceBundle(request);
				String importSSLEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("enabled", "importssl");
				// Only the fileUpload action proceeds; any other action, or a disabled import, is
				// redirected.
				if("true".equals(importSSLEnabled) && "fileUpload".equals(request.getParameter("action"))){
					// Declared outside the try so the catch can still read the uploaded path and
					// the import options when building the failure message.
					CertificateChainBuilder certificateImportHandler = null;
					String certificateEndReply = null;
					Properties importConfigurationProperties = null;
					try {
						Long uploadStartTime = System.currentTimeMillis();
						// The per-user workspace is wiped and recreated with a downloaded_files
						// subfolder before the input is parsed, so each upload starts from an
						// empty folder.
						FileAccessAPI.getInstance().deleteDirectory(ImportSSLUtil.getInstance().getSSLWorkSpaceFolderPathForCurrentUser());
						CertificateUtil.getInstance().createDirectory(ImportSSLUtil.getInstance().getSSLWorkSpaceFolderPathForCurrentUser() + File.separator + "downloaded_files");
						// optString returns "" for a missing key, so after this line
						// certificateEndReply is non-null; it stays null only if parsing throws.
						JSONObject inputData = ImportSSLUtil.getInstance().inputPreProcessing(request);
						String certificateEndReplyFileExtension = inputData.optString("certificateEndReplyFileExtension");
						certificateEndReply = inputData.optString("certificateEndReply");
						String originalKeystoreOrPrivateKey = inputData.optString("originalKeystoreOrPrivateKey");
						String keystorePassword = inputData.optString("keystorePassword");
						// Boolean.valueOf yields true only for "true" in any case; a missing
						// option ("") means false, which means intermediates come from the upload.
						Boolean intermediateCertificateOption = Boolean.valueOf(inputData.optString("intermediateCertificateOption"));
						importConfigurationProperties = new Properties();
						importConfigurationProperties.setProperty("uploadedCertificateFilePath", certificateEndReply.toString());
						// For .cer/.crt the auto-download choice is recorded in the options. True
						// uses the builder without a list; false gathers the value of every input
						// key containing "intermediateCertificateFile", in key-set iteration
						// order.
						if(".cer".equalsIgnoreCase(certificateEndReplyFileExtension) || ".crt".equalsIgnoreCase(certificateEndReplyFileExtension)){
							importConfigurationProperties.setProperty("isAutoDownloadIntermediateCerts", intermediateCertificateOption.toString());
							if(intermediateCertificateOption){
								certificateImportHandler = new CERorCRTCertificateChainBuilder(certificateEndReply, originalKeystoreOrPrivateKey, keystorePassword, importConfigurationProperties);
							} else {
								ArrayList<String> intermediateCertificateFileList = new ArrayList<String>();
								inputData.keySet().stream().filter(key -> key.contains("intermediateCertificateFile")).collect(Collectors.toList()).forEach(key -> intermediateCertificateFileList.add(inputData.getString(key)));
								certificateImportHandler = new CERorCRTCertificateChainBuilder(certificateEndReply, originalKeystoreOrPrivateKey, keystorePassword, importConfigurationProperties, intermediateCertificateFileList);
							}
						} else if(".p7b".equalsIgnoreCase(certificateEndReplyFileExtension)) {
							importConfigurationProperties.setProperty("isAutoDownloadIntermediateCerts", "false");
							String[] p7bExtractedCertificatesFilePaths = CertificateUtils.p7BToCrtConvertor(certificateEndReply);
							List<String> intermediateCertificatesFilePath = Arrays.asList(Arrays.copyOfRange(p7bExtractedCertificatesFilePaths, 1, p7bExtractedCertificatesFilePaths.length));
							certificateImportHandler = new CERorCRTCertificateChainBuilder(p7bExtractedCertificatesFilePaths[0], originalKeystoreOrPrivateKey, keystorePassword, importConfigurationProperties, intermediateCertificatesFilePath);
						} else {
							ArrayList<String> intermediateCertificateFileList = new ArrayList<String>();
							if(".jks".equalsIgnoreCase(certificateEndReplyFileExtension)) {
								importConfigurationProperties.setProperty("jksUpload", Boolean.toString(true));
							} else if (".keystore".equalsIgnoreCase(certificateEndReplyFileExtension)) {
                                importConfigurationProperties.setProperty("keystoreUpload", Boolean.toString(true));
                            } else {
								importConfigurationProperties.setProperty("isAutoDownloadIntermediateCerts", intermediateCertificateOption.toString());
								if(!intermediateCertificateOption){
									inputData.keySet().stream().filter(key -> key.contains("intermediateCertificateFile")).collect(Collectors.toList()).forEach(key -> intermediateCertificateFileList.add(inputData.getString(key)));
								}
							}
							// The builder is chosen by whether any manual intermediates were
							// gathered.
							if(intermediateCertificateFileList.isEmpty()){
								certificateImportHandler = new PFXorJKSCertificateChainBuilder(certificateEndReply, keystorePassword, importConfigurationProperties);
							} else {
								certificateImportHandler = new PFXorJKSCertificateChainBuilder(certificateEndReply, keystorePassword, importConfigurationProperties, intermediateCertificateFileList);
							}
						}
						// Records the UPLOADING step against the time taken before the workspace
						// was reset.
						ImportSSLUtil.getInstance().waitAndUpdateStatus("UPLOADING", uploadStartTime);
						CertificateChainObject certificateResponseObject = null;
						if(certificateImportHandler != null){
							certificateResponseObject = certificateImportHandler.processRequest();
						}
						Long savingStartTime = System.currentTimeMillis();
						// Bundling and the server.xml update run only when the builder returned a
						// chain object.
						if(certificateResponseObject != null && certificateImportHandler != null){
							Boolean keystoreCreationAndMovement = false;
							Boolean isKeystoreContainer = false;
							String storePassword = certificateImportHandler.getStorePassword();
							// Only .pfx passes false for isKeystoreContainer; .jks, .keystore,
							// .cer, .crt, .p7b and any other extension pass true. The same flag is
							// handed to the server.xml update.
							if (".pfx".equalsIgnoreCase(certificateEndReplyFileExtension)) {
								keystoreCreationAndMovement = ImportSSLUtil.getInstance().bundleCertificatesIntoKeystore(certificateResponseObject, storePassword, isKeystoreContainer);
							} else {
								isKeystoreContainer = true;
								keystoreCreationAndMovement = ImportSSLUtil.getInstance().bundleCertificatesIntoKeystore(certificateResponseObject, storePassword, isKeystoreContainer);
							}
							// server.xml is rewritten only when bundling reports true.
							if(keystoreCreationAndMovement){
								ImportSSLUtil.getInstance().updateServerXMLFile(storePassword, isKeystoreContainer);
							}
						}
						// The workspace is removed only on this success path.
						FileAccessAPI.getInstance().deleteDirectory(ImportSSLUtil.getInstance().getSSLWorkSpaceFolderPathForCurrentUser());
						ImportSSLUtil.getInstance().addImporterDetails(true, "SUCCESS");
						// Audit data comes from the builder plus the "file_names" array of the
						// parsed input.
						JSONObject adminAuditHistoryData = certificateImportHandler.getDataForAdminAuditHistory();
						adminAuditHistoryData.put("file_names", inputData.getJSONArray("file_names"));
						ImportSSLUtil.getInstance().addAdminAuditHistory(adminAuditHistoryData);
						// SAVING is recorded before SUCCESS; the SUCCESS start time is taken just
						// before its own call.
						ImportSSLUtil.getInstance().waitAndUpdateStatus("SAVING", savingStartTime);
						Long successStartTime = System.currentTimeMillis();
						ImportSSLUtil.getInstance().waitAndUpdateStatus("SUCCESS", successStartTime);
						// The SUCCESS status is what pollForProgress returns. The restart flag is
						// set, both per-user read maps are dropped so their notices reappear for
						// everyone, and the cached days-to-expiry value is cleared.
						CacheUtil.addToCache("IMPORT_SSL_CURRENT_STATUS", "SUCCESS", null);
						CacheUtil.addToCache("IS_SERVER_TO_BE_RESTARTED", "true", null);
						CacheUtil.addToCache("SERVER_RESTART_READ_MAP", null, null);
						CacheUtil.addToCache("NO_OF_DAYS_TO_SSL_CERT_EXPIRY", null, null);
						CacheUtil.addToCache("SSL_RENEWAL_READ_MAP", null, null);
						// A system-log failure is logged and does not turn the finished import
						// into a failure.
						try {
							ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Import SSL Certificates", "Successfully imported the SSL certificate!", "SSL Certificate successfully imported by user : " + ServiceDeskUtil.getInstance().getUserName(), 2, 1);
						} catch (Exception ex) {
							LOGGER.log(Level.SEVERE, "Exception in trying to populate System Log when the SSL certificate Import process completed successfully! : {0}", ex.getMessage());
						}
						LOGGER.log(Level.INFO, "---###--- Import SSL Process Completed ---###---");
					} catch (Exception e) {
						LOGGER.log(Level.SEVERE, "Exception trace when importing certificate is ", e);
						LOGGER.log(Level.SEVERE, "Exception occurred when importing the SSL certificate! : {0}", e.getMessage());
						// A SyMException is used as is. An IAMSecurityException's error code
						// becomes the message directly and skips the resource lookup. Anything
						// else is wrapped as 81008, which ends in the unknownError text.
						HashMap mapMessage = new HashMap();
						SyMException exp = null;
						if (e instanceof SyMException) {
							exp = (SyMException) e;
						}
						else if(e instanceof IAMSecurityException){
							IAMSecurityException ise = (IAMSecurityException) e;
							mapMessage.put(ERROR,ise.getErrorCode());
						}
						else {
							exp = new SyMException(81008, e);
						}
						// Carries the uploaded file's base name as {0} for the messages that name
						// a file.
						Properties messageParams = new Properties();
						if(mapMessage.get(ERROR) == null){
							// the uploaded file path is unknown when the failure happened before the input was parsed
							if (certificateEndReply != null) {
								messageParams.setProperty("certificateFileName", certificateEndReply.substring(certificateEndReply.lastIndexOf(File.separator) + 1));
							}
							// importConfigurationProperties is still null if the failure came
							// before it was created; only code 80021 reads it, and then the
							// method's own catch returns its fixed fallback text.
							mapMessage = getResponseMessageFromException(exp, messageParams, importConfigurationProperties, bnd);
						}
						// The step is cleared and the status and message are stored so
						// pollForProgress can report them; the importer details record the failure
						// with the same message.
						CacheUtil.addToCache("IMPORT_SSL_CURRENT_STEP", null, null);
						CacheUtil.addToCache("IMPORT_SSL_CURRENT_STATUS", ERROR.toUpperCase(), null);
						CacheUtil.addToCache("IMPORT_SSL_ERROR_INFO", mapMessage.get(ERROR), null);
						ImportSSLUtil.getInstance().addImporterDetails(false, String.valueOf(mapMessage.get(ERROR)));
						try {
					        ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Import SSL Certificates", "Error occurred while importing the SSL certificate by the user : "+ServiceDeskUtil.getInstance().getUserName(), String.valueOf(mapMessage.get(ERROR)), 1, 1);
				        } catch (Exception ex) {
				        	LOGGER.log(Level.SEVERE, "Exception in trying to populate System Log when the SSL certificate Import process failed! : {0}", ex.getMessage());
				        }
					}
				} else {
					response.sendRedirect("/AuthError.jsp");
				}
			}
			else {
				response.sendRedirect("/AuthError.jsp");
			}
		} 
		catch (Exception e) 
		{
			LOGGER.log(Level.SEVERE, "Exception thrown in the method doPost: {0}", e.getMessage());
		}
	}
	
	/**
	 * Maps the exception's error code to a resource-bundle message stored under ERROR; the
	 * fixed-text cases are 80004 and the fallback. If any lookup throws, fixed English text is
	 * stored instead, and because the return is in finally the map is always returned. Example:
	 * 80021 with isAutoDownloadIntermediateCerts "true" inserts the tryManualUpload text into
	 * chain_could_not_be_built; "false" or absent inserts tryAutoDownload.
	 */
	private HashMap getResponseMessageFromException(SyMException exp, Properties messageParams, Properties userConfigProperties, SDResourceBundle bnd) {
		HashMap mapMessage = new HashMap();
		int errorCode = exp.getErrorCode();
		try{
			switch (errorCode) {
				case 80000: {
					String errorMessage = bnd.getString("sslimport.error.pfx.certificate.failed");
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 80001: {
					String errorMessage = bnd.getString("sslimport.error.certificate.failed_certificate_expired");
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 80002: {
					String errorMessage = bnd.getString("sslimport.error.certificate.failed_certificate_algorithm_notsupported");
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 80003: {
					// File-specific messages read certificateFileName from messageParams; when it
					// was not set, the argument is null.
					String errorMessage = bnd.getString("sslimport.error.pfx.certificate.validate.error", new Object[] {messageParams.getProperty("certificateFileName")});
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 80004: {
					// The only case that returns literal text instead of a resource-bundle
					// message.
					String errorMessage = "Generic Error Message";
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 80008: {
					String errorMessage = bnd.getString("sslimport.error.could_not_extract_server_crt");
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 80009: {
					String errorMessage = bnd.getString("sslimport.error.could_not_extract_server_key");
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 80010: {
					String errorMessage = bnd.getString("sslimport.error.intermediate_chain_missing");
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 80011: {
					String errorMessage = bnd.getString("sslimport.error.root_ca_mandatory_for_enterprise_ca");
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 80012: {
					String errorMessage = bnd.getString("sslimport.error.invalid", new Object[] { messageParams.getProperty("certificateFileName") });
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 80013: {
					String errorMessage = bnd.getString("sslimport.error.key.match.status", new Object[] { messageParams.getProperty("certificateFileName") });
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 80014: {
					String errorMessage = bnd.getString("sslimport.error.validate.error");
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 80015: {
					String errorMessage = bnd.getString("sslimport.error.key.validate.error");
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 80021: {
					String subMessage = "sslimport.error.chain.tryAutoDownload";
					// Boolean.valueOf(null) is false, so a missing option suggests trying
					// auto-download.
					if (Boolean.valueOf(userConfigProperties.getProperty("isAutoDownloadIntermediateCerts"))) {
						subMessage = "sslimport.error.chain.tryManualUpload";
					}
					subMessage = bnd.getString(subMessage);
					String mainMessage = bnd.getString("sslimport.error.chain_could_not_be_built", new Object[] { subMessage });
					mapMessage.put(ERROR, mainMessage);
					break;
				}
				case 80022: {
					String errorMessage = bnd.getString("sslimport.error.pfx.certificate.password.error", new Object[] {messageParams.getProperty("certificateFileName")});
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 80023: {
					// Produces the same message key as code 80003.
					String errorMessage = bnd.getString("sslimport.error.pfx.certificate.validate.error", new Object[] {messageParams.getProperty("certificateFileName")});
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 80024: {
					// the exception message holds the resource key
					String errorMessage = exp.getMessage();
					errorMessage = bnd.getString(errorMessage);
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 80027: {
					String errorMessage = bnd.getString("sslimport.error.key.encrypted.error");
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 80029: {
					String errorMessage = bnd.getString("sslimport.error.keystore_password_mismatch");
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 80030: {
					String errorMessage = bnd.getString("sslimport.error.pfx.certificate.password.algorithm.not.supported", new Object[] {messageParams.getProperty("certificateFileName")});
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 81001: {
					String errorMessage = bnd.getString("sslimport.error.input_form_parse_failed");
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 81002: {
					String errorMessage = bnd.getString("sslimport.error.keystore_bundling_failed");
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 81003: {
					String errorMessage = bnd.getString("sslimport.error.extracting_p7b_failed");
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 81004: {
					String errorMessage = bnd.getString("sslimport.error.writing_p7b_certs_failed");
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 81005: {
					String errorMessage = bnd.getString("sslimport.error.updating_server_xml_failed");
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 81006: {
					String errorMessage = bnd.getString("sslimport.error.updating_import_status_failed");
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 81007: {
					String errorMessage = bnd.getString("sslimport.error.updating_importer_details_failed");
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 81009: {
					String errorMessage = bnd.getString("sslimport.error.intermediate_link_not_reachable");
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 81010: {
					String errorMessage = bnd.getString("sslimport.error.proxy_config_required");
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 81011: {
					String errorMessage = bnd.getString("sslimport.error.no_internet");
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				case 81012: {
					String errorMessage = bnd.getString("sslimport.error.intermediate_download_failed");
					mapMessage.put(ERROR, errorMessage);
					break;
				}
				// Every code without a case, including the 81008 wrapper used by both handlers,
				// gets the unknownError message.
				default: {
					String errorMessage = bnd.getString("sslimport.error.unknownError");
					mapMessage.put(ERROR, errorMessage);
					break;
				}
			}
		} catch(Exception ex){
			LOGGER.log(Level.SEVERE, "Exception occurred when determining the error that occurred during the import of SSL certificate! : {0}", ex.getMessage());
			ex.printStackTrace();
			// Used when the bundle lookup or an options read throws, so callers always find a
			// message under ERROR.
			mapMessage.put(ERROR,"Unknown error occurred while processing certificates. Contact support with the certificate and server logs.");
		} finally{
			return mapMessage;
		}
	}

	/**
	 * Parses conf/server.xml and returns the base name of the first Connector's keystoreFile
	 * attribute. If the value contains "/" it cuts after the last "/", otherwise after the last
	 * "\": "conf/a.keystore" and "conf\a.jks" give "a.keystore" and "a.jks", and "a.jks" stays
	 * whole because lastIndexOf returns -1. Returns null when there is no Connector, no attribute,
	 * or any exception, which is logged at INFO level.
	 */
	private String getKeystoreFileName() throws Exception {
		String value = null;
		try {
			File serverFile = new File(SDDataManager.getInstance().getConfDir() + "server.xml");
	  		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
	  		// The builder is obtained from VulnerabilityUtil, configured from this factory,
	  		// instead of calling newDocumentBuilder directly.
	  		DocumentBuilder dBuilder = VulnerabilityUtil.getInstance().applyXXEFix(dbFactory);
	  		Document doc = dBuilder.parse(serverFile);
	  		NodeList nList = doc.getElementsByTagName("Connector");
	  		if(nList.getLength() > 0) {
	  			// Only the first Connector in document order is read, even if server.xml declares
	  			// several.
	  			Node node = nList.item(0);
	  			Element eElement = (Element) node;
	  			if(eElement.hasAttribute("keystoreFile")) {
	  				value = eElement.getAttribute("keystoreFile");
	  				if (value.contains("/")) {
                        value = value.substring(value.lastIndexOf("/") + 1);
                    } else {
                        value = value.substring(value.lastIndexOf("\\") + 1);
                    }
	  			}
	  		}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "\nException while fetching the file name of keystore" + e);
		}
  		return value;
	}
	
	/**
	 * Returns a short description of the servlet.
	 * @return a String containing servlet description
	 */
	@Override
	public String getServletInfo() {
		return "Servlet for Importing SSL Certificates";
	}

}
