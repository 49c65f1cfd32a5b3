package com.calvodex.mdh;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.swissqlapi.SwisSQLAPI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class  MDHSettings
{
	private Boolean isAssetBuild = null;
	
	private Boolean isMDHSetup = null;
	
	private List<String> mdhtables = null;
	
	/**
	 * Tables in this list are skipped by both helpdesk criteria builders. readEnabledMDHTables is
	 * skipped only by the query-level variant.
	 */
	private List<String> commonMDHTables = new ArrayList<>();
	private List<String> readEnabledMDHTables = new ArrayList<>();
	
	private Map<String, Object> referredUserTables = new LinkedHashMap();

	/**
	 * Walks the criteria tree, and a null node counts as satisfied. Only leaves comparing two
	 * columns are checked, and each of them must match a foreign key between the join's tables;
	 * leaves comparing with a literal pass. isAnyJoinRightCriteriaByColumn is a one-element out
	 * flag that is set once any column-to-column leaf is seen and never reset here, so callers
	 * must clear it first.
	 */
	public boolean isJoinCriteriaFormedByRelationshipColumn(Criteria criteria, Join join, boolean[] isAnyJoinRightCriteriaByColumn) throws Exception
    {
        if(criteria == null)
        {
            return true;
        }
        Criteria leftCriteria = criteria.getLeftCriteria();
        Criteria rightCriteria = criteria.getRightCriteria();
        if(leftCriteria == null && rightCriteria == null && (criteria.getValue() instanceof Column))
        {
            isAnyJoinRightCriteriaByColumn[0] = Boolean.TRUE;
            Column leftColumn = criteria.getColumn();
            Column rightColumn = (Column)criteria.getValue();
            // The column comes from the left side when its alias equals the join's base alias,
            // otherwise from the right side. The next line does the same for the referenced alias.
            String baseTableColumn = (join.getBaseTableAlias().equals(leftColumn.getTableAlias())) ? leftColumn.getColumnName() : rightColumn.getColumnName();
            String referencedTableColumn = (join.getReferencedTableAlias().equals(leftColumn.getTableAlias())) ? leftColumn.getColumnName() : rightColumn.getColumnName();
            if(!hasRelationshipBetweenTables(join.getBaseTableName(), join.getReferencedTableName(), baseTableColumn, referencedTableColumn))
            {
                return false;
            }
        }
        
        return isJoinCriteriaFormedByRelationshipColumn(leftCriteria, join, isAnyJoinRightCriteriaByColumn) &&
                     isJoinCriteriaFormedByRelationshipColumn(rightCriteria, join, isAnyJoinRightCriteriaByColumn);
    }
	
	/**
	 * Only the first base-table join column is checked. When it points at a table in
	 * referredUserTables, the join gets no user criteria.
	 */
	private Criteria getUserCriteria(SelectQuery query, Join join) throws Exception
	{
		if (!isReferringUserTable(MetaDataUtil.getTableDefinitionByName(join.getBaseTableName()), join.getBaseTableColumns()[0])) 
		{
            return getUserCriteria(query, join.getReferencedTableName(), join.getReferencedTableAlias());
        }
		return null;
	}
	
	/**
	 * Returns null when no helpdesk is set on the thread or an org-admin operation is running. The
	 * restricted column is the table's column linked to SDUser, or else the one linked to AaaUser.
	 */
	private Criteria getUserCriteria(SelectQuery query, String tableName, String tableAlias) throws Exception
	{
		if(MDHThreadLocal.getHelpdesk() == null || MDHThreadLocal.isOrgAdminOperationEnabled())
        {
			return null;
        }
        
		TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
		String criteriaColumnName = (String) tableObj.getPrimaryKey().getColumnList().get(0);
		
		Map<String, String> relationshipColumns = getRelationshipColumns("SDUser", tableName, false);
		if(relationshipColumns.size() > 0)
		{
			criteriaColumnName = relationshipColumns.get(tableName);
		}
		else
		{
			criteriaColumnName = (String) getRelationshipColumns("AaaUser", tableName, false).get(tableName);
		}
		
        SelectQueryImpl portalReqSubQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
        portalReqSubQuery.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
		if(!MDHThreadLocal.isOrgAdminOperationEnabled() || !isOrganizationAdmin())
		{
			updateHelpdeskCriteria(portalReqSubQuery);
		}
		DerivedColumn column = new DerivedColumn("USERID", portalReqSubQuery);
		
		// Nothing is added when the query already includes PortalUsers or PortalTechnicians. The
		// check is by table name, not alias.
		if(!isTableAlreadyJoined(query, "PortalUsers") && !isTableAlreadyJoined(query, "PortalTechnicians"))
		{
			// The three OR-ed alternatives accept users from the portal sub-query, the system
			// user, and rows where the aliased table's primary key is null, which is how an
			// outer-joined table with no matching row appears.
			Criteria userCriteria = new Criteria(Column.getColumn(tableAlias, criteriaColumnName), column, 8);
			userCriteria = userCriteria.or(new Criteria(Column.getColumn(tableAlias, criteriaColumnName), MDHUsers.getInstance().getSystemUser(), 0));
			userCriteria = userCriteria.or(new Criteria(Column.getColumn(tableAlias, (String) tableObj.getPrimaryKey().getColumnList().get(0)), null, 0));
			return userCriteria;
		}
		return null;
	}
	
	/**
	 * Limits the table's user column to active portal users. AaaUser names that column USER_ID,
	 * and all other tables use USERID.
	 */
	public Criteria getUserCriteria(String tableName) throws Exception
	{
        SelectQueryImpl portalReqSubQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
        portalReqSubQuery.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        portalReqSubQuery.setCriteria(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
		if(!MDHThreadLocal.isOrgAdminOperationEnabled() || !isOrganizationAdmin())
		{
			updateHelpdeskCriteria(portalReqSubQuery);
		}
		DerivedColumn column = new DerivedColumn("USERID", portalReqSubQuery);
		String columnName = "USERID";
		if("AaaUser".equals(tableName))
		{
			columnName = "USER_ID";
		}
		Criteria userCriteria = new Criteria(Column.getColumn(tableName, columnName), column, 8);
		return userCriteria;
	}
	
	protected boolean isReferringUserTable(TableDefinition tableObj, String columnName) throws Exception
	{
        List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
        if(tables !=  null)
        {
            for (ForeignKeyDefinition fkd : tables)
            {
                ArrayList childColumnNames = (ArrayList) fkd.childColumnNames();
                if(childColumnNames != null && childColumnNames.contains(columnName))
                {
                    if(referredUserTables.containsKey(fkd.parentTableName()))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }
	
	/**
	 * Foreign keys are checked in list order. A key to PortalTechnicians returns false for the
	 * portal technician user column, but an earlier key into an MDH table returns true first.
	 */
	protected boolean isReferringMDHTable(TableDefinition tableObj, String columnName) throws Exception
    {
        List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
        if(tables !=  null)
        {
            ArrayList childColumnNames = null;
            for (ForeignKeyDefinition fkd : tables)
            {
            	if("PortalTechnicians".equals(fkd.parentTableName()) && 
            			isReferringPortalTechUserIDColumn(tableObj.getTableName(), columnName))
            	{
            		return false;
            	}
                childColumnNames = (ArrayList) fkd.childColumnNames();
                if(childColumnNames != null && childColumnNames.contains(columnName))
                {
                    if(getReferredMDHTables().contains(fkd.parentTableName()))
                    {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Follows the column's foreign key, through the parent's first column, up the chain until a
     * table with HELPDESKID is reached, then reports whether that column is nullable. A column
     * with no foreign key gives false.
     */
    private boolean isReferringNullableMDH(TableDefinition tableObj, String columnName) throws Exception
    {
        List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
        if(tables !=  null)
        {
            for (ForeignKeyDefinition fkd : tables)
            {
                ArrayList<String> childColumnNames = (ArrayList) fkd.childColumnNames();
                if(childColumnNames != null && childColumnNames.contains(columnName))
                {
                    TableDefinition parentTableObj = MetaDataUtil.getTableDefinitionByName(fkd.parentTableName());
                    if(parentTableObj.getColumnDefinitionByName("HELPDESKID") != null)
                    {
                        return parentTableObj.getColumnDefinitionByName("HELPDESKID").isNullable();
                    }
                    return isReferringNullableMDH(parentTableObj, (String) fkd.parentColumnNames().get(0));
                }
            }
        }
        
        return false;
    }
	
	/**
	 * Only the first foreign key containing the column is considered. A non-generated primary key
	 * column never counts. A column with no foreign key counts when the table itself is an MDH
	 * table. A table with no foreign key list gives false.
	 */
	protected boolean isColumnReferringMDHTable(TableDefinition tableObj, String columnName) throws Exception
	{
		List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
		if(isReferringPortalTechUserIDColumn(tableObj.getTableName(), columnName))
    	{
    		return false;
    	}
		if(tables !=  null)
		{
			boolean isColumnReferringCommonTable = false;
			for (ForeignKeyDefinition fkd : tables)
			{
				ArrayList childColumnNames = (ArrayList) fkd.childColumnNames();
				if(childColumnNames != null && childColumnNames.contains(columnName))
				{
					if(getReferredMDHTables().contains(fkd.parentTableName()))
					{
						return true;
					}
					isColumnReferringCommonTable = true;
					break;
				}
			}
			List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
			if(pkColumns.contains(columnName) && tableObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration() == null)
			{
				return false;
			}
			if(!isColumnReferringCommonTable && getReferredMDHTables().contains(tableObj.getTableName()))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
     * Add helpdesk based criteria for sub table
     * @param mdhTable 
     * */

    public Criteria updateHelpdeskCriteria(String mdhTable) throws Exception
    {

        // Defaults allowCommonData to true, so rows with a null HELPDESKID stay visible where the
        // column allows them.
        return  this.updateHelpdeskCriteria( mdhTable, true);
    }

    /**
     * Add helpdesk based criteria for sub table
     * @param mdhTable 
     * @param allowCommonData 
     * */


    public Criteria updateHelpdeskCriteria( String mdhTable, boolean allowCommonData) throws Exception
    {
        Criteria additionalCriteria = null;
        Criteria rangeCriteria = null;
        
        if( isAssetBuild){
            return null;
        }
        
        // Only tables listed as MDH and not common are restricted, and only once MDH is set up or
        // while a helpdesk is being created or deleted.
        if((isMDHSetup() || (!isMDHSetup() && (isHelpDeskCreationInProcess() || isHelpDeskDeletionInProcess()))) && getReferredMDHTables().contains(mdhTable) && !commonMDHTables.contains(mdhTable)){
            

        TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName( mdhTable);
        int pkColumnFK2NullableMDHCount = 0;
       
        if(tableObj !=  null)
        {
            List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
            for (String columnName : pkColumns) {
                
                // Uses the same qualification as the private variant. When the table is not itself
                // an MDH table, each qualifying key column adds an AND-ed range criterion.
                // Otherwise HELPDESKID decides and the loop stops at the first qualifying column.
                if(tableObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration() != null || isReferringMDHTable(tableObj, columnName) || mdhtables.contains(tableObj.getTableName()))
				{
					if(!mdhtables.contains(mdhTable))
	                {
	                    // Org-admin operations may not touch tables whose rows belong to a
	                    // helpdesk, so this throws rather than returning a weaker restriction.
	                    if(MDHThreadLocal.isOrgAdminOperationEnabled())
	                    {
	                        throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page : "+tableObj.getTableName());
                        }
	                    rangeCriteria = getRangeCriteria( mdhTable, columnName);
	                    if(rangeCriteria != null)
	                    {
	                        if(additionalCriteria == null)
	                        {
	                            additionalCriteria = rangeCriteria;
	                        }
	                        else
	                        {
	                            additionalCriteria = additionalCriteria.and(rangeCriteria);
	                        }
	                    }
	                    continue;
	                }
	                
                    Long helpdeskid = MDHThreadLocal.getHelpdesk();
                    if(!MDHThreadLocal.isOnlyCommonDataToBeFetched() &&  !MDHThreadLocal.isOrgAdminOperationEnabled())
                    {
                        additionalCriteria = new Criteria(Column.getColumn(mdhTable, "HELPDESKID"), helpdeskid, 0);
                        // Rows shared by all helpdesks (null HELPDESKID) are returned too, but
                        // only with allowCommonData and a nullable column.
                        if(tableObj.getColumnDefinitionByName("HELPDESKID").isNullable() && allowCommonData)
                        {
                            additionalCriteria = additionalCriteria.or(new Criteria(Column.getColumn(mdhTable, "HELPDESKID"), null, 0));
                        }
                    }
                    else
                    {
                        // When only common data is wanted, or during an org-admin operation, only
                        // rows with no helpdesk match.
                        additionalCriteria = new Criteria(Column.getColumn(mdhTable, "HELPDESKID"), null, 0);
                    }
                    break;
                }
            }
            // Fallback when no key column produced a restriction. Org-admin operations are refused
            // first. Otherwise AND the range criteria of every foreign key into an MDH table whose
            // first column is not a primary key column.
            if(additionalCriteria == null)
            {
                if(MDHThreadLocal.isOrgAdminOperationEnabled())
                {
                    throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page : "+tableObj.getTableName());
                }
                List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
                if(tables !=  null)
                {
                    for (ForeignKeyDefinition fkd : tables)
                    {
                        if(getReferredMDHTables().contains(fkd.parentTableName()))
                        {
                            if(pkColumns.contains((String) fkd.childColumnNames().get(0)))
                            {
                                continue;
                            }
                            rangeCriteria = getRangeCriteria( mdhTable, (String) fkd.childColumnNames().get(0));
                            if(rangeCriteria !=  null)
                            {
                                if(additionalCriteria == null)
                                {
                                    additionalCriteria = rangeCriteria;
                                }
                                else
                                {
                                    additionalCriteria = additionalCriteria.and(rangeCriteria);
                                }
                            }
                        }
                    }   
                }
            }
        }
    }
        
        return additionalCriteria;
    }
	
	/**
	 * Builds the helpdesk restriction for one table of a query under tableAlias. Read-enabled and
	 * common tables get none. Unlike the public variant, a nullable HELPDESKID always admits null
	 * rows, and during helpdesk creation the new helpdesk's id is used instead of the thread's.
	 */
	private Criteria updateHelpdeskCriteria(TableDefinition tableObj, String tableAlias, boolean isBaseTable) throws Exception {
		if(isAssetBuild)
		{
			return null;
		}
		if (tableObj !=  null && !readEnabledMDHTables.contains(tableObj.getTableName()) && !commonMDHTables.contains(tableObj.getTableName()))
		{
			List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
			Criteria mdhCriteria = null;
			Criteria rangeCriteria = null;
			
			int pkColumnFK2NullableMDHCount = 0;
			
			for (String columnName : pkColumns)
			{
				// A key column qualifies if its value is generated, it references an MDH table, or
				// the table itself is an MDH table. Tables that are not MDH tables get an AND of
				// range criteria over each qualifying column. MDH tables filter on HELPDESKID and
				// stop at the first qualifying column.
				if(tableObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration() != null || isReferringMDHTable(tableObj, columnName) || mdhtables.contains(tableObj.getTableName()))
				{
					if(!mdhtables.contains(tableObj.getTableName()))
					{
						if(MDHThreadLocal.isOrgAdminOperationEnabled())
						{
							throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page : "+tableObj.getTableName());
						}
						// Only composite keys may skip a column whose key chain ends at a nullable
						// HELPDESKID. Every skipped column is counted, and when all key columns
						// are skipped nothing is left to restrict by, so the query is refused.
						if(pkColumns.size() > 1 && isReferringNullableMDH(tableObj, columnName))
						{
							pkColumnFK2NullableMDHCount++;
							if(pkColumnFK2NullableMDHCount == pkColumns.size())
							{
								throw new Exception("Can't execute this query because both PK Column Referring Nullable MDH Table");
							}
							continue;
						}
						rangeCriteria = getRangeCriteria( tableAlias, columnName);
						if(rangeCriteria != null)
						{
							if(mdhCriteria == null)
							{
								mdhCriteria = rangeCriteria;
							}
							else
							{
								mdhCriteria = mdhCriteria.and(rangeCriteria);
							}
						}
						continue;
					}
					if(!MDHThreadLocal.isOnlyCommonDataToBeFetched() && !MDHThreadLocal.isOrgAdminOperationEnabled())
					{
						Long helpdeskid = MDHThreadLocal.getHelpdesk();
						if(isHelpDeskCreationInProcess())
						{
							helpdeskid = getNewHelpDeskId();
						}
						mdhCriteria = new Criteria(Column.getColumn(tableAlias, "HELPDESKID"), helpdeskid, 0);
						if(tableObj.getColumnDefinitionByName("HELPDESKID").isNullable())
						{
							mdhCriteria = mdhCriteria.or(new Criteria(Column.getColumn(tableAlias, "HELPDESKID"), null, 0));
						}
					}
					else
					{
						mdhCriteria = new Criteria(Column.getColumn(tableAlias, "HELPDESKID"), null, 0);
					}
					break;
				}
			}
			// No key column gave a restriction, so fall back to foreign keys into MDH tables,
			// skipping those whose first column is a primary key column.
			if(mdhCriteria == null)
			{
				if(MDHThreadLocal.isOrgAdminOperationEnabled())
				{
					throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page : "+tableObj.getTableName());
				}
				List<ForeignKeyDefinition> tables = tableObj.getForeignKeyList();
				if(tables !=  null)
				{
					for (ForeignKeyDefinition fkd : tables)
					{
						if(getReferredMDHTables().contains(fkd.parentTableName()))
						{
							if(pkColumns.contains((String) fkd.childColumnNames().get(0)))
							{
								continue;
							}
							rangeCriteria = getRangeCriteria( tableAlias, (String) fkd.childColumnNames().get(0));
							if (rangeCriteria != null)
							{
								if(mdhCriteria == null)
								{
									mdhCriteria = rangeCriteria;
								}
								else
								{
									mdhCriteria = mdhCriteria.and(rangeCriteria);
								}
							}
						}
					}
				}
			}
			return mdhCriteria;
		}
		return null;
    }
	
	/**
	 * Maps parentTable to the column on its side and childTable to the column on the other side,
	 * using only the first column of each foreign key. With several keys the last one wins, unless
	 * allFKColumns is set; then childTable maps to a list holding every key's child-side column.
	 * Returns an empty map when no keys join the tables, and holds a single entry if both names
	 * are the same.
	 */
	protected Map getRelationshipColumns(String parentTable, String childTable, boolean allFKColumns) throws Exception
    {
        List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(parentTable, childTable);
        Map relationshipColumns = new LinkedHashMap(2);
        if(fkdList !=  null)
        {
        	ArrayList childTableColumns = new ArrayList<>();
            for (ForeignKeyDefinition fkd : fkdList) {
            	String definedColumn = null;
            	try
            	{
            		// A failure here is treated like a missing column, so the foreign key is then
            		// read with its reference columns on the parent side.
            		definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, (String) fkd.getFkColumns().get(0));
            	}
            	catch (Exception e) {}
            	// A non-null name means the key's own columns belong to parentTable.
            	if(definedColumn != null)
            	{
	                relationshipColumns.put(parentTable, getStringArray(fkd.getFkColumns().toArray())[0]);
	                if(allFKColumns)
	                {
	                	childTableColumns.add(getStringArray(fkd.getFkRefColumns().toArray())[0]);
                	}
	                else
	                {
		                relationshipColumns.put(childTable, getStringArray(fkd.getFkRefColumns().toArray())[0]);
	                }
            	}
            	else
            	{
            		relationshipColumns.put(parentTable, getStringArray(fkd.getFkRefColumns().toArray())[0]);
            		if(allFKColumns)
	                {
            			childTableColumns.add(getStringArray(fkd.getFkColumns().toArray())[0]);
            		}
            		else
            		{
	                 	relationshipColumns.put(childTable, getStringArray(fkd.getFkColumns().toArray())[0]);
            		}
            	}
            }
            if(allFKColumns)
            {
            	relationshipColumns.put(childTable, childTableColumns);
            }
        }
        return relationshipColumns;
    }
	
	/**
	 * Uses the same orientation rule as getRelationshipColumns. Column names are matched
	 * case-insensitively against each key's comma-joined column lists, and the first key that
	 * matches returns true.
	 */
	private boolean hasRelationshipBetweenTables(String parentTable, String childTable, String parentColumnName, String childColumnName) throws Exception
    {
        List<ForeignKeyDefinition> fkdList = MetaDataUtil.getForeignKeys(parentTable, childTable);
        if(fkdList !=  null)
        {
            for (ForeignKeyDefinition fkd : fkdList) {
                String definedColumn = null;
                String fkColumns = String.join(", ", fkd.getFkColumns());
                String fkRefColumns = String.join(", ", fkd.getFkRefColumns());
                try
                {
                    definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, (String) fkd.getFkColumns().get(0));
                }
                catch (Exception e) {}
                if(definedColumn != null)
                {
                    if(StringUtils.containsIgnoreCase(fkColumns, parentColumnName) && StringUtils.containsIgnoreCase(fkRefColumns, childColumnName))
                    {
                        return Boolean.TRUE;
                    }
                }
                else
                {
                    if( StringUtils.containsIgnoreCase(fkRefColumns, parentColumnName) && StringUtils.containsIgnoreCase(fkColumns, childColumnName))
                    {
                        return Boolean.TRUE;
                    }
                }
            }
        }
        return Boolean.FALSE;
    }
	
	private String[] getStringArray(Object[] columnNames){
		String[] tmp = new String[columnNames.length];
		int i = 0;
		for(Object tmpColumnName : columnNames){
			tmp[i++] = tmpColumnName.toString();
		}
		return tmp;
	}
	
	/**
	 * Returns the base table name and alias of the first join whose referenced alias matches, or
	 * two empty strings when none does.
	 */
	@Deprecated
	private String[] getBaseJoinTable(SelectQuery query, String tableAlias)
	{
		List<Join> joins = query.getJoins();
		int size = joins.size();
		if(size > 0)
		{
			Join join = null;
			for (int i = 0; i <= size-1; i++) {
				join = joins.get(i);
				if(tableAlias.equals(join.getReferencedTableAlias()))
				{
					return new String[] {join.getBaseTableName(), join.getBaseTableAlias()};
				}
			}
		}
		return new String[] {"",""};
	}
	
	private boolean isTableAlreadyJoined(SelectQuery query, String tableName)
	{
		List<Table> tableList = query.getTableList();
		for (Table table : tableList) {
			if(tableName.equals(table.getTableName()))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Scans in list order, so DynamicTables makes the result false only if it appears before any
	 * MDH table.
	 */
	public boolean isMDHTableInvolvedInMickeyCache(List tablesList) throws Exception {
        if(tablesList != null)
        {
            String tableName = null;
            for (Object table : tablesList)
            {
                tableName = table.toString();
                if("DynamicTables".equals(tableName))
                {
                    return false;
                }
                if(getReferredMDHTables().contains(tableName.toString()))
                {
                    return true;
                }
            }
        }
        return false;
    }
	
	public String updateHelpdeskCriteriaForReport(String query) throws Exception
    {
        return updateHelpdeskCriteriaForReport(query, false);
    }
	
	/**
	 * Portal access is authorized first, even when the query is returned unchanged. The SQL is
	 * parsed and rewritten only under MDH setup, or during helpdesk creation outside an asset
	 * build.
	 */
	public String updateHelpdeskCriteriaForReport(String query, boolean isInternalQuery) throws Exception
    {
        authorizePortalAccess();
        if(isMDHSetup || (isHelpDeskCreationInProcess() && !isAssetBuild))
        {
            SwisSQLAPI swisSQLAPI = new SwisSQLAPI();
            swisSQLAPI.setSQLString(query);
            return updateHelpdeskCriteriaForReport(swisSQLAPI.parse(), isInternalQuery).toString();
        }
        return query;
    }
}
