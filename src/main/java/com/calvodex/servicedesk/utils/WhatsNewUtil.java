/*
 * Decides whether a user of a setup that was upgraded from an earlier build should see a "what's
 * new" product tour, then serves that tour's slides and records how far the user got. Whether the
 * setup was upgraded, and the build it first came from, are read from the earliest UpgradeHistory
 * row and kept in static fields. getWhatsNewTour and updateLastSlide unbox isMigratedSetup, so
 * they expect checkForMigratedSetup to have run first. Each version has a folder under the install
 * root holding whats_new.json with the slides and UserProgress.json, which maps user IDs to the
 * last slide seen. Slides are filtered by the user's roles across all portals the user can reach.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class WhatsNewUtil {
	private static WhatsNewUtil instance = null;
	/**
	 * Null until checkForMigratedSetup runs; true when UpgradeHistory has at least one row.
	 */
	private static Boolean isMigratedSetup=null;
	/**
	 * Null means the current build has not been checked yet; once false, later calls skip all
	 * progress file work until restart.
	 */
	private static Boolean build_has_whatsnew = null;
	/**
	 * Holds the progress file of the current build only; dropProgressCacheObj clears it so the
	 * next check rereads the file.
	 */
	private static JSONObject whats_new_progressObj = null;
	private static final String WHATSNEW_PATH = SDDataManager.getInstance().getRootDir() + "custom"+File.separator+"ProductTour"+File.separator+"WhatsNew";
	private static final String CURRENT_BUILD_NUMBER = SDDataManager.getInstance().getBuildNumber();
	/**
	 * Built once by getToursToDisplay and then reused.
	 */
	private static JSONArray tours_to_load = null;
	/**
	 * Build the setup first upgraded from, or the current build when there is no upgrade history;
	 * tours above it and up to the current build are shown.
	 */
	private static Long firstversion = null;

	private static String latest_version = null;

	private static final ArrayList<String> PROJECT_ROLES = new ArrayList<String>(Arrays.asList("Project Admin", "Project Manager", "Team Leader", "Team Member"));
    //add if else condition for upgrade buildnumbers
	private static final ArrayList<String> WHATS_NEW_VERSIONS = new ArrayList<>(Arrays.asList("14700", "14710"));
	static {
		if (ServiceDeskUtil.isMSPOrSCP()) {
			if  (ServiceDeskUtil.isMSPLicense()) {
				WHATS_NEW_VERSIONS.add("14720");
			}
			WHATS_NEW_VERSIONS.add("14730");
		}
	}
	private WhatsNewUtil(){}
	
	public static WhatsNewUtil getInstance() {
		if(instance == null) {
			instance = new WhatsNewUtil();
		}
		return instance;
	}

	/**
	 * Returns true only for an upgraded setup whose current build is listed in WHATS_NEW_VERSIONS
	 * and whose progress file has no key for this user.
	 */
	public Boolean isWhatsNewTourRequired(Long userID) throws Exception {
		Boolean isrequired = false;
		Boolean isMigrated =  checkForMigratedSetup();
		if(!isMigrated) {
			return false;
		}
		if(build_has_whatsnew == null || build_has_whatsnew) {
			JSONObject progressObj = whats_new_progressObj;
			// An empty cached object also counts as not loaded, so it is reread or recreated on
			// each call.
			if(progressObj==null || progressObj.isEmpty()) {
				if(!WHATS_NEW_VERSIONS.isEmpty() && WHATS_NEW_VERSIONS.contains(CURRENT_BUILD_NUMBER)) {
					build_has_whatsnew=true;
					String buildPath = WHATSNEW_PATH + File.separator + CURRENT_BUILD_NUMBER + File.separator;
					File progressJSON = new File(buildPath + "UserProgress.json");
					if(progressJSON.exists()) {
						progressObj = CommonUtil.getInstance().readJSONFile(buildPath + "UserProgress.json");
						whats_new_progressObj = progressObj;
					}
					else{
						// If the file cannot be created, progressObj keeps the cached value; when
						// that is null the result is false.
						if(progressJSON.createNewFile()) {
							progressObj = new JSONObject();
							CommonUtil.getInstance().writeFile(buildPath + "UserProgress.json", String.valueOf(new JSONObject()), buildPath);
							whats_new_progressObj = progressObj;
						}
					}
				}
				else {
					build_has_whatsnew=false;
				}
			}
			// Example: progress {"3":{...}} has no key "5", so user 5 still needs the tour.
			if(progressObj!=null  && !progressObj.has(String.valueOf(userID))) {
				isrequired = true;
			}
		}
		return isrequired;
		
	}

	/**
	 * Example: with firstversion 14700 and current build 14720 on an MSP setup, the tours are
	 * ["14710","14720"]; 14700 is left out because the lower bound is strict.
	 */
	public JSONArray getToursToDisplay() throws Exception {
		if(tours_to_load == null) {
			JSONArray tours = new JSONArray();
			// The empty array is not cached here, so the check runs again on later calls.
			if(!checkForMigratedSetup()) {
				return tours;
			}	
			Long current_build = Long.valueOf(CURRENT_BUILD_NUMBER);
			for(String versionNumber : WHATS_NEW_VERSIONS) {
				Long version = Long.valueOf(versionNumber);
				if(firstversion<version && version<=current_build) {
					tours.put(String.valueOf(version));	
				}
			}
			tours_to_load = tours;
		}
		return tours_to_load;
	}
	
	/**
	 * Sorting UPGRADEID ascending and keeping one row selects the first upgrade, so its FROM
	 * column is the build the setup started from.
	 */
	private Boolean checkForMigratedSetup() throws Exception {
		// Queries again while either cached value is still missing.
		if(isMigratedSetup == null || firstversion==null) {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("UpgradeHistory"));
			sql.addSelectColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"));
			sql.addSelectColumn(Column.getColumn("UpgradeHistory", "FROM"));
			sql.setRange(new Range(0,1));
			sql.addSortColumn(new SortColumn(Column.getColumn("UpgradeHistory", "UPGRADEID"), true));
			DataObject dobj = DataAccessUtil.getInstance().get(sql);
			isMigratedSetup =  !dobj.isEmpty();
			firstversion =  dobj.isEmpty()? Long.valueOf(CURRENT_BUILD_NUMBER) : (Long) dobj.getFirstRow("UpgradeHistory").get("FROM"); //getting  firstuprade build
			
		}
		return isMigratedSetup;
	}
	
	/**
	 * Only slides of type "group" go into the result; any other slide is dropped. Each kept group
	 * has its data filtered by role.
	 */
	public JSONArray getRoleBasedSlides(JSONArray slides,Long userID) throws Exception {
		JSONArray tour = new JSONArray();
		ServiceDeskUtil.getInstance();
		Map portals = MDHSettings.getInstance().getAccessiblePortals(userID);
		// Admin status is worked out once, with an empty module name, and reused for every slide.
		Boolean isAdmin = checkForUserRolesinESM(new JSONArray().put("SDAdmin"), userID,"", portals, false);
		
		int sl_len = slides.length();
        for(int i=0; i<sl_len; i++){
		  JSONObject slide = slides.getJSONObject(i);
		  String type = slide.optString("type");
		  if("group".equals(type)) {
			JSONArray group = new JSONArray();
			JSONArray data = slide.getJSONArray("data");
			int dt_len = data.length();
  		    for(int j=0; j<dt_len;j++) {
			    JSONObject groupslide = data.getJSONObject(j);
				Boolean sdAdmin = groupslide.optBoolean("SDAdmin",true);
				JSONArray roles = groupslide.has("roles")?(JSONArray) groupslide.get("roles"):null;
				// A slide with no roles array is shown to everyone, subject to the SDAdmin flag
				// below.
				Boolean add = roles==null ? true :false ;
				String module = groupslide.optString("module","");
				
				if(roles!=null) {
					add = checkForUserRolesinESM(roles, userID, module, portals, false);					
				}
				// SDAdmin defaults to true, so only slides marked false are hidden from admins,
				// even when one of their listed roles matched.
				if(!sdAdmin  &&  isAdmin) { //checks when sdadmin key has false Value,is admin and removes if true
					add = false;
				}
				if(add) {
				  group.put(groupslide);
				}	
		    }
			// Changes the caller's slide object in place, replacing its data with the filtered
			// list.
			slide.remove("data");
			slide.put("data",group);
			tour.put(slide);
	    }
	 }
		return tour;
	}
	
	/**
	 * Returns true as soon as any reachable portal grants any listed role, or technician status
	 * when checkforTech is set. Each portal is checked by making it the thread's helpdesk.
	 */
	public Boolean checkForUserRolesinESM(JSONArray roles, Long userID, String module,Map portals, Boolean checkforTech) {
		Boolean result = false;
		Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
		try {
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			for(Object helpdeskid : portals.keySet()) {
				Long portalID = (Long)helpdeskid;
				MDHThreadLocal.setHelpdeskId(portalID);
				if(!checkforTech) {
					Iterator iterator = roles.iterator();
					while(iterator.hasNext()) {
						Object role = iterator.next();
						// Roles are checked only in portals where the given module is enabled.
						if(sdUtil.isModuleEnabled(module)) {
							// SDOrgAdmin is checked through MDH settings; project roles are
							// checked against the user's default project role on service desk
							// builds; any other value goes to ServiceDeskUtil.
							if("SDOrgAdmin".equals(role)){
								result = MDHSettings.getInstance().isOrganizationAdmin();
							}
							else if(PROJECT_ROLES.contains(role) && sdUtil.isServiceDeskBuild()) {
								// The bridge class is loaded by name through reflection on each
								// project-role check.
								AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
								result = sdpBridge.getUserDefaultProjectRoleString(userID).equals(role);
							}
							else {
								result = sdUtil.isUserContainsRole((String)role,userID);
							}
							if(result) {
								return result;
							}
						}
					}
				}
				else {
					// In technician mode roles is never read, so callers pass null.
					result = sdUtil.isTechnician();
					if(result) {
						return result;
					}
				}
			}
			return result;
			
		}catch(Exception e) {
			e.printStackTrace();
			return result;
		}finally {
			// Puts back the caller's helpdesk on every exit, including the early returns.
			MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
		}
	}
	
	/**
	 * Sorts a copy of WHATS_NEW_VERSIONS, so the shared list keeps its order. The comparison is by
	 * string, which matches numeric order only while all entries have the same length.
	 */
	public static String  getWhatsNewLatestVersion() {
		if(latest_version == null) {
			ArrayList buildnumbers = new ArrayList(WHATS_NEW_VERSIONS);
			Collections.sort(buildnumbers,Collections.reverseOrder());
			// Example: the MSP list sorted in reverse gives "14730".
			latest_version = (String) buildnumbers.get(0);
		}
		return latest_version;
	}
	
	/**
	 * The next isWhatsNewTourRequired call then reads the progress file from disk again.
	 */
	public Boolean dropProgressCacheObj() {
		whats_new_progressObj = null;
		return true;
	}
	/**
	 * Returns null when the setup was not upgraded or the user is not a technician in a service
	 * desk build. Returns an empty slide list for an unlisted version or a missing folder.
	 * Otherwise returns the filtered slides with the user's last slide, or "0" if none is
	 * recorded.
	 */
	public JSONObject getWhatsNewTour(HttpSession session,String version) throws Exception {
		if(!isMigratedSetup) {
			return null;
		}	
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long userId = sdUtil.getUserId();
		// Technician status across portals is stored in the session, so a later role change only
		// shows in a new session.
		if(session.getAttribute("IS_USER_TECH_INANYPORTAL")==null) {
			Map portals = MDHSettings.getInstance().getAccessiblePortals(userId);
			session.setAttribute("IS_USER_TECH_INANYPORTAL", checkForUserRolesinESM(null, userId,"", portals, true));
			
		}
		Boolean isTech = (Boolean) session.getAttribute("IS_USER_TECH_INANYPORTAL");
		if(isTech && sdUtil.isServiceDeskBuild()) {
			CommonUtil cmUtil = CommonUtil.getInstance();
			String userID= String.valueOf(userId);
			String buildPath = SDDataManager.getInstance().getRootDir() + "custom"+File.separator+"ProductTour"+File.separator+"WhatsNew"+ File.separator + version+File.separator;
			File buildDir = new File(buildPath);
			// The version has to be listed in WHATS_NEW_VERSIONS before it is used to read from
			// the path.
			if(WHATS_NEW_VERSIONS.contains(version) && buildDir.exists() && buildDir.isDirectory()) {	
				JSONArray slides = cmUtil.readJSONArrayFile(buildPath + "whats_new.json");
				String lastSlide = "0";
				File file = new File(buildPath+"UserProgress.json");
				if(file.exists()){
					JSONObject progress = cmUtil.readJSONFile(buildPath + "UserProgress.json");
					// The stored lastSlide is read as a string, matching what updateLastSlide
					// writes.
					if(progress.has(userID)) {
						lastSlide = progress.getJSONObject(userID).getString("lastSlide");
					}
				}

				JSONArray roleslides = getRoleBasedSlides(slides, Long.valueOf(userID));
				JSONObject slideObj = new JSONObject().put("slides", roleslides).put("lastSlide", lastSlide);
				return slideObj;
			}else {
                return new JSONObject().put("slides", new JSONArray());
			}
		}
		return null;
		
	}
	/**
	 * Synchronized on the single instance, so progress file updates from this class run one at a
	 * time. Returns null when the setup was not upgraded or the version is not listed, false when
	 * a check or write fails, and true otherwise.
	 */
	public synchronized Boolean updateLastSlide(HttpSession session,String slideID,String version) {
		try {
			if(!isMigratedSetup) {
				return null;
			}	
			if(!WHATS_NEW_VERSIONS.contains(version)) {
				return null;
			}
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			CommonUtil cmUtil = CommonUtil.getInstance();
			Long userId = sdUtil.getUserId();
			if(session.getAttribute("IS_USER_TECH_INANYPORTAL")==null) {
				Map portals = MDHSettings.getInstance().getAccessiblePortals(userId);
				session.setAttribute("IS_USER_TECH_INANYPORTAL", checkForUserRolesinESM(null, userId,"", portals,true));
				
			}
			Boolean isTech = (Boolean) session.getAttribute("IS_USER_TECH_INANYPORTAL");
			if(isTech && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
				String userID= String.valueOf(userId);
				// The version is also passed through removeDirectoryTraversalChars before being
				// joined into the path.
				String version_path = SecurityUtil.getInstance().removeDirectoryTraversalChars(version);
				String buildPath = SDDataManager.getInstance().getRootDir() + "custom"+File.separator+"ProductTour"+File.separator+"WhatsNew"+ File.separator+version_path+File.separator;
				File buildDir = new File(buildPath);
				if(buildDir.exists() && buildDir.isDirectory()) {	
					File file = new File(buildPath+"UserProgress.json");
					// A new file records this user at slide "0" and ignores slideID. An existing
					// file without this user does the same, so the first call only registers the
					// user.
					if(!file.exists()){
						JSONObject userData = new JSONObject().put("lastSlide", "0");
						JSONObject data = new JSONObject().put(userID, userData);
						cmUtil.writeFile(buildPath+"UserProgress.json", String.valueOf(data), buildPath);
					}
					else {
						JSONObject progress = cmUtil.readJSONFile(buildPath + "UserProgress.json");
						if(progress.has(userID)) {
							progress.getJSONObject(userID).put("lastSlide",slideID);
						}
						else {
							progress.put(userID, new JSONObject().put("lastSlide", "0"));
						}
						cmUtil.writeFile(buildPath + "UserProgress.json", String.valueOf(progress), buildPath);
						// Dropping the cache lets isWhatsNewTourRequired see the newly written
						// entry.
						dropProgressCacheObj();
							
					}
				}
				else {
					return false;
				}
				
			}
			else {
				return false;
			}
		}catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;

	}
	
	
	
}
