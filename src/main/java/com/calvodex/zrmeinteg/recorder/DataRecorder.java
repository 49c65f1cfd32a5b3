/*
 * Finds the rows of an integrated module whose column now holds a given value and records their
 * keys, so the next regular sync resends them. The module ID is mapped to a name through
 * TableModeler. A select of the base table's key is built with the query builder and run over a
 * direct JDBC connection. One PendingUploadRecords row per key is then saved through the platform
 * binding, and DataSyncer later selects PKCOLUMNVALUE from that table by MODULEID.
 */
package com.calvodex.zrmeinteg.recorder;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.db.api.RelationalAPI;
import com.calvodex.framework.sqlbuilder.AQBManager;
import com.calvodex.framework.sqlbuilder.Compare;
import com.calvodex.framework.sqlbuilder.ModuleDetails;
import com.calvodex.framework.sqlbuilder.QueryGenerator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;
import com.calvodex.zrmeinteg.modeler.TableModeler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Records the module rows that the next regular sync must send again.
 */
public class DataRecorder
{
    private static final DataRecorder DATA_RECORDER = new DataRecorder();

    public static DataRecorder getInstance()
    {
        return DATA_RECORDER;
    }

    /**
     * A value of a module column changed from oldValue to newValue (for example a renamed pick-list
     * value): every row of the module that now holds newValue is queued in PendingUploadRecords.
     */
    public void updateforAA(String moduleID, String columnAlias, String oldValue, String newValue, String userIds, String valueType) throws Exception
    {
        ZRMEFrameWorkHandler zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
        // Long.valueOf throws NumberFormatException for a non-numeric moduleID, and an ID with no
        // integrated module gives a null name.
        String moduleName = (String) TableModeler.getInstance().getZRIntegModulesKeyWithModuleID().get(Long.valueOf(moduleID));
        ModuleDetails module = moduleName == null ? null : AQBManager.getInstance().getModuleDetails(moduleName);
        if (module == null)
        {
            // An unknown module, or one the query builder lacks, returns without recording
            // anything.
            return;
        }
        // Only the base table's key column is selected, so each result row stands for one module
        // record.
        String pkAlias = module.tableDetails.get(module.baseTable).pkColumn;
        QueryGenerator generator = new QueryGenerator(moduleName);
        generator.addFields(new String[] {pkAlias});
        generator.addCriteria(new Compare(columnAlias, newValue, 0));
        SelectQuery query = generator.getSelectQuery();
        DataObject pending = zrHandler.constructDataObject();
        Connection conn = DBUtilities.getInstance().getConnection();
        // The statement and result set close first, then the finally block releases the connection
        // even when the query fails.
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(query)))
        {
            while (rs.next())
            {
                Row row = new Row("PendingUploadRecords");
                row.set("MODULEID", Long.valueOf(moduleID));
                // Column 1 is the only selected field, the base table key, read as a long.
                row.set("PKCOLUMNVALUE", rs.getLong(1));
                pending.addRow(row);
            }
        }
        finally
        {
            DBUtilities.closeQuietly(conn);
        }
        // When no rows match, nothing is written.
        if (!pending.isEmpty())
        {
            zrHandler.addDataObject(pending);
        }
    }
}
