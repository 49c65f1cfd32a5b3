package com.calvodex.servicedesk.v3api.utils;

import java.util.regex.Pattern;

public class AttachmentAPIUtil
{
    /** The download URL of an entity's attachment: /api/v3/<module>/<id>/attachments/<id>/download. */
    public static final Pattern ATTACHMENT_URL_PATTERN = Pattern.compile("/api/v3/[a-z0-9_]+/\\d+/attachments/\\d+/download");
}
