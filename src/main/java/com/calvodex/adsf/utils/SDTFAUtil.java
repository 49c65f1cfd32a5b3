/*
 * Keeps two-factor enrollment data in step with user account changes, and reports whether
 * two-factor authentication is on. handleME1FWUserEnrollmentDetails dispatches on an action
 * string. Deletions remove enrollments and session state, while user or domain renames are written
 * into three enrollment and trust tables through updateUserNameAndDomainName. When a user's email
 * changes, the rename runs first and the mail-authenticator check follows.
 */
package com.calvodex.adsf.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.state.StateManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDTFAUtil
{
	private static SDTFAUtil sdTFAUtil = null;
	
	// servletURL
	public static String adsAuthenticatorServletURL = "/adsAuthenticator";

	public static String restAPITwoFactorAction = "/RestAPI/TwoFactorAction";
	
	public static String restAPIWCTwoFactorAction = "/RestAPI/WC/TwoFactorAction";

	/**
	 * Looks up the instance registered under TFA_UTIL on every call and falls back to a new
	 * SDTFAUtil when that yields null; the static field is overwritten each time rather than
	 * reused.
	 */
	public static SDTFAUtil getInstance() throws Exception
	{
		sdTFAUtil = (SDTFAUtil) ServiceDeskUtil.getUtilClassInstance("TFA_UTIL", null);
		if (sdTFAUtil == null)
		{
			sdTFAUtil = new SDTFAUtil();
		}
		return sdTFAUtil;
	}

	/**
	 * The login, domain and user id overloads ignore their arguments, so enablement is global
	 * rather than per user.
	 */
	public boolean isTwoFactorAuthEnabled(String loginName, String domainName)
	{
		return isTwoFactorAuthEnabled();
	}

	public boolean isTwoFactorAuthEnabled(Long userId)
	{
		return isTwoFactorAuthEnabled();
	}

	public boolean isTwoFactorAuthEnabled()
	{
		return ADSTwoFactorHandler.isTwoFactorAuthEnabled();
	}

	/**
	 * Writes fixed module and entity values into the caller's map, replacing anything already
	 * stored under those keys.
	 */
	public void populateParamMapForGlobalTFA(Map<String, Object> paramMap)
	{
		paramMap.put("module", "tfa");
		paramMap.put("entityId", 2L);
	}

	public void handleME1FWUserEnrollmentDetails(String action, JSONObject tfaArguments) throws Exception
	{
		// Actions other than userDelete, domainUpdate and userUpdate are ignored without error.
		if (action.equals("userDelete"))
		{
			deleteUserEnrollment(tfaArguments);
			StateManager.deleteState(tfaArguments.getLong("delUserID"));
		}

		else if (action.equals("domainUpdate"))
		{
			Object domainName = tfaArguments.get("domainName");
			Object oldDomainName = tfaArguments.get("domainNameOld");
			// Passing null logins makes the update consider only the domain columns.
			updateUserNameAndDomainName(null, null, domainName, oldDomainName);
		}

		else if (action.equals("userUpdate"))
		{
			Object loginName = tfaArguments.get("loginName");
			Object oldLoginName = tfaArguments.get("oldLoginName");
			// A JSON null domain becomes the "-" placeholder; otherwise the domain arrives as an
			// object whose name field is used.
			Object domainName = tfaArguments.get("domainName").toString().equals("null") ? "-" : tfaArguments.getJSONObject("domainName").get("name");
			Object oldDomainName = tfaArguments.get("oldDomainName").toString().equals("null") ? "-" : tfaArguments.getJSONObject("oldDomainName").get("name");
			Object oldEmailID = tfaArguments.get("oldEmailID");
			Object newEmailID = tfaArguments.get("newEmailID");
			
			if (!oldEmailID.equals(newEmailID))
			{
				// The rename runs before the email check because that check looks up enrollments
				// under the new login and domain names.
				updateUserNameAndDomainName(loginName, oldLoginName, domainName, oldDomainName);
				deleteUserEnrollmentIfEmailUpdated(tfaArguments);
			}
			else
			{
				updateUserNameAndDomainName(loginName, oldLoginName, domainName, oldDomainName);
			}
		}
	}
	
	/**
	 * Deletes all enrollments and session state for userID only when the new login and domain have
	 * a row under the TFA_MAIL_AUTHENTICATOR mode; the selected columns are never read, only
	 * whether any row matched.
	 */
	private void deleteUserEnrollmentIfEmailUpdated(JSONObject tfaArguments) throws Exception
	{
		String loginName = tfaArguments.get("loginName").toString();
		String domainName = tfaArguments.get("domainName").toString().equals("null") ? "-" : tfaArguments.getJSONObject("domainName").get("name").toString();
		long userID  = Long.parseLong(tfaArguments.get("userID").toString());
				
		SelectQuery squery = new SelectQueryImpl(Table.getTable("ADSTFAProviderModes"));
		// The left join ties each provider mode to its enrollment rows by MODE_ID, so the mode
		// name can be filtered together with the enrollment's login and domain.
		Join join = new Join("ADSTFAProviderModes", "ADSTFAUserEnrollment", new String[]
		{ "MODE_ID" }, new String[]
		{ "MODE_ID" }, QueryConstants.LEFT_JOIN);
		squery.addJoin(join);
		
		squery.addSelectColumn(new Column("ADSTFAUserEnrollment", "ATTRIBUTE_VALUE"));
		squery.addSelectColumn(new Column("ADSTFAUserEnrollment", "LOGIN_NAME"));
		squery.addSelectColumn(new Column("ADSTFAUserEnrollment", "DOMAIN_NAME"));
		
		Criteria crit = new Criteria(Column.getColumn("ADSTFAUserEnrollment", "LOGIN_NAME"), loginName, QueryConstants.EQUAL, false);
		crit = crit.and(new Criteria(Column.getColumn("ADSTFAUserEnrollment", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
		crit = crit.and(new Criteria(Column.getColumn("ADSTFAProviderModes", "MODE_NAME"), "TFA_MAIL_AUTHENTICATOR", QueryConstants.EQUAL, false));
		
		squery.setCriteria(crit);
		DataObject dobj = ResourcesUtil.getInstance().get(squery);
		
		if (!dobj.isEmpty())
		{
			JSONArray userIds = new org.json.JSONArray();
			userIds.put(userID);
			ADSTwoFactorHandler.deleteUserEnrollment(userIds);
			StateManager.deleteState(userID);
		}
	}

	private void deleteUserEnrollment(JSONObject tfaArguments)
	{
	JSONArray userIds = new org.json.JSONArray();
	userIds.put(tfaArguments.get("delUserID"));

	ADSTwoFactorHandler.deleteUserEnrollment(userIds);
	}

	/**
	 * Applies one rename to three tables that share LOGIN_NAME and DOMAIN_NAME columns; for
	 * example, domain corp renamed to sales with null logins sets DOMAIN_NAME to SALES wherever it
	 * equals corp.
	 */
	private void updateUserNameAndDomainName(Object loginName, Object oldLoginName, Object domainName, Object oldDomainName) throws Exception
	{
		String[] tableNames = new String[3]; 
		String[] loginColumns = new String[3]; 
		String[] domainColumns = new String[3]; 

		tableNames[0] = "ADSTFAUserEnrollment";   
		loginColumns[0] = "LOGIN_NAME";
		domainColumns[0] = "DOMAIN_NAME";
		
		tableNames[1] = "ADSTFABVCUserEnrollement";
		loginColumns[1] = "LOGIN_NAME";
		domainColumns[1] = "DOMAIN_NAME";
		
		tableNames[2] = "ADSTFATrust";
		loginColumns[2] = "LOGIN_NAME";
		domainColumns[2] = "DOMAIN_NAME";
		
		for (int i = 0; i < tableNames.length; i++)
		{
		UpdateQuery updateQuery = new UpdateQueryImpl(tableNames[i]);
	
		// The login changes only when an old login was supplied and differs; the domain is stored
		// upper-cased, so domainName must be a String.
		if ((oldLoginName != null) && (!loginName.equals(oldLoginName)))
		{
			updateQuery.setUpdateColumn(loginColumns[i], loginName);
		}
		if (!domainName.equals(oldDomainName))
		{
			updateQuery.setUpdateColumn(domainColumns[i], ((String) domainName).toUpperCase());
		}
		
		// No query is issued for a table when neither column changed.
		if (updateQuery.getUpdateColumns().size() != 0)
		{
			Criteria loginNameCriteria = null;
			// Rows are matched on the old domain, and also on the old login when one was given.
			Criteria domainNameCriteria = new Criteria(Column.getColumn(tableNames[i], domainColumns[i]), oldDomainName, QueryConstants.EQUAL);
				
			if (oldLoginName != null)
			{
				loginNameCriteria = new Criteria(Column.getColumn(tableNames[i], loginColumns[i]), oldLoginName, QueryConstants.EQUAL);
			}
			updateQuery.setCriteria(domainNameCriteria.and(loginNameCriteria));
			ResourcesUtil.getInstance().update(updateQuery);
			}
		}
	}
}
