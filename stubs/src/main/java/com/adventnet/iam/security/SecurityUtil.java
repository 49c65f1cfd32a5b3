/* Stand-in for the security filter framework (com.adventnet.iam): see README, "Stand-ins". */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil
{
    /** The request URI without the context path, as the security rules match it. */
    public static String getRequestURI(HttpServletRequest request)
    {
        String uri = request.getRequestURI();
        String context = request.getContextPath();
        return context != null && !context.isEmpty() && uri.startsWith(context) ? uri.substring(context.length()) : uri;
    }

    /** A parser that reads no DOCTYPE and no external entity; the resolver, when given, resolves the rest. */
    public static javax.xml.parsers.DocumentBuilder createDocumentBuilder(boolean namespaceAware, boolean validating, org.xml.sax.EntityResolver resolver) throws javax.xml.parsers.ParserConfigurationException
    {
        javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(namespaceAware);
        factory.setValidating(validating);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setExpandEntityReferences(false);
        javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
        if (resolver != null)
        {
            builder.setEntityResolver(resolver);
        }
        return builder;
    }
}
