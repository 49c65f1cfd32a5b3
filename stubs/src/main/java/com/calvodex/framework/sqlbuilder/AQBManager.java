/*
 * Stand-in for the query builder framework's module manager: reads and edits the modules XML
 * (<modules><module name><table name alias pkColumn parenttable joinwith …><column name alias …/>)
 * of the current helpdesk, and holds the reporting workspace's metadata (its tables and their
 * columns) that gates the schema calls.
 */
package com.calvodex.framework.sqlbuilder;

import com.calvodex.zrmeinteg.common.IntegCommonUtil;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AQBManager
{
    private static final AQBManager AQB_MANAGER = new AQBManager();

    private Map<String, List> workspaceMetadata = new HashMap<>();

    public static AQBManager getInstance()
    {
        return AQB_MANAGER;
    }

    /** Takes the workspace's tables, each with the list of its column names. */
    public void loadModules(Object metadata)
    {
        workspaceMetadata = metadata == null ? new HashMap<>() : (Map<String, List>) metadata;
    }

    public boolean checkTableZRMetaData(String moduleName)
    {
        return workspaceMetadata.containsKey(moduleName);
    }

    public boolean checkColumnZRMetaData(String moduleName, String columnAlias)
    {
        List columns = workspaceMetadata.get(moduleName);
        return columns != null && columns.contains(columnAlias);
    }

    public ModuleDetails getModuleDetails(String moduleName) throws Exception
    {
        Element module = module(read(workingFile()), moduleName);
        if (module == null)
        {
            return null;
        }
        ModuleDetails details = new ModuleDetails();
        for (Element table : children(module, "table"))
        {
            TableDetails td = new TableDetails();
            NamedNodeMap attributes = table.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++)
            {
                td.otherDetails.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
            }
            td.name = dynamicName(attr(table, "name"));
            td.alias = attr(table, "alias");
            td.pkColumn = attr(table, "pkColumn");
            td.parenttable = attr(table, "parenttable");
            td.joinwith = attr(table, "joinwith");
            td.matchingCols = attr(table, "matchingcols");
            td.regularSyncCriteria = attr(table, "regularSyncCriteria");
            td.fullSyncCriteria = attr(table, "fullSyncCriteria");
            td.concatQuery = attr(table, "concatQuery");
            td.description = attr(table, "description");
            td.parentModule = attr(table, "parentModule");
            td.createdTime = attr(table, "createdTime");
            td.dependency = attr(table, "dependency");
            td.isTemplateTable = attr(table, "isTemplateTable");
            td.nonAppTables = attr(table, "nonAppTables");
            td.uniqueColumns = attr(table, "uniqueColumns");
            td.query = attr(table, "query");
            td.isMultiSelectTable = table.hasAttribute("isMultiSelectTable") ? Boolean.valueOf(attr(table, "isMultiSelectTable")) : null;
            td.hugeDataDump = table.hasAttribute("hugeDataDump") ? Boolean.valueOf(attr(table, "hugeDataDump")) : null;
            td.isUniquePK = "true".equals(attr(table, "isUniquePK"));
            td.timeBound = !"false".equals(attr(table, "timeBound"));
            td.columns = new LinkedHashMap<>();
            for (Element column : children(table, "column"))
            {
                ColumnDetails cd = new ColumnDetails();
                cd.name = attr(column, "name");
                cd.alias = attr(column, "alias");
                cd.hide = attr(column, "hide");
                cd.type = attr(column, "type");
                cd.replace = attr(column, "replace");
                cd.replaceWith = attr(column, "with");
                cd.tempName = attr(column, "tempName");
                cd.formulaColumn = attr(column, "formulaColumn");
                cd.isHtmlField = "true".equals(attr(column, "isHtmlField"));
                cd.isStatic = "true".equals(attr(column, "isStatic"));
                cd.ignoreError = "true".equals(attr(column, "ignoreError"));
                cd.lookup = !"false".equals(attr(column, "lookup"));
                cd.defaultVal = !"false".equals(attr(column, "defaultVal"));
                cd.metaInfo = !"false".equals(attr(column, "metaInfo"));
                td.columns.put(cd.alias, cd);
            }
            if (details.baseTable == null && td.pkColumn != null)
            {
                details.baseTable = td.name;
            }
            details.tableDetails.put(tableKey(table), td);
        }
        return details;
    }

    /** Writes the tables into the module: a new module, or, with append, tables added to (or updating) an existing one. */
    public void addNewModule(String xmlPath, String moduleName, List<TableDetails> tables, boolean append, String serverDir) throws Exception
    {
        Document doc = read(xmlPath);
        Element module = module(doc, moduleName);
        if (module != null && !append)
        {
            module.getParentNode().removeChild(module);
            module = null;
        }
        if (module == null)
        {
            module = doc.createElement("module");
            module.setAttribute("name", moduleName);
            doc.getDocumentElement().appendChild(module);
        }
        for (TableDetails td : tables)
        {
            Element table = table(module, td.alias != null ? td.alias : td.name);
            if (table == null)
            {
                table = (Element) module.appendChild(doc.createElement("table"));
            }
            set(table, "name", td.name);
            set(table, "alias", td.alias);
            set(table, "pkColumn", td.pkColumn);
            set(table, "parenttable", td.parenttable);
            set(table, "joinwith", td.joinwith);
            set(table, "matchingcols", td.matchingCols);
            set(table, "regularSyncCriteria", td.regularSyncCriteria);
            set(table, "fullSyncCriteria", td.fullSyncCriteria);
            set(table, "concatQuery", td.concatQuery);
            set(table, "isMultiSelectTable", td.isMultiSelectTable);
            set(table, "description", td.description);
            set(table, "parentModule", td.parentModule);
            set(table, "createdTime", td.createdTime);
            set(table, "dependency", td.dependency);
            set(table, "isTemplateTable", td.isTemplateTable);
            set(table, "isUniquePK", td.isUniquePK ? "true" : null);
            set(table, "nonAppTables", td.nonAppTables);
            set(table, "timeBound", td.timeBound ? null : "false");
            set(table, "uniqueColumns", td.uniqueColumns);
            set(table, "query", td.query);
            set(table, "hugeDataDump", td.hugeDataDump);
            if (td.columns != null)
            {
                for (ColumnDetails cd : td.columns.values())
                {
                    addColumn(table, cd);
                }
            }
        }
        write(doc, xmlPath);
    }

    /** Adds the columns to the module's table; a column whose alias is already there is replaced. */
    public void addNewColumn(String moduleName, String tableName, List<ColumnDetails> columns) throws Exception
    {
        String path = workingFile();
        Document doc = read(path);
        Element table = table(module(doc, moduleName), tableName);
        if (table != null)
        {
            for (ColumnDetails cd : columns)
            {
                addColumn(table, cd);
            }
            write(doc, path);
        }
    }

    public void removeColumn(String moduleName, String tableName, String alias) throws Exception
    {
        String path = workingFile();
        Document doc = read(path);
        Element table = table(module(doc, moduleName), tableName);
        for (Element column : table == null ? new ArrayList<Element>() : children(table, "column"))
        {
            if (alias.equals(attr(column, "alias")))
            {
                table.removeChild(column);
            }
        }
        write(doc, path);
    }

    public void removeModule(String xmlPath, String moduleName, String serverDir) throws Exception
    {
        Document doc = read(xmlPath);
        Element module = module(doc, moduleName);
        if (module != null)
        {
            module.getParentNode().removeChild(module);
            write(doc, xmlPath);
        }
    }

    public void removeTable(String moduleName, String tableName) throws Exception
    {
        String path = workingFile();
        Document doc = read(path);
        Element table = table(module(doc, moduleName), tableName);
        if (table != null)
        {
            table.getParentNode().removeChild(table);
            write(doc, path);
        }
    }

    public String getSDPDataType(String moduleName, String tableName, String columnName) throws Exception
    {
        return columnAttribute(moduleName, tableName, columnName, "type");
    }

    public String isColumnTypeHide(String moduleName, String tableName, String columnName) throws Exception
    {
        return columnAttribute(moduleName, tableName, columnName, "hide");
    }

    public String getColumnTemplateName(String moduleName, String tableName, String columnName) throws Exception
    {
        return columnAttribute(moduleName, tableName, columnName, "tempName");
    }

    /** The database table behind the module table that holds the column. */
    public String getAcutalTableName(String xmlPath, String moduleName, String columnName) throws Exception
    {
        Element module = module(read(xmlPath), moduleName);
        for (Element table : module == null ? new ArrayList<Element>() : children(module, "table"))
        {
            for (Element column : children(table, "column"))
            {
                if (columnName.equals(attr(column, "name")))
                {
                    return dynamicName(attr(table, "name"));
                }
            }
        }
        return null;
    }

    public Boolean isModuleExistsForGivenPkColumn(String xmlPath, String moduleName, String columnAlias) throws Exception
    {
        return columnAlias.equals(pkColumn(module(read(xmlPath), moduleName)));
    }

    /** The other module whose key column has this alias: the module that a lookup column refers to. */
    public String getParentModuleName(String xmlPath, String moduleName, String columnAlias) throws Exception
    {
        for (Element module : children(read(xmlPath).getDocumentElement(), "module"))
        {
            if (!moduleName.equals(attr(module, "name")) && columnAlias.equals(pkColumn(module)))
            {
                return attr(module, "name");
            }
        }
        return null;
    }

    public boolean isLookUpColumn(ModuleDetails module, String columnName, String columnAlias)
    {
        for (TableDetails td : module.tableDetails.values())
        {
            ColumnDetails cd = td.columns.get(columnAlias);
            if (cd != null && columnName.equals(cd.name))
            {
                return cd.lookup;
            }
        }
        return false;
    }

    /** Module name to table (alias, else table name) to {column name: alias}. */
    public HashMap loadModulesMappings(NodeList modules, boolean withStaticColumns) throws Exception
    {
        HashMap mappings = new HashMap();
        for (int i = 0; i < modules.getLength(); i++)
        {
            Element module = (Element) modules.item(i);
            HashMap tables = new LinkedHashMap();
            for (Element table : children(module, "table"))
            {
                HashMap columns = new LinkedHashMap();
                for (Element column : children(table, "column"))
                {
                    if (withStaticColumns || !"true".equals(attr(column, "isStatic")))
                    {
                        columns.put(attr(column, "name"), attr(column, "alias"));
                    }
                }
                tables.put(tableKey(table), columns);
            }
            mappings.put(attr(module, "name"), tables);
        }
        return mappings;
    }

    public List getModuleList() throws Exception
    {
        List names = new ArrayList();
        for (Element module : children(read(workingFile()).getDocumentElement(), "module"))
        {
            names.add(attr(module, "name"));
        }
        return names;
    }

    /** The file's modules: "NonAppTables" those whose key table says nonAppTables="true", "AppTables" the rest. */
    public HashMap<String, List> getModuleList(String xmlPath) throws Exception
    {
        HashMap<String, List> lists = new HashMap<>();
        lists.put("AppTables", new ArrayList());
        lists.put("NonAppTables", new ArrayList());
        for (Element module : children(read(xmlPath).getDocumentElement(), "module"))
        {
            Element base = baseTable(module);
            lists.get(base != null && "true".equals(attr(base, "nonAppTables")) ? "NonAppTables" : "AppTables").add(attr(module, "name"));
        }
        return lists;
    }

    public String getHtmlFields(String moduleName) throws Exception
    {
        List<String> aliases = new ArrayList<>();
        for (TableDetails td : getModuleDetails(moduleName).tableDetails.values())
        {
            td.columns.values().stream().filter(cd -> cd.isHtmlField).forEach(cd -> aliases.add(cd.alias));
        }
        return String.join("'',''", aliases);
    }

    /** The attribute of the module's key table, or null. */
    public String getValueOfAttribute(String moduleName, String attribute) throws Exception
    {
        Element base = baseTable(module(read(workingFile()), moduleName));
        return base == null ? null : attr(base, attribute);
    }

    /** "Table.COLUMN" of the module's key column. */
    public String getBaseTabeAndPkColumn(String moduleName) throws Exception
    {
        ModuleDetails module = getModuleDetails(moduleName);
        TableDetails base = module.tableDetails.get(module.baseTable);
        ColumnDetails pk = base.columns.get(base.pkColumn);
        return module.baseTable + "." + (pk != null ? pk.name : base.pkColumn);
    }

    /** The module and the modules that name it as their parentModule. */
    public List getZRMEModuleAndSubModules(String xmlPath, String moduleName, String pkID) throws Exception
    {
        List modules = new ArrayList();
        modules.add(moduleName);
        for (Element module : children(read(xmlPath).getDocumentElement(), "module"))
        {
            Element base = baseTable(module);
            if (base != null && moduleName.equals(attr(base, "parentModule")))
            {
                modules.add(attr(module, "name"));
            }
        }
        return modules;
    }

    private String columnAttribute(String moduleName, String tableName, String columnName, String attribute) throws Exception
    {
        Element table = table(module(read(workingFile()), moduleName), tableName);
        for (Element column : table == null ? new ArrayList<Element>() : children(table, "column"))
        {
            if (columnName.equals(attr(column, "name")))
            {
                return attr(column, attribute);
            }
        }
        return null;
    }

    private static void addColumn(Element table, ColumnDetails cd)
    {
        for (Element old : children(table, "column"))
        {
            if (cd.alias.equals(attr(old, "alias")))
            {
                table.removeChild(old);
            }
        }
        Element column = (Element) table.appendChild(table.getOwnerDocument().createElement("column"));
        set(column, "name", cd.name);
        set(column, "alias", cd.alias);
        set(column, "type", cd.type);
        set(column, "hide", cd.hide);
        set(column, "replace", cd.replace);
        set(column, "with", cd.replaceWith);
        set(column, "isHtmlField", cd.isHtmlField ? "true" : null);
        set(column, "isStatic", cd.isStatic ? "true" : null);
        set(column, "tempName", cd.tempName);
        set(column, "lookup", cd.lookup ? null : "false");
        set(column, "ignoreError", cd.ignoreError ? "true" : null);
        set(column, "formulaColumn", cd.formulaColumn);
        set(column, "defaultVal", cd.defaultVal ? null : "false");
        set(column, "metaInfo", cd.metaInfo ? null : "false");
    }

    private static String pkColumn(Element module)
    {
        Element base = baseTable(module);
        return base == null ? null : attr(base, "pkColumn");
    }

    private static Element baseTable(Element module)
    {
        for (Element table : module == null ? new ArrayList<Element>() : children(module, "table"))
        {
            if (table.hasAttribute("pkColumn"))
            {
                return table;
            }
        }
        return null;
    }

    private static Element module(Document doc, String moduleName)
    {
        for (Element module : children(doc.getDocumentElement(), "module"))
        {
            if (moduleName.equals(attr(module, "name")))
            {
                return module;
            }
        }
        return null;
    }

    /** The table known by this alias or table name. */
    private static Element table(Element module, String tableName) throws Exception
    {
        for (Element table : module == null ? new ArrayList<Element>() : children(module, "table"))
        {
            if (tableName.equals(tableKey(table)) || tableName.equals(dynamicName(attr(table, "name"))))
            {
                return table;
            }
        }
        return null;
    }

    private static String tableKey(Element table) throws Exception
    {
        return table.hasAttribute("alias") ? attr(table, "alias") : dynamicName(attr(table, "name"));
    }

    private static List<Element> children(Element parent, String tag)
    {
        List<Element> elements = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node instanceof Element && tag.equals(node.getNodeName()))
            {
                elements.add((Element) node);
            }
        }
        return elements;
    }

    private static String attr(Element element, String name)
    {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    private static void set(Element element, String name, Object value)
    {
        if (value != null)
        {
            element.setAttribute(name, String.valueOf(value));
        }
    }

    private static String dynamicName(String tableName) throws Exception
    {
        return ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getMDHDynamicTableName(tableName);
    }

    private static String workingFile() throws Exception
    {
        ZRMEFrameWorkHandler handler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        return handler.getESMDir(handler.getRootDir() + ZRMEHandlerConstant.ZREPORTS, ZRMEHandlerConstant.ZRMEMODULES_XML_FILE_NAME);
    }

    private static Document read(String path) throws Exception
    {
        return IntegCommonUtil.getInstance().getAsXMLDoc(path);
    }

    private static void write(Document doc, String path) throws Exception
    {
        IntegCommonUtil.getInstance().WriteIntoXMLFile(doc, path);
    }
}
