package com.calvodex.mdh;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>This class loads the details of all the helpdesks from ADMIN tables.
 */
public class MDHSettings
{
    private static Logger out = Logger.getLogger(MDHSettings.class.getName());

    private static MDHSettings settings = null;

    private Long defaultHelpDesk = 1L;

    private Boolean isAssetBuild = null;
    private Boolean isMDHSetup = null;

    private Map<String, Long> helpdeskCreationDetails = new LinkedHashMap<>();
    private Map<String, Long> helpdeskUpdateDetails = new LinkedHashMap<>();
    private Map<String, Long> helpdeskDeletionDetails = new LinkedHashMap<>();

    private List<String> mdhtables = null;
    private List<String> referredMDHTables = null;
    private List<String> referredNullableMDHTables = null;
    private List<String> dynamicTablesList = null;

    private List<String> commonMDHTables = new ArrayList<>();
    private List<String> readEnabledMDHTables = new ArrayList<>();

    private Map<Long, String> portalStatus = null;
    private Map<Long, String> portalTypes = null;
    private DataObject dynamicCriteriaFieldsDO = null;
    private DataObject dynamicCriteriaTypeDO = null;
    private Map<String, List<String>> portalTechRefTableDetails = null;
    private List<String> flexiPersonalizationInvolvedTables = new ArrayList<>();
    private String valueSepatator = "###";

    private static final String HELPDESKID = "HELPDESKID";
    private static final String ROLEID = "ROLEID";
    private static final String PROJECTROLES = "ProjectRoles";
    private static final String ROLENAME = "ROLENAME";
    private static final String HELPDESKDETAILS_CACHE_DO = "HELPDESKDETAILS_CACHE_DO";
    private static final String HELPDESK_SEQUENCE_CACHE = "HELPDESK_SEQUENCE_CACHE";
    private static final String ORGANIZATION_ADMIN = "ORGANIZATION_ADMIN";
    private static final String COMMON_FLEXI_LISTVIEW = "COMMON_FLEXI_LISTVIEW";
    private static final String IS_ORG_ADMIN_OPERATION_ENABLED = "IS_ORG_ADMIN_OPERATION_ENABLED";

    private ArrayList<String> cudRoles = null;

    private Map<Long, String> threadErrorMessages;
    private boolean isAnyHelpdeskCreationInProcess = false;
    private CustomMap<String, String> autoPopulateDateColumnDetails = new CustomMap<>();
    private CustomMap<Long, String> portalTypeShortNames = null;
    private Long creationHelpdeskId = null;
    private boolean isDynamicTablesLoaded = false;
    private CustomMap<Long, CustomMap<Long, Long>> defaultSequenceDetails = null;
    private boolean isESMSequencesLoadedForMigration = false;
    private Boolean isMigrationProgress = null;

    private static final String USERADDITIONALFIELDS = "UserAdditionalFields";
    private static final String SELECT = "SELECT";
    private static final String FROM = "FROM";
    private static final String BETWEEN = "BETWEEN";
    private static final String IS = "IS";
    private static final String AND = "AND";
    private static final String OR = "OR";
    private static final String NULL = "NULL";
    private static final String IN = "IN";
    private static final String EQ = "=";
    private static final String OPENBR = "(";
    private static final String CLOSEBR = ")";
    private static final String TRUE = "TRUE";

    private CustomMap<Long, String> portalShortNamesForHelpdesk = null;
  
    protected MDHSettings()
    {
      //To check is assets build to skip certain listeners
      try {
    	  // Any failure in the lookup below is swallowed, which leaves isAssetBuild null.
    	  if(isAssetBuild == null) {
    		  // During Migration AaaService is empty table, so it cannot relay on WieldAPI
    		  if (isMigrationOperationInvoked()) {
    			  DataObject serviceDO = DataAccess.get("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), "AdventNetAssetExplorer", 0));
    			  // This is true only when a service row with that name exists.
    			  isAssetBuild = serviceDO.containsTable("AaaService");
    		  } else {
    			  // Otherwise the product name from the license tells whether this is an Asset build.
    			  Wield wield = Wield.getInstance();
    			  String productName = wield.getProductName();
    			  isAssetBuild = productName.equals("AdventNet CalvoDex AssetExplorer");
    		  }
    	  }
      }catch(Exception e) {
    	  
      }

      // To listen to the changes in the metadata, this listener
      // is registered with the DataAccess.
      DataAccess.registerForMetaDataChanges(new MDCListener());

      commonMDHTables.add("RecentItems");
      commonMDHTables.add("OauthToken");
      commonMDHTables.add("OauthCredential");
      commonMDHTables.add("MailAuthType");
      commonMDHTables.add("OrganizationDefaultPortal");
      commonMDHTables.add("HelpDeskLogo");

      // skipUserValidationTables is set by its field initializer, which runs before this
      // constructor body, so it is already non-null here.
      skipUserValidationTables.add("UserDefaultHelpDesk");
      skipUserValidationTables.add("AaaLogin"); //No I18N
      skipUserValidationTables.add("ApprovalDetails"); //No I18N
      skipUserValidationTables.add("UserNotifications"); //No I18N
      skipUserValidationTables.add("POApproverDetails"); //No I18N
      skipUserValidationTables.add("UserDepartment"); //No I18N
      skipUserValidationTables.add("PortalUserAssociation"); //No I18N

      autoPopulateDateColumnDetails.add("ReplyTemplate", "CREATEDTIME"); //No I18N
      autoPopulateDateColumnDetails.add("RequestTemplate_List", "CREATEDTIME"); //No I18N
      autoPopulateDateColumnDetails.add("TaskTemplateDetails", "CREATEDTIME"); //No I18N

      defaultSequenceDetails = new CustomMap();
      
      CustomMap<Long, Long> sequenceDetails = new CustomMap();
      // The default helpdesk (1) gets one sequence entry, from key 1 up to
      // MAX_NO_OF_ROWS_PER_HELPDESK.
      sequenceDetails.add(1L, MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK);
      defaultSequenceDetails.add(defaultHelpDesk,sequenceDetails);

      flexiPersonalizationInvolvedTables.add("SortColumnDetails"); //No I18N
      flexiPersonalizationInvolvedTables.add("DisplayColumnDetails"); //No I18N
      flexiPersonalizationInvolvedTables.add("FlexiPersonalization"); //No I18N
      flexiPersonalizationInvolvedTables.add("FlexiViewSQL"); //No I18N
    
    }

    /**
     * Method to load all the tables which are referencing the HelpDeskDetails
     * table. This also loads all the tables which in turn referencing the tables
     * which are referencing the HelpDeskDetails table. This method invokes
     * loadReferredTables() method internally.
     *
     * @throws Exception
     */
    private void loadMultiPortalTables() throws Exception
    {
        out.log(Level.INFO, "Loading all servicedesk instance tables");
        mdhtables = new ArrayList<String>();
        referredMDHTables = Collections.synchronizedList(new ArrayList());
      referredNullableMDHTables = Collections.synchronizedList(new ArrayList());

        // A slave table can hold several foreign keys to HelpDeskDetails, so it is kept only once.
        List<ForeignKeyDefinition> tables = MetaDataUtil.getReferringForeignKeyDefinitions("HelpDeskDetails");

        if(tables != null && tables.size() > 0)
        {
            for(ForeignKeyDefinition fkd : tables)
            {
              if(!mdhtables.contains(fkd.getSlaveTableName()))
              {
                  mdhtables.add(fkd.getSlaveTableName());
              }
            }
            
            // This unboxes isAssetBuild, so it depends on the constructor having set it.
            if (!isAssetBuild) {
            	mdhtables.add("SDSeqGenState");
          }

          loadUserReferredTables("SDUser"); //No I18N
          referredPKUserTables.add("SDUser");

          // nonMDHTables is rebuilt before the walk below and acts as a stop list for it, so every
          // exclusion has to be added before loadReferredTables runs.
          nonMDHTables = new ArrayList<String>();
          nonMDHTables.add("SDUser"); //No I18N

            if(MDHLicense.isMSPOrSCP()) {
                nonMDHTables.add("AccountDefinition");
            }

          nonMDHTables.add("ApprovalDetails");

            if(MDHLicense.isSCPLicense()) {
                nonMDHTables.add("PortalLinkImages");
            }
            if(mdhtables.size() > 0)
            {
                for(String fkTable : mdhtables)
                {
                    loadReferredTables(mdhtables, fkTable);
                    // Every direct table, including SDSeqGenState, is expected to define a
                    // HELPDESKID column; a table without one makes this lookup fail.
                    if((MetaDataUtil.getTableDefinitionByName(fkTable)).getColumnDefinitionByName("HELPDESKID").isNullable()) {
                        loadReferredNullableMDHTables(fkTable);
                    }
                }

                // Adding the directly referring tables to the referred portal tables.

                for(String table : mdhtables)
                {
                    if(!referredMDHTables.contains(table))
                    {
                        referredMDHTables.add(table);
                    }
                }

            }

          // An explicit Iterator is needed because matching entries are removed during the walk. A
          // table with a composite primary key that includes a column referring to a servicedesk
          // table moves from the PK user list into the referred servicedesk tables.
          Iterator itr = referredPKUserTables.iterator();
          while(itr.hasNext())
          {
            String pkUserTable = (String)itr.next();
              TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(pkUserTable);
            List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
            // Tables whose primary key has a single column always stay in referredPKUserTables.
            if(pkColumns.size() > 1)
            {
              for(String columnName : pkColumns)
              {
                if(isReferringMDHTable(tableObj, columnName))
                {
                  // The table must leave referredPKUserTables before the next line runs, because
                  // loadReferredTables skips any table still listed there and would not follow its
                  // dependents.
                  itr.remove();
                  getReferredMDHTables().add(pkUserTable);
                  loadReferredTables(mdhtables, pkUserTable);
                  break;
                }
              }
            }
          }

            // Loading all the user and CI related database tables.

            out.log(Level.INFO, "Loading user servicedesk instance tables");
            loadReferredTables("AaaUser", referredUserTables);
            loadReferredTables("CI", referredCITables);
        }
    }

    // This map is to store the default servicedesk of a user
    private Map<Long, Long> userDefaultHelpdesk = null;


    /**
     * The map is loaded lazily on first use and then shared. This method is not synchronized.
     */
    protected Map<Long, Long> getAllUsersDefaultPortal() throws Exception
    {
        if(userDefaultHelpdesk == null)
    {
            loadUserDefaultPortal();
        }

        return userDefaultHelpdesk;
    }

    /**
     * Method to load all the default servicedesk details
     *
     * @throws Exception
     */
    private void loadUserDefaultPortal() throws Exception
    {
        out.log(Level.INFO, "Loading user's default servicedesk instance details");

        userDefaultHelpdesk= new LinkedHashMap<Long, Long>();

        // A null criteria reads all rows for every portal through the read-only persistence.
        DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("UserDefaultHelpDesk", (Criteria)null);
        if(dObject.containsTable("UserDefaultHelpDesk"))
        {
            Row row = null;
            Iterator it = dObject.getRows("UserDefaultHelpDesk");
        while(it.hasNext())
        {
            row = (Row)it.next();
            // If a user has several rows, the last one read wins.
            userDefaultHelpdesk.put((Long)row.get("USERID"), (Long)row.get("HELPDESKID"));
        }
    }
    }

    /**
     * Method to remove the entry in the user default servicedesk cache.
     *
     * @param userId        Long
     * @param helpdeskId    Long
     *
     * @throws Exception    if any problem occurs
     */
    public void removeUserDefaultPortalFromCache(Long userId, Long helpdeskId) throws Exception
    {
        // The cached entry is removed only when it still points to the given helpdesk. This call
        // loads the cache if it is empty.
        if(userId != null && helpdeskId != null && helpdeskId.equals(getAllUsersDefaultPortal().get(userId)))
        {
            getAllUsersDefaultPortal().remove(userId);
        }
    }

    /**
     * Method to delete a user's default servicedesk details.
     *
     * @param userId    Long
     *
     * @throws Exception    if any problem occurs
     */
    public void removeUserDefaultPortal(Long userId) throws Exception
    {
        if(userId != null)
    {
            Criteria cri = new Criteria(Column.getColumn("UserDefaultHelpDesk", "USERID"), userId, 0); //No I18N
            // All rows for the user are deleted, but the cache entry is dropped only if it matches
            // the current thread's helpdesk.
            PersistenceUtil.getPersistence().delete(cri);

            removeUserDefaultPortalFromCache(userId, MDHThreadLocal.getHelpdesk());
        }
    }

    /**
     * Method to get the users/owner ids of the given servicedesk.
     *
     * @param helpdeskId    Long
     *
     * @return  List of user ids of the given portal as list.
     *
     * @throws Exception    if any problem occurs
     */
    public CustomList<Long> getHelpdeskOwnerIds(Long helpdeskId) throws Exception
    {
        return getPortalOwnersDetails().get(helpdeskId);
    }

    /**
     * Method to get the status of the current servicedesk.
     *
     * @return  String
     */
    public String getHelpdeskStatus()
    {
        return getHelpdeskStatus(MDHThreadLocal.getHelpdesk());
    }

    /**
     * Method to get a helpdesks status.
     *
     * @param helpdeskId    Long
     *
     * @return  String
     */
    public String getHelpdeskStatus(Long helpdeskId)
    {
        return getHelpdeskStatusNameDetails().get(helpdeskId);
    }

    public static synchronized MDHSettings getInstance()
    {
        if(settings == null)
    {
            // The holder's static block runs once, on the first call, so the MSP/SCP subclass
            // choice is made only once.
            settings = ObjectHolder.instance;
        }
        return settings;
    }

    private static class ObjectHolder
    {
        public static MDHSettings instance;
        
        static
        {
          // The subclass is loaded by name and must expose a static no-argument getInstance that
          // returns an MDHSettings. If anything fails, the base class is used instead.
          if(MDHLicense.isMSPOrSCP())
          {
            try
            {
              String className = "com.calvodex.mdh.MSPMDHSettings";// No I18N
              if(MDHLicense.isSCPLicense())
              {
                className = "com.calvodex.mdh.SCPMDHSettings";// No I18N
              }
              Method getInstance = Class.forName(className).getMethod("getInstance", (Class[])null);// No I18N
              instance = (MDHSettings)getInstance.invoke(null, (Object[])null);
            }
            catch(Exception e)
            {
              out.log(Level.SEVERE, "Unable to instantiate class for MDHSettings:", e);// No I18N
              instance = new MDHSettings();
            }
          }
          else
          {
            instance = new MDHSettings();
          }
        }
    }



    /**
     * This walks foreign keys depth first and collects every table that refers to fkTable,
     * directly or transitively. The parameter hides the field of the same name.
     */
    private void loadReferredTables(List<String> mdhtables, String fkTable) throws Exception
    {
        List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(fkTable);
        if(referringTables != null && referringTables.size() > 0)
        {
            for(ForeignKeyDefinition referTable : referringTables)
            {
                if(!mdhtables.contains(referTable.getSlaveTableName()))
                {
                    TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(referTable.getSlaveTableName());
                  // A table is added at most once and is skipped if it is already direct, already
                  // referred, excluded, or a PK user table. Links found through an excluded or PK
                  // user parent are not followed. Adding the table before recursing is what makes
                  // foreign key cycles terminate.
                  if(!getReferredMDHTables().contains(tableObj.getTableName()) && !mdhtables.contains(tableObj.getTableName()) && !nonMDHTables.contains(tableObj.getTableName()) && !nonMDHTables.contains(fkTable) && !referredPKUserTables.contains(tableObj.getTableName()) && !referredPKUserTables.contains(fkTable))
					{
                        getReferredMDHTables().add(tableObj.getTableName());
                        loadReferredTables(mdhtables, tableObj.getTableName());
                    }
             }
        }
    }
    }

    /**
     * List of servicedesk table details.
     */
    protected List<String> getMDHTables()
    {
      if(!hasDynamicTableCache())
      {
        loadDynamicTables();
      }
      return mdhtables;
    }

    // Map and List for holding the user's related table details.

    private Map<String, Object> referredUserTables = new LinkedHashMap();
    private Map<String, Object> referredCITables = new LinkedHashMap();
    private List<String> nonMDHTables = new ArrayList();

  protected List<String> skipUserValidationTables = new ArrayList();

    protected Map<String, Object> getReferredUserTables()
    {
        return referredUserTables;
    }

    protected Map<String, Object> getReferredCITables()
    {
        return referredCITables;
    }

  private List<String> referredPKUserTables = new ArrayList();

  protected List<String> getReferredPKUserTables()
  {
    return referredPKUserTables;
  }

    /**
     * Method to load all the tables related to servicedesk instance
     * tables.
     *
     * @throws Exception if any problem occurs
     */
    public void loadReferredMDHTables() throws Exception
    {
        getReferredMDHTables();
    }

    /**
     * Method to get the list of tables which is related to servicedesk instance
     * tables. The tables are loaded on the first call.
     *
     * @throws Exception if any problem occurs
     */
    protected List<String> getReferredMDHTables() throws Exception
    {
        // The first call builds the static table lists and then the dynamic ones. Later calls only
        // reload the dynamic tables when the cache check fails.
        if(referredMDHTables == null)
    {
            loadMultiPortalTables();
      loadDynamicTables();
        }
    
       if(!hasDynamicTableCache())
        {
          loadDynamicTables();
        }
      return referredMDHTables;
    }

    protected void addReferredMDHTableToCache(String tableName) throws Exception
    {
      if(!getReferredMDHTables().contains(tableName))
      {
        getReferredMDHTables().add(tableName);
      }
    }

    protected void removeReferredMDHTableFromCache(String tableName) throws Exception
    {
      getReferredMDHTables().remove(tableName);
    }

    protected boolean isMDHTable(String tableName) throws Exception
    {
      if(tableName!=null && getReferredMDHTables()!=null)
      {
        return getReferredMDHTables().contains(tableName);
      }
      return false;
    }

    public boolean isDirectMDHTable(String tableName)throws Exception{
      if(tableName!=null && getMDHTables()!=null){
        return getMDHTables().contains(tableName);
      }
      return false;
    }
 
    protected void addDirectMDHTableToCache(String tableName) throws Exception
    {
      if(!getMDHTables().contains(tableName))
      {
        getMDHTables().add(tableName);
      }
    }

    protected void removeDirectMDHTableFromCache(String tableName) throws Exception
    {
      getMDHTables().remove(tableName);
    }



    /**
 * Method to check whether the user has the access to the given help desk.
 *
 * @param helpdeskId      Long
 *
 * @return boolean
 * @throws Exception
 */
    public boolean hasUserAccessToThisPortal(Long helpdeskId) throws Exception
    {
        if(helpdeskId != null) {
            // Only the keys are checked, so a portal listed under a restricted name still counts
            // as accessible.
            return getAccessiblePortals().containsKey(helpdeskId);
        }
        return false;
    }

    /**
     * Method to get the accessible servicedesk details of the current logged in user.
     *
     * @return  map of helpdesk id and name
     *
     * @throws Exception    if any problem occurs
     */
    public Map<Long, String> getAccessiblePortals() throws Exception
    {
       return getAccessiblePortals(MDHUsers.getInstance().getUserId());
    }
    private String solutionNonLoginCategory = "SOLUTIONS_NONLOGIN";
    private String solutionNonLoginParameter = "SOLUTION_VIEW_NONLOGIN";

    /**
     * The thread-local helpdesk is switched so that the config value is read for the target
     * portal. The finally block restores the previous value on every path, including early returns
     * and exceptions.
     */
    private boolean isSolutionEnabledForNonLogin(Long helpdeskId) throws Exception {
        Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
        try{
            MDHThreadLocal.setHelpdeskId(helpdeskId);
            // A missing value counts as disabled, because equalsIgnoreCase returns false for null.
            // The match ignores case, so "true" also enables it.
            if(!TRUE.equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue(solutionNonLoginParameter,solutionNonLoginCategory))){
                return false;
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
            // Any lookup failure is treated as disabled.
            return false;
        }finally {
            MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
        }
    }

    /**
     * Method to get the accessible servicedesk details of the specified user id.
     *
     * @return  map of helpdesk id and name
     *
     * @throws Exception    if any problem occurs
     */
    public Map<Long, String> getAccessiblePortals(Long loggedUserId) throws Exception
    {
       return getAccessiblePortals(loggedUserId, false);
    }
    
    public Map<Long,String> getAvailablePortals(Long loggedUserId) throws Exception{
    	return getAccessiblePortals(loggedUserId, true);
    }

    /**
     * A portal with an unrecognised status is never included. A caller who is not a portal user
     * gets entries only when the caller is anonymous (a null user id).
     */
    private Map<Long, String> getAccessiblePortals(Long loggedUserId,boolean canIncludeAvailablePortalsToo) throws Exception
    {
        // Insertion order follows the key order of the status details.
        Map<Long, String> accessiblePortals = new LinkedHashMap();
        
    	String statusName = null;
    	CustomList<Long> ownerIds = null;
    	
        for(Long helpdeskId : getHelpdeskStatusNameDetails().keySet())
        {
        	statusName = getHelpdeskStatus(helpdeskId);
        	ownerIds = getHelpdeskOwnerIds(helpdeskId);
        	
       		if(MDHUsers.getInstance().isPortalUser(loggedUserId, helpdeskId)) { 
                // New and Pre-Production portals are shown only to their owners, unless available
                // portals are requested.
                if("Pre-Production".equals(statusName) || "New".equals(statusName))
                {                	
                	if(canIncludeAvailablePortalsToo || (ownerIds != null && ownerIds.contains(loggedUserId))) {
                		accessiblePortals.put(helpdeskId, getHelpdeskName(helpdeskId));
        	        }
                } else if("Production".equals(statusName)) {
                	accessiblePortals.put(helpdeskId, getHelpdeskName(helpdeskId));
                }
                else if("Retired".equals(statusName) || "License expired".equals(statusName)) {
                	if(canIncludeAvailablePortalsToo || (ownerIds != null && ownerIds.contains(loggedUserId))) {
                		accessiblePortals.put(helpdeskId, getRestrictedHelpdeskName(helpdeskId));
                	}
				}
			}else{
        		if(loggedUserId == null) {
        			// Anonymous callers see only Production portals whose solutions are enabled
        			// for non-login viewing.
        			if (statusName.equals("Production") && isSolutionEnabledForNonLogin(helpdeskId)) {
						accessiblePortals.put(helpdeskId, getHelpdeskName(helpdeskId));
					}
				}
			}

        }

        return accessiblePortals;
   }

	private CustomMap<Long,String> getRestrictedHelpdeskDetails(){
		Object cacheRepositoryObj = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheRepository = null;
		if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
			cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
		}
		List<String> tables = new ArrayList<String>();
		tables.add("HelpDeskDetails");
		CustomMap<Long, String> restrictedHelpdesks = null;
		if (cacheRepository != null) {
			restrictedHelpdesks = ((CustomMap<Long, String>) (cacheRepository.getFromCommonCache("RESTRICTED_PORTALS_CACHE",
					tables, false)));
		}
		// On a cache miss the map is rebuilt from the database. If the query throws, the partial
		// or empty map is returned and not cached, so the next call retries.
		if (restrictedHelpdesks == null ) {
			restrictedHelpdesks = new CustomMap<>();
			try {
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HelpDeskStatusDefinition"));
				sql.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "ID"));
				sql.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "NAME"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "DISPLAYNAME"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "STATUSID"));
				sql.addJoin(new Join("HelpDeskStatusDefinition", "HelpDeskDetails", new String[] { "ID" },   //No I18N
						new String[] { "STATUSID" }, 1)); //No I18N
				// Only portals whose status internal name is License expired or Retired are kept.
				sql.setCriteria(new Criteria(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"), new String[]{"License expired","Retired"}, 8));
				DataObject dObject = getAllHelpdeskData(sql);
				if (dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskStatusDefinition")) {

					Row rowObj = null;
					Criteria cri = null;
					Long stausID = null;
					Iterator it = dObject.getRows("HelpDeskStatusDefinition");
					while (it.hasNext()) {
						rowObj = (Row) it.next();
						stausID = (Long) rowObj.get("ID");
						cri = new Criteria(Column.getColumn("HelpDeskDetails", "STATUSID"), stausID,
								0);
						// The rows are grouped by status, and each portal id is mapped to its
						// DISPLAYNAME.
						Iterator iter = dObject.getRows("HelpDeskDetails", cri);
						while (iter.hasNext()) {
							rowObj = (Row) iter.next();
							restrictedHelpdesks.add((Long) rowObj.get("ID"), (String) rowObj.get("DISPLAYNAME"));
						}
					}
				}
				if (cacheRepository != null) {
					// The entry is stored against HelpDeskDetails.
					cacheRepository.addToCommonCache("RESTRICTED_PORTALS_CACHE", restrictedHelpdesks, tables);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			return restrictedHelpdesks;
	}

	public String getRestrictedHelpdeskName(Long helpdeskId){
		return getRestrictedHelpdeskDetails().get(helpdeskId);
	}

	/**
	 * This returns true only for portals currently in Retired or License expired status.
	 */
	public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskID){
		return getRestrictedHelpdeskDetails().containsKey(helpdeskID);
	}

}
