/*
 * Helpers for the reporting integration, used through one shared instance. getResponseObject sends
 * an HTTP request described by a map, through the framework's proxy when configured, and returns
 * the body as text whatever the status. The XML helpers parse a file into a DOM and write one back
 * as UTF-8. The rest give a file's modified time, swap quotes, mail the integration account and
 * return the current time.
 */
package com.calvodex.zrmeinteg.common;

import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Helpers shared by the reporting integration: HTTP requests to the reporting server, XML files,
 * mail and time.
 */
public class IntegCommonUtil
{
    private static final IntegCommonUtil COMMON_UTIL = new IntegCommonUtil();

    public static IntegCommonUtil getInstance()
    {
        return COMMON_UTIL;
    }

    /**
     * Sends the request described by the map (requestType, url, optional headers as a JSONObject)
     * through the configured proxy when USEPROXY is set, and returns the response body as text.
     */
    public Object getResponseObject(HashMap request) throws Exception
    {
        Proxy proxy = Proxy.NO_PROXY;
        // The proxy is looked up only when the USEPROXY setting parses as true, and a null proxy
        // map from the framework leaves the connection direct.
        HashMap proxyDetails = Boolean.parseBoolean(ConfigurationInterface.getConfigDetails("USEPROXY")) ? ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getProxyDetails() : null;
        if (proxyDetails != null)
        {
            // PORT is turned into text before parsing, so it may be stored as a number or as a
            // string. A non-numeric port throws NumberFormatException.
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress((String) proxyDetails.get("HOST"), Integer.parseInt(String.valueOf(proxyDetails.get("PORT")))));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL((String) request.get("url")).openConnection(proxy);
        conn.setRequestMethod((String) request.get("requestType"));
        // headers is optional, but when present it must be a JSONObject or the cast fails.
        JSONObject headers = (JSONObject) request.get("headers");
        if (headers != null)
        {
            for (String name : headers.keySet())
            {
                conn.setRequestProperty(name, headers.getString(name));
            }
        }
        // For a status of 400 and above, the error stream is read, so the caller gets the server's
        // error body instead of an IOException. That stream can be null, which yields an empty
        // string.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        try
        {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }
        }
    }

    public Document getAsXMLDoc(String filePath) throws Exception
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(filePath));
    }

    public void WriteIntoXMLFile(Document doc, String filePath) throws Exception
    {
        File file = new File(filePath);
        // getParentFile is null for a bare file name, so filePath must include a directory.
        // Missing parent directories are made before writing.
        file.getParentFile().mkdirs();
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.transform(new DOMSource(doc), new StreamResult(file));
    }

    public long getLastModifiedTime(String filePath)
    {
        // Returns 0 when the file does not exist, instead of throwing.
        return new File(filePath).lastModified();
    }

    public String replaceDoubleQuoteToSingleQuote(String value)
    {
        // Every double quote becomes a single quote, and a null value throws.
        return value.replace('"', '\'');
    }

    /** Mails the integration's account (EmailID), with a copy to the service desk's administrator. */
    public void sendZRMailNotification(String subject, String description) throws Exception
    {
        ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().sendMailNotification(ConfigurationInterface.getConfigDetails("EmailID"), subject, description, true);
    }

    public Long getCurrentTime()
    {
        return System.currentTimeMillis();
    }
}
