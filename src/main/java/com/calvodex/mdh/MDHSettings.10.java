package com.calvodex.mdh;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class MDHSettings {

    private List<String> referredNullableMDHTables = null; // contains all tables that refer an MDH table
                                                            // and whose reference column value is nullable
    private List<String> flexiPersonalizationInvolvedTables = new ArrayList<>(); // contains all flexi personalization involved tables
    private CustomMap<String, String> autoPopulateDateColumnDetails = new CustomMap<>();
    private CustomMap<Long, String> portalTypeShortNames = null; // loads through loadPortalTypeDetails()
    private Long creationHelpdeskId = null;
    
    private CustomMap<Long, CustomMap<Long, Long>> defaultSequenceDetails = null; // in-memory ESM sequence details, used when no cache repository is available
    /**
     * This stays true once set, even when the load found no ranges.
     */
    private boolean isESMSequencesLoadedForMigration = false; // flag to indicate whether defaultSequenceDetails has already been loaded


    private Boolean isMigrationProgress = null;
    /**
     * With a cache repository, the ranges are re-queried when the cache entry is missing or
     * reloadCache is set. An empty result is never stored, so it is queried again on each call.
     * Without a repository, a value is loaded only while a migration or a sequence-value
     * correction is running. Otherwise the in-memory map is returned as it stands, which is null
     * until it has been loaded.
     */
    private CustomMap<Long, CustomMap<Long, Long>> getAllocatedSequenceDetails(boolean reloadCache) 
    throws Exception
    {   
        Object cacheRepositoryObj = CacheManager.getCacheRepository();
        SDPCacheRepositoryImpl cacheRepository = null;
        if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
            cacheRepository = ((SDPCacheRepositoryImpl) cacheRepositoryObj);
        }

        List<String> tables = new ArrayList<>();
        tables.add("ESMSequenceConfig");
        CustomMap<Long, CustomMap<Long, Long>> allocatedSequenceDetails = null;
        if(cacheRepository != null) {
            allocatedSequenceDetails = (CustomMap<Long, CustomMap<Long, Long>>)cacheRepository.getFromCommonCache("HELPDESK_SEQUENCE_CACHE", tables, false);
            if (allocatedSequenceDetails == null || reloadCache) {              
                allocatedSequenceDetails = getAllocatedSequenceDetails();
                if (allocatedSequenceDetails.size() > 0) {
                    cacheRepository.addToCommonCache("HELPDESK_SEQUENCE_CACHE", allocatedSequenceDetails, tables);
                }
            }
            return allocatedSequenceDetails;
        }
        else {
            // Either a migration or the thread-local sequence-correction flag allows the load
            // without a cache repository.
            if ((isMigrationOperationInvoked() || Boolean.TRUE.equals((Boolean)MDHThreadLocal.getAdditionalInfo("isSeqValuesCorrectionInProgress")))) {
                if (isESMSequencesLoadedForMigration) {
                    return defaultSequenceDetails;
                } else {
                    allocatedSequenceDetails = getAllocatedSequenceDetails();
                    // The flag is set even when the query finds no ranges. After that, the null
                    // in-memory map is returned without querying again.
                    isESMSequencesLoadedForMigration = true;
                    if (allocatedSequenceDetails.size() > 0) {
                        defaultSequenceDetails = allocatedSequenceDetails;
                    }        
                }
            }
            return defaultSequenceDetails;

        }
       
    }

    /**
     * Builds helpdesk ID -> (START_SEQUENCE -> END_SEQUENCE), for example 5 -> {1000 -> 1999, 5000
     * -> 5999}. Helpdesks without any ESMSequenceConfig row get no entry, and if either table is
     * absent from the result the map is empty.
     */
    private CustomMap<Long, CustomMap<Long, Long>> getAllocatedSequenceDetails() throws Exception{
        CustomMap<Long, CustomMap<Long, Long>> allocatedSequenceDetails = new CustomMap<>();
        CustomMap<Long,  Long> sequenceDetails = new CustomMap<>();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
        sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
        sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"));
        sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "END_SEQUENCE"));
        sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "HELPDESKID"));
        sql.addJoin(new Join("HelpDeskDetails", "ESMSequenceConfig", new String[]{"ID"}, new String[]{"HELPDESKID"}, 1));
        // Ranges are read in ascending START_SEQUENCE order.
        sql.addSortColumn(new SortColumn(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"), true));

        DataObject dObject = getAllHelpdeskData(sql);
        if (dObject.containsTable("HelpDeskDetails") && dObject.containsTable("ESMSequenceConfig")) {
            Row rowObj = null;
            Long helpdeskID = null;
            Long startSequence = null;
            Long endSequence = null;
            Criteria cri = null;
            for (Iterator it = dObject.getRows("HelpDeskDetails"); it.hasNext();) {
                rowObj = (Row) it.next();
                helpdeskID = (Long) rowObj.get("ID");
                cri = new Criteria(Column.getColumn("ESMSequenceConfig", "HELPDESKID"), helpdeskID, 0);
                // A fresh inner map per helpdesk, so ranges of one helpdesk never land in
                // another's map.
                sequenceDetails = new CustomMap<>();
                for (Iterator it1 = dObject.getRows("ESMSequenceConfig", cri); it1.hasNext();) {
                    rowObj = (Row) it1.next();
                    startSequence = (Long) rowObj.get("START_SEQUENCE");
                    endSequence = (Long) rowObj.get("END_SEQUENCE");
                    // The first range of a helpdesk registers its inner map, and later ranges are
                    // added to that same map.
                    if (allocatedSequenceDetails.containsKey(helpdeskID)) {
                        allocatedSequenceDetails.get(helpdeskID).add(startSequence, endSequence);
                    } else {
                        sequenceDetails.add(startSequence, endSequence);
                        allocatedSequenceDetails.add(helpdeskID, sequenceDetails);
                    }
                }
            }
        }
        return allocatedSequenceDetails;
    }
   
    private void reloadHelpdeskStatusNameDetailsCache() {
        getHelpdeskStatusNameDetails(true);
    }

    // maps each helpdesk ID to the internal name of its status
    public CustomMap<Long, String> getHelpdeskStatusNameDetails() {
        return getHelpdeskStatusNameDetails(false);
    }

    /**
     * The result is written to the cache only after a query in which both tables are present. A
     * helpdesk whose status row is not found is left out. On an error, the map gathered so far is
     * returned and nothing is cached.
     */
    private CustomMap<Long, String> getHelpdeskStatusNameDetails(boolean reloadCache) {
        Object cacheRepositoryObj = CacheManager.getCacheRepository();
        SDPCacheRepositoryImpl cacheRepository = null;
        if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
            cacheRepository = ((SDPCacheRepositoryImpl) cacheRepositoryObj);
        }

        List<String> tables = new ArrayList<>();
        tables.add("HelpDeskDetails");
        CustomMap<Long, String> helpdeskStatusNames = null;
        if(cacheRepository != null) {
            helpdeskStatusNames = (CustomMap<Long, String>)cacheRepository.getFromCommonCache("HELPDESK_STATUSNAMES_CACHE", tables, false);
        }
        if (helpdeskStatusNames == null || reloadCache) {
            helpdeskStatusNames = new CustomMap<>();
            try {
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
                sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
                sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "NAME"));
                sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "DISPLAYNAME"));
                sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "STATUSID"));
                sql.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "ID"));
                sql.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"));
                sql.addSortColumn(new SortColumn(Column.getColumn("HelpDeskDetails", "ID"), true));
                sql.addJoin(new Join("HelpDeskDetails", "HelpDeskStatusDefinition", new String[]{"STATUSID"}, new String[]{"ID"}, 1));

                DataObject dObject = getAllHelpdeskData(sql);
                if (dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskStatusDefinition")) {
                    Row rowObj = null;
                    Long helpdeskID = null;
                    Long stausID = null;
                    Criteria cri = null;
                    for (Iterator it = dObject.getRows("HelpDeskDetails"); it.hasNext();) {
                        rowObj = (Row) it.next();
                        helpdeskID = (Long) rowObj.get("ID");
                        stausID = (Long) rowObj.get("STATUSID");
                        cri = new Criteria(Column.getColumn("HelpDeskStatusDefinition", "ID"), stausID, 0);
                        // rowObj now holds the status row, not the helpdesk row.
                        rowObj = dObject.getRow("HelpDeskStatusDefinition", cri);
                        if (rowObj != null) {
                            helpdeskStatusNames.add(helpdeskID, (String) rowObj.get("INTERNAL_NAME"));
                        }
                    }
                    if(cacheRepository != null) {
                        cacheRepository.addToCommonCache("HELPDESK_STATUSNAMES_CACHE", helpdeskStatusNames, tables);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return helpdeskStatusNames;
    }

    
    public Map<String, String> getAutoPopulateDateColumnDetails() {
        return autoPopulateDateColumnDetails;
    }

    /**
     * Loaded lazily. If loading throws, whatever the field holds is returned, possibly null, and
     * the next call tries again.
     */
    private Map<Long, String> getPortalTypeShortNames() {
        try {
            if (portalTypeShortNames == null) {
                loadPortalTypeDetails();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return portalTypeShortNames;
    }
    
    /**
     * Returns null for a null name, no matching CIType row, or any error.
     */
    private String getCITypeOtherMapTo(String tableName) {
        try {
            if (tableName == null) {
                return null;
            }
            DataObject ciTypeDO = PersistenceUtil.getPurePersistenceLite().get("CIType", new Criteria(Column.getColumn("CIType", "TABLENAME"), tableName, 0));
            if (!ciTypeDO.containsTable("CIType")) {
                return null;
            }
            Row ciTypeRow = ciTypeDO.getFirstRow("CIType");
            if (ciTypeRow == null) {
                return null;
            }
            return (String) ciTypeRow.get("OTHERMAPTO");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Depth-first walk over referring foreign keys that adds to and returns the list passed in.
     * Already listed tables are skipped, which also ends cycles. An error stops the walk and
     * returns what was gathered so far.
     */
    private List<String> getCITypeChildTables(final List<String> tableList, final String tableName) {
        try {
            final List<ForeignKeyDefinition> referringTables = (List<ForeignKeyDefinition>)MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
            if (referringTables != null && referringTables.size() > 0) {
                String slaveTable = null;
                for (final ForeignKeyDefinition referTable : referringTables) {
                    slaveTable = referTable.getSlaveTableName();
                    if (!tableList.contains(slaveTable)) {
                        tableList.add(slaveTable);
                        this.getCITypeChildTables(tableList, slaveTable);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return tableList;
    }

    /**
     * The same criteria first selects the rows to act on and is then used to delete them. Each
     * user's remember-me rows, active sessions and cached default portal are cleared before their
     * UserDefaultHelpDesk rows go.
     */
    public void removeNonOwnersActiveSessions(Long helpdeskID) throws Exception
    {       
       Criteria cri = new Criteria(Column.getColumn("UserDefaultHelpDesk", "HELPDESKID"), helpdeskID, 0);
       cri = cri.and(new Criteria(Column.getColumn("UserDefaultHelpDesk", "USERID"), getHelpdeskOwnerIds(helpdeskID).toArray(), 9));
       DataObject dataObject = getAllHelpdeskData("UserDefaultHelpDesk", cri);
       Row row = null;
       for(Iterator it =dataObject.getRows("UserDefaultHelpDesk"); it.hasNext(); ){
           row = (Row) it.next();
           Long portalUserId = (Long) row.get("USERID");
           PersistenceUtil.getPersistence().delete(new Criteria(Column.getColumn("RememberMeDetails", "USERID"), portalUserId, 0));
           MDHUsers.getInstance().removeAllActiveSessions(portalUserId);
           removeUserDefaultPortalFromCache(portalUserId, helpdeskID);
       }
       // This must run after the loop, because the loop reads the rows this deletes.
       deleteAllHelpdeskData(cri);
    }

    public void removeAllOwnersRoleCache(Long helpdeskId) throws Exception
    {
        ArrayList<Long> ownerIds = getHelpdeskOwnerIds(helpdeskId);
        for (Long userId : ownerIds)
        {
            MDHUsers.getInstance().removeUserRolesFromLRU(MDHUsers.getInstance().getAccountId(userId), helpdeskId);
        }
    }

    public void removeHelpdeskAllowedRoles(Long helpdeskID) throws Exception {
        MDHSettings.getInstance().deleteAllHelpdeskData(new Criteria(Column.getColumn("HelpdeskAllowedRoles", "HELPDESKID"), helpdeskID, 0));
    }

    public Long getNewlyCreatedHelpdeskId()
    {
        return creationHelpdeskId;
    }

    /**
     * Holds one ID on this instance. A second call replaces the first until it is removed.
     */
    protected void addNewlyCreatedHelpdeskIdIntoCache(Long helpdeskId)
    {
        creationHelpdeskId = helpdeskId;
    }

    protected void removeNewlyCreatedHelpdeskIdFromCache()
    {
        creationHelpdeskId = null;
    }

    // returns the helpdesk's ESMSequenceConfig row with the highest START_SEQUENCE
    private Row getStartSequenceFirstRowFromDB(Long helpdeskId) throws Exception
    {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ESMSequenceConfig"));
        sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"), false));
        sql.setCriteria(new Criteria(Column.getColumn("ESMSequenceConfig", "HELPDESKID"), helpdeskId, 0));
        DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(sql);
        if(dObj.containsTable("ESMSequenceConfig"))
        {
            return dObj.getFirstRow("ESMSequenceConfig");
        }
        // A helpdesk without any sequence range is treated as invalid, so this throws rather than
        // returning null.
        throw new Exception("Start sequence doesn't exists. Invalid Helpdesk ID provided.");
    }
    
    protected void reloadHelpdeskTableRelatedCache() throws Exception
    {
        reloadHelpDeskDetailsDOCache();
        reloadHelpdeskDetailsCache();
        reloadHelpdeskOwnersCache();
        reloadHelpdeskStatusNameDetailsCache();
        reloadAllocatedSequenceDetails();
        loadDynamicTables();
    }

    /**
     * All three must hold: a user in the thread local, the root context path, and no LoggedUserId
     * in the session. getSession() creates a session when the request has none.
     */
    public Boolean isPureRestAPICall(HttpServletRequest httprequest)
    {
        if(MDHThreadLocal.getUserId() != null && httprequest.getContextPath().equals("") && httprequest.getSession().getAttribute("LoggedUserId") == null)
        {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * The answer is remembered only once ServerStatus has a row, and then it is never re-read for
     * the life of this object. Only a STATUS of 6 counts as true. An empty table or an error gives
     * false without remembering it, so the next call queries again.
     */
    public boolean isMigrationOperationInvoked()
    {
        try {
            if (isMigrationProgress == null) {
                DataObject dObj = DataAccess.get("ServerStatus", (Criteria) null);
                if (!dObj.isEmpty() && dObj.containsTable("ServerStatus")) {
                    int statusID = (Integer) dObj.getFirstRow("ServerStatus").get("STATUS");
                    if (statusID == 6) {
                        isMigrationProgress = Boolean.TRUE;
                    } else {
                        isMigrationProgress = Boolean.FALSE;
                    }
                    return isMigrationProgress;
                }
                return false;
            } else {
                return isMigrationProgress;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
       
    /**
     * Walks the foreign keys depth-first from tableName. A referring table is taken when it is not
     * a direct MDH table or when its HELPDESKID column is nullable. The contains check stops
     * revisits, so cyclic references end.
     */
    private void loadReferredNullableMDHTables(String tableName) throws Exception {
        if (!getReferredNullableMDHTables().contains(tableName)) {
            getReferredNullableMDHTables().add(tableName);
        }
        List<ForeignKeyDefinition> referringTables = (List<ForeignKeyDefinition>) MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
        if (referringTables != null && referringTables.size() > 0) {
            for (ForeignKeyDefinition referTable : referringTables) {
                String slaveTableName = referTable.getSlaveTableName();
                if ((!isDirectMDHTable(slaveTableName) || MetaDataUtil.getTableDefinitionByName(slaveTableName).getColumnDefinitionByName("HELPDESKID").isNullable()) && !getReferredNullableMDHTables().contains(slaveTableName)) {
                    getReferredNullableMDHTables().add(slaveTableName);
                    loadReferredNullableMDHTables(slaveTableName);
                }
            }
        }
    }

    /**
     * Dynamic tables are loaded on first use, when no cache for them exists yet.
     */
    private List<String> getReferredNullableMDHTables() throws Exception
    {
        if (!hasDynamicTableCache())
        {
            loadDynamicTables();
        }
        return referredNullableMDHTables;
    }

    /**
     * The check keeps the list free of duplicates.
     */
    protected void addReferredNullableMDHTableToCache(String tableName) throws Exception
    {
        if (!isReferredNullableMDHTable(tableName))
        {
            getReferredNullableMDHTables().add(tableName);
        }
    }

    protected void removeReferredNullableMDHTableFromCache(String tableName) throws Exception
    {
        getReferredNullableMDHTables().remove(tableName);
    }

    /**
     * An error while loading is reported as false.
     */
    protected boolean isReferredNullableMDHTable(String tableName)
    {
        try
        {
            return getReferredNullableMDHTables().contains(tableName);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    protected boolean isFlexiPersonalizationInvolvedTable(String tableName)
    {
        return flexiPersonalizationInvolvedTables.contains(tableName);
    }

    // view IDs of flexi list views that belong to no helpdesk
    private List<Long> getCommonFlexiListviewIDs()
    {
        Object cacheRepositoryObj = CacheManager.getCacheRepository();
        SDPCacheRepositoryImpl cacheRepository = null;
        if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
            cacheRepository = ((SDPCacheRepositoryImpl) cacheRepositoryObj);
        }

        List<String> tables = new ArrayList<>();
        tables.add("FlexiViews");
        List<Long> commonFlexiViewIDs = (List<Long>)cacheRepository.getFromCommonCache("COMMON_FLEXI_LISTVIEW", tables, false);
        if(commonFlexiViewIDs == null)
        {
            commonFlexiViewIDs = new ArrayList<>();
            try{
                DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("FlexiViews", new Criteria(Column.getColumn("FlexiViews", "HELPDESKID"), null, 0));
                if(dObject.containsTable("FlexiViews")){
                    Row rowObj = null;
                    for(Iterator it = dObject.getRows("FlexiViews"); it.hasNext();)
                    {
                        rowObj = (Row)it.next();
                        commonFlexiViewIDs.add((Long)rowObj.get("VIEWID"));
                    }
                    cacheRepository.addToCache("COMMON_FLEXI_LISTVIEW", commonFlexiViewIDs, tables);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        return commonFlexiViewIDs;
    }

    protected boolean isCommonFlexiListview(Long viewID)
    {
        return getCommonFlexiListviewIDs().contains(viewID);
    }

    /**
     * True when any foreign key from tableName to HelpDeskDetails includes the ID column.
     */
    private boolean isDirectHelpdeskTable(String tableName) throws Exception
    {
        List foreignKeys = MetaDataUtil.getForeignKeys(tableName, "HelpDeskDetails");
        if(foreignKeys != null && foreignKeys.size() > 0)
        {
            ForeignKeyDefinition fkDefObj = null;
            for(int i = 0; i < foreignKeys.size(); i++)
            {
                fkDefObj = (ForeignKeyDefinition)foreignKeys.get(i);
                if(fkDefObj.getFkRefColumns().contains("ID"))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public void updateAllHelpdeskData(DataObject doObject) throws DataAccessException{
        SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.update(doObject);
    }

    /**
     * Returns null for a null request or name, or when there are no cookies. The first cookie with
     * the name wins.
     */
    private String getCookieValue(HttpServletRequest request, String cookieName) {
        if (request != null && cookieName != null) {
            Cookie[] cookies = request.getCookies();
            if (cookies != null) {
                for (Cookie obj : cookies) {
                    if (cookieName.equals(obj.getName())) {
                        return obj.getValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Both bounds are inclusive. With the range 1000 -> 1999, the values 1000 and 1999 pass and
     * 2000 fails. No ranges means every value fails.
     */
    public boolean isInAllowedRange(Long value) throws Exception {
       boolean isValid = false;
       Map<Long, Long> startSeqValues = getInstance().getAllowedRange();
       if(startSeqValues.size() > 0)
        {
            for(Long startRange : startSeqValues.keySet())
            {
                if(value >= startRange && value <= startSeqValues.get(startRange))
                {
                    isValid = true;
                    break;
                }
                else
                {
                    isValid = false;
                }
            }

        }
        else
        {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Returns null when there is no current user, and also when that user has no entry in the
     * default-portal map.
     */
    public Long getUserDefaultHelpdesk() throws Exception
    {
        Long userId = MDHUsers.getInstance().getUserId();
        if(userId != null )
        {
            return (Long)getAllUsersDefaultPortal().get(userId);
        }
        return null;
    }

    /**
     * A missing configuration is cached as -1 so it is not queried again, and -1 is turned into
     * null for callers. Any error also gives null.
     */
    public Long getOrganizationDefaultPortalID() {
        try {
            Object cacheRepositoryObj = CacheManager.getCacheRepository();
            SDPCacheRepositoryImpl cacheRepository = null;
            if(cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
                cacheRepository = ((SDPCacheRepositoryImpl) cacheRepositoryObj);
            }

            List<String> tables = new ArrayList<>();
            tables.add("OrganizationDefaultPortal");
            Long orgDefaultPortalID = (Long)cacheRepository.getFromCommonCache("ORGANIZATION_DEFAULT_PORTAL", tables, false);
            if(orgDefaultPortalID == null)
            {
                DataObject dObject = getAllHelpdeskData("OrganizationDefaultPortal", (Criteria)null);
                if(dObject.containsTable("OrganizationDefaultPortal")) {
                    orgDefaultPortalID = dObject.getFirstRow("OrganizationDefaultPortal").getLong("HELPDESKID");
                }
                else
                {
                    // -1 marks that no organization default portal is configured
                    orgDefaultPortalID = -1l;
                }
                cacheRepository.addToCommonCache("ORGANIZATION_DEFAULT_PORTAL", orgDefaultPortalID, tables);
            }
            if(orgDefaultPortalID != -1l)
            {
                return orgDefaultPortalID;
            }
            else
            {
                return null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
