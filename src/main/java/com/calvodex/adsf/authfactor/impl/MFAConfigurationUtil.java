/*
 * Works out which secured URLs need a second factor for admin configuration, and keeps the
 * per-portal endpoint access rules behind that check. getAllTFAEnabledResources builds its result
 * in three steps: it reads resource ids and names from tfaConfiguration.xml, matches them against
 * the url entries of the security XML files into a path-to-rules map, then prunes the resources
 * that the endpoint settings mark as unprotected. That result, the access flag and the rule-id map
 * are each held in the common cache, registered against IDSFwEndpointAccessRule tables. In an MDH
 * setup the rule name carries the current helpdesk id. The remaining methods read or delete access
 * rule rows, and add factor-config links for rules that have none.
 */
package com.calvodex.adsf.authfactor.impl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.RuleSetParser;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.wsmfw.ids.authn.base.common.handlers.SettingsHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Only static methods. No instance state is kept; everything shared between calls lives in the
 * common cache under the key constants below.
 */
public class MFAConfigurationUtil {
	
	/**
	 * Cache key prefix for the resource map. The portal access rule name is appended, so each
	 * helpdesk gets its own entry.
	 */
	private static final String TFA_ENABLED_RESOURCES = "TFA_ENABLED_RESOURCES";
	/**
	 * Cache key prefix for the cached ACCESS_TYPE_FLAG. Because of the trailing underscore, the
	 * non-MDH key is TFA_FOR_ADMIN_CONFIGURATIONS_OPERATION_TFA.
	 */
	private static final String TFA_FOR_ADMIN_CONFIGURATIONS = "TFA_FOR_ADMIN_CONFIGURATIONS_" ;
	/**
	 * Base DISPLAY_NAME of the access rule. Portal-specific rules append UNDERSCORE and the
	 * helpdesk id.
	 */
	public static final String OPERATION_TFA = "OPERATION_TFA";
	public static final String UNDERSCORE = "_";
	/**
	 * A single cache key for the whole display-name-to-rule-id map, shared by all portals, unlike
	 * the per-portal keys above.
	 */
	private static final String TFA_ADMIN_ACCESS_RULE_ID = "TFA_ADMIN_ACCESS_RULE_ID";
	public static final String TFA_FACTOR_NAME_VS_ID="TFA_FACTOR_NAME_VS_ID";
	
	
	/**
	 * Returns a JSON object keyed by URL path, where each value is an array of rule objects. It
	 * returns null for a user with neither admin role, when admin-configuration TFA is off for
	 * this user, or when any exception occurs; the exception is printed.
	 */
	public static JSONObject getAllTFAEnabledResources() throws Exception{
		try{
			if((!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && (!ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin"))){
				return null;
			}
			if(!isTFAForAdminConfigurationEnabled(ServiceDeskUtil.getInstance().getUserId())){
				return null;
			}
			
			// The cache calls below need the repository to be an SDPCacheRepositoryImpl.
			Object cacheRepositoryObj = CacheManager.getCacheRepository();
			SDPCacheRepositoryImpl cacheRepository = null;
			if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
				cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
			}
			// The cache entry is registered against IDSFwEndpointAccessRuleVsResources when it is
			// stored.
			List<String> tableNames = new ArrayList<String>();
			tableNames.add("IDSFwEndpointAccessRuleVsResources");
			String portalAccessRuleName = getPortalAccessRuleName();
			JSONObject tfaEnabledResources = (JSONObject)cacheRepository.getFromCommonCache(TFA_ENABLED_RESOURCES+portalAccessRuleName, tableNames,false);
			if (tfaEnabledResources == null) {
				Map<String, String> resourceIDVsName = new HashMap<String, String>();
				Map<String, Boolean> resourceIDVSReAuthByPass = new HashMap<String, Boolean>();
				File[] secrityXMLS = null;
				// Fills both maps from tfaConfiguration.xml first, because URL matching below
				// looks up names and bypass flags by id.
				getResourceDetailsFromResouceXML(resourceIDVsName,resourceIDVSReAuthByPass);
				// Asset builds use four files, so the fifth security file is left out. The fifth
				// slot is filled only for service desk builds.
				if (ServiceDeskUtil.getInstance().isAssetBuild()) {
					secrityXMLS = new File[4];
				} else {
					secrityXMLS = new File[5];
				}
				// Every security file is read from server.dir/webapps/ROOT/WEB-INF/security.
				secrityXMLS[0] = new File(System.getProperty("server.dir") + File.separator + "webapps" + File.separator
						+ "ROOT" + File.separator + "WEB-INF" + File.separator + "security" + File.separator
						+ "security-securitysettings.xml");
				secrityXMLS[1] = new File(System.getProperty("server.dir") + File.separator + "webapps" + File.separator
						+ "ROOT" + File.separator + "WEB-INF" + File.separator + "security" + File.separator
						+ "security-cart-generalaccess.xml");
				secrityXMLS[2] = new File(System.getProperty("server.dir") + File.separator + "webapps" + File.separator
						+ "ROOT" + File.separator + "WEB-INF" + File.separator + "security" + File.separator
						+ "security-authentication.xml");
				secrityXMLS[3] = new File(System.getProperty("server.dir") + File.separator + "webapps" + File.separator
						+ "ROOT" + File.separator + "WEB-INF" + File.separator + "security" + File.separator
						+ "security-ids-authn.xml");
				if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
					secrityXMLS[4] = new File(System.getProperty("server.dir") + File.separator + "webapps"
							+ File.separator + "ROOT" + File.separator + "WEB-INF" + File.separator + "security"
							+ File.separator + "security-g5-module.xml");
				}
				// Each path's list of string maps becomes a JSONArray of JSON objects inside the
				// result.
				tfaEnabledResources = new JSONObject(getAllURLRulesByMappingResourceXML(secrityXMLS, resourceIDVsName,resourceIDVSReAuthByPass));
				// Pruning happens before caching, so the cached copy already excludes disabled
				// resources and later hits skip the work.
				removeDisabledResources(tfaEnabledResources);
				cacheRepository.addToCommonCache(TFA_ENABLED_RESOURCES+portalAccessRuleName, tfaEnabledResources, tableNames);
			}
			return tfaEnabledResources;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Three passes over the data. First, collect the names of unprotected actions from the
	 * endpoint settings. Next, record for each path which of its entries must go. Last, drop or
	 * rebuild those paths in place.
	 */
	private static void removeDisabledResources(JSONObject tfaEnabledResources) throws Exception {
		List<String> disabledResources = new ArrayList<String>(); 
		JSONArray authnSettingsData = SettingsHandler.getProductEndpointSensitiveResourcesSettings();
		// The action list sits at attributes.authnsettings.resources.actions of the first settings
		// element.
		JSONObject resourceData = (JSONObject)((JSONObject)((JSONObject)((JSONObject)authnSettingsData.get(0)).get("attributes")).get("authnsettings")).get("resources");
		JSONArray criticActionData = (JSONArray)resourceData.get("actions");
		for (Object jObj : criticActionData) {
			JSONObject obj = (JSONObject)jObj;
			// An action counts as disabled when is_protected is missing or its string form is
			// "false". Any other value keeps it protected. The continue stops the missing-key
			// check from running again.
			if (obj.has("is_protected") && (obj.get("is_protected").toString()).equals("false")) {
				disabledResources.add(getResourceName(obj));
				continue;
			}
			if(!obj.has("is_protected")) {
				disabledResources.add(getResourceName(obj));
			}
		}
		Map<String, List<String>> urlVsRemovedResources = new HashMap<String, List<String>>();
		// An entry without resourceName adds the path key itself to the list. This marks the path
		// as having something to remove, even though no name can match it later.
		for (String key : tfaEnabledResources.keySet()) {
			List<String> resources = new ArrayList<String>();
			JSONArray resourceArray = (JSONArray)tfaEnabledResources.get(key);
			for (int i=0 ;i<resourceArray.length();i++) {
				if (((JSONObject)resourceArray.get(i)).has("resourceName")) {
					String resourceName = ((JSONObject)resourceArray.get(i)).get("resourceName").toString();
					if (disabledResources.indexOf(resourceName) != -1) {
						resources.add(resourceName);
					}
				}
				else {
					resources.add(key);
				}
			}
			// Only paths with at least one entry to remove are recorded, so untouched paths keep
			// their arrays as they are.
			if (!resources.isEmpty()) {
				urlVsRemovedResources.put(key, resources);
			}
		}
		for (String url : urlVsRemovedResources.keySet()) {
			JSONArray resourceDetails = new JSONArray();
			resourceDetails = (JSONArray)tfaEnabledResources.get(url);
			// With one entry, that entry is the one flagged, so the whole path is removed rather
			// than left with an empty array.
			if (resourceDetails.length() == 1) {
				tfaEnabledResources.remove(url);
				continue;
			}
			// Keeps only entries that have a resourceName not in the removed list, so unnamed
			// entries are dropped too. For example, path /a with entries named X and Y, where Y is
			// disabled, becomes [X].
			JSONArray newResourceDetails = new JSONArray();
			for (int resrc=0 ;resrc<resourceDetails.length();resrc++) {
				JSONObject resrcObject = (JSONObject)resourceDetails.get(resrc);
				List<String> removedResourcesInURL = urlVsRemovedResources.get(url);
				if (resrcObject.has("resourceName") && (!removedResourcesInURL.contains(resrcObject.get("resourceName")))) {
					newResourceDetails.put(resrcObject);
				}
			}
			tfaEnabledResources.put(url, newResourceDetails);
		}
		
	}

	/**
	 * Builds the same name form as getResourceDetailsFromResouceXML, so the two compare equal.
	 * Action a with first permission p gives "a.p"; an action without permissions gives "a".
	 */
	private static String getResourceName(JSONObject resource) {
		if (resource.has("permissions")) {
			return resource.get("action_name").toString() + "." +((JSONObject)((JSONArray)resource.get("permissions")).get(0)).get("permission_name").toString();
		}
		return resource.get("action_name").toString();
	}

	/**
	 * Under an MSP license, an enabled flag is further narrowed per user by MSPDeskUtil. Otherwise
	 * the portal-wide flag is returned unchanged.
	 */
	public static boolean isTFAForAdminConfigurationEnabled(Long userId) {
		boolean isTFAForAdminConfigurationEnabled = isTFAForAdminConfigurationEnabled();
		if(ServiceDeskUtil.isMSPLicense() && isTFAForAdminConfigurationEnabled){   
			return MSPFactory.getMSPDeskUtil().isTFA_ApplicableforUser(userId);
		}
		return isTFAForAdminConfigurationEnabled;
	}
	/**
	 * True only when the current portal's rule has ACCESS_TYPE_FLAG 3. The flag is cached per
	 * portal rule name, and any exception yields false.
	 */
	public static boolean isTFAForAdminConfigurationEnabled() {
		try {
			Long accessFlag = null;
			Object cacheRepositoryObj = CacheManager.getCacheRepository();
			SDPCacheRepositoryImpl cacheRepository = null;
			if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
				cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
			}
			List<String> tableNames = new ArrayList<String>();
			tableNames.add("IDSFwEndpointAccessRule");
			String portalAccessRuleName = getPortalAccessRuleName();
			// A cache hit skips the database query entirely.
			accessFlag = (Long)cacheRepository.getFromCommonCache(TFA_FOR_ADMIN_CONFIGURATIONS+portalAccessRuleName, tableNames,false);
			if(accessFlag == null){
				SelectQuery endpointAccessRuleQuery = new SelectQueryImpl(Table.getTable("IDSFwEndpointAccessRule"));
				endpointAccessRuleQuery.addSelectColumn(new Column("IDSFwEndpointAccessRule","ACCESS_RULE_ID"));
				endpointAccessRuleQuery.addSelectColumn(new Column("IDSFwEndpointAccessRule","ACCESS_TYPE_FLAG"));
				// In an MDH setup no DISPLAY_NAME criteria is set, so the first row of whatever
				// the query returns supplies the flag.
				if(!MDHSettings.getInstance().isMDHSetup()){
					endpointAccessRuleQuery.setCriteria(new Criteria(new Column("IDSFwEndpointAccessRule","DISPLAY_NAME"),portalAccessRuleName,QueryConstants.EQUAL));
				}
				DataObject endpointAccessRuleDO = DataAccessUtil.getInstance().get(endpointAccessRuleQuery);
				if(!endpointAccessRuleDO.isEmpty()){
					accessFlag = endpointAccessRuleDO.getFirstRow("IDSFwEndpointAccessRule").getLong("ACCESS_TYPE_FLAG");
				} 
				// The lookup result is handed to the cache even when no row was found and it is
				// still null.
				cacheRepository.addToCommonCache(TFA_FOR_ADMIN_CONFIGURATIONS+portalAccessRuleName, accessFlag, tableNames);
			} 
			// access type flag 3 marks TFA as enabled for admin configurations
			return accessFlag != null && accessFlag.equals(3L);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * In an MDH setup, helpdesk 7 gives "OPERATION_TFA_7" and any negative id gives
	 * "OPERATION_TFA". Outside MDH the result is always "OPERATION_TFA".
	 */
	public static String getPortalAccessRuleName() {
		long portalID = MDHThreadLocal.getHelpdesk();
		if(MDHSettings.getInstance().isMDHSetup()){
			  return ( portalID < 0 ? OPERATION_TFA : OPERATION_TFA + UNDERSCORE + portalID );
	   }
		return  OPERATION_TFA;
	}
	
	/**
	 * Loads every rule whose DISPLAY_NAME matches OPERATION_TFA with LIKE into one cached
	 * name-to-id map, then looks up the current portal's name in it. Any exception is printed and
	 * yields null.
	 */
	public static Long getAccessRuleID() {
		try {
			Map<String, Long> portalVsAccessRule = null;
			Object cacheRepositoryObj = CacheManager.getCacheRepository();
			SDPCacheRepositoryImpl cacheRepository = null;
			if (cacheRepositoryObj instanceof SDPCacheRepositoryImpl) {
				cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
			}
			List<String> tableNames = new ArrayList<String>();
			tableNames.add("IDSFwEndpointAccessRule");
			portalVsAccessRule = (Map<String, Long>)cacheRepository.getFromCommonCache(TFA_ADMIN_ACCESS_RULE_ID, tableNames,false);
			if(portalVsAccessRule == null){
				SelectQuery endpointAccessRuleQuery = new SelectQueryImpl(Table.getTable("IDSFwEndpointAccessRule"));
				endpointAccessRuleQuery.addSelectColumn(new Column("IDSFwEndpointAccessRule","ACCESS_RULE_ID"));
				endpointAccessRuleQuery.addSelectColumn(new Column("IDSFwEndpointAccessRule","DISPLAY_NAME"));
				endpointAccessRuleQuery.setCriteria(new Criteria(new Column("IDSFwEndpointAccessRule","DISPLAY_NAME"),OPERATION_TFA,QueryConstants.LIKE));
				DataObject endpointAccessRuleDO = DataAccessUtil.getInstance().get(endpointAccessRuleQuery);
				if(!endpointAccessRuleDO.isEmpty()){
					portalVsAccessRule = new HashMap<String, Long>();
					Iterator<Row> endpointAccessRuleItr = endpointAccessRuleDO.getRows("IDSFwEndpointAccessRule");
					while (endpointAccessRuleItr.hasNext()) {
						Row endpointAccessRuleRow = endpointAccessRuleItr.next();	
						portalVsAccessRule.put(endpointAccessRuleRow.getString("DISPLAY_NAME"), endpointAccessRuleRow.getLong("ACCESS_RULE_ID"));
					}
				} 
				// The map is cached under one key for all portals, so later calls from any
				// helpdesk reuse it.
				cacheRepository.addToCommonCache(TFA_ADMIN_ACCESS_RULE_ID, portalVsAccessRule, tableNames);
			} 
			long portalID = MDHThreadLocal.getHelpdesk();
			String portalAccessRuleName = null;
			if(MDHSettings.getInstance().isMDHSetup()){
				// Here only an id of exactly -1 maps to the base name; any other id, including
				// other negatives, gets the suffix.
				portalAccessRuleName = portalID == -1 ? OPERATION_TFA : OPERATION_TFA + UNDERSCORE+ portalID;
			} else {
				portalAccessRuleName = OPERATION_TFA;
			}
			// Returns null when the portal's name has no entry. When no rows were found the map is
			// null, and the resulting exception is caught below and also yields null.
			return portalVsAccessRule.get(portalAccessRuleName);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Parses each file and collects every url whose own ids-url-id is set, or whose enclosing urls
	 * group has ids-urls-id. The url's attributes are merged with the group's, and the result is
	 * keyed by its path attribute.
	 */
	private static Map<String, List<Map<String, String>>> getAllURLRulesByMappingResourceXML(File[] secrityXMLS,Map<String,String> resourceIDVsName,Map<String, Boolean> resourceIDVSReAuthByPass)
			throws SAXException, IOException {
		Map<String, List<java.util.Map<String, String>>> urlRuleMap = new HashMap<String, List<java.util.Map<String, String>>>();
		for (File file : secrityXMLS) {
			Document document = null;
			document = SecurityUtil.getDocumentBuilder().parse(file);
			Element root = document.getDocumentElement();
			List<Element> urlNodelist = RuleSetParser.getChildNodesByTagName(root, "url");
			// A url placed directly under the root throws a RuntimeException naming the file,
			// which aborts the whole build.
			if (urlNodelist.size() > 0) {
				throw new RuntimeException("<url> element's should be enclosed with <urls> element in file :"
						+ file.getName());
			}
			List<Element> urlsNodeList = RuleSetParser.getChildNodesByTagName(root, "urls");
			if (urlsNodeList != null) {
				boolean urlsHavingMFA = false;
				for (int i = 0; i < urlsNodeList.size(); i++) {
					Node urlsNode = urlsNodeList.get(i);
					// Text and comment nodes are skipped.
					if (urlsNode.getNodeType() == Node.ELEMENT_NODE) {
						Element urlsElement = (Element) urlsNode;
						HashMap<String, String> urlsTagDetailsMap = SecurityUtil.convertToMap(urlsElement);
						// When a urls group carries ids-urls-id, every url inside it is included
						// and named by the group id, not by its own ids-url-id.
						urlsHavingMFA = urlsTagDetailsMap.get("ids-urls-id") != null;
						List<Element> urlNodeList = RuleSetParser.getChildNodesByTagName(urlsElement, "url");
						if(urlNodeList.size() == 0){
							continue;
						}
						for(int j=0; j<urlNodeList.size(); j++){
							Node urlNode = urlNodeList.get(j);
							if(urlNode.getNodeType() == Node.ELEMENT_NODE){
								Element urlElement = (Element) urlNode;
								Map<String, String> urlTagDetails = SecurityUtil.convertToMap(urlElement);
								if((urlTagDetails.get("ids-url-id") != null) || urlsHavingMFA){
									if(urlsHavingMFA){
										// resourceName and the bypass flag are added only for ids
										// known from tfaConfiguration.xml. The bypass lookup
										// relies on that method writing both maps for every id it
										// records.
										if(resourceIDVsName != null && resourceIDVsName.containsKey(urlsTagDetailsMap.get("ids-urls-id"))){
											urlTagDetails.put("resourceName",resourceIDVsName.get(urlsTagDetailsMap.get("ids-urls-id")));
											urlTagDetails.put("reauthn_bypass_notenrolled",resourceIDVSReAuthByPass.get(urlsTagDetailsMap.get("ids-urls-id")).toString());
										}
									}else{
										if(resourceIDVsName != null && resourceIDVsName.containsKey(urlTagDetails.get("ids-url-id"))){
											urlTagDetails.put("resourceName",resourceIDVsName.get(urlTagDetails.get("ids-url-id")));
											urlTagDetails.put("reauthn_bypass_notenrolled",resourceIDVSReAuthByPass.get(urlTagDetails.get("ids-url-id")).toString());
										}
									}
									// Because putAll runs last, group attributes overwrite url
									// attributes that have the same name.
									urlTagDetails.putAll(urlsTagDetailsMap);
									// Several url entries with the same path accumulate in one
									// list. Both branches rename operation-param and
									// operation-value to underscore keys and differ only in
									// whether the list already exists.
									if(urlRuleMap.get(urlTagDetails.get("path")) != null){
										if(urlTagDetails.get("operation-param") != null){
											urlTagDetails.put("operation_param",urlTagDetails.get("operation-param"));
											urlTagDetails.remove("operation-param");
											if(urlTagDetails.get("operation-value") != null){
												urlTagDetails.put("operation_value",urlTagDetails.get("operation-value"));
												urlTagDetails.remove("operation-value");
											}
										}
										List<Map<String,String>> listOfURLS = urlRuleMap.get(urlTagDetails.get("path"));
										listOfURLS.add(urlTagDetails);
										urlRuleMap.put(urlTagDetails.get("path"), listOfURLS);
									} else {
										if(urlTagDetails.get("operation-param") != null){
											urlTagDetails.put("operation_param",urlTagDetails.get("operation-param"));
											urlTagDetails.remove("operation-param");
											if(urlTagDetails.get("operation-value") != null){
												urlTagDetails.put("operation_value",urlTagDetails.get("operation-value"));
												urlTagDetails.remove("operation-value");
											}
										}
										List<Map<String,String>> listOfURLS = new ArrayList<Map<String,String>>();
										listOfURLS.add(urlTagDetails);
										urlRuleMap.put(urlTagDetails.get("path"),listOfURLS);
									}
								}
							}	
						}
					}
				}
			}
		}
		return urlRuleMap;
	}
	/**
	 * Reads WEB-INF/tfaConfiguration.xml and fills the two maps with the same keys: resource id to
	 * name, and resource id to the reauthn_bypass_notenrolled flag.
	 */
	private static void getResourceDetailsFromResouceXML(
			Map<String, String> resourceIDVsName,
			Map<String, Boolean> resourceIDVSReAuthByPass)
			throws SAXException, IOException {
		File resouceXMLFile = new File(System.getProperty("server.dir") + File.separator + "webapps" + File.separator
				+ "ROOT" + File.separator + "WEB-INF" + File.separator + "tfaConfiguration.xml");
		Document document = null;
		document = SecurityUtil.getDocumentBuilder().parse(resouceXMLFile);
		Element root = document.getDocumentElement();
		List<Element> uriResourcesNodelist = RuleSetParser.getChildNodesByTagName(root, "uri-resources");
		// A top-level uri-resources element is rejected with a RuntimeException naming the file.
		if (uriResourcesNodelist.size() > 0) {
			throw new RuntimeException("<action> element's should be enclosed with <urls> element in file :"
					+ resouceXMLFile.getName());
		}
		List<Element> actionsNodeList = RuleSetParser.getChildNodesByTagName(root, "actions");
		
		// Only the first actions element is read.
		List<Element> actionNodeList = RuleSetParser.getChildNodesByTagName(actionsNodeList.get(0), "action");
		if (actionNodeList != null) {
			for (int i = 0; i < actionNodeList.size(); i++) {
				Node actionNode = actionNodeList.get(i);
				if (actionNode.getNodeType() == Node.ELEMENT_NODE) {
					Element actionElement = (Element) actionNode;
					HashMap<String, String> actionDetailsMap = SecurityUtil.convertToMap(actionElement);
					// An action with ids-urls-id is stored under that id as a group resource named
					// after the action. Otherwise each of its permissions with ids-url-id is
					// stored separately.
					if (actionDetailsMap.get("ids-urls-id") != null) {
						resourceIDVsName.put(actionDetailsMap.get("ids-urls-id"), actionDetailsMap.get("name"));
						if (actionDetailsMap.get("reauthn_bypass_notenrolled") != null) {
							// parseBoolean gives true only for a case-insensitive "true". A
							// missing attribute defaults to false.
							resourceIDVSReAuthByPass.put(actionDetailsMap.get("ids-urls-id"), Boolean.parseBoolean(actionDetailsMap.get("reauthn_bypass_notenrolled")));
						}else{
							resourceIDVSReAuthByPass.put(actionDetailsMap.get("ids-urls-id"), false);
						}
					}else{
						List<Element> permissionNodeList = RuleSetParser.getChildNodesByTagName(actionElement, "permission");
						if(permissionNodeList != null){
							for (int j = 0; j < permissionNodeList.size(); j++) {
								Node permissionNode = permissionNodeList.get(j);
								if (permissionNode.getNodeType() == Node.ELEMENT_NODE) {
									Element permissionElement = (Element) permissionNode;
									HashMap<String, String> permissionDetailsMap = SecurityUtil.convertToMap(permissionElement);
									if(permissionDetailsMap.get("ids-url-id") != null){
										// Action a with permission p is stored as "a.p", the form
										// getResourceName produces from the settings.
										resourceIDVsName.put(permissionDetailsMap.get("ids-url-id"),actionDetailsMap.get("name")+"."+permissionDetailsMap.get("name"));
										if (permissionDetailsMap.get("reauthn_bypass_notenrolled") != null) {
											resourceIDVSReAuthByPass.put(permissionDetailsMap.get("ids-url-id"), Boolean.parseBoolean(permissionDetailsMap.get("reauthn_bypass_notenrolled")));
										}else{
											resourceIDVSReAuthByPass.put(permissionDetailsMap.get("ids-url-id"), false);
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
	
	/**
	 * Removes helpdesk data selected by an exact DISPLAY_NAME match through
	 * MDHSettings.deleteAllHelpdeskData.
	 */
	public static void deleteAccessRuleAndAuthnFactorConfig(String portalAccessRuleName) throws DataAccessException{
			Criteria crit = new Criteria(new Column("IDSFwEndpointAccessRule", "DISPLAY_NAME"), portalAccessRuleName, QueryConstants.EQUAL);
			MDHSettings.getInstance().deleteAllHelpdeskData(crit);
	}
	
	public static void deleteAllPortalAccessRules() throws DataAccessException{
		// STARTS_WITH on "OPERATION_TFA_" matches the portal-specific rules only. The base
		// OPERATION_TFA rule has no trailing underscore, so it is not matched.
		Criteria criteria = new Criteria(new Column("IDSFwEndpointAccessRule","DISPLAY_NAME"), OPERATION_TFA + UNDERSCORE, QueryConstants.STARTS_WITH);
		MDHSettings.getInstance().deleteAllHelpdeskData(criteria);
	}
	
	/**
	 * Reads only the first matching row. The result is true only when that row's flag is 3, and
	 * false when no row matches.
	 */
	public static boolean getAccessRuleStatus(String accessRuleName) throws DataAccessException{
		Criteria crit = new Criteria(new Column("IDSFwEndpointAccessRule", "DISPLAY_NAME"), accessRuleName, QueryConstants.EQUAL);
		DataObject dObj = MDHSettings.getInstance().getAllHelpdeskData("IDSFwEndpointAccessRule", crit);
		if(!dObj.isEmpty()){
			Row row = dObj.getFirstRow("IDSFwEndpointAccessRule");
			Long accessFlag = row.getLong("ACCESS_TYPE_FLAG");
			return accessFlag.equals(3L);
		}
		return false;
	}
	
	/**
	 * For each access rule returned through MDHSettings, checks for linked factor-config rows and
	 * adds the defaults when none exist.
	 */
	public static void checkProperAccessRuleVsAuthnFactorConfig() throws DataAccessException{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("IDSFwEndpointAccessRule"));
		sql.addSelectColumn(new Column("IDSFwEndpointAccessRule", "ACCESS_RULE_ID"));
		DataObject obj = MDHSettings.getInstance().getAllHelpdeskData(sql);
		if(!obj.isEmpty()){
			Iterator<Row> endpointAccessRuleItr = obj.getRows("IDSFwEndpointAccessRule");
			while (endpointAccessRuleItr.hasNext()) {
				Row endpointAccessRuleRow = endpointAccessRuleItr.next();	
				long accessRuleID = endpointAccessRuleRow.getLong("ACCESS_RULE_ID");
					SelectQuery factorConfigSQL = new SelectQueryImpl(Table.getTable("IDSFwEndpointAccessRuleVsAuthnFactorConfig"));
					factorConfigSQL.addSelectColumn(new Column("IDSFwEndpointAccessRuleVsAuthnFactorConfig","UNIQUE_ID"));
					Criteria criteria = new Criteria(new Column("IDSFwEndpointAccessRuleVsAuthnFactorConfig",2), accessRuleID, QueryConstants.EQUAL);
					factorConfigSQL.setCriteria(criteria);
					DataObject accessRulevsAuthnFactorObject =  MDHSettings.getInstance().getAllHelpdeskData(factorConfigSQL);
					if(accessRulevsAuthnFactorObject.isEmpty()){
						addAuthnFactorConfigForAccessRule(accessRuleID);
					}
					
			}
		}
		
	}
	
	/**
	 * Maps factor names to their config ids, then adds one non-mandatory link row for each enabled
	 * provider mode among the three known ones. The rule's links are written in a single add.
	 * Exceptions are printed and swallowed.
	 */
	public static void addAuthnFactorConfigForAccessRule(long accessRuleID){
		HashMap<String,Long> authnFactorVsID = new HashMap<String,Long>();
		try {
    	Table table = Table.getTable("IDSAuthnFwFactor");
		
    	SelectQueryImpl sql = new SelectQueryImpl(table);
    	sql.addSelectColumn(Column.getColumn("IDSAuthnFwFactor","NAME"));
    	sql.addSelectColumn(Column.getColumn("IDSAuthnFwFactor","FACTOR_ID"));
		sql.addSelectColumn(Column.getColumn("IDSAuthnFwFactorConfig","AUTHN_FACTOR_ID"));
		sql.addSelectColumn(Column.getColumn("IDSAuthnFwFactorConfig","FACTOR_CONFIG_ID"));
    	
		// The left join also returns factors without a config row; those are skipped below, so
		// they never enter the map.
		Join join = new Join("IDSAuthnFwFactor","IDSAuthnFwFactorConfig",new String[] { "FACTOR_ID" }, new String[] {"AUTHN_FACTOR_ID" }, QueryConstants.LEFT_JOIN);
		sql.addJoin(join);
		DataObject authnFactorDO = DataAccessUtil.getInstance().get(sql);
		if(!authnFactorDO.isEmpty()){
			Iterator<Row> authnFactorItr = authnFactorDO.getRows("IDSAuthnFwFactor");
			while (authnFactorItr.hasNext()) {
				Row authnFactorow = authnFactorItr.next();
				Row authnConfigRow = authnFactorDO.getRow("IDSAuthnFwFactorConfig",new Criteria(new Column("IDSAuthnFwFactorConfig","AUTHN_FACTOR_ID"), authnFactorow.get("FACTOR_ID"),QueryConstants.EQUAL));
				if(authnConfigRow != null) {
					authnFactorVsID.put((String)authnFactorow.get("NAME"), (Long)authnConfigRow.get("FACTOR_CONFIG_ID"));
				}
			}
		}
		WritableDataObject writableDataObject = new WritableDataObject();
		DataObject providerModesDO = DataAccessUtil.getInstance().get("ADSTFAProviderModes",(Criteria) null);
		if(!providerModesDO.isEmpty()){
			Iterator<?> providerModesDORows = providerModesDO.getRows("ADSTFAProviderModes");
	   		while(providerModesDORows.hasNext()){
				Row row = (Row) providerModesDORows.next();
				String modeName = (String) row.get("MODE_NAME");
				// Matches the three known mode names case-insensitively to factor names. Any other
				// mode maps to null and is skipped by the check below.
				String authnFactorName = "TFA_GOOGLE_AUTHENTICATOR".equalsIgnoreCase(modeName) ? "GoogleAuthenticator" : "TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(modeName) ? "EmailAuthenticator" : "TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR".equalsIgnoreCase(modeName) ? "BackupCodeAuthenticator" : null;
				if("TFA_GOOGLE_AUTHENTICATOR".equalsIgnoreCase(modeName) || "TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(modeName) || "TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR".equalsIgnoreCase(modeName)) {
					Long modeId = (Long) row.get("MODE_ID");
					Boolean isEnabled = (Boolean) row.get("ENABLED");
					if(isEnabled){
						Row accessRuleVsAuthnFactorConfigRow = new Row("IDSFwEndpointAccessRuleVsAuthnFactorConfig");
						accessRuleVsAuthnFactorConfigRow.set("IS_MANDATORY",false);
						// MODE_ID becomes the verification order. AUTHN_FACTOR_CONFIG_ID is null
						// when the named factor had no config row.
						accessRuleVsAuthnFactorConfigRow.set("VERIFICATION_ORDER",modeId);
						accessRuleVsAuthnFactorConfigRow.set("AUTHN_FACTOR_CONFIG_ID",authnFactorVsID.get(authnFactorName));
						accessRuleVsAuthnFactorConfigRow.set("ENDPOINT_ACCESS_RULE_ID",accessRuleID);
						writableDataObject.addRow(accessRuleVsAuthnFactorConfigRow);
					}
				}
			}
		}
		// Runs even when no mode qualified, in which case the data object holds no rows.
		DataAccessUtil.getInstance().add(writableDataObject);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
