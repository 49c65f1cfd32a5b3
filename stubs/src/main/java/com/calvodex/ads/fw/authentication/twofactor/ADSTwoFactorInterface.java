/* Stand-in for the two-factor framework (com.calvodex.ads.fw): see README, "Stand-ins". */
package com.calvodex.ads.fw.authentication.twofactor;

import org.json.JSONArray;

/** The product's answers for the configuration page: the macros a mail template may use. */
public interface ADSTwoFactorInterface
{
    JSONArray getMacroAttributes() throws Exception;
}
