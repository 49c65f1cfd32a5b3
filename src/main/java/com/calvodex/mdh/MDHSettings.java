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
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.HashMap;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.Set;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.swissqlapi.SwisSQLAPI;
import org.apache.commons.lang3.StringUtils;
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
import java.util.TreeMap;
import java.util.Vector;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import java.io.File;
import java.io.FileWriter;
import java.util.HashSet;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>This class loads the details of all the helpdesks from ADMIN tables.
 */
public class MDHSettings
{
    private static Logger out = Logger.getLogger(MDHSettings.class.getName());

    /**
     * Shared instance returned by getInstance; stays null until the first call, which copies it
     * from ObjectHolder.instance.
     */
    private static MDHSettings settings = null;

    /**
     * Id of the default helpdesk, 1. It is the fallback portal for users and anonymous requests,
     * gets no view-name or dynamic-table suffix, and keys the startup sequence range built in the
     * constructor.
     */
    private Long defaultHelpDesk = 1L;

    /**
     * Left null by the field initializer and resolved in the constructor; many methods unbox it
     * directly and rely on construction having set it.
     */
    private Boolean isAssetBuild = null;
    /**
     * Null means not yet decided. isMDHSetup() fills it from the number of HelpDeskDetails rows
     * and setMDHSetup overrides it; updateHelpdeskCriteriaForReport reads the field itself rather
     * than the method.
     */
    private Boolean isMDHSetup = null;

    /**
     * Maps a thread name to the helpdesk that thread is creating. The three mode maps are
     * synchronized since request threads register and remove their own entries concurrently;
     * lookups use Thread.currentThread().getName(), so two threads with the same name share one
     * entry.
     */
    private Map<String, Long> helpdeskCreationDetails = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Thread name to the helpdesk being updated, filled by enableHelpDeskUpdateMode and read by
     * isHelpdeskOperationInProcess.
     */
    private Map<String, Long> helpdeskUpdateDetails = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Thread name to the helpdesk being deleted; an entry for the current thread lets
     * canAllowHelpdeskDBOperations and the criteria builders work on a helpdesk even when the
     * setup is not marked as MDH.
     */
    private Map<String, Long> helpdeskDeletionDetails = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Direct helpdesk tables: the slave table of every foreign key to HelpDeskDetails,
     * SDSeqGenState outside asset builds, and direct dynamic tables. Null until
     * loadMultiPortalTables runs; rows of these tables are filtered by their HELPDESKID column.
     */
    private List<String> mdhtables = null;
    /**
     * Every table whose rows belong to a helpdesk, directly or through a chain of foreign keys.
     * Null doubles as the "not loaded" marker checked by getReferredMDHTables, so it must stay
     * null until loadMultiPortalTables assigns it.
     */
    private List<String> referredMDHTables = null;
    /**
     * Direct tables whose HELPDESKID column is nullable, plus the tables that refer to them; rows
     * here can be shared by all helpdesks.
     */
    private List<String> referredNullableMDHTables = null;
    /**
     * Table names found in DynamicTables on the last successful loadDynamicTables; the next load
     * compares its size with the new list to decide whether to drop or add names.
     */
    private List<String> dynamicTablesList = null;

    /**
     * Tables that still count as helpdesk tables but get no condition from any of the criteria
     * builders.
     */
    private List<String> commonMDHTables = new ArrayList<>();
    /**
     * Skipped by the SelectQuery and report criteria builders like commonMDHTables; the
     * string-table variant of updateHelpdeskCriteria does not consult it.
     */
    private List<String> readEnabledMDHTables = new ArrayList<>();

    /**
     * Status id to INTERNAL_NAME, loaded once from HelpDeskStatusDefinition by
     * getPortalStatusDetails.
     */
    private Map<Long, String> portalStatus = null;
    /**
     * Type id to INTERNAL_NAME, loaded in the same pass as portalTypeShortNames.
     */
    private Map<Long, String> portalTypes = null;
    /**
     * UserCriteriaFields and UserCriteriaType rows are loaded on the first request and not
     * reloaded by this class afterwards.
     */
    private DataObject dynamicCriteriaFieldsDO = null;
    private DataObject dynamicCriteriaTypeDO = null;
    /**
     * Table name to entries of the form "<column referring PortalTechnicians.USERID>###<column
     * referring PortalTechnicians.ID>", one per foreign key; built once by
     * getPortalTechnicianRefTables.
     */
    private Map<String, List<String>> portalTechRefTableDetails = null;
    /**
     * Tables tested by isFlexiPersonalizationInvolvedTable; filled in the constructor.
     */
    private List<String> flexiPersonalizationInvolvedTables = new ArrayList<>();
    /**
     * Joins and splits the two column names stored in portalTechRefTableDetails.
     */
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

    /**
     * Names of the AaaRole rows linked from CUDRoles; getCUDRoles reloads it whenever it is null
     * or empty.
     */
    private ArrayList<String> cudRoles = null;

    /**
     * Caller-supplied thread id to error message; created by the first setMDHErrorMessage call, so
     * getters return null before that.
     */
    private Map<Long, String> threadErrorMessages;
    /**
     * Process-wide flag set through setHelpdeskCreationInProcess; unlike the creation map it is
     * not tied to a thread.
     */
    private boolean isAnyHelpdeskCreationInProcess = false;
    /**
     * Table name to a date column, filled in the constructor and handed out by
     * getAutoPopulateDateColumnDetails.
     */
    private CustomMap<String, String> autoPopulateDateColumnDetails = new CustomMap<>();
    private CustomMap<Long, String> portalTypeShortNames = null;
    /**
     * Id of the helpdesk being created. getHelpDeskDetailsDOCache and getHelpdeskDetails add a
     * condition on it, and the sequence methods read its ESMSequenceConfig row straight from the
     * database when the creating thread does not find it in the sequence cache.
     */
    private Long creationHelpdeskId = null;
    /**
     * Set after a load when the common cache is not in use, or during migration without a cache
     * repository; hasDynamicTableCache trusts it only in those cases.
     */
    private boolean isDynamicTablesLoaded = false;
    /**
     * Helpdesk id to (start sequence to end sequence). Returned by getAllocatedSequenceDetails
     * when there is no SDPCacheRepositoryImpl; starts as one block for helpdesk 1 and is replaced
     * by database values during migration.
     */
    private CustomMap<Long, CustomMap<Long, Long>> defaultSequenceDetails = null;
    /**
     * Whether the migration path of getAllocatedSequenceDetails has read ESMSequenceConfig;
     * addNewStartSequence clears it so the next call reads the newly written row.
     */
    private boolean isESMSequencesLoadedForMigration = false;
    /**
     * Cached answer of isMigrationOperationInvoked; null until a ServerStatus row has been read.
     */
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

    /**
     * Helpdesk id to type SHORT_NAME, built on first use by getPortalShortNameForHelpdesk and
     * patched by the add and remove cache methods.
     */
    private CustomMap<Long, String> portalShortNamesForHelpdesk = null;
  
    /**
     * Builds the shared instance: resolves isAssetBuild, registers the metadata listener, and
     * fills the fixed table lists and the startup sequence range.
     */
    protected MDHSettings()
    {
      //To check is assets build to skip certain listeners
      try {
    	  // Any failure in the lookup below is swallowed, and isAssetBuild is then false.
    	  if(isAssetBuild == null) {
    		  // During Migration AaaService is empty table, so it cannot relay on WieldAPI
    		  if (isMigrationOperationInvoked()) {
    			  // The asset build is detected from the AaaService rows selected by NAME against
    			  // AdventNetAssetExplorer; containsTable is true when any row came back.
    			  DataObject serviceDO = DataAccess.get("AaaService", new Criteria(Column.getColumn("AaaService", "NAME"), "AdventNetAssetExplorer", 0));
    			  isAssetBuild = serviceDO.containsTable("AaaService");
    		  } else {
    			  // Otherwise the product name from the license tells whether this is an Asset build.
    			  Wield wield = Wield.getInstance();
    			  // A null product name makes the equals call below throw, which the catch turns
    			  // into false.
    			  String productName = wield.getProductName();
    			  isAssetBuild = productName.equals("AdventNet CalvoDex AssetExplorer");
    		  }
    	  }
      }catch(Exception e) {
    	  isAssetBuild = false;
      }

      // To listen to the changes in the metadata, this listener
      // is registered with the DataAccess.
      DataAccess.registerForMetaDataChanges(new MDCListener());

      // Tables added here get no helpdesk condition from the criteria builders.
      commonMDHTables.add("RecentItems");
      commonMDHTables.add("OauthToken");
      commonMDHTables.add("OauthCredential");
      commonMDHTables.add("MailAuthType");
      commonMDHTables.add("OrganizationDefaultPortal");
      commonMDHTables.add("HelpDeskLogo");

      // skipUserValidationTables is declared further down, but Java runs every field initializer
      // before the constructor body, so the list already exists here.
      skipUserValidationTables.add("UserDefaultHelpDesk");
      skipUserValidationTables.add("AaaLogin"); //No I18N
      skipUserValidationTables.add("ApprovalDetails"); //No I18N
      skipUserValidationTables.add("UserNotifications"); //No I18N
      skipUserValidationTables.add("POApproverDetails"); //No I18N
      skipUserValidationTables.add("UserDepartment"); //No I18N
      skipUserValidationTables.add("PortalUserAssociation"); //No I18N

      // Each add records one table with the date column named for it.
      autoPopulateDateColumnDetails.add("ReplyTemplate", "CREATEDTIME"); //No I18N
      autoPopulateDateColumnDetails.add("RequestTemplate_List", "CREATEDTIME"); //No I18N
      autoPopulateDateColumnDetails.add("TaskTemplateDetails", "CREATEDTIME"); //No I18N

      // Helpdesk 1 starts with a single block from 1 to MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK;
      // getAllocatedSequenceDetails returns this map when there is no SDPCacheRepositoryImpl and
      // no migration data has been read. With a block size of 1000, for example, helpdesk 1 would
      // own ids 1 to 1000.
      defaultSequenceDetails = new CustomMap();
      
      CustomMap<Long, Long> sequenceDetails = new CustomMap();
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
        // Fresh lists on every run; the two referred lists are synchronized because the cache add
        // and remove methods change them after loading.
        mdhtables = new ArrayList<String>();
        referredMDHTables = Collections.synchronizedList(new ArrayList());
      referredNullableMDHTables = Collections.synchronizedList(new ArrayList());

        // Every slave table of a foreign key to HelpDeskDetails is a direct helpdesk table.
        List<ForeignKeyDefinition> tables = MetaDataUtil.getReferringForeignKeyDefinitions("HelpDeskDetails");

        // With no referring foreign key the lists stay empty and neither the user nor the CI maps
        // are loaded.
        if(tables != null && tables.size() > 0)
        {
            for(ForeignKeyDefinition fkd : tables)
            {
              // A table with several foreign keys to HelpDeskDetails appears once per key, so
              // duplicates are dropped here.
              if(!mdhtables.contains(fkd.getSlaveTableName()))
              {
                  mdhtables.add(fkd.getSlaveTableName());
              }
            }
            
            // This unboxes isAssetBuild, which the constructor always sets.
            if (!isAssetBuild) {
            	// SDSeqGenState counts as direct although it is added by name rather than found
            	// through a foreign key.
            	mdhtables.add("SDSeqGenState");
          }

          // User-key tables are found before the walk below because loadReferredTables stops at
          // any table in referredPKUserTables; SDUser itself then joins that list.
          loadUserReferredTables("SDUser"); //No I18N
          referredPKUserTables.add("SDUser");

          // The walk neither adds these tables nor descends from them, which keeps user and shared
          // tables out of the helpdesk lists.
          nonMDHTables = new ArrayList<String>();
          nonMDHTables.add("SDUser"); //No I18N

            // AccountDefinition joins the stop list only for MSP or SCP licences, and
            // PortalLinkImages only for SCP.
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
                    // Each direct table is walked for referring tables; one whose own HELPDESKID
                    // is nullable also seeds the nullable list with everything below it.
                    loadReferredTables(mdhtables, fkTable);
                    if((MetaDataUtil.getTableDefinitionByName(fkTable)).getColumnDefinitionByName("HELPDESKID").isNullable()) {
                        loadReferredNullableMDHTables(fkTable);
                    }
                }

                // Adding the directly referring tables to the referred portal tables.

                for(String table : mdhtables)
                {
                    // The direct tables are appended after the walk, so referredMDHTables ends up
                    // holding both direct and indirect tables.
                    if(!referredMDHTables.contains(table))
                    {
                        referredMDHTables.add(table);
                    }
                }

            }

          // A user-key table with a composite primary key moves out of referredPKUserTables when
          // any key column refers a helpdesk table; it then counts as a helpdesk table and its
          // referrers are walked. The iterator's remove keeps the loop valid while the list
          // shrinks.
          Iterator itr = referredPKUserTables.iterator();
          while(itr.hasNext())
          {
            String pkUserTable = (String)itr.next();
              TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(pkUserTable);
            List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
            if(pkColumns.size() > 1)
            {
              for(String columnName : pkColumns)
              {
                if(isReferringMDHTable(tableObj, columnName))
                {
                  itr.remove();
                  // getReferredMDHTables returns the list loaded above, since referredMDHTables is
                  // no longer null.
                  getReferredMDHTables().add(pkUserTable);
                  loadReferredTables(mdhtables, pkUserTable);
                  break;
                }
              }
            }
          }

            // Loading all the user and CI related database tables.

            out.log(Level.INFO, "Loading user servicedesk instance tables");
            // The AaaUser and CI maps record, for each table referring the key of those tables,
            // the referring column or columns.
            loadReferredTables("AaaUser", referredUserTables);
            loadReferredTables("CI", referredCITables);
        }
    }

    // This map is to store the default servicedesk of a user
    private Map<Long, Long> userDefaultHelpdesk = null;


    protected Map<Long, Long> getAllUsersDefaultPortal() throws Exception
    {
        // Loads the map on first call and afterwards returns the same synchronized map, which
        // callers change in place.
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

        Map<Long, Long> defaultHelpdesks = new LinkedHashMap<Long, Long>();

        // Reads every UserDefaultHelpDesk row, with no criteria, through
        // ALL_PORTAL_READONLY_PERSISTENCE.
        DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("UserDefaultHelpDesk", (Criteria)null);
        if(dObject.containsTable("UserDefaultHelpDesk"))
        {
            Row row = null;
            Iterator it = dObject.getRows("UserDefaultHelpDesk");
        while(it.hasNext())
        {
            row = (Row)it.next();
            // A user with more than one row keeps the helpdesk of the last row read.
            defaultHelpdesks.put((Long)row.get("USERID"), (Long)row.get("HELPDESKID"));
        }
    }
        // Set only once filled, and synchronized, as request threads read and update it.
        userDefaultHelpdesk = Collections.synchronizedMap(defaultHelpdesks);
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
        // The entry is removed only when it still points at helpdeskId, so a user whose cached
        // default is elsewhere keeps it. With the cache holding user 5 → helpdesk 2, a call for
        // (5, 3) changes nothing.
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
            // Every UserDefaultHelpDesk row of the user is deleted, whatever its helpdesk, but the
            // cache entry is dropped only when it matches the thread's current helpdesk.
            Criteria cri = new Criteria(Column.getColumn("UserDefaultHelpDesk", "USERID"), userId, QueryConstants.EQUAL); //No I18N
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
        // Null when the owners map has no entry for the helpdesk.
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
        // Reads the map built by getHelpdeskStatusNameDetails; an unknown id gives null.
        return getHelpdeskStatusNameDetails().get(helpdeskId);
    }

    /**
     * Synchronized, so the first call touches ObjectHolder and runs its static block exactly once;
     * later calls return the stored instance.
     */
    public static synchronized MDHSettings getInstance()
    {
        if(settings == null)
    {
            settings = ObjectHolder.instance;
        }
        return settings;
    }

    /**
     * The JVM runs the static block when the holder is first used, which happens only inside
     * getInstance, so the instance is built lazily.
     */
    private static class ObjectHolder
    {
        public static MDHSettings instance;
        
        static
        {
          // MSP and SCP licences get a class whose static getInstance is found and called by
          // reflection; the SCP class wins when both checks hold, and any failure falls back to
          // the base class.
          if(MDHLicense.isMSPOrSCP())
          {
            try
            {
              String className = "com.calvodex.mdh.MSPMDHSettings";// No I18N
              if(MDHLicense.isSCPLicense())
              {
                className = "com.calvodex.mdh.SCPMDHSettings";// No I18N
              }
              // getInstance is looked up with no parameter types and invoked with a null receiver,
              // so it must be a static no-argument method; its result is cast to MDHSettings.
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
     * Depth-first walk of foreign-key referrers starting at fkTable. A table is added to
     * referredMDHTables before its own referrers are walked, so the contains checks stop cycles.
     * Tables that are direct, stop tables or user-key tables are neither added nor walked, and
     * nothing is followed below a stop or user-key parent. If A refers HelpDeskDetails, B refers A
     * and C refers B, walking from A adds B and then C.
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
                  // The six checks: not yet referred, not direct, not a stop table, parent not a
                  // stop table, not a user-key table, parent not a user-key table.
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
      // Reloads the dynamic tables when hasDynamicTableCache reports them unloaded, then returns
      // the live list; callers that add or remove change the shared list.
      if(!hasDynamicTableCache())
      {
        loadDynamicTables();
      }
      return mdhtables;
    }

    // Map and List for holding the user's related table details.

    private Map<String, Object> referredUserTables = new LinkedHashMap();
    /**
     * Like referredUserTables above, maps each table referring the key of CI (or, for
     * referredUserTables, AaaUser) to its referring column as a String, or to an ArrayList when it
     * has several; both are filled by loadReferredTables(String, Map).
     */
    private Map<String, Object> referredCITables = new LinkedHashMap();
    /**
     * Tables at which the referrer walk stops; rebuilt by loadMultiPortalTables.
     */
    private List<String> nonMDHTables = new ArrayList();

  /**
   * Filled in the constructor; protected, so it is visible to subclasses and classes in the same
   * package.
   */
  protected List<String> skipUserValidationTables = new ArrayList();

    protected Map<String, Object> getReferredUserTables()
    {
        return referredUserTables;
    }

    protected Map<String, Object> getReferredCITables()
    {
        return referredCITables;
    }

  /**
   * SDUser plus the tables whose primary key includes a column referring it; such rows are scoped
   * through the helpdesk's PortalUsers rather than a HELPDESKID column.
   */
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
        // Called for its effect: the first getReferredMDHTables call builds all the table lists.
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
        // The first call builds the lists and then the dynamic tables; later calls refresh only
        // the dynamic tables, when hasDynamicTableCache says so. The returned list is the live
        // synchronized one.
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
      // Both calls go through getReferredMDHTables so the lists are loaded first; a table already
      // present is not added twice.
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
      // A null name is never a helpdesk table; otherwise membership in the referred list, which
      // includes the direct tables.
      if(tableName!=null && getReferredMDHTables()!=null)
      {
        return getReferredMDHTables().contains(tableName);
      }
      return false;
    }

    public boolean isDirectMDHTable(String tableName)throws Exception{
      // Checks only the direct list, so a table that reaches HelpDeskDetails through another table
      // gives false here but true from isMDHTable.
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
        // A null id is never accessible; otherwise the id must be a key of the strict accessible
        // map for the current user.
        if(helpdeskId != null) {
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
       // The user comes from MDHUsers; a null user takes the anonymous path of the private
       // overload.
       return getAccessiblePortals(MDHUsers.getInstance().getUserId());
    }
    /**
     * Category and parameter of the global config value read by isSolutionEnabledForNonLogin.
     */
    private String solutionNonLoginCategory = "SOLUTIONS_NONLOGIN";
    private String solutionNonLoginParameter = "SOLUTION_VIEW_NONLOGIN";

    private boolean isSolutionEnabledForNonLogin(Long helpdeskId) throws Exception {
        // The thread's helpdesk is switched to helpdeskId for the config read and restored in
        // finally, even when the read throws. The value must equal "TRUE" ignoring case; a null
        // value or any error gives false.
        Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
        try{
            MDHThreadLocal.setHelpdeskId(helpdeskId);
            if(!TRUE.equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue(solutionNonLoginParameter,solutionNonLoginCategory))){
                return false;
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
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
       // Strict variant: helpdesks in New, Pre-Production, Retired or License expired are included
       // only for their owners.
       return getAccessiblePortals(loggedUserId, false);
    }
    
    public Map<Long,String> getAvailablePortals(Long loggedUserId) throws Exception{
    	// Loose variant: those helpdesks are included for any portal user, owner or not.
    	return getAccessiblePortals(loggedUserId, true);
    }

    /**
     * Walks every helpdesk that has a status. For a portal user, Production is always included;
     * New and Pre-Production when loose or when the user owns them; Retired and License expired
     * likewise, with names from the restricted map. For a user who is not a portal user, only an
     * anonymous call can include a Production helpdesk, and only when its solutions are enabled
     * for that. Other statuses are left out. User 7, a non-owner portal user of New helpdesk 3,
     * gets 3 from getAvailablePortals but not from getAccessiblePortals.
     */
    private Map<Long, String> getAccessiblePortals(Long loggedUserId,boolean canIncludeAvailablePortalsToo) throws Exception
    {
        Map<Long, String> accessiblePortals = new LinkedHashMap();
        
    	String statusName = null;
    	CustomList<Long> ownerIds = null;
    	
        for(Long helpdeskId : getHelpdeskStatusNameDetails().keySet())
        {
        	statusName = getHelpdeskStatus(helpdeskId);
        	ownerIds = getHelpdeskOwnerIds(helpdeskId);
        	
       		if(MDHUsers.getInstance().isPortalUser(loggedUserId, helpdeskId)) { 
                if("Pre-Production".equals(statusName) || "New".equals(statusName))
                {                	
                	if(canIncludeAvailablePortalsToo || (ownerIds != null && ownerIds.contains(loggedUserId))) {
                		// Names come from getHelpdeskDetails; Retired and License expired entries
                		// below take theirs from getRestrictedHelpdeskName instead.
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
        			if (statusName.equals("Production") && isSolutionEnabledForNonLogin(helpdeskId)) {
						accessiblePortals.put(helpdeskId, getHelpdeskName(helpdeskId));
					}
				}
			}

        }

        // Insertion order follows the status map's key order, which callers rely on when they take
        // the first accessible portal.
        return accessiblePortals;
   }

	/**
	 * Helpdesk id to DISPLAYNAME for the helpdesks selected by a criteria on the License expired
	 * and Retired status names. Kept in the common cache under RESTRICTED_PORTALS_CACHE, tied to
	 * HelpDeskDetails; on a miss it is queried and cached even when empty. On a query error an
	 * empty map is returned and nothing is cached.
	 */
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
		if (restrictedHelpdesks == null ) {
			restrictedHelpdesks = new CustomMap<>();
			try {
				// Starts at HelpDeskStatusDefinition and joins HelpDeskDetails on STATUSID; the
				// criteria on INTERNAL_NAME is built from the two status names.
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HelpDeskStatusDefinition"));
				sql.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "ID"));
				sql.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "NAME"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "DISPLAYNAME"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "STATUSID"));
				sql.addJoin(new Join("HelpDeskStatusDefinition", "HelpDeskDetails", new String[] { "ID" },   //No I18N
						new String[] { "STATUSID" }, 1)); //No I18N
				sql.setCriteria(new Criteria(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"), new String[]{"License expired","Retired"}, 8));
				DataObject dObject = getAllHelpdeskData(sql);
				if (dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskStatusDefinition")) {

					Row rowObj = null;
					Criteria cri = null;
					Long stausID = null;
					// Rows are grouped by status: for each status row, the helpdesk rows carrying
					// that STATUSID are added.
					Iterator it = dObject.getRows("HelpDeskStatusDefinition");
					while (it.hasNext()) {
						rowObj = (Row) it.next();
						stausID = (Long) rowObj.get("ID");
						cri = new Criteria(Column.getColumn("HelpDeskDetails", "STATUSID"), stausID,
								0);
						Iterator iter = dObject.getRows("HelpDeskDetails", cri);
						while (iter.hasNext()) {
							rowObj = (Row) iter.next();
							restrictedHelpdesks.add((Long) rowObj.get("ID"), (String) rowObj.get("DISPLAYNAME"));
						}
					}
				}
				if (cacheRepository != null) {
					cacheRepository.addToCommonCache("RESTRICTED_PORTALS_CACHE", restrictedHelpdesks, tables);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			return restrictedHelpdesks;
	}

	/**
	 * Null for a helpdesk that is not in the restricted map.
	 */
	public String getRestrictedHelpdeskName(Long helpdeskId){
		return getRestrictedHelpdeskDetails().get(helpdeskId);
	}

	/**
	 * True only for helpdesks listed in the restricted map.
	 */
	public boolean isRetiredOrLicenseExpiredHelpdesk(Long helpdeskID){
		return getRestrictedHelpdeskDetails().containsKey(helpdeskID);
	}






	/**
	 * Returns TRUE when the user must be kept out. With both ids set, a Pre-Production helpdesk is
	 * restricted unless an org-admin operation is on, the user owns it, or user validation is
	 * skipped; a restricted-map helpdesk is restricted unless an org-admin operation is on or the
	 * user owns it. With no user, any status other than Production and Pre-Production is
	 * restricted. Every other case gives FALSE, and any exception gives TRUE.
	 */
	public Boolean isRestrictedAccessHelpdesk(Long helpdeskId, Long userId) {
		try {

			String helpdeskStatus = getHelpdeskStatus(helpdeskId);

			if (helpdeskId != null && userId != null) {

				// A missing IS_ORG_ADMIN_OPERATION_ENABLED entry in the thread map counts as
				// false.
				Boolean isOrgAdminOperationEnabled = (Boolean) MDHThreadLocal.get().get("IS_ORG_ADMIN_OPERATION_ENABLED");
				isOrgAdminOperationEnabled = (isOrgAdminOperationEnabled == null) ? Boolean.FALSE : isOrgAdminOperationEnabled;

				// The helpdesk must also be in the getHelpdeskDetails map, not only carry the
				// Pre-Production status.
				if ("Pre-Production".equals(helpdeskStatus) && isHelpdeskExist(helpdeskId)) {
					return !isOrgAdminOperationEnabled && !isPortalOwnerForHelpdesk(helpdeskId, userId) && !MDHThreadLocal.skipUserValidation();
				}
				else if (isRetiredOrLicenseExpiredHelpdesk(helpdeskId)) {
					return !isOrgAdminOperationEnabled && !isPortalOwnerForHelpdesk(helpdeskId, userId);	
				}
			}
			else if(helpdeskId != null && userId == null && !"Production".equals(helpdeskStatus) && !"Pre-Production".equals(helpdeskStatus)) { // Non loggedin users
				return Boolean.TRUE;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	public boolean canAllowHelpdeskDBOperations() {
		String helpdeskStatus = getHelpdeskStatus();
		return canAllowHelpdeskDBOperations(helpdeskStatus);
	}

	/**
	 * Database work is refused only for a License expired or Retired status, and only when this
	 * thread is neither creating nor deleting a helpdesk and no org-admin operation is flagged. A
	 * null or other status is allowed. A Retired helpdesk is blocked for ordinary requests but
	 * allowed while the same thread deletes it.
	 */
	public boolean canAllowHelpdeskDBOperations(String helpdeskStatus) {
		
		Boolean isOrgAdminOperation = (Boolean) MDHThreadLocal.get().get("IS_ORG_ADMIN_OPERATION_ENABLED");
		isOrgAdminOperation = (isOrgAdminOperation == null) ? Boolean.FALSE : isOrgAdminOperation;

		if (!isHelpDeskCreationInProcess() && !isHelpDeskDeletionInProcess() && ("License expired".equals(helpdeskStatus) || "Retired".equals(helpdeskStatus)) && !isOrgAdminOperation) {
			return false;
		}
		else {
			return true;
		}
	}

	public boolean isLicenseExpiredHelpdesk(Long helpdeskId) {
		// Compares the cached status INTERNAL_NAME; an unknown id gives false, as for the two
		// checks below.
		return "License expired".equals(getHelpdeskStatus(helpdeskId));
	}

	public boolean isRetiredHelpdesk(Long helpdeskId) {
		return "Retired".equals(getHelpdeskStatus(helpdeskId));
	}

	public boolean isProductionHelpdesk(Long helpdeskId) {
		return "Production".equals(getHelpdeskStatus(helpdeskId));
	}

	private void reloadHelpdeskDetailsCache() {
		// Forces a fresh query and rewrites the HELPDESK_CACHE entry.
		getHelpdeskDetails(true);
	}

	public CustomMap<Long, String> getHelpdeskDetails() {
		return getHelpdeskDetails(false);
	}

	/*
	 * Returns the helpdesk ID to display name map of the New, Pre-Production and
	 * Production helpdesks, loading it from the DB when not cached or when a reload is asked.
	 */
	private CustomMap<Long, String> getHelpdeskDetails(boolean reloadCache) {

		// The cache is used only when the repository is an SDPCacheRepositoryImpl; otherwise every
		// call queries the database.
		Object cacheRepositoryObj = CacheManager.getCacheRepository();
		SDPCacheRepositoryImpl cacheRepository = null;
		if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
			cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
		}

		List<String> tables = new ArrayList<String>();
		tables.add("HelpDeskDetails");

		CustomMap<Long, String> helpdesks = null;
		if (cacheRepository != null) {
			helpdesks = (CustomMap<Long, String>) cacheRepository.getFromCommonCache("HELPDESK_CACHE", tables, false);
		}
		// A reload request skips the cached value but still writes the fresh map back.
		if (helpdesks == null || reloadCache) {

			helpdesks = new CustomMap<Long, String>();
			try {

				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HelpDeskStatusDefinition"));
				sql.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "ID"));
				sql.addSelectColumn(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "NAME"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "DISPLAYNAME"));
				sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "STATUSID"));

				// Starts at HelpDeskStatusDefinition and joins HelpDeskDetails on STATUSID, with a
				// criteria on INTERNAL_NAME built from New, Pre-Production and Production.
				Join joinQuery = new Join("HelpDeskStatusDefinition", "HelpDeskDetails", new String[] { "ID" },
						new String[] { "STATUSID" }, 1);

				sql.addJoin(joinQuery);

				Criteria criteria = new Criteria(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"),
						new String[] { "New", "Pre-Production", "Production" }, 8);

				// A second condition on HelpDeskDetails.ID is ANDed in with creationHelpdeskId as
				// its value, which may be null.
				criteria = criteria.and(Column.getColumn("HelpDeskDetails", "ID"), creationHelpdeskId, 1);

				sql.setCriteria(criteria);

				DataObject dObject = getAllHelpdeskData(sql);

				if (dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskStatusDefinition")) {
					Row rowObj = null;
					Criteria cri = null;
					Long helpdeskID = null;
					Long stausID = null;
					// For each status row the helpdesks carrying that STATUSID are added, so the
					// map is grouped by status rather than sorted by id.
					Iterator it = dObject.getRows("HelpDeskStatusDefinition");
					while (it.hasNext()) {
						rowObj = (Row) it.next();
						stausID = (Long) rowObj.get("ID");
						cri = new Criteria(Column.getColumn("HelpDeskDetails", "STATUSID"), stausID, 0);
						Iterator iter = dObject.getRows("HelpDeskDetails", cri);
						while (iter.hasNext()) {
							rowObj = (Row) iter.next();
							helpdeskID = (Long) rowObj.get("ID");
							helpdesks.add(helpdeskID, (String) rowObj.get("DISPLAYNAME"));
						}
					}

					// Only a result holding both tables is cached, so an empty result is queried
					// again next time; on an exception the partly filled map is returned uncached.
					if (cacheRepository != null) {
						cacheRepository.addToCommonCache("HELPDESK_CACHE", helpdesks, tables);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return helpdesks;
	}

	private boolean isHelpdeskExist(Long helpdeskID) {
		try {
			// True only for ids in the getHelpdeskDetails map; errors give false.
			return getHelpdeskDetails().containsKey(helpdeskID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public String getHelpdeskName(Long helpdeskID) {
		// Null for ids missing from the getHelpdeskDetails map.
		return getHelpdeskDetails().get(helpdeskID);
	}

	public boolean isAssetBuild() {
		// The constructor sets isAssetBuild, to false when the lookup fails.
		return isAssetBuild;
	}

	public JSONObject getAllHelpdeskDetails(Long helpdeskID) {

		// Builds {"portal_details": [...]} from the cached HelpDeskDetails DataObject, for one
		// helpdesk or, when helpdeskID is null, all of them. Each entry carries id, name,
		// is_alluser_as_requester, description, license details, is_default, status, type and
		// owners, and requester_conditions when IS_ALLUSER_AS_REQUESTER is false. Any exception is
		// printed and whatever was built is returned, which may lack portal_details.
		JSONObject all_helpdesks = new JSONObject();

		try {

			DataObject dObject = getHelpDeskDetailsDOCache();

			JSONArray helpdesk_list = new JSONArray();

			if (dObject.containsTable("HelpDeskDetails")) {

				Row rowObj = null;
				Criteria cri = null;
				JSONObject helpdesk = null;
				Long helpdeskId = null;
				Long statusId = null;
				Long typeId = null;
				Long ownedBy = null;
				Boolean isAllUserAsReq = false;
				Iterator it = null;

				if (helpdeskID != null) {
					it = dObject.getRows("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, QueryConstants.EQUAL));
				}
				else {
					it = dObject.getRows("HelpDeskDetails");
				}

				// is_default compares with the current user's stored default, which is null for
				// users without one, so every entry is then false.
				Long userFavoritePortal = getUserDefaultHelpdesk();

				while (it.hasNext()) {
					helpdesk = new JSONObject();
					rowObj = (Row) it.next();
					helpdeskId = (Long) rowObj.get("ID");
					statusId = (Long) rowObj.get("STATUSID");
					typeId = (Long) rowObj.get("TYPEID");
					isAllUserAsReq = (Boolean) rowObj.get("IS_ALLUSER_AS_REQUESTER");

					helpdesk.put("id", helpdeskId);
					helpdesk.put("name", rowObj.get("DISPLAYNAME"));
					helpdesk.put("is_alluser_as_requester", isAllUserAsReq);
					helpdesk.put("description", rowObj.get("DESCRIPTION"));
					helpdesk.put("license_details", rowObj.get("LICENSE_COMPONENT_NAME"));

					if(helpdeskId.equals(userFavoritePortal)){
						helpdesk.put("is_default", Boolean.TRUE);
					}
					else{
						helpdesk.put("is_default", Boolean.FALSE);
					}

					// Adding requester conditions
					if (isAllUserAsReq != null && !isAllUserAsReq) {
						// A null IS_ALLUSER_AS_REQUESTER skips this block just like TRUE; only an
						// explicit FALSE adds the conditions.
						JSONArray criteria_details = new JSONArray();
						JSONObject criteria_json = null;
						JSONArray criteria_values = null;
						Row row = null;
						Long id = null;
						Long fieldID = null;
						String fieldName = null;
						Long criteriaID = null;

						Long valueID = null;
						String value = null;

						// Each DynamicUserCriteria row of the helpdesk becomes one condition with
						// field, condition and logical_operator, looked up in the
						// UserCriteriaFields and UserCriteriaType rows held in the same
						// DataObject.
						cri = new Criteria(Column.getColumn("DynamicUserCriteria", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
						Iterator iter = dObject.getRows("DynamicUserCriteria", cri);

						while (iter.hasNext()) {
							row = (Row) iter.next();
							criteria_json = new JSONObject();

							fieldID = (Long) row.get("FIELDID");
							if (fieldID != null) {
								cri = new Criteria(Column.getColumn("UserCriteriaFields", "ID"), fieldID, QueryConstants.EQUAL);
								Row fieldRow = dObject.getRow("UserCriteriaFields", cri);
								if (fieldRow != null) {
									fieldName = (String) fieldRow.get("NAME");
									criteria_json.put("field", fieldName);
								}
							}

							criteriaID = (Long) row.get("CRITERIAID");
							if (criteriaID != null) {
								cri = new Criteria(Column.getColumn("UserCriteriaType", "ID"), criteriaID, QueryConstants.EQUAL);
								Row criteriaTypeRow = dObject.getRow("UserCriteriaType", cri);
								if (criteriaTypeRow != null) {
									criteria_json.put("condition", (String) criteriaTypeRow.get("NAME"));
								}
							}

							criteria_json.put("logical_operator", (String) row.get("OPERATOR"));

							id = (Long) row.get("ID");
							// Values are filled only for the Site and Department fields, resolved
							// to names through ServiceDeskUtil; a value whose name is null is
							// dropped, and other fields get an empty values array.
							if (id != null && fieldName != null) {
								criteria_values = new JSONArray();

								if("Site".equals(fieldName)){
									cri = new Criteria(Column.getColumn("UserCriteriaSiteValues", "CRITERIAID"), id, QueryConstants.EQUAL);
									Iterator iterat = dObject.getRows("UserCriteriaSiteValues", cri);
									while (iterat.hasNext()) {
										rowObj = (Row) iterat.next();
										valueID = (Long) rowObj.get("VALUEID");
										String siteName = ServiceDeskUtil.getInstance().getSiteName(valueID);
										if (siteName != null) {
											criteria_values.put(siteName);
										}
									}
								}
								else if("Department".equals(fieldName)){
									cri = new Criteria(Column.getColumn("UserCriteriaDepartmentValues", "CRITERIAID"), id, QueryConstants.EQUAL);
									Iterator iterat = dObject.getRows("UserCriteriaDepartmentValues", cri);
									while (iterat.hasNext()) {
										rowObj = (Row) iterat.next();
										valueID = (Long) rowObj.get("VALUEID");
										String departName = ServiceDeskUtil.getInstance().getDepartmentName(valueID);
										if (departName != null) {
											criteria_values.put(departName);
										}
									}
								}
								criteria_json.put("values", criteria_values);
							}

							criteria_details.put(criteria_json);
						}
						helpdesk.put("requester_conditions", criteria_details);
					}

					// Adding status details
					cri = new Criteria(Column.getColumn("HelpDeskStatusDefinition", "ID"), statusId, QueryConstants.EQUAL);
					// The status and type sub-objects are added only when their definition row is
					// found in the DataObject.
					rowObj = dObject.getRow("HelpDeskStatusDefinition", cri);
					if (rowObj != null) {
						JSONObject statusJSON = new JSONObject();
						statusJSON.put("id", statusId);
						statusJSON.put("name", rowObj.get("INTERNAL_NAME"));
						helpdesk.put("status", statusJSON);
					}

					// Adding type details
					cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "ID"), typeId, QueryConstants.EQUAL);
					rowObj = dObject.getRow("HelpDeskTypeDefinition", cri);
					if (rowObj != null) {
						JSONObject typeJSON = new JSONObject();
						typeJSON.put("id", typeId);
						typeJSON.put("name", rowObj.get("INTERNAL_NAME"));
						helpdesk.put("type", typeJSON);
					}

					// Adding Owner details
					JSONArray ownedByArray = new JSONArray();
					cri = new Criteria(Column.getColumn("HelpDeskOwners", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
					// Owner names come from ServiceDeskUtil.getUserName; a helpdesk without owners
					// gets an empty array.
					Iterator iterator = dObject.getRows("HelpDeskOwners", cri);
					while (iterator.hasNext()) {
						rowObj = (Row) iterator.next();
						ownedBy = (Long) rowObj.get("OWNEDBY");
						JSONObject ownedByJSON = new JSONObject();
						ownedByJSON.put("id", ownedBy);
						ownedByJSON.put("name", ServiceDeskUtil.getInstance().getUserName(ownedBy));
						ownedByArray.put(ownedByJSON);
					}
					helpdesk.put("owners", ownedByArray);

					helpdesk_list.put(helpdesk);
				}
			}
			all_helpdesks.put("portal_details", helpdesk_list);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return all_helpdesks;
	}

	private Long getUserDefaultHelpdesk(HttpServletRequest request) throws Exception {
		return getUserDefaultHelpdesk(request, null);
	}

	/**
	 * Picks the helpdesk for a web request and may set the PORTALID cookie. The cookie value is
	 * parsed, made positive with Math.abs, and dropped if isValidHelpdeskId rejects it. With no
	 * usable cookie, or when the session marks a fresh login, a logged-in user gets the per-user
	 * default plus a cookie and an anonymous request gets defaultHelpDesk. A New helpdesk opened
	 * by an owner who is also its technician then moves to Pre-Production. Cookie "-3" gives 3
	 * when helpdesk 3 is valid.
	 */
	protected Long getUserDefaultHelpdesk(HttpServletRequest request, HttpServletResponse response) throws Exception {

		Long helpdeskId = null;

		try {
			// A missing cookie reaches Long.valueOf as null, which throws NumberFormatException;
			// it is logged and helpdeskId stays null.
			helpdeskId = Math.abs(Long.valueOf(getCookieValue(request, "PORTALID")));
		}
		catch (NumberFormatException npe) {
			out.log(Level.INFO, "Service desk instance ID not found in Cookie");
		}

		if (helpdeskId != null && !isValidHelpdeskId(helpdeskId)) {
			helpdeskId = null;
		}

		Long loggedUserId = MDHThreadLocal.getUserId();

		// The login marker is read from the session, removed, and copied to a request attribute,
		// so the default is re-chosen on the first request after login only.
		Boolean isUserLoggingIn = Boolean.valueOf((String) request.getSession().getAttribute("isUserLoggingIn"));

		if(isUserLoggingIn){
			request.getSession().removeAttribute("isUserLoggingIn");
			request.setAttribute("isUserLoggingIn", isUserLoggingIn.toString());
		}

		if (helpdeskId == null || isUserLoggingIn) {

			if (loggedUserId != null) {
				helpdeskId = getUserDefaultHelpdesk(loggedUserId, request);

				if(response != null){
					if (!MDHThreadLocal.isRequestFromSDPMobileNative()) {
						// Max age -1 keeps the cookie for the browser session only, on path "/";
						// native mobile requests get no cookie.
						Cookie cookie = new Cookie("PORTALID", helpdeskId.toString());
						cookie.setPath("/");
						cookie.setMaxAge(-1);
						response.addCookie(cookie);
					}
				}
			}
			else {
				helpdeskId = defaultHelpDesk;
			}
		}

		if (helpdeskId != null && "New".equals(getHelpdeskStatus(helpdeskId))) { // No I18N
			// The move to Pre-Production needs the user to be both an owner and a technician of
			// the helpdesk.
			if (isPortalOwnerForHelpdesk(helpdeskId, loggedUserId) && MDHUsers.getInstance().isPortalTechnician(loggedUserId, helpdeskId)) {
				updateHelpdeskStatus(helpdeskId, "Pre-Production");
			}
		}

		return helpdeskId;
	}

	public Long getNonLoginPortalId(HttpServletRequest request) throws Exception {
		return getNonLoginPortalId(request, false, null);
	}

	protected Long getNonLoginPortalId(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return getNonLoginPortalId(request, false, response);
	}

	/**
	 * Resolves the helpdesk for requests that may be anonymous. A PORTALID request parameter wins
	 * unless checkHeaderOnly is set, then a PORTALID header; a value that fails parsing or
	 * isValidHelpdeskId falls through. A thread user whose session has no LoggedUserId gets the
	 * default helpdesk, and everything else goes to the cookie-based getUserDefaultHelpdesk.
	 * "?PORTALID=abc" is printed as an error and treated as absent.
	 */
	protected Long getNonLoginPortalId(HttpServletRequest request, boolean checkHeaderOnly, HttpServletResponse response) throws Exception {
		try {
			Long portalId = null;
			if (!checkHeaderOnly && request.getParameter("PORTALID") != null) {
				portalId = Long.valueOf(request.getParameter("PORTALID"));
			}
			else if (request.getHeader("PORTALID") != null) {
				portalId = Long.valueOf(request.getHeader("PORTALID"));
			}

			if (isValidHelpdeskId(portalId)) {
				return portalId;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		if (MDHThreadLocal.getUserId() != null && request.getSession().getAttribute("LoggedUserId") == null) {
			return getDefaultHelpdeskId();
		}

		// With no response the cookie cannot be set, so the one-argument overload is used.
		return response == null ? getUserDefaultHelpdesk(request) : getUserDefaultHelpdesk(request, response);
	}

	/**
	 * Null is invalid. A positive id must be in the getHelpdeskDetails map or the restricted map;
	 * zero or a negative id is accepted only during an org-admin operation. Any exception gives
	 * false. So -1 is valid only while MDHThreadLocal.isOrgAdminOperationEnabled() is true.
	 */
	public boolean isValidHelpdeskId(Long portalId) {
		try {
			if (portalId == null) {
				return false;
			}
			else if (portalId > 0L) {
				if (!isHelpdeskExist(portalId) && !isRetiredOrLicenseExpiredHelpdesk(portalId)) {
					return false;
				}
			}
			else if (!MDHThreadLocal.isOrgAdminOperationEnabled()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the start of the allocated block containing the value, searching every helpdesk's
	 * blocks with both bounds inclusive. If none matches and this thread is creating a helpdesk,
	 * the highest-start ESMSequenceConfig row of creationHelpdeskId is tried; otherwise it throws.
	 * With helpdesk 2 owning 1001 to 2000, a value of 1500 gives 1001.
	 */
	private Long getStartSeqenceValueForRange(Long range) throws Exception {
		CustomMap<Long, CustomMap<Long, Long>> allocatedSequenceDetails = getAllocatedSequenceDetails(false);
		CustomMap<Long, Long> sequenceDetails = null;
		Long end = null;
		for (Long helpdeskID : allocatedSequenceDetails.keySet()) {
			sequenceDetails = allocatedSequenceDetails.get(helpdeskID);
			for (Long start : sequenceDetails.keySet()) {
				end = sequenceDetails.get(start);
				if (start <= range && end >= range) {
					return start;
				}
			}
		}

		if (isHelpDeskCreationInProcess()) {
			Row row = getStartSequenceFirstRowFromDB(creationHelpdeskId);
			Long start = (Long) row.get("START_SEQUENCE");
			end = (Long) row.get("END_SEQUENCE");
			if (start <= range && end >= range) {
				return start;
			}
		}
		throw new Exception("ERROR : Given range doesn't matched in any start sequence.");
	}

	/**
	 * Returns the helpdesk's highest block start, its latest block: blocks {1 → 1000, 3001 → 4000}
	 * give 3001. A helpdesk this thread is creating that is not in the cache is read from the
	 * database; anything else throws, a null id included.
	 */
	public Long getStartSeqenceValue(Long helpdeskID) throws Exception {
		CustomMap<Long, CustomMap<Long, Long>> allocatedSequenceDetails = getAllocatedSequenceDetails(false);
		if (helpdeskID != null) {
			if (allocatedSequenceDetails.containsKey(helpdeskID)) {
				Map<Long, Long> sequenceDetails = allocatedSequenceDetails.get(helpdeskID);
				List<Long> sequences = new ArrayList<Long>(sequenceDetails.keySet());
				Collections.sort(sequences);
				return sequences.get(sequences.size() - 1);
			}
			else if (isHelpDeskCreationInProcess() && helpdeskID.equals(creationHelpdeskId)) {
				return (Long) getStartSequenceFirstRowFromDB(helpdeskID).get("START_SEQUENCE");
			}
		}
		throw new Exception("Start sequence doesn't exists. Invalid Helpdesk ID provided. ####### HELPDESKID : " + helpdeskID + "; allocatedSequenceDetails : " + allocatedSequenceDetails);
	}
	
	/**
	 * True when the batch ends past the end of the block holding its start and that block belongs
	 * to helpdeskID. A start of zero or below, a block owned by another helpdesk, or any error
	 * gives false. In block 1001 to 2000, batch 1990 to 2010 gives true and batch 1500 to 1600
	 * false.
	 */
	protected boolean isAllocatedRangeReached(Long helpdeskID, Long currentBatchStart, Long currentBatchEnd) {

		try {
			if (currentBatchStart <= 0L) {
				return false;
			}

			Long startSequence = getStartSeqenceValueForRange(currentBatchStart);
			Map<Long, Long> allowedRange = getAllowedRange(helpdeskID);
			if (!allowedRange.containsKey(startSequence)) {
				return false;
			}

			Long endSequence = allowedRange.get(startSequence);
			if (currentBatchEnd <= endSequence) {
				return false;
			}
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public Map<Long, Long> getAllowedRange() throws Exception {
		// Uses the helpdesk this thread is creating, if any, otherwise the thread's helpdesk.
		Long helpdeskID = MDHThreadLocal.getHelpdesk();
		if(isHelpDeskCreationInProcess()) {
			helpdeskID = getNewHelpDeskId();
		}
		return getAllowedRange(helpdeskID);
	}

	public Map<Long, Long> getAllowedRange(Long helpdeskID) throws Exception {
		// Start to end of every block of the helpdesk. A helpdesk found neither in the cache nor
		// as this thread's creation gives an empty map, which getRangeCriteria turns into no
		// criteria.
		CustomMap<Long, CustomMap<Long, Long>> allocatedSequenceDetails = getAllocatedSequenceDetails(false);
		Map<Long, Long> allowedRanges = new HashMap<Long, Long>();
		if (helpdeskID != null) {
			if (allocatedSequenceDetails.containsKey(helpdeskID)) {
				return allocatedSequenceDetails.get(helpdeskID);
			}
			else if (isHelpDeskCreationInProcess() && helpdeskID.equals(creationHelpdeskId)) {
				Row row = getStartSequenceFirstRowFromDB(helpdeskID);
				allowedRanges.put((Long) row.get("START_SEQUENCE"), (Long) row.get("END_SEQUENCE"));
			}
		}
		return allowedRanges;
	}


    /**
     * DEFAULT portalID
     */
    /**
     * Asset build flag
     */ 
    /**
     * indicates MDH is enabled
     */
    /**
     * User default portal
     */
    /**
     * Map contains portal creation table -- Which thread is creating which portal
     */
    /**
     * Map contains portal update table -- Which thread is updating which portal
     */
    /** 
     * Map contains portal deletion table -- Which thread is deleting which portal
     */
    /**
     * Referred MDH tables - (all the tables which has HELPDESKID column including common tables)
     */
    
    /**
     * Commonmdhtables
     */
    
    /**
     * common PK users referred tables
     */
    
    /**
     * Map contains default sequence details required during migration
     */
    /**
     * SEQUENCE loaded or not for migration
     */
    
    /**
     * Returns the helpdesk whose allocated sequences contain the given range, or null.
     * @param range
     * @return 
     */
    public Long getHelpdeskId(Long range) {

        // Two steps: find the start of the block holding range, then the helpdesk whose block map
        // has that start as a key. A range in no cached block, including one matched only through
        // the creation fallback, gives null, as does any error.
        try {
            
            Long startSequence = getStartSeqenceValueForRange(range);
            
                CustomMap<Long,CustomMap<Long,Long>> allocatedSequenceDetails = getAllocatedSequenceDetails(false);

                for(Long helpdeskID : allocatedSequenceDetails.keySet()){

                    if( allocatedSequenceDetails.get(helpdeskID).containsKey(startSequence)) {

                        return helpdeskID;
                    }
                }
            
         
            return null;

        }
        catch (Exception e) {
            e.printStackTrace();
        }
       
        return null;
    }
    
    /**
     * Chooses the start of the next block for a sequence. With a batch start and name: if the
     * block holding the batch is in this helpdesk's range, the next larger start is returned, or
     * past the last block a new block is allocated; if it is not, that block's start is returned
     * unchanged. Without them a new block is allocated. With allowed {1001 → 2000, 5001 → 6000},
     * batch 1500 gives 5001 and batch 5500 allocates a new block.
     */
    protected Long getNewStartSequence(Long helpdeskID,Long currentBatchStart, String name) throws Exception {
    
        Long startSeqValue = null;
        
       if(currentBatchStart!=null && name!=null){
       
           Long startSequence = getStartSeqenceValueForRange(currentBatchStart);
           
            Map<Long, Long> allowedRange = getAllowedRange(helpdeskID);

            if(allowedRange.containsKey(startSequence)){

                List<Long> sequences = new ArrayList<Long>(allowedRange.keySet());
                Collections.sort(sequences);

                int index = sequences.indexOf(startSequence);

                // The index was found and is not the last, so there is a next start to move to.
                if(index > -1 && index < sequences.size() - 1) {

                    index = index + 1;

                    startSeqValue = sequences.get(index);
                 
                }else{
                
                   startSeqValue = addNewStartSequence(helpdeskID);  
               }
            }else{
           
               startSeqValue = startSequence; 
           }   
       }else{
       
           startSeqValue = addNewStartSequence(helpdeskID);     
       }
       
       return startSeqValue;
    }
    
    /**
     * Allocates the lowest free block of MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK ids in
     * ESMSequenceConfig. Outside creation, when the free block begins right after the helpdesk's
     * latest block, that row's END_SEQUENCE is extended instead of adding a row; during creation a
     * row is always added. The new block's start is returned either way. With size 1000, latest
     * block 2001 to 3000 and free start 3001, the row becomes 2001 to 4000 and 3001 is returned.
     */
    private Long addNewStartSequence(Long helpdeskID) throws Exception {
    
        Long startSeqValue = getAvailableRange();
        // The end is inclusive: start plus block size minus one, so a block of 1000 starting at
        // 3001 ends at 4000.
        Long endSeqValue = startSeqValue + (MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK - 1L);
        
        Long currentStartSeqValue = null;
        Long currentEndSeqValue = null;
        
        if(!isHelpDeskCreationInProcess()){
        
            currentStartSeqValue = getStartSeqenceValue(helpdeskID);
            
            currentEndSeqValue = getAllowedRange(helpdeskID).get(currentStartSeqValue);
    
        }
        
        // The left side is a primitive long, so the comparison with the Long end unboxes and
        // compares values, not references.
        if((currentStartSeqValue!= null && currentEndSeqValue!= null && ((startSeqValue - 1) == currentEndSeqValue))){
            
             UpdateQuery uQuery = new UpdateQueryImpl("ESMSequenceConfig");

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
            
            // Cleared so the next migration-time getAllocatedSequenceDetails reads
            // ESMSequenceConfig again, including the row just written.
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
        // Keyed by thread name; each enable must be paired with its remove on the same thread, for
        // example in a finally block, or later work on a thread with that name still sees the
        // mode.
        helpdeskCreationDetails.put(Thread.currentThread().getName(), helpdeskId);
    }
    
    /**
     * This method will be called after adding new portal
     */
    protected void removeHelpDeskCreationMode() {
        helpdeskCreationDetails.remove(Thread.currentThread().getName()); 
    }
    
    /**
     * This method will be called while deleting the portal
     * @param helpdeskId
     */
    protected void enableHelpDeskDeletionMode(Long helpdeskId) {
        // Same pairing rule as the creation mode applies to deletion and update.
        helpdeskDeletionDetails.put(Thread.currentThread().getName(), helpdeskId);
    }
    
    /**
     * This method will be called after deleting the portal
     */
    protected void removeHelpDeskDeletionMode() {
        helpdeskDeletionDetails.remove(Thread.currentThread().getName()); 
    }
    
    public boolean isHelpDeskDeletionInProcess() {
        // The size check skips the lookup when no thread is deleting.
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
    
    public Long getNewHelpDeskId() {
        // Null when the current thread is not creating a helpdesk.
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
        // True when the current thread is in any of the three modes; authorizePortalAccess skips
        // its check then.
        return (helpdeskCreationDetails.size()>0 && helpdeskCreationDetails.get(Thread.currentThread().getName())!=null) || 
                (helpdeskUpdateDetails.size()>0 && helpdeskUpdateDetails.get(Thread.currentThread().getName())!=null) || 
                (helpdeskDeletionDetails.size()>0 && helpdeskDeletionDetails.get(Thread.currentThread().getName())!=null);
    }
    
    
    /**
     * Common MDH tables
     * @return tables
     */
    protected List<String> getCommonMDHTables() {
        // Returns the live list, so callers' changes reach every criteria builder.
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
        
        // Decides where a logged-in user lands. A stored default wins without further checks. With
        // no accessible portal, the SSO session is invalidated and the default helpdesk returned,
        // or null when there is no request. An organization default the user can access is used;
        // if it is restricted and the user does not own it, or the licence is MSP or SCP, the
        // first accessible portal is used. Without an organization default, the first accessible
        // portal is used when the default helpdesk is restricted or the licence is MSP or SCP.
        // Other paths return defaultHelpDesk.
        if(getAllUsersDefaultPortal() != null){
        
        //Getting the user's last logged default helpdesk
            Long tempId = getAllUsersDefaultPortal().get(userId);
            
          if (tempId != null ) {  
              
                return tempId;
         
          }  else{
              
               // Uses the strict accessible set, ordered like the status map; "first" below means
               // first in that order.
               Set<Long> accessibelPortals = getAccessiblePortals(userId).keySet();
            
                if(accessibelPortals.size() == 0){
                    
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
               
                    // getOrganizationDefaultPortalID turns its -1 cache marker into null, so null
                    // here means none is configured.
                    Long orgDefaultPortalID = getOrganizationDefaultPortalID();
                    
                   if (orgDefaultPortalID != null  ) {
                                                                                                                            
                        if (accessibelPortals.contains(orgDefaultPortalID)) {
                            
                             return orgDefaultPortalID;   
                        }
                      else if( isPortalOwnerForHelpdesk(orgDefaultPortalID, userId) == false  && isRetiredOrLicenseExpiredHelpdesk(orgDefaultPortalID)  ) { // Non-owners of a retired or expired default portal get their first accessible portal.
                        
                              return (Long) accessibelPortals.toArray()[0];
                      }else if(MDHLicense.isMSPOrSCP() == true) { // For MSP and SCP, use the first accessible portal.
                        
                            return (Long) accessibelPortals.toArray()[0];
                  }          
                  

              }else if ( (isRetiredOrLicenseExpiredHelpdesk(defaultHelpDesk) || MDHLicense.isMSPOrSCP()  )) {
            return (Long) accessibelPortals.toArray()[0];
        }
    
      }
    
     }else if(defaultHelpDesk!=null){
         // Runs only when the default map is null; it gets an empty map, and a user without access
         // to the default helpdesk has the SSO session invalidated before the default is returned.
         userDefaultHelpdesk = new LinkedHashMap();
         if(hasUserAccessToThisPortal(defaultHelpDesk) == false) {
              //Invalidate session for SSO to reset the authentication when the User doesn't have access to the default Portal.
             String ssoId = getCookieValue(request, "JSESSIONIDSSO");
              if(ssoId!=null) {
                    MDHUsers.getInstance().invalidateSession(ssoId);
                }
         }
         
     }
     return defaultHelpDesk;
    }


    
    
    /**
     * Checks whether it is default help desk or not
     * @param helpdeskId
     * @return 
     */
    public boolean isDefaultHelpdesk(Long helpdeskId) {
        
        
        // A null id means the thread's helpdesk; only id 1 is the default.
        helpdeskId=(helpdeskId==null)?MDHThreadLocal.getHelpdesk():helpdeskId;        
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
        
       // Changes the cache only; the UserDefaultHelpDesk table is not written here.
       getAllUsersDefaultPortal().put(userId, helpdeskid);
         
    }
    
    /**
     * Updates default helpdesk for user
     * 
     * @param userId
     */
    public boolean updateUserDefaultHelpdesk(HttpServletRequest request,final Long userId, final Long helpdeskId) throws Exception {
        
      
        // Access is checked for the current MDHUsers user, not the userId argument. On success the
        // thread is switched to the helpdesk and user and left that way; a New helpdesk opened by
        // one of its owners moves to Pre-Production with an admin audit entry recorded as the
        // system user. True is returned even when nothing changed; errors are printed and give
        // false.
        if(userId!=null && isValidHelpdeskId(helpdeskId) && hasUserAccessToThisPortal(helpdeskId) == true)
        {
            try{
            MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
            MDHThreadLocal.setUserId( userId);
            if("New".equals(getHelpdeskStatus(helpdeskId)) ) {
                if(getHelpdeskOwnerIds(helpdeskId).contains(userId)) {
                    updateHelpdeskStatus(helpdeskId,"Pre-Production");

                    //Record the status change in the admin audit history.
                        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<FieldDiff>();
                        // The audit entry records status going from New to Pre-Production, as
                        // common data under module portal with operation edit.
                        fieldDiffArrayList.add(new FieldDiff("status","New","Pre-Production"));
                        HashMap<String,Object> paramMap = new HashMap<String, Object>();
                        paramMap.put("module","portal");
                        paramMap.put("entityId",helpdeskId);
                        paramMap.put("operation","edit");
                        paramMap.put("isCommonData",true);
                        paramMap.put("userId", MDHUsers.getInstance().getSystemUser());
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
        
       
        // The old status is read before the update so the log message and cache clean-up can
        // compare old and new; an unknown status name throws before anything changes.
        String oldStatus = getHelpdeskStatus(helpdeskId);
        
        Long statusId = getPortalStatusId(statusName);
        
        if (statusId!=null) {
            Long oldHelpdeskID = MDHThreadLocal.getHelpdesk();
            try {
                // The thread is switched to the target helpdesk for the update and switched back,
                // or cleared, in finally.
                MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
                UpdateQuery uQuery = new UpdateQueryImpl("HelpDeskDetails");
                Criteria cri = new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, QueryConstants.EQUAL);
                uQuery.setCriteria(cri);
                uQuery.setUpdateColumn("STATUSID", statusId);
                if("License expired".equals(statusName) || "Retired".equals(statusName))
                {
                    // Retired and License expired helpdesks lose their licence component, which
                    // becomes "NO_LICENSE_ALLOCATED_" plus the id, for example
                    // NO_LICENSE_ALLOCATED_4 for helpdesk 4.
                    uQuery.setUpdateColumn("LICENSE_COMPONENT_NAME", "NO_LICENSE_ALLOCATED"+"_"+helpdeskId);
                }
                PersistenceUtil.getPersistence().update(uQuery);
            } catch (Exception e) {
                // A failed update is printed and thrown to the caller. The cache clearing and
                // thread restore below still run; the system log does not.
                e.printStackTrace();
                throw e;
            } finally {
                // Owner role caches are cleared when a License expired helpdesk returns to
                // Production and when any helpdesk becomes License expired; the latter also ends
                // the sessions of the users chosen by removeNonOwnersActiveSessions.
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

            // The message names the helpdesk through getAllHelpdeskNames, e.g. "Sales instance
            // 'Status' changed from 'New' to 'Pre-Production'", and is logged as the thread's
            // user.
            String message = getAllHelpdeskNames().get(helpdeskId) + " instance 'Status' changed from '" + oldStatus + "' to '" + statusName + "'";
            populateCommonMessageInSystemLog("ESM", "servicedesk instance", message, "service desk instance status has changed", "Update" , MDHThreadLocal.getUserId());
        } else {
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
        // Authorization happens first and throws DataAccessException before the query is touched.
        updateHelpdeskCriteria(query, false);
    }
    
    /**
     * Updates criteria for select query regarding adding criteria for current helpdesk It will call from Interceptors as well
     * @param query
     */
    protected void updateHelpdeskCriteria(SelectQuery query, boolean isCalledViaInterceptor) throws Exception {
        
       // Adds helpdesk conditions to the query in place: to the WHERE clause for the base table
       // and for PortalUsers or PortalTechnicians joins, to the ON criteria of other joins, and to
       // derived-table subqueries by recursion.
       out.log(Level.FINE,  "SQL Query START : {0}", RelationalAPI.getInstance().getSelectSQL(query));
       
        //Update helpdesk criteria only if MDH is enabled and helpdesk is set in ThreadLocal, or only common data is to be fetched
        
        if (MDHThreadLocal.getHelpdesk()!=null && !isAssetBuild && (isMDHSetup() || (!isMDHSetup() && isHelpDeskCreationInProcess()) || isHelpDeskDeletionInProcess()) || MDHThreadLocal.isOnlyCommonDataToBeFetched()==true ) {
         
            // Reached when the thread has a helpdesk, the build is not an asset build, and the
            // setup is MDH or this thread is creating or deleting a helpdesk; or, regardless of
            // those, when only common data is to be fetched, since && binds tighter than || in the
            // condition.
            List<Table> tableList = query.getTableList();
            Criteria mdhCriteria= null;
            
            // The first table in the query's table list is taken as the base table.
            String baseTableName = tableList.get(0).getTableName();
            String baseTableAlias = tableList.get(0).getTableAlias();
                    
            // A helpdesk base table gets HELPDESKID or range criteria; a user-key base table gets
            // the PortalUsers subquery criteria instead.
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
                     
                     // A derived table's subquery goes through the public overload, so
                     // authorization is checked again before it is scoped.
                     if(join.getReferencedTable() instanceof DerivedTable) {
                         
                        DerivedTable derivedTable = (DerivedTable)(join.getReferencedTable());
                        SelectQuery subQuery = derivedTable.getSubQuery();
                        updateHelpdeskCriteria(subQuery);
                        
                     }else {
                        
                         additionalCriteria=null; 
                        
                        boolean isBaseTableMDH = getReferredMDHTables().contains(join.getBaseTableName());
                        boolean isReferencedTableMDH = getReferredMDHTables().contains(join.getReferencedTableName());
                        boolean isUserBaseTable = referredPKUserTables.contains(join.getBaseTableName());
                        
                        // Base table outside the helpdesk lists: a helpdesk referenced table gets
                        // criteria, except CI or BaseElement joined from a user-key table.
                        if( !isBaseTableMDH) {
                            if(isReferencedTableMDH ) {
                                
                                if(("CI".equals(join.getReferencedTableName()) || "BaseElement".equals(join.getReferencedTableName())) && isUserBaseTable ) {
                                    continue;
                                }
                                additionalCriteria = updateHelpdeskCriteria(MetaDataUtil.getTableDefinitionByName(join.getReferencedTableName()),join.getReferencedTableAlias(), false);
                                
                                // Conditions for PortalUsers and PortalTechnicians are ORed
                                // together and moved to the WHERE clause instead of the join, so a
                                // row passes when either table matches the helpdesk.
                                if("PortalUsers".equals(join.getReferencedTableName()) || "PortalTechnicians".equals(join.getReferencedTableName()) ) {
                                    portalUserCriteria = (portalUserCriteria == null) ? additionalCriteria : (portalUserCriteria.or(additionalCriteria));
                                    additionalCriteria=null;
                                }
                            
                            }else if( !isUserBaseTable && referredPKUserTables.contains(join.getReferencedTableName())) {
                  
                                  // A user-key referenced table joined from a non-user table gets
                                  // the PortalUsers subquery criteria on its join.
                                  additionalCriteria = getUserCriteria(query, join);                       
                             }
                        }else {
                            
                            if( isReferencedTableMDH) {
                                
                                // Both tables belong to helpdesks: criteria goes on the join only
                                // when the join does not follow a foreign key between them, or
                                // when the referenced table is direct and either it or a direct
                                // base table has a nullable HELPDESKID.
                                boolean hasRelationshipColumns=true;
                            
                                if(join.getBaseTableColumns()!=null) {
                                                
                                     if(!hasRelationshipBetweenTables(join.getBaseTableName(), join.getReferencedTableName(), join.getBaseTableColumns()[0], join.getReferencedTableColumns()[0]))
                                    {
                                        hasRelationshipColumns = false; 
                                    }
                                }else{      
                                    
                                    Criteria joinCri = join.getCriteria();
                                             
                                    if(joinCri!=null)
                                    {           
                                    // The one-element array serves as an out parameter set by the
                                    // recursion for any column-to-column comparison; without one
                                    // the join counts as not following a foreign key.
                                    boolean[] isAnyJoinRightCriteriaByColumn = {false};        
                                    hasRelationshipColumns =isJoinCriteriaFormedByRelationshipColumn(joinCri, join,  isAnyJoinRightCriteriaByColumn) && isAnyJoinRightCriteriaByColumn[0] ;
                                    }
                                }
                            
                                 TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(join.getReferencedTableName());
                                 TableDefinition baseTableObj = MetaDataUtil.getTableDefinitionByName(join.getBaseTableName());
                            
                                 // Direct A joined to direct B along their foreign key, both with
                                 // non-null HELPDESKID, gets nothing; if B's HELPDESKID is
                                 // nullable, B's criteria is added.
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
                                // Only the first column pair is restated, as an equality between
                                // the two aliases, ANDed with the join's own criteria if any and
                                // then the helpdesk criteria.
                                Criteria joinCriteria = new Criteria(Column.getColumn(join.getBaseTableAlias(), join.getBaseTableColumn(0)), Column.getColumn(join.getReferencedTableAlias(), join.getReferencedTableColumn(0)), QueryConstants.EQUAL);

                                joinCriteria = joinCriteria.and((join.getCriteria() == null ? additionalCriteria : join.getCriteria().and(additionalCriteria)));

                                join.setCriteria(joinCriteria);
                            }else {

                                join.setCriteria(join.getCriteria() == null ? additionalCriteria : join.getCriteria().and(additionalCriteria));
                            }
                        }                                        
                    }
                }  
                
                if(portalUserCriteria!=null) {
                    // The portal-user conditions are ANDed with the base table's conditions, or
                    // used alone.
                    mdhCriteria = (mdhCriteria == null) ? portalUserCriteria : mdhCriteria.and(portalUserCriteria);
                }
            }
            
            if(mdhCriteria != null){
            Criteria existingCriteria = query.getCriteria();
                
            // The helpdesk criteria comes first and the query's own criteria is ANDed after it.
            existingCriteria = existingCriteria == null ? mdhCriteria : mdhCriteria.and(existingCriteria);
           
            query.setCriteria(existingCriteria);
            }
                
             //Restrict endpoint access rules to the current portal's TFA rule.
             if(baseTableName.equals("IDSFwEndpointAccessRule") && !MDHThreadLocal.isRequestFromSDPMobileNative()){
                 // Applies when the base table is IDSFwEndpointAccessRule and the request is not
                 // from the native mobile client; the name match is ANDed ahead of existing
                 // criteria.
                 Criteria existingCriteria = query.getCriteria();
                 // No helpdesk (only common data is fetched) or a negative id uses the plain rule
                 // name. Otherwise the id is appended, so helpdesk 3 gives "OPERATION_TFA_3".
                 Long portalID=MDHThreadLocal.getHelpdesk();
                 String portalAccessRUleName = portalID == null || portalID < 0?"OPERATION_TFA":"OPERATION_TFA" + "_" + MDHThreadLocal.getHelpdesk();
                 Criteria newCriteria = new Criteria(new Column("IDSFwEndpointAccessRule" , "DISPLAY_NAME") , portalAccessRUleName , QueryConstants.EQUAL);
                 existingCriteria = existingCriteria == null ? newCriteria : newCriteria.and(existingCriteria);
                 query.setCriteria(existingCriteria);
             }
        }
        
       out.log(Level.FINE,  "SQL Query END ( {0} ) : {1}", new Object[]{MDHThreadLocal.getHelpdesk(), RelationalAPI.getInstance().getSelectSQL(query)});
    }
	
	
	
	

	/**
	 * Checks recursively that every comparison between two columns in the criteria tree follows a
	 * foreign key between the join's two tables. Comparisons with a value, and null branches,
	 * pass. The flag is set for each column comparison seen. "a.X = b.Y AND b.STATUS = 'OPEN'"
	 * passes when X and Y form a foreign key, and sets the flag.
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
            // A column belongs to the base table when its alias matches the base alias, otherwise
            // the other column is taken, so the order of the two columns does not matter.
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
	
	private Criteria getUserCriteria(SelectQuery query, Join join) throws Exception
	{
		// Only a join whose first base column does not itself refer a user table gets user
		// criteria here; the join must be column based.
		if (!isReferringUserTable(MetaDataUtil.getTableDefinitionByName(join.getBaseTableName()), join.getBaseTableColumns()[0])) 
		{
            return getUserCriteria(query, join.getReferencedTableName(), join.getReferencedTableAlias());
        }
		return null;
	}
	
	private Criteria getUserCriteria(SelectQuery query, String tableName, String tableAlias) throws Exception
	{
		// Builds "column IN (SELECT USERID FROM PortalUsers scoped to the helpdesk) OR column =
		// system user OR first PK column IS NULL" for a user-key table. Nothing is built without a
		// thread helpdesk, during an org-admin operation, or when PortalUsers or PortalTechnicians
		// is already in the query.
		if(MDHThreadLocal.getHelpdesk() == null || MDHThreadLocal.isOrgAdminOperationEnabled())
        {
			return null;
        }
        
		TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
		String criteriaColumnName = tableObj.getPrimaryKey().getColumnList().get(0);
		
		// The column compared is the one referring SDUser, else the one referring AaaUser.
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
			// The subquery passes through the public updateHelpdeskCriteria, which authorizes and
			// limits PortalUsers to the current helpdesk.
			updateHelpdeskCriteria(portalReqSubQuery);
		}
		DerivedColumn column = new DerivedColumn("USERID", portalReqSubQuery);
		
		if(!isTableAlreadyJoined(query, "PortalUsers") && !isTableAlreadyJoined(query, "PortalTechnicians"))
		{
			Criteria userCriteria = new Criteria(Column.getColumn(tableAlias, criteriaColumnName), column, QueryConstants.IN);
			userCriteria = userCriteria.or(new Criteria(Column.getColumn(tableAlias, criteriaColumnName), MDHUsers.getInstance().getSystemUser(), QueryConstants.EQUAL));
			// First PK column IS NULL keeps rows where an outer join found no match in this table.
			userCriteria = userCriteria.or(new Criteria(Column.getColumn(tableAlias, tableObj.getPrimaryKey().getColumnList().get(0)), null, QueryConstants.EQUAL));
			return userCriteria;
		}
		return null;
	}
	
	public Criteria getUserCriteria(String tableName) throws Exception
	{
        SelectQueryImpl portalReqSubQuery = new SelectQueryImpl(Table.getTable("PortalUsers"));
        portalReqSubQuery.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        portalReqSubQuery.setCriteria(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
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
		return new Criteria(Column.getColumn(tableName, columnName), column, QueryConstants.IN);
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
                    return isReferringNullableMDH(parentTableObj, fkd.parentColumnNames().get(0));
                }
            }
        }
        
        return false;
    }
	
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
        
        if((isMDHSetup() || (!isMDHSetup() && (isHelpDeskCreationInProcess() || isHelpDeskDeletionInProcess()))) && getReferredMDHTables().contains(mdhTable) && !commonMDHTables.contains(mdhTable)){
            

        TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName( mdhTable);
       
        if(tableObj !=  null)
        {
            List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
            for (String columnName : pkColumns) {
                
                if(tableObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration() != null || isReferringMDHTable(tableObj, columnName) || mdhtables.contains(tableObj.getTableName()))
				{
					if(!mdhtables.contains(mdhTable))
	                {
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
                        additionalCriteria = new Criteria(Column.getColumn(mdhTable, "HELPDESKID"), helpdeskid, QueryConstants.EQUAL);
                        if(tableObj.getColumnDefinitionByName("HELPDESKID").isNullable() && allowCommonData)
                        {
                            additionalCriteria = additionalCriteria.or(new Criteria(Column.getColumn(mdhTable, "HELPDESKID"), null, QueryConstants.EQUAL));
                        }
                    }
                    else
                    {
                        additionalCriteria = new Criteria(Column.getColumn(mdhTable, "HELPDESKID"), null, QueryConstants.EQUAL);
                    }
                    break;
                }
            }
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
                            if(pkColumns.contains(fkd.childColumnNames().get(0)))
                            {
                                continue;
                            }
                            rangeCriteria = getRangeCriteria( mdhTable, fkd.childColumnNames().get(0));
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
				if(tableObj.getColumnDefinitionByName(columnName).getUniqueValueGeneration() != null || isReferringMDHTable(tableObj, columnName) || mdhtables.contains(tableObj.getTableName()))
				{
					if(!mdhtables.contains(tableObj.getTableName()))
					{
						if(MDHThreadLocal.isOrgAdminOperationEnabled())
						{
							throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page : "+tableObj.getTableName());
						}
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
						mdhCriteria = new Criteria(Column.getColumn(tableAlias, "HELPDESKID"), helpdeskid, QueryConstants.EQUAL);
						if(tableObj.getColumnDefinitionByName("HELPDESKID").isNullable())
						{
							mdhCriteria = mdhCriteria.or(new Criteria(Column.getColumn(tableAlias, "HELPDESKID"), null, QueryConstants.EQUAL));
						}
					}
					else
					{
						mdhCriteria = new Criteria(Column.getColumn(tableAlias, "HELPDESKID"), null, QueryConstants.EQUAL);
					}
					break;
				}
			}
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
							if(pkColumns.contains(fkd.childColumnNames().get(0)))
							{
								continue;
							}
							rangeCriteria = getRangeCriteria( tableAlias, fkd.childColumnNames().get(0));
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
            		definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, fkd.getFkColumns().get(0));
            	}
            	catch (Exception e) {}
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
                    definedColumn = MetaDataUtil.getDefinedColumnName(parentTable, fkd.getFkColumns().get(0));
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
            return updateHelpdeskCriteriaForReport((FromTable) object, null);
        } else if (object instanceof CaseStatement) {
            CaseStatement caseStatement = (CaseStatement) object;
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
                                if (mdhtables.contains(tableName) && tableObj.getColumnDefinitionByName("HELPDESKID").isNullable() || !tableRelationshipMap.get(baseTable + "_" + tableName).booleanValue()) {
                                    baseFromTable = updateHelpdeskCriteriaForReport(baseFromTable, whereExpression);
                                }
                            }
                        }
                        
                        /**
                         * any portal specific field should have the following condition
                         */
                        if ("HelpDeskDetails".equalsIgnoreCase(baseTableName)) {
                            if (!whereExpression.getWhereItems().isEmpty()) {
                                whereExpression.addOperator("AND");
                            }
                            whereExpression.addWhereItem(constructWhereItem(baseAliasName,"ID",String.valueOf(MDHThreadLocal.getHelpdesk()), "="));
                        } else {
                            boolean isAAAUserBaseTable = "AaaUser".equalsIgnoreCase(baseTableName);
                            boolean isAAAAccountBaseTable = "AaaAccount".equalsIgnoreCase(baseTableName);
                            boolean isAAALoginTable = "AaaLogin".equalsIgnoreCase(baseTableName);
                            boolean isAaaContactInfoTable = "AaaContactInfo".equalsIgnoreCase(baseTableName);
                            if (!(isAAAUserBaseTable || isAAAAccountBaseTable || isAAALoginTable || isAaaContactInfoTable) && !isTableMDH && isBaseTableMDH) {
                                baseFromTable = updateHelpdeskCriteriaForReport(baseFromTable, whereExpression);
                            }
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
                                if(MDHLicense.isMSPOrSCP()) {
                                	updateHelpdeskCriteriaForReportForMSP(baseTableName, baseAliasName ,whereExpression,fromTableList, baseFromTable);
                                }
                            }
                        }
                        query.setWhereExpression(whereExpression);
                        fromTableList.set(tableIter, baseFromTable);
                    }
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
            if (!this.isAssetBuild && !readEnabledMDHTables.contains(tableName) && !commonMDHTables.contains(tableName)) {
                List<String> pKeyColumns = tableDefinition.getPrimaryKey().getColumnList();
                for (String columnName : pKeyColumns) {
                    boolean containsMDHTable = mdhtables.contains(tableDefinition.getTableName());
                    if (tableDefinition.getColumnDefinitionByName(columnName).getUniqueValueGeneration() == null && !isReferringMDHTable(tableDefinition, columnName) && (containsMDHTable == false)) {
                        continue;
                    }
                    if (containsMDHTable) {
                        if (MDHThreadLocal.isOnlyCommonDataToBeFetched() || MDHThreadLocal.isOrgAdminOperationEnabled()) {
                            mdhWhereItem = constructWhereItem(aliasName, "HELPDESKID", "NULL", "IS");
                        } else {
                            Long helpdeskId = MDHThreadLocal.getHelpdesk();
                            mdhWhereItem = constructWhereItem(aliasName, "HELPDESKID", String.valueOf(helpdeskId), "=");
                            nullWhereItem = constructWhereItem(aliasName, "HELPDESKID", "NULL", "IS");
                        }
                    } else {
                        if(MDHThreadLocal.isOrgAdminOperationEnabled()) {
                            throw new Exception("You cannot do CRUD operations on helpdesk specific table under ESM Directory page: "+tableName);
                        }
                        rangeWhereItem = getRangeWhereItem(aliasName, columnName);

                        //Null if column value is null
                        nullWhereItem = constructWhereItem(aliasName, columnName, "NULL", "IS");
                    }
                    if (whereExpression.getWhereItems().size() != 0) {
                        whereExpression.addOperator("AND");
                    }
                    WhereExpression newWhereExpression = new WhereExpression();
                    if (rangeWhereItem != null) {
                        newWhereExpression.addWhereItem(rangeWhereItem);
                    } else {
                        newWhereExpression.addWhereItem(mdhWhereItem);
                    }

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
        if (isAaaAccountTable || isAaaContactInfoTable) {
            tableListVector.add(getJoinTableForReportCriteria(tableName));
        }
        FromClause fromClause = new FromClause();
        fromClause.setFromClause("FROM");
        fromClause.setFromItemList(tableListVector);
        portalStatement.setFromClause(fromClause);

        //Where clause for subquery
        WhereExpression portalWhereExpression = new WhereExpression();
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
	return this.constructInnerJoinFromTable(joinTableName, joinWhereItems);
    }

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

    public Vector<FromTable> removeQuotes(Vector<FromTable> vector){	
		try{
			for(int i =0 ;i< vector.size(); i++){
			FromTable fromTable = vector.get(i);
			Object table = fromTable.getTableName();
			if(!(table instanceof SelectQueryStatement)){
				String tableName = table.toString();
				String upperCase = tableName.toUpperCase();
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
												String columnName = tableColumn.getColumnName();
												if(columnTable != null){
													tableColumn.setTableName(columnTable.replace("\"", ""));
												}
												if(columnName != null){
													tableColumn.setColumnName(columnName.replace("\"", ""));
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
						if(aliasName == null){
                                                    throw new Exception("Please use alias for "+udfTableName+" table");
						}
					}
					if(aliasName != null){
						aliasMap.put(aliasName.trim(), tableName);
					}
					else{
						aliasMap.put(tableName.trim(), tableName);
					}
				}
			}
			if(!containsUserAdditionalFields){
				return;
			}
			// The field names of the UDF table are cached per helpdesk
			CacheRepository cacheRepository = CacheManager.getCacheRepository();
			ArrayList<String> fields = cacheRepository != null ? (ArrayList<String>)cacheRepository.getFromCache("CurrentPortalUDF_"+udfTableName+MDHThreadLocal.getHelpdesk()) : null;
			if(fields == null){	
				SelectQueryImpl fieldQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
				fieldQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
				fieldQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
				fieldQuery.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfTableName, QueryConstants.LIKE));
				DataObject fieldDO = PersistenceUtil.getPurePersistenceLite().get(fieldQuery);
				fields = new ArrayList<String>();
				Iterator<Row> rowIter = fieldDO.getRows("ColumnAliases");
				while(rowIter.hasNext()){
					Row row = rowIter.next();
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
			if(tableName == null && tempAliasName != null){
				tableName = aliasMap.get(removeSquareBrackets(removeColumnQuotes(tempAliasName))); 
			}						
			String columnName = tableColumn.getColumnName();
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
			this.columnCheck(whereItem.getRightWhereSubQuery(), aliasMap, fields, udfTableName);
		}
		else if(column instanceof Vector){
			Vector items = (Vector)column; 
			for(Object object : items){
				this.columnCheck(object, aliasMap, fields, udfTableName);
			}
		} 

	}
	
	private void isThisPortalField(String field,List fields,String udfTableName) throws Exception{
		if(!("*".equals(field) || ".*".equals(field))){
			String tempField = field.trim().toLowerCase();
			boolean isFieldPresent = false;
			for(Object temp : fields){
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
	private static String removeSquareBrackets(String str){
		if( str.contains("[") && str.contains("]") ){
			str = str.substring( str.indexOf("[") + 1, str.lastIndexOf("]"));
		}
		return str;
	}	
        
	private static String removeColumnQuotes(String str){
		if( str.contains("\"") ){
                    if( str.indexOf("\"") != str.lastIndexOf("\"")){
			str = str.substring( str.indexOf("\"") + 1, str.lastIndexOf("\""));
                    }
		}
		return str;
	}
    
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
							
							if( aliasName == null )
							{
								out.log(Level.FINE, "No alias name in the condition, so returning");
								
								return;
							}
							
							aliasName = aliasName.replace("\"", "");
							
							Object name = aliasMap.get(aliasName);
							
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
						
						joinRelationshipObj.put(baseTableName, parentTableName);
						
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
			
			if(fromTable.getTableName() instanceof String && fromTable.getTableName().equals(tableName))
			{
				return true;
			}
		}
		
		return false;
	}
	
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

	
	
	
	private void loadReferredTables(String tableName, Map referredTableObj) throws Exception {
        List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
        if (referringTables != null && referringTables.size() > 0) {
            for (ForeignKeyDefinition fkd : referringTables) {
            	TableDefinition tableObj = MetaDataUtil.getTableDefinitionByName(tableName);
            	List<String> pkColumns = tableObj.getPrimaryKey().getColumnList();
            	if(pkColumns.contains(fkd.parentColumnNames().get(0)) && !"PortalUsers".equals(fkd.getSlaveTableName()) && !"PortalTechnicians".equals(fkd.getSlaveTableName())){
            		if (!referredTableObj.containsKey(fkd.getSlaveTableName())) {
            			Map relationshipColumns = getRelationshipColumns(tableName, fkd.getSlaveTableName(),false);
            			referredTableObj.put(fkd.getSlaveTableName(),relationshipColumns.get(fkd.getSlaveTableName()));
            			List<ForeignKeyDefinition> fkdReferringTables = MetaDataUtil.getReferringForeignKeyDefinitions(fkd.getSlaveTableName());
            			if(fkdReferringTables != null && fkdReferringTables.size() > 0){
            				for(ForeignKeyDefinition fkdReferringTable : fkdReferringTables){
            					Map<String, String> fkdRelationshipColumns = getRelationshipColumns(fkd.getSlaveTableName(), fkdReferringTable.getSlaveTableName(),false);
            					if(relationshipColumns.get(fkd.getSlaveTableName()).equals(fkdRelationshipColumns.get(fkd.getSlaveTableName()))){
            						loadReferredTables(fkd.getSlaveTableName(), referredTableObj);
            						break;
            					}
            				}
            		    }
            			
            		} else {
            			ArrayList columnNames = new ArrayList();
            			if(referredTableObj.get(fkd.getSlaveTableName()) instanceof String){
            				columnNames.add(referredTableObj.get(fkd.getSlaveTableName()));
            			}else{
            				columnNames =  (ArrayList) referredTableObj.get(fkd.getSlaveTableName());
            			}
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
	
	
	public String getPortalViewName(String viewName){
        try {
            Long helpdeskId = MDHThreadLocal.isOrgAdminOperationEnabled() ? getDefaultHelpdeskId(): MDHThreadLocal.getHelpdesk();
            Long origViewHelpdeskId = null;
            
            if (viewName != null && helpdeskId != null) {
            	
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
                    throw new Exception("Servicedesk instance ID cannot be NULL.");
                }
            }
            
        } catch (Exception e) {
        e.printStackTrace(); 
        }
        return viewName;
  
    }
	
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
	
	private void loadDynamicTables() {
        out.log(Level.FINE, "Loading dynamic table");
        try {
            List<String> tableList = new ArrayList<>();
            List<String> existingTableList = dynamicTablesList;
            if(existingTableList == null){
                existingTableList = new ArrayList<>();
            }
            Row rowObj = null;
            DataObject dObject = getAllHelpdeskData("DynamicTables", new Criteria(Column.getColumn("DynamicTables", "HELPDESKID"), null, QueryConstants.NOT_EQUAL));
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
                cacheRepository.addToCommonCache("DYNAMIC_TABLES", "true", tables);
                if(!cacheRepository.getCachingStatus()){
                    isDynamicTablesLoaded = true;
                }
            }else if (isMigrationOperationInvoked()) {
                isDynamicTablesLoaded = true;
            }
            dynamicTablesList = tableList;
        } catch (Exception e) {
        	out.log(Level.INFO, "Error while loading dynamic table details into cache.");
        }
    }
	
	private void addToMDHTableLocalCache(String tableName) throws Exception{
        try{
            if(isDirectHelpdeskTable(tableName)){
                if(!mdhtables.contains(tableName)){
                    mdhtables.add(tableName);
                }
                if(!referredMDHTables.contains(tableName)){
                    referredMDHTables.add(tableName);
                }
                if(MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName("HELPDESKID").isNullable() && !referredNullableMDHTables.contains(tableName)){
                    referredNullableMDHTables.add(tableName);
                }
            }else{
                try{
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
    
    public String getPortalShortNameForHelpdesk(Long helpdeskID) throws Exception {
        if (helpdeskID == null) {
            throw new Exception("Servicedesk instance ID cannot be NULL.");
        }
        
        if (portalShortNamesForHelpdesk == null) {
            // The map is filled first and set to the field only when complete, so a failed read
            // is tried again on the next call.
            CustomMap<Long, String> shortNames = new CustomMap<>();

            DataObject dObject = getHelpDeskDetailsDOCache();
            
            if (dObject.containsTable("HelpDeskDetails")) {
                Row rowObj = null;
                Long id = null;
                for (Iterator<?> it = dObject.getRows("HelpDeskDetails"); it.hasNext(); ) {
                    rowObj = (Row) it.next();
                    id = rowObj.getLong("ID");
                    
                    rowObj = dObject.getRow("HelpDeskTypeDefinition", new Criteria(Column.getColumn("HelpDeskTypeDefinition", "ID"), rowObj.getLong("TYPEID"), QueryConstants.EQUAL));
                    
                    if (rowObj != null) {
                        shortNames.add(id, rowObj.getString("SHORT_NAME"));
                    }
                }
            }
            portalShortNamesForHelpdesk = shortNames;
        }
        
        return portalShortNamesForHelpdesk.get(helpdeskID);
    }
    
    protected void addPortalShortNameFromCache(Long helpdeskID, String shortName) {
        portalShortNamesForHelpdesk.add(helpdeskID, shortName);
    }
    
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
    
    protected Long getProjectRoleId(String roleName) throws Exception {
        Criteria cri = new Criteria(new Column("ProjectRoles", "ROLENAME"), roleName, QueryConstants.EQUAL);
        DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("ProjectRoles", cri);
        
        if (dObject.containsTable("ProjectRoles")) {
            return (Long) dObject.getFirstRow("ProjectRoles").get("ROLEID");
        }
        
        return null;
    }
    
    protected Long getPortalUserPKID(Long userID)throws Exception{
    	Long toReturn=null;
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
        sql.addSelectColumn(Column.getColumn("PortalUsers","*"));
        sql.setCriteria(new Criteria(Column.getColumn("PortalUsers","USERID"),userID,QueryConstants.EQUAL));
        DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(sql);
        if(dObj.containsTable("PortalUsers")){
        	Row row = dObj.getFirstRow("PortalUsers");
        	toReturn = (Long) row.get("ID");
        }
    	return toReturn;
    }
    
    public DataObject getPortalUserDO(Long userID) throws Exception{
    	SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
        sql.addSelectColumn(Column.getColumn("PortalUsers","*"));
        sql.setCriteria(new Criteria(Column.getColumn("PortalUsers","USERID"),userID,QueryConstants.EQUAL));
        return PersistenceUtil.getPurePersistenceLite().get(sql);
    }
    
    public boolean isPortalTechnicianAlreadyExist(Long userId) throws Exception {
        return isPortalTechnicianAlreadyExist(userId, MDHThreadLocal.getHelpdesk());
    }

    private boolean isPortalTechnicianAlreadyExist(Long userId, Long helpdeskId) throws Exception{
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
        sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
        sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
        sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        sqImpl.addJoin(new Join("PortalTechnicians","PortalUsers",new String[]{"ID"},new String[]{"ID"},QueryConstants.INNER_JOIN));
        Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
        sqImpl.setCriteria(cri);
        DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(sqImpl);
        return dObject.containsTable("PortalTechnicians");
    }

    private boolean isLoginUser(Long userId, Long helpdeskID) throws Exception {
        Criteria cri = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL);
        DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get("AaaLogin", cri);
        return dObject.containsTable("AaaLogin");
    }

    public boolean isPortalTechnicianAlreadyDeleted(Long userId) throws Exception {
        return isPortalTechnicianAlreadyDeleted(userId, MDHThreadLocal.getHelpdesk());
    }

    private boolean isPortalTechnicianAlreadyDeleted(Long userId, Long helpdeskId) throws Exception {
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
        sqImpl.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
        sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
        sqImpl.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        sqImpl.addJoin(new Join("PortalTechnicians", "PortalUsers", new String[]{"ID"}, new String[]{"ID"}, QueryConstants.INNER_JOIN));
        Criteria cri = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("PortalUsers", "STATUS"), "RESIGNED", QueryConstants.EQUAL);
        cri = cri.and(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL);
        sqImpl.setCriteria(cri);
        DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(sqImpl);
        return dObject.containsTable("PortalTechnicians");
    }

    public boolean isPortalTechnicianInAnyHelpdesk(Long userID) throws Exception {
        return isPortalTechnicianInAnyHelpdesk(userID, null);
    }
     
    
    

    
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
        Long userID = MDHThreadLocal.getUserId();
        if(userID != null)
        {
            return isPortalOwner(userID);
        }
        return false;
    }
    public boolean isPortalOwner(Long userID)
    {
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
        	ArrayList ownerIds = (ArrayList) getPortalOwnersDetails().get(helpdeskId);
        	return ownerIds == null ? false : ownerIds.contains(userId);
        }
        catch(Exception ex)
        {
            out.log(Level.INFO, ex.getMessage());
            return false;
        }
    }
    
    public boolean isPortalOwnerInAnyPortal(Long userID) throws Exception
    {
    	DataObject dObject = getHelpDeskDetailsDOCache();
    	
    	// Any owner row for this user is enough. A null user returns false.
    	if(userID != null && dObject.containsTable("HelpDeskOwners"))
    	{
    		Row rowObj = dObject.getRow("HelpDeskOwners", new Criteria(Column.getColumn("HelpDeskOwners", "OWNEDBY"), userID, QueryConstants.EQUAL));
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
                dObject = (DataObject)cacheRepository.getFromCommonCache("HELPDESKDETAILS_CACHE_DO", tableNames, true);
            }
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
                
                // Leave out the helpdesk that is being created
                query.setCriteria(new Criteria(Column.getColumn("HelpDeskDetails", "ID"), creationHelpdeskId, QueryConstants.NOT_EQUAL));
                Join joinObj = new Join("HelpDeskDetails", "HelpDeskOwners", new String[]{"ID"}, new String[]{"HELPDESKID"}, QueryConstants.LEFT_JOIN);
                query.addJoin(joinObj);
                joinObj = new Join("HelpDeskDetails", "ESMSequenceConfig", new String[]{"ID"}, new String[]{"HELPDESKID"}, QueryConstants.LEFT_JOIN);
                query.addJoin(joinObj);
                joinObj = new Join("HelpDeskDetails", "HelpDeskTypeDefinition", new String[]{"TYPEID"}, new String[]{"ID"}, QueryConstants.LEFT_JOIN);
                query.addJoin(joinObj);
                joinObj = new Join("HelpDeskDetails", "HelpDeskStatusDefinition", new String[]{"STATUSID"}, new String[]{"ID"}, QueryConstants.LEFT_JOIN);
                query.addJoin(joinObj);
                joinObj = new Join("HelpDeskDetails", "HelpDeskLogo", new String[]{"ID"}, new String[]{"HELPDESKID"}, QueryConstants.LEFT_JOIN);
                query.addJoin(joinObj);
                joinObj = new Join("HelpDeskDetails", "DynamicUserCriteria", new String[]{"ID"}, new String[]{"HELPDESKID"}, QueryConstants.LEFT_JOIN);
                query.addJoin(joinObj);
                joinObj = new Join("DynamicUserCriteria", "UserCriteriaFields", new String[]{"FIELDID"}, new String[]{"ID"}, QueryConstants.LEFT_JOIN);
                query.addJoin(joinObj);
                joinObj = new Join("DynamicUserCriteria", "UserCriteriaType", new String[]{"CRITERIAID"}, new String[]{"ID"}, QueryConstants.LEFT_JOIN);
                query.addJoin(joinObj);
                joinObj = new Join("DynamicUserCriteria", "UserCriteriaSiteValues", new String[]{"ID"}, new String[]{"CRITERIAID"}, QueryConstants.LEFT_JOIN);
                query.addJoin(joinObj);
                joinObj = new Join("DynamicUserCriteria", "UserCriteriaDepartmentValues", new String[]{"ID"}, new String[]{"CRITERIAID"}, QueryConstants.LEFT_JOIN);
                query.addJoin(joinObj);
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
        return null;
    }
    
    public DataObject getDynamicCriteriaFieldsDO()
    {
        try
        {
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
                dynamicCriteriaTypeDO = PersistenceUtil.getPurePersistenceLite().get("UserCriteriaType", (Criteria)null);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return dynamicCriteriaTypeDO;
    }
    
    protected boolean isDynamicTable(String tableName) throws Exception
    {
    	if(tableName != null)
    	{
    		if(!hasDynamicTableCache())
    		{
    			loadDynamicTables();
    		}
    		return dynamicTablesList.contains(tableName);
    	}
        return false;
    }
    
    public boolean isITHelpdesk() throws Exception
    {
        return isITHelpdesk(MDHThreadLocal.getHelpdesk());
    }
    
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

                itHelpdeskIDs = new ArrayList();
                if(dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskTypeDefinition"))
                {
                    Criteria cri;
                    Iterator it;
                    Row rowObj;

                    cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "SHORT_NAME"), "it", QueryConstants.EQUAL);
                    rowObj = dObject.getRow("HelpDeskTypeDefinition", cri);
                    if(rowObj != null)
                    {
                        Long typeId = (Long) rowObj.get("ID");
                        cri = new Criteria(Column.getColumn("HelpDeskDetails", "TYPEID"), typeId, QueryConstants.EQUAL);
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
        
        cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "SHORT_NAME"), name, QueryConstants.EQUAL);
        rowObj = dObject.getRow("HelpDeskTypeDefinition", cri);
        if(rowObj != null)
        {
            Long typeId = (Long) rowObj.get("ID");
            cri = new Criteria(Column.getColumn("HelpDeskDetails", "TYPEID"), typeId, QueryConstants.EQUAL);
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
    
    public boolean isRequestersConfigured(Long helpdeskID) throws Exception
    {
        if(helpdeskID != null)
        {
            DataObject dObject = getHelpDeskDetailsDOCache();
            if(dObject.containsTable("HelpDeskDetails"))
            {
                Row rowObj = dObject.getRow("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, QueryConstants.EQUAL));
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
    
    private void loadCUDRoles()
    {
        try
        {
            cudRoles = new ArrayList<String>();
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("CUDRoles"));
            sqImpl.addSelectColumn(Column.getColumn("CUDRoles", "*"));
            sqImpl.addJoin(new Join("CUDRoles", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, QueryConstants.LEFT_JOIN));
            sqImpl.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
            sqImpl.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
            DataObject cudRolesDO = getAllHelpdeskData(sqImpl);
            Row row, aaroleRow;
            for(Iterator it = cudRolesDO.getRows("CUDRoles");it.hasNext();)
            {
                row = (Row)it.next();
                aaroleRow = cudRolesDO.getRow("AaaRole", new Criteria(Column.getColumn("AaaRole", "ROLE_ID"), row.get("ROLE_ID"), QueryConstants.EQUAL,true));
                cudRoles.add((String)aaroleRow.get("NAME"));
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public ArrayList<String> getCUDRoles()
    {
        if(cudRoles == null || cudRoles.size() == 0)
        {
            loadCUDRoles();
        }
        return cudRoles;
    }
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
    
    public void setMDHErrorMessage(Long threadId, String message)
    {
        if(threadErrorMessages == null)
        {
            threadErrorMessages = new HashMap<Long, String>();
        }
        threadErrorMessages.put(threadId, message);
    }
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
                
            	Join sduserJoin = new Join("AaaUser", "SDUser",new String[]{"USER_ID"}, new String[]{"USERID"}, QueryConstants.INNER_JOIN);
        		sql.addJoin(sduserJoin);
        		
                Join aaaLogin = new Join("AaaUser", "AaaLogin",new String[]{"USER_ID"}, new String[]{"USER_ID"}, QueryConstants.INNER_JOIN);
        		sql.addJoin(aaaLogin);
        		
        		Join aaaAccount = new Join("AaaLogin", "AaaAccount",new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, QueryConstants.INNER_JOIN);
        		sql.addJoin(aaaAccount);
        		
        		Join aaaAuthorizedRole = new Join("AaaAccount", "AaaAuthorizedRole",new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, QueryConstants.INNER_JOIN);
        		sql.addJoin(aaaAuthorizedRole);
        		
        		Join aaaRole = new Join("AaaAuthorizedRole", "AaaRole",new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, QueryConstants.LEFT_JOIN);
        		sql.addJoin(aaaRole);
        		
        		Criteria orgAdminCriteria = new Criteria(Column.getColumn("AaaRole","NAME"), "SDOrgAdmin",QueryConstants.EQUAL,false);
        		orgAdminCriteria  = orgAdminCriteria .and( new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE",QueryConstants.EQUAL,false));
        		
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
    		
		    if(orgAdminUsers.size() > 0) {
				cacheRepository.addToCache("ORGANIZATION_ADMIN",orgAdminUsers,tableNames);
			}
		}
	  }
	  catch(Exception e)
	  {
            e.printStackTrace();
      }
      return orgAdminUsers;
 }
    
    public Map<Long,String> getProductionPortals() {
        Map<Long,String> activePortals = new HashMap<Long,String>();
        try {
                Long statusID = getPortalStatusId("Production");
                if (statusID!=null) {
                    DataObject helpdeskDO = getHelpDeskDetailsDOCache();
                    if (helpdeskDO.containsTable("HelpDeskDetails")) {
                        Row rowObj = null;
                        Long portalID = null;
                        String portalName = null;
                        Criteria cri = new Criteria(Column.getColumn("HelpDeskDetails", "STATUSID"), statusID,QueryConstants.EQUAL);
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
    
    
    protected void setMDHSetup(boolean mdhSetup){
        isMDHSetup = mdhSetup;
    }
    /**
     * Description:this flag used to differentiate if its single helpdesk ( plane SDP ) or MDH.
     */
    public boolean isMDHSetup(){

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

            if(!isMDHSetup()){
                return false;
            }
            
            SelectQuery sql = new SelectQueryImpl(new Table("Attributes"));
            sql.addSelectColumn(new Column("Attributes","*"));
            sql.setCriteria(new Criteria(Column.getColumn("Attributes","ATTRIBUTEID"), attributeId,QueryConstants.EQUAL));
            
            DataObject attributeDO = PersistenceUtil.getPurePersistenceLite().get(sql);
            Long helpdeskID = (Long)attributeDO.getFirstRow("Attributes").get("HELPDESKID");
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
            if(message!=null && message.length() > 3500){
                    message = message.substring(0, 3500);                
            }
            if(cause!=null && cause.length() > 3500){
                    cause = cause.substring(0, 3500);                
            }            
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
    
    public void setHelpdeskCreationInProcess(boolean isStarted){
        isAnyHelpdeskCreationInProcess = isStarted;
    }     
    
    public Map getAllHelpdeskNames() {
    	
        Map allHelpdeskNames = new HashMap();
        try {
            allHelpdeskNames.putAll(getHelpdeskDetails());
            allHelpdeskNames.putAll(getRestrictedHelpdeskDetails());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allHelpdeskNames;
    }
    
    protected Criteria getRangeCriteria(String tableName, String columnName) throws Exception{
        
        Criteria returnCriteria = null;
        Map<Long, Long> startSeqValues = getAllowedRange();// It has both start sequence and end sequence values.
        if(startSeqValues.size() > 0){
            Criteria cri = null;
            for(Long startRange :startSeqValues.keySet()){
                if(returnCriteria == null){
                    returnCriteria = new Criteria(Column.getColumn(tableName, columnName), startRange,QueryConstants.GREATER_EQUAL);//this for generating startseqevnce 
                    returnCriteria = returnCriteria.and(Column.getColumn(tableName, columnName), startSeqValues.get(startRange),QueryConstants.LESS_EQUAL); //this for genearting endsequence value
                }
                else{
                    cri = new Criteria(Column.getColumn(tableName, columnName), startRange,QueryConstants.GREATER_EQUAL);
                    cri = cri.and(Column.getColumn(tableName, columnName), startSeqValues.get(startRange),QueryConstants.LESS_EQUAL);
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
            
            // Candidate starts are i * block + 1 for i from 1 to one more than the number of
            // recorded starts, so one of them is always free and block 1 is never offered.
            // Continuing the example, the candidates are 1001, 2001 and 3001, and 3001 is returned
            // as the first one not yet recorded.
            for(int i=1;i<alloctedStartSequences.size() + 2;i++){
                startSeqValue = i*MDHConstants.MAX_NO_OF_ROWS_PER_HELPDESK+1L;
                if(!alloctedStartSequences.contains(startSeqValue)){
                    return startSeqValue;
                }
            }
        }
        
        // Reached when no ESMSequenceConfig rows exist; callers get an exception, never a null
        // start.
        throw new Exception("This start sequence already allocated.");
    }
    
    public  boolean isOutgoingMailConfigured(){
		try
		{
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
        return SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(sql);
    }
    public DataObject getAllHelpdeskData(String tablename,Criteria cri) throws DataAccessException{
        return SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(tablename,cri);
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
    public List<Long> getPurePortalUsersList(List<Long> userList) {
		try {
			SelectQuery query=new SelectQueryImpl(Table.getTable("PortalUsers"));
			Column columnObj = Column.getColumn("PortalUsers","USERID");
	        columnObj=columnObj.distinct();
	        columnObj.setTableAlias("PortalUsers");
	        columnObj.setColumnName("USERID");
	        columnObj.setColumnAlias("USERID");
	        query.addSelectColumn(columnObj);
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
	        query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] {"ID"}, new String[] {"ID"}, QueryConstants.INNER_JOIN));
	        Criteria cri= new Criteria(Column.getColumn("PortalUsers", "USERID"), userList.toArray(),QueryConstants.IN);
	        cri=cri.and(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
	        query.setCriteria(cri);
	        DataObject dObject = SDPersistenceBeanUtil.ALL_PORTAL_READONLY_PERSISTENCE.get(query);
			if(dObject.containsTable("PortalUsers"))
			{
				List<Object> techIds = new ArrayList<Object>();						
				Row rowObj = null;
				Iterator<Row> it = dObject.getRows("PortalUsers");
				while(it.hasNext()){
	    			rowObj = it.next();
	    			techIds.add(rowObj.get("USERID"));
	    		}
				if(techIds.size() > 0){
					for(Object techId:techIds){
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
                                    portalOwners = new CustomList<Long>();
                                    rowObj = (Row)it.next();
                                    helpdeskID = (Long)rowObj.get("ID");
                                    cri = new Criteria(Column.getColumn("HelpDeskOwners", "HELPDESKID"), helpdeskID,QueryConstants.EQUAL);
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
            	// The partly filled map is dropped, so the next call reads the metadata again.
            	portalTechRefTableDetails = null;
                throw new Exception("Error occurred while getting portal technician referring table details...");
            }
        }
        return portalTechRefTableDetails;
    }

    private void reloadAllocatedSequenceDetails() throws Exception{
        getAllocatedSequenceDetails(true);
    }
    

                                                            // and whose reference column value is nullable
    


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
            if ((isMigrationOperationInvoked() || Boolean.TRUE.equals((Boolean)MDHThreadLocal.getAdditionalInfo("isSeqValuesCorrectionInProgress")))) {
                if (isESMSequencesLoadedForMigration) {
                    return defaultSequenceDetails;
                } else {
                    allocatedSequenceDetails = getAllocatedSequenceDetails();
                    isESMSequencesLoadedForMigration = true;
                    if (allocatedSequenceDetails.size() > 0) {
                        defaultSequenceDetails = allocatedSequenceDetails;
                    }        
                }
            }
            return defaultSequenceDetails;

        }
       
    }

    private CustomMap<Long, CustomMap<Long, Long>> getAllocatedSequenceDetails() throws Exception{
        CustomMap<Long, CustomMap<Long, Long>> allocatedSequenceDetails = new CustomMap<>();
        CustomMap<Long,  Long> sequenceDetails = new CustomMap<>();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
        sql.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
        sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "START_SEQUENCE"));
        sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "END_SEQUENCE"));
        sql.addSelectColumn(Column.getColumn("ESMSequenceConfig", "HELPDESKID"));
        sql.addJoin(new Join("HelpDeskDetails", "ESMSequenceConfig", new String[]{"ID"}, new String[]{"HELPDESKID"}, QueryConstants.LEFT_JOIN));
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
                cri = new Criteria(Column.getColumn("ESMSequenceConfig", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL);
                sequenceDetails = new CustomMap<>();
                for (Iterator it1 = dObject.getRows("ESMSequenceConfig", cri); it1.hasNext();) {
                    rowObj = (Row) it1.next();
                    startSequence = (Long) rowObj.get("START_SEQUENCE");
                    endSequence = (Long) rowObj.get("END_SEQUENCE");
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
    
    private String getCITypeOtherMapTo(String tableName) {
        try {
            if (tableName == null) {
                return null;
            }
            DataObject ciTypeDO = PersistenceUtil.getPurePersistenceLite().get("CIType", new Criteria(Column.getColumn("CIType", "TABLENAME"), tableName, QueryConstants.EQUAL));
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
    
    private List<String> getCITypeChildTables(final List<String> tableList, final String tableName) {
        try {
            final List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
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
        MDHSettings.getInstance().deleteAllHelpdeskData(new Criteria(Column.getColumn("HelpdeskAllowedRoles", "HELPDESKID"), helpdeskID, QueryConstants.EQUAL));
    }

    public Long getNewlyCreatedHelpdeskId()
    {
        return creationHelpdeskId;
    }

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
        sql.setCriteria(new Criteria(Column.getColumn("ESMSequenceConfig", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
        DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(sql);
        if(dObj.containsTable("ESMSequenceConfig"))
        {
            return dObj.getFirstRow("ESMSequenceConfig");
        }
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

    public Boolean isPureRestAPICall(HttpServletRequest httprequest)
    {
        if(MDHThreadLocal.getUserId() != null && httprequest.getContextPath().equals("") && httprequest.getSession().getAttribute("LoggedUserId") == null)
        {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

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
       
    private void loadReferredNullableMDHTables(String tableName) throws Exception {
        if (!getReferredNullableMDHTables().contains(tableName)) {
            getReferredNullableMDHTables().add(tableName);
        }
        List<ForeignKeyDefinition> referringTables = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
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

    private List<String> getReferredNullableMDHTables() throws Exception
    {
        if (!hasDynamicTableCache())
        {
            loadDynamicTables();
        }
        return referredNullableMDHTables;
    }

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
        List<Long> commonFlexiViewIDs = cacheRepository != null ? (List<Long>)cacheRepository.getFromCommonCache("COMMON_FLEXI_LISTVIEW", tables, false) : null;
        if(commonFlexiViewIDs == null)
        {
            commonFlexiViewIDs = new ArrayList<>();
            try{
                DataObject dObject = PersistenceUtil.getPurePersistenceLite().get("FlexiViews", new Criteria(Column.getColumn("FlexiViews", "HELPDESKID"), null, QueryConstants.EQUAL));
                if(dObject.containsTable("FlexiViews")){
                    Row rowObj = null;
                    for(Iterator it = dObject.getRows("FlexiViews"); it.hasNext();)
                    {
                        rowObj = (Row)it.next();
                        commonFlexiViewIDs.add((Long)rowObj.get("VIEWID"));
                    }
                    if(cacheRepository != null)
                    {
                        cacheRepository.addToCommonCache("COMMON_FLEXI_LISTVIEW", commonFlexiViewIDs, tables);
                    }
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

    private String getCookieValue(HttpServletRequest request, String cookieName) {
        if (request != null && cookieName != null) {
            Cookie[] cookies = request.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    if (cookieName.equals(cookie.getName())) {
                        return cookie.getValue();
                    }
                }
            }
        }
        return null;
    }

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

    public Long getUserDefaultHelpdesk() throws Exception
    {
        Long userId = MDHUsers.getInstance().getUserId();
        if(userId != null )
        {
            return getAllUsersDefaultPortal().get(userId);
        }
        return null;
    }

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


	/**
	 * Reads whether users may pick a preferred portal, using the common cache
	 * before falling back to GlobalConfig.
	 */
	public boolean isAllowedPreferredPortalForUsers() throws Exception {
		boolean is_allowed = false;
		try {
			if (getOrganizationDefaultPortalID() == null) {
				Object cacheRepositoryObj = CacheManager.getCacheRepository();
				SDPCacheRepositoryImpl cacheRepository = (cacheRepositoryObj instanceof SDPCacheRepositoryImpl)
						? (SDPCacheRepositoryImpl) cacheRepositoryObj
						: null;
				List<String> tables = new ArrayList<String>();
				tables.add("GlobalConfig");
				Boolean isAllowedObj = (Boolean) cacheRepository.getFromCommonCache("IS_ALLOWED_PREFERRED_PORTAL_FOR_USERS", tables,
						false);
				if (isAllowedObj == null) {
					Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "ESMPortalLanding",
							QueryConstants.EQUAL);
					cri = cri.and(Column.getColumn("GlobalConfig", "PARAMETER"),
							"Is_Allowed_Preferred_Portal_For_Users", QueryConstants.EQUAL);
					DataObject dObject = getAllHelpdeskData("GlobalConfig", cri);
					if (dObject.containsTable("GlobalConfig")) {
						is_allowed = Boolean.valueOf(dObject.getFirstRow("GlobalConfig").getString("PARAMVALUE"));
						cacheRepository.addToCommonCache("IS_ALLOWED_PREFERRED_PORTAL_FOR_USERS", is_allowed, tables);
					}
				} else {
					is_allowed = isAllowedObj;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return is_allowed;
	}

	/**
	 * Decides whether the request has to be sent to the ESM portal landing page
	 * because no portal can be chosen for the user.
	 */
	public boolean isRedirectToESMPortalPageForSDP(HttpServletRequest request) throws Exception {
		if (!isAssetBuild()) {
			Map<Long, String> accessiblePortals = getAccessiblePortals();
			if (accessiblePortals.size() > 1) {
				String uri = request.getRequestURI();
				boolean externalFrame = false;
				externalFrame = "true".equals(request.getParameter("externalframe")) ? true : false;
				if ("/ExternalIntegration.do".equals(uri) || "/externalCommFrame.do".equals(uri)
						|| "/servlet/ApprovalAuthServlet".equals(uri) || request.getParameter("PORTALID") != null
						|| externalFrame) {
				} else {
					Long orgDefaultPortalID = getOrganizationDefaultPortalID();
					if (orgDefaultPortalID == null) {
						if (!isAllowedPreferredPortalForUsers()) {
							return true;
						}

						if (getUserDefaultHelpdesk() == null) {
							return true;
						}
					} else if (!hasUserAccessToThisPortal(orgDefaultPortalID)) {
						if (getUserDefaultHelpdesk() == null) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public String getPortalLogoPath(String imageResolution, Long helpdeskId) throws Exception {
		String logo_path = "";
		DataObject dObj = getHelpDeskDetailsDOCache();
		Row row = dObj.getRow("HelpDeskLogo",
				new Criteria(Column.getColumn("HelpDeskLogo", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL));
		if (row != null) {
			Long userID = MDHUsers.getInstance().getUserId();
			if (userID != null) {
				logo_path = "/api/v3/portals/" + helpdeskId + "/images/" + row.get("MEDIAID");
			} else {
				logo_path = "/api/v3/portals/" + helpdeskId + "/images/" + row.get("MEDIAID") + "?key="
						+ InlineImageUtil.getInstance().getImageToken("portal", helpdeskId, userID);
			}
			if (imageResolution != null) {
				if ("thumb".equals(imageResolution)) {
					imageResolution = "50x50";
				} else if (!"original".equals(imageResolution)) {
					imageResolution = "120x120";
				}
				if (userID != null) {
					logo_path = logo_path + "?res=" + imageResolution;
				} else {
					logo_path = logo_path + "&res=" + imageResolution;
				}
			}
		}
		return logo_path;
	}

	public void validateInstanceAliasURL(String aliasURL) throws Exception {
		String filePath = System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "ROOT"
				+ File.separator + "WEB-INF" + File.separator + "web.xml";
		File fileObj = new File(filePath);
		if (fileObj.exists()) {
			List<String> urls = new ArrayList<String>();
			DocumentBuilder db = SecurityUtil.createDocumentBuilder(false, false, null);
			Document doc = db.parse(fileObj);
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName("servlet-mapping");
			for (int itr = 0; itr < nodeList.getLength(); itr++) {
				Node node = nodeList.item(itr);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) node;
					if (eElement != null) {
						urls.add(eElement.getElementsByTagName("url-pattern").item(0).getTextContent());
					}
				}
			}
			if (aliasURL != null && urls.contains("/" + aliasURL)) {
				throw new SDPAPIException("mdh.instance.aliasurl.duplicate.key", aliasURL, 4004, "alias_url");
			}
		}
		else {
			throw new Exception("File not exists");
		}
	}

	public void saveInstanceAliasURL(EntityOperation operation, JSONObject inputJSON) throws Exception {
		try {
			if (operation == EntityOperation.ADD || operation == EntityOperation.UPDATE) {
				validateInstanceAliasURL(inputJSON.get("alias_url") != JSONObject.NULL ? inputJSON.get("alias_url").toString() : null);
			}		
			
			Set<Element> nodesToBeDeleted = new HashSet<Element>();
			String filePath = System.getProperty("server.dir") + File.separator + "webapps" + File.separator + "ROOT"
					+ File.separator + "WEB-INF" + File.separator + "urlrewrite.xml";
			File fileObj = new File(filePath);
			if (fileObj.exists()) {
				DocumentBuilder db = SecurityUtil.createDocumentBuilder(false, false, null);
				Document doc = db.parse(fileObj);
				doc.getDocumentElement().normalize();
				NodeList nodeList = doc.getElementsByTagName("rule");
				boolean flag = false;
				for (int itr = 0; itr < nodeList.getLength(); itr++) {
					Node node = nodeList.item(itr);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element eElement = (Element) node;
						String instanceAliasUrl = eElement.getElementsByTagName("to").item(0).getTextContent();
						String[] instanceAliasUrlParamters = instanceAliasUrl.split("&");
						for (String parameter : instanceAliasUrlParamters) {
							if (parameter.contains("PORTALID")) {
								String[] paramterNameValue = parameter.split("=");
								if (paramterNameValue.length == 2
										&& paramterNameValue[1].equals(inputJSON.get("id").toString())) {
									flag = true;
									if(inputJSON.get("alias_url") != JSONObject.NULL && !inputJSON.get("alias_url").toString().trim().isEmpty()) {
										eElement.getElementsByTagName("from").item(0)
													.setTextContent("^/portal/" + inputJSON.get("alias_url").toString() + "$");
										break;
									}
									else {
										nodesToBeDeleted.add(eElement);
										break;
									}
								}
							}
						}
					}
				}
				if(!flag && inputJSON.get("alias_url") != JSONObject.NULL && !inputJSON.get("alias_url").toString().trim().isEmpty()) {
					Element newElement = doc.createElement("rule");
					Element fromElement = doc.createElement("from");
					fromElement.setTextContent("^/portal/" + inputJSON.get("alias_url").toString() + "$");
					Element toElement = doc.createElement("to");
					toElement.setAttribute("type", "redirect");
					toElement.setTextContent(
							"/HomePage.do?isFirstLogin=true&PORTALID=" + inputJSON.get("id").toString());
					newElement.appendChild(fromElement);
					newElement.appendChild(toElement);
					NodeList nlist = doc.getElementsByTagName("urlrewrite");
					nlist.item(0).appendChild(newElement);
				}				
				for(Element element : nodesToBeDeleted) {
					doc.getElementsByTagName("urlrewrite").item(0).removeChild(element);
				}
				writeToFile(doc, fileObj);
			}
			else {
				throw new Exception("File not exists");
			}
		} catch (Exception e) {
			throw e;
		}
	}

	private void writeToFile(Document document, File writeFile) throws Exception {
		FileWriter writer = new FileWriter(writeFile);
		try {
			TransformerFactory fac = TransformerFactory.newInstance();
			fac.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			fac.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			Transformer trans = fac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");
			DOMSource domSource = new DOMSource(document.getDocumentElement());
			StreamResult streamResult = new StreamResult(writer);
			trans.transform(domSource, streamResult);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public String getAliasURLUpdatedHelpdeskName(String[] instances) {
		String helpdeskNames = "";
		for (int instanceIndex = 0; instanceIndex < instances.length; instanceIndex++) {
			if (instanceIndex == instances.length - 1 && instances.length != 1) {
				helpdeskNames = helpdeskNames + " and " + instances[instanceIndex];
			} else if (instanceIndex == 0) {
				helpdeskNames = instances[instanceIndex];
			} else {
				helpdeskNames = helpdeskNames + ", " + instances[instanceIndex];
			}
		}
		if (helpdeskNames.length() > 50) {
			helpdeskNames = helpdeskNames.substring(0, 50) + "...";
		}
		return helpdeskNames;
	}

	public void addInstanceLogoConfigEntry(String portalInstanceShortName) throws Exception {
		DataObject FileInfoDobj = SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.get("FileInfo",
				new Criteria(Column.getColumn("FileInfo", "NAME"), "esm-" + portalInstanceShortName + ".png",
						QueryConstants.EQUAL));
		DataObject dObject = PersistenceUtil.getPersistence().constructDataObject();
		Long helpdeskId, addedby = null;
		Long currentTime;
		if (isHelpDeskCreationInProcess()) {
			helpdeskId = MDHThreadLocal.getHelpdesk();
			currentTime = System.currentTimeMillis();
			addedby = MDHUsers.getInstance().getUserId();
		} else {
			helpdeskId = getDefaultHelpdeskId();
			currentTime = 1L;
			addedby = MDHUsers.getInstance().getSystemUser();
		}
		Row rowObj = new Row("MediaDetails");
		rowObj.set("ADDEDBY", addedby);
		rowObj.set("ADDEDON", currentTime);
		rowObj.set("FILEID", (Long) FileInfoDobj.getFirstRow("FileInfo").get("FILEID"));
		rowObj.set("MODULE", "portal");
		rowObj.set("IS_ENTITY_ASSOCIATED", true);
		rowObj.set("HELPDESKID", null);
		dObject.addRow(rowObj);
		Object mediaId = rowObj.get("MEDIAID");
		rowObj = new Row("HelpDeskLogo");
		rowObj.set("HELPDESKID", helpdeskId);
		rowObj.set("MEDIAID", mediaId);
		dObject.addRow(rowObj);
		SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.add(dObject);
	}

	protected void updateHelpdeskCriteriaForReportForMSP(String baseTableName, String baseAliasName,
			WhereExpression whereExpression, Vector tableList, FromTable baseFromTable) throws Exception {
	}

	public Long getPartiallyCreatedHelpDeskID() throws Exception {
		String helpdeskID = GlobalConfigUtil.getInstance().getGlobalConfigValue("CREATION_HELPDESKID", "ESM");
		if (helpdeskID != null) {
			return Long.valueOf(helpdeskID);
		}
		return null;
	}

	private void authorizePortalAccess() throws Exception {
		if (getInstance().isMDHSetup() && !MDHThreadLocal.isEsmAccessAuthorizedByFilter() && !getInstance().isHelpdeskOperationInProcess()) {
			Long defaultHelpDeskId = MDHThreadLocal.getHelpdesk();
			Long userId = MDHThreadLocal.getUserId();
			boolean userAuthorized = isUserAuthorizedForPortal();
			if (!userAuthorized) {
				throw new DataAccessException("User (" + userId
						+ ") doesn't have a permission to access the helpdesk instance (" + defaultHelpDeskId + ").");
			}
		}
	}

	protected boolean isUserAuthorizedForPortal() {
		Long defaultHelpDeskId = MDHThreadLocal.getHelpdesk();
		Long userId = MDHThreadLocal.getUserId();
		if (userId != null) {

			if (defaultHelpDeskId == null || ((!MDHThreadLocal.isOrgAdminOperationEnabled()
					&& !MDHUsers.getInstance().isPortalUser(userId) && !MDHThreadLocal.skipUserValidation())
					|| !getInstance().isValidHelpdeskId(defaultHelpDeskId))) {
				return false;
			}
		}

		if (defaultHelpDeskId != null && MDHThreadLocal.isRequestFromWeb()) {
			if (getInstance().isRestrictedAccessHelpdesk(defaultHelpDeskId, userId)) {
				return false;
			}
		}
		return true;
	}

	public Long getMaxHelpDeskCount() throws Exception {
		return Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_HELPDESK_COUNT", "ESM"));
	}
}
