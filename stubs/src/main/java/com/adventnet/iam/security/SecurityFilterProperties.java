/* Stand-in for the security filter framework (com.adventnet.iam): see README, "Stand-ins". */
package com.adventnet.iam.security;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * The security filter's settings: the URL rules of the application's rule files
 * (WEB-INF/security/security-*.xml, root > urls > url) and the authentication provider.
 */
public class SecurityFilterProperties
{
    private final List<URLRule> urlRules = new ArrayList<URLRule>();
    private final ZSecAuthenticationProviderImpl authenticationProvider;

    public SecurityFilterProperties(File securityDir, String providerClassName) throws Exception
    {
        File[] files = securityDir.listFiles((dir, name) -> name.startsWith("security-") && name.endsWith(".xml"));
        if (files != null)
        {
            Arrays.sort(files);
            for (File file : files)
            {
                Element root = SecurityUtil.getDocumentBuilder().parse(file).getDocumentElement();
                for (Element urls : RuleSetParser.getChildNodesByTagName(root, "urls"))
                {
                    for (Element url : RuleSetParser.getChildNodesByTagName(urls, "url"))
                    {
                        urlRules.add(new URLRule(new ActionRule(SecurityUtil.convertToMap(url))));
                    }
                }
            }
        }
        authenticationProvider = providerClassName == null ? new ZSecAuthenticationProviderImpl()
                : (ZSecAuthenticationProviderImpl) Class.forName(providerClassName).getDeclaredConstructor().newInstance();
    }

    /** The first rule whose path pattern matches the whole URI, or null. */
    public URLRule getURLRule(String uri)
    {
        for (URLRule rule : urlRules)
        {
            if (rule.matches(uri))
            {
                return rule;
            }
        }
        return null;
    }

    public ZSecAuthenticationProviderImpl getAuthenticationProvider()
    {
        return authenticationProvider;
    }

    /** The first rule that matches the request's path and operation. */
    public URLRule getURLRule(javax.servlet.http.HttpServletRequest request)
    {
        String uri = SecurityUtil.getRequestPath(request);
        for (URLRule rule : urlRules)
        {
            if (rule.matches(uri, request))
            {
                return rule;
            }
        }
        return null;
    }
}
