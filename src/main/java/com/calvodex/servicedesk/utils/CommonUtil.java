package com.calvodex.servicedesk.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public class CommonUtil
{
    private static CommonUtil commonUtil = new CommonUtil();

    public static CommonUtil getInstance()
    {
        return commonUtil;
    }

    public JSONObject readJSONFile(String filePath) throws IOException
    {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8));
    }
}
