package com.calvodex.mdh;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.select.CaseStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhenStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import com.adventnet.taskengine.util.PersistenceUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDHSettings
{

    
    
    private static Logger out = Logger.getLogger(MDHSettings.class.getName());

    private List<String> referredPKUserTables = new ArrayList<>();
            
    /**
     * AaaAccount is joined through AaaLogin, and AaaContactInfo through AaaUserContactInfo, both
     * on PortalUsers.USERID = USER_ID.
     */
    private FromTable getJoinTableForReportCriteria(String tableName) {
	boolean isAaaAccountTable = "AaaAccount".equalsIgnoreCase(tableName);
	boolean isAaaConactInfoTable = "AaaContactInfo".equalsIgnoreCase(tableName);
	WhereItem joinWhereItem = null;
	if (isAaaAccountTable) {
	    joinWhereItem = this.constructWhereItem("PortalUsers", "USERID", "AaaLogin", "USER_ID", "=");
	}
	else if (isAaaConactInfoTable) {
	    joinWhereItem = this.constructWhereItem("PortalUsers", "USERID", "AaaUserContactInfo", "USER_ID", "=");
	}
	Vector joinWhereItems = new Vector(1);
	joinWhereItems.add(joinWhereItem);

	String joinTableName = null;
	if (isAaaAccountTable) {
	    joinTableName = "AaaLogin";
	}
	else if (isAaaConactInfoTable) {
	    joinTableName = "AaaUserContactInfo";
	}
	FromTable joinTable = this.constructInnerJoinFromTable(joinTableName, joinWhereItems);
	return joinTable;
    }

    /**
     * Builds INNER JOIN fromTable ON the given where items.
     */
    private FromTable constructInnerJoinFromTable(String fromTable, Vector joinWhereItems) {

	FromTable fromTable_i = new FromTable();
	fromTable_i.setTableName(fromTable);

	fromTable_i.setJoinClause("INNER JOIN");

	WhereExpression joinWhereExpression = new WhereExpression();
	joinWhereExpression.setWhereItem(joinWhereItems);

	Vector vector = new Vector(1);
	vector.add(joinWhereExpression);
	fromTable_i.setJoinExpression(vector);

	fromTable_i.setOnOrUsingJoin("ON");

	return fromTable_i;
    }

    /**
     * A null table name puts the bare column string into the expression, so either side can be an
     * unqualified name or a literal.
     */
    private WhereItem constructWhereItem(String leftTableName, String leftColumnName, String rightTableName, String rightColumnName, String operator)
    {

	WhereItem whereItem = new WhereItem();
	WhereColumn leftWhereColumn = new WhereColumn();
	WhereColumn rightWhereColumn = new WhereColumn();

	Vector leftWhereColumnExpression = new Vector(1);
	if (leftTableName == null)
	{

	    leftWhereColumnExpression.add(leftColumnName);

	}
	else
	{
	    TableColumn leftTableColumn = new TableColumn();
	    leftTableColumn.setTableName(leftTableName);
	    leftTableColumn.setColumnName(leftColumnName);
	    leftWhereColumnExpression.add(leftTableColumn);
	}

	leftWhereColumn.setColumnExpression(leftWhereColumnExpression);

	whereItem.setOperator(operator);

	Vector rightWhereColumnExpression = new Vector(1);
	if (rightTableName == null)
	{
	    rightWhereColumnExpression.add(rightColumnName);
	}
	else
	{
	    TableColumn rightTableColumn = new TableColumn();
	    rightTableColumn.setTableName(rightTableName);
	    rightTableColumn.setColumnName(rightColumnName);
	    rightWhereColumnExpression.add(rightTableColumn);
	}

	rightWhereColumn.setColumnExpression(rightWhereColumnExpression);

	whereItem.setLeftWhereExp(leftWhereColumn);
	whereItem.setRightWhereExp(rightWhereColumn);

	return whereItem;
    }

    /**
     * Returns a case-insensitive alias-to-table map. Each alias is added before its own join is
     * processed, so an ON condition resolves only aliases of the current table or of tables listed
     * earlier.
     */
    private TreeMap<String, String> updateJoinRelationshipForNativeSQL(Vector fromTableList, LinkedHashMap<String, String> joinMap, LinkedHashMap<String, Boolean> tableRelationshipMap) 
                                                                                                                                                                                throws Exception
    {
		TreeMap<String,String> aliasMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		for(Object fromTableObject : fromTableList){
			if(fromTableObject instanceof FromTable){
				FromTable fromTable = (FromTable) fromTableObject;
				Object tableObject = fromTable.getTableName();
				if(tableObject instanceof String){
					String tableName = ((String) tableObject).trim();

                                        // Canonical casing is fixed first, and the dynamic name is
                                        // then derived from it.
                                        tableName = getDynamicTableName(getDefinedTableName(tableName));
					fromTable.setTableName(tableName);
					String aliasName = fromTable.getAliasName();
					if(aliasName != null){
						aliasMap.put(aliasName, fromTable.getTableName().toString());			
					}
					updateJoinRelationshipForNativeSQL(fromTable, joinMap, tableRelationshipMap,aliasMap);					
				}
			}
		}
		return aliasMap;
    }

    /**
     * Only qualifiers that are not known aliases are replaced by dynamic table names. Alias
     * qualifiers must stay as written for the query to resolve.
     */
    private void updateSelectColumnsHelpdeskCriteria(Vector selectColumnList, TreeMap<String,String> aliasMap) 
                                                                                                               throws Exception
    {

		for( int selectIter=0; selectIter < selectColumnList.size(); selectIter++ ){
		    SelectColumn selectColumn = (SelectColumn)selectColumnList.get(selectIter);
		    Vector columnExpression = selectColumn.getColumnExpression();
		    
		    for(  int columnIter=0; columnIter < columnExpression.size(); columnIter++ ){
			Object columnObject = columnExpression.get(columnIter);
			
			if(columnObject instanceof TableColumn){
			    TableColumn columnTable = (TableColumn) columnObject;
			
			    if( columnTable.getTableName() != null && aliasMap.get(columnTable.getTableName()) == null ){
                                columnTable.setTableName( getDynamicTableName ( columnTable.getTableName() ) );
			    }
			}
		    }
		}
	}

    /**
     * Strips double quotes in place from table names, aliases and the table and column names in
     * join ON conditions, so later lookups compare bare identifiers. Any exception is only logged,
     * and the vector is returned with the tables handled so far already changed.
     */
    public Vector<FromTable> removeQuotes(Vector<FromTable> vector){	
		try{
			for(int i =0 ;i< vector.size(); i++){
			FromTable fromTable = vector.get(i);
			Object table = fromTable.getTableName();
			if(!(table instanceof SelectQueryStatement)){
				String tableName = table.toString();
				String upperCase = tableName.toUpperCase();
				// A string name containing SELECT or FROM in any case is taken as a derived table
				// and keeps its quotes, as do SelectQueryStatement tables.
				if(!(upperCase.contains("SELECT") || upperCase.contains("FROM"))){
					fromTable.setTableName(tableName.replace("\"", ""));					
				}
			}
			String aliasName = fromTable.getAliasName();
			if(aliasName!= null){
				fromTable.setAliasName(aliasName.replace("\"", ""));
			}
			
			Vector joinExp = fromTable.getJoinExpression();
			if(joinExp != null){
				for(int joinExpIter =0; joinExpIter < joinExp.size(); joinExpIter++){
					Object exp = joinExp.get(joinExpIter); 
					if(exp instanceof WhereExpression){
						WhereExpression whereExpression = (WhereExpression)exp;
						Vector whereItems = whereExpression.getWhereItems();
						for(int whereIter =0; whereIter<whereItems.size();whereIter++){
							Object where = whereItems.get(whereIter);
							if(where instanceof WhereItem){
								WhereItem whereItem = (WhereItem) where;
								WhereColumn[] whereColumns = new WhereColumn[2];
								whereColumns[0] = whereItem.getLeftWhereExp();
								whereColumns[1] = whereItem.getRightWhereExp();
								for(int whereColIter =0; whereColIter < whereColumns.length;whereColIter++){
									WhereColumn whereColumn = whereColumns[whereColIter];
									if(whereColumn != null){
										Vector colExp = whereColumn.getColumnExpression();
										for(int leftIter =0; leftIter < colExp.size();leftIter++){
											Object column = colExp.get(leftIter);
											if(column instanceof TableColumn){
												TableColumn tableColumn = (TableColumn) column;
												String columnTable = tableColumn.getTableName();
												String columnAlias = tableColumn.getColumnName();
												if(columnTable != null){
													tableColumn.setTableName(columnTable.replace("\"", ""));
												}
												if(columnAlias != null){
													tableColumn.setColumnName(columnAlias.replace("\"", ""));
												}
											}
										}										
									}
								}
							}
						}						
					}
				}
			}
			vector.set(i, fromTable);			
			}
		}
		catch(Exception e){
			e.printStackTrace();
			out.log(Level.INFO,"exception occured while removing quotes in the FromTable");
		}
		return vector;
	}

    protected void checkForOtherPortalFields(SelectQueryStatement selectQuery) throws Exception{
        this.checkForOtherPortalFields(selectQuery, "UserAdditionalFields");
    }
	protected void checkForOtherPortalFields(SelectQueryStatement selectQuery,String udfTableName) throws Exception{
		FromClause fromClause = selectQuery.getFromClause();
		if(fromClause != null){
			// Quotes go first so the table and alias names put into aliasMap match unquoted
			// references.
			Vector tableList = removeQuotes(fromClause.getFromItemList());
			HashMap<String,String> aliasMap = new HashMap<String,String>(2);
			boolean containsUserAdditionalFields = false;
			for(Object object : tableList){
				if(object instanceof FromTable){
					FromTable fromTable = (FromTable)object;
					String tableName = fromTable.getTableName().toString().trim();
					String aliasName = fromTable.getAliasName();
					if(tableName.equalsIgnoreCase(udfTableName)){
						containsUserAdditionalFields = true;
						// The UDF table must be aliased; without one the query is rejected before
						// any field lookup.
						if(aliasName == null){
                                                    throw new Exception("Please use alias for "+udfTableName+" table");
						}
					}
					// Keys are aliases, or the table name itself when there is no alias, so that
					// qualifiers naming the table directly still resolve.
					if(aliasName != null){
						aliasMap.put(aliasName.trim(), tableName);
					}
					else{
						aliasMap.put(tableName.trim(), tableName);
					}
				}
			}
			// With no UDF table in FROM, nothing is validated and no field query runs.
			if(!containsUserAdditionalFields){
				return;
			}
			// The field names of the UDF table are cached per helpdesk
			CacheRepository cacheRepository = CacheManager.getCacheRepository();
			// The cache key joins the UDF table name with the current helpdesk, so each helpdesk
			// keeps its own field list. Entries are added only when a repository exists.
			ArrayList<String> fields = cacheRepository != null ? (ArrayList<String>)cacheRepository.getFromCache("CurrentPortalUDF_"+udfTableName+MDHThreadLocal.getHelpdesk()) : null;
			if(fields == null){	
				SelectQueryImpl fieldQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
				fieldQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
				fieldQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
				fieldQuery.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfTableName, 2));
				DataObject fieldDO = PersistenceUtil.getPurePersistenceLite().get(fieldQuery);
				fields = new ArrayList<String>();
				Iterator<Row> rowIter = fieldDO.getRows("ColumnAliases");
				while(rowIter.hasNext()){
					Row row = rowIter.next();
					// Names are stored lower-cased because isThisPortalField compares a
					// lower-cased field.
					fields.add(row.get("COLUMNNAME").toString().toLowerCase());
				}
				if(cacheRepository != null)
					cacheRepository.addToCache("CurrentPortalUDF_"+udfTableName+MDHThreadLocal.getHelpdesk(), fields, Collections.singletonList("ColumnAliases"));
			}
			Vector columnList = selectQuery.getSelectStatement().getSelectItemList();
			for(Object column: columnList){
				this.columnCheck(column, aliasMap, fields, udfTableName);
			}
		}		
	}
	
	// Walks the select item recursively and validates every column of the UDF table against the known fields
	private void columnCheck(Object column,HashMap<String,String> aliasMap,List fields, String udfTableName) throws Exception{
		// When reached through checkForOtherPortalFields this is always true, since that method
		// returns early when the UDF table is absent.
		boolean isUAFTablePresent = false;
		for(String table_name : aliasMap.values()){
			if(udfTableName.equalsIgnoreCase(table_name)){
			    isUAFTablePresent = true;
			    break;   
			}
		}  
		if(column instanceof TableColumn){
			TableColumn tableColumn = (TableColumn)column;
			String tempAliasName = tableColumn.getTableName();
			String tableName = aliasMap.get(tempAliasName);
			// Falls back to the qualifier with quotes and brackets removed, e.g. "\"u\"" or "[u]"
			// both look up u.
			if(tableName == null && tempAliasName != null){
				tableName = aliasMap.get(removeSquareBrackets(removeColumnQuotes(tempAliasName))); 
			}						
			String columnName = tableColumn.getColumnName();
			// Unqualified columns, or qualifiers that match no alias, are rejected whenever the
			// UDF table is present.
			if(tableName == null && isUAFTablePresent){
               	        	throw new Exception("Please use alias for all table column while querying "+udfTableName+" table");
			}
			if(udfTableName.equalsIgnoreCase(tableName)){
				isThisPortalField(columnName,fields,udfTableName);
			}
		}
		else if(column instanceof SelectColumn){
			SelectColumn selectColumn = (SelectColumn)column;
			Vector columnExpression = selectColumn.getColumnExpression();
			for(Object colExp: columnExpression){
				if(colExp instanceof TableColumn){
					TableColumn tableColumn = (TableColumn)colExp;
					this.columnCheck(tableColumn, aliasMap, fields, udfTableName);
				}
				else{
					// A bare * or .* item goes to isThisPortalField, which always rejects it.
					if(colExp.equals("*") || colExp.equals(".*")){
						isThisPortalField(colExp.toString(), fields, udfTableName);
					}
					else{
						this.columnCheck(colExp, aliasMap, fields, udfTableName);
					}
					
				}
			}
		}
		else if(column instanceof FunctionCalls){
			FunctionCalls functionCalls = (FunctionCalls)column;
			this.columnCheck(functionCalls.getFunctionArguments(), aliasMap, fields, udfTableName);
		}
		else if(column instanceof WhenStatement){
			WhenStatement whenStatement = (WhenStatement)column;
			this.columnCheck(whenStatement.getThenStatement(), aliasMap, fields, udfTableName);
			this.columnCheck(whenStatement.getWhenCondition(), aliasMap, fields, udfTableName);
		}
		else if(column instanceof CaseStatement){
			CaseStatement caseStatement = (CaseStatement)column;
			this.columnCheck(caseStatement.getElseStatement(), aliasMap, fields, udfTableName);
			this.columnCheck(caseStatement.getFunctionCall(), aliasMap, fields, udfTableName);
			this.columnCheck(caseStatement.getCaseCondition(), aliasMap, fields, udfTableName);
			this.columnCheck(caseStatement.getWhenClauseList(), aliasMap, fields, udfTableName);
		}
		else if(column instanceof WhereExpression){
			WhereExpression whereExpression = (WhereExpression)column;
			this.columnCheck(whereExpression.getWhereItems(), aliasMap, fields, udfTableName);
		}
		else if(column instanceof WhereColumn){
			WhereColumn whereColumn = (WhereColumn)column;
			this.columnCheck(whereColumn.getColumnExpression(), aliasMap, fields, udfTableName);
		}
		else if(column instanceof WhereItem){
			WhereItem whereItem = (WhereItem)column;
			this.columnCheck(whereItem.getLeftWhereExp(), aliasMap, fields, udfTableName);
			this.columnCheck(whereItem.getRightWhereExp(), aliasMap, fields, udfTableName);
			// The right-side subquery is walked too, so UDF columns inside it are checked against
			// the same aliasMap.
			this.columnCheck(whereItem.getRightWhereSubQuery(), aliasMap, fields, udfTableName);
		}
		else if(column instanceof Vector){
			Vector items = (Vector)column; 
			for(Object object : items){
				this.columnCheck(object, aliasMap, fields, udfTableName);
			}
		} 

	}
	
	/**
	 * Throws unless the field matches a cached UDF column. A star is never allowed.
	 */
	private void isThisPortalField(String field,List fields,String udfTableName) throws Exception{
		if(!("*".equals(field) || ".*".equals(field))){
			String tempField = field.trim().toLowerCase();
			boolean isFieldPresent = false;
			for(Object temp : fields){
				// Lower-cases, then strips quotes, then brackets, e.g. "[Field1]" becomes field1
				// before comparing.
				if(removeSquareBrackets(removeColumnQuotes(tempField)).equals(temp.toString())){
					isFieldPresent = true;
					break;
				}
			}
			if(!isFieldPresent){
				throw new Exception("Column not found: "+field);
			}
		}
		else{
			throw new Exception("All columns (*) not allowed when "+udfTableName+ " table is used");			
		}
	}
	/**
	 * Keeps the text between the first [ and the last ], e.g. "a[b]c" becomes b. Both brackets
	 * must be present.
	 */
	private static String removeSquareBrackets(String str){
		if( str.contains("[") && str.contains("]") ){
			str = str.substring( str.indexOf("[") + 1, str.lastIndexOf("]"));
		}
		return str;
	}	
        
	private static String removeColumnQuotes(String str){
		// Needs at least two quotes. A single quote leaves the string unchanged, e.g. "x\"y".
		if( str.contains("\"") ){
                    if( str.indexOf("\"") != str.lastIndexOf("\"")){
			str = str.substring( str.indexOf("\"") + 1, str.lastIndexOf("\""));
                    }
		}
		return str;
	}
    
    /**
     * Only the first join expression and its first where item are examined, and both sides must be
     * table columns.
     */
    private void updateJoinRelationshipForNativeSQL(FromTable fromTable, Map joinRelationshipObj, Map tableRelationshipObj, Map aliasMap) 
                                                                                                                                                                            throws Exception
    {
	    
		out.log(Level.FINE, "updateJoinRelationshipForNativeSQL() method called. FromTable: {0}", fromTable.toString());
		
		Vector joinExpression = fromTable.getJoinExpression();
		
		if ( joinExpression != null )
		{
			
			
			Object where = joinExpression.get(0);
			
			if( where instanceof WhereExpression )
			{
				
				WhereExpression whereExpression = (WhereExpression) where;
				
				Object whereItem = whereExpression.getWhereItem().get(0);
				
				if( whereItem instanceof WhereItem )
				{
					WhereItem onCondition = (WhereItem) whereItem;
					WhereColumn leftCondition = onCondition.getLeftWhereExp();
					WhereColumn rightCondition = onCondition.getRightWhereExp();
					
					Object leftColumnExpression = leftCondition.getColumnExpression().get(0);
					Object rightColumnExpression = rightCondition.getColumnExpression().get(0);
					
					if( ( leftColumnExpression instanceof TableColumn ) && ( rightColumnExpression instanceof TableColumn ) )	
					{
						TableColumn leftTableColumn = (TableColumn) leftColumnExpression;						
						TableColumn rightTableColumn = (TableColumn) rightColumnExpression;
						
						TableColumn[] tableColumns = new TableColumn[] { leftTableColumn, rightTableColumn };
						
						String[] tableNames = new String[2];
						
						String[] columnNames = new String[2];
						
						String  parentTableName = "";
						
						String baseTableName = getDefinedTableName(fromTable.getTableName().toString());
						
						String tableName = "";
						String aliasName = ""; 
						for( int i = 0; i< 2; i++ )
						{
							aliasName = tableColumns[i].getTableName();
							
							// A side with no table qualifier gives no relationship to record.
							if( aliasName == null )
							{
								out.log(Level.FINE, "No alias name in the condition, so returning");
								
								return;
							}
							
							aliasName = aliasName.replace("\"", "");
							
							Object name = aliasMap.get(aliasName);
							
							// A known alias resolves to its table. Any other qualifier is taken as
							// a table name and rewritten in the query to its dynamic name.
							if(name instanceof String)
							{
								tableName = (String) name;
								tableNames[i] = getDefinedTableName(tableName);
							}
							else
							{
								tableNames[i] = getDefinedTableName(aliasName);
								tableNames[i] = getDynamicTableName(tableNames[i]);
								tableColumns[i].setTableName(tableNames[i]);
							}
							
							columnNames[i] = tableColumns[i].getColumnName().replace("\"", "");
						}
						
						// The parent is the side that is not the joined table. If neither side
						// matches, the left side is taken as parent.
						if( tableNames[0].equals(baseTableName) )
						{
							parentTableName = tableNames[1];			
						}
						else
						{
							parentTableName = tableNames[0];
						}
						
						boolean hasRelationShipColumn = true;
						
						if( ! hasRelationshipBetweenTables(tableNames[0], tableNames[1], columnNames[0], columnNames[1]))
						{
							hasRelationShipColumn = false;
						}
						
						out.log(Level.INFO, "Putting entry in joinRelationshipObj and tableRelationshipObj maps. Base table: {0}, Parent table: {1}, hasRelationship: {2}", new Object[]{baseTableName, parentTableName, hasRelationShipColumn});
						
						// Keyed by the joined table, so a table joined twice keeps only its last
						// parent.
						joinRelationshipObj.put(baseTableName, parentTableName);
						
						// Key form is parent_base, e.g. PortalUsers_AaaLogin.
						tableRelationshipObj.put(parentTableName+"_"+baseTableName, hasRelationShipColumn);
					}
				}
			}
			
		}
	}
	
	private boolean isTableAlreadyJoined(Vector tableObjs, String tableName)
	{
		for(int i = 0; i< tableObjs.size(); i++)
		{
			FromTable fromTable = (FromTable) tableObjs.get(i);
			
			// Exact, case-sensitive match. Subquery tables are never counted.
			if(fromTable.getTableName() instanceof String && fromTable.getTableName().equals(tableName))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns every table recorded with tableName as its parent, followed by tableName itself. On
	 * an exception the partial list is returned.
	 */
	private List getReferencedJoinTables(Map<String, String> joinRelationshipObj, String tableName)
	{
		List<String> referencedJoinTables = new ArrayList<>();
		try
		{
			for(Map.Entry<String, String> entry : joinRelationshipObj.entrySet())
			{
				if(tableName.equalsIgnoreCase(entry.getValue()))
				{
					referencedJoinTables.add(getDefinedTableName(entry.getKey()));
				}
			}
			referencedJoinTables.add(getDefinedTableName(tableName));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return referencedJoinTables;
	}
	
        /**
         * Returns the registered casing of a name, checking MDH tables before
         * referredPKUserTables. Unknown names come back unchanged.
         */
        private String getDefinedTableName(String tableName) throws Exception
	{
		for(Object mdhTable : getReferredMDHTables()) { 
			if(mdhTable.toString().equalsIgnoreCase(tableName))
			{
                            return mdhTable.toString();
			}
                }
                for(String userTable : referredPKUserTables){
                    if(userTable.equalsIgnoreCase(tableName)){
                        return userTable;
                    }
                }
		return tableName;
	}

}
