package com.calvodex.mdh;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDHSettings {
	private static Logger out = Logger.getLogger(MDHSettings.class.getName());
	private Boolean isMDHSetup = null;
	 private Map<String,List<String>> portalTechRefTableDetails = null;
	/**
	 * Joins the two child column names stored in portalTechRefTableDetails values.
	 */
	private String valueSepatator = "###";
	private boolean isAnyHelpdeskCreationInProcess = false;
	
   	/**
     * This method will return all organization admin
     */
    
    public ArrayList getAllOrganizationAdmins(){
    	
    	 Object cacheRepositoryObj = CacheManager.getCacheRepository();
         SDPCacheRepositoryImpl cacheRepository = null;
         if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) 
         {
             cacheRepository =  (SDPCacheRepositoryImpl) cacheRepositoryObj;
         }
    	
    	ArrayList tableNames = new ArrayList();
		tableNames.add("AaaAuthorizedRole");
		// Cached under ORGANIZATION_ADMIN and tied to AaaAuthorizedRole; a cache hit skips the
		// query entirely.
		ArrayList orgAdminUsers = (ArrayList) cacheRepository.getFromCache("ORGANIZATION_ADMIN",tableNames,false);

    	try
    	{
    		if(orgAdminUsers == null)
    		{
    			orgAdminUsers = new ArrayList();
    			
            	SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
            	sql.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
            	sql.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
            	sql.addSelectColumn(Column.getColumn("SDUser","USERID"));
            	sql.addSelectColumn(Column.getColumn("AaaLogin","LOGIN_ID"));
            	sql.addSelectColumn(Column.getColumn("AaaLogin","USER_ID"));
            	sql.addSelectColumn(Column.getColumn("AaaAccount","ACCOUNT_ID"));
            	sql.addSelectColumn(Column.getColumn("AaaAccount","LOGIN_ID"));
            	sql.addSelectColumn(Column.getColumn("AaaAuthorizedRole","*"));
            	sql.addSelectColumn(Column.getColumn("AaaRole","ROLE_ID"));
            	sql.addSelectColumn(Column.getColumn("AaaRole","NAME"));
                
            	Join sduserJoin = new Join("AaaUser", "SDUser",new String[]{"USER_ID"}, new String[]{"USERID"}, 2);
        		sql.addJoin(sduserJoin);
        		
                Join aaaLogin = new Join("AaaUser", "AaaLogin",new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2);
        		sql.addJoin(aaaLogin);
        		
        		Join aaaAccount = new Join("AaaLogin", "AaaAccount",new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2);
        		sql.addJoin(aaaAccount);
        		
        		Join aaaAuthorizedRole = new Join("AaaAccount", "AaaAuthorizedRole",new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2);
        		sql.addJoin(aaaAuthorizedRole);
        		
        		Join aaaRole = new Join("AaaAuthorizedRole", "AaaRole",new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1);
        		sql.addJoin(aaaRole);
        		
        		// Only users holding the SDOrgAdmin role whose SDUser status is ACTIVE are
        		// returned.
        		Criteria orgAdminCriteria = new Criteria(Column.getColumn("AaaRole","NAME"), "SDOrgAdmin",0,false);
        		orgAdminCriteria  = orgAdminCriteria .and( new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE",0,false));
        		
        		sql.setCriteria(orgAdminCriteria);
                
        		DataObject rolesDObj = getAllHelpdeskData(sql);
        		 
                if(rolesDObj.containsTable("AaaUser"))
                {
                    Iterator iter = rolesDObj.getRows("AaaUser");
                    while(iter.hasNext()){
                    	 Row row = (Row) iter.next();
                    	 orgAdminUsers.add((Long) row.get("USER_ID"));
                    }
                }
    		
		    // Only a non-empty list is cached, so when there are no org admins every call runs the
		    // query again.
		    if(orgAdminUsers.size() > 0) {
				cacheRepository.addToCache("ORGANIZATION_ADMIN",orgAdminUsers,tableNames);
			}
		}
	  }
	  catch(Exception e)
	  {
            e.printStackTrace();
      }
      // Holds USER_ID values as Long. If the query fails partway, whatever was collected so far is
      // returned uncached.
      return orgAdminUsers;
 }
    
    public Map<Long,String> getProductionPortals() {
        Map<Long,String> activePortals = new HashMap<Long,String>();
        try {
                // An unknown Production status leaves the map empty. Keys are helpdesk IDs and
                // values are display names.
                Long statusID = getPortalStatusId("Production");
                if (statusID!=null) {
                    DataObject helpdeskDO = getHelpDeskDetailsDOCache();
                    if (helpdeskDO.containsTable("HelpDeskDetails")) {
                        Row rowObj = null;
                        Long portalID = null;
                        String portalName = null;
                        Criteria cri = new Criteria(Column.getColumn("HelpDeskDetails", "STATUSID"), statusID,0);
                        Iterator it = helpdeskDO.getRows("HelpDeskDetails", cri);
                        while (it.hasNext()) {
                             rowObj = (Row)it.next();
                             portalID = (Long)rowObj.get("ID");
                             portalName = (String)rowObj.get("DISPLAYNAME");
                             activePortals.put(portalID,portalName);
                        }
                   }
               }
           
            }
        catch(Exception e) {
            e.printStackTrace();
            }
        return activePortals;
        }
    
    
    protected void setMDHSetup(boolean obj){
        isMDHSetup = obj;
    }
    /**
     * Description:this flag used to differentiate if its single helpdesk ( plane SDP ) or MDH.
     */
    public boolean isMDHSetup(){

        // The answer is computed once and then kept in this instance. Exactly one HelpDeskDetails
        // row means a single helpdesk; zero or several rows mean MDH. An exception returns false
        // without storing anything, so the next call queries again.
        if(isMDHSetup == null){
            try{
                DataObject dObj = getAllHelpdeskData("HelpDeskDetails",(Criteria)null);
                if(dObj.containsTable("HelpDeskDetails") && dObj.size("HelpDeskDetails") == 1){
                    isMDHSetup = false;
                }
                else{
                    isMDHSetup = true;
                }
            }
            catch(Exception e){
                e.printStackTrace();
                return false;
            }
        }
        return isMDHSetup;
    }
    /**
     * Description: this method is used to check whether the system has reached maximum helpdesk count. 
     */
    public boolean canCreateNewInstance(){
        try {
            Long maxHelpdeskCount = getMaxHelpDeskCount();
            DataObject dObject = getHelpDeskDetailsDOCache();
            // Returns false when HelpDeskDetails is absent, when the count has reached the
            // maximum, or on any error.
            if (dObject.containsTable("HelpDeskDetails") && dObject.size("HelpDeskDetails") < maxHelpdeskCount) {
                   
                    return true;
             }
        } catch (Exception e) {
                e.printStackTrace();
            }
        return false;
        }
    /**
     * Description: this method is used to check whether he is having default helpdesk or not.
     */
    public boolean isUserHaveAnyDefaultHelpdesk() throws Exception{
        return isUserHaveAnyDefaultHelpdesk(MDHThreadLocal.getUserId());
        }
    
    public boolean isUserHaveAnyDefaultHelpdesk(Long userID) throws Exception{
        // The map is keyed by user ID; a null map means no user has a default helpdesk.
        if (getAllUsersDefaultPortal()!=null) {
            return getAllUsersDefaultPortal().containsKey(userID);
            }
        return false;
        }
    /**
     * when we are creating helpdesk, we will check whether this helpdesk name is already created or not. 
     * @param helpdeskName
     * @throws Exception
     */
    public boolean isHelpdeskNameAlreadyExists(String helpdeskName) throws Exception{
        if (helpdeskName!=null) {
            DataObject dObject = getHelpDeskDetailsDOCache();
            if (dObject.containsTable("HelpDeskDetails")) {
                Row rowObj = null;
                String name = null;
                Iterator it = dObject.getRows("HelpDeskDetails");
                while (it.hasNext()) {
                    rowObj = (Row)it.next();
                    name = (String)rowObj.get("DISPLAYNAME");
                    // The given name is trimmed and lower-cased, but the stored name is only
                    // lower-cased, so the match ignores case but not spaces around a stored name.
                    if (helpdeskName.trim().toLowerCase().equals(name.toLowerCase())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    public boolean isOrgAdminPeopleAttribute(Long attributeId){
        
        try{        

            // Outside MDH no attribute counts as an org-admin attribute.
            if(!isMDHSetup()){
                return false;
            }
            
            SelectQuery sql = new SelectQueryImpl(new Table("Attributes"));
            sql.addSelectColumn(new Column("Attributes","*"));
            sql.setCriteria(new Criteria(Column.getColumn("Attributes","ATTRIBUTEID"), attributeId,0));
            
            DataObject attributeDO = PersistenceUtil.getPurePersistenceLite().get(sql);
            Long helpdeskID = (Long)attributeDO.getFirstRow("Attributes").get("HELPDESKID");
            // Only an attribute with no HELPDESKID, one not tied to any single helpdesk, yields
            // true. A failed lookup yields false.
            if(helpdeskID != null){
                return false;
            }
            
        }
        catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void populateCommonMessageInSystemLog(String errorModule, String subErrorModule, String message, String cause, String action, Long userId){
        // adding error message into common (primary) errorlog table.
        DataObject dObject = null;
        String logtype = "Info";
        try {            
            dObject = PersistenceUtil.getPersistence().constructDataObject();
            Row rowObj = new Row("ErrorLog");
            rowObj.set("OCCURREDTIME", new Long(System.currentTimeMillis()));
            // Message and cause are cut to their first 3500 characters before storing.
            if(message!=null && message.length() > 3500){
                    message = message.substring(0, 3500);                
            }
            if(cause!=null && cause.length() > 3500){
                    cause = cause.substring(0, 3500);                
            }            
            // Entries with no owner are recorded against user 1.
            if(userId == null){
                    userId = 1l;
            }                    
            rowObj.set("MESSAGE", message);
            rowObj.set("ERRORMODULE", errorModule);
            rowObj.set("PROBABLECAUSE", cause);
            rowObj.set("OWNERID", userId);
            rowObj.set("TYPE", logtype);
            rowObj.set("SUBERRORMODULE", subErrorModule);
            rowObj.set("ACTION", action);
            dObject.addRow(rowObj);
            // Failures are logged here and never thrown, so logging cannot break the caller.
            addAllHelpdeskData(dObject);            
        }
        catch (DataAccessException dae) {
            out.log(Level.SEVERE, "DataAccessException while trying to log " + logtype + " message in table ErrorLog. Details of error log : " + dObject);
            dae.printStackTrace();
        }
        catch (Exception dae) {
            out.log(Level.SEVERE, "Exception while trying to log " + logtype + " message in table ErrorLog. Details of error log : " + dObject);
            dae.printStackTrace();
        }
    }
        
    public boolean isAnyHelpdeskCreationInProcess(){
        return isAnyHelpdeskCreationInProcess;
    }    
    
    /**
     * A plain per-instance flag; nothing here clears it, so callers must reset it when creation
     * ends.
     */
    public void setHelpdeskCreationInProcess(boolean isStarted){
        isAnyHelpdeskCreationInProcess = isStarted;
    }     
    
    public Map getAllHelpdeskNames() {
    	
        Map allHelpdeskNames = new HashMap();
        try {
            allHelpdeskNames.putAll(getHelpdeskDetails());
            // Restricted helpdesks are added last, so they overwrite an entry with the same key
            // from getHelpdeskDetails.
            allHelpdeskNames.putAll(getRestrictedHelpdeskDetails());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allHelpdeskNames;
    }
    
    /**
     * Builds (column >= start AND column <= end) for each allowed range and ORs them together.
     * Returns null when getAllowedRange is empty, so callers must handle a null criteria.
     */
    protected Criteria getRangeCriteria(String tableName, String columnName) throws Exception{
        
        Criteria returnCriteria = null;
        Map<Long, Long> startSeqValues = getAllowedRange();// It has both start sequence and end sequence values.
        if(startSeqValues.size() > 0){
            Criteria cri = null;
            for(Long startRange :startSeqValues.keySet()){
                if(returnCriteria == null){
                    returnCriteria = new Criteria(Column.getColumn(tableName, columnName), startRange,4);//this for generating startseqevnce 
                    returnCriteria = returnCriteria.and(Column.getColumn(tableName, columnName), startSeqValues.get(startRange),6); //this for genearting endsequence value
                }
                else{
                    cri = new Criteria(Column.getColumn(tableName, columnName), startRange,4);
                    cri = cri.and(Column.getColumn(tableName, columnName), startSeqValues.get(startRange),6);
                    returnCriteria = returnCriteria.or(cri);
                }
            }
        }
        return returnCriteria;
        
    }
    
    private Long getAvailableRange() throws Exception{
        
        Map<Long, Long> alloctedSequenceDetails = new HashMap<Long, Long>();
        DataObject dObject = DataAccess.get("ESMSequenceConfig",(Criteria)null);
        if(dObject.containsTable("ESMSequenceConfig")){
            Row rowObj = null;
            Iterator it = dObject.getRows("ESMSequenceConfig");
            while(it.hasNext()){
                rowObj = (Row)it.next();
                // Rows are keyed by START_SEQUENCE, so two rows with the same start keep only the
                // last END_SEQUENCE read.
                alloctedSequenceDetails.put((Long)rowObj.get("START_SEQUENCE"), (Long)rowObj.get("END_SEQUENCE"));
            }
        }
        if(alloctedSequenceDetails.size() > 0){
            List<Long> alloctedStartSequences = new ArrayList<Long>();
            Long end = null;
            Long start = null;
            Long diff = null;
            for(Long i :alloctedSequenceDetails.keySet()){
                start = i;
                end = alloctedSequenceDetails.get(i);
                // Each stored range is split into fixed blocks of MAX_NO_OF_ROWS_PER_HELPDESK, and
                // the start of every block is recorded. For example, with a block size of 1000,
                // the range 1001 to 3000 gives diff (3000 - 1000) / 1000 = 2, so the starts 1001
                // and 2001 are recorded. A range shorter than one block gives diff 0 and still
                // records its own start.
                diff = (end - (start -1L))/MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK;
                if(diff == 1L){
                    alloctedStartSequences.add(i);
                }
                else{
                    alloctedStartSequences.add(i);
                    for(Long j=1L;j<diff;j++){
                        alloctedStartSequences.add(j*MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK + i);
                    }
                }
            }
            Collections.sort(alloctedStartSequences);
            Long startSeqValue = null;
            
            // Candidate starts are i * block + 1 for i from 1 to the number of recorded starts, so
            // block 1 is never offered. Continuing the example, the candidates are 1001, 2001 and
            // 3001, and 3001 is returned as the first one not yet recorded.
            for(int i=1;i<alloctedStartSequences.size() + 1;i++){
                startSeqValue = i*MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK+1L;
                if(!alloctedStartSequences.contains(startSeqValue)){
                    return startSeqValue;
                }
            }
        }
        
        // Reached when no ESMSequenceConfig rows exist or every candidate is already recorded;
        // callers get an exception, never a null start.
        throw new Exception("This start sequence already allocated.");
    }
    
    public  boolean isOutgoingMailConfigured(){
		try
		{
			// In MDH any OutgoingMailServer row in any portal counts; otherwise only this store's
			// table is checked for rows.
			if(isMDHSetup()){
				DataObject dObject=SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("OutgoingMailServer", (Criteria)null);
				return dObject.containsTable("OutgoingMailServer");
			}
			else{
				DataObject dObj=PersistenceUtil.getPurePersistenceLite().get("OutgoingMailServer",(Criteria)null);
				if(!dObj.isEmpty()){
					return true;
				}
				else{
					return false;
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
    public DataObject getAllHelpdeskData(SelectQuery sql) throws DataAccessException{
        return DataAccess.get(sql);
    }
    public DataObject getAllHelpdeskData(String tablename,Criteria cri) throws DataAccessException{
        return DataAccess.get(tablename,cri);
    }
     public DataObject addAllHelpdeskData(DataObject doObject) throws DataAccessException{
        return SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.add(doObject);
    }
    public void updateAllHelpdeskData(UpdateQuery uQuery) throws DataAccessException{
        SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(uQuery);
    }
    public void deleteAllHelpdeskData(Criteria cri) throws DataAccessException{
        SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.delete(cri);
    }
    /**
     * Removes from the given list every user who has an active PortalUsers row joined to
     * PortalTechnicians. The passed list itself is changed and returned. On any error it comes
     * back as it was at that point.
     */
    public List<Long> getPurePortalUsersList(List<Long> userList) {
		try {
			SelectQuery query=new SelectQueryImpl(Table.getTable("PortalUsers"));
			Column columnObj = Column.getColumn("PortalUsers","USERID");
	        columnObj=columnObj.distinct();
	        columnObj.setTableAlias("PortalUsers");
	        columnObj.setColumnName("USERID");
	        columnObj.setColumnAlias("USERID");
	        query.addSelectColumn(columnObj);
	        // Grouping by USERID with MAX(ID) yields one row per user, however many portals the
	        // user belongs to.
	        columnObj= Column.getColumn("PortalUsers","ID");
	        columnObj =columnObj.maximum();
	        columnObj.setTableAlias("PortalUsers");
	        columnObj.setColumnName("ID");
	        columnObj.setColumnAlias("ID");
	        query.addSelectColumn(columnObj);
	        List<Column> columnList=new ArrayList<Column>();
	        columnList.add(Column.getColumn("PortalUsers","USERID"));
	        GroupByClause gbc=new GroupByClause(columnList);
	        query.setGroupByClause(gbc);
	        query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] {"ID"}, new String[] {"ID"}, 2));
	        Criteria cri= new Criteria(Column.getColumn("PortalUsers", "USERID"), userList.toArray(),8);
	        cri=cri.and(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
	        query.setCriteria(cri);
	        DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query);
			if(dObject.containsTable("PortalUsers"))
			{
				List<Object> techIds = new ArrayList<Object>();						
				Row rowObj = null;
				Iterator<Row> it = dObject.getRows("PortalUsers");
				while(it.hasNext()){
	    			rowObj = (Row)it.next();
	    			techIds.add(rowObj.get("USERID"));
	    		}
				if(techIds.size() > 0){
					for(Object techId:techIds){
						// techId is typed as Object, so remove(Object) drops the matching element
						// rather than removing by index.
						if(userList.contains(techId)){
							userList.remove(techId);
						}
					}
				}
	        }

		} catch (Exception e) {
			e.printStackTrace();
		}
		return userList;
    }
    private void reloadHelpdeskOwnersCache() throws Exception{
      getPortalOwnersDetails(true);
    }
    public CustomMap<Long,CustomList<Long>> getPortalOwnersDetails() throws Exception{
        return getPortalOwnersDetails(false);
    }
    private CustomMap<Long,CustomList<Long>> getPortalOwnersDetails(boolean reloadCache) throws Exception{
            SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) CacheManager.getCacheRepository();
            List<String> tables = new ArrayList<String>();
            tables.add("HelpDeskOwners");
            CustomMap<Long,CustomList<Long>> portalOwnersDetails = (CustomMap<Long,CustomList<Long>>) cacheRepository.getFromCommonCache("PORTAL_OWNERS_CACHE", tables, false);
            // The owners map is rebuilt when it is missing from the common cache or a reload is
            // asked for. It is cached only when both tables are present; otherwise an empty map is
            // returned and not stored.
            if(portalOwnersDetails == null || reloadCache){
                    portalOwnersDetails = new CustomMap<Long,CustomList<Long>>();
                    DataObject dObject = getHelpDeskDetailsDOCache();
                    if(dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskOwners")){
                            CustomList<Long> portalOwners = null;
                            Row rowObj = null;
                            Criteria cri = null;
                            Long helpdeskID = null;
                            Iterator it = dObject.getRows("HelpDeskDetails");
                            while(it.hasNext()){
                                    // A new list per helpdesk, so a helpdesk with no owner rows
                                    // still gets an entry with an empty list.
                                    portalOwners = new CustomList<Long>();
                                    rowObj = (Row)it.next();
                                    helpdeskID = (Long)rowObj.get("ID");
                                    cri = new Criteria(Column.getColumn("HelpDeskOwners", "HELPDESKID"), helpdeskID,0);
                                    Iterator iter = dObject.getRows("HelpDeskOwners", cri);
                                    while(iter.hasNext()){
                                            rowObj = (Row)iter.next();
                                            portalOwners.insert((Long)rowObj.get("OWNEDBY"));
                                    }
                                    portalOwnersDetails.add(helpdeskID,portalOwners);
                            }
                            cacheRepository.addToCommonCache("PORTAL_OWNERS_CACHE", portalOwnersDetails, tables);
                    }
            }
            return portalOwnersDetails;
    }
    /** Description: this is used to check whether these tables are refers to "portaltechnician" table or not.
     * @param tableName
     * @throws Exception
     */
    protected boolean isReferringPortalTechnicianTable(String tableName) throws Exception{
            return getPortalTechnicianRefTables().containsKey(tableName); 
    }
    /** Description: this is used to check whether these column of the table are referred to "portaltechnician" table's column "USERID" or not. 
     * @param tableName
     * @param columnName
     * @throws Exception
     */
    protected boolean isReferringPortalTechUserIDColumn(String tableName,String columnName) throws Exception {
            try {
                List<String> refColumnList = getPortalTechnicianRefTables().get(tableName);
                if (refColumnList!=null) {
                    for (String refcolumnNames : refColumnList) {
                        // Only the part before the separator, the child column that maps USERID,
                        // is compared. The separator has no regex metacharacters, so split treats
                        // it literally.
                        if(columnName.equals(refcolumnNames.split(valueSepatator)[0])){
                            return true;
                        }
                   }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        return false;
    }
    /**
     * This method will return the details about tables refer to "Portaltechnician" table and the column names details to "USERID" and "ID"
     * @throws Exception
     */
    protected Map<String,List<String>> getPortalTechnicianRefTables() throws Exception{
    	
        // The map is built once per instance from schema metadata and reused by both lookups
        // above.
        if(portalTechRefTableDetails == null){
            portalTechRefTableDetails = new HashMap<String, List<String>>();
            try{
                List<ForeignKeyDefinition> fkObjList = MetaDataUtil.getReferringForeignKeyDefinitions("PortalTechnicians", "USERID");
                List<String> refColumnList = null;
                List<String> parentColumns =  null;
                List<String> childColumns =  null;
                String refTableName =  null;
                String columnNames =  null;
                for (ForeignKeyDefinition fkObj : fkObjList) {
                    refColumnList = new ArrayList<String>();
                    refTableName = fkObj.childTableName();
                    parentColumns = fkObj.parentColumnNames();
                    childColumns = fkObj.childColumnNames();

                    // Each value is "childUserColumn###childIdColumn". The foreign key must map
                    // both USERID and ID; if either is missing, indexOf gives -1, get throws, and
                    // the catch below turns this into the generic exception.
                    columnNames = childColumns.get(parentColumns.indexOf("USERID"))+valueSepatator+childColumns.get(parentColumns.indexOf("ID"));

                    if(portalTechRefTableDetails.containsKey(refTableName)){
                        portalTechRefTableDetails.get(refTableName).add(columnNames);
                    }
                    else{
                        refColumnList.add(columnNames);
                        portalTechRefTableDetails.put(refTableName, refColumnList);
                    }
                }
            }
            catch(Exception e){
            	e.printStackTrace();
                throw new Exception("Error occurred while getting portal technician referring table details...");
            }
        }
        return portalTechRefTableDetails;
    }

    private void reloadAllocatedSequenceDetails() throws Exception{
        getAllocatedSequenceDetails(true);
    }
    
}
