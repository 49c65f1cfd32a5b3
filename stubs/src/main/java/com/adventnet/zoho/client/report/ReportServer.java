/*
 * Stand-in for the reporting server (a hosted or on-premises analytics server that can't be had):
 * a small HTTP server on 127.0.0.1 that keeps, in memory, users' workspaces with their folders,
 * tables (columns, lookups, imported rows) and views, and answers ReportClient's calls, the folder
 * endpoints of both deployments, and the OAuth token endpoint, with the reporting server's error
 * codes. It starts from a seed (the same JSON that getWorkspace gives back):
 * {"rowLimit":n, "users":{"<token or refresh token>":"<email>"}, "workspaces":[{"owner","name",
 * "folders":[..], "tables":[{"name","folder","columns":[{"name","type","lookup"?}],"rows":[{..}]}],
 * "views":[{"name","table","folder","columns":[..]}]}]}.
 * Run: java com.adventnet.zoho.client.report.ReportServer <port> [seed file].
 */
package com.adventnet.zoho.client.report;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVStrategy;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportServer
{
    private static final String DEFAULT_FOLDER = "Tables & Reports";

    private final HttpServer http;
    private final Map<String, String> users = new HashMap<>();
    private final List<Workspace> workspaces = new ArrayList<>();
    private long nextId = 1000;
    private long rowLimit;

    private static class Workspace
    {
        long id;
        String owner;
        String name;
        Map<Long, String> folders = new LinkedHashMap<>();
        long defaultFolder;
        Map<String, Table> tables = new LinkedHashMap<>();
        Map<String, View> views = new LinkedHashMap<>();
    }

    private static class Table
    {
        String name;
        long folder;
        Map<String, String> columns = new LinkedHashMap<>();
        Map<String, String> lookups = new HashMap<>();
        List<Map<String, String>> rows = new ArrayList<>();
    }

    private static class View
    {
        String name;
        String table;
        long folder;
        List<String> columns = new ArrayList<>();
    }

    private static class Failure extends Exception
    {
        final int code;

        Failure(int code, String message)
        {
            super(message);
            this.code = code;
        }
    }

    public ReportServer(int port, JSONObject seed) throws IOException
    {
        rowLimit = seed.optLong("rowLimit", Long.MAX_VALUE);
        JSONObject seedUsers = seed.optJSONObject("users");
        if (seedUsers != null)
        {
            for (String token : seedUsers.keySet())
            {
                users.put(token, seedUsers.getString(token));
            }
        }
        JSONArray seedWorkspaces = seed.optJSONArray("workspaces");
        for (int i = 0; seedWorkspaces != null && i < seedWorkspaces.length(); i++)
        {
            load(seedWorkspaces.getJSONObject(i));
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws Exception
    {
        String seed = args.length > 1 ? new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8) : "{}";
        new ReportServer(Integer.parseInt(args[0]), new JSONObject(seed));
    }

    public int getPort()
    {
        return http.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
    }

    /** The workspace in the seed's form, or null. */
    public synchronized JSONObject getWorkspace(String owner, String name)
    {
        Workspace ws = find(owner, name);
        if (ws == null)
        {
            return null;
        }
        JSONObject json = new JSONObject().put("owner", ws.owner).put("name", ws.name).put("id", ws.id);
        json.put("folders", new JSONArray(ws.folders.values())).put("defaultFolder", ws.folders.get(ws.defaultFolder));
        JSONArray tables = new JSONArray();
        for (Table table : ws.tables.values())
        {
            JSONArray columns = new JSONArray();
            for (Map.Entry<String, String> column : table.columns.entrySet())
            {
                columns.put(new JSONObject().put("name", column.getKey()).put("type", column.getValue()).putOpt("lookup", table.lookups.get(column.getKey())));
            }
            tables.put(new JSONObject().put("name", table.name).put("folder", ws.folders.get(table.folder)).put("columns", columns).put("rows", new JSONArray(table.rows)));
        }
        JSONArray views = new JSONArray();
        for (View view : ws.views.values())
        {
            views.put(new JSONObject().put("name", view.name).put("table", view.table).put("folder", ws.folders.get(view.folder)).put("columns", new JSONArray(view.columns)));
        }
        return json.put("tables", tables).put("views", views);
    }

    private void load(JSONObject json)
    {
        Workspace ws = newWorkspace(json.getString("owner"), json.getString("name"));
        JSONArray folders = json.optJSONArray("folders");
        for (int i = 0; folders != null && i < folders.length(); i++)
        {
            folder(ws, folders.getString(i));
        }
        JSONArray tables = json.optJSONArray("tables");
        for (int i = 0; tables != null && i < tables.length(); i++)
        {
            JSONObject t = tables.getJSONObject(i);
            Table table = new Table();
            table.name = t.getString("name");
            table.folder = folder(ws, t.optString("folder", DEFAULT_FOLDER));
            JSONArray columns = t.getJSONArray("columns");
            for (int c = 0; c < columns.length(); c++)
            {
                JSONObject column = columns.getJSONObject(c);
                table.columns.put(column.getString("name"), column.optString("type", "PLAIN"));
                if (column.has("lookup"))
                {
                    table.lookups.put(column.getString("name"), column.getString("lookup"));
                }
            }
            JSONArray rows = t.optJSONArray("rows");
            for (int r = 0; rows != null && r < rows.length(); r++)
            {
                Map<String, String> row = new LinkedHashMap<>();
                rows.getJSONObject(r).toMap().forEach((k, v) -> row.put(k, String.valueOf(v)));
                table.rows.add(row);
            }
            ws.tables.put(table.name, table);
        }
        JSONArray views = json.optJSONArray("views");
        for (int i = 0; views != null && i < views.length(); i++)
        {
            JSONObject v = views.getJSONObject(i);
            View view = new View();
            view.name = v.getString("name");
            view.table = v.getString("table");
            view.folder = folder(ws, v.optString("folder", DEFAULT_FOLDER));
            v.getJSONArray("columns").forEach(c -> view.columns.add(String.valueOf(c)));
            ws.views.put(view.name, view);
        }
    }

    private Workspace newWorkspace(String owner, String name)
    {
        Workspace ws = new Workspace();
        ws.id = nextId++;
        ws.owner = owner;
        ws.name = name;
        ws.defaultFolder = folder(ws, DEFAULT_FOLDER);
        workspaces.add(ws);
        return ws;
    }

    private long folder(Workspace ws, String name)
    {
        for (Map.Entry<Long, String> folder : ws.folders.entrySet())
        {
            if (folder.getValue().equals(name))
            {
                return folder.getKey();
            }
        }
        ws.folders.put(nextId, name);
        return nextId++;
    }

    private Workspace find(String owner, String name)
    {
        for (Workspace ws : workspaces)
        {
            if (ws.name.equals(name) && (owner == null || ws.owner.equalsIgnoreCase(owner)))
            {
                return ws;
            }
        }
        return null;
    }

    private Workspace workspace(String owner, String name) throws Failure
    {
        Workspace ws = find(owner, name);
        if (ws == null)
        {
            throw new Failure(7005, "Workspace " + name + " does not exist");
        }
        return ws;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String body;
        int status = 200;
        try
        {
            Map<String, String> params = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // The token is whatever follows the last space of the Authorization header, so any
            // scheme word is accepted here, whereas Zoho Analytics' REST API expects the
            // Zoho-oauthtoken scheme; without the header, the authtoken parameter is used instead.
            String token = auth != null ? auth.substring(auth.lastIndexOf(' ') + 1) : params.get("authtoken");
            List<String> path = new ArrayList<>();
            for (String part : exchange.getRequestURI().getRawPath().split("/"))
            {
                if (!part.isEmpty())
                {
                    path.add(URLDecoder.decode(part, "UTF-8"));
                }
            }
            synchronized (this)
            {
                if (path.size() >= 3 && path.get(0).equals("oauth"))
                {
                    body = token(params);
                }
                else if (path.size() >= 4 && path.get(0).equals("restapi"))
                {
                    body = restApi(exchange.getRequestMethod(), path.subList(3, path.size()), params, users.get(token));
                    status = body.isEmpty() ? 204 : 200;
                }
                else if (path.size() >= 2 && path.get(0).equals("api"))
                {
                    Object result = api(path.subList(1, path.size()), params, users.get(token));
                    body = new JSONObject().put("response", new JSONObject().put("result", result)).toString();
                }
                else
                {
                    throw new Failure(8504, "Unknown request " + path);
                }
            }
        }
        catch (Failure f)
        {
            status = 400;
            body = new JSONObject().put("response", new JSONObject().put("error", new JSONObject().put("code", f.code).put("message", f.getMessage()))).toString();
        }
        catch (Exception e)
        {
            status = 400;
            body = new JSONObject().put("response", new JSONObject().put("error", new JSONObject().put("code", 8504).put("message", String.valueOf(e)))).toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private static void parse(String text, Map<String, String> params) throws IOException
    {
        if (text == null || text.isEmpty())
        {
            return;
        }
        for (String pair : text.split("&"))
        {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /**
     * Zoho Accounts' token endpoint checks client_id, client_secret and grant_type, but this stub
     * does not: it gives a new access token for any refresh_token it knows. The answer claims 3600
     * seconds, like Zoho's one-hour access tokens, yet the token stays valid in users for as long
     * as the server runs.
     */
    private String token(Map<String, String> params) throws Failure
    {
        String email = users.get(params.get("refresh_token"));
        if (email == null)
        {
            throw new Failure(8535, "invalid_code");
        }
        String accessToken = UUID.randomUUID().toString();
        users.put(accessToken, email);
        return new JSONObject().put("access_token", accessToken).put("expires_in", 3600).toString();
    }

    private String restApi(String method, List<String> path, Map<String, String> params, String user) throws Failure
    {
        if (user == null)
        {
            throw new Failure(8535, "Invalid OAuth token");
        }
        if (path.size() == 1 && path.get(0).equals("owned"))
        {
            JSONArray owned = new JSONArray();
            for (Workspace ws : workspaces)
            {
                if (ws.owner.equalsIgnoreCase(user))
                {
                    owned.put(new JSONObject().put("workspaceId", String.valueOf(ws.id)).put("workspaceName", ws.name).put("orgId", String.valueOf(Math.abs(user.hashCode()))));
                }
            }
            return new JSONObject().put("status", "success").put("data", new JSONObject().put("workspaces", owned)).toString();
        }
        Workspace ws = null;
        for (Workspace w : workspaces)
        {
            if (String.valueOf(w.id).equals(path.get(0)) && w.owner.equalsIgnoreCase(user))
            {
                ws = w;
            }
        }
        if (ws == null || path.size() < 3 || !path.get(1).equals("folders"))
        {
            throw new Failure(7005, "Workspace " + path.get(0) + " does not exist");
        }
        long folderId = Long.parseLong(path.get(2));
        if (method.equals("DELETE"))
        {
            deleteFolder(ws, folderId);
        }
        else if (path.size() > 3 && path.get(3).equals("default"))
        {
            defaultFolder(ws, folderId);
        }
        else
        {
            renameFolder(ws, folderId, new JSONObject(params.get("CONFIG")).getString("folderName"));
        }
        return "";
    }

    private Object api(List<String> path, Map<String, String> params, String user) throws Failure
    {
        String action = String.valueOf(params.get("ZOHO_ACTION"));
        String owner = path.get(0);
        if (path.size() == 1)
        {
            String name = params.get("ZOHO_DATABASE_NAME");
            if (action.equals("CREATEBLANKDB"))
            {
                if (find(owner, name) != null)
                {
                    throw new Failure(7103, "Workspace " + name + " already exists");
                }
                return new JSONObject().put("dbid", newWorkspace(owner, name).id);
            }
            if (action.equals("DELETEDATABASE"))
            {
                workspaces.remove(workspace(owner, name));
                return "Workspace deleted successfully";
            }
            if (action.equals("GETUSERPLANDETAILS"))
            {
                return new JSONObject().put("rowsAllowed", rowLimit).put("rowsUsed", rowsUsed(owner));
            }
            throw new Failure(8504, "Unknown action " + action);
        }
        Workspace ws = workspace(owner, path.get(1));
        if (path.size() == 3)
        {
            return tableAction(ws, path.get(2), action, params);
        }
        switch (action)
        {
            case "CREATETABLE":
                return createTable(ws, new JSONObject(params.get("ZOHO_TABLE_DESIGN")));
            case "DELETEVIEW":
                return deleteView(ws, params.get("ZOHO_VIEW"));
            case "ISSYSTEMTABLE":
                JSONObject answer = new JSONObject();
                for (String name : params.get("TABLE_NAMES").split(","))
                {
                    answer.put(name, String.valueOf(ws.tables.containsKey(name) || ws.views.containsKey(name)));
                }
                return answer;
            case "COPYREPORTS":
                copyReports(ws, user, params);
                return "Views copied successfully";
            case "COPYDATABASE":
                return new JSONObject().put("dbid", copyDatabase(ws, user, params));
            case "DATABASEMETADATA":
                JSONObject metadata = new JSONObject();
                ws.tables.values().forEach(t -> metadata.put(t.name, new JSONArray(t.columns.keySet())));
                return metadata;
            case "FOLDERLIST":
                JSONArray folders = new JSONArray();
                ws.folders.forEach((id, name) -> folders.put(new JSONObject().put("folderId", String.valueOf(id)).put("folderName", name).put("isDefault", id == ws.defaultFolder)));
                return folders;
            case "RENAMEFOLDER":
            case "MAKEDEFAULTFOLDER":
            case "DELETEFOLDER":
                JSONObject folder = new JSONObject(params.get("FOLDER_CONFIG"));
                long folderId = Long.parseLong(folder.getString("folderId"));
                if (action.equals("RENAMEFOLDER"))
                {
                    renameFolder(ws, folderId, folder.getString("folderName"));
                }
                else if (action.equals("MAKEDEFAULTFOLDER"))
                {
                    defaultFolder(ws, folderId);
                }
                else
                {
                    deleteFolder(ws, folderId);
                }
                return new JSONObject().put("message", "Folder " + action.toLowerCase() + " success");
            default:
                throw new Failure(8504, "Unknown action " + action);
        }
    }

    private String createTable(Workspace ws, JSONObject design) throws Failure
    {
        String name = design.getString("TABLENAME");
        if (ws.tables.containsKey(name) || ws.views.containsKey(name))
        {
            throw new Failure(7111, "Table " + name + " already exists");
        }
        Table table = new Table();
        table.name = name;
        table.folder = ws.defaultFolder;
        JSONArray columns = design.getJSONArray("COLUMNS");
        for (int i = 0; i < columns.length(); i++)
        {
            JSONObject column = columns.getJSONObject(i);
            table.columns.put(column.getString("COLUMNNAME"), column.optString("DATATYPE", "PLAIN"));
            JSONObject lookup = column.optJSONObject("LOOKUPCOLUMN");
            if (lookup != null)
            {
                table.lookups.put(column.getString("COLUMNNAME"), lookup.getString("TABLENAME") + "." + lookup.getString("COLUMNNAME"));
            }
        }
        ws.tables.put(name, table);
        return "Table created successfully";
    }

    private String deleteView(Workspace ws, String name) throws Failure
    {
        if (ws.tables.remove(name) != null)
        {
            ws.views.values().removeIf(v -> v.table.equals(name));
        }
        else if (ws.views.remove(name) == null)
        {
            throw new Failure(7138, "View " + name + " does not exist");
        }
        return "View deleted successfully";
    }

    private Object tableAction(Workspace ws, String tableName, String action, Map<String, String> params) throws Failure
    {
        Table table = ws.tables.get(tableName);
        if (table == null)
        {
            throw new Failure(7105, "Table " + tableName + " does not exist");
        }
        String column = params.get("ZOHO_COLUMNNAME");
        switch (action)
        {
            case "ADDCOLUMN":
                if (table.columns.containsKey(column))
                {
                    throw new Failure(7128, "Column " + column + " already exists");
                }
                String type = params.get("ZOHO_DATATYPE");
                if ("LOOKUP".equals(type))
                {
                    String referred = params.get("ZOHO_REFERREDTABLE") + "." + params.get("ZOHO_REFERREDCOLUMN");
                    Table referredTable = ws.tables.get(params.get("ZOHO_REFERREDTABLE"));
                    if (referredTable == null || !referredTable.columns.containsKey(params.get("ZOHO_REFERREDCOLUMN")))
                    {
                        throw new Failure(7107, "Referred column " + referred + " does not exist");
                    }
                    table.lookups.put(column, referred);
                    type = referredTable.columns.get(params.get("ZOHO_REFERREDCOLUMN"));
                }
                table.columns.put(column, type);
                return "Column created successfully";
            case "RENAMECOLUMN":
                String oldName = params.get("OLDCOLUMNNAME");
                String newName = params.get("NEWCOLUMNNAME");
                if (!table.columns.containsKey(oldName))
                {
                    throw new Failure(7107, "Column " + oldName + " does not exist");
                }
                if (table.columns.containsKey(newName))
                {
                    throw new Failure(7128, "Column " + newName + " already exists");
                }
                Map<String, String> renamed = new LinkedHashMap<>();
                table.columns.forEach((k, v) -> renamed.put(k.equals(oldName) ? newName : k, v));
                table.columns = renamed;
                if (table.lookups.containsKey(oldName))
                {
                    table.lookups.put(newName, table.lookups.remove(oldName));
                }
                table.rows.forEach(row -> row.put(newName, row.remove(oldName)));
                ws.views.values().stream().filter(v -> v.table.equals(table.name)).forEach(v -> v.columns.replaceAll(c -> c.equals(oldName) ? newName : c));
                return "Column renamed successfully";
            case "DELETECOLUMN":
                if (table.columns.remove(column) == null)
                {
                    throw new Failure(7107, "Column " + column + " does not exist");
                }
                table.lookups.remove(column);
                table.rows.forEach(row -> row.remove(column));
                ws.views.values().removeIf(v -> v.table.equals(table.name) && v.columns.contains(column));
                return "Column deleted successfully";
            case "IMPORT":
                return importData(ws, table, params);
            default:
                throw new Failure(8504, "Unknown action " + action);
        }
    }

    private JSONObject importData(Workspace ws, Table table, Map<String, String> params) throws Failure
    {
        char delimiter = ",\t; |".charAt(Integer.parseInt(params.getOrDefault("ZOHO_DELIMITER", "0")));
        char quote = new char[] {'\uFFFE', '\'', '"'}[Integer.parseInt(params.getOrDefault("ZOHO_QUOTED", "2"))];
        String comment = params.getOrDefault("ZOHO_COMMENTCHAR", "");
        CSVStrategy strategy = new CSVStrategy(delimiter, quote, comment.isEmpty() ? CSVStrategy.COMMENTS_DISABLED : comment.charAt(0), '\\', false, false, false, true);
        String[][] lines;
        try
        {
            lines = new CSVParser(new StringReader(params.get("ZOHO_IMPORT_DATA")), strategy).getAllValues();
        }
        catch (IOException e)
        {
            throw new Failure(8016, "Invalid CSV data: " + e.getMessage());
        }
        if (lines == null || lines.length == 0)
        {
            return new JSONObject().put("importSummary", new JSONObject().put("totalRowCount", 0));
        }
        List<String> header = Arrays.asList(lines[0]);
        String selected = params.getOrDefault("ZOHO_SELECTED_COLUMNS", "");
        for (String column : header)
        {
            if (!table.columns.containsKey(column) && (selected.isEmpty() || Arrays.asList(selected.split(",")).contains(column)))
            {
                throw new Failure(7107, "Column " + column + " does not exist in " + table.name);
            }
        }
        String importType = params.get("ZOHO_IMPORT_TYPE");
        List<Map<String, String>> rows = "TRUNCATEADD".equals(importType) ? new ArrayList<>() : new ArrayList<>(table.rows);
        String matching = params.getOrDefault("ZOHO_MATCHING_COLUMNS", "");
        for (int i = 1; i < lines.length; i++)
        {
            Map<String, String> row = new LinkedHashMap<>();
            for (int c = 0; c < header.size() && c < lines[i].length; c++)
            {
                if (selected.isEmpty() || Arrays.asList(selected.split(",")).contains(header.get(c)))
                {
                    row.put(header.get(c), lines[i][c]);
                }
            }
            Map<String, String> match = null;
            if ("UPDATEADD".equals(importType) && !matching.isEmpty())
            {
                for (Map<String, String> existing : rows)
                {
                    if (Arrays.stream(matching.split(",")).allMatch(m -> String.valueOf(existing.get(m.trim())).equals(String.valueOf(row.get(m.trim())))))
                    {
                        match = existing;
                    }
                }
            }
            if (match != null)
            {
                match.putAll(row);
            }
            else
            {
                rows.add(row);
            }
        }
        if (rowsUsed(ws.owner) - table.rows.size() + rows.size() > rowLimit)
        {
            throw new Failure(6001, "The row limit of the plan (" + rowLimit + ") is reached");
        }
        table.rows = rows;
        return new JSONObject().put("importSummary", new JSONObject().put("totalRowCount", lines.length - 1).put("importType", importType));
    }

    private long rowsUsed(String owner)
    {
        return workspaces.stream().filter(w -> w.owner.equalsIgnoreCase(owner)).flatMap(w -> w.tables.values().stream()).mapToLong(t -> t.rows.size()).sum();
    }

    private void copyReports(Workspace source, String user, Map<String, String> params) throws Failure
    {
        String destName = params.get("ZOHO_DESTINATION_DATABASE");
        Workspace dest = find(user, destName);
        if (user == null || dest == null)
        {
            throw new Failure(7005, "Workspace " + destName + " does not exist");
        }
        List<String> names = Arrays.asList(params.get("ZOHO_VIEWTOCOPY").split(","));
        for (String name : names)
        {
            if (!source.tables.containsKey(name) && !source.views.containsKey(name))
            {
                throw new Failure(15014, name + " is not in " + source.name + ": it can not be reconciled");
            }
            if ((dest.tables.containsKey(name) || dest.views.containsKey(name)) && !"true".equals(params.get("ZOHO_CONTINUE_ONFAILURE")))
            {
                throw new Failure(15005, name + " already exists in " + dest.name);
            }
        }
        for (String name : names)
        {
            copy(source, dest, name, "true".equals(params.get("ZOHO_COPY_WITHDATA")), "true".equals(params.get("ZOHO_COPY_WITHDEPENDENTVIEW")));
        }
    }

    private long copyDatabase(Workspace source, String user, Map<String, String> params) throws Failure
    {
        String name = params.get("ZOHO_DATABASE_NAME");
        if (user == null)
        {
            throw new Failure(8535, "Invalid OAuth token");
        }
        if (find(user, name) != null)
        {
            throw new Failure(7103, "Workspace " + name + " already exists");
        }
        Workspace dest = newWorkspace(user, name);
        for (String table : source.tables.keySet())
        {
            copy(source, dest, table, "true".equals(params.get("ZOHO_COPY_WITHDATA")), true);
        }
        return dest.id;
    }

    private void copy(Workspace source, Workspace dest, String name, boolean withData, boolean withViews)
    {
        Table table = source.tables.get(name);
        if (table != null && !dest.tables.containsKey(name))
        {
            Table copy = new Table();
            copy.name = name;
            copy.folder = folder(dest, source.folders.get(table.folder));
            copy.columns.putAll(table.columns);
            copy.lookups.putAll(table.lookups);
            for (Map<String, String> row : withData ? table.rows : new ArrayList<Map<String, String>>())
            {
                copy.rows.add(new LinkedHashMap<>(row));
            }
            dest.tables.put(name, copy);
        }
        for (View view : source.views.values())
        {
            if (view.name.equals(name) || (withViews && view.table.equals(name)))
            {
                View copy = new View();
                copy.name = view.name;
                copy.table = view.table;
                copy.folder = folder(dest, source.folders.get(view.folder));
                copy.columns.addAll(view.columns);
                dest.views.putIfAbsent(view.name, copy);
            }
        }
    }

    private void renameFolder(Workspace ws, long folderId, String name) throws Failure
    {
        checkFolder(ws, folderId);
        ws.folders.put(folderId, name);
    }

    private void defaultFolder(Workspace ws, long folderId) throws Failure
    {
        checkFolder(ws, folderId);
        ws.defaultFolder = folderId;
    }

    private void deleteFolder(Workspace ws, long folderId) throws Failure
    {
        checkFolder(ws, folderId);
        if (folderId == ws.defaultFolder)
        {
            throw new Failure(7396, "The default folder can not be deleted");
        }
        ws.folders.remove(folderId);
        ws.tables.values().removeIf(t -> t.folder == folderId);
        ws.views.values().removeIf(v -> v.folder == folderId || !ws.tables.containsKey(v.table));
    }

    private void checkFolder(Workspace ws, long folderId) throws Failure
    {
        if (!ws.folders.containsKey(folderId))
        {
            throw new Failure(7390, "Folder " + folderId + " does not exist");
        }
    }
}
