/*
 * Brings module definitions up to date with their additional fields, for one module or for every
 * module when the name equals ZRME_POPULATE_ALL_MODULES. For each table of a module it reads the
 * ColumnAliases rows for that table and registers the columns the definition lacks. Module lists,
 * table details and new columns all go through the shared AQBManager instance, so the added
 * columns are visible to later queries built from it.
 */
package com.calvodex.zrmeinteg.sdputils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.ColumnDetails;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.TableDetails;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Brings a module's additional (user-defined) fields into its definition: each ColumnAliases row of
 * a module table that the module lacks becomes a column named by its alias.
 */
public class ZRUDFHandler
{
    private static final ZRUDFHandler UDF_HANDLER = new ZRUDFHandler();

    public static ZRUDFHandler getInstance()
    {
        return UDF_HANDLER;
    }

    public void populateModuleAdditionalFields(String moduleName) throws Exception
    {
        AQBManager aqb = AQBManager.getInstance();
        List modules = ZRMEHandlerConstant.ZRME_POPULATE_ALL_MODULES.equals(moduleName) ? aqb.getModuleList() : Collections.singletonList(moduleName);
        for (Object name : modules)
        {
            ModuleDetails module = aqb.getModuleDetails((String) name);
            // A module name that AQBManager does not know is skipped by looping over an empty
            // list.
            for (Map.Entry<String, TableDetails> table : module == null ? new ArrayList<Map.Entry<String, TableDetails>>() : module.tableDetails.entrySet())
            {
                SelectQuery query = new SelectQueryImpl(new Table("ColumnAliases"));
                query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
                // Rows are matched on the table's name field (TableDetails.name), while the new
                // columns are later added under the tableDetails map key.
                query.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), table.getValue().name, 2));
                DataObject aliases = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL().getDataObject(query);
                List<ColumnDetails> columns = new ArrayList<>();
                Iterator rows = aliases.getRows("ColumnAliases");
                while (rows.hasNext())
                {
                    Row row = (Row) rows.next();
                    String columnName = (String) row.get("COLUMNNAME");
                    // Names compare ignoring case: for a table with columns ID and TITLE, alias
                    // rows UDF_CHAR1 and title give one new column, UDF_CHAR1. The check looks
                    // only at the table's existing columns, so two alias rows with the same
                    // COLUMNNAME are both added.
                    if (table.getValue().columns.values().stream().noneMatch(c -> columnName.equalsIgnoreCase(c.name)))
                    {
                        ColumnDetails column = new ColumnDetails();
                        column.name = columnName;
                        column.alias = (String) row.get("ALIASNAME");
                        column.lookup = false;
                        columns.add(column);
                    }
                }
                if (!columns.isEmpty())
                {
                    // One addNewColumn call per table, and none when no column is missing.
                    aqb.addNewColumn((String) name, table.getKey(), columns);
                }
            }
        }
    }
}
