/*
 * Supplies keys for new rows inside the current servicedesk instance's id ranges. A null result
 * leaves key generation to the database. The instance comes from an instance being created, else
 * the thread, else the default. Each sequence's last issued key is stored per instance in
 * SDSeqGenState. When no row exists yet, the key continues from the largest existing value inside
 * the instance's allowed ranges.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Generates the keys of new rows (by generator name, "Table.COLUMN") inside the id ranges of the
 * current servicedesk instance. The default instance keeps the database's own keys (its first
 * range starts at 1); for the others the last key of each sequence is its batch end in
 * SDSeqGenState, and when the instance's block is used up the key moves to its next block or to a
 * new one (ESMSequenceConfig).
 */
public class MDHSequenceGenerator implements Function<String, Object>
{
    private static final Logger LOGGER = Logger.getLogger(MDHSequenceGenerator.class.getName());

    /**
     * Synchronized so two calls on this generator cannot read the same batch end and hand out the
     * same key.
     */
    public synchronized Object apply(String seqName)
    {
        // The SDSeqGenState rows written below get their own keys from the database.
        if (seqName.startsWith("SDSeqGenState."))
        {
            return null;
        }
        try
        {
            MDHSettings settings = MDHSettings.getInstance();
            // While an instance is being created, its rows take keys from the new instance rather
            // than from the thread's instance.
            Long helpdeskId = settings.isHelpDeskCreationInProcess() ? settings.getNewHelpDeskId() : MDHThreadLocal.getHelpdesk();
            if (helpdeskId == null || helpdeskId <= 0)
            {
                helpdeskId = settings.getDefaultHelpdeskId();
            }
            if (settings.isDefaultHelpdesk(helpdeskId))
            {
                return null;
            }
            String seqTable = "SDSeqGenState";
            Criteria cri = new Criteria(Column.getColumn(seqTable, "SEQNAME"), seqName, 0).and(Column.getColumn(seqTable, "HELPDESKID"), helpdeskId, 0);
            Persistence persistence = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION;
            DataObject seqDO = persistence.get(seqTable, cri);
            // For example, a stored CURRENTBATCHEND of 1000041 gives next 1000042, which is
            // written back and returned.
            Long batchEnd = seqDO.containsTable(seqTable) ? seqDO.getFirstRow(seqTable).getLong("CURRENTBATCHEND") : getMaxValue(seqName, settings.getAllowedRange(helpdeskId));
            Long next = batchEnd + 1;
            // When MDHSettings reports the block used up, next is replaced by the start it
            // supplies, which may lie in another block.
            if (settings.isAllocatedRangeReached(helpdeskId, batchEnd, next))
            {
                next = settings.getNewStartSequence(helpdeskId, batchEnd, seqName);
            }
            // An existing state row is updated in place; otherwise a first row is inserted with
            // the key just issued.
            if (seqDO.containsTable(seqTable))
            {
                UpdateQuery update = new UpdateQueryImpl(seqTable);
                update.setUpdateColumn("CURRENTBATCHEND", next);
                update.setCriteria(cri);
                persistence.update(update);
            }
            else
            {
                Row row = new Row(seqTable);
                row.set("SEQNAME", seqName);
                row.set("CURRENTBATCHEND", next);
                row.set("HELPDESKID", helpdeskId);
                seqDO.addRow(row);
                persistence.add(seqDO);
            }
            // The stored batch end equals the returned key, so the next call continues from this
            // one.
            return next;
        }
        catch (Exception e)
        {
            // Any failure, including one from the settings lookups, results in a
            // database-generated key rather than an exception.
            LOGGER.log(Level.WARNING, "Unable to generate a key for " + seqName + "; the database generates it", e);
            return null;
        }
    }

    /** The largest key of the sequence's column inside the ranges, or one less than the first range. */
    private Long getMaxValue(String seqName, Map<Long, Long> ranges) throws Exception
    {
        // A name such as "WorkOrder.WORKORDERID" splits at its first dot into table and column; a
        // name without a dot makes substring throw.
        String tableName = seqName.substring(0, seqName.indexOf('.'));
        String columnName = seqName.substring(seqName.indexOf('.') + 1);
        Criteria rangeCriteria = null;
        Long first = null;
        for (Map.Entry<Long, Long> range : ranges.entrySet())
        {
            // Each range's key and value bound the column. The ranges are ORed together, so the
            // maximum is taken across all of them.
            Criteria cri = new Criteria(Column.getColumn(tableName, columnName), range.getKey(), 4).and(Column.getColumn(tableName, columnName), range.getValue(), 6);
            rangeCriteria = rangeCriteria == null ? cri : rangeCriteria.or(cri);
            // Tracks the smallest range start to use when the column has no value in any range.
            first = first == null || range.getKey() < first ? range.getKey() : first;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, columnName).maximum());
        query.setCriteria(rangeCriteria);
        List<Object> max = new ArrayList<>();
        Records.query(query).type(Record.Type.IN_MEMORY).forAll(group -> group.forEach(record -> max.add(record.getValues().get(0))));
        // For example, with the single range 3000001 to 4000000 and no rows in it, the method
        // returns 3000000, so apply issues 3000001. An aggregate over no rows gives null, which is
        // handled here.
        return max.isEmpty() || max.get(0) == null ? first - 1 : ((Number) max.get(0)).longValue();
    }
}
