/*
 * Scans every helpdesk for sequence generators whose stored batch end, or whose table's largest
 * generated primary key, falls outside the helpdesk's allowed range, and raises any batch end that
 * lags behind the table's largest key. incorrectSeqValuesChanger switches MDHThreadLocal to each
 * helpdesk in turn. fetchSeqGenStateDO, getMaxValue and resolveIncorrectSeqValues all read that
 * thread-local id, so they must run after the switch. Out-of-range findings collect in the static
 * incorrectSequenceRecordsMap, and the caller's helpdesk id is restored when the scan ends.
 */
package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.zoho.mickey.ds.Record;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IncorrectUVHValuesChecker
{
	private static final Logger OUT = Logger.getLogger(IncorrectUVHValuesChecker.class.getName());
	private static final String HELPDESKID = "HELPDESKID";
	private static final String SDSEQGENSTATE = "SDSeqGenState";
	/**
	 * Evaluated once when the class is initialised, so later changes to the default helpdesk
	 * setting are not seen here.
	 */
	private static final Long DEFAULTHELPDESKID = MDHSettings.getInstance().getDefaultHelpdeskId();
	
	private static final String TABLEMAXPK_NOT_IN_PROPERRANGE = "TABLEMAXPK_NOT_IN_PROPERRANGE";
	public static final String SEQID = "SeqID";
	/**
	 * Reset at the start of each scan; keys are either a sequence state table name or
	 * TABLEMAXPK_NOT_IN_PROPERRANGE, each mapped to the descriptions found under it.
	 */
	private static HashMap<String, ArrayList<String>> incorrectSequenceRecordsMap;

	private static void addToIncorrectSeqRecord(String key, String data)
	{
		ArrayList<String> errorMessage = incorrectSequenceRecordsMap.get(key);
		if (errorMessage == null || errorMessage.size() == 0)
		{
			// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList to let
			// later records be appended to it.
			incorrectSequenceRecordsMap.put(key, new ArrayList<String>(Arrays.asList(data)));
		}
		else
		{
			errorMessage.add(data);
		}
	}

	/**
	 * Method to resolve the incorrect seqValues
	 * @param seqName
	 * @param tablemaxValue
	 * @throws Exception
	 */
	private static void resolveIncorrectSeqValues(String seqName,Long tablemaxValue) throws Exception
	{
		Long helpdeskid = MDHThreadLocal.getHelpdesk();
		// The default helpdesk keeps sequences in SeqGenState matched by name alone, while other
		// helpdesks share SDSeqGenState and also need the HELPDESKID filter.
		String seqTableName = (helpdeskid.equals(DEFAULTHELPDESKID)) ? "SeqGenState" : SDSEQGENSTATE;
			UpdateQuery updateQuery = new UpdateQueryImpl(seqTableName);
			// The batch end is set one past the table maximum; for example, a maximum key of 1200
			// gives 1201.
			updateQuery.setUpdateColumn("CURRENTBATCHEND", tablemaxValue+1L);
			Criteria cri = new Criteria(Column.getColumn(seqTableName, "SEQNAME"), seqName,
					QueryConstants.EQUAL);
			if (!helpdeskid.equals(DEFAULTHELPDESKID))
			{
				cri = cri.and(new Criteria(Column.getColumn(seqTableName, HELPDESKID), helpdeskid, QueryConstants.EQUAL));
			}
			updateQuery.setCriteria(cri);
			DataAccess.update(updateQuery);
	}
	
	/**
	 * Returns MAX of the column over the current helpdesk's rows. Common tables, and direct tables
	 * with a nullable HELPDESKID, use range criteria. Other direct tables match HELPDESKID
	 * exactly, other helpdesk tables get criteria from updateHelpdeskCriteria, and all remaining
	 * tables are unfiltered.
	 */
	private static long getMaxValue(String tableName, String columnName,TableDefinition tableDef) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, columnName).maximum());
		
		Long helpdeskid = MDHThreadLocal.getHelpdesk();
		if (MDHSettings.getInstance().getCommonMDHTables().contains(tableName))
		{
			query.setCriteria(MDHSettings.getInstance().getRangeCriteria(tableName, columnName));
		}
		else if (MDHSettings.getInstance().isDirectMDHTable(tableName))
		{
			ColumnDefinition helpdeskColumnDef = tableDef.getColumnDefinitionByName(HELPDESKID);
			if (helpdeskColumnDef.isNullable())
			{
				query.setCriteria(MDHSettings.getInstance().getRangeCriteria(tableName, columnName));
			}
			else
			{
				query.setCriteria(new Criteria(Column.getColumn(tableName, HELPDESKID), helpdeskid,
						QueryConstants.EQUAL));
			}
		}
		else if (MDHSettings.getInstance().isMDHTable(tableName))
		{
			MDHSettings.getInstance().updateHelpdeskCriteria(query);
		}
		
		List<Object> maxvalue = new ArrayList<>();
		try
		{
			Records.query(query).type(Record.Type.IN_MEMORY)
					.forAll(group -> group.forEach(dataRecord -> maxvalue.add(dataRecord.getValues().get(0))));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A failed query is reported as 0, which the caller treats as nothing to check.
			return 0;
		}
		// A null maximum means no rows matched and also yields 0; Integer results are widened so
		// both key types compare as long.
		if (maxvalue.get(0) == null)
			return 0;
		return (maxvalue.get(0) instanceof Integer) ? ((Integer) maxvalue.get(0)).longValue()
				: (Long) maxvalue.get(0);
	}
	private static DataObject getTableDetailsDObj() throws DataAccessException
	{
		//populate the tabledetails dobj to avoid fetching it in the loop for every helpdesk
		SelectQuery query = new SelectQueryImpl(Table.getTable("TableDetails"));
		query.addSelectColumn(Column.getColumn("TableDetails", "TABLE_ID"));
		query.addSelectColumn(Column.getColumn("TableDetails", "TABLE_NAME"));
		return DataAccess.get(query);
	}
	/**
	 * Loaded once per helpdesk, so each sequence lookup in the scan is an in-memory getRow instead
	 * of a separate query.
	 */
	private static DataObject fetchSeqGenStateDO() throws Exception
	{
		SelectQuery query = null;
		if (DEFAULTHELPDESKID.equals(MDHThreadLocal.getHelpdesk()))
		{
			query = new SelectQueryImpl(Table.getTable("SeqGenState"));
			query.addSelectColumn(Column.getColumn("SeqGenState", "*"));	
		}
		else
		{
			query = new SelectQueryImpl(Table.getTable(SDSEQGENSTATE));
			query.addSelectColumn(Column.getColumn(SDSEQGENSTATE, SEQID));
			query.addSelectColumn(Column.getColumn(SDSEQGENSTATE, "SEQNAME"));
			query.addSelectColumn(Column.getColumn(SDSEQGENSTATE, "CURRENTBATCHEND"));	
			query.setCriteria(new Criteria(Column.getColumn(SDSEQGENSTATE, HELPDESKID), MDHThreadLocal.getHelpdesk(),
					QueryConstants.EQUAL));
		}
		return DataAccess.get(query);
	}
	
	/**
	 * Returns only columns that are both in the primary key and have a unique value generator; a
	 * table with none adds nothing to the scan.
	 */
	private static List<ColumnDefinition> getPKUVHCols(TableDefinition tableDef) {
		List<ColumnDefinition> uvhCols = new ArrayList<>();
		final List cols = tableDef.getColumnList();
        for (final Object c : cols) {
            final ColumnDefinition cd = (ColumnDefinition)c;
            if (cd.getUniqueValueGeneration() != null && tableDef.getPrimaryKey().getColumnList().contains(cd.getColumnName())) {
                uvhCols.add(cd);
            }
        }
        return uvhCols;
	}

	public static boolean incorrectSeqValuesChanger(boolean isCalledViaServerStartup)
	{
		// Setting the ignoreIncorrectSequenceValueChecker system property to true skips the whole
		// scan and reports no problems.
		if ("true".equals(System.getProperty("ignoreIncorrectSequenceValueChecker")))
		{
			OUT.log(Level.INFO, "The IncorrectSeqValuesChecker has been skipped.");
			return false;
		}

		long startTime = System.currentTimeMillis();
		OUT.log(Level.INFO, "IncorrectSeqValuesChecker has begun here. The starting time is :" + " " + startTime);
		Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
		incorrectSequenceRecordsMap = new HashMap<>();
		String seqName;
		String colName;
		Long currentBatchEnd;
		DataObject seqgenstateDO = null;
		try
		{
			MDHSettings.getInstance().loadReferredMDHTables();
			// The flag stays set for the whole scan and is removed in the finally block.
			MDHThreadLocal.setAdditionalInfo("isSeqValuesCorrectionInProgress", Boolean.TRUE);
			Row tableDetailsRow = null,seqGenRow;
			String tableName;
			Long helpdeskid = null;
			DataObject tableDetailsDObj = getTableDetailsDObj();
			TableDefinition tableDef;
			for (Object keyObj : MDHSettings.getInstance().getAllHelpdeskNames().keySet())
			{
				helpdeskid = (Long) keyObj;
				MDHThreadLocal.setHelpdeskId(helpdeskid);
				String seqGenTableName = (helpdeskid.equals(DEFAULTHELPDESKID)) ? "SeqGenState" : SDSEQGENSTATE;
				seqgenstateDO = fetchSeqGenStateDO();
				for (Iterator it = tableDetailsDObj.getRows("TableDetails"); it.hasNext();)
				{
					tableDetailsRow = (Row) it.next();
					tableName = tableDetailsRow.getString("TABLE_NAME");
					// SDSeqGenState itself is excluded from the scan.
					if (tableName.equalsIgnoreCase(SDSEQGENSTATE))
					{
						continue;
					}
					tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
					seqName = null;
					colName = null;
					seqGenRow = null;
					currentBatchEnd = null;
					for(ColumnDefinition cd : getPKUVHCols(tableDef))
					{
						seqName = cd.getUniqueValueGeneration().getGeneratorName();
						colName = cd.getColumnName();
						seqGenRow = seqgenstateDO.getRow(seqGenTableName,
								new Criteria(Column.getColumn(seqGenTableName, "SEQNAME"), seqName, QueryConstants.EQUAL));
						// Sequences with no state row for this helpdesk are not checked.
						if (seqGenRow == null)
						{
							continue;
						}
						currentBatchEnd = seqGenRow.getLong("CURRENTBATCHEND");

					// A positive batch end outside the allowed range for a non-common helpdesk
					// table is recorded under the state table name and is not compared with the
					// table data.
					if (currentBatchEnd > 0
							&& MDHSettings.getInstance().isMDHTable(tableName)
							&& !MDHSettings.getInstance().getCommonMDHTables().contains(tableName)
							&& !MDHSettings.getInstance().isInAllowedRange(currentBatchEnd))
					{
						addToIncorrectSeqRecord(seqGenTableName,
								" { " + "SEQNAME" + " : " + seqName + " , " + "CURRENTBATCHEND" + " : "
										+ currentBatchEnd + " , " + "HELPDESKID" + " : " + helpdeskid + " } ");
						continue;
					}

					// The table maximum is read and corrected only when the method is not called
					// during server startup.
					if(!isCalledViaServerStartup)
					{
						long tableMaxValue = getMaxValue(tableName, colName, tableDef);
						if (tableMaxValue <= 0)
						{
							continue;
						}
						if ((MDHSettings.getInstance().isMDHTable(tableName))
								&& !MDHSettings.getInstance().getCommonMDHTables().contains(tableName)
								&& !MDHSettings.getInstance().isInAllowedRange(tableMaxValue))
						{
							// Under an SCP license, PortalAccounts keys outside the range are not
							// recorded.
							if (MDHLicense.isSCPLicense() && "PortalAccounts".equalsIgnoreCase(tableName))
								continue;
							addToIncorrectSeqRecord(TABLEMAXPK_NOT_IN_PROPERRANGE,
									" { " + "TableName" + " : " + tableName + " , " + "ColumnName" + " : " + colName
											+ " , " + "TableMaxPkValue" + " : " + tableMaxValue + " , " + "HelpdeskID"
											+ " : " + helpdeskid + " } ");
							continue;
						}

						// For example, a batch end of 1000 with a table maximum of 1200 leaves
						// keys up to 1200 already in use, so the batch end is moved to 1201.
						if (tableMaxValue > currentBatchEnd)
						{
							resolveIncorrectSeqValues(seqName, tableMaxValue);
						}
					}
				}
				
			}
			}
			// Returns true when any out-of-range record was found, and also when the scan throws;
			// false means nothing needed reporting.
			if (incorrectSequenceRecordsMap.isEmpty())
			{
				return false;
			}
			else
			{
				OUT.log(Level.INFO, "\n\n\n Here's the incorrectSequence records :  \n\n"
						+ incorrectSequenceRecordsMap + "\n\n\n");
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return true;
		}
		finally
		{
			// The flag removal and the helpdesk restore run on every exit, including early returns
			// and exceptions.
			MDHThreadLocal.removeAdditionalInfo("isSeqValuesCorrectionInProgress");
			MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
			OUT.log(Level.INFO,
					"IncorrectSeqValuesChecker has ended here , (Total time taken by IncorrectSeqValuesChecker is "
							+ (System.currentTimeMillis() - startTime) + " milliseconds) ../");
		}
	}
}
