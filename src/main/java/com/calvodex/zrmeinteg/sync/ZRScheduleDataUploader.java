/*
 * Selects every Task_Input row that is joined by TASK_ID to the TaskEngine_Task named by
 * ZRSCHEDULETEMPLATENAME and has ADMIN_STATUS 3. For each such row, the framework handler loads
 * that task's help desk details, and then the shared DataSyncer runs. A failure on one row is
 * logged at INFO, and the loop goes on to the next row. A failure while getting the handler or
 * running the query ends the run after one log entry.
 */
package com.calvodex.zrmeinteg.sync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.zrmeinteg.common.ZRLogger;
import com.calvodex.zrmeinteg.common.ZRMEHandlerConstant;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.util.Iterator;
import java.util.logging.Level;

/**
 * The task of the ZRScheduleDataUploaderTemplate schedules ("ZRScheduleDataUploader_<portal>"):
 * runs the data sync of each portal whose upload schedule is enabled.
 */
public class ZRScheduleDataUploader implements Runnable
{
    public void run()
    {
        try
        {
            ZRMEFrameWorkHandler zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
            SelectQuery query = new SelectQueryImpl(new Table("Task_Input"));
            query.addSelectColumn(Column.getColumn("Task_Input", "*"));
            query.addJoin(new Join("Task_Input", "TaskEngine_Task", new String[] {"TASK_ID"}, new String[] {"TASK_ID"}, 2));
            query.setCriteria(new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), ZRMEHandlerConstant.ZRSCHEDULETEMPLATENAME, 0)
                    .and(new Criteria(Column.getColumn("Task_Input", "ADMIN_STATUS"), 3, 0)));
            DataObject inputs = zrHandler.getDataObject(query);
            // Each pass uses the same handler, so the details loaded for one row stay in place
            // until the next row's loadMDHDetails call replaces them.
            for (Iterator rows = inputs.getRows("Task_Input"); rows.hasNext();)
            {
                // Each row goes into a fresh DataObject of its own, so getHelpDeskIDForTask is
                // given exactly one task input.
                DataObject task = zrHandler.constructDataObject();
                task.addRow((Row) rows.next());
                try
                {
                    // Loading comes before syncData because syncData takes no argument; the order
                    // of these two calls must stay.
                    zrHandler.loadMDHDetails(zrHandler.getHelpDeskIDForTask(task));
                    DataSyncer.getInstance().syncData();
                }
                catch (Exception e)
                {
                    ZRLogger.log(Level.INFO, "Scheduled data sync failed", e);
                }
            }
        }
        catch (Exception e)
        {
            ZRLogger.log(Level.INFO, "Scheduled data sync could not start", e);
        }
    }
}
