/* Stand-in for the security filter framework (com.adventnet.iam): see README, "Stand-ins". */
package com.adventnet.iam.security;

import java.util.HashMap;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.EntityResolver;

public class SecurityUtil
{
    /** The request URI without the context path, as the security rules match it. */
    public static String getRequestURI(HttpServletRequest request)
    {
        String uri = request.getRequestURI();
        String context = request.getContextPath();
        return context != null && !context.isEmpty() && uri.startsWith(context) ? uri.substring(context.length()) : uri;
    }

    /** The path the rules match: the request URI without the context path and any ";" parameters. */
    public static String getRequestPath(HttpServletRequest request)
    {
        String uri = getRequestURI(request);
        int semicolon = uri.indexOf(';');
        return semicolon < 0 ? uri : uri.substring(0, semicolon);
    }

    /** Whether the whole value matches the regular expression. */
    public static boolean isValidPattern(String value, String regex)
    {
        return value != null && Pattern.compile(regex).matcher(value).matches();
    }

    public static String getCookie(HttpServletRequest request, String name)
    {
        Cookie[] cookies = request.getCookies();
        if (cookies != null)
        {
            for (Cookie cookie : cookies)
            {
                if (cookie.getName().equals(name))
                {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /** A parser for the rule files that reads no DTD and no external entity. */
    public static DocumentBuilder getDocumentBuilder()
    {
        try
        {
            return createDocumentBuilder(false, false, null);
        }
        catch (ParserConfigurationException e)
        {
            throw new IllegalStateException("No XML parser", e);
        }
    }

    /** A parser that reads no DTD and no external entity; the resolver, when given, is used. */
    public static DocumentBuilder createDocumentBuilder(boolean namespaceAware, boolean validating, EntityResolver resolver) throws ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        factory.setValidating(validating);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        if (resolver != null)
        {
            builder.setEntityResolver(resolver);
        }
        return builder;
    }

    /** The element's attributes, name to value. */
    public static HashMap<String, String> convertToMap(Element element)
    {
        HashMap<String, String> map = new HashMap<String, String>();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++)
        {
            map.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        return map;
    }
}
