package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDHSettings {
	
	private static Logger out = Logger.getLogger(MDHSettings.class.getName());
	private List<String> mdhtables = null;
	private List<String> referredMDHTables = null;
	private List<String> referredNullableMDHTables = null;
	private List<String> dynamicTablesList = null;
	private Map<String, Object> referredUserTables = new LinkedHashMap<>();
	private Map<String, Object> referredCITables = new LinkedHashMap<>();
	private List<String> referredPKUserTables = new ArrayList();
	private Map<Long, String> portalStatus = null;
	private Map<Long, String> portalTypes = null;
	private CustomMap<Long, String> portalTypeShortNames = null;
	private boolean isDynamicTablesLoaded = false;
	private CustomMap<Long, String> portalShortNamesForHelpdesk = null;
	
	
	/**
	 * Walks the foreign keys that point at tableName's primary key and records, for each child
	 * table, the column or columns that refer to it. A value stays a String while one column is
	 * known and becomes an ArrayList once a second one is merged in. PortalUsers and
	 * PortalTechnicians are never recorded.
	 */
	private void loadReferredTables(String tableName, Map referredTableObj) throws Exception {
        List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
        if (referringTables != null && referringTables.size() > 0) {
            for (ForeignKeyDefinition fkd : referringTables) {
            	TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
            	List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
            	if(pkColumns.contains(fkd.parentColumnNames().get(0)) && !"PortalUsers".equals(fkd.getSlaveTableName()) && !"PortalTechnicians".equals(fkd.getSlaveTableName())){
            		// Only a child seen for the first time can trigger recursion, and the else
            		// branch never recurses, so a cycle of foreign keys cannot loop forever.
            		if (!referredTableObj.containsKey(fkd.getSlaveTableName())) {
            			Map relationshipColumns = getRelationshipColumns(tableName, fkd.getSlaveTableName(),false);
            			referredTableObj.put(fkd.getSlaveTableName(),relationshipColumns.get(fkd.getSlaveTableName()));
            			List<ForeignKeyDefinition> fkdReferringTables = MetaDataUtil.getReferringForeignKeyDefinitions(fkd.getSlaveTableName());
            			if(fkdReferringTables != null && fkdReferringTables.size() > 0){
            				for(ForeignKeyDefinition fkdReferringTable : fkdReferringTables){
            					Map<String, String> fkdRelationshipColumns = getRelationshipColumns(fkd.getSlaveTableName(), fkdReferringTable.getSlaveTableName(),false);
            					// Descends into the child only when a table referring to it gives,
            					// for the child, the same relationship value the child has towards
            					// tableName. The break means the child is walked at most once per
            					// call.
            					if(relationshipColumns.get(fkd.getSlaveTableName()).equals(fkdRelationshipColumns.get(fkd.getSlaveTableName()))){
            						loadReferredTables(fkd.getSlaveTableName(), referredTableObj);
            						break;
            					}
            				}
            		    }
            			
            		} else {
            			// A child that is already known gets its columns merged. A String value is
            			// promoted to a list first, and duplicates are skipped.
            			ArrayList columnNames = new ArrayList();
            			if(referredTableObj.get(fkd.getSlaveTableName()) instanceof String){
            				columnNames.add(referredTableObj.get(fkd.getSlaveTableName()));
            			}else{
            				columnNames =  (ArrayList) referredTableObj.get(fkd.getSlaveTableName());
            			}
            			// With the last argument true, the value read here is cast to ArrayList,
            			// unlike the single-value lookups above.
            			Map relationshipColumns = getRelationshipColumns(tableName, fkd.getSlaveTableName(),true);
            			for(Object fkColumnName :((ArrayList)relationshipColumns.get(fkd.getSlaveTableName()))){
            				if(!columnNames.contains((String)fkColumnName)){
            					columnNames.add((String)fkColumnName);
            				}
            			}
            			referredTableObj.put(fkd.getSlaveTableName(), columnNames);
            		}
            	}
            }
        }
    }
	
	protected boolean isColumnReferringUserTable(String tableName, String columnName) {
        if (referredUserTables.containsKey(tableName)) {
        	Object referredColumnObj = referredUserTables.get(tableName);
        	if((referredColumnObj instanceof String && referredColumnObj.equals(columnName)) || (referredColumnObj instanceof ArrayList && ((ArrayList)referredColumnObj).contains(columnName))){
        		return true;
        	}
        }
        return false;
    }
	
	protected boolean isColumnReferringCITable(String tableName, String columnName) {
		if (referredCITables.containsKey(tableName)) {
	        Object referredColumnObj = referredCITables.get(tableName);
	        return (referredColumnObj instanceof String && referredColumnObj.equals(columnName)) || (referredColumnObj instanceof ArrayList && ((ArrayList)referredColumnObj).contains(columnName));
	    }
        return false;
    }
	
	
	private void loadUserReferredTables(String tableName) throws Exception {
        List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
        if (referringTables != null && referringTables.size() > 0) {
            for (ForeignKeyDefinition fkd : referringTables) {
            	Map<String, String> relationshipColumns=getRelationshipColumns(tableName, fkd.getSlaveTableName(),false);
            	TableDefinition childTableObj = MetaDataUtil.getTableDefinitionByName(fkd.getSlaveTableName());
            	List<String> childPkColumns = childTableObj.getPrimaryKey().getColumnList();
            	if(!referredPKUserTables.contains(fkd.getSlaveTableName()) && !mdhtables.contains(fkd.getSlaveTableName()) && childPkColumns.contains(relationshipColumns.get(fkd.getSlaveTableName()))){
            		referredPKUserTables.add(fkd.getSlaveTableName());
            		if("SDUser".equals(fkd.getSlaveTableName())){
            			loadUserReferredTables(fkd.getSlaveTableName());
            		}
            	}
            }
        }
        
    }
	
	
	/**
	 * Appends "_HD_<id>" for a non-default helpdesk. For example, "RequestView" in helpdesk 5
	 * becomes "RequestView_HD_5", and "RequestView_HD_5" is returned unchanged because its suffix
	 * matches. "X_HD_3" in helpdesk 5 becomes "X_HD_3_HD_5".
	 */
	public String getPortalViewName(String viewName){
        try {
            // Org-admin operations always resolve against the default helpdesk id instead of the
            // thread-local one.
            Long helpdeskId = MDHThreadLocal.isOrgAdminOperationEnabled() ? getDefaultHelpdeskId(): MDHThreadLocal.getHelpdesk();
            Long origViewHelpdeskId = null;
            
            if (viewName != null && helpdeskId != null) {
            	
            	// The check is greater than zero, so a name that starts with "_HD_" is not treated
            	// as suffixed. A suffix that is not a number returns the name as is.
            	if(viewName.lastIndexOf("_HD_")>0){
                    try{
                    origViewHelpdeskId = Long.valueOf(viewName.substring(viewName.lastIndexOf("_HD_")+4,viewName.length()));
                    }catch(NumberFormatException num){
                        return viewName;
                    }
                }
                if (!viewName.contains("RelView") && !viewName.equals("ChooserListTypeInline") && !viewName.equals("Changes") && !isDefaultHelpdesk(helpdeskId) && !helpdeskId.equals(origViewHelpdeskId)) {
                    viewName += "_HD_" + helpdeskId;
                }
            } else {
                if (helpdeskId == null) {
                    // The exception is caught below and only printed, so a null helpdesk still
                    // returns viewName unchanged.
                    throw new Exception("Servicedesk instance ID cannot be NULL.");
                }
            }
            
        } catch (Exception e) {
        e.printStackTrace(); 
        }
        return viewName;
  
    }
	
	/**
	 * Says whether dynamic tables are already loaded. With the SDP repository and shared caching
	 * on, the answer comes from the common cache. Boolean.valueOf gives false for null or any text
	 * other than "true", which forces a reload. Without that repository, it is always false
	 * outside a migration operation. Any error also gives false.
	 */
	private boolean hasDynamicTableCache() {
        try {
            Object cacheRepositoryObj = CacheManager.getCacheRepository();
            SDPCacheRepositoryImpl cacheRepository = null;
            if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
                cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
            }
            if(cacheRepository!=null){
                // Locally loaded flag is trusted only when the shared cache is not in use
                if(isDynamicTablesLoaded && !cacheRepository.getCachingStatus()){
                    return true;
                }
                List tables = new ArrayList();
                tables.add("DynamicTables");
                String dynamicData = (String) cacheRepository.getFromCommonCache("DYNAMIC_TABLES", tables, true);
                return Boolean.valueOf(dynamicData);
            }
            if(!isMigrationOperationInvoked()){
                return false;
            }
            return isDynamicTablesLoaded;
        } catch (Exception e) {
            out.log(Level.INFO, "Error while fetching dynamic table details from cache.");
            return false;
        }
    }
	
	/**
	 * Reloads the DynamicTables rows and reconciles the three table lists against the previous
	 * load by size. With fewer rows now, tables that are no longer listed are removed. With more
	 * rows, every current table is re-added, and the add ignores duplicates.
	 */
	private void loadDynamicTables() {
        out.log(Level.FINE, "Loading dynamic table");
        try {
            List<String> tableList = new ArrayList<>();
            List<String> existingTableList = dynamicTablesList;
            if(existingTableList == null){
                existingTableList = new ArrayList<>();
            }
            Row rowObj = null;
            DataObject dObject = DataAccess.get("DynamicTables", new Criteria(Column.getColumn("DynamicTables", "HELPDESKID"), null, 1));
            if (dObject.containsTable("DynamicTables")) {
                for (Iterator it = dObject.getRows("DynamicTables"); it.hasNext();) {
                    rowObj = (Row) it.next();
                    tableList.add((String) rowObj.get("TABLENAME"));
                }
            }
            if(existingTableList != null){
                if(existingTableList.size() > tableList.size()){
                    for(String tableName : existingTableList){
                        if(!tableList.contains(tableName)){
                            if(mdhtables.contains(tableName)){
                                mdhtables.remove(tableName);
                            }
                            if(referredMDHTables.contains(tableName)){
                                referredMDHTables.remove(tableName);
                            }
                            if(referredNullableMDHTables.contains(tableName)){
                                referredNullableMDHTables.remove(tableName);
                            }
                        }
                    }
                }else if(existingTableList.size() < tableList.size()){
                    for(String tableName : tableList){
                        addToMDHTableLocalCache(tableName);
                    }
                }
            }else{
                if(tableList.size() > 0){
                    for(String tableName : tableList){
                        if(!referredMDHTables.contains(tableName)){
                            addToMDHTableLocalCache(tableName);
                        }
                    }
                }
            }
            Object cacheRepositoryObj = CacheManager.getCacheRepository();
            SDPCacheRepositoryImpl cacheRepository = null;
            if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
                cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
            }
            if(cacheRepository!=null){
                List tables = new ArrayList();
                tables.add("DynamicTables");
                // Marks the shared cache as loaded. The local flag is set only when shared caching
                // is off or, without the repository, during migration, which matches the checks in
                // hasDynamicTableCache.
                cacheRepository.addToCommonCache("DYNAMIC_TABLES", "true", tables);
                if(!cacheRepository.getCachingStatus()){
                    isDynamicTablesLoaded = true;
                }
            }else if (isMigrationOperationInvoked()) {
                isDynamicTablesLoaded = true;
            }
            // Reached only when no exception was thrown. On failure the previous list stays in
            // place for the next size comparison.
            dynamicTablesList = tableList;
        } catch (Exception e) {
        	out.log(Level.INFO, "Error while loading dynamic table details into cache.");
        }
    }
	
	/**
	 * A table counts as referred only if it is a direct helpdesk table or one of its master tables
	 * is already in the lists. A child handled before its master is therefore not added.
	 */
	private void addToMDHTableLocalCache(String tableName) throws Exception{
        try{
            if(isDirectHelpdeskTable(tableName)){
                if(!mdhtables.contains(tableName)){
                    mdhtables.add(tableName);
                }
                if(!referredMDHTables.contains(tableName)){
                    referredMDHTables.add(tableName);
                }
                // Assumes a direct helpdesk table has a HELPDESKID column. If that lookup fails,
                // the outer catch logs it after the first two lists were already updated.
                if(MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName("HELPDESKID").isNullable() && !referredNullableMDHTables.contains(tableName)){
                    referredNullableMDHTables.add(tableName);
                }
            }else{
                try{
                // Probe call: a table whose master tables cannot be read is skipped silently.
                MetaDataUtil.getMasterTableNames(tableName);
                }catch(Exception e){
                    return;
                }
                for(Object masterTable : MetaDataUtil.getMasterTableNames(tableName)){
                    if(referredMDHTables.contains(masterTable.toString()) && !referredMDHTables.contains(tableName)){
                        referredMDHTables.add(tableName);
                    }
                    if(referredNullableMDHTables.contains(masterTable.toString()) && !referredNullableMDHTables.contains(tableName)){
                        referredNullableMDHTables.add(tableName);
                    }
                }
            }
        }catch(Exception e){
            out.log(Level.INFO, "While loading dynamic table cache, The table {0} which is not exist in DB but present in the dynamic table", tableName);
            e.printStackTrace();
        }
    }
	
	 

	 /**
	  * Resolves the per-helpdesk copy "<template>_<id>". For example, "Workorder" in helpdesk 7
	  * becomes "Workorder_7" when that definition exists. The template name is returned for a null
	  * or default helpdesk, for CIType in any case, for a missing definition, or on error.
	  */
	 public String getDynamicTableName(String templateTableName){
        try{ 
            Long helpdeskId =MDHThreadLocal.getHelpdesk();
            if (helpdeskId != null && !isDefaultHelpdesk(helpdeskId) && !"CIType".equalsIgnoreCase(templateTableName )) {
                TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(templateTableName + "_" + helpdeskId);
                if(tableObj == null){
                    return templateTableName;
                }
                return tableObj.getTableName();
            } 
            return templateTableName;
        } catch (Exception e) {
        e.printStackTrace(); 
        }
        return templateTableName;
  
    }
	 
	 /**
	  * Loaded lazily. If the table is absent, portalStatus stays null, null is returned, and
	  * loading is retried on the next call.
	  */
	 public Map<Long, String> getPortalStatusDetails() {
        try{
            if (portalStatus == null) {
                loadPortalStatusDetails();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return portalStatus;
    }

    private void loadPortalStatusDetails()throws Exception{
        DataObject dObject=SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("HelpDeskStatusDefinition", (Criteria) null);
        if (dObject.containsTable("HelpDeskStatusDefinition")) {
            // LinkedHashMap keeps the row order of the DataObject.
            portalStatus = new LinkedHashMap<>();
            Row rowObj = null;
            for (Iterator it = dObject.getRows("HelpDeskStatusDefinition"); it.hasNext(); ) {
                rowObj = (Row) it.next();
                portalStatus.put((Long)rowObj.get("ID"),(String)rowObj.get("INTERNAL_NAME"));
            }
        }
    }
    
    public String getPortalShortName(Long typeID) throws Exception {
        return typeID != null ? getPortalTypeShortNames().get(typeID) : null;
    }
    
    public String getPortalShortNameForHelpdesk() throws Exception {
        return getPortalShortNameForHelpdesk(MDHThreadLocal.getHelpdesk());
    } 
    
    /**
     * Built once from the cached HelpDeskDetails DataObject. Each helpdesk ID maps to the
     * SHORT_NAME of the type row matching its TYPEID, and helpdesks without a matching type row
     * are left out.
     */
    public String getPortalShortNameForHelpdesk(Long helpdeskID) throws Exception {
        if (helpdeskID == null) {
            throw new Exception("Servicedesk instance ID cannot be NULL.");
        }
        
        if (portalShortNamesForHelpdesk == null) {
            // The field is set before it is filled, so a failure while reading leaves a partly
            // filled map that is not rebuilt later.
            portalShortNamesForHelpdesk = new CustomMap<>();

            DataObject dObject = getHelpDeskDetailsDOCache();
            
            if (dObject.containsTable("HelpDeskDetails")) {
                Row rowObj = null;
                Long id = null;
                for (Iterator<?> it = dObject.getRows("HelpDeskDetails"); it.hasNext(); ) {
                    rowObj = (Row) it.next();
                    id = rowObj.getLong("ID");
                    
                    // rowObj is reused for the type row, which is why the helpdesk id is read
                    // first.
                    rowObj = dObject.getRow("HelpDeskTypeDefinition", new Criteria(Column.getColumn("HelpDeskTypeDefinition", "ID"), rowObj.getLong("TYPEID"), 0));
                    
                    if (rowObj != null) {
                        portalShortNamesForHelpdesk.add(id, (String) rowObj.getString("SHORT_NAME"));
                    }
                }
            }
        }
        
        return portalShortNamesForHelpdesk.get(helpdeskID);
    }
    
    /**
     * Requires the map to have been built by getPortalShortNameForHelpdesk; before that the field
     * is null.
     */
    protected void addPortalShortNameFromCache(Long helpdeskID, String shortName) {
        portalShortNamesForHelpdesk.add(helpdeskID, shortName);
    }
    
    /**
     * Same precondition as addPortalShortNameFromCache.
     */
    protected void removePortalShortNameFromCache(Long helpdeskID) {
        portalShortNamesForHelpdesk.delete(helpdeskID);
    }
    
    public Map<Long, String> getPortalTypeDetails() {
        try{
            if (portalTypes == null) {
                loadPortalTypeDetails();
            } 
        }catch(Exception e){
            e.printStackTrace();
        }
        return portalTypes;
    }
    
    /**
     * Both maps are filled in one pass, so type names and short names share the same IDs. If the
     * table is absent, both stay as they were.
     */
    private void loadPortalTypeDetails() throws Exception{
        DataObject dObject=SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("HelpDeskTypeDefinition", (Criteria) null);
        if (dObject.containsTable("HelpDeskTypeDefinition")) {
            portalTypes = new LinkedHashMap<>();
            portalTypeShortNames = new CustomMap<>();
            
            Row rowObj = null;
            for (Iterator it = dObject.getRows("HelpDeskTypeDefinition"); it.hasNext(); ) {
                rowObj = (Row) it.next();
                
                Long id = (Long)rowObj.get("ID");
                
                portalTypes.put(id,(String)rowObj.get("INTERNAL_NAME"));
                portalTypeShortNames.add(id, (String) rowObj.get("SHORT_NAME"));
            }
        }
    }
    
    /**
     * Returns the first matching ROLEID, or null when no role has that name.
     */
    protected Long getProjectRoleId(String roleName) throws Exception {
        Criteria cri = new Criteria(new Column("ProjectRoles", "ROLENAME"), roleName, 0);
        DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("ProjectRoles", cri);
        
        if (dObject.containsTable("ProjectRoles")) {
            return (Long) dObject.getFirstRow("ProjectRoles").get("ROLEID");
        }
        
        return null;
    }
    
    /**
     * Returns the ID of the first PortalUsers row for the user, or null when there is none.
     */
    protected Long getPortalUserPKID(Long userID)throws Exception{
    	Long toReturn=null;
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
        sql.addSelectColumn(Column.getColumn("PortalUsers","*"));
        sql.setCriteria(new Criteria(Column.getColumn("PortalUsers","USERID"),userID,0));
        DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(sql);
        if(dObj.containsTable("PortalUsers")){
        	Row row = dObj.getFirstRow("PortalUsers");
        	toReturn = (Long) row.get("ID");
        }
    	return toReturn;
    }
    
    /**
     * The DataObject is returned even when no row matched, so callers must check containsTable.
     */
    public DataObject getPortalUserDO(Long userID) throws Exception{
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
        sql.addSelectColumn(Column.getColumn("PortalUsers","*"));
        sql.setCriteria(new Criteria(Column.getColumn("PortalUsers","USERID"),userID,0));
        DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(sql);
    	return dObj;
    }
    
    public boolean isPortalTechnicianAlreadyExist(Long userId) throws Exception {
        return isPortalTechnicianAlreadyExist(userId, MDHThreadLocal.getHelpdesk());
    }

    /**
     * True only when the user has an ACTIVE PortalUsers row in this helpdesk that is joined to a
     * PortalTechnicians row on ID.
     */
    private boolean isPortalTechnicianAlreadyExist(Long userId, Long helpdeskId) throws Exception{
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
        sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
        sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
        sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        sqImpl.addJoin(new Join("PortalTechnicians","PortalUsers",new String[]{"ID"},new String[]{"ID"},2));
        Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, 0);
        cri = cri.and(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
        cri = cri.and(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, 0);
        sqImpl.setCriteria(cri);
        DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(sqImpl);
        return dObject.containsTable("PortalTechnicians");
    }

    /**
     * True when any AaaLogin row exists for the user.
     */
    private boolean isLoginUser(Long userId, Long helpdeskID) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0);
        DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("AaaLogin", cri);
        return dObject.containsTable("AaaLogin");
    }

    public boolean isPortalTechnicianAlreadyDeleted(Long userId) throws Exception {
        return isPortalTechnicianAlreadyDeleted(userId, MDHThreadLocal.getHelpdesk());
    }

    /**
     * Same join as the active check, but it matches RESIGNED portal users.
     */
    private boolean isPortalTechnicianAlreadyDeleted(Long userId, Long helpdeskId) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
        sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
        sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        sqImpl.addJoin(new Join("PortalTechnicians", "PortalUsers", new String[]{"ID"}, new String[]{"ID"}, 2));
        Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, 0);
        cri = cri.and(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", 0);
        cri = cri.and(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, 0);
        sqImpl.setCriteria(cri);
        DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(sqImpl);
        return dObject.containsTable("PortalTechnicians");
    }

    public boolean isPortalTechnicianInAnyHelpdesk(Long userID) throws Exception {
        return isPortalTechnicianInAnyHelpdesk(userID, null);
    }
     
}
