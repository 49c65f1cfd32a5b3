package com.calvodex.mdh;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class MDHSettings {

	private static Logger out = Logger.getLogger(MDHSettings.class.getName());

	private Long defaultHelpDesk = 1L;

	private Boolean isAssetBuild = null;

	private Long creationHelpdeskId = null;

	/**
	 * Decides whether access to a helpdesk is restricted. With a user, Pre-Production helpdesks
	 * are restricted unless org admin operations are on, the user is a portal owner, or user
	 * validation is skipped. Retired or license expired helpdesks are restricted unless org admin
	 * operations are on or the user is an owner. Without a user, any status other than Production
	 * or Pre-Production is restricted. A null helpdesk ID is never restricted.
	 */
	public Boolean isRestrictedAccessHelpdesk(Long helpdeskId, Long userId) {
		try {

			String helpdeskStatus = getHelpdeskStatus(helpdeskId);

			if (helpdeskId != null && userId != null) {

				Boolean isOrgAdminOperationEnabled = (Boolean) MDHThreadLocal.get().get("IS_ORG_ADMIN_OPERATION_ENABLED");
				// A missing flag counts as false, so the negation in the return statements cannot
				// unbox a null.
				isOrgAdminOperationEnabled = (isOrgAdminOperationEnabled == null) ? Boolean.FALSE : isOrgAdminOperationEnabled;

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
			// Any failure while checking counts as restricted rather than open.
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	public boolean canAllowHelpdeskDBOperations() {
		String helpdeskStatus = getHelpdeskStatus();
		return canAllowHelpdeskDBOperations(helpdeskStatus);
	}

	public boolean canAllowHelpdeskDBOperations(String helpdeskStatus) {
		
		Boolean isOrgAdminOperation = (Boolean) MDHThreadLocal.get().get("IS_ORG_ADMIN_OPERATION_ENABLED");
		isOrgAdminOperation = (isOrgAdminOperation == null) ? Boolean.FALSE : isOrgAdminOperation;

		// Blocks DB work only for License expired or Retired helpdesks, and only when no creation
		// or deletion is running and org admin operations are off. A null or any other status
		// allows it.
		if (!isHelpDeskCreationInProcess() && !isHelpDeskDeletionInProcess() && ("License expired".equals(helpdeskStatus) || "Retired".equals(helpdeskStatus)) && !isOrgAdminOperation) {
			return false;
		}
		else {
			return true;
		}
	}

	public boolean isLicenseExpiredHelpdesk(Long helpdeskId) {
		return "License expired".equals(getHelpdeskStatus(helpdeskId));
	}

	public boolean isRetiredHelpdesk(Long helpdeskId) {
		return "Retired".equals(getHelpdeskStatus(helpdeskId));
	}

	public boolean isProductionHelpdesk(Long helpdeskId) {
		return "Production".equals(getHelpdeskStatus(helpdeskId));
	}

	private void reloadHelpdeskDetailsCache() {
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
		// A reload rebuilds the map even when it is cached. When the cache repository is not an
		// SDPCacheRepositoryImpl, nothing is cached and every call queries the DB.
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

				Join joinQuery = new Join("HelpDeskStatusDefinition", "HelpDeskDetails", new String[] { "ID" },
						new String[] { "STATUSID" }, 1);

				sql.addJoin(joinQuery);

				Criteria criteria = new Criteria(Column.getColumn("HelpDeskStatusDefinition", "INTERNAL_NAME"),
						new String[] { "New", "Pre-Production", "Production" }, 8);

				criteria = criteria.and(Column.getColumn("HelpDeskDetails", "ID"), creationHelpdeskId, 1);

				sql.setCriteria(criteria);

				DataObject dObject = getAllHelpdeskData(sql);

				// The map is cached only when both tables come back. An empty result or an
				// exception returns an empty map uncached, so the next call queries again.
				if (dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskStatusDefinition")) {
					Row rowObj = null;
					Criteria cri = null;
					Long helpdeskID = null;
					Long stausID = null;
					// Helpdesk rows are read per status row, so a helpdesk whose status row is
					// absent from the result is left out.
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
			// The map holds only New, Pre-Production and Production helpdesks, so retired and
			// license expired ones are not found here. isValidHelpdeskId checks them separately.
			return getHelpdeskDetails().containsKey(helpdeskID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public String getHelpdeskName(Long helpdeskID) {
		return (String) getHelpdeskDetails().get(helpdeskID);
	}

	public boolean isAssetBuild() {
		// Only valid once isAssetBuild has been set. Its initial null makes the unboxing throw
		// NullPointerException.
		return isAssetBuild;
	}

	/**
	 * A null ID lists every helpdesk, otherwise only the matching one. If reading fails, the
	 * returned object may lack "portal_details".
	 */
	public JSONObject getAllHelpdeskDetails(Long helpdeskID) {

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
					it = dObject.getRows("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskID, 0));
				}
				else {
					it = dObject.getRows("HelpDeskDetails");
				}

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

						cri = new Criteria(Column.getColumn("DynamicUserCriteria", "HELPDESKID"), helpdeskId, 0);
						Iterator iter = dObject.getRows("DynamicUserCriteria", cri);

						while (iter.hasNext()) {
							row = (Row) iter.next();
							criteria_json = new JSONObject();

							fieldID = (Long) row.get("FIELDID");
							if (fieldID != null) {
								cri = new Criteria(Column.getColumn("UserCriteriaFields", "ID"), fieldID, 0);
								Row fieldRow = dObject.getRow("UserCriteriaFields", cri);
								if (fieldRow != null) {
									fieldName = (String) fieldRow.get("NAME");
									criteria_json.put("field", fieldName);
								}
							}

							criteriaID = (Long) row.get("CRITERIAID");
							if (criteriaID != null) {
								cri = new Criteria(Column.getColumn("UserCriteriaType", "ID"), criteriaID, 0);
								Row criteriaTypeRow = dObject.getRow("UserCriteriaType", cri);
								if (criteriaTypeRow != null) {
									criteria_json.put("condition", (String) criteriaTypeRow.get("NAME"));
								}
							}

							criteria_json.put("logical_operator", (String) row.get("OPERATOR"));

							id = (Long) row.get("ID");
							// Values are filled only for Site and Department fields. Any other
							// field gets an empty "values" array.
							if (id != null && fieldName != null) {
								criteria_values = new JSONArray();

								if("Site".equals(fieldName)){
									cri = new Criteria(Column.getColumn("UserCriteriaSiteValues", "CRITERIAID"), id, 0);
									Iterator iterat = dObject.getRows("UserCriteriaSiteValues", cri);
									while (iterat.hasNext()) {
										rowObj = (Row) iterat.next();
										valueID = (Long) rowObj.get("VALUEID");
										String siteName = ServiceDeskUtil.getInstance().getSiteName(valueID);
										// Site IDs whose name lookup returns null are dropped from
										// the values.
										if (siteName != null) {
											criteria_values.put(siteName);
										}
									}
								}
								else if("Department".equals(fieldName)){
									cri = new Criteria(Column.getColumn("UserCriteriaDepartmentValues", "CRITERIAID"), id, 0);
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
					cri = new Criteria(Column.getColumn("HelpDeskStatusDefinition", "ID"), statusId, 0);
					rowObj = dObject.getRow("HelpDeskStatusDefinition", cri);
					if (rowObj != null) {
						JSONObject statusJSON = new JSONObject();
						statusJSON.put("id", statusId);
						statusJSON.put("name", rowObj.get("INTERNAL_NAME"));
						helpdesk.put("status", statusJSON);
					}

					// Adding type details
					cri = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "ID"), typeId, 0);
					rowObj = dObject.getRow("HelpDeskTypeDefinition", cri);
					if (rowObj != null) {
						JSONObject typeJSON = new JSONObject();
						typeJSON.put("id", typeId);
						typeJSON.put("name", rowObj.get("INTERNAL_NAME"));
						helpdesk.put("type", typeJSON);
					}

					// Adding Owner details
					JSONArray ownedByArray = new JSONArray();
					cri = new Criteria(Column.getColumn("HelpDeskOwners", "HELPDESKID"), helpdeskId, 0);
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

	protected Long getUserDefaultHelpdesk(HttpServletRequest request, HttpServletResponse response) throws Exception {

		Long helpdeskId = null;

		try {
			// A missing cookie reaches Long.valueOf as null and throws NumberFormatException,
			// which is caught below. Math.abs turns "-5" into 5.
			helpdeskId = Math.abs(Long.valueOf(getCookieValue(request, "PORTALID")));
		}
		catch (NumberFormatException npe) {
			out.log(Level.INFO, "Service desk instance ID not found in Cookie");
		}

		// An unknown cookie ID is discarded so the user's default is used instead.
		if (helpdeskId != null && !isValidHelpdeskId(helpdeskId)) {
			helpdeskId = null;
		}

		Long loggedUserId = MDHThreadLocal.getUserId();

		// This is a one-shot session flag. It is removed from the session and copied to the
		// request, so only the first request after login recomputes the helpdesk. A missing
		// attribute gives false.
		Boolean isUserLoggingIn = Boolean.valueOf((String) request.getSession().getAttribute("isUserLoggingIn"));

		if(isUserLoggingIn){
			request.getSession().removeAttribute("isUserLoggingIn");
			request.setAttribute("isUserLoggingIn", isUserLoggingIn.toString());
		}

		// On login the cookie is ignored and the helpdesk comes from the user's default.
		if (helpdeskId == null || isUserLoggingIn) {

			if (loggedUserId != null) {
				helpdeskId = getUserDefaultHelpdesk(loggedUserId, request);

				if(response != null){
					if (!MDHThreadLocal.isRequestFromSDPMobileNative()) {
						// Max age -1 makes a session cookie that ends when the browser closes.
						// Native mobile requests get no cookie.
						Cookie cookie = new Cookie("PORTALID", helpdeskId.toString());
						cookie.setPath("/");
						cookie.setMaxAge(-1);
						response.addCookie(cookie);
					}
				}
			}
			else {
				// Users who are not logged in fall back to defaultHelpDesk, which starts as 1.
				helpdeskId = defaultHelpDesk;
			}
		}

		// A New helpdesk moves to Pre-Production the first time a portal owner who is also a
		// portal technician resolves it.
		if (helpdeskId != null && "New".equals(getHelpdeskStatus(helpdeskId))) { // No I18N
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
	 * The request parameter wins over the header unless checkHeaderOnly is set. A non-numeric
	 * value throws, is caught, and falls through to the defaults.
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
		// A thread user with no "LoggedUserId" in the session gets the default helpdesk ID instead
		// of cookie handling.
		if (MDHThreadLocal.getUserId() != null && request.getSession().getAttribute("LoggedUserId") == null) {
			return getDefaultHelpdeskId();
		}

		return response == null ? getUserDefaultHelpdesk(request) : getUserDefaultHelpdesk(request, response);
	}

	/**
	 * Null is invalid. A positive ID is valid only if it is active, retired or license expired.
	 * Zero and negative IDs are valid only during org admin operations.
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
	 * Finds the allocated block holding the value, with both ends inclusive. For example, block
	 * 1001–2000 and range 1500 give 1001. The helpdesk being created is checked last, because it
	 * is not yet in the allocated details. Throws when no block matches.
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

	public Long getStartSeqenceValue(Long helpdeskID) throws Exception {
		CustomMap<Long, CustomMap<Long, Long>> allocatedSequenceDetails = getAllocatedSequenceDetails(false);
		if (helpdeskID != null) {
			if (allocatedSequenceDetails.containsKey(helpdeskID)) {
				Map<Long, Long> sequenceDetails = allocatedSequenceDetails.get(helpdeskID);
				List<Long> sequences = new ArrayList<Long>(sequenceDetails.keySet());
				// Returns the highest start, which is the latest block. For example, starts {1,
				// 5001, 10001} give 10001.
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
	 * True only when the batch ends past the end of the helpdesk's block that holds the batch
	 * start. For example, block 1001–2000 and batch 1901–2100 give true. A non-positive start, a
	 * block not owned by this helpdesk, or any exception gives false.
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
		Long helpdeskID = MDHThreadLocal.getHelpdesk();
		// While a helpdesk is being created, its new ID replaces the thread's helpdesk.
		if(isHelpDeskCreationInProcess()) {
			helpdeskID = getNewHelpDeskId();
		}
		return getAllowedRange(helpdeskID);
	}

	/**
	 * Returns an empty map for a null ID, or for an ID that is neither allocated nor the one being
	 * created.
	 */
	public Map<Long, Long> getAllowedRange(Long helpdeskID) throws Exception {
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

}
