/*
 * Looks up product messages in one locale: the request's locale, the user's stored locale, the JVM
 * default or US English. Every public constructor and factory passes through the private locale
 * constructor, which loads the bundle once from ResourcesUtil and keeps the locale for formatting.
 */
package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/** The product's messages in the request's or the user's language. */
public class SDResourceBundle
{
    private ResourceBundle bundle;
    /**
     * Kept so that formatted arguments use the same locale as the message text.
     */
    private Locale locale;

    public SDResourceBundle(HttpServletRequest request) throws Exception
    {
        this(request.getLocale());
    }

    public SDResourceBundle(Long userId)
    {
        this(ResourcesUtil.getInstance().getLocale(userId));
    }

    private SDResourceBundle(Locale locale)
    {
        this.locale = locale;
        this.bundle = ResourcesUtil.getInstance().getResourceBundle(locale);
    }

    public String getString(String key)
    {
        return bundle.getString(key);
    }

    /** The message with {0}, {1}, ... replaced by the arguments. */
    public String getString(String key, Object[] args)
    {
        // For example, a message "{0} requests" with args {1234} gives "1,234 requests" under
        // Locale.US. A single quote in the message text starts a quoted section that is not
        // substituted.
        return new MessageFormat(bundle.getString(key), locale).format(args);
    }

    public static SDResourceBundle getDefaultLocaleResourceBundle()
    {
        return new SDResourceBundle(Locale.getDefault());
    }

    public static SDResourceBundle getDefaultUSLocaleResourceBundle()
    {
        return new SDResourceBundle(Locale.US);
    }
}
