/* Stand-in for the reporting-server client: sends each call over HTTP to the server stand-in (ReportServer) on 127.0.0.1. */
package com.adventnet.zoho.client.report;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReportClient
{
    private final String serverURL;
    private final String authToken;
    private final Proxy proxy;

    public ReportClient(String serverURL, String authToken, Proxy proxy)
    {
        this.serverURL = serverURL.endsWith("/") ? serverURL.substring(0, serverURL.length() - 1) : serverURL;
        this.authToken = authToken;
        this.proxy = proxy == null ? Proxy.NO_PROXY : proxy;
    }

    public String getURI(String email) throws Exception
    {
        return serverURL + "/api/" + URLEncoder.encode(email, "UTF-8");
    }

    public String getURI(String email, String workspace) throws Exception
    {
        return getURI(email) + "/" + URLEncoder.encode(workspace, "UTF-8");
    }

    public String getURI(String email, String workspace, String table) throws Exception
    {
        return getURI(email, workspace) + "/" + URLEncoder.encode(table, "UTF-8");
    }

    public void createTable(String workspaceURI, String tableDesign, Map config) throws Exception
    {
        send(workspaceURI, "CREATETABLE", config, "ZOHO_TABLE_DESIGN", tableDesign);
    }

    public void addColumn(String tableURI, String columnName, String dataType, Map config) throws Exception
    {
        send(tableURI, "ADDCOLUMN", config, "ZOHO_COLUMNNAME", columnName, "ZOHO_DATATYPE", dataType);
    }

    public void renameColumn(String tableURI, String oldName, String newName, Map config) throws Exception
    {
        send(tableURI, "RENAMECOLUMN", config, "OLDCOLUMNNAME", oldName, "NEWCOLUMNNAME", newName);
    }

    public void deleteColumn(String tableURI, String columnName, Map config) throws Exception
    {
        send(tableURI, "DELETECOLUMN", config, "ZOHO_COLUMNNAME", columnName);
    }

    public void deleteView(String workspaceURI, String viewName, Boolean hidden, Map config) throws Exception
    {
        send(workspaceURI, "DELETEVIEW", config, "ZOHO_VIEW", viewName, "ZOHO_HIDDEN", String.valueOf(hidden));
    }

    /** For each name in TABLE_NAMES: "false" when the workspace has no such table yet, else "true". */
    public Map isSystemTable(String workspaceURI, Map config) throws Exception
    {
        return ((JSONObject) send(workspaceURI, "ISSYSTEMTABLE", config)).toMap();
    }

    public void copyReport(String sourceWorkspaceURI, String names, String destWorkspace, String copyKey, Map config) throws Exception
    {
        send(sourceWorkspaceURI, "COPYREPORTS", config, "ZOHO_VIEWTOCOPY", names, "ZOHO_DESTINATION_DATABASE", destWorkspace, "ZOHO_COPY_DB_KEY", copyKey);
    }

    public Object copyDatabase(String sourceWorkspaceURI, Map config) throws Exception
    {
        return ((JSONObject) send(sourceWorkspaceURI, "COPYDATABASE", config)).getLong("dbid");
    }

    public Object createHelpDeskIntegDatabase(String userURI, String workspace, Map config) throws Exception
    {
        return ((JSONObject) send(userURI, "CREATEBLANKDB", config, "ZOHO_DATABASE_NAME", workspace)).getLong("dbid");
    }

    public void deleteDatabase(String userURI, String workspace, Map config) throws Exception
    {
        send(userURI, "DELETEDATABASE", config, "ZOHO_DATABASE_NAME", workspace);
    }

    /** The workspace's tables, each with its column names. */
    public Map getDatabaseMetadata(String workspaceURI, Map config) throws Exception
    {
        return ((JSONObject) send(workspaceURI, "DATABASEMETADATA", config)).toMap();
    }

    /** The plan of the user: the row limit and the rows used. */
    public Map getPlanInfo(String userURI, Map config) throws Exception
    {
        return ((JSONObject) send(userURI, "GETUSERPLANDETAILS", config)).toMap();
    }

    /**
     * Imports the CSV file (its first line after ZOHO_SKIPTOP lines names the columns) in requests of
     * linesPerCall data lines, sleeping between requests. TRUNCATEADD empties the table with the
     * first request only; the later requests append.
     */
    public void importDataInBatches(String tableURI, String importType, File csvFile, Map params, int linesPerCall, long sleepMillis) throws Exception
    {
        List<String> lines = Files.readAllLines(csvFile.toPath(), StandardCharsets.UTF_8);
        Object skip = params.get("ZOHO_SKIPTOP");
        int start = skip == null || String.valueOf(skip).isEmpty() ? 0 : Integer.parseInt(String.valueOf(skip));
        if (lines.size() <= start + 1)
        {
            return;
        }
        String header = lines.get(start);
        int perCall = linesPerCall > 0 ? linesPerCall : lines.size();
        String type = importType;
        for (int from = start + 1; from < lines.size(); from += perCall)
        {
            if (from > start + 1)
            {
                Thread.sleep(sleepMillis);
            }
            StringBuilder data = new StringBuilder(header).append('\n');
            for (String line : lines.subList(from, Math.min(from + perCall, lines.size())))
            {
                data.append(line).append('\n');
            }
            Map requestParams = new HashMap(params);
            requestParams.remove("ZOHO_SKIPTOP");
            send(tableURI, "IMPORT", requestParams, "ZOHO_IMPORT_TYPE", type, "ZOHO_IMPORT_DATA", data.toString());
            type = "TRUNCATEADD".equals(type) ? "APPEND" : type;
        }
    }

    private Object send(String uri, String action, Map config, String... pairs) throws ServerException
    {
        Map<String, String> params = new LinkedHashMap<>();
        if (config != null)
        {
            for (Object key : config.keySet())
            {
                params.put(String.valueOf(key), String.valueOf(config.get(key)));
            }
        }
        for (int i = 0; i < pairs.length; i += 2)
        {
            params.put(pairs[i], pairs[i + 1]);
        }
        params.put("ZOHO_ACTION", action);
        try
        {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet())
            {
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection(proxy);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setRequestProperty("Authorization", "Bearer " + authToken);
            try (OutputStream out = conn.getOutputStream())
            {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            JSONObject response = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("response");
            in.close();
            if (response.has("error"))
            {
                JSONObject error = response.getJSONObject("error");
                throw new ServerException(error.getInt("code"), error.getString("message"));
            }
            return response.opt("result");
        }
        catch (IOException e)
        {
            throw new ServerException(100001, "Network error: " + e.getMessage());
        }
    }
}
