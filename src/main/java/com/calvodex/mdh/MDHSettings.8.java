package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MDHSettings
{
    private static Logger out = Logger.getLogger(MDHSettings.class.getName());
    
    
    private List<String> dynamicTablesList = null;
    private DataObject dynamicCriteriaFieldsDO = null;
    private DataObject dynamicCriteriaTypeDO = null;
    /**
     * Role names, filled by loadCUDRoles.
     */
    private ArrayList<String> cudRoles = null;

    private Map<Long, String> threadErrorMessages;
    /**
     * Helpdesk left out of the details query while it is being created.
     */
    private Long creationHelpdeskId = null;
    
    /**
     * Returns true only if the user is a technician in some available portal other than
     * helpdeskID; the given helpdesk itself is skipped, and no available portals means false.
     */
    protected boolean isPortalTechnicianInAnyHelpdesk(Long userID, Long helpdeskID) throws Exception {
        Set availablePortalIds = getAvailablePortals(userID).keySet();
        if(availablePortalIds.size() > 0)
        {
            Iterator portalidsIter = availablePortalIds.iterator();
            while(portalidsIter.hasNext())
            {
                Long portalId = (Long) portalidsIter.next();
                if(portalId.equals(helpdeskID)) {
                    continue;
                }
                if(MDHUsers.getInstance().isPortalTechnician(userID, portalId))
                {
                    return true;
                }
            }
        }
        return false;
    }
    

    public boolean isPortalOwner()
    {
        // Without a thread-local user the answer is false.
        Long userID = MDHThreadLocal.getUserId();
        if(userID != null)
        {
            return isPortalOwner(userID);
        }
        return false;
    }
    public boolean isPortalOwner(Long userID)
    {
        // Without a thread-local helpdesk the answer is false.
        Long helpdeskID = MDHThreadLocal.getHelpdesk();
        if(helpdeskID != null)
        {
            return isPortalOwnerForHelpdesk(helpdeskID, userID);
        }
        return false;
    }

    public boolean isPortalOwnerForHelpdesk(Long helpdeskId, Long userId)
    {
        try
        {
        	// Owners are looked up per helpdesk id in an ArrayList; a helpdesk with no entry means
        	// not an owner.
        	ArrayList ownerIds = (ArrayList) getPortalOwnersDetails().get(helpdeskId);
        	return ownerIds == null ? false : ownerIds.contains(userId);
        }
        catch(Exception ex)
        {
            // Any failure while reading owners is logged at INFO and treated as not an owner.
            out.log(Level.INFO, ex.getMessage());
            return false;
        }
    }
    
    public boolean isPortalOwnerInAnyPortal(Long userID) throws Exception
    {
    	DataObject dObject = getHelpDeskDetailsDOCache();
    	
    	// Comparator 0 is an equality match; any owner row for this user is enough. A null user
    	// returns false.
    	if(userID != null && dObject.containsTable("HelpDeskOwners"))
    	{
    		Row rowObj = dObject.getRow("HelpDeskOwners", new Criteria(Column.getColumn("HelpDeskOwners", "OWNEDBY"), userID, 0));
    		if(rowObj != null)
    		{
    			return true;
    		}
    	}
        
        return false;
    }
    
    public DataObject getHelpDeskDetailsDOCache()
    {
        return getHelpDeskDetailsDOCache(false);
    }
    
    protected void reloadHelpDeskDetailsDOCache()
    {
        getHelpDeskDetailsDOCache(true);
    }
    
    private DataObject getHelpDeskDetailsDOCache(boolean reloadCache)
    {
        try
        {
            ArrayList<String> tableNames = new ArrayList<String>();
            tableNames.add("HelpDeskDetails");
            tableNames.add("HelpDeskOwners");
            tableNames.add("DynamicUserCriteria");
            tableNames.add("ESMSequenceConfig");
            tableNames.add("HelpDeskLogo");
            
            Object cacheRepositoryObj = CacheManager.getCacheRepository();
            SDPCacheRepositoryImpl cacheRepository = null;
            if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl)
            {
                cacheRepository = (SDPCacheRepositoryImpl)cacheRepositoryObj;
            }
            
            DataObject dObject = null;
            if(cacheRepository != null)
            {
                // The cached object is shared through the common cache under this key with the
                // table list above, so every instance sees the same helpdesk data.
                dObject = (DataObject)cacheRepository.getFromCommonCache("HELPDESKDETAILS_CACHE_DO", tableNames, true);
            }
            // A reload always runs the query, even when a cached object exists, and the fresh
            // result overwrites the shared cache entry.
            if(dObject == null || reloadCache)
            {
                SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
                query.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
                query.addSelectColumn(Column.getColumn("HelpDeskDetails", "NAME"));
                query.addSelectColumn(Column.getColumn("HelpDeskDetails", "DISPLAYNAME"));
                query.addSelectColumn(Column.getColumn("HelpDeskDetails", "TYPEID"));
                query.addSelectColumn(Column.getColumn("HelpDeskDetails", "STATUSID"));
                query.addSelectColumn(Column.getColumn("HelpDeskDetails", "IS_ALLUSER_AS_REQUESTER"));
                query.addSelectColumn(Column.getColumn("HelpDeskDetails", "DESCRIPTION"));
                query.addSelectColumn(Column.getColumn("HelpDeskDetails", "LICENSE_COMPONENT_NAME"));
                query.addSelectColumn(Column.getColumn("HelpDeskDetails", "ALIAS_URL"));
                query.addSelectColumn(Column.getColumn("ESMSequenceConfig", "HELPDESKID"));
                query.addSelectColumn(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"));
                query.addSelectColumn(Column.getColumn("ESMSequenceConfig", "END_SEQUENCE"));
                query.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "ID"));
                query.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "NAME"));
                query.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "SHORT_NAME"));
                query.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "INTERNAL_NAME"));
                query.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "ID"));
                query.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "NAME"));
                query.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"));
                query.addSelectColumn(Column.getColumn("HelpDeskOwners", "ID"));
                query.addSelectColumn(Column.getColumn("HelpDeskOwners", "HELPDESKID"));
                query.addSelectColumn(Column.getColumn("HelpDeskOwners", "OWNEDBY"));
                query.addSelectColumn(Column.getColumn("HelpDeskLogo", "HELPDESKID"));
                query.addSelectColumn(Column.getColumn("HelpDeskLogo", "MEDIAID"));
                
                query.addSelectColumn(Column.getColumn("DynamicUserCriteria", "ID"));
                query.addSelectColumn(Column.getColumn("DynamicUserCriteria", "FIELDID"));
                query.addSelectColumn(Column.getColumn("DynamicUserCriteria", "CRITERIAID"));
                query.addSelectColumn(Column.getColumn("DynamicUserCriteria", "OPERATOR"));
                query.addSelectColumn(Column.getColumn("DynamicUserCriteria", "HELPDESKID"));
                
                query.addSelectColumn(Column.getColumn("UserCriteriaFields", "ID"));
                query.addSelectColumn(Column.getColumn("UserCriteriaFields", "NAME"));
                query.addSelectColumn(Column.getColumn("UserCriteriaFields", "TABLENAME"));
                query.addSelectColumn(Column.getColumn("UserCriteriaFields", "COLUMNNAME"));
                
                query.addSelectColumn(Column.getColumn("UserCriteriaType", "ID"));
                query.addSelectColumn(Column.getColumn("UserCriteriaType", "NAME"));
                
                query.addSelectColumn(Column.getColumn("UserCriteriaSiteValues", "ID"));
                query.addSelectColumn(Column.getColumn("UserCriteriaSiteValues", "CRITERIAID"));
                query.addSelectColumn(Column.getColumn("UserCriteriaSiteValues", "VALUEID"));
                
                query.addSelectColumn(Column.getColumn("UserCriteriaDepartmentValues", "ID"));
                query.addSelectColumn(Column.getColumn("UserCriteriaDepartmentValues", "CRITERIAID"));
                query.addSelectColumn(Column.getColumn("UserCriteriaDepartmentValues", "VALUEID"));
                
                // Leave out the helpdesk that is being created (comparator 1 is "not equal")
                query.setCriteria(new Criteria(Column.getColumn("HelpDeskDetails", "ID"), creationHelpdeskId, 1));
                Join joinObj = new Join("HelpDeskDetails", "HelpDeskOwners", new String[]{"ID"}, new String[]{"HELPDESKID"}, 1);
                query.addJoin(joinObj);
                joinObj = new Join("HelpDeskDetails", "ESMSequenceConfig", new String[]{"ID"}, new String[]{"HELPDESKID"}, 1);
                query.addJoin(joinObj);
                joinObj = new Join("HelpDeskDetails", "HelpDeskTypeDefinition", new String[]{"TYPEID"}, new String[]{"ID"}, 1);
                query.addJoin(joinObj);
                joinObj = new Join("HelpDeskDetails", "HelpDeskStatusDefinition", new String[]{"STATUSID"}, new String[]{"ID"}, 1);
                query.addJoin(joinObj);
                joinObj = new Join("HelpDeskDetails", "HelpDeskLogo", new String[]{"ID"}, new String[]{"HELPDESKID"}, 1);
                query.addJoin(joinObj);
                joinObj = new Join("HelpDeskDetails", "DynamicUserCriteria", new String[]{"ID"}, new String[]{"HELPDESKID"}, 1);
                query.addJoin(joinObj);
                joinObj = new Join("DynamicUserCriteria", "UserCriteriaFields", new String[]{"FIELDID"}, new String[]{"ID"}, 1);
                query.addJoin(joinObj);
                joinObj = new Join("DynamicUserCriteria", "UserCriteriaType", new String[]{"CRITERIAID"}, new String[]{"ID"}, 1);
                query.addJoin(joinObj);
                joinObj = new Join("DynamicUserCriteria", "UserCriteriaSiteValues", new String[]{"ID"}, new String[]{"CRITERIAID"}, 1);
                query.addJoin(joinObj);
                joinObj = new Join("DynamicUserCriteria", "UserCriteriaDepartmentValues", new String[]{"ID"}, new String[]{"CRITERIAID"}, 1);
                query.addJoin(joinObj);
                // Rows come back ordered by START_SEQUENCE, ascending.
                query.addSortColumn(new SortColumn(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"),true));
                dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query);
                
                
                if(cacheRepository != null)
                {
                    cacheRepository.addToCommonCache("HELPDESKDETAILS_CACHE_DO", dObject, tableNames);
                }
            }
            return dObject;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        // Returns null when the query or the cache access throws; the exception is only printed.
        return null;
    }
    
    public DataObject getDynamicCriteriaFieldsDO()
    {
        try
        {
            // Loaded once on first use and kept for the life of this instance; a null criteria
            // reads every row. If the load throws, the field stays null and the next call tries
            // again.
            if(dynamicCriteriaFieldsDO == null)
            {
                dynamicCriteriaFieldsDO = PersistenceUtil.getPurePersistenceLite().get("UserCriteriaFields", (Criteria)null);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return dynamicCriteriaFieldsDO;
    }
    
    public DataObject getDynamicCriteriaTypeDO()
    {
        try
        {
            if(dynamicCriteriaTypeDO == null)
            {
                // Same lazy, load-once rule as the fields object; a failed load returns null and
                // is retried on the next call.
                dynamicCriteriaTypeDO = PersistenceUtil.getPurePersistenceLite().get("UserCriteriaType", (Criteria)null);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return dynamicCriteriaTypeDO;
    }
    
    /**
     * A null table name is never dynamic.
     */
    protected boolean isDynamicTable(String tableName) throws Exception
    {
    	if(tableName != null)
    	{
    		return dynamicTablesList.contains(tableName);
    	}
        return false;
    }
    
    public boolean isITHelpdesk() throws Exception
    {
        return isITHelpdesk(MDHThreadLocal.getHelpdesk());
    }
    
    /**
     * Throws for a null id. The list of IT helpdesk ids is computed from the helpdesk details
     * cache once and then stored under IT_HELPDESKS. An empty list is stored too when no type has
     * short name "it".
     */
    public boolean isITHelpdesk(Long helpdeskID) throws Exception
    {
        if(helpdeskID != null)
        {
            Object cacheRepositoryObj = CacheManager.getCacheRepository();
            SDPCacheRepositoryImpl cacheRepository = null;
            if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl)
            {
                cacheRepository = (SDPCacheRepositoryImpl)cacheRepositoryObj;
            }
            
            List tables = new ArrayList();
            tables.add("HelpDeskDetails");
            ArrayList itHelpdeskIDs = null;
            if(cacheRepository != null)
            {
                itHelpdeskIDs = (ArrayList)cacheRepository.getFromCache("IT_HELPDESKS", tables, true);
            }
            
            if(itHelpdeskIDs == null)
            {
                DataObject dObject = getHelpDeskDetailsDOCache();

                if(dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskTypeDefinition"))
                {
                    itHelpdeskIDs = new ArrayList();
                    Criteria cri;
                    Iterator it;
                    Row rowObj;

                    cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "SHORT_NAME"), "it", 0);
                    rowObj = dObject.getRow("HelpDeskTypeDefinition", cri);
                    if(rowObj != null)
                    {
                        Long typeId = (Long) rowObj.get("ID");
                        cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "ID"), typeId, 0);
                        it = dObject.getRows("HelpDeskDetails", cri);
                        while (it.hasNext()) {
                            rowObj = (Row) it.next();
                            itHelpdeskIDs.add((Long) rowObj.get("ID"));
                        }
                    }
                }

                if(cacheRepository != null)
                {
                    cacheRepository.addToCache("IT_HELPDESKS", itHelpdeskIDs, tables);
                }
            }
            if(itHelpdeskIDs.contains(helpdeskID)){
                return true;
            }
            
            return false;
        }
        else
        {
            throw new Exception("Servicedesk instance ID cannot be NULL.");
        }
    }
    
    public Map<Long, String> getITPortals() throws Exception
    {
        return getPortalsForShortName("it");
    }
    
    /**
     * Maps helpdesk id to display name for helpdesks of the type with this short name. The map is
     * empty when either table is absent or no type matches.
     */
    private Map<Long, String> getPortalsForShortName(String name) throws Exception
    {
        Map<Long, String> portals = new HashMap<Long, String>();
        DataObject dObject = getHelpDeskDetailsDOCache();
                
        if(!dObject.containsTable("HelpDeskDetails") || !dObject.containsTable("HelpDeskTypeDefinition"))
        {
            return portals;
        }
        
        Criteria cri;
        Iterator it;
        Row rowObj;
        
        cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "SHORT_NAME"), name, 0);
        rowObj = dObject.getRow("HelpDeskTypeDefinition", cri);
        if(rowObj != null)
        {
            Long typeId = (Long) rowObj.get("ID");
            cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "ID"), typeId, 0);
            it = dObject.getRows("HelpDeskDetails", cri);
            while (it.hasNext()) {
                rowObj = (Row) it.next();
                portals.put((Long) rowObj.get("ID"), (String) rowObj.get("DISPLAYNAME"));
            }
        }
        
        return portals;
    }
    
    public boolean isRequestersConfigured() throws Exception
    {
        return isRequestersConfigured(MDHThreadLocal.getHelpdesk());
    }
    
    /**
     * Counts as configured whenever IS_ALLUSER_AS_REQUESTER is non-null, whatever its value, so a
     * stored false still returns true. An unknown helpdesk returns false, and a null id throws.
     */
    public boolean isRequestersConfigured(Long helpdeskID) throws Exception
    {
        if(helpdeskID != null)
        {
            DataObject dObject = getHelpDeskDetailsDOCache();
            if(dObject.containsTable("HelpDeskDetails"))
            {
                Row rowObj = dObject.getRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, 0));
                if(rowObj != null && rowObj.get("IS_ALLUSER_AS_REQUESTER") != null)
                {
                    return true;
                }
            }
            return false;
        }
        else
        {
            throw new Exception("Servicedesk instance ID cannot be NULL.");
        }   
    }
    
    /**
     * The list is replaced before querying, so a failure part-way leaves only the names added so
     * far.
     */
    private void loadCUDRoles()
    {
        try
        {
            cudRoles = new ArrayList<String>();
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CUDRoles"));
            sqImpl.addSelectColumn(Column.getColumn("CUDRoles", "*"));
            sqImpl.addJoin(new Join("CUDRoles", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, 1));
            sqImpl.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
            sqImpl.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
            DataObject cudRolesDO = getAllHelpdeskData(sqImpl);
            Row row, aaroleRow;
            for(Iterator it = cudRolesDO.getRows("CUDRoles");it.hasNext();)
            {
                row = (Row)it.next();
                // Each CUDRoles row is paired with its AaaRole row by ROLE_ID to take the role
                // name.
                aaroleRow = cudRolesDO.getRow("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), row.get("ROLE_ID"), 0,true));
                cudRoles.add((String)aaroleRow.get("NAME"));
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * A load that finds no roles leaves the list empty, and an empty list triggers another load,
     * so the query runs on every call until at least one role exists.
     */
    public ArrayList<String> getCUDRoles()
    {
        if(cudRoles == null || cudRoles.size() == 0)
        {
            loadCUDRoles();
        }
        return cudRoles;
    }
    /**
     * Returns the first id whose status name equals the given name exactly; a null or unmatched
     * name gives null.
     */
    public Long getPortalStatusId(String portalStatusName)
    {
        Map<Long, String> portalStatusDetails = getPortalStatusDetails();
        if(portalStatusName != null)
        {
            for (Long portalStatusId : portalStatusDetails.keySet()) 
            {
                if(portalStatusDetails.get(portalStatusId).equals(portalStatusName))
                {
                    return portalStatusId;
                }            
            }
        }
        return null;
    }
    
    /**
     * Messages are keyed by thread id in a map created on first write. An entry stays until
     * removeMDHErrorMessage is called for that id.
     */
    public void setMDHErrorMessage(Long threadId, String message)
    {
        if(threadErrorMessages == null)
        {
            threadErrorMessages = new HashMap<Long, String>();
        }
        threadErrorMessages.put(threadId, message);
    }
    /**
     * Returns null both before any message was set and when this thread id has none.
     */
    public String getMDHErrorMessage(Long threadId)
    {
        if(threadErrorMessages == null)
        {
            return null;
        }
        return threadErrorMessages.get(threadId);
    }
    public void removeMDHErrorMessage(Long threadId)
    {
        if(threadErrorMessages != null)
        {
            threadErrorMessages.remove(threadId);
        }
    }
    
    /**
     * The user id comes from MDHUsers first and falls back to the thread-local id only when that
     * is null.
     */
    public boolean isOrganizationAdmin()
    {
        try
        {
            Long userId = MDHUsers.getInstance().getUserId();
            if(userId == null)
            {
                userId = MDHThreadLocal.getUserId();
            }
            return isOrganizationAdmin(userId);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * A null id is never an admin. If the id is the current user and that user holds SDOrgAdmin,
     * it returns true without loading the full admin list. Otherwise the id must be in that list,
     * and any exception gives false.
     */
    public boolean isOrganizationAdmin(Long userId)
    {
        try
        {
            if(userId == null)
            {
                return false;
            }
            Long currentUserId = MDHUsers.getInstance().getUserId();
            if(currentUserId!= null && currentUserId.equals(userId) && MDHUsers.getInstance().isUserContainsRole("SDOrgAdmin"))
            {
                return true;
            }
            return getAllOrganizationAdmins().contains(userId);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
    }

    
}
