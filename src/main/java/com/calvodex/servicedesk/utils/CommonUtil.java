/*
 * Reads UTF-8 files into org.json objects and writes text back as UTF-8, for callers that share
 * the one instance from getInstance.
 */
package com.calvodex.servicedesk.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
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
        // The whole file is read into memory before parsing, and text that is not a single JSON
        // object makes the JSONObject constructor throw.
        return new JSONObject(new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8));
    }

    public JSONArray readJSONArrayFile(String filePath) throws IOException
    {
        return new JSONArray(new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8));
    }

    /** Writes the content to the file, making its directory first. */
    public void writeFile(String filePath, String content, String directory) throws IOException
    {
        // createDirectories does nothing for a directory that already exists. The write needs
        // filePath's parent to exist, and it replaces any content already in the file.
        Files.createDirectories(Paths.get(directory));
        Files.write(Paths.get(filePath), content.getBytes(StandardCharsets.UTF_8));
    }
}
