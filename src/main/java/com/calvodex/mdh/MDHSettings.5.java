package com.calvodex.mdh;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.swissqlapi.sql.functions.FunctionCalls;
import com.adventnet.swissqlapi.sql.statement.select.CaseStatement;
import com.adventnet.swissqlapi.sql.statement.select.FromClause;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.SelectColumn;
import com.adventnet.swissqlapi.sql.statement.select.SelectQueryStatement;
import com.adventnet.swissqlapi.sql.statement.select.SelectStatement;
import com.adventnet.swissqlapi.sql.statement.select.SetOperatorClause;
import com.adventnet.swissqlapi.sql.statement.select.TableColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhenStatement;
import com.adventnet.swissqlapi.sql.statement.select.WhereColumn;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.swissqlapi.sql.statement.select.WhereItem;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Rewrites report SQL so that each table read by a query gets the current helpdesk's criteria,
 * using the table lists below to decide which tables need it. The query objects are changed in
 * place and then returned.
 */
public class MDHSettings {

    private Boolean isAssetBuild = null;
    private List<String> mdhtables = null; // helpdesk specific table list
    private List<String> commonMDHTables = new ArrayList(); // common table which helpdesk and organization tables refers
    private List<String> readEnabledMDHTables = new ArrayList(); // tables which can be read from helpdesk level
    private List<String> referredPKUserTables = new ArrayList(); // tables referring user tables

    /** Updates HelpDesk criteria to the given query object and to its inner queries.
     * @param object query object (select column, table, case, when, query or vector of them) to be updated
     * @param isInternalQuery when true, only the first table of the FROM clause is processed
     * @return updated object
    */
    private Object updateHelpdeskCriteriaForReport(Object object, boolean isInternalQuery) throws Exception {
        if (object instanceof SelectColumn) {
            SelectColumn selectColumn = (SelectColumn) object;
            Vector columnExpression = selectColumn.getColumnExpression();
            for (int columnIter = 0; columnIter < columnExpression.size(); columnIter++) {
                Object columnObject = columnExpression.get(columnIter);
                if (columnObject instanceof FunctionCalls) {
                    FunctionCalls function = (FunctionCalls) columnObject;
                    Vector arguments = function.getFunctionArguments();
                    for (int argumentIter = 0; argumentIter < arguments.size(); argumentIter++) {
                        // Function arguments may hold subqueries or CASE expressions, so each
                        // argument is processed recursively.
                        arguments.set(argumentIter, updateHelpdeskCriteriaForReport(arguments.get(argumentIter), isInternalQuery));
                    }
                } else if (columnObject instanceof SelectQueryStatement) {
                    columnExpression.set(columnIter, updateHelpdeskCriteriaForReport(columnObject, isInternalQuery));
                } else if (columnObject instanceof CaseStatement) {
                    columnExpression.set(columnIter, updateHelpdeskCriteriaForReport(columnObject, isInternalQuery));
                } else if (columnObject instanceof SelectColumn) {
                    columnExpression.set(columnIter, updateHelpdeskCriteriaForReport(columnObject, isInternalQuery));
                }
            }
            return selectColumn;
        } else if (object instanceof FromTable) {
            // A FromTable inside a select item is passed with no WHERE expression.
            return updateHelpdeskCriteriaForReport((FromTable) object, null);
        } else if (object instanceof CaseStatement) {
            CaseStatement caseStatement = (CaseStatement) object;
            // The case condition and WHEN list are rewritten in place. Execution then falls
            // through to return the same CaseStatement.
            caseStatement.setCaseCondition((WhereExpression) updateHelpdeskCriteriaForReport(caseStatement.getCaseCondition(), isInternalQuery));
            caseStatement.setWhenStatementList((Vector) updateHelpdeskCriteriaForReport(caseStatement.getWhenClauseList(), isInternalQuery));
        } else if (object instanceof WhenStatement) {
            WhenStatement whenStatement = (WhenStatement) object;
            whenStatement.setWhenCondition((WhereExpression) updateHelpdeskCriteriaForReport(whenStatement.getWhenCondition(), isInternalQuery));
            whenStatement.setThenStatement((SelectColumn) updateHelpdeskCriteriaForReport(whenStatement.getThenStatement(), isInternalQuery));
        } else if (object instanceof SelectQueryStatement) {
            SelectQueryStatement query = (SelectQueryStatement) object;

            checkForOtherPortalFields(query);

            SetOperatorClause setOperator = query.getSetOperatorClause();
            // The second query of a UNION or other set operator is processed with the same
            // internal flag.
            if (setOperator != null) {
                setOperator.setSelectQueryStatement((SelectQueryStatement) (updateHelpdeskCriteriaForReport(setOperator.getSelectQueryStatement(), isInternalQuery)));
            }

            SelectStatement selectStatement = query.getSelectStatement();
            Vector selectItemList = selectStatement.getSelectItemList();
            for (int selectIter = 0; selectIter < selectItemList.size(); selectIter++) {//checking select clause
                Object selectObject = selectItemList.get(selectIter);
                selectItemList.set(selectIter, updateHelpdeskCriteriaForReport(selectObject, isInternalQuery));
            }//getting over with select clause and now have to check from clause..

            FromClause fromClause = query.getFromClause();
            //Checking for inner query in FROM clause
            if (fromClause != null) {
                Vector fromItemList = fromClause.getFromItemList();
                FromTable fromTable = null;
                Object tableObject = null;
                for (int fromIter = 0; fromIter < fromItemList.size(); fromIter++) {
                    Object fromObject = fromItemList.get(fromIter);
                    if (fromObject instanceof FromTable) {
                        fromTable = (FromTable) fromObject;
                        tableObject = fromTable.getTableName();
                        if (tableObject instanceof SelectQueryStatement) {
                            // The processed subquery is stored back as text wrapped in
                            // parentheses, so it renders as a derived table in FROM.
                            fromTable.setTableName("(" + updateHelpdeskCriteriaForReport(tableObject, isInternalQuery) + ")");
                            fromItemList.set(fromIter, fromTable);
                        } else if ((tableObject instanceof String)) {
                            String tableStr = (String) tableObject;
                            String upperCaseTableStr = tableStr.toUpperCase();
                            if ((upperCaseTableStr.contains("SELECT")) && (upperCaseTableStr.contains("FROM"))) {
                                fromTable.setTableName("(" + updateHelpdeskCriteriaForReport(tableStr, isInternalQuery) + ")");
                                fromItemList.set(fromIter, fromTable);
                            }
                        }
                    }
                }
                            
                fromClause.setFromItemList(fromItemList);
                LinkedHashMap<String, String> joinMap = new LinkedHashMap<String, String>();
                LinkedHashMap<String, Boolean> tableRelationshipMap = new LinkedHashMap<String, Boolean>();
                Vector fromTableList = removeQuotes(fromClause.getFromItemList());

                TreeMap<String, String> aliasMap = updateJoinRelationshipForNativeSQL(fromTableList, joinMap, tableRelationshipMap);
                updateSelectColumnsHelpdeskCriteria(selectItemList, aliasMap);
                
                WhereExpression whereExpression = query.getWhereExpression(); //getting the where expression to add the helpdeskcriteria
                // An existing condition is wrapped in braces and nested, so the criteria ANDed on
                // later cannot bind into its OR. For example, "a OR b" becomes "(a OR b) AND
                // alias.HELPDESKID = 5".
                if (whereExpression == null) {
                    whereExpression = new WhereExpression();
                }
                else {
                    Vector whereItems = new Vector<>();
                    whereExpression.addOpenBrace("(");
                    whereExpression.addCloseBrace(")");
                    whereItems.add(whereExpression);
                    WhereExpression newWhereExpression = new WhereExpression();
                    newWhereExpression.setWhereItem(whereItems);
                    whereExpression = newWhereExpression;
                }

                FromTable baseFromTable;
                for (int tableIter = 0; tableIter < fromTableList.size(); tableIter++) {  //from all the tables in the from clause
                    Object tableItem = fromTableList.get(tableIter);
                    if (tableItem instanceof FromTable) {
                        baseFromTable = (FromTable) tableItem;
                        String baseTableName = baseFromTable.getTableName().toString();
                        String baseAliasName = baseFromTable.getAliasName();
                        baseAliasName = baseAliasName == null ? baseTableName : baseAliasName;
                        String tableName = baseFromTable.getTableName().toString();
                        // joinMap has no entry for a table that is not joined to a base, such as
                        // the first FROM table. contains(null) then gives false, so that table is
                        // treated as having a non-MDH, non-user base.
                        String baseTable = joinMap.get(tableName);
                        String aliasName = baseFromTable.getAliasName();
                        aliasName = aliasName != null ? aliasName : tableName;
                        boolean isBaseTableMDH = getReferredMDHTables().contains(baseTable);
                        boolean isTableMDH = getReferredMDHTables().contains(tableName);
                        boolean isUserBaseTable = referredPKUserTables.contains(baseTable);
                        
                        if (!isBaseTableMDH) //if the base table is not helpdeskspecific
                        {
                            if (isTableMDH) //if the table is helpdesk specific
                            {
                                if (("CI".equals(tableName) || "BaseElement".equals(tableName)) && isUserBaseTable) { //CI and BaseElement joined with a user table get no helpdesk criteria
                                    continue;
                                }
                                baseFromTable = updateHelpdeskCriteriaForReport(baseFromTable, whereExpression);
                            } else if (!isUserBaseTable && referredPKUserTables.contains(tableName)) {
                                /**
                                 * adding portal criteria if table refers a user table and has a fk field..
                                 * AaaAccount and AaaContactInfo are handled specially in getUserWhereExpression()
                                 */
                                WhereExpression userExpression = getUserWhereExpression(tableName, aliasName, fromTableList);
                                // A table with no join condition gets a single null placeholder.
                                // The loop then runs once and sends the user criteria to the WHERE
                                // clause instead of to an ON clause.
                                Vector joinExpressionList = baseFromTable.getJoinExpression();
                                if (joinExpressionList == null) {
                                    joinExpressionList = new Vector(1);
                                    joinExpressionList.add(null);
                                }
                                for (Object joinExpression : joinExpressionList) {
                                    if (joinExpression instanceof WhereExpression) {
                                        WhereExpression joinWhereExpression = (WhereExpression) joinExpression;
                                        joinWhereExpression.addWhereExpression(userExpression);
                                        joinWhereExpression.addOperator("AND");
                                        userExpression.addOpenBrace("(");
                                        userExpression.addCloseBrace(")");
                                    } else {
                                        userExpression.addOpenBrace("(");
                                        userExpression.addCloseBrace(")");
                                        // AND is added only when something precedes it, so the
                                        // WHERE clause never starts with an operator.
                                        if (!whereExpression.getWhereItems().isEmpty()) {
                                            whereExpression.addOperator("AND");
                                        }
                                        whereExpression.addWhereExpression(userExpression);
                                        query.setWhereExpression(whereExpression);
                                    }
                                }
                            }
                        } else { //if the base table is helpdeskspecific
                            if (isTableMDH) //if the table is helpdesk specific 
                            {
                                TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
                                // && binds tighter than ||, so this reads (MDH table with nullable
                                // HELPDESKID) OR (no relationship flag). tableRelationshipMap is
                                // read only when the first part is false, and then the
                                // "base_table" key must be present, or unboxing the null throws.
                                if (mdhtables.contains(tableName) && tableObj.getColumnDefinitionByName("HELPDESKID").isNullable() || !tableRelationshipMap.get(baseTable + "_" + tableName).booleanValue()) {
                                    baseFromTable = updateHelpdeskCriteriaForReport(baseFromTable, whereExpression);
                                }
                            }
                        }
                        
                        /**
                         * any portal specific field should have the following condition
                         */
                        if ("HelpDeskDetails".equalsIgnoreCase(baseTableName)) {
                            // A HelpDeskDetails table is limited to the row of the current
                            // helpdesk.
                            whereExpression.addWhereItem(constructWhereItem(baseAliasName,"ID",String.valueOf(MDHThreadLocal.getHelpdesk()), "="));
                        } else {
                            boolean isAAAUserBaseTable = "AaaUser".equalsIgnoreCase(baseTableName);
                            boolean isAAAAccountBaseTable = "AaaAccount".equalsIgnoreCase(baseTableName);
                            boolean isAAALoginTable = "AaaLogin".equalsIgnoreCase(baseTableName);
                            boolean isAaaContactInfoTable = "AaaContactInfo".equalsIgnoreCase(baseTableName);
                            // The AAA tables are skipped here because the user expression below
                            // filters them instead.
                            if (!(isAAAUserBaseTable || isAAAAccountBaseTable || isAAALoginTable || isAaaContactInfoTable) && !isTableMDH && isBaseTableMDH) {
                                baseFromTable = updateHelpdeskCriteriaForReport(baseFromTable, whereExpression);
                            }
                            // User-referring base tables get the MSP/SCP criteria. Only the four
                            // AAA tables also get the PortalUsers expression at this point.
                            if (referredPKUserTables.contains(baseTableName) || isAAAUserBaseTable || isAAALoginTable || isAAAAccountBaseTable || isAaaContactInfoTable) {
                            	if(isAAAUserBaseTable || isAAALoginTable || isAAAAccountBaseTable || isAaaContactInfoTable) {
                                	if (!whereExpression.getWhereItems().isEmpty()) {
                                    whereExpression.addOperator("AND");
	                                }
	                                WhereExpression userWhereExpression = getUserWhereExpression(baseTableName,baseAliasName,fromTableList);
	                                userWhereExpression.addOpenBrace("(");
	                                userWhereExpression.addCloseBrace(")");
	                                whereExpression.addWhereExpression(userWhereExpression);
                                }
                                // The extra criteria apply only under an MSP or SCP license.
                                if(MDHLicense.isMSPOrSCP()) {
                                	updateHelpdeskCriteriaForReportForMSP(baseTableName, baseAliasName ,whereExpression,fromTableList, baseFromTable);
                                }
                            }
                        }
                        query.setWhereExpression(whereExpression);
                        fromTableList.set(tableIter, baseFromTable);
                    }
                    // An internal query stops after the first FROM item, even when that item is
                    // not a FromTable.
                    if (isInternalQuery) {
                        break;
                    }//no need to proceed
                }

                fromClause.setFromItemList(fromTableList);
                query.setFromClause(fromClause);
            }
            return query;
        } else if (object instanceof Vector) {
            Vector vector = (Vector) object;
            for (int iter = 0; iter < vector.size(); iter++) {
                vector.set(iter, updateHelpdeskCriteriaForReport(vector.get(iter), isInternalQuery));
            }
        }
        return object;
    }

    /**
     * Adds the helpdesk criteria (HELPDESKID or allowed id range) of the given table to the where expression.
     * @param baseFromTable
     * @param whereExpression
     * @return the given table
     * @throws Exception
     */
    private FromTable updateHelpdeskCriteriaForReport(FromTable baseFromTable, WhereExpression whereExpression) throws Exception {
        // A null argument gets a fresh local expression. The criteria built into it do not reach
        // the caller, which receives only the table.
        if (whereExpression == null) {
            whereExpression = new WhereExpression();
        }
        String tableName = baseFromTable.getTableName().toString();
        String aliasName = baseFromTable.getAliasName();
        aliasName = aliasName == null ? tableName : aliasName;
        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
        if (tableDefinition != null) {
            WhereItem mdhWhereItem = null;
            WhereItem nullWhereItem = null;
            WhereItem rangeWhereItem = null;
            // Read-enabled and common tables are never filtered, and neither is anything in an
            // asset build.
            if (!this.isAssetBuild && !readEnabledMDHTables.contains(tableName) && !commonMDHTables.contains(tableName)) {
                List<String> pKeyColumns = tableDefinition.getPrimaryKey().getColumnList();
                for (String columnName : pKeyColumns) {
                    boolean containsMDHTable = mdhtables.contains(tableDefinition.getTableName());
                    // A primary-key column counts only if it has generated values, refers to an
                    // MDH table, or belongs to an MDH table. For an MDH table the HELPDESKID
                    // condition is added once per primary-key column.
                    if (tableDefinition.getColumnDefinitionByName(columnName).getUniqueValueGeneration() == null && !isReferringMDHTable(tableDefinition, columnName) && (containsMDHTable == false)) {
                        continue;
                    }
                    if (containsMDHTable) {
                        // In common-only or org-admin mode, only common rows (HELPDESKID IS NULL)
                        // are read. Otherwise common rows are read along with the current
                        // helpdesk's rows.
                        if (MDHThreadLocal.isOnlyCommonDataToBeFetched() || MDHThreadLocal.isOrgAdminOperationEnabled()) {
                            mdhWhereItem = constructWhereItem(aliasName, "HELPDESKID", "NULL", "IS");
                        } else {
                            Long helpdeskId = MDHThreadLocal.getHelpdesk();
                            mdhWhereItem = constructWhereItem(aliasName, "HELPDESKID", String.valueOf(helpdeskId), "=");
                            nullWhereItem = constructWhereItem(aliasName, "HELPDESKID", "NULL", "IS");
                        }
                    } else {
                        // This branch is reached only for tables outside mdhtables that are
                        // range-checked through their key. Org-admin mode rejects these tables
                        // outright.
                        if(MDHThreadLocal.isOrgAdminOperationEnabled()) {
                            throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page: "+tableName);
                        }
                        // The key must fall inside one of the allowed id ranges, or be null.
                        rangeWhereItem = getRangeWhereItem(aliasName, columnName);

                        //Null if column value is null
                        nullWhereItem = constructWhereItem(aliasName, columnName, "NULL", "IS");
                    }
                    // Later key columns are joined to earlier criteria with AND.
                    if (whereExpression.getWhereItems().size() != 0) {
                        whereExpression.addOperator("AND");
                    }
                    WhereExpression newWhereExpression = new WhereExpression();
                    if (rangeWhereItem != null) {
                        newWhereExpression.addWhereItem(rangeWhereItem);
                    } else {
                        newWhereExpression.addWhereItem(mdhWhereItem);
                    }

                    // This gives, for example, "(alias.HELPDESKID = 5 OR alias.HELPDESKID IS
                    // NULL)" or "(alias.ID BETWEEN ... OR alias.ID IS NULL)".
                    if (nullWhereItem != null) {
                        newWhereExpression.addOperator("OR");
                        newWhereExpression.addWhereItem(nullWhereItem);
                    }

                    whereExpression.addWhereExpression(newWhereExpression);
                    newWhereExpression.addOpenBrace("(");
                    newWhereExpression.addCloseBrace(")");
                }
            }
        }
        return baseFromTable;
    }
	/**
	* for select operation where cluase has to be enhanced with range filter.
	* @param tableName
	* @param columnName
	* @return WhereItem
	* @throws Exception
	*/
    private WhereItem getRangeWhereItem(String tableName, String columnName) throws Exception {
        WhereItem rangeItem = new WhereItem();
        TableColumn leftTableColumn = new TableColumn();
        leftTableColumn.setTableName(tableName);
        leftTableColumn.setColumnName(columnName);
        Vector leftColumnExpression = new Vector(1);
        leftColumnExpression.add(leftTableColumn);
        WhereColumn leftWhereColumn = new WhereColumn();
        leftWhereColumn.setColumnExpression(leftColumnExpression);
        rangeItem.setLeftWhereExp(leftWhereColumn);
        Map<Long, Long> rangeMap = getAllowedRange();
        Set<Long> rangeSet = rangeMap.keySet();
        int rangeCount = 0;
        // getAllowedRange() must return at least one entry. Each range adds 3 tokens and each gap
        // between ranges adds 3 more, giving 6n-3 in total. For example, 2 ranges give 9 tokens:
        // "100 AND 199 OR col BETWEEN 500 AND 599". With no ranges the capacity is -3 and the
        // Vector constructor throws IllegalArgumentException.
        Vector<String> rightWhereExpression = new Vector<String>(rangeSet.size() * 6 - 3); 
        for(Long startRange : rangeSet) {
	        	rangeCount++;
                rightWhereExpression.add(String.valueOf(startRange));
                rightWhereExpression.add("AND");
                rightWhereExpression.add(String.valueOf(rangeMap.get(startRange)));
                if(rangeSet.size() > 1 && rangeSet.size() != rangeCount) {
                	rightWhereExpression.add("OR");
                	rightWhereExpression.add(leftTableColumn.toString());
                	rightWhereExpression.add("BETWEEN");
                }
                // The right side is attached only after the last range has been added. Combined
                // with the BETWEEN operator, the item renders as "col BETWEEN a AND b OR col
                // BETWEEN c AND d ...", in the key order of the range map.
                if (rangeSet.size() == rangeCount) {
                    WhereColumn rightWhereColumn = new WhereColumn();
                    rightWhereColumn.setColumnExpression(rightWhereExpression);
                    rangeItem.setLeftWhereExp(leftWhereColumn);
                    rangeItem.setRightWhereExp(rightWhereColumn);
                    rangeItem.setOperator("BETWEEN");
                }
            }
        return rangeItem;
    }

    /**
     * @param leftTableName
     * @param leftColumnName
     * @param value
     * @param operator
     * @return WhereItem
     * Returns WhereItem for column and value specified
     */
    protected WhereItem constructWhereItem(String leftTableName, String leftColumnName, String value, String operator) {
        return constructWhereItem(leftTableName, leftColumnName, null, value, operator);
    }

    /**
     * Constructs and return WhereExpression with AAAUser criteria to match actual report queries
     * @param tableName
     * @param tableAlias
     * @param tableList
     * @return WhereExpression with the portal user criteria
     */
    private WhereExpression getUserWhereExpression(String tableName, String tableAlias, Vector tableList) throws Exception {
        boolean isAaaAccountTable = "AaaAccount".equalsIgnoreCase(tableName);
        boolean isAaaContactInfoTable = "AaaContactInfo".equalsIgnoreCase(tableName);
        String criteriaColumn = null; //portal criteria and SDUSER's userid matching criteria for the base table
        // The user column comes from the table's relationship to SDUser when one exists. Otherwise
        // it comes from AaaLogin for AaaAccount, AaaUserContactInfo for AaaContactInfo, and
        // AaaUser for any other table. Each lookup is keyed by the table name.
        Map relationshipColumns = getRelationshipColumns("SDUser", tableName, false);
        if (relationshipColumns.size() > 0) {
            criteriaColumn = (String) relationshipColumns.get(tableName);
        } else {
            if (isAaaAccountTable) {
                criteriaColumn = (String) getRelationshipColumns("AaaLogin", tableName, false).get(tableName);
            } else if (isAaaContactInfoTable) {
                criteriaColumn = (String) getRelationshipColumns("AaaUserContactInfo", tableName, false).get(tableName);
            } else {
                criteriaColumn = (String) getRelationshipColumns("AaaUser", tableName, false).get(tableName);
            }
        }
        WhereExpression userWhereExpression = new WhereExpression();

        //Where item having the user column in PortalUsers subquery
        WhereItem portalWhereItem = new WhereItem();
        WhereColumn leftWhereColumn = new WhereColumn();
        TableColumn leftTableColumn = new TableColumn();
        leftTableColumn.setTableName(tableAlias);
        leftTableColumn.setColumnName(criteriaColumn);
        Vector leftColumnExpression = new Vector(1);
        leftColumnExpression.add(leftTableColumn);
        leftWhereColumn.setColumnExpression(leftColumnExpression);
        portalWhereItem.setLeftWhereExp(leftWhereColumn);
        portalWhereItem.setOperator("IN");

        //subquery which returns the user ids from the given helpdesk
        SelectQueryStatement portalStatement = new SelectQueryStatement();
        // The subquery column matches the id kind of criteriaColumn: LOGIN_ID for AaaAccount,
        // CONTACTINFO_ID for AaaContactInfo, and USERID otherwise.
        TableColumn tableColumn = new TableColumn();
        if(isAaaAccountTable) {
        	tableColumn.setColumnName("LOGIN_ID");
        } else if (isAaaContactInfoTable) {
            tableColumn.setColumnName("CONTACTINFO_ID");
        } else {
            tableColumn.setColumnName("USERID");
        }
        Vector columnExpression = new Vector(1);
        columnExpression.add(tableColumn);
        SelectColumn portalSelectColumn = new SelectColumn();
        portalSelectColumn.setColumnExpression(columnExpression);
        Vector selectItemList = new Vector(1);
        selectItemList.add(portalSelectColumn);
        SelectStatement selectStatement = new SelectStatement();
        selectStatement.setSelectClause("SELECT");
        selectStatement.setSelectItemList(selectItemList);
        portalStatement.setSelectStatement(selectStatement);

        //FromClause for subquery
        FromTable fromTable = new FromTable();
        fromTable.setTableName("PortalUsers");
        Vector tableListVector = new Vector(1);
        tableListVector.add(fromTable);
        // The subquery selects LOGIN_ID or CONTACTINFO_ID for these two tables, so the join table
        // from getJoinTableForReportCriteria is added next to PortalUsers.
        if (isAaaAccountTable || isAaaContactInfoTable) {
            tableListVector.add(getJoinTableForReportCriteria(tableName));
        }
        FromClause fromClause = new FromClause();
        fromClause.setFromClause("FROM");
        fromClause.setFromItemList(tableListVector);
        portalStatement.setFromClause(fromClause);

        //Where clause for subquery
        WhereExpression portalWhereExpression = new WhereExpression();
        // The column is unqualified, so it resolves against the tables in the subquery's FROM
        // list.
        portalWhereExpression.addWhereItem(constructWhereItem(null, "HELPDESKID", String.valueOf(MDHThreadLocal.getHelpdesk()), "="));
        portalStatement.setWhereExpression(portalWhereExpression);

        portalWhereItem.setRightWhereSubQuery(portalStatement);
        userWhereExpression.addWhereItem(portalWhereItem);

        //WhereItem having the system user's id
        if ((!isTableAlreadyJoined(tableList, "PortalUsers")) && (!isTableAlreadyJoined(tableList, "PortalTechnicians")) && !isAaaAccountTable && !isAaaContactInfoTable) {
            userWhereExpression.addOperator("OR");
            userWhereExpression.addWhereItem(constructWhereItem(tableAlias, criteriaColumn, String.valueOf(MDHUsers.getInstance().getSystemUser()), "="));
        }

        //This where item is to retrieve the data hanging with IS NULL
        userWhereExpression.addOperator("OR");
        userWhereExpression.addWhereItem(constructWhereItem(tableAlias, criteriaColumn, "NULL", "IS"));

        return userWhereExpression;
    }

}
