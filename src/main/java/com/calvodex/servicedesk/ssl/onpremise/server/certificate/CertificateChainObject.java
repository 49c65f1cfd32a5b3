package com.calvodex.servicedesk.ssl.onpremise.server.certificate;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** The private key of the server certificate and its chain, the server certificate first. */
public class CertificateChainObject
{
    private final PrivateKey privateKey;
    private final X509Certificate[] certificateChain;

    public CertificateChainObject(PrivateKey privateKey, X509Certificate[] certificateChain)
    {
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
    }

    public PrivateKey getPrivateKey()
    {
        return privateKey;
    }

    public X509Certificate[] getCertificateChain()
    {
        return certificateChain;
    }
}
