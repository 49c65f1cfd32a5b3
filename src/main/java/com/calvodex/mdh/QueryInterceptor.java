/*
 * Sits in a chain of persistence interceptors and scopes each request to the helpdesk id held in
 * MDHThreadLocal before passing it on. process first refuses requests that fail the user, helpdesk
 * and migration checks, then branches on the operation type. Retrieve queries are handed to
 * MDHSettings.updateHelpdeskCriteria, and added or modified rows get their HELPDESKID column set
 * per table. Update queries get extra criteria ANDed in, and deletes get extra criteria ANDed into
 * the query or into the delete info they compute. isValidRow and hasValidData check row and update
 * values against MDHSettings ranges and foreign keys, and every failure reaches the caller as a
 * DataAccessException. setNextInterceptor must be called before process, because a request that
 * passes the checks ends in nextPI.process.
 */
package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.interceptor.CreatePersistenceRequest;
import com.adventnet.persistence.interceptor.DeletePersistenceRequest;
import com.adventnet.persistence.interceptor.ModifyPersistenceRequest;
import com.adventnet.persistence.interceptor.PersistenceInterceptor;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.adventnet.persistence.interceptor.RetrievePersistenceRequest;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryInterceptor implements PersistenceInterceptor 
{
	/**
	 * Next interceptor in the chain. It stays null until setNextInterceptor is called, and process
	 * delegates to it after its own checks.
	 */
	PersistenceInterceptor nextPI = null;
	private static Logger logger = Logger.getLogger(QueryInterceptor.class.getName());
	/**
	 * Tables that web requests may still write, update or delete while
	 * canAllowHelpdeskDBOperations rejects the helpdesk status. The set is filled once, in the
	 * constructor.
	 */
	private HashSet<String> writeAllowedRetiredHelpdeskTables = new HashSet<String>();
	private static final String REQUESTERID = "REQUESTERID";
	private static final String IS_USER_SUBMODULE = "is_user_submodule";
	private static final String USER_PROFILE_PIC_ADD = "user_profile_pic_add";
	private static final String CUSTOMER_PORTAL_ICONS = "customer_portal_icons";
	private static final String TRUE = "true";
	private static final String VIEWID = "VIEWID";
	/**
	 * Read once, in the constructor. When it is true, a non-retrieve request without a helpdesk id
	 * is refused if its table list names any table in the referred MDH list.
	 */
	private Boolean isRequestFromMigration  = null;
	/**
	 * Modules whose tables get the helpdesk handling. A table from any other module counts as a
	 * framework table in hasFrameworkTable and passes through unchanged.
	 */
	List<String> allowedModules = new ArrayList<String>();
	/**
	 * Fills both lists. MSPDesk joins the allowed modules only when MDHLicense.isMSPOrSCP returns
	 * true at construction time, so an existing instance keeps the module list it was built with.
	 */
	public QueryInterceptor()
	{
		allowedModules.add("Asset");
		allowedModules.add("CMDB");
		allowedModules.add("Helpdesk");
		allowedModules.add("HelpDeskDynamic");
		allowedModules.add("ServiceDesk_Client");
		if(MDHLicense.isMSPOrSCP()) {
			allowedModules.add("MSPDesk");
		}
		writeAllowedRetiredHelpdeskTables.add("ACTableColumns");
		writeAllowedRetiredHelpdeskTables.add("ServiceDeskTableView");
		writeAllowedRetiredHelpdeskTables.add("UserPersonalize");
		writeAllowedRetiredHelpdeskTables.add("WidgetDimensionDetail");
		writeAllowedRetiredHelpdeskTables.add("ExternalWidgetDetail");
		writeAllowedRetiredHelpdeskTables.add("EventNotification_PersView");
		writeAllowedRetiredHelpdeskTables.add("SolutionInfo");
		writeAllowedRetiredHelpdeskTables.add("TECHNICIANSTATUS");
		writeAllowedRetiredHelpdeskTables.add("ErrorLog");
		writeAllowedRetiredHelpdeskTables.add("GlobalConfig");
		writeAllowedRetiredHelpdeskTables.add("RememberMeDetails");
		writeAllowedRetiredHelpdeskTables.add("HelpDeskDetails");
		writeAllowedRetiredHelpdeskTables.add("UserDefaultHelpDesk");
		writeAllowedRetiredHelpdeskTables.add("UserViewTime");
		writeAllowedRetiredHelpdeskTables.add("LockedAccountDetails");
		writeAllowedRetiredHelpdeskTables.add("DynamicNotifications");
		writeAllowedRetiredHelpdeskTables.add("UserNotifications");
		writeAllowedRetiredHelpdeskTables.add("FlexiViewSQL");
		writeAllowedRetiredHelpdeskTables.add("DisplayColumnDetails");
		writeAllowedRetiredHelpdeskTables.add("SortColumnDetails");
		writeAllowedRetiredHelpdeskTables.add("SelectQuery");
		writeAllowedRetiredHelpdeskTables.add("ACTableViewConfig");
		writeAllowedRetiredHelpdeskTables.add("Sticky_Notes");
		writeAllowedRetiredHelpdeskTables.add("HelpDeskOwners");
		writeAllowedRetiredHelpdeskTables.add("PendingIndexRecords");
		this.isRequestFromMigration = MDHSettings.getInstance().isMigrationOperationInvoked();
	}

	/**
	 * Checks the request and rewrites it in place, then returns the next interceptor's result. A
	 * DataAccessException raised inside is rethrown as it is. Any other exception has its stack
	 * trace printed and is wrapped in a new DataAccessException that carries only its message, so
	 * callers only ever see DataAccessException.
	 */
	public Object process(PersistenceRequest pRequest) throws DataAccessException 
	{
		try
		{
			// Both ids come from the current thread. A null helpdesk id means no helpdesk is
			// selected for this thread.
			Long defaultHelpDeskId = MDHThreadLocal.getHelpdesk(), userId = MDHThreadLocal.getUserId();
			boolean isOrgAdminOperationEnabled = MDHThreadLocal.isOrgAdminOperationEnabled();
			// Migration guard: with no helpdesk id, a create, modify or delete request that
			// touches any table listed by getReferredMDHTables fails. The plain Exception thrown
			// here becomes a DataAccessException in the catch below.
			if(defaultHelpDeskId == null && pRequest.getOperationType() != PersistenceRequest.RETRIEVE && this.isRequestFromMigration && pRequest.getTableList() != null) {
				List<String> referredMDHTables = MDHSettings.getInstance().getReferredMDHTables();
				for(String tableName : pRequest.getTableList()) {
					if(referredMDHTables != null && referredMDHTables.contains(tableName)) {
						throw new Exception("During migration, you cannot do CRUD operations on helpdesk specific tables without helpdeskid");
					}
				}
			}
			// Applies only when a user id is set, the filter has not authorized ESM access and no
			// helpdesk operation is in process. By Java precedence the rest reads: no helpdesk id,
			// or (not org admin and not a portal user and validation not skipped), or an invalid
			// helpdesk id. Example: user 5 on helpdesk 3 who is neither org admin nor a portal
			// user fails unless skipUserValidation is true.
			if(!MDHThreadLocal.isEsmAccessAuthorizedByFilter() && userId != null && !MDHSettings.getInstance().isHelpdeskOperationInProcess() && (defaultHelpDeskId == null || !isOrgAdminOperationEnabled && !MDHUsers.getInstance().isPortalUser(userId) && !MDHThreadLocal.skipUserValidation() || (!MDHSettings.getInstance().isValidHelpdeskId(defaultHelpDeskId)))) {
				logger.log(Level.WARNING, "User ("+userId+") doesn't have a permission to access the helpdesk instance ("+defaultHelpDeskId+").");
				// throwDataAccessException records the error code for this thread, clears the
				// thread's helpdesk and throws.
				throwDataAccessException("UNAUTHORIZED_ACCESS");
			}
			// Without a helpdesk id, or for operation type 604, no rows or criteria are rewritten.
			// The request goes straight on, apart from the retrieve case below.
			if(defaultHelpDeskId == null || pRequest.getOperationType() == 604) {
				// Only retrieve requests flagged as common-data-only get their query handed to
				// updateHelpdeskCriteria here. They use the same true flag as the scoped retrieve
				// branch.
				if(MDHThreadLocal.isOnlyCommonDataToBeFetched() && pRequest.getOperationType() == PersistenceRequest.RETRIEVE) {
					logger.log(Level.SEVERE, "There is no HELPDESKID in threadlocal. So all helpdesk data to fetcehd for referred MDH tables.");
					MDHSettings.getInstance().updateHelpdeskCriteria(((RetrievePersistenceRequest)pRequest).getQuery(), true);
				}
			}
			else
			{
				//Helpdeskid is present. So, continue processing.
				String helpDeskStatus = MDHSettings.getInstance().getHelpdeskStatus(defaultHelpDeskId);
				// Web requests for a restricted helpdesk are refused unless a helpdesk deletion is
				// running or the filter authorized ESM access. The check covers every operation
				// type, retrieve included.
				if(!MDHSettings.getInstance().isHelpDeskDeletionInProcess() && !MDHThreadLocal.isEsmAccessAuthorizedByFilter() && MDHThreadLocal.isRequestFromWeb() && MDHSettings.getInstance().isRestrictedAccessHelpdesk(defaultHelpDeskId, userId)) {
					logger.log(Level.WARNING, "User ("+userId+") doesn't have a permission to access the 'Retired'/'License Expired' helpdesk instance ("+defaultHelpDeskId+").");
					throwDataAccessException("RESTRICTED_ACCESS");
				}
				if(pRequest.getOperationType() == PersistenceRequest.RETRIEVE)
				{
					// The retrieve query is changed in place, and the same request object is
					// passed on afterwards.
					MDHSettings.getInstance().updateHelpdeskCriteria(((RetrievePersistenceRequest)pRequest).getQuery(),true);
				}
				else if(pRequest.getOperationType() == PersistenceRequest.ADD)
				{
					// ADD path. Nothing below runs when every table in the DataObject belongs to a
					// module outside allowedModules.
					DataObject dObj = ((CreatePersistenceRequest)pRequest).getDataObject();
					if(!hasFrameworkTable(dObj)) {
						// A web request on a helpdesk whose status blocks DB operations goes on
						// only if each modified non-framework table is in
						// writeAllowedRetiredHelpdeskTables. The empty branch is the pass case.
						if(MDHThreadLocal.isRequestFromWeb() && !MDHSettings.getInstance().canAllowHelpdeskDBOperations(helpDeskStatus) ){ 
							if(isTableAllowedForRetiredHelpdesk(dObj)) {
							}
							else {
								logger.log(Level.WARNING, "Add operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
								throwDataAccessException("ADD_OPERATIONS_NOT_ALLOWED"); 
							}
						}
						List<ActionInfo> changes = dObj.getOperations();
						//if data object is having some operations, then probably adding one or more records 
						if(changes != null && changes.size() > 0)
						{
							// Rewrites TABLENAME on each ColumnAliases row that names a dynamic
							// table, using the name getDynamicTableName returns. This runs before
							// the HELPDESKID pass below and is skipped for asset builds.
							if(dObj.containsTable("ColumnAliases") && !MDHSettings.getInstance().isAssetBuild())
							{
								Row rowObj = null;
								String dynamicTableName = null;
								Iterator it = dObj.getRows("ColumnAliases");
								while(it.hasNext())
								{
									rowObj = (Row)it.next();
									dynamicTableName = (String)rowObj.get("TABLENAME"); 
									if(MDHSettings.getInstance().isDynamicTable(dynamicTableName))
									{
										rowObj.set("TABLENAME", MDHSettings.getInstance().getDynamicTableName(dynamicTableName));
										dObj.updateRow(rowObj);
									}
								}
							}
							List<String> directMDHTables = MDHSettings.getInstance().getMDHTables();
							Row rowObj = null;
							// During helpdesk creation, rows are stamped with the new helpdesk's
							// id instead of the thread's id.
							if(MDHSettings.getInstance().isHelpDeskCreationInProcess()) {
								defaultHelpDeskId = MDHSettings.getInstance().getNewHelpDeskId();
							}
							// Actions are handled in order. isValidRow either throws or returns
							// true, so only the two table checks after it decide which branch
							// runs, but its checks and its HELPDESKID reset still happen first.
							for(ActionInfo action : changes) {
								rowObj = action.getValue();
								// Only rows of direct MDH tables that are not also common MDH
								// tables get HELPDESKID set here.
								if(isValidRow(rowObj, dObj, defaultHelpDeskId, Row.INSERT) && directMDHTables.contains(rowObj.getOriginalTableName()) && !MDHSettings.getInstance().getCommonMDHTables().contains(rowObj.getOriginalTableName())) {
									// In org admin operations, rows are stored as common data with
									// a null HELPDESKID.
									if (MDHThreadLocal.isOrgAdminOperationEnabled()) {
										rowObj.set("HELPDESKID", null);
										dObj.updateRow(rowObj);
									}
									else if(action.getOperation() == Row.UPDATE && (!rowObj.getTableDefinition().getColumnDefinitionByName("HELPDESKID").isNullable() || rowObj.getOriginalValue("HELPDESKID") != null)) {
										rowObj.set("HELPDESKID", defaultHelpDeskId);
										dObj.updateRow(rowObj);
									}
									else if(action.getOperation() == Row.INSERT) {
										// The listed tables, and audit tables during a user_add,
										// skip the per-table rules. They fall to the else-if
										// further down, which uses the user_add and global_add
										// flags.
										if(!"UDFHistoryMapping".equals(rowObj.getOriginalTableName()) && (!"ColumnAliases".equals(rowObj.getOriginalTableName()))
												&& (!"SDeskAttachment".equals(rowObj.getOriginalTableName()))
												&& !"UserAttachments".equals(rowObj.getOriginalTableName())
												&& !"EntityFieldMapping".equals(rowObj.getOriginalTableName())
												&& !"TEMPLATEFIELDS".equals(rowObj.getOriginalTableName())
												&& !"UDF_PickListValues".equals(rowObj.getOriginalTableName())
												&& (!TRUE.equals(MDHThreadLocal.getAdditionalInfo("user_add")) || (!"AdminAuditHistory".equals(rowObj.getOriginalTableName()) && !"AdminAuditHistoryDiff".equals(rowObj.getOriginalTableName())))) {
											// Profile pictures, and customer portal icons under an
											// SCP license, are stored as common data. Other media
											// belongs to the helpdesk.
											if("MediaDetails".equalsIgnoreCase(rowObj.getOriginalTableName()) || "FileInfo".equalsIgnoreCase(rowObj.getOriginalTableName())) {
												if(TRUE.equals(MDHThreadLocal.getAdditionalInfo(USER_PROFILE_PIC_ADD)) || (MDHLicense.isSCPLicense() && TRUE.equals(MDHThreadLocal.getAdditionalInfo(CUSTOMER_PORTAL_ICONS)))) {
													rowObj.set("HELPDESKID", null);
												}
												else {
													rowObj.set("HELPDESKID", defaultHelpDeskId);
												}
											}
											else if("UserDeptHistory".equals(rowObj.getOriginalTableName()) || "UserDeptHistoryDetails".equals(rowObj.getOriginalTableName()) ) {
												// User department history is scoped when
												// isUserHistoryInfo is set. It is also scoped in an
												// MDH setup outside org admin mode, unless
												// isUserAddHistoryInfo is set. Otherwise it is
												// common.
												if(TRUE.equals(MDHThreadLocal.getAdditionalInfo("isUserHistoryInfo")) || (!MDHThreadLocal.isOrgAdminOperationEnabled() && MDHSettings.getInstance().isMDHSetup() && !TRUE.equals(MDHThreadLocal.getAdditionalInfo("isUserAddHistoryInfo"))))
												{
													rowObj.set("HELPDESKID",defaultHelpDeskId);
												}
												else
												{
													rowObj.set("HELPDESKID",null);
												}
											}
											else if("ReportSubModules".equalsIgnoreCase(rowObj.getOriginalTableName()))
											{
												// A report submodule flagged as a user submodule is
												// common. The rest are scoped to the helpdesk.
												if(TRUE.equals(MDHThreadLocal.getAdditionalInfo(IS_USER_SUBMODULE))) {
													rowObj.set("HELPDESKID", null);
												}
												else {
													rowObj.set("HELPDESKID", defaultHelpDeskId);
												}
											}
											else if("ReportColumnDetails".equalsIgnoreCase(rowObj.getOriginalTableName()))
											{
												// Same rule as ReportSubModules, keyed on the same
												// is_user_submodule flag.
												if(TRUE.equals(MDHThreadLocal.getAdditionalInfo(IS_USER_SUBMODULE))) {
													rowObj.set("HELPDESKID", null);
												}
												else {
													rowObj.set("HELPDESKID", defaultHelpDeskId);
												}
											}
											else if("AdminAuditHistory".equalsIgnoreCase(rowObj.getOriginalTableName()) || "AdminAuditHistoryDiff".equalsIgnoreCase(rowObj.getOriginalTableName())) {
												// The IS_COMMON_DATA flag marks audit entries that
												// are stored without a helpdesk.
												if(TRUE.equals(MDHThreadLocal.getAdditionalInfo("IS_COMMON_DATA"))) {
													rowObj.set("HELPDESKID", null);
												}
												else {
													rowObj.set("HELPDESKID", defaultHelpDeskId);
												}
											}
											else if("OrgRoles".equalsIgnoreCase(rowObj.getOriginalTableName())) {
												// Only GROUP roles are scoped to the helpdesk. Any
												// other ASSOCIATEDENTITY, null included, makes the
												// role common.
												if("GROUP".equals(rowObj.get("ASSOCIATEDENTITY"))) {
													rowObj.set("HELPDESKID", defaultHelpDeskId);
												}
												else {
													rowObj.set("HELPDESKID", null);
												}
											}
											else if("RoleDefinition".equalsIgnoreCase(rowObj.getOriginalTableName())) {
												// Takes its scope from the OrgRoles row in this
												// DataObject whose ORGROLEID equals this ROLEID.
												// When the DataObject has no such OrgRoles row, the
												// role is scoped.
												if(dObj.containsTable("OrgRoles")) {
													Row orgRow = dObj.getRow("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), rowObj.get("ROLEID"), QueryConstants.EQUAL));
													if(orgRow == null || "GROUP".equals(orgRow.get("ASSOCIATEDENTITY"))) {
														rowObj.set("HELPDESKID", defaultHelpDeskId);
													}
													else {
														rowObj.set("HELPDESKID", null);
													}
												}
												else {
													rowObj.set("HELPDESKID", defaultHelpDeskId);
												}
											}
											else if("SITEROLETOUSERMAPPING".equalsIgnoreCase(rowObj.getOriginalTableName()) || "REGIONROLETOUSERMAPPING".equalsIgnoreCase(rowObj.getOriginalTableName()) || "DEPTROLETOUSERMAPPING".equalsIgnoreCase(rowObj.getOriginalTableName()) || "ORGANIZATIONROLETOUSERMAPPING".equalsIgnoreCase(rowObj.getOriginalTableName())) {
												// Role-to-user mappings at site, region, department
												// and organization level are always stored as common
												// data.
												rowObj.set("HELPDESKID", null);
											}
											else {
												// Any other direct MDH table takes the current
												// helpdesk id.
												rowObj.set("HELPDESKID", defaultHelpDeskId);
											}
										}
										else if((!TRUE.equals(MDHThreadLocal.getAdditionalInfo("user_add")) && !TRUE.equals(MDHThreadLocal.getAdditionalInfo("global_add"))) || (!MDHThreadLocal.isOrgAdminOperationEnabled() && MDHSettings.getInstance().isMDHSetup())) {
											rowObj.set("HELPDESKID", defaultHelpDeskId);
										}
										else {
											rowObj.set("HELPDESKID", null);
										}
										// Writes the changed row back into the DataObject, because
										// the INSERT branches above only call set.
										dObj.updateRow(rowObj);
									}
								}
								else if(MDHThreadLocal.isOrgAdminOperationEnabled() && !directMDHTables.contains(rowObj.getOriginalTableName()) && MDHSettings.getInstance().getReferredMDHTables().contains(rowObj.getOriginalTableName())){
									throw new DataAccessException("You cannot do CRUD operations on helpdesk specific tables under ESM Directory : " + rowObj.getOriginalTableName());
								}
								// Runs for every action, whether or not HELPDESKID was touched.
								updatePortalTechIDColumn(dObj, rowObj);
								// Outside an MDH setup, rows of flexi personalization tables that
								// belong to a common list view are reset to common data.
								if(!MDHSettings.getInstance().isMDHSetup())
								{
									updateCommonFlexiListviewHelpdeskColumn(dObj, rowObj);
								}
							}
						}
					}
				}
				else if(pRequest.getOperationType() == PersistenceRequest.MODIFY ) 
				{
					// MODIFY path. A missing or empty DataObject, or one whose tables are all
					// framework tables, means the change, if any, arrives as an UpdateQuery.
					DataObject dObj = ((ModifyPersistenceRequest)pRequest).getDataObject();
					if(dObj == null || dObj.isEmpty() || hasFrameworkTable(dObj)) {
						UpdateQuery updateQuery = ((ModifyPersistenceRequest)pRequest).getUpdateQuery();
						if(updateQuery != null) {
							// Portal technician id columns are filled before the framework-table
							// check, so they are set for any table configured for them.
							updatePortalTechIDColumn(updateQuery);
							// hasValidData throws on out-of-range ids and returns false outside
							// MDH setup and helpdesk creation. So criteria are added only in those
							// two states.
							if(!hasFrameworkTable(updateQuery.getTableName()) && hasValidData(updateQuery)) {
								if(MDHThreadLocal.isRequestFromWeb() && !MDHSettings.getInstance().canAllowHelpdeskDBOperations(helpDeskStatus) ) {
									if(isTableAllowedForRetiredHelpdesk(updateQuery.getTableName())) {

									}
									else {
										logger.log(Level.WARNING, "Update operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
										throwDataAccessException("UPDATE_OPERATIONS_NOT_ALLOWED");
									}
								}
								// The table criteria from updateHelpdeskCriteria, the user
								// criteria and the CI criteria are ANDed together, then ANDed onto
								// the query's own criteria. Example: own criteria A, table
								// criteria H and user criteria U end as A AND (H AND U). A query
								// with no criteria of its own ends as H AND U.
								Criteria criteria = updateQuery.getCriteria(),userCriteria = null;
								Criteria additionalCriteria = MDHSettings.getInstance().updateHelpdeskCriteria(updateQuery.getTableName());
								userCriteria = getUserCriteria(updateQuery);
								Criteria ciCriteria = getCICriteria(updateQuery);
								if(userCriteria != null) {
									additionalCriteria = (additionalCriteria == null) ? userCriteria : additionalCriteria.and(userCriteria);
								}
								if(ciCriteria != null) {
									additionalCriteria = (additionalCriteria == null) ? ciCriteria : additionalCriteria.and(ciCriteria);
								}
								if(additionalCriteria != null) {
									criteria = (criteria==null) ? additionalCriteria : criteria.and(additionalCriteria);
									updateQuery.setCriteria(criteria);
								}

							}
						}
					}
					else {
						// Same retired-helpdesk gate as the ADD path, checked against the
						// DataObject's modified tables.
						if(MDHThreadLocal.isRequestFromWeb() && !MDHSettings.getInstance().canAllowHelpdeskDBOperations(helpDeskStatus) ) {
							if(isTableAllowedForRetiredHelpdesk(dObj)) {
							}
							else {
								logger.log(Level.WARNING, "Update operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
								throwDataAccessException("UPDATE_OPERATIONS_NOT_ALLOWED");
							}
						}
						List<ActionInfo> changes = dObj.getOperations();
						//if data object is having some operations, then probably adding or updating one or more records 
						if(changes != null && changes.size() > 0)
						{
							List<String> directMDHTables = MDHSettings.getInstance().getMDHTables();
							Row rowObj = null;
							if(MDHSettings.getInstance().isHelpDeskCreationInProcess()) {
								defaultHelpDeskId = MDHSettings.getInstance().getNewHelpDeskId();
							}
							for(ActionInfo action : changes) {
								rowObj = action.getValue();
								// isValidRow is given Row.UPDATE for every action here, inserts
								// included, so it reads each row's original HELPDESKID.
								if(isValidRow(rowObj, dObj, defaultHelpDeskId, Row.UPDATE) && directMDHTables.contains(rowObj.getOriginalTableName()) && !MDHSettings.getInstance().getCommonMDHTables().contains(rowObj.getOriginalTableName())){
									// By precedence the test is (nullable column and null original
									// value) or an id at or below zero. In that case only org
									// admin mode changes the row; otherwise the row is left as it
									// is.
									if(rowObj.getTableDefinition().getColumnDefinitionByName("HELPDESKID").isNullable() && rowObj.getOriginalValue("HELPDESKID") == null || defaultHelpDeskId <= 0){ //This nullable check is mainly for Common data or online migration data
										if (MDHThreadLocal.isOrgAdminOperationEnabled()){
											if (action.getOperation() == Row.UPDATE) {
												// In org admin mode an update may only keep a row
												// common. Updating a row that already had a helpdesk
												// fails.
												if(rowObj.getOriginalValue("HELPDESKID") == null) {
													rowObj.set("HELPDESKID", null);
													dObj.updateRow(rowObj);
												}
												else {
													throw new Exception("You cannot do CRUD operations on helpdesk specific tables under ESM Directory : " + rowObj.getOriginalTableName());
												}
											}
											else if(action.getOperation() == Row.INSERT) {
												rowObj.set("HELPDESKID", null);
												dObj.updateRow(rowObj);
											}
										}
									}
									else if(action.getOperation() == Row.UPDATE) {
										// Outside that case, both updates and inserts are stamped
										// with the current helpdesk id.
										rowObj.set("HELPDESKID", defaultHelpDeskId);
										dObj.updateRow(rowObj);
									}
									else if(action.getOperation() == Row.INSERT) {
										rowObj.set("HELPDESKID", defaultHelpDeskId);
										dObj.updateRow(rowObj);
									}
								}
								else if (MDHThreadLocal.isOrgAdminOperationEnabled() && !directMDHTables.contains(rowObj.getOriginalTableName()) && MDHSettings.getInstance().getReferredMDHTables().contains(rowObj.getOriginalTableName())){
									throw new DataAccessException("You cannot do CRUD operations on helpdesk specific tables under ESM Directory : " + rowObj.getOriginalTableName());
								}
								updatePortalTechIDColumn(dObj, rowObj);
								if(!MDHSettings.getInstance().isMDHSetup())
								{
									updateCommonFlexiListviewHelpdeskColumn(dObj, rowObj);
								}
							}
						}
					}
				}
				else if(pRequest.getOperationType() == PersistenceRequest.DELETE ) 
				{
					// DELETE path. Criteria are added only during an MDH setup, or while a
					// helpdesk is being created, updated or deleted.
					if(MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().isHelpDeskCreationInProcess() || MDHSettings.getInstance().isHelpDeskUpdateInProcess() || MDHSettings.getInstance().isHelpDeskDeletionInProcess()) {
						Criteria criteria = ((DeletePersistenceRequest)pRequest).getCriteria();
						// Criteria come from the request itself or, failing that, from its query.
						if(criteria == null && ((DeletePersistenceRequest)pRequest).getQuery() != null) {
							criteria = ((DeletePersistenceRequest)pRequest).getQuery().getCriteria();
						}
						if(criteria != null) {
							// The table comes from the leftmost leaf of the criteria tree; see
							// getTableName.
							String tableName = getTableName(criteria);
							// On a blocked helpdesk, a delete still goes on for allowed tables and
							// while a helpdesk deletion is in process.
							if(MDHThreadLocal.isRequestFromWeb() && !hasFrameworkTable(tableName) && !MDHSettings.getInstance().canAllowHelpdeskDBOperations(helpDeskStatus)) {
								if(isTableAllowedForRetiredHelpdesk(tableName)) {

								}
								else if(MDHSettings.getInstance().isHelpDeskDeletionInProcess()) {
									//Do Nothing. Allow for other Delete operations.
								}
								else {
									logger.log(Level.WARNING, "Delete operation is not allowed in 'Retired'/'License Expired' helpdesk instance.");
									throwDataAccessException("DELETE_OPERATIONS_NOT_ALLOWED");
								}
							}
							// The false flag differs from the true used for retrieve queries, and
							// the result may be null.
							Criteria additionalCriteria = MDHSettings.getInstance().updateHelpdeskCriteria(tableName,false);
							// A user_udf_delete in org admin mode drops these criteria.
							// getUserCriteriaForDelete also returns null in org admin mode, so
							// such a delete runs on the request's criteria alone.
							if(TRUE.equals(MDHThreadLocal.getAdditionalInfo("user_udf_delete")) && MDHThreadLocal.isOrgAdminOperationEnabled())
								additionalCriteria = null;
							// During a user_udf_delete in org admin mode, no extra criteria are
							// added.
							Criteria userCriteria = getUserCriteriaForDelete(tableName);
							if(userCriteria != null) {
								additionalCriteria = (additionalCriteria == null) ? userCriteria : additionalCriteria.and(userCriteria);
							}
							// Without a query, the extra criteria go into the delete info cached
							// on the request under the original criteria key. Context info that
							// already exists for that key is reused unchanged.
							if(((DeletePersistenceRequest)pRequest).getQuery() == null) {
								OperationInfo delInfo = (OperationInfo) ((DeletePersistenceRequest)pRequest).getContextInfo(criteria);
								if(delInfo == null) {
									if(additionalCriteria != null)
										delInfo = DeleteUtil.getDeleteInfo(tableName,criteria.and(additionalCriteria));
									else
										delInfo = DeleteUtil.getDeleteInfo(tableName,criteria);
									((DeletePersistenceRequest)pRequest).setContextInfo(criteria, delInfo);				
								}
							}
							else if(additionalCriteria != null) {
								((DeletePersistenceRequest)pRequest).getQuery().setCriteria(criteria.and(additionalCriteria));
							}
						}
						else {
							//Check for mdh_tables and directly referred mdh tables
							for(String tableName : pRequest.getTableList()) {
								// A delete with no criteria is refused when any listed table is an
								// MDH table or a referred PK user table.
								if(MDHSettings.getInstance().isMDHTable(tableName) || MDHSettings.getInstance().getReferredPKUserTables().contains(tableName)) {
									throw new DataAccessException("Deleting table data without criteria is not allowed : " + pRequest);
								}
							}
						}
					}
				}
			}
		}
		catch (DataAccessException dae) {
			// Rethrown before the generic handler below can wrap it.
			throw dae;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new DataAccessException(e.getMessage());
		}
		// Reached only when nothing was thrown. The request, possibly rewritten, is passed on.
		return nextPI.process(pRequest);
	}

	/**
	 * Exact, case-sensitive name match against writeAllowedRetiredHelpdeskTables.
	 */
	private boolean isTableAllowedForRetiredHelpdesk(String tableName) {
		if(writeAllowedRetiredHelpdeskTables.contains(tableName)) {
			return true;
		}
		return false;
	}

	/**
	 * Framework tables are ignored. The DataObject passes only if every remaining modified table
	 * is in the allowed set, and it also passes when no table was modified. The cast requires a
	 * WritableDataObject.
	 */
	private boolean isTableAllowedForRetiredHelpdesk(DataObject dObj) throws Exception{
		List<String> tableNames = ((WritableDataObject)dObj).getModifiedTables();
		if(tableNames != null && tableNames.size() > 0) {
			for(String tableName : tableNames) {
				if(!hasFrameworkTable(tableName) && !writeAllowedRetiredHelpdeskTables.contains(tableName)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Follows left children down to a leaf and returns that leaf's table alias. For (A.x = 1 AND
	 * B.y = 2) the result is A.
	 */
	private String getTableName(Criteria criteria)
	{
		while(criteria.getLeftCriteria()!=null)
		{
			criteria = criteria.getLeftCriteria();
		}
		return criteria.getColumn().getTableAlias();
	}

	/**
	 * Checks PK columns that have generated values or refer to MDH tables. During MDH setup or
	 * helpdesk creation it also checks FK columns whose parent is a referred MDH table. A numeric
	 * value outside isInAllowedRange throws, except an FK value for which
	 * isParentTableNullableMDHData finds a common parent row. Returns true only in those two
	 * states, which is what lets process add criteria.
	 */
	@SuppressWarnings("unchecked")
	private boolean hasValidData(UpdateQuery updateQuery) throws Exception{
		HashMap<Column,Object> updatedColumns = (HashMap<Column, Object>) updateQuery.getUpdateColumns();
		TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(updateQuery.getTableName());
		List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
		Object objectValue;
		Number value;
		for(String columnName:pkColumns){
			if(tableObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration() != null || MDHSettings.getInstance().isReferringMDHTable(tableObj, columnName)) {
				// Looks the value up by a Column built from the table and column name. A PK column
				// the update does not set yields null and fails the instanceof test, so it is
				// skipped.
				objectValue = updatedColumns.get(Column.getColumn(updateQuery.getTableName(), columnName));;
				if(objectValue instanceof Number)
				{
					value = (Number) objectValue;
					if(value != null && !MDHSettings.getInstance().isInAllowedRange(value.longValue())) {
						throw new DataAccessException("Invalid range provided for the PK column '"+columnName+"' in table '"+updateQuery.getTableName());
					}
				}
			}
		}
		// The PK checks above run in every state. The FK checks and the true result need MDH setup
		// or helpdesk creation.
		if(MDHSettings.getInstance().isMDHSetup() || MDHSettings.getInstance().isHelpDeskCreationInProcess())
		{
			List<ForeignKeyDefinition> fkdList = MetaDataUtil.getTableDefinitionByName(updateQuery.getTableName()).getForeignKeyList(); 
			if(fkdList != null && fkdList.size() > 0) 
			{
				if(updatedColumns != null && updatedColumns.size() > 0)
				{
					List<String> allMDHTables = MDHSettings.getInstance().getReferredMDHTables();
					for(ForeignKeyDefinition fkd : fkdList)
					{
						for(String childColumnName : fkd.childColumnNames())
						{
							// Columns referring to the portal technician user id are skipped.
							if(MDHSettings.getInstance().isReferringPortalTechUserIDColumn(fkd.getSlaveTableName(), childColumnName)) {
								continue;
							}
							if(allMDHTables.contains(fkd.parentTableName()))
							{
								objectValue = updatedColumns.get(Column.getColumn(fkd.getSlaveTableName(), childColumnName));
								if(objectValue instanceof Number)
								{
									value = (Number) objectValue;
									if(value != null && !MDHSettings.getInstance().isInAllowedRange(value.longValue()) && !isParentTableNullableMDHData(tableObj, childColumnName, value.longValue())){
										throw new DataAccessException("Invalid range provided for the column '"+childColumnName+"' in table '"+updateQuery.getTableName());
									}
								}
							}
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Validates one row of an add or modify request. It returns true or throws, and never returns
	 * false. All checks are skipped for asset builds, for helpdesk creation or update, and in org
	 * admin mode. For MDH tables it also overwrites a different HELPDESKID with the current id,
	 * except for PortalUsers when the user is an organization admin.
	 */
	@SuppressWarnings("unchecked")
	private boolean isValidRow(Row rowObj, DataObject dObj, Long defaultHelpDeskId, int operation) throws Exception { //operation : 1 - insert, 2 - update,3- delete
		if(!MDHSettings.getInstance().isAssetBuild() && !MDHSettings.getInstance().isHelpDeskCreationInProcess() 
				&& !MDHSettings.getInstance().isHelpDeskUpdateInProcess() && !MDHThreadLocal.isOrgAdminOperationEnabled()){
			List<String> mdhTables = MDHSettings.getInstance().getMDHTables();
			//Validations related to MDH Table 
			boolean isCommonData = false;
			if(mdhTables.contains(rowObj.getOriginalTableName()))
			{
				// Current value, which the caller may already have set. The original value is read
				// below.
				Long existingHelpDeskId = (Long)rowObj.get("HELPDESKID");
				// A null or matching id, or PortalUsers under an organization admin, keeps its
				// value. The empty branch is that keep case.
				if(existingHelpDeskId == null || existingHelpDeskId.equals(defaultHelpDeskId) || ("PortalUsers".equals(rowObj.getOriginalTableName()) && MDHSettings.getInstance().isOrganizationAdmin())) { //PortalUsers has a common helpdeskid skip. 
				}
				else {
					//Update the helpdeskid based on the filter value
					rowObj.set("HELPDESKID", defaultHelpDeskId);
				}
				//For UPDATE operation if helpdesk is set as null(common data) then throw exception.
				Long oldHelpDeskId = (Row.INSERT == operation)?null:(Long) rowObj.getOriginalValue("HELPDESKID");
				// Example with the thread on helpdesk 7: an update of a row stored with null
				// HELPDESKID that now holds 7 fails as an update of common data. A row stored
				// under helpdesk 4 fails as a change to another helpdesk.
				if(Row.UPDATE == operation && oldHelpDeskId == null && existingHelpDeskId != null){
					throw new Exception("You are not allowed to update the common data");
				}
				else if(oldHelpDeskId != null && !oldHelpDeskId.equals(defaultHelpDeskId)){
					throw new Exception("You are currently using '"+MDHSettings.getInstance().getHelpdeskDetails().get(defaultHelpDeskId)+"' and cannot do CRUD operation on other servicedesk instance '"+MDHSettings.getInstance().getHelpdeskDetails().get(oldHelpDeskId)+"'");
				}
				// Common data means a nullable HELPDESKID that is still null after the step above.
				// Such rows skip the PK range check.
				isCommonData = rowObj.getTableDefinition().getColumnDefinitionByName("HELPDESKID").isNullable() && rowObj.get("HELPDESKID") == null ? true:false;
			}
			//Validations related to the PK column of the MDH table
			List<String> pkColumns = rowObj.getPKColumns();
			TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(rowObj.getOriginalTableName());
			Object objectValue;
			Number value;
			if(!isCommonData){
				for(String columnName:pkColumns)
				{
					// A numeric PK value referring to an MDH table must be in the allowed range,
					// unless it points at a common row of a parent with a nullable HELPDESKID.
					if(MDHSettings.getInstance().isColumnReferringMDHTable(tableObj, columnName))
					{
						objectValue = rowObj.get(columnName);
						if(objectValue instanceof Number)
						{
							value = (Number) objectValue;
							if(value != null && !MDHSettings.getInstance().isInAllowedRange(value.longValue()) && !isParentTableNullableMDHData(tableObj, columnName, value.longValue())){
								throw new DataAccessException("Invalid range provided for the PK column '"+columnName+"' in table '"+rowObj.getOriginalTableName());
							}
						}
					}
				}
			}
			//Validations related to the FK column of the table
			List<ForeignKeyDefinition> fkdList = rowObj.getTableDefinition().getForeignKeyList(); 
			if(fkdList != null && fkdList.size() > 0) 
			{
				List<String> referredMDHTables = MDHSettings.getInstance().getReferredMDHTables();
				for(ForeignKeyDefinition fkd : fkdList)
				{
					for(String childColumnName : fkd.childColumnNames())
					{
						if(MDHSettings.getInstance().isReferringPortalTechUserIDColumn(fkd.getSlaveTableName(), childColumnName)) {
							continue;
						}
						objectValue = rowObj.get(childColumnName);
						if(objectValue instanceof Number)
						{
							value = (Number) objectValue;
							// Only FK values that are set and differ from the original value are
							// checked, so unchanged references on an update pass.
							if(value != null && !value.equals(rowObj.getOriginalValue(childColumnName)))
							{
								// User references outside skipUserValidationTables are checked
								// only in MDH setup without skipUserValidation. The id must be a
								// system-generated user, a PortalUsers USERID or PortalTechnicians
								// ID row in this DataObject, or a portal user according to
								// MDHUsers.
								if(MDHSettings.getInstance().isColumnReferringUserTable(fkd.getSlaveTableName(), childColumnName) && !MDHSettings.getInstance().skipUserValidationTables.contains(rowObj.getOriginalTableName())){
									if (MDHSettings.getInstance().isMDHSetup() && !MDHThreadLocal.skipUserValidation() && !MDHUsers.getInstance().getSystemGeneratedUserIds().contains(value.longValue()) && dObj.getRow("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), (Long)value, QueryConstants.EQUAL)) == null && 
											dObj.getRow("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "ID"), (Long)value, QueryConstants.EQUAL)) == null && !MDHUsers.getInstance().isPortalUser((Long)value)){
										throw new DataAccessException("Invalid userid provided for the column '" + fkd.childColumnNames().get(0) + "' in table '" + rowObj.getOriginalTableName());
									}
								}
								else if(MDHSettings.getInstance().isColumnReferringCITable(fkd.getSlaveTableName(), fkd.childColumnNames().get(0)))
								{
									// A CI reference passes when the DataObject has a parent row
									// or the id is in the allowed range. hasParenTableDataIndobj
									// may throw on its own.
									if(!hasParenTableDataIndobj(dObj, fkd, value) && !MDHSettings.getInstance().isInAllowedRange(value.longValue())){
										throw new DataAccessException("Invalid ciid provided for the column '"+fkd.childColumnNames().get(0)+"' in table '"+rowObj.getOriginalTableName());
									}
								}
								else if(referredMDHTables.contains(fkd.parentTableName())) 
								{
									//TO Check for FK column for helpdeskid as null in parent table.
									if(mdhTables.contains(fkd.parentTableName()) && MetaDataUtil.getTableDefinitionByName(fkd.parentTableName()).getColumnDefinitionByName("HELPDESKID").isNullable()) {
										if(MDHSettings.getInstance().isMDHSetup() && !hasParenTableDataIndobj(dObj, fkd, value)) {
											String tableName = fkd.parentTableName();
											Criteria criteria = new Criteria(Column.getColumn(tableName, fkd.parentColumnNames().get(0)),value, QueryConstants.EQUAL);
											DataObject dObject = PersistenceUtil.getPurePersistenceLite().get(tableName, criteria);
											if(dObject.containsTable(tableName) == false) { //No such id exist in parent table.
												throw new DataAccessException("Invalid value provided for the column '"+fkd.childColumnNames().get(0)+"' in table '"+rowObj.getOriginalTableName());
											}
										}
									}
									else if(!MDHSettings.getInstance().isInAllowedRange(value.longValue()) && !isParentTableNullableMDHData(tableObj, fkd.childColumnNames().get(0), value.longValue()))
									{
										throw new DataAccessException("Invalid range provided for the column '"+fkd.childColumnNames().get(0)+"' in table '"+rowObj.getOriginalTableName());
									}
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Returns true when an FK whose first child column is columnName points to a direct MDH table
	 * with a nullable HELPDESKID, and that parent has a row keyed by columnValue on its first key
	 * column. Exceptions are printed and give false.
	 */
	private boolean isParentTableNullableMDHData(TableDefinition tableObj, String columnName, Long columnValue) {
		List<ForeignKeyDefinition> fkdList = tableObj.getForeignKeyList();
		try {
			if(fkdList != null) {
				TableDefinition parentTableObj;
				DataObject dObj;
				for(ForeignKeyDefinition fkd : fkdList) {
					if(columnName.equals(fkd.childColumnNames().get(0)) && MDHSettings.getInstance().isDirectMDHTable(fkd.parentTableName())) {
						parentTableObj = MetaDataUtil.getTableDefinitionByName(fkd.parentTableName());
						if(parentTableObj.getColumnDefinitionByName("HELPDESKID").isNullable()) {
							dObj = PersistenceUtil.getPurePersistenceLite().get(fkd.parentTableName(), new Criteria(Column.getColumn(fkd.parentTableName(), fkd.parentColumnNames().get(0)), columnValue, QueryConstants.EQUAL));
							if(dObj.containsTable(fkd.parentTableName())) {
								return true;
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Scans the parent table's rows in the DataObject and returns true when any of them has a
	 * non-null first key column. The scan stops at a common row of a direct MDH table with a
	 * nullable HELPDESKID. Before reaching such a row, a numeric key out of range throws.
	 */
	private boolean hasParenTableDataIndobj(DataObject dObj, ForeignKeyDefinition fkd, Number value) throws Exception{
		boolean hasParentTable = false;
		Iterator itr = dObj.getRows(fkd.parentTableName());
		Row row;
		while(itr.hasNext()) {
			row = (Row) itr.next();
			Object parentColumnValue = row.get(fkd.parentColumnNames().get(0));
			if(parentColumnValue != null) {
				hasParentTable = true;
				TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(fkd.parentTableName());
				if(MDHSettings.getInstance().isDirectMDHTable(fkd.parentTableName()) && tableObj.getColumnDefinitionByName("HELPDESKID").isNullable() && row.get("HELPDESKID") == null) {
					break;
				}
				if(parentColumnValue instanceof Number && !MDHSettings.getInstance().isInAllowedRange(((Number)parentColumnValue).longValue())) {
					throw new DataAccessException("Invalid range provided for the column '"+fkd.childColumnNames().get(0)+"' in table '"+fkd.childTableName());
				}
			}
		}
		return hasParentTable;
	}

	/**
	 * A table counts as a framework table when its module, as MetaDataUtil reports it, is not in
	 * allowedModules. A table of the Asset module, for instance, is not.
	 */
	private boolean hasFrameworkTable(String tableName) throws Exception{
		if(allowedModules.contains(MetaDataUtil.getModuleNameOfTable(tableName))) {//Add more modules whose table should apply logic
			return false;
		}
		return true;
	}

	/**
	 * The DataObject counts as framework only when none of its tables belongs to an allowed
	 * module. One Helpdesk table is enough for false, and an empty table list gives true.
	 */
	private boolean hasFrameworkTable(DataObject dObj) throws Exception{
		List<String> tableNames = dObj.getTableNames();
		for(String tableName : tableNames) {
			if(allowedModules.contains(MetaDataUtil.getModuleNameOfTable(tableName))) {//Add more modules whose table should apply logic
				return false;
			}
		}
		return true;
	}

	public void cleanup() 
	{
	}

	public void setNextInterceptor(PersistenceInterceptor nextPI) {
		this.nextPI = nextPI;
	}

	/**
	 * Short name the interceptor reports for itself.
	 */
	public String getInterceptorName() {
		return "QRY";
	}

	private Criteria getCICriteria(UpdateQuery updateQuery) throws Exception {
		// Each updated column that refers to the CI table is limited, by IN, to the CIID
		// values of PortalUsers under the current helpdesk. The conditions are ANDed. Returns null
		// when no such column is updated.
		if(MDHSettings.getInstance().getReferredCITables().containsKey(updateQuery.getTableName())) {//Checking the table is a reffered user (CI) table.
			ArrayList<String> referredCIColumns = new ArrayList<String>();
			HashMap updateColumns = (HashMap) updateQuery.getUpdateColumns();
			Iterator keyIterator = updateColumns.keySet().iterator();
			while (keyIterator.hasNext()) {
				Column key = (Column) keyIterator.next();
				if(MDHSettings.getInstance().isColumnReferringCITable(updateQuery.getTableName(), key.getColumnName())) {//Checking any ci columns in update table.
					referredCIColumns.add(key.getColumnName());
				} 
			}
			if (referredCIColumns.size() > 0) {
				// The sub-query selects PortalUsers CIID, passes through updateHelpdeskCriteria,
				// and is wrapped as a derived column named REQUESTERID.
				SelectQuery portalUserSubQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
				portalUserSubQuery.addSelectColumn(Column.getColumn("PortalUsers", "CIID"));
				MDHSettings.getInstance().updateHelpdeskCriteria(portalUserSubQuery);
				DerivedColumn column = new DerivedColumn(REQUESTERID, portalUserSubQuery);
				Criteria ciCriteria = null,criteria = null;
				for(String columnName : referredCIColumns) {
					criteria = new Criteria(Column.getColumn(updateQuery.getTableName(), columnName),column, QueryConstants.IN);
					if(ciCriteria == null) {
						ciCriteria = criteria;
					}
					else {
						ciCriteria = ciCriteria.and(criteria);
					}
				}
				return ciCriteria;
			}
		}
		return null;
	}
	/**
	 * Limits each user-referring column of an update on a referred user table to USERIDs from a
	 * PortalUsers sub-query passed through updateHelpdeskCriteria. Returns null when there is no
	 * helpdesk id or in org admin mode. When no such column is updated but the table is a referred
	 * PK user table, the first configured user column is used, so the update is still confined.
	 * Example: OWNER and REQ give (OWNER IN sub OR OWNER = null) AND (REQ IN sub OR REQ = null).
	 */
	private Criteria getUserCriteria(UpdateQuery updateQuery) throws Exception {
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		if(helpdeskId != null && !MDHThreadLocal.isOrgAdminOperationEnabled()) {
			if(MDHSettings.getInstance().getReferredUserTables().containsKey(updateQuery.getTableName())) {//Checking the table is a reffered user (USERID) table.
				ArrayList<String> referredUserColumns = new ArrayList<String>();
				HashMap updateColumns = (HashMap) updateQuery.getUpdateColumns();
				Iterator keyIterator = updateColumns.keySet().iterator();
				while (keyIterator.hasNext()) {
					Column key = (Column) keyIterator.next();
					if(MDHSettings.getInstance().isColumnReferringUserTable(updateQuery.getTableName(), key.getColumnName())) {//Checking any user columns in update table.
						referredUserColumns.add(key.getColumnName());
					}
				}
				if(referredUserColumns.size() == 0 && MDHSettings.getInstance().getReferredPKUserTables().contains(updateQuery.getTableName())){
					// The configured entry is either one column name or a list of names, of which
					// only the first is used.
					Object columnObj = MDHSettings.getInstance().getReferredUserTables().get(updateQuery.getTableName());
					if (columnObj instanceof String){
						referredUserColumns.add((String)columnObj);
					}
					else{
						referredUserColumns.add(((ArrayList<String>)columnObj).get(0));
					}
				}
				if (referredUserColumns.size() > 0) {
					SelectQueryImpl portalUserSubQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
					portalUserSubQuery.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
					MDHSettings.getInstance().updateHelpdeskCriteria(portalUserSubQuery);
					DerivedColumn column = new DerivedColumn("USERID", portalUserSubQuery);
					Criteria userCriteria = null,criteria = null;
					for(String columnName : referredUserColumns) {
						criteria = new Criteria(Column.getColumn(updateQuery.getTableName(), columnName),column, QueryConstants.IN);
						// Rows where the column is null also match. For column C the result is (C
						// IN sub-query OR C = null).
						criteria = criteria.or(new Criteria(Column.getColumn(updateQuery.getTableName(), columnName), null, QueryConstants.EQUAL));
						if(userCriteria == null) {
							userCriteria = criteria;
						}
						else {
							userCriteria = userCriteria.and(criteria);
						}
					}
					return userCriteria;
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Delete counterpart, active only in MDH setup with a helpdesk id and outside org admin mode,
	 * and only for referred PK user tables. It limits the first configured user column to
	 * PortalUsers USERIDs under the helpdesk criteria, with no null match, unlike the update
	 * criteria.
	 */
	private Criteria getUserCriteriaForDelete(String tableName) throws Exception {
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		if(MDHSettings.getInstance().isMDHSetup() && helpdeskId != null && !MDHThreadLocal.isOrgAdminOperationEnabled()) {
			if(MDHSettings.getInstance().getReferredPKUserTables().contains(tableName)) {//Checking the table is a reffered user (USERID) table.
				Object columnObj = MDHSettings.getInstance().getReferredUserTables().get(tableName);
				String columnName = null;
				if (columnObj instanceof String){
					columnName = (String)columnObj;
				}
				else{
					columnName = ((ArrayList<String>)columnObj).get(0);
				}
				SelectQueryImpl portalReqSubQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
				portalReqSubQuery.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
				MDHSettings.getInstance().updateHelpdeskCriteria(portalReqSubQuery);
				DerivedColumn column = new DerivedColumn("USERID", portalReqSubQuery);
				return new Criteria(Column.getColumn(tableName, columnName),column, QueryConstants.IN);
			}
			return null;
		}
		return null;
	}

	/**
	 * Stores errorCode###helpdeskId under the current thread id unless a message containing ### is
	 * already stored, so the first error is kept. Example: RESTRICTED_ACCESS on helpdesk 12 stores
	 * RESTRICTED_ACCESS###12. The id is read before removeHelpdesk clears it, and the method
	 * always ends by throwing.
	 */
	private void throwDataAccessException(String errorCodeMsg) throws Exception {
		Long currentThreadId = Thread.currentThread().getId();
		String threadMsg = MDHSettings.getInstance().getMDHErrorMessage(currentThreadId);
		if(threadMsg == null || !threadMsg.contains("###")) {
			Long helpdeskId = MDHThreadLocal.getHelpdesk();
			MDHSettings.getInstance().setMDHErrorMessage(currentThreadId, errorCodeMsg+"###"+helpdeskId);
		}
		MDHThreadLocal.removeHelpdesk();
		throw new DataAccessException(errorCodeMsg);
	}

	/**
	 * Each configured entry has the form userColumn###idColumn. The id column takes the ID of the
	 * PortalUsers row in this DataObject with that USERID under the thread's helpdesk, or else the
	 * value from getPortalUserPKID.
	 */
	private void updatePortalTechIDColumn(DataObject dObj, Row rowObj) throws DataAccessException, Exception
	{
		if(MDHSettings.getInstance().isReferringPortalTechnicianTable(rowObj.getOriginalTableName())) {
			for(String columns: MDHSettings.getInstance().getPortalTechnicianRefTables().get(rowObj.getOriginalTableName())) {
				String[] columnNames = columns.split("###");
				Long userId = (Long)rowObj.get(columnNames[0]);
				Object pkId = null;
				if(userId != null) {
					if(dObj.containsTable("PortalUsers")) {
						Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL);
						cri = cri.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
						Row userRow = dObj.getRow("PortalUsers", cri);
						if(userRow != null) {
							pkId = userRow.get("ID");
						}
					}
					if(pkId == null) {
						pkId = MDHSettings.getInstance().getPortalUserPKID(userId);
					}
				}
				// Also runs when userId is null, which sets the id column to null.
				rowObj.set(columnNames[1], pkId);
				dObj.updateRow(rowObj);
			}
		}
	}

	/**
	 * Rewrites the id column only when the user column is among the updated columns. The id comes
	 * from a PortalUsers query passed through updateHelpdeskCriteria.
	 */
	private void updatePortalTechIDColumn(UpdateQuery updateQuery) throws Exception
	{
		if(MDHSettings.getInstance().isReferringPortalTechnicianTable(updateQuery.getTableName())) {
			for(String columns: MDHSettings.getInstance().getPortalTechnicianRefTables().get(updateQuery.getTableName())) {
				String[] columnNames = columns.split("###");
				Column userCol = new Column(updateQuery.getTableName(), columnNames[0]);
				if(updateQuery.getUpdateColumns().containsKey(userCol)) {
					updateQuery.setUpdateColumn(columnNames[1], getPortalUserPKID((Long)updateQuery.getUpdateColumns().get(userCol)));
				}
			}
		}
	}

	/**
	 * Returns the ID of the first PortalUsers row with this USERID once the query has passed
	 * through updateHelpdeskCriteria. Returns null when no row matched or userID is null.
	 */
	private Long getPortalUserPKID(Long userID) throws Exception {
		if(userID == null) {
			return null;
		}
		Long toReturn = null;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
		sql.addSelectColumn(Column.getColumn("PortalUsers", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"),userID,QueryConstants.EQUAL));
		MDHSettings.getInstance().updateHelpdeskCriteria(sql);
		DataObject dObj = DataAccess.get(sql);
		if(dObj.containsTable("PortalUsers")) {
			Row row = dObj.getFirstRow("PortalUsers");
			toReturn = (Long) row.get("ID");
		}
		return toReturn;
	}

	/**
	 * Empty body, so the bean configuration is ignored.
	 */
	public void setBeanConfiguration(DataObject beanDO) {
	}

	/**
	 * Only rows of flexi personalization tables whose VIEWID is a common list view are changed.
	 */
	private void updateCommonFlexiListviewHelpdeskColumn(DataObject dObj, Row rowObj) throws DataAccessException, Exception{
		if(MDHSettings.getInstance().isFlexiPersonalizationInvolvedTable(rowObj.getOriginalTableName())) {
			Long viewId = (Long) rowObj.get(VIEWID);
			if(MDHSettings.getInstance().isCommonFlexiListview(viewId)) {
				rowObj.set("HELPDESKID", null);
				dObj.updateRow(rowObj);
			}
		}
	}
}
