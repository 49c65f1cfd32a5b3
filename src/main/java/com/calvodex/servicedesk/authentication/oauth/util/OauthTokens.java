/*
 * Holds the two token strings of one grant, wrapping each in a Token. A null string gives a null
 * Token, so either getter may return null, and OauthUtil.storeTokens writes a row only for a token
 * that is present.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

/**
 * The access and refresh tokens that an OAuth server granted for one client credential.
 */
public class OauthTokens
{
    private final Token accessToken;
    private final Token refreshToken;

    public OauthTokens(String accessToken, String refreshToken)
    {
        this.accessToken = accessToken == null ? null : new Token(accessToken);
        this.refreshToken = refreshToken == null ? null : new Token(refreshToken);
    }

    public Token getAccessToken()
    {
        return accessToken;
    }

    public Token getRefreshToken()
    {
        return refreshToken;
    }

    public static class Token
    {
        private final String value;

        public Token(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }
}
