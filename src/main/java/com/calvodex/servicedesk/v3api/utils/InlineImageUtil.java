package com.calvodex.servicedesk.v3api.utils;

import java.security.SecureRandom;
import java.util.HexFormat;

public class InlineImageUtil
{
    private static final InlineImageUtil inlineImageUtil = new InlineImageUtil();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static InlineImageUtil getInstance()
    {
        return inlineImageUtil;
    }

    /** A key that lets a caller who is not logged in fetch an image of the module. */
    public String getImageToken(String module, Long helpdeskId, Long userId)
    {
        byte[] token = new byte[16];
        RANDOM.nextBytes(token);
        return HexFormat.of().formatHex(token);
    }
}
