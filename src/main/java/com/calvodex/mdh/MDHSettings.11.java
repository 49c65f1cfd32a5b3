package com.calvodex.mdh;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.swissqlapi.sql.statement.select.FromTable;
import com.adventnet.swissqlapi.sql.statement.select.WhereExpression;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MDHSettings {

	private Boolean isAssetBuild = null;

	/**
	 * Reads whether users may pick a preferred portal, using the common cache
	 * before falling back to GlobalConfig.
	 */
	public boolean isAllowedPreferredPortalForUsers() throws Exception {
		boolean is_allowed = false;
		try {
			// The preferred-portal option is read only when there is no organization default
			// portal; otherwise false is returned.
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
							0);
					cri = cri.and(Column.getColumn("GlobalConfig", "PARAMETER"),
							"Is_Allowed_Preferred_Portal_For_Users", 0);
					DataObject dObject = getAllHelpdeskData("GlobalConfig", cri);
					// When no GlobalConfig row exists, nothing is cached, so every call queries
					// again and returns false.
					if (dObject.containsTable("GlobalConfig")) {
						is_allowed = Boolean.valueOf(dObject.getFirstRow("GlobalConfig").getString("PARAMVALUE"));
						cacheRepository.addToCommonCache("IS_ALLOWED_PREFERRED_PORTAL_FOR_USERS", is_allowed, tables);
					}
				} else {
					is_allowed = isAllowedObj;
				}
			}
		} catch (Exception e) {
			// Any failure here is reported as not allowed.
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
			// A user with one or no accessible portal is never redirected.
			if (accessiblePortals.size() > 1) {
				String uri = request.getRequestURI();
				boolean externalFrame = false;
				externalFrame = "true".equals(request.getParameter("externalframe")) ? true : false;
				// Integration frames, approval links and requests that name a PORTALID keep their
				// target page.
				if ("/ExternalIntegration.do".equals(uri) || "/externalCommFrame.do".equals(uri)
						|| "/servlet/ApprovalAuthServlet".equals(uri) || request.getParameter("PORTALID") != null
						|| externalFrame) {
				} else {
					Long orgDefaultPortalID = getOrganizationDefaultPortalID();
					// With no organization default, the user is redirected unless preferred
					// portals are allowed and the user has a default helpdesk.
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
		// An empty string is returned when the portal has no logo row.
		String logo_path = "";
		DataObject dObj = getHelpDeskDetailsDOCache();
		Row row = dObj.getRow("HelpDeskLogo",
				new Criteria(Column.getColumn("HelpDeskLogo", "HELPDESKID"), helpdeskId, 0));
		if (row != null) {
			Long userID = MDHUsers.getInstance().getUserId();
			if (userID != null) {
				logo_path = "/api/v3/portals/" + helpdeskId + "/images/" + row.get("MEDIAID");
			} else {
				logo_path = "/api/v3/portals/" + helpdeskId + "/images/" + row.get("MEDIAID") + "?key="
						+ InlineImageUtil.getInstance().getImageToken("portal", helpdeskId, userID);
			}
			// "thumb" maps to 50x50 and "original" is kept as is; any other value, e.g. "medium",
			// becomes 120x120. A null value adds no res parameter.
			if (imageResolution != null) {
				if ("thumb".equals(imageResolution)) {
					imageResolution = "50x50";
				} else if (!"original".equals(imageResolution)) {
					imageResolution = "120x120";
				}
				if (userID != null) {
					logo_path = logo_path + "?res=" + imageResolution;
				} else {
					// The anonymous path already carries "?key=", so the resolution has to be
					// appended with "&" instead.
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
						// Only the first url-pattern of each servlet-mapping is collected. An
						// alias conflicts when "/" plus the alias equals one of them exactly, e.g.
						// "api" against "/api".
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
				// A JSON null alias becomes a Java null, which validation lets through.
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
						// A rule belongs to this portal when one "&" segment holds PORTALID=<id>.
						// For example, "/HomePage.do?isFirstLogin=true&PORTALID=5" yields the
						// segment "PORTALID=5".
						String[] instanceAliasUrlParamters = instanceAliasUrl.split("&");
						for (String parameter : instanceAliasUrlParamters) {
							if (parameter.contains("PORTALID")) {
								String[] paramterNameValue = parameter.split("=");
								if (paramterNameValue.length == 2
										&& paramterNameValue[1].equals(inputJSON.get("id").toString())) {
									flag = true;
									// A non-blank alias rewrites the rule's "from" pattern in
									// place; a null or blank alias marks the rule for removal.
									if(inputJSON.get("alias_url") != JSONObject.NULL && !inputJSON.get("alias_url").toString().trim().isEmpty()) {
										eElement.getElementsByTagName("from").item(0)
													.setTextContent("^/portal/" + inputJSON.get("alias_url").toString() + "$");
										break;
									}
									else {
										// Removal is deferred because the NodeList from
										// getElementsByTagName is live; removing a rule inside the
										// loop would shift the later indexes and skip a rule.
										nodesToBeDeleted.add(eElement);
										break;
									}
								}
							}
						}
					}
				}
				// A new rule is added only when no rule matched this portal and the alias is
				// non-blank. It goes under the first urlrewrite element.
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
				// The file is written back even when no rule changed.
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
		// Opening the FileWriter truncates the file before the transform runs; a transform failure
		// is only printed, so the caller gets no exception.
		FileWriter writer = new FileWriter(writeFile);
		try {
			TransformerFactory fac = TransformerFactory.newInstance();
			// Empty strings block external DTD and stylesheet access during serialization.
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
			// ["A","B","C"] gives "A, B and C" and ["A"] gives "A". An empty array gives "".
			// Results longer than 50 characters keep the first 50 plus "...".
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
						0));
		DataObject dObject = PersistenceUtil.getPersistence().constructDataObject();
		Long helpdeskId, addedby = null;
		Long currentTime;
		// During helpdesk creation the entry uses the thread's helpdesk, the current time and the
		// current user. Otherwise it uses the default helpdesk, ADDEDON 1 and the system user.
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
		// The MEDIAID read from the unsaved MediaDetails row links the HelpDeskLogo row to it.
		// Both rows are persisted in the single add call.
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
			// Long.valueOf throws NumberFormatException on a non-numeric value; a missing entry
			// returns null.
			return Long.valueOf(helpdeskID);
		}
		return null;
	}

	private void authorizePortalAccess() throws Exception {
		// The check is skipped outside an MDH setup, after the filter has authorized ESM access,
		// or while a helpdesk operation runs.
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

			// A known user is refused when the helpdesk is missing or invalid. A user who is not a
			// portal user is also refused, unless an org-admin operation or skipped validation
			// applies.
			if (defaultHelpDeskId == null || ((!MDHThreadLocal.isOrgAdminOperationEnabled()
					&& !MDHUsers.getInstance().isPortalUser(userId) && !MDHThreadLocal.skipUserValidation())
					|| !getInstance().isValidHelpdeskId(defaultHelpDeskId))) {
				return false;
			}
		}

		// Web requests to a restricted-access helpdesk are refused even when no user is set.
		if (defaultHelpDeskId != null && MDHThreadLocal.isRequestFromWeb()) {
			if (getInstance().isRestrictedAccessHelpdesk(defaultHelpDeskId, userId)) {
				return false;
			}
		}
		return true;
	}

	public Long getMaxHelpDeskCount() throws Exception {
		// Long.parseLong throws NumberFormatException when the value is missing or not numeric.
		return Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_HELPDESK_COUNT", "ESM"));
	}
}
