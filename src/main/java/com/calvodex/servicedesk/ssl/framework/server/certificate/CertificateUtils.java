/*
 * Splits a PKCS#7 certificate bundle into one PEM .crt file per certificate, written beside the
 * bundle. Read or parse failures are reported as code 81003 and write failures as 81004.
 */
package com.calvodex.servicedesk.ssl.framework.server.certificate;

import com.calvodex.servicedesk.ssl.framework.server.exception.SyMException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class CertificateUtils
{
    /**
     * Extracts the certificates of a PKCS#7 bundle (DER or PEM) into .crt files beside it and
     * returns their paths, the server certificate (the one that issued none of the others) first.
     */
    public static String[] p7BToCrtConvertor(String p7bFilePath) throws SyMException
    {
        List<X509Certificate> certificates = new ArrayList<X509Certificate>();
        try (InputStream in = new FileInputStream(p7bFilePath))
        {
            for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(in))
            {
                certificates.add((X509Certificate) certificate);
            }
        }
        catch (Exception e)
        {
            throw new SyMException(81003, e);
        }
        // A bundle that parses but holds no certificate is reported with the read-failure code.
        if (certificates.isEmpty())
        {
            throw new SyMException(81003, new IOException("No certificate in " + p7bFilePath));
        }
        // The server certificate is the one whose subject issued none of the others: with A
        // issuing B and B issuing C, only C qualifies. When none qualifies, as in a loop, the
        // first one read is used.
        X509Certificate serverCertificate = certificates.stream().filter(c -> certificates.stream().noneMatch(o -> o != c && o.getIssuerX500Principal().equals(c.getSubjectX500Principal()))).findFirst().orElse(certificates.get(0));
        certificates.remove(serverCertificate);
        // Moving it to index 0 makes the first returned path the server certificate; the others
        // keep their read order.
        certificates.add(0, serverCertificate);
        File p7bFile = new File(p7bFilePath);
        // Only the last extension is cut, so site.p7b yields site_0.crt, site_1.crt and so on in
        // the same directory, overwriting any files of those names.
        String baseName = p7bFile.getName().replaceFirst("\\.[^.]*$", "");
        String[] crtFilePaths = new String[certificates.size()];
        try
        {
            for (int i = 0; i < certificates.size(); i++)
            {
                File crtFile = new File(p7bFile.getAbsoluteFile().getParentFile(), baseName + "_" + i + ".crt");
                Files.write(crtFile.toPath(), toPEM(certificates.get(i)).getBytes(StandardCharsets.US_ASCII));
                crtFilePaths[i] = crtFile.getPath();
            }
        }
        catch (IOException | CertificateEncodingException e)
        {
            throw new SyMException(81004, e);
        }
        return crtFilePaths;
    }

    private static String toPEM(X509Certificate certificate) throws CertificateEncodingException
    {
        // The PEM body is the DER encoding in Base64 lines of 64 characters, separated by bare
        // newlines and placed between the certificate header and footer.
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n";
    }
}
