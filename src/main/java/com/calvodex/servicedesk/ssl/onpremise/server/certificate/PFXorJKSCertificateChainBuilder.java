/*
 * Opens the uploaded store as JKS when jksUpload or keystoreUpload is true, and as PKCS#12
 * otherwise, using the one password for both the store and the key. The first alias, in the
 * store's enumeration order, that is a key entry with a chain supplies the server certificate and
 * the key. The rest of that chain and every trusted-certificate entry go into the pool that
 * buildChain searches. The same password is returned as the password of the keystore written for
 * the server.
 */
package com.calvodex.servicedesk.ssl.onpremise.server.certificate;

import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * A store that holds the server certificate with its private key: PKCS#12 (.pfx and others), or
 * JKS (.jks, .keystore), opened with the given password. The first key entry is the server's; the
 * certificates of its chain and the store's other certificates are offered to the chain.
 */
public class PFXorJKSCertificateChainBuilder extends CertificateChainBuilder
{
    /**
     * With no intermediate files; the superclass turns the null into an empty list.
     */
    public PFXorJKSCertificateChainBuilder(String storeFilePath, String password, Properties importConfigurationProperties)
    {
        this(storeFilePath, password, importConfigurationProperties, null);
    }

    public PFXorJKSCertificateChainBuilder(String storeFilePath, String password, Properties importConfigurationProperties, List<String> intermediateCertificateFilePaths)
    {
        super(storeFilePath, password, importConfigurationProperties, intermediateCertificateFilePaths);
    }

    @Override
    protected PrivateKey loadServerCertificateAndKey(List<X509Certificate> certificatePool) throws SyMException
    {
        boolean jks = Boolean.parseBoolean(importConfigurationProperties.getProperty("jksUpload")) || Boolean.parseBoolean(importConfigurationProperties.getProperty("keystoreUpload"));
        KeyStore store;
        try (InputStream in = new FileInputStream(certificateFilePath))
        {
            store = KeyStore.getInstance(jks ? "JKS" : "PKCS12");
            // A wrong store password arrives as an IOException caused by UnrecoverableKeyException
            // (80022); a cause of NoSuchAlgorithmException gives 80030, and anything else gives
            // 80003.
            store.load(in, password.toCharArray());
        }
        catch (IOException e)
        {
            if (e.getCause() instanceof UnrecoverableKeyException)
            {
                throw new SyMException(80022, e);
            }
            if (e.getCause() instanceof NoSuchAlgorithmException)
            {
                throw new SyMException(80030, e);
            }
            throw new SyMException(80003, e);
        }
        catch (Exception e)
        {
            throw new SyMException(e instanceof NoSuchAlgorithmException ? 80030 : 80003, e);
        }
        Key key = null;
        try
        {
            // The key == null test keeps only the first key entry; later key entries are neither
            // taken nor added to the pool.
            for (String alias : Collections.list(store.aliases()))
            {
                Certificate[] chain = store.getCertificateChain(alias);
                if (store.isKeyEntry(alias) && key == null && chain != null)
                {
                    // The key must open with the store password, or UnrecoverableKeyException
                    // gives 80029.
                    key = store.getKey(alias, password.toCharArray());
                    // The first chain element is the entity certificate; the elements after it are
                    // offered as issuers.
                    serverCertificate = (X509Certificate) chain[0];
                    for (int i = 1; i < chain.length; i++)
                    {
                        certificatePool.add((X509Certificate) chain[i]);
                    }
                }
                else if (store.isCertificateEntry(alias))
                {
                    certificatePool.add((X509Certificate) store.getCertificate(alias));
                }
            }
        }
        catch (UnrecoverableKeyException e)
        {
            throw new SyMException(80029, e);
        }
        catch (Exception e)
        {
            throw new SyMException(80000, e);
        }
        // Still null when no key entry had a chain.
        if (serverCertificate == null)
        {
            throw new SyMException(80008, new IOException("No certificate with a private key in " + certificateFilePath));
        }
        // Catches a null key as well as a secret key stored under a key alias.
        if (!(key instanceof PrivateKey))
        {
            throw new SyMException(80009, new IOException("No private key in " + certificateFilePath));
        }
        return (PrivateKey) key;
    }

    /** The store's own password. */
    @Override
    public String getStorePassword()
    {
        return password;
    }
}
