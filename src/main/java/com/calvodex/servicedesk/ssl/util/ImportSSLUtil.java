/*
 * inputPreProcessing saves the upload into the user's workspace, and waitAndUpdateStatus publishes
 * each step under IMPORT_SSL_CURRENT_STEP for the polling page. bundleCertificatesIntoKeystore
 * writes the builder's key and chain into the conf directory, and updateServerXMLFile points the
 * first Connector at that file. Both must get the same flag and password, since getKeystoreType
 * and getKeystoreFileName derive the type and file name from that flag. readServerXMLFile and
 * getSummaryInformation read the result back, together with the importer details that
 * addImporterDetails stores under the importssl group, and createSupportZip packs the logs and a
 * masked server.xml.
 */
package com.calvodex.servicedesk.ssl.util;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.CertificateChainBuilder;
import com.calvodex.servicedesk.ssl.onpremise.server.certificate.CertificateChainObject;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The steps of the SSL certificate import around the chain builders: the upload into the user's
 * workspace, the keystore written into the conf directory, the HTTPS Connector of server.xml, the
 * progress steps that the admin page polls, and what is recorded of each import.
 */
public class ImportSSLUtil
{
    private static final Logger LOGGER = Logger.getLogger(ImportSSLUtil.class.getName());
    /**
     * The shortest time a progress step stays current, in milliseconds.
     */
    private static final long MINIMUM_STEP_MILLIS = 500;
    private static ImportSSLUtil importSSLUtil = new ImportSSLUtil();

    public static ImportSSLUtil getInstance()
    {
        return importSSLUtil;
    }

    /** The current user's folder for the uploaded and intermediate files of an import. */
    public String getSSLWorkSpaceFolderPathForCurrentUser() throws Exception
    {
        // One folder per user id, so different users' uploads land in separate folders.
        return SDDataManager.getInstance().getRootDir() + "work" + File.separator + "importssl" + File.separator + ServiceDeskUtil.getInstance().getUserId();
    }

    /**
     * Saves the uploaded files of the multipart form into the workspace, one folder per form field,
     * and returns the fields: each file field names the saved path, each other field its value,
     * with certificateEndReplyFileExtension (".pfx", ".crt", ...) and file_names, the names of the
     * uploaded files.
     */
    public JSONObject inputPreProcessing(HttpServletRequest request) throws SyMException
    {
        JSONObject inputData = new JSONObject();
        JSONArray fileNames = new JSONArray();
        try
        {
            String workspace = getSSLWorkSpaceFolderPathForCurrentUser();
            for (Part part : request.getParts())
            {
                // Parts without a submitted file name are plain fields, read as UTF-8 text.
                String submittedFileName = part.getSubmittedFileName();
                if (submittedFileName == null)
                {
                    try (InputStream in = part.getInputStream())
                    {
                        inputData.put(part.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                    continue;
                }
                // Strips any client path, with either separator; for example, "C:\certs\site.pfx"
                // becomes "site.pfx".
                String fileName = submittedFileName.substring(Math.max(submittedFileName.lastIndexOf('/'), submittedFileName.lastIndexOf('\\')) + 1);
                // File inputs left empty are skipped, so they add no field.
                if (fileName.isEmpty() || part.getSize() == 0)
                {
                    continue;
                }
                // Non-word characters are dropped from the field name; for example,
                // "inter-mediate[0]" gives the folder "intermediate0".
                File folder = new File(workspace, part.getName().replaceAll("\\W", ""));
                folder.mkdirs();
                File file = new File(folder, fileName);
                part.write(file.getAbsolutePath());
                // Two files under one field name are both saved and listed in file_names, but only
                // the last path stays in inputData.
                inputData.put(part.getName(), file.getPath());
                fileNames.put(fileName);
                if ("certificateEndReply".equals(part.getName()))
                {
                    // Keeps the dot: "site.pfx" gives ".pfx", and a name without a dot gives "".
                    inputData.put("certificateEndReplyFileExtension", fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : "");
                }
            }
        }
        catch (Exception e)
        {
            throw new SyMException(81001, e);
        }
        // The certificate file is the one required upload.
        if (!inputData.has("certificateEndReply"))
        {
            throw new SyMException(81001, new IOException("No certificate file was uploaded"));
        }
        inputData.put("file_names", fileNames);
        return inputData;
    }

    /**
     * Records the step as the current one once it has lasted at least MINIMUM_STEP_MILLIS since it
     * started, so that each step shows on the polling page.
     */
    public void waitAndUpdateStatus(String step, Long stepStartTime) throws SyMException
    {
        try
        {
            // For example, a step started 200 ms ago sleeps 300 ms, and one started 800 ms ago
            // does not sleep; a null start time fails on unboxing and gives 81006.
            long remaining = MINIMUM_STEP_MILLIS - (System.currentTimeMillis() - stepStartTime);
            if (remaining > 0)
            {
                TimeUnit.MILLISECONDS.sleep(remaining);
            }
            CacheUtil.addToCache("IMPORT_SSL_CURRENT_STEP", step, null);
        }
        catch (Exception e)
        {
            throw new SyMException(81006, e);
        }
    }

    /**
     * Writes the key and chain into a new keystore, JKS (server.keystore) for a keystore container
     * or PKCS#12 (server.pfx) otherwise, and moves it into the conf directory.
     */
    public Boolean bundleCertificatesIntoKeystore(CertificateChainObject certificateChainObject, String storePassword, Boolean isKeystoreContainer) throws SyMException
    {
        try
        {
            KeyStore keyStore = KeyStore.getInstance(getKeystoreType(isKeystoreContainer));
            // Loading with nulls creates an empty store to fill.
            keyStore.load(null, null);
            // The key entry's password equals the store password, and the chain keeps the
            // builder's order, server certificate first.
            keyStore.setKeyEntry("tomcat", certificateChainObject.getPrivateKey(), storePassword.toCharArray(), certificateChainObject.getCertificateChain());
            // The keystore is written in the workspace and moved only once complete;
            // REPLACE_EXISTING overwrites the previous keystore of the same name in conf.
            File workspaceKeystore = new File(getSSLWorkSpaceFolderPathForCurrentUser(), getKeystoreFileName(isKeystoreContainer));
            try (OutputStream out = new FileOutputStream(workspaceKeystore))
            {
                keyStore.store(out, storePassword.toCharArray());
            }
            Files.move(workspaceKeystore.toPath(), new File(SDDataManager.getInstance().getConfDir() + workspaceKeystore.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        }
        catch (Exception e)
        {
            throw new SyMException(81002, e);
        }
    }

    /**
     * Points the first Connector of server.xml at the new keystore. When that Connector is not an
     * HTTPS one, an HTTPS Connector (port ${https.port}) is put before it, so that it is the first.
     */
    public void updateServerXMLFile(String storePassword, Boolean isKeystoreContainer) throws SyMException
    {
        try
        {
            File serverXML = new File(SDDataManager.getInstance().getConfDir() + "server.xml");
            Document document = VulnerabilityUtil.getInstance().applyXXEFix(DocumentBuilderFactory.newInstance()).parse(serverXML);
            // Takes the first Connector in document order; a file without one fails on the null
            // element and gives 81005.
            Element connector = (Element) document.getElementsByTagName("Connector").item(0);
            // A missing attribute reads as "", so only an explicit true counts as HTTPS.
            if (!"true".equalsIgnoreCase(connector.getAttribute("SSLEnabled")))
            {
                Node indent = connector.getPreviousSibling();
                // The shallow clone copies the existing Connector's attributes but no children;
                // port, SSLEnabled, scheme and secure are then overridden.
                Element httpsConnector = (Element) connector.cloneNode(false);
                httpsConnector.setAttribute("port", "${https.port}");
                httpsConnector.setAttribute("SSLEnabled", "true");
                httpsConnector.setAttribute("scheme", "https");
                httpsConnector.setAttribute("secure", "true");
                connector.getParentNode().insertBefore(httpsConnector, connector);
                // Copies the whitespace that precedes the old Connector, so the two Connectors
                // keep separate lines with the same indent.
                connector.getParentNode().insertBefore(document.createTextNode(indent != null && indent.getNodeType() == Node.TEXT_NODE ? indent.getNodeValue() : "\n"), connector);
                connector = httpsConnector;
            }
            connector.setAttribute("keystoreFile", "conf/" + getKeystoreFileName(isKeystoreContainer));
            connector.setAttribute("keystorePass", storePassword);
            connector.setAttribute("keystoreType", getKeystoreType(isKeystoreContainer));
            // Written to a sibling .new file and moved over the original, so a failed transform
            // leaves server.xml unchanged.
            File newServerXML = new File(serverXML.getPath() + ".new");
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // The declaration is written by hand so that it names UTF-8 and ends with a newline.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            try (OutputStream out = new FileOutputStream(newServerXML))
            {
                out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".getBytes(StandardCharsets.UTF_8));
                transformer.transform(new DOMSource(document), new StreamResult(out));
            }
            Files.move(newServerXML.toPath(), serverXML.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (Exception e)
        {
            throw new SyMException(81005, e);
        }
    }

    /** The attributes of the first Connector of server.xml, or null when it has none or can't be read. */
    public HashMap<String, String> readServerXMLFile()
    {
        try
        {
            // Values come back exactly as written, with placeholders such as ${https.port} left
            // unresolved.
            Document document = VulnerabilityUtil.getInstance().applyXXEFix(DocumentBuilderFactory.newInstance()).parse(new File(SDDataManager.getInstance().getConfDir() + "server.xml"));
            NodeList connectors = document.getElementsByTagName("Connector");
            if (connectors.getLength() == 0)
            {
                return null;
            }
            HashMap<String, String> serverXMLProperties = new HashMap<String, String>();
            NamedNodeMap attributes = connectors.item(0).getAttributes();
            for (int i = 0; i < attributes.getLength(); i++)
            {
                Node attribute = attributes.item(i);
                serverXMLProperties.put(attribute.getNodeName(), attribute.getNodeValue());
            }
            return serverXMLProperties;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "server.xml could not be read", e);
            return null;
        }
    }

    /**
     * Whether the server runs HTTPS, and the certificate of its keystore: its names, validity and
     * the days left, with the last import and whether the server still waits for a restart.
     */
    public JSONObject getSummaryInformation(HashMap<String, String> serverXMLProperties) throws Exception
    {
        JSONObject summary = new JSONObject();
        // The argument must not be null, although readServerXMLFile can return null.
        summary.put("isHTTPS", "true".equalsIgnoreCase(serverXMLProperties.get("SSLEnabled")));
        summary.put("isServerToBeRestarted", "true".equals(CacheUtil.getFromCache("IS_SERVER_TO_BE_RESTARTED")));
        String importedBy = GlobalConfigUtil.getInstance().getGlobalConfigValue("importedBy", "importssl");
        // The import fields appear only after addImporterDetails has recorded an import.
        if (importedBy != null)
        {
            summary.put("importedBy", ServiceDeskUtil.getInstance().getUserName(Long.valueOf(importedBy)));
            summary.put("importedTime", ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("importedTime", "importssl")), ""));
            summary.put("importStatus", GlobalConfigUtil.getInstance().getGlobalConfigValue("importStatus", "importssl"));
            summary.put("importMessage", GlobalConfigUtil.getInstance().getGlobalConfigValue("importMessage", "importssl"));
        }
        String keystoreFile = serverXMLProperties.get("keystoreFile");
        if (keystoreFile != null)
        {
            // Only the file name is kept, because the keystore is always loaded from the conf
            // directory; for example, "conf/server.pfx" gives "server.pfx".
            String keystoreFileName = keystoreFile.substring(Math.max(keystoreFile.lastIndexOf('/'), keystoreFile.lastIndexOf('\\')) + 1);
            // Without keystoreType and keystorePass attributes, JKS and "changeit" are tried.
            KeyStore keyStore = KeyStore.getInstance(serverXMLProperties.getOrDefault("keystoreType", "JKS"));
            try (InputStream in = new FileInputStream(SDDataManager.getInstance().getConfDir() + keystoreFileName))
            {
                keyStore.load(in, serverXMLProperties.getOrDefault("keystorePass", "changeit").toCharArray());
            }
            catch (IOException e)
            {
                // Uses the same codes as the PFX builder: a wrong password gives 80022, and other
                // read errors give 80003.
                throw new SyMException(e.getCause() instanceof UnrecoverableKeyException ? 80022 : 80003, e);
            }
            summary.put("keystoreFile", keystoreFileName);
            // Only the first key entry is reported.
            for (String alias : Collections.list(keyStore.aliases()))
            {
                if (keyStore.isKeyEntry(alias))
                {
                    X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    summary.put("common_name", CertificateChainBuilder.getCommonName(certificate.getSubjectX500Principal().getName()));
                    summary.put("issuer", CertificateChainBuilder.getCommonName(certificate.getIssuerX500Principal().getName()));
                    summary.put("serial_number", certificate.getSerialNumber().toString(16));
                    summary.put("valid_from", dateFormat.format(certificate.getNotBefore()));
                    summary.put("valid_to", dateFormat.format(certificate.getNotAfter()));
                    // Whole days, truncated toward zero: 36 hours left gives 1, and an expired
                    // certificate gives 0 or less.
                    summary.put("days_to_expiry", TimeUnit.MILLISECONDS.toDays(certificate.getNotAfter().getTime() - System.currentTimeMillis()));
                    break;
                }
            }
        }
        return summary;
    }

    /**
     * Writes <path>.zip.gz: the log files and server.xml (its keystore password masked), zipped and
     * then gzipped.
     */
    public void createSupportZip(String filePathWithoutExtension) throws Exception
    {
        // The plain zip is a temporary file next to the target and is deleted once it has been
        // gzipped.
        File zipFile = new File(filePathWithoutExtension + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile)))
        {
            // Only regular files are included, not subfolders; a missing log directory gives null
            // and adds no logs.
            File[] logFiles = new File(SDDataManager.getInstance().getLogDir()).listFiles(File::isFile);
            for (File logFile : logFiles == null ? new File[0] : logFiles)
            {
                zip.putNextEntry(new ZipEntry("logs/" + logFile.getName()));
                Files.copy(logFile.toPath(), zip);
                zip.closeEntry();
            }
            String serverXML = new String(Files.readAllBytes(new File(SDDataManager.getInstance().getConfDir() + "server.xml").toPath()), StandardCharsets.UTF_8);
            zip.putNextEntry(new ZipEntry("conf/server.xml"));
            // Masks every double-quoted keystorePass value, so the password written by
            // updateServerXMLFile does not leave the server.
            zip.write(serverXML.replaceAll("keystorePass=\"[^\"]*\"", "keystorePass=\"*****\"").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        try (OutputStream gzip = new GZIPOutputStream(new FileOutputStream(filePathWithoutExtension + ".zip.gz")))
        {
            Files.copy(zipFile.toPath(), gzip);
        }
        Files.delete(zipFile.toPath());
    }

    /** Records who imported a certificate, when, and how it ended. */
    public void addImporterDetails(boolean isSuccess, String message) throws SyMException
    {
        try
        {
            // Stores four values under importssl, which getSummaryInformation reads back; the time
            // is in epoch milliseconds.
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("importedBy", "importssl", String.valueOf(ServiceDeskUtil.getInstance().getUserId()));
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("importedTime", "importssl", String.valueOf(System.currentTimeMillis()));
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("importStatus", "importssl", isSuccess ? "SUCCESS" : "ERROR");
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("importMessage", "importssl", message);
        }
        catch (Exception e)
        {
            throw new SyMException(81007, e);
        }
    }

    /** An admin audit entry of the import: one field for each value of the builder's data. */
    public void addAdminAuditHistory(JSONObject adminAuditHistoryData) throws Exception
    {
        // Each key becomes a field with no old value and its value as text as the new one; an
        // empty object still records an entry with no fields.
        List<FieldDiff> fieldDiffList = new ArrayList<FieldDiff>();
        for (String key : adminAuditHistoryData.keySet())
        {
            fieldDiffList.add(new FieldDiff(key, null, String.valueOf(adminAuditHistoryData.get(key))));
        }
        HashMap<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("module", "ssl_certificate");
        paraMap.put("operation", "import");
        paraMap.put("userId", ServiceDeskUtil.getInstance().getUserId());
        paraMap.put("isCommonData", true);
        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffList, null, paraMap);
    }

    private static String getKeystoreType(Boolean isKeystoreContainer)
    {
        // A null flag fails on unboxing; the same flag picks JKS here and server.keystore below,
        // or PKCS12 here and server.pfx below.
        return isKeystoreContainer ? "JKS" : "PKCS12";
    }

    private static String getKeystoreFileName(Boolean isKeystoreContainer)
    {
        return isKeystoreContainer ? "server.keystore" : "server.pfx";
    }
}
