package com.calvodex.mdh;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

public class MDHSettings {

     private static Logger out = Logger.getLogger(MDHSettings.class.getName());
    /**
     * DEFAULT portalID
     */
    private Long defaultHelpDesk = 1l;
    /**
     * Asset build flag
     */ 
    private Boolean isAssetBuild = null;
    /**
     * indicates MDH is enabled
     */
    private Boolean isMDHSetup = null;
    /**
     * User default portal
     */
    private Map<Long,Long> userDefaultHelpdesk = null;
    /**
     * Map contains portal creation table -- Which thread is creating which portal
     */
    private Map<String,Long> helpdeskCreationDetails = new LinkedHashMap<String,Long>();
    /**
     * Map contains portal update table -- Which thread is updating which portal
     */
    private Map<String,Long> helpdeskUpdateDetails = new LinkedHashMap<String,Long>();
    /** 
     * Map contains portal deletion table -- Which thread is deleting which portal
     */
    private Map<String,Long> helpdeskDeletionDetails = new LinkedHashMap<String,Long>();
    /**
     * Referred MDH tables - (all the tables which has HELPDESKID column including common tables)
     */
    private List<String> mdhtables = null;
    
    /**
     * Commonmdhtables
     */
    private List<String> commonMDHTables = new ArrayList();
    
    /**
     * common PK users referred tables
     */
    private List<String> referredPKUserTables = new ArrayList();
    
    /**
     * Map contains default sequence details required during migration
     */
    private CustomMap<Long,CustomMap<Long, Long>> defaultSequenceDetails = null;
    /**
     * SEQUENCE loaded or not for migration
     */
    private boolean isESMSequencesLoadedForMigration = false;
    
    /**
     * Returns the helpdesk whose allocated sequences contain the given range, or null.
     * @param range
     * @return 
     */
    public Long getHelpdeskId(Long range) {

        try {
            
            Long startSequence = getStartSeqenceValueForRange(range);
            
                CustomMap<Long,CustomMap<Long,Long>> allocatedSequenceDetails = getAllocatedSequenceDetails(false);

                // Returns the first helpdesk, in key set order, whose allocated starts include the
                // range's start.
                for(Long helpdeskID : allocatedSequenceDetails.keySet()){

                    if( allocatedSequenceDetails.get(helpdeskID).containsKey(startSequence)) {

                        return helpdeskID;
                    }
                }
            
         
            return null;

        }
        catch (Exception e) {
            // Any failure is printed and reported as null, the same as no match.
            e.printStackTrace();
        }
       
        return null;
    }
    
    protected Long getNewStartSequence(Long helpdeskID,Long currentBatchStart, String name) throws Exception {
    
        Long startSeqValue = null;
        
       // Without a current batch or a name, a new range is always allocated.
       if(currentBatchStart!=null && name!=null){
       
           Long startSequence = getStartSeqenceValueForRange(currentBatchStart);
           
            Map<Long, Long> allowedRange = getAllowedRange(helpdeskID);

            if(allowedRange.containsKey(startSequence)){

                List<Long> sequences = new ArrayList<Long>(allowedRange.keySet());
                // Key set order is not guaranteed, so the starts are sorted to find the next
                // greater one. For example, starts 300, 100, 200 sort to 100, 200, 300, and
                // current start 200 yields 300.
                Collections.sort(sequences);

                int index = sequences.indexOf(startSequence);

                // When the current start is the highest allowed one, a fresh range is allocated
                // and stored.
                if(index > -1 && index < sequences.size() - 1) {

                    index = index + 1;

                    startSeqValue = sequences.get(index);
                 
                }else{
                
                   startSeqValue = addNewStartSequence(helpdeskID);  
               }
            }else{
           
               // The batch's start is not one of this helpdesk's allowed starts, so it is returned
               // unchanged.
               startSeqValue = startSequence; 
           }   
       }else{
       
           startSeqValue = addNewStartSequence(helpdeskID);     
       }
       
       return startSeqValue;
    }
    
    private Long addNewStartSequence(Long helpdeskID) throws Exception {
    
        Long startSeqValue = getAvailableRange();
        // The range holds exactly MAX_NO_OF_ROWS_PER_HELPDESK values. For example, with a limit of
        // 1000, start 5001 gives end 6000.
        Long endSeqValue = startSeqValue + (MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK - 1L);
        
        Long currentStartSeqValue = null;
        Long currentEndSeqValue = null;
        
        // While this thread is creating a helpdesk, the current range is not looked up, so a new
        // ESMSequenceConfig row is always inserted.
        if(!isHelpDeskCreationInProcess()){
        
            currentStartSeqValue = getStartSeqenceValue(helpdeskID);
            
            currentEndSeqValue = getAllowedRange(helpdeskID).get(currentStartSeqValue);
    
        }
        
        // The left side is a primitive long, so the Long end value is unboxed and compared by
        // value. When the new range starts right after the current one ends, the existing row is
        // widened instead of adding a row. For example, with 1000 rows per helpdesk, range 1..1000
        // becomes 1..2000 when the new start is 1001.
        if((currentStartSeqValue!= null && currentEndSeqValue!= null && ((startSeqValue - 1) == currentEndSeqValue))){
            
             UpdateQuery uQuery = new UpdateQueryImpl("ESMSequenceConfig");

             // Matching both the start and the helpdesk ensures only this helpdesk's row is
             // widened.
             Criteria cri = new Criteria(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"),currentStartSeqValue, QueryConstants.EQUAL);

             cri = cri.and(Column.getColumn("ESMSequenceConfig", "HELPDESKID"),helpdeskID,QueryConstants.EQUAL);

             uQuery.setCriteria(cri);

             uQuery.setUpdateColumn("END_SEQUENCE", endSeqValue);

             PersistenceUtil.getPersistence().update(uQuery);

        }else{
      
        
             DataObject sequenceDO = PersistenceUtil.getPersistence().constructDataObject();
             Row sequenceRow = new Row("ESMSequenceConfig");

             sequenceRow.set("START_SEQUENCE", startSeqValue);
             sequenceRow.set("END_SEQUENCE", endSeqValue);
             sequenceRow.set("HELPDESKID", helpdeskID);
             sequenceDO.addRow(sequenceRow);
           
             PersistenceUtil.getPersistence().add(sequenceDO);
        }
        
         if(isMigrationOperationInvoked()) { //In case of migration, add the default sequence range to 'defaultSequenceDetails' 's map for further use
            
            // Clearing the flag marks the migration sequences as not loaded. The default
            // helpdesk's range starts at 1 and ends at MAX_NO_OF_ROWS_PER_HELPDESK, which matches
            // start + limit - 1 above.
            isESMSequencesLoadedForMigration = false;
            defaultSequenceDetails = new CustomMap<Long, CustomMap<Long, Long>>();
            CustomMap<Long,Long> sequenceDetails = new CustomMap<Long,Long>();
            sequenceDetails.add(1L, MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK);
            defaultSequenceDetails.add(defaultHelpDesk, sequenceDetails);
            
        }
        
        return startSeqValue;
        
    }
    
    /**
     * This method will be called while adding new portal
     * @param helpdeskId
     */
    protected void enableHelpDeskCreationMode(Long helpdeskId) {
        // Entries are keyed by thread name, so one thread records one helpdesk per operation. A
        // second call overwrites the first, and threads sharing a name share the entry.
        helpdeskCreationDetails.put(Thread.currentThread().getName(), helpdeskId);
    }
    
    /**
     * This method will be called after adding new portal
     */
    protected void removeHelpDeskCreationMode() {
        // Must run once creation ends, or later checks on a thread with this name still report
        // creation in process.
        helpdeskCreationDetails.remove(Thread.currentThread().getName()); 
    }
    
    /**
     * This method will be called while deleting the portal
     * @param helpdeskId
     */
    protected void enableHelpDeskDeletionMode(Long helpdeskId) {
        helpdeskDeletionDetails.put(Thread.currentThread().getName(), helpdeskId);
    }
    
    /**
     * This method will be called after deleting the portal
     */
    protected void removeHelpDeskDeletionMode() {
        helpdeskDeletionDetails.remove(Thread.currentThread().getName()); 
    }
    
    public boolean isHelpDeskDeletionInProcess() {
        // Only the current thread's entry decides the result. The size check is just a shortcut.
        return (helpdeskDeletionDetails.size()>0 && helpdeskDeletionDetails.get(Thread.currentThread().getName())!=null);
    }
    
    /**
     * This method will be called while updating the portal
     * @param helpdeskId
     */
    protected void enableHelpDeskUpdateMode(Long helpdeskId) {
        helpdeskUpdateDetails.put(Thread.currentThread().getName(), helpdeskId);
    }
    
    /**
     * This method will be called after updating the portal
     */
    protected void removeHelpDeskUpdateMode() {
        helpdeskUpdateDetails.remove(Thread.currentThread().getName()); 
    }
    
    public boolean isHelpDeskUpdateInProcess() {
        return (helpdeskUpdateDetails.size()>0 && helpdeskUpdateDetails.get(Thread.currentThread().getName())!=null);
    }
    
    /**
     * Null when this thread is not creating a helpdesk.
     */
    public Long getNewHelpDeskId() {
        return helpdeskCreationDetails.get(Thread.currentThread().getName());
    }
    
    public boolean isHelpDeskCreationInProcess() {
        return (helpdeskCreationDetails.size()>0 && helpdeskCreationDetails.get(Thread.currentThread().getName()) !=null);
    }
    
    /**
     * Checks for helpdesk creation or updation or deletion
     * @return 
     */
    public Boolean isHelpdeskOperationInProcess() {
        return (helpdeskCreationDetails.size()>0 && helpdeskCreationDetails.get(Thread.currentThread().getName())!=null) || 
                (helpdeskUpdateDetails.size()>0 && helpdeskUpdateDetails.get(Thread.currentThread().getName())!=null) || 
                (helpdeskDeletionDetails.size()>0 && helpdeskDeletionDetails.get(Thread.currentThread().getName())!=null);
    }
    
    
    /**
     * Common MDH tables
     * @return tables
     */
    protected List<String> getCommonMDHTables() {
        // This returns the field's own list, so changes by callers show up here.
        return commonMDHTables;
    }
    
   /**
    * Returns the default helpdesk for the user, falling back to an accessible portal when needed.
    * @param userId
    * @param request
    * @return
    * @throws Exception 
    */
    public Long getUserDefaultHelpdesk(Long userId,HttpServletRequest request) throws Exception {
        
        if(getAllUsersDefaultPortal() != null){
        
        //Getting the user's last logged default helpdesk
            Long tempId = getAllUsersDefaultPortal().get(userId);
            
          // A cached default for the user wins over every other rule.
          if (tempId != null ) {  
              
                return tempId;
         
          }  else{
              
               Set<Long> accessibelPortals = getAccessiblePortals(userId).keySet();
            
                if(accessibelPortals.size() == 0){
                    
                    // Without a request there is no cookie to read, so null is returned instead of
                    // the default helpdesk.
                    if(request==null) {
                        
                        return null;
                    }
                  
                      //Invalidate session for SSO to reset the authentication when the User doesn't have access to any Portal.
                     String ssoId = getCookieValue(request, "JSESSIONIDSSO");
                      
                      if(ssoId!=null) {
                        
                            MDHUsers.getInstance().invalidateSession(ssoId);
                        
                      }
                      
                      return defaultHelpDesk;
               }  
               
                    Long orgDefaultPortalID = getOrganizationDefaultPortalID();
                    
                   if (orgDefaultPortalID != null  ) {
                                                                                                                            
                        if (accessibelPortals.contains(orgDefaultPortalID)) {
                            
                             return orgDefaultPortalID;   
                        }
                      else if( isPortalOwnerForHelpdesk(orgDefaultPortalID, userId) == false  && isRetiredOrLicenseExpiredHelpdesk(orgDefaultPortalID)  ) { // Non-owners of a retired or expired default portal get their first accessible portal.
                        
                              // The key set is non-empty here, since the empty case returned
                              // above. "First" means first in the set's iteration order.
                              return (Long) accessibelPortals.toArray()[0];
                      }else if(MDHLicense.isMSPOrSCP() == true) { // For MSP and SCP, use the first accessible portal.
                        
                            return (Long) accessibelPortals.toArray()[0];
                  }          
                  

              }else if ( (isRetiredOrLicenseExpiredHelpdesk(defaultHelpDesk) || MDHLicense.isMSPOrSCP()  )) {
            return (Long) accessibelPortals.toArray()[0];
        }
    
      }
    
     }else if(defaultHelpDesk!=null){
         // An empty map is assigned to userDefaultHelpdesk on this path.
         userDefaultHelpdesk = new LinkedHashMap();
         if(hasUserAccessToThisPortal(defaultHelpDesk) == false) {
              //Invalidate session for SSO to reset the authentication when the User doesn't have access to the default Portal.
             String ssoId = getCookieValue(request, "JSESSIONIDSSO");
              if(ssoId!=null) {
                    MDHUsers.getInstance().invalidateSession(ssoId);
                }
         }
         
     }
     // Also reached when an organization default exists but is neither accessible nor covered by
     // the rules above.
     return defaultHelpDesk;
    }


    
    
    /**
     * Checks whether it is default help desk or not
     * @param helpdeskId
     * @return 
     */
    public boolean isDefaultHelpdesk(Long helpdeskId) {
        
        
        // A null id means the helpdesk currently set in the thread.
        helpdeskId=(helpdeskId==null)?(Long)MDHThreadLocal.getHelpdesk():helpdeskId;        
        return defaultHelpDesk.equals(helpdeskId);
    }
    
    
     /**
     * Return the default helpdesk id.
     * @return 
     */
    public Long getDefaultHelpdeskId() {
        
        return defaultHelpDesk;
    }
    
    
      public void updateUserDefaultCache(Long userId,Long helpdeskid) throws Exception{
        
       getAllUsersDefaultPortal().put(userId, helpdeskid);
         
    }
    
    /**
     * Updates default helpdesk for user
     * 
     * @param userId
     */
    public boolean updateUserDefaultHelpdesk(HttpServletRequest request,final Long userId, final Long helpdeskId) throws Exception {
        
      
        // Returns false for a null user, an invalid id, no access, or any failure in the block. It
        // returns true even when the status is left unchanged.
        if(userId!=null && isValidHelpdeskId(helpdeskId) && hasUserAccessToThisPortal(helpdeskId) == true)
        {
            try{
            // The thread-local helpdesk and user are set to the target here and are not restored
            // afterwards.
            MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
            MDHThreadLocal.setUserId( userId);
            if("New".equals(getHelpdeskStatus(helpdeskId)) ) {
                // Only an owner's visit moves a New helpdesk to Pre-Production.
                if(getHelpdeskOwnerIds(helpdeskId).contains(userId)) {
                    updateHelpdeskStatus(helpdeskId,"Pre-Production");

                    //Record the status change in the admin audit history.
                        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
                        fieldDiffArrayList.add(new FieldDiff("status","New","Pre-Production"));
                        HashMap<String,Object> paramMap = new HashMap<String, Object>();
                        paramMap.put("module","portal");
                        paramMap.put("entityId",helpdeskId);
                        paramMap.put("operation","edit");
                        paramMap.put("isCommonData",true);
                        // The audit entry is attributed to the system user, not to userId.
                        paramMap.put("userId", (Long)MDHUsers.getInstance().getSystemUser());
                        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
                }
            }
            return true;
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Updates the status of the given helpdesk
     * 
     * @param helpdeskId
     * @param statusName
     */
    public void updateHelpdeskStatus(Long helpdeskId, String statusName) throws Exception {
        
       
        // The old status is read before the update for the log message and the cache rules below.
        String oldStatus = getHelpdeskStatus(helpdeskId);
        
        Long statusId = getPortalStatusId(statusName);
        
        if (statusId!=null) {
            // The thread's previous helpdesk is saved so it can be restored afterwards. If there
            // was none, the thread-local helpdesk is cleared.
            Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
            try {
                MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
                UpdateQuery uQuery = new UpdateQueryImpl("HelpDeskDetails");
                Criteria cri = new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, QueryConstants.EQUAL);
                uQuery.setCriteria(cri);
                uQuery.setUpdateColumn("STATUSID", statusId);
                if("License expired".equals(statusName) || "Retired".equals(statusName))
                {
                    // This keeps the name distinct per helpdesk. For example, helpdesk 7 gets
                    // "NO_LICENSE_ALLOCATED_7".
                    uQuery.setUpdateColumn("LICENSE_COMPONENT_NAME", "NO_LICENSE_ALLOCATED"+"_"+helpdeskId);
                }
                PersistenceUtil.getPersistence().update(uQuery);
            } catch (Exception e) {
                // A failed update is only printed. The cache clearing, thread restore and system
                // log below still run.
                e.printStackTrace();
            } finally {
                // Leaving License expired for Production clears the owners' role cache. Entering
                // License expired also ends sessions of non-owners.
                if("Production".equals(statusName) && "License expired".equals(oldStatus))
                {
                    removeAllOwnersRoleCache(helpdeskId);
                }
                else if("License expired".equals(statusName))
                {
                    removeAllOwnersRoleCache(helpdeskId);
                    removeNonOwnersActiveSessions(helpdeskId);
                }
                if (oldHelpdeskID != null) {
                    MDHThreadLocal.loadHelpdeskDetails(oldHelpdeskID);
                } else {
                    MDHThreadLocal.removeHelpdesk();
                }
            }

            String message = getHelpdeskName(helpdeskId) + " instance 'Status' changed from '" + oldStatus + "' to '" + statusName + "'";
            populateCommonMessageInSystemLog("ESM", "servicedesk instance", message, "service desk instance status has changed", "Update" , MDHThreadLocal.getUserId());
        } else {
            // An unknown status name throws before anything is written.
            throw new Exception("Status doesn't exists --> : " + statusName);
        }
    }
    
     /**
     * Updates criteria for select query regarding adding criteria for current helpdesk
     * 
     * @param query
     */
    public void updateHelpdeskCriteria(SelectQuery query) throws Exception {
        //authorize the user for the current portal before restricting the query to it.
        authorizePortalAccess();
        // The public entry authorizes first. The interceptor path calls the protected overload
        // directly and skips this check.
        updateHelpdeskCriteria(query, false);
    }
    
    /**
     * Updates criteria for select query regarding adding criteria for current helpdesk It will call from Interceptors as well
     * @param query
     */
    protected void updateHelpdeskCriteria(SelectQuery query, boolean isCalledViaInterceptor) throws Exception {
        
       // The SQL text is built for both log calls even when FINE logging is off, since arguments
       // are evaluated before the call.
       out.log(Level.FINE,  "SQL Query START : {0}", RelationalAPI.getInstance().getSelectSQL(query));
       
        //Update helpdesk criteria only if MDH is enabled and helpdesk is set in ThreadLocal, or only common data is to be fetched
        
        if (MDHThreadLocal.getHelpdesk()!=null && !isAssetBuild && (isMDHSetup() || (!isMDHSetup() && isHelpDeskCreationInProcess()) || isHelpDeskDeletionInProcess()) || MDHThreadLocal.isOnlyCommonDataToBeFetched()==true ) {
         
            List<Table> tableList = query.getTableList();
            Criteria mdhCriteria= null;
            
            // The first table in the list is treated as the base table, so the list must be
            // non-empty.
            String baseTableName = tableList.get(0).getTableName();
            String baseTableAlias = tableList.get(0).getTableAlias();
                    
            if(getReferredMDHTables().contains(baseTableName)) {
                mdhCriteria = updateHelpdeskCriteria(MetaDataUtil.getTableDefinitionByName(baseTableName),baseTableAlias, true);
            }else if(referredPKUserTables.contains(baseTableName) ) {
                  
                   mdhCriteria = getUserCriteria(query, baseTableName, baseTableAlias);
             }
            List<Join> joins = query.getJoins();
            int size = joins.size();
            
            if(size>0) {
                Join join=null;
                Criteria additionalCriteria=null;
                Criteria portalUserCriteria=null;
                for(int i=0;i<=size-1;i++) {
                     join=joins.get(i);
                     
                     // Subqueries are restricted through the public overload, so each one also
                     // goes through portal authorization, even on the interceptor path.
                     if(join.getReferencedTable() instanceof DerivedTable) {
                         
                        DerivedTable derivedTable = (DerivedTable)(join.getReferencedTable());
                        SelectQuery subQuery = (SelectQuery)derivedTable.getSubQuery();
                        updateHelpdeskCriteria(subQuery);
                        
                     }else {
                        
                         // Reset for each join so one join's condition never carries into the
                         // next.
                         additionalCriteria=null; 
                        
                        boolean isBaseTableMDH = getReferredMDHTables().contains(join.getBaseTableName());
                        boolean isReferencedTableMDH = getReferredMDHTables().contains(join.getReferencedTableName());
                        boolean isUserBaseTable = referredPKUserTables.contains(join.getBaseTableName());
                        
                        // Base not MDH and referenced MDH: the helpdesk condition goes on the
                        // join. The exception is CI or BaseElement joined from a user table, which
                        // is left unrestricted.
                        if( !isBaseTableMDH) {
                            if(isReferencedTableMDH ) {
                                
                                if(("CI".equals(join.getReferencedTableName()) || "BaseElement".equals(join.getReferencedTableName())) && isUserBaseTable ) {
                                    continue;
                                }
                                additionalCriteria = updateHelpdeskCriteria(MetaDataUtil.getTableDefinitionByName(join.getReferencedTableName()),join.getReferencedTableAlias(), false);
                                
                                // Conditions for PortalUsers and PortalTechnicians are ORed
                                // together and moved to the query criteria, not the join, so a row
                                // passes if it matches either table.
                                if("PortalUsers".equals(join.getReferencedTableName()) || "PortalTechnicians".equals(join.getReferencedTableName()) ) {
                                    portalUserCriteria = (portalUserCriteria == null) ? additionalCriteria : (portalUserCriteria.or(additionalCriteria));
                                    additionalCriteria=null;
                                }
                            
                            }else if( !isUserBaseTable && referredPKUserTables.contains(join.getReferencedTableName())) {
                  
                                  additionalCriteria = getUserCriteria(query, join);                       
                             }
                        }else {
                            
                            // Both tables are MDH. The join gets a helpdesk condition only if it
                            // is not on a relationship column, or if HELPDESKID is nullable on the
                            // referenced table or on an MDH base table.
                            if( isReferencedTableMDH) {
                                
                                boolean hasRelationshipColumns=true;
                            
                                if(join.getBaseTableColumns()!=null) {
                                                
                                     // Only the first column pair of the join is checked for a
                                     // relationship.
                                     if(!hasRelationshipBetweenTables(join.getBaseTableName(), join.getReferencedTableName(), join.getBaseTableColumns()[0], join.getReferencedTableColumns()[0]))
                                    {
                                        hasRelationshipColumns = false; 
                                    }
                                }else{      
                                    
                                    Criteria joinCri = join.getCriteria();
                                             
                                    if(joinCri!=null)
                                    {           
                                    // The one-element array is passed so the call can report
                                    // through it. The join counts as a relationship only if the
                                    // call returns true and the element ends up true. With no join
                                    // criteria at all, the flag stays true.
                                    boolean[] isAnyJoinRightCriteriaByColumn = {false};        
                                    hasRelationshipColumns =isJoinCriteriaFormedByRelationshipColumn(joinCri, join,  isAnyJoinRightCriteriaByColumn) && isAnyJoinRightCriteriaByColumn[0] ;
                                    }
                                }
                            
                                 TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(join.getReferencedTableName());
                                 TableDefinition baseTableObj = MetaDataUtil.getTableDefinitionByName(join.getBaseTableName());
                            
                                 if(!hasRelationshipColumns || (mdhtables.contains(join.getReferencedTableName())  &&
                                    ( tableObj.getColumnDefinitionByName("HELPDESKID").isNullable() ||
                                    ( mdhtables.contains(join.getBaseTableName())  &&
                                    baseTableObj.getColumnDefinitionByName("HELPDESKID").isNullable() )))
                                    )
                                {
                                    additionalCriteria = updateHelpdeskCriteria(MetaDataUtil.getTableDefinitionByName(join.getReferencedTableName()),join.getReferencedTableAlias(), false);
                                }
                            }
                        }
                        
                        if(additionalCriteria != null) {
                            if( join.getBaseTableColumns()!= null && join.getBaseTableColumn(0)!= null ) { // Column based join: keep the column condition along with the criteria
                                Criteria joinCriteria = new Criteria(Column.getColumn(join.getBaseTableAlias(), join.getBaseTableColumn(0)), Column.getColumn(join.getReferencedTableAlias(), join.getReferencedTableColumn(0)), QueryConstants.EQUAL);

                                // The rebuilt condition is the column equality ANDed with the
                                // existing join criteria, if any, and then with the helpdesk
                                // condition.
                                joinCriteria = joinCriteria.and((join.getCriteria() == null ? additionalCriteria : join.getCriteria().and(additionalCriteria)));

                                join.setCriteria(joinCriteria);
                            }else {

                                join.setCriteria(join.getCriteria() == null ? additionalCriteria : join.getCriteria().and(additionalCriteria));
                            }
                        }                                        
                    }
                }  
                
                if(portalUserCriteria!=null) {
                    // The collected portal user/technician condition is ANDed into the base
                    // table's helpdesk condition.
                    mdhCriteria = (mdhCriteria == null) ? portalUserCriteria : mdhCriteria.and(portalUserCriteria);
                }
            }
            
            if(mdhCriteria != null){
            Criteria existingCriteria = query.getCriteria();
                
            // The helpdesk condition comes first, and any existing criteria is ANDed after it.
            existingCriteria = existingCriteria == null ? mdhCriteria : mdhCriteria.and(existingCriteria);
           
            query.setCriteria(existingCriteria);
            }
                
             //Restrict endpoint access rules to the current portal's TFA rule.
             if(baseTableName.equals("IDSFwEndpointAccessRule") && !MDHThreadLocal.isRequestFromSDPMobileNative()){
                 Criteria existingCriteria = query.getCriteria();
                 // The thread's helpdesk is unboxed here. A negative id uses the plain rule name.
                 // Otherwise the id is appended, so helpdesk 3 gives "OPERATION_TFA_3".
                 long portalID=MDHThreadLocal.getHelpdesk();
                 String portalAccessRUleName = portalID < 0?"OPERATION_TFA":"OPERATION_TFA" + "_" + MDHThreadLocal.getHelpdesk();
                 Criteria newCriteria = new Criteria(new Column("IDSFwEndpointAccessRule" , "DISPLAY_NAME") , portalAccessRUleName , QueryConstants.EQUAL);
                 existingCriteria = existingCriteria == null ? newCriteria : newCriteria.and(existingCriteria);
                 query.setCriteria(existingCriteria);
             }
        }
        
       out.log(Level.FINE,  "SQL Query END ( {0} ) : {1}", new Object[]{MDHThreadLocal.getHelpdesk(), RelationalAPI.getInstance().getSelectSQL(query)});
    }
}
