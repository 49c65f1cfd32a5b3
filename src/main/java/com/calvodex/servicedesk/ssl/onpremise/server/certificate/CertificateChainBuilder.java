/*
 * processRequest caches a fresh list for intermediate download links, then has the subclass fill
 * serverCertificate, return the private key and seed a pool of candidate issuers. It then refuses
 * keys other than RSA or EC, certificates outside their validity period and keys that do not match
 * the certificate, and adds the intermediate files to the pool. buildChain walks from the server
 * certificate to each issuer. For each link it looks first in the pool, then stops at a
 * JDK-trusted CA without adding it, and then, when allowed, downloads the issuer through
 * downloadIssuer. Every link is proven by isIssuedBy, which needs a matching name and a verifying
 * signature. serverCertificate is state shared with subclasses: it must be set inside
 * loadServerCertificateAndKey, and getDataForAdminAuditHistory reports it afterwards.
 */
package com.calvodex.servicedesk.ssl.onpremise.server.certificate;

import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.setup.form.ProxySettingsForm;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;
import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.json.JSONObject;

/**
 * Turns an uploaded certificate into the chain that the server presents: reads the server
 * certificate and its private key (the subclass knows the file format), checks them, and links the
 * certificate to its issuers from the uploaded intermediates, from the certificates that came with
 * it, or from the CA's download links in the certificates (isAutoDownloadIntermediateCerts). The
 * chain ends at a self-signed root, or at a certificate that a CA of the JDK's trust store issued.
 */
public abstract class CertificateChainBuilder
{
    private static final Logger LOGGER = Logger.getLogger(CertificateChainBuilder.class.getName());
    /** AccessDescription caIssuers (1.3.6.1.5.5.7.48.2) followed by a URI GeneralName. */
    private static final byte[] CA_ISSUERS_URI = {0x06, 0x08, 0x2B, 0x06, 0x01, 0x05, 0x05, 0x07, 0x30, 0x02, (byte) 0x86};

    /**
     * The store or certificate file that the subclass opens in loadServerCertificateAndKey.
     */
    protected String certificateFilePath;
    /**
     * Never null after construction; an absent password becomes the empty string, so toCharArray
     * calls need no null check.
     */
    protected String password;
    /**
     * Read by buildChain for isAutoDownloadIntermediateCerts and by subclasses for their own
     * flags, so it must not be null.
     */
    protected Properties importConfigurationProperties;
    /**
     * Never null after construction; every file is read into the pool after the subclass's
     * certificates.
     */
    protected List<String> intermediateCertificateFilePaths;
    /**
     * Null until loadServerCertificateAndKey sets it; while it is null,
     * getDataForAdminAuditHistory returns an empty object.
     */
    protected X509Certificate serverCertificate;

    /**
     * Null defaults are filled here so that processRequest can loop and read the password without
     * checks; the properties get no default.
     */
    protected CertificateChainBuilder(String certificateFilePath, String password, Properties importConfigurationProperties, List<String> intermediateCertificateFilePaths)
    {
        this.certificateFilePath = certificateFilePath;
        this.password = password == null ? "" : password;
        this.importConfigurationProperties = importConfigurationProperties;
        this.intermediateCertificateFilePaths = intermediateCertificateFilePaths == null ? new ArrayList<String>() : intermediateCertificateFilePaths;
    }

    /**
     * Reads the server certificate into serverCertificate, adds the other certificates that came
     * with it to the pool, and returns its private key.
     */
    protected abstract PrivateKey loadServerCertificateAndKey(List<X509Certificate> certificatePool) throws SyMException;

    /** The password of the keystore that is written for the server. */
    public abstract String getStorePassword();

    /**
     * The checks run in a fixed order, and each maps to its own code: 80002 for the key algorithm,
     * 80001 for an expired certificate, 80014 for not-yet-valid or other validity errors, 80013
     * for a key mismatch, and 80014 for an unreadable intermediate file.
     */
    public CertificateChainObject processRequest() throws SyMException
    {
        // The list is cached before anything is loaded, and downloadIssuer only appends to this
        // same object, so the cached entry holds just this import's links.
        List<String> downloadUrls = new ArrayList<String>();
        CacheUtil.addToCache("INTERMEDIATE_CERT_DOWNLOAD_URLS", downloadUrls, null);
        List<X509Certificate> certificatePool = new ArrayList<X509Certificate>();
        PrivateKey privateKey = loadServerCertificateAndKey(certificatePool);
        // Relies on the subclass having set serverCertificate in the call above.
        String algorithm = serverCertificate.getPublicKey().getAlgorithm();
        if (!"RSA".equals(algorithm) && !"EC".equals(algorithm))
        {
            throw new SyMException(80002, new IOException("Unsupported key algorithm " + algorithm));
        }
        try
        {
            // Checks against the current time; a not-yet-valid certificate falls into the generic
            // catch and gets 80014, not 80001.
            serverCertificate.checkValidity();
        }
        catch (CertificateExpiredException e)
        {
            throw new SyMException(80001, e);
        }
        catch (Exception e)
        {
            throw new SyMException(80014, e);
        }
        if (!isKeyOfCertificate(privateKey, serverCertificate))
        {
            throw new SyMException(80013, new IOException("The private key does not belong to the certificate"));
        }
        // Intermediates go after the subclass's certificates, and findIssuer returns the first
        // match, so certificates that came with the server certificate win over uploaded ones.
        for (String intermediateCertificateFilePath : intermediateCertificateFilePaths)
        {
            try
            {
                // readCertificates throws on a file without certificates, so an empty intermediate
                // file fails the import.
                certificatePool.addAll(readCertificates(intermediateCertificateFilePath));
            }
            catch (Exception e)
            {
                throw new SyMException(80014, e);
            }
        }
        return new CertificateChainObject(privateKey, buildChain(certificatePool, downloadUrls));
    }

    private X509Certificate[] buildChain(List<X509Certificate> certificatePool, List<String> downloadUrls) throws SyMException
    {
        // parseBoolean of a missing property is false, so downloading is off unless the property
        // says true.
        boolean autoDownload = Boolean.parseBoolean(importConfigurationProperties.getProperty("isAutoDownloadIntermediateCerts"));
        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        // The trust store is read once per build, not once per link.
        List<X509Certificate> trustedCertificates = Arrays.asList(getTrustedCertificates());
        X509Certificate current = serverCertificate;
        chain.add(current);
        // Stops at a self-signed certificate, one whose issuer name is its own subject and whose
        // signature verifies with its own key; a self-signed server certificate gives a chain of
        // one.
        while (!isIssuedBy(current, current))
        {
            X509Certificate issuer = findIssuer(current, certificatePool);
            // Reached only when the pool has no issuer; the trusted CA itself is left out, so the
            // chain ends at the last certificate below it.
            if (issuer == null && findIssuer(current, trustedCertificates) != null)
            {
                break;
            }
            // A download is tried only after both the pool and the trust store have failed.
            if (issuer == null && autoDownload)
            {
                issuer = downloadIssuer(current, downloadUrls);
            }
            if (issuer == null)
            {
                // A missing issuer for an intermediate gives 80011, while a missing issuer for the
                // server certificate itself gives 80010 or 80021.
                if (current != serverCertificate)
                {
                    throw new SyMException(80011, new IOException("No root for " + current.getSubjectX500Principal()));
                }
                // Chooses by whether the property is present, not by its value: when it is absent
                // the code is 80010, and when it is present, even as "false", the code is 80021.
                throw new SyMException(importConfigurationProperties.getProperty("isAutoDownloadIntermediateCerts") == null ? 80010 : 80021, new IOException("No issuer for " + current.getSubjectX500Principal()));
            }
            // Ends the walk on a loop, such as two certificates that each verify the other,
            // without adding the repeat.
            if (chain.contains(issuer))
            {
                break;
            }
            chain.add(issuer);
            current = issuer;
        }
        return chain.toArray(new X509Certificate[0]);
    }

    /**
     * Fetches the issuer of the certificate from its caIssuers link, through the proxy when one is
     * set. The links tried are kept in INTERMEDIATE_CERT_DOWNLOAD_URLS (cached anew by each import),
     * so that a failed import can offer them for a manual download.
     */
    private X509Certificate downloadIssuer(X509Certificate certificate, List<String> downloadUrls) throws SyMException
    {
        // Null when the certificate carries no caIssuers link; buildChain then reports the missing
        // issuer.
        String url = getCAIssuersURL(certificate);
        if (url == null)
        {
            return null;
        }
        // Recorded before connecting, so a link that fails still appears in the cached list.
        downloadUrls.add(url);
        HttpURLConnection connection;
        try
        {
            Proxy proxy = Proxy.NO_PROXY;
            String proxyAuthorization = null;
            // A null answer counts as no proxy.
            if (Boolean.TRUE.equals(ProxySettingsUtil.getInstance().isProxyConfigured()))
            {
                ProxySettingsForm proxyForm = ProxySettingsUtil.getInstance().getProxyDetails();
                // A non-numeric port throws NumberFormatException, which the generic catch turns
                // into 81009.
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyForm.getProxyHost(), Integer.parseInt(proxyForm.getProxyPort())));
                if (proxyForm.getProxyUserName() != null && !proxyForm.getProxyUserName().isEmpty())
                {
                    // Basic credentials are "user:password" in UTF-8, then Base64; for example,
                    // user a with password b gives "Basic YTpi".
                    proxyAuthorization = "Basic " + Base64.getEncoder().encodeToString((proxyForm.getProxyUserName() + ":" + proxyForm.getProxyPassword()).getBytes(StandardCharsets.UTF_8));
                }
            }
            connection = (HttpURLConnection) new URL(url).openConnection(proxy);
            if (proxyAuthorization != null)
            {
                connection.setRequestProperty("Proxy-Authorization", proxyAuthorization);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // The request is sent here; 407 maps to 81010, any other status than 200 to 81009, and
            // an unknown host to 81011.
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_PROXY_AUTH)
            {
                throw new SyMException(81010, new IOException("The proxy refused " + url));
            }
            if (status != HttpURLConnection.HTTP_OK)
            {
                throw new SyMException(81009, new IOException("HTTP " + status + " from " + url));
            }
        }
        catch (UnknownHostException e)
        {
            throw new SyMException(81011, e);
        }
        catch (SyMException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new SyMException(81009, e);
        }
        try (InputStream in = connection.getInputStream())
        {
            LOGGER.log(Level.INFO, "Downloaded the issuer certificate from {0}", url);
            // Only the first certificate of the response is used; an empty body makes next()
            // throw, which becomes 81012.
            Certificate issuer = CertificateFactory.getInstance("X.509").generateCertificates(in).iterator().next();
            // A downloaded certificate that did not sign the current one gives null, so buildChain
            // reports the missing issuer rather than linking it.
            return isIssuedBy(certificate, (X509Certificate) issuer) ? (X509Certificate) issuer : null;
        }
        catch (Exception e)
        {
            throw new SyMException(81012, e);
        }
    }

    /**
     * Scans the raw extension bytes for the marker and reads the DER length that follows it. A
     * byte below 0x80 is the length itself. Above 0x80, the low bits give how many big-endian
     * length bytes follow; for example, 0x82 0x01 0x00 gives 256. Only the first match is
     * returned, clipped to the bytes that are left.
     */
    private static String getCAIssuersURL(X509Certificate certificate)
    {
        // The value comes back still wrapped in its DER OCTET STRING, so it is searched rather
        // than parsed.
        byte[] extension = certificate.getExtensionValue("1.3.6.1.5.5.7.1.1");
        if (extension == null)
        {
            return null;
        }
        // The strict bound keeps at least one byte after the marker for the length.
        for (int i = 0; i + CA_ISSUERS_URI.length < extension.length; i++)
        {
            if (Arrays.equals(extension, i, i + CA_ISSUERS_URI.length, CA_ISSUERS_URI, 0, CA_ISSUERS_URI.length))
            {
                int length = extension[i + CA_ISSUERS_URI.length] & 0xFF;
                int start = i + CA_ISSUERS_URI.length + 1;
                if (length > 0x80)
                {
                    int lengthBytes = length - 0x80;
                    length = 0;
                    for (int j = 0; j < lengthBytes; j++)
                    {
                        length = (length << 8) | (extension[start + j] & 0xFF);
                    }
                    start += lengthBytes;
                }
                return new String(extension, start, Math.min(length, extension.length - start), StandardCharsets.US_ASCII);
            }
        }
        return null;
    }

    /**
     * Returns the first candidate in list order that passes isIssuedBy, or null, also for an empty
     * list.
     */
    private static X509Certificate findIssuer(X509Certificate certificate, List<X509Certificate> candidates)
    {
        for (X509Certificate candidate : candidates)
        {
            if (isIssuedBy(certificate, candidate))
            {
                return candidate;
            }
        }
        return null;
    }

    /**
     * The name test first skips the signature work for unrelated certificates; any verify failure,
     * such as a wrong key or an unsupported algorithm, gives false.
     */
    private static boolean isIssuedBy(X509Certificate certificate, X509Certificate issuer)
    {
        if (!certificate.getIssuerX500Principal().equals(issuer.getSubjectX500Principal()))
        {
            return false;
        }
        try
        {
            certificate.verify(issuer.getPublicKey());
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Initialising with a null KeyStore makes the factory use the JVM's default trust store; the
     * first manager is cast to X509TrustManager.
     */
    private static X509Certificate[] getTrustedCertificates() throws SyMException
    {
        try
        {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            return ((X509TrustManager) trustManagerFactory.getTrustManagers()[0]).getAcceptedIssuers();
        }
        catch (Exception e)
        {
            throw new SyMException(80014, e);
        }
    }

    /** True when a signature made with the private key verifies with the certificate's key. */
    protected static boolean isKeyOfCertificate(PrivateKey privateKey, X509Certificate certificate)
    {
        // Signs the certificate's own encoding only as sample data; any exception, including an
        // unknown algorithm, gives false.
        try
        {
            // EC keys use SHA256withECDSA; other keys get "SHA256with" plus their algorithm, so
            // RSA gives SHA256withRSA.
            String signatureAlgorithm = "EC".equals(privateKey.getAlgorithm()) ? "SHA256withECDSA" : "SHA256with" + privateKey.getAlgorithm();
            byte[] data = certificate.getEncoded();
            Signature signer = Signature.getInstance(signatureAlgorithm);
            signer.initSign(privateKey);
            signer.update(data);
            byte[] signature = signer.sign();
            Signature verifier = Signature.getInstance(signatureAlgorithm);
            verifier.initVerify(certificate.getPublicKey());
            verifier.update(data);
            return verifier.verify(signature);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** The certificates of a PEM or DER file, in file order. */
    protected static List<X509Certificate> readCertificates(String filePath) throws Exception
    {
        List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        try (InputStream in = new FileInputStream(filePath))
        {
            for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in))
            {
                certificates.add((X509Certificate) certificate);
            }
        }
        // Callers never receive an empty list, because an empty result is an error.
        if (certificates.isEmpty())
        {
            throw new IOException("No certificate in " + filePath);
        }
        return certificates;
    }

    /** What the admin audit records of the imported certificate. */
    public JSONObject getDataForAdminAuditHistory()
    {
        // Empty when serverCertificate was never loaded, for example after a failed load.
        JSONObject data = new JSONObject();
        if (serverCertificate != null)
        {
            data.put("common_name", getCommonName(serverCertificate.getSubjectX500Principal().getName()));
            data.put("issuer", getCommonName(serverCertificate.getIssuerX500Principal().getName()));
            // Lower-case hexadecimal without leading zeros; for example, serial 255 is "ff".
            data.put("serial_number", serverCertificate.getSerialNumber().toString(16));
            // Formatted in the JVM's default time zone.
            data.put("valid_to", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(serverCertificate.getNotAfter()));
        }
        return data;
    }

    /** The CN of a distinguished name, or the whole name when it has none. */
    public static String getCommonName(String distinguishedName)
    {
        // LdapName lists its RDNs from the rightmost, so "CN=host,O=Org" gives "host", while
        // "CN=a,CN=b" gives "b". A string that does not parse is logged at FINE and returned
        // whole.
        try
        {
            for (Rdn rdn : new LdapName(distinguishedName).getRdns())
            {
                if ("CN".equalsIgnoreCase(rdn.getType()))
                {
                    return String.valueOf(rdn.getValue());
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.FINE, "Not a distinguished name: {0}", distinguishedName);
        }
        return distinguishedName;
    }
}
