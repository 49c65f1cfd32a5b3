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

    /** The URL of an inline image of an entity: /api/v3/<module path>/_images/<file name>. */
    public static final java.util.regex.Pattern INLINE_IMAGE_URL_PATTERN = java.util.regex.Pattern.compile("/api/v3/[a-z0-9_/]+/_images/[a-z0-9_]+\\.(jpeg|jpg|png|gif|bmp)");
}
