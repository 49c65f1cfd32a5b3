/*
 * Reads the server certificate and its private key for the chain build: the first certificate in
 * the file becomes the server certificate and the others join the pool. The key file is taken as
 * PEM or DER. An encrypted PKCS#8 key is decrypted with the import password, and a PKCS#1 RSA key
 * is wrapped into PKCS#8 by hand-built DER. Each step fails with its own SyMException code.
 */
package com.calvodex.servicedesk.ssl.onpremise.server.certificate;

import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A server certificate (.cer, .crt, or the first certificate of a .p7b) with its private key in a
 * separate PEM or DER file: PKCS#8, PKCS#8 encrypted with the given password, or PKCS#1 RSA.
 */
public class CERorCRTCertificateChainBuilder extends CertificateChainBuilder
{
    /** PKCS#8 AlgorithmIdentifier of rsaEncryption, for wrapping a PKCS#1 key. */
    private static final byte[] RSA_ALGORITHM_IDENTIFIER = {0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x01, 0x05, 0x00};

    private String privateKeyFilePath;
    /**
     * Null until getStorePassword first runs, then kept so every later call returns the same
     * value.
     */
    private String storePassword;

    public CERorCRTCertificateChainBuilder(String certificateFilePath, String privateKeyFilePath, String password, Properties importConfigurationProperties)
    {
        this(certificateFilePath, privateKeyFilePath, password, importConfigurationProperties, null);
    }

    public CERorCRTCertificateChainBuilder(String certificateFilePath, String privateKeyFilePath, String password, Properties importConfigurationProperties, List<String> intermediateCertificateFilePaths)
    {
        super(certificateFilePath, password, importConfigurationProperties, intermediateCertificateFilePaths);
        this.privateKeyFilePath = privateKeyFilePath;
    }

    @Override
    protected PrivateKey loadServerCertificateAndKey(List<X509Certificate> certificatePool) throws SyMException
    {
        try
        {
            List<X509Certificate> certificates = readCertificates(certificateFilePath);
            // The first certificate read becomes the server certificate and the rest join the
            // pool; an empty list throws here and is reported as code 80012.
            serverCertificate = certificates.get(0);
            certificatePool.addAll(certificates.subList(1, certificates.size()));
        }
        catch (Exception e)
        {
            throw new SyMException(80012, e);
        }
        byte[] keyBytes;
        try
        {
            keyBytes = Files.readAllBytes(Paths.get(privateKeyFilePath));
        }
        catch (Exception e)
        {
            throw new SyMException(80009, e);
        }
        String pem = new String(keyBytes, StandardCharsets.ISO_8859_1);
        // For PEM text, everything up to and including the BEGIN line is cut, and so is everything
        // from the END line on. Header lines such as Proc-Type: are removed, and the MIME decoder
        // skips line breaks. Bytes without a BEGIN marker are used as DER unchanged.
        byte[] der = pem.contains("-----BEGIN") ? Base64.getMimeDecoder().decode(pem.replaceAll("(?s)^.*?-----BEGIN [A-Z ]+-----|-----END [A-Z ]+-----.*$", "").replaceAll("(?m)^[A-Za-z-]+:.*$", "")) : keyBytes;
        // Both encrypted forms are checked before the RSA case, since a legacy encrypted RSA key
        // also has a BEGIN RSA PRIVATE KEY line; a key matching none of them is taken as plain
        // PKCS#8.
        if (pem.contains("ENCRYPTED PRIVATE KEY"))
        {
            try
            {
                EncryptedPrivateKeyInfo encryptedKey = new EncryptedPrivateKeyInfo(der);
                AlgorithmParameters parameters = encryptedKey.getAlgParameters();
                String algorithm = parameters == null ? encryptedKey.getAlgName() : parameters.toString();
                Cipher cipher = Cipher.getInstance(algorithm);
                cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password.toCharArray())), parameters);
                der = encryptedKey.getKeySpec(cipher).getEncoded();
            }
            catch (Exception e)
            {
                throw new SyMException(80027, e);
            }
        }
        else if (pem.contains("Proc-Type: 4,ENCRYPTED"))
        {
            // A key under the older PEM header encryption is refused with the same code as a
            // failed decryption.
            throw new SyMException(80027, new IOException("A legacy encrypted PEM key"));
        }
        else if (pem.contains("BEGIN RSA PRIVATE KEY"))
        {
            // Builds a PKCS#8 PrivateKeyInfo SEQUENCE: a version element, the RSA algorithm
            // identifier, and the PKCS#1 key as an OCTET STRING.
            der = derSequence(concat(new byte[] {0x02, 0x01, 0x00}, RSA_ALGORITHM_IDENTIFIER, derElement(0x04, der)));
        }
        try
        {
            // The key factory follows the type of the certificate's public key, so a key of a
            // different type than the certificate fails as code 80015.
            return KeyFactory.getInstance(serverCertificate.getPublicKey().getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(der));
        }
        catch (Exception e)
        {
            throw new SyMException(80015, e);
        }
    }

    /** The given password, or a new random one when none was given. */
    @Override
    public String getStorePassword()
    {
        if (storePassword == null)
        {
            byte[] random = new byte[18];
            new SecureRandom().nextBytes(random);
            // Eighteen random bytes give 24 URL-safe Base64 characters without padding; they are
            // used only when the given password is empty.
            storePassword = password.isEmpty() ? Base64.getUrlEncoder().encodeToString(random) : password;
        }
        return storePassword;
    }

    private static byte[] derSequence(byte[] content)
    {
        return derElement(0x30, content);
    }

    private static byte[] derElement(int tag, byte[] content)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = content.length;
        // A length below 128 is written as one byte. A longer one takes 0x80 plus the count of
        // length bytes, then the length big-endian with the low eight bits per write, so 300 gives
        // 0x82 0x01 0x2C.
        if (length < 0x80)
        {
            out.write(length);
        }
        else
        {
            int lengthBytes = length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
            out.write(0x80 + lengthBytes);
            for (int i = lengthBytes - 1; i >= 0; i--)
            {
                out.write(length >> (8 * i));
            }
        }
        out.writeBytes(content);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
        {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
