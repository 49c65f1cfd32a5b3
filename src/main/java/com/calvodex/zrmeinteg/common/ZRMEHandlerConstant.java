/*
 * Shared constants for the analytics reporting integration: configuration keys, schedule and
 * template names, sync status strings, error codes, OAuth endpoint paths and scopes, and file
 * paths built with File.separator so they match the host OS. Most entries are final literals.
 * ZROP_TPLT_EMAILID, WORKLOG_MODULE and ME_SERVICEDESK_PLUS_ANALYTICS start as null and are filled
 * by the static block when the class loads, according to the license type that ServiceDeskUtil
 * reports. Because that block runs on first use of the class, those three values reflect the
 * license as seen at that moment. A few label fields are public and not final, so any caller can
 * reassign them.
 */
package com.calvodex.zrmeinteg.common;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ZRMEHandlerConstant 
{

	/**
	 * Operation codes for add, update and delete, numbered 1 to 3 as Long values.
	 */
	public static final Long OPERATION_ADD = 1L;
	public static final Long OPERATION_UPDATE = 2L;
	public static final Long OPERATION_DELETE = 3L;

	/**
	 * Prefix pair: EVERYAT is EVERYHOUR followed by the ATSYMBOL character.
	 */
	public static final String EVERYAT = "E:@";
	public static final String EVERYHOUR = "E:";

	public static final String AT = "At";
	public static final String REPEAT = "Repeat";
	public static final String EMAILID = "EmailID";

	public static final String MODULENAME = "aplusInteg";
	public static final String ATKEY = "ATKey";
	public static final String IS_SSO_ENABLED = "isSSOEnabled";
	public static final String ORG_ID = "orgId";

	public static final String FROMDATE = "FromDate";
	
	public static final String URL = "URL";
	/**
	 * Not final, so this label and the two below can be reassigned at runtime by any class.
	 */
	public static String report_server_product_name="Zoho Analytics";
	public static String zr_email_label="Zoho Email Id";
	public static String zr_atkey_label="Auth Token key";
	
	
	public static final String ACCOUNTS_URL = "ACCOUNTSURL";

	public static final String ZROP = "ZROP";

	public static final String DAYTIME = "DayTime";

	public static final String EVERYDAY = "EveryDay";

	public static final String ATSYMBOL = "@";
	public static final String COLON = ":";
	/**
	 * Null until the static block below assigns it based on the license type.
	 */
	public static String ZROP_TPLT_EMAILID = null;
	public static final String QUERY = "Query";
	public static final String TPLT_EMAILID = "TPLT_EmailID";
	public static final String TPLT_DBKEY = "TPLT_DBKey";
	public static final String DATABASEID = "DBID";
	public static final String NONE = "None";
	/**
	 * A -1 value kept as a long.
	 */
	public static final long NEGATIVEONE = -1L;

	public static final String APLUSVERSION = "APLUSVersion";
	public static final String APLUSCOMPACTVERSION = "APLUSCompactVersion";

	public static final String EMPTYSTRING = "";
	/**
	 * Assigned in the static block; the SCP branch uses a different module name from the other two
	 * branches.
	 */
	public static String WORKLOG_MODULE = null;

	public static final String HOUR = "Hours";

	public static final String ZRSCHEDULETEMPLATENAME = "ZRScheduleDataUploaderTemplate";

	public static final String STARTDATEFORMAT = "yyyy-MM-dd HH:mm:ss";

	public static final String RUNNING = "Running";
	public static final String SCHEDULED = "Scheduled";

	public static final String FAILED = "Failed";
	public static final String SUCCESS = "Success";
	public static final String OAUTH_SUCCESS = "OAUTHSUCCESS";

	public static final String TRUNCATEADD = "TRUNCATEADD";
	public static final String UPDATEADD = "UPDATEADD";
	public static final String APPEND = "APPEND";
	public static final String NOT_SCHEDULED = "Not Scheduled";
	/**
	 * Integer limit for the instant sync feature.
	 */
	public static final int INSTANT_SYNC_FEATURE_LIMIT = 7;

	public static final String ZRSCHEDULEDATAUPLOADER = "ZRScheduleDataUploader";

	public static final String UPLOAD = "upload";

	public static final String STATUS = "status";
	public static final String ERRORCODE = "errorcode";

	public static final String EXITTIMEVALUE = "Minutes";
	public static final String EVERYMONTH = "EveryMonth";
	public static final String HUGEDATAMONTHLIMIT = "HugeDataMonthLimit";
	public static final String ZRCLEANUPSCHEDULETEMPLATE = "ZRCleanUpScheduleTemplate";
	public static final String ZRCLEANUPSCHEDULE = "ZRCleanUpSchedule";

	public static final String USEPROXY = "USEPROXY";
	public static final String PROXYHOST = "PROXYHOST";
	public static final String PROXYPORT = "PROXYPORT";
	public static final String ZRDATABASENAME = "ZRDatabaseName";
	public static final String CREDENTIALID = "CredentialID";
	public static final String PROXYUSERNAME = "PROXYUSERNAME";
	public static final String PROXYPASSWORD = "PROXYPASSWORD";

	public static final String ME_ASSETEXPLORER_ANALYTICS = "ME AssetExplorer Analytics";
	public static String ME_SERVICEDESK_PLUS_ANALYTICS = null;

	public static final String ZOHO_SKIP_SYSTEMTABLE_CHECK = "ZOHO_SKIP_SYSTEMTABLE_CHECK";
	public static final String INITIAL_UPLOAD = "Initial";
	public static final String REGULAR_UPLOAD = "Regular";
	public static final String APLUS_SERVER_URL = "APLUS_SERVER_HOST";
	public static final String INTEGRATED_AP = "INTEGRATED_AP";
	public static final String INTEGRATED_ZA = "INTEGRATED_ZA";
	public static final String PORTAL_IDS = "PORTAL_IDS";
	public static final String API_CALLS_LIMIT = "API_CALLS_LIMIT";
	/**
	 * 60000 milliseconds, which is one minute.
	 */
	public static final Long API_CALLS_WAIT_TIME = 60000L;
	/**
	 * These two error codes are compared as strings, while DATABASE_FOUND_ERROR below is an int.
	 */
	public static final String NETWORK_CONNECTION_ERROR = "100001";
	public static final String DB_SIZE_LIMIT_ERROR = "6001";
	public static final int DATABASE_FOUND_ERROR = 7103;
	public static final int SCHEDULE_TIME_OUT = 600;
	/**
	 * 96 hours, which is four days.
	 */
	public static final int REGULAR_SYC_FAILURE_HOURS = 96;
	public static final long LOG_READER_SYNC_INTERVAL = 1;
	public static final String REPORTS_SUPPORT_MAILID = "ZOHO_SUPPORT_MAILID";
	public static final String ZOHO_REPORT_SUPPORT_MAILID = "support@reports.example";
	public static final String ZOHO_IMPORT_TIMEZONE = "ZOHO_IMPORT_TIMEZONE";
	public static final String VALUES = "Values";
	public static final String CLEARLISTTIME = "ClearListTime";
	/**
	 * Same relative path as ZRMEMODULE_REFERENCE_PATH; on a Unix host both resolve to
	 * /sync/conf/ZRMEModules.xml.
	 */
	public static final String ZRMEMODULES_XML_FILE_NAME = File.separator + "sync" + File.separator + "conf" + File.separator + "ZRMEModules.xml";
	public static final String ZOHO_CREATEDBYSERVICE = "CreatedByService";
	public static final String ZOHO_AECREATEDBYSERVICE = "AECreatedByService";
	public static final String RECORDING_FW_STATUS = "RecordingFW_Status";
	public static final String COUNT = "Count";
	public static final String ZR_ERROR_LOG_ATKEY = "ZRLog_ATKey";
	public static final String ZR_ERROR_LOG_EMAILID = "integration-errorlog@reports.example";
	public static final String ZR_ERROR_LOG_DATABASE_NAME = "SDP Error Logs";
	public static final String ZR_ERROR_LOG_TABLE = "ErrorTable";
	/**
	 * Integer levels ERROR=1, INFO=2 and UNKNOWNACTION=4; the value 3 is not used here.
	 */
	public static final int ERROR = 1;
	public static final int INFO = 2;
	public static final int UNKNOWNACTION = 4;

	/**
	 * Runs once at class load. MSP is tested first, so if both license checks returned true the
	 * MSP values would win, and the else branch applies when neither check matches.
	 */
	static 
	{
		if(ServiceDeskUtil.isMSPLicense())
		{
			ZROP_TPLT_EMAILID = "msp-template-users@reports.example";
			WORKLOG_MODULE = "WorkLog";
			ME_SERVICEDESK_PLUS_ANALYTICS = "ME ServiceDesk Plus MSP Analytics";
		}
		else if(ServiceDeskUtil.isSCPLicense())
		{
			ZROP_TPLT_EMAILID = "template@vendor.example";
			WORKLOG_MODULE = "Time Entry";
			ME_SERVICEDESK_PLUS_ANALYTICS = "ME SupportCenter Plus Analytics";
		}
		else
		{
			ZROP_TPLT_EMAILID = "template-users@reports.example";
			WORKLOG_MODULE = "WorkLog";
			ME_SERVICEDESK_PLUS_ANALYTICS = "ME ServiceDesk Plus Analytics";
		}
	}

	/**
	 * Paths with a leading separator appear meant to be appended to a base directory, whereas
	 * UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH starts with "zreports" and has no leading separator.
	 */
	public static final String DATABASE_SQL_QUERIES_XML_PATH = File.separator + "uploadtool" + File.separator + "conf" + File.separator + "database_sql_queries.xml";
	public static final String DATABASE_SQL_QUERIES_XML_REFERENCE_PATH = File.separator + "reference" + File.separator + "database_sql_queries.xml";
	public static final String UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH = "zreports" + File.separator + "uploadtool" + File.separator + "conf" + File.separator + "common_params.conf";
	public static final String CONFIG_RECORDS_TABLES_XML = File.separator + "recorder" + File.separator + "conf" + File.separator + "ConfigRecordTables.xml";
	public static final String UPLOADTOOL_UPLOAD_STATUS_XML_PATH = File.separator + "uploadtool" + File.separator + "uploadstatus" + File.separator + "uploadstatus.xml";

	/**
	 * Only the reference is final; the HashSet itself stays mutable, so any caller could add or
	 * remove parameter names.
	 */
	public static final Set<String> WANTED_PARAMS_FOR_API = new HashSet<String>(Arrays.asList("ZOHO_DELIMITER", "ZOHO_SKIP_SYSTEMTABLE_CHECK", "ZOHO_MATCHING_COLUMNS", "ZOHO_SUPPORT_MAILID",
			"ZOHO_CREATE_TABLE", "ZOHO_SKIPTOP", "DBOWNER_EMAIL_ADDRESS", "ZOHO_UPDATE_NULL_FOR_NEGATIVEVALUE", "ZOHO_DATE_FORMAT", "ZOHO_FILE_ENCODING", "ZOHO_CANOVERRIDE", "ZOHO_UPLOADTOOL",
			"ZOHO_QUOTED", "ZOHO_AUTO_IDENTIFY", "ZOHO_SELECTED_COLUMNS", "USER_EMAIL_ADDRESS", "ZOHO_ON_IMPORT_ERROR", "ZOHO_IMPORT_TIMEZONE", "ZOHO_COMMENTCHAR"));
	public static final String UPLOADTOOL_TEMP_FOLDER_PATH = File.separator + "uploadtool" + File.separator + "temp";
	/**
	 * Linux and Windows variants of the upload script differ only in the .sh or .bat extension.
	 */
	public static final String UPLOADTOOL_SCRIPT_FILE_PATH_LINUX = "zreports" + File.separator + "uploadtool" + File.separator + "bin" + File.separator + "UploadFromDB.sh";
	public static final String UPLOADTOOL_SCRIPT_FILE_PATH_WINDOWS = "zreports" + File.separator + "uploadtool" + File.separator + "bin" + File.separator + "UploadFromDB.bat";
	public static final String UPLOADTOOL_CONNECTION_PARAMS_PATH = File.separator + "uploadtool" + File.separator + "conf" + File.separator + "database_connection_params.conf";

	public static final String ZRMEMODULE_COPY_PATH = File.separator + "reference" + File.separator + "ZRMEModulesCopy.xml";
	/**
	 * Temporary counterpart of ZRMEMODULE_COPY_PATH, kept in the same reference directory.
	 */
	public static final String ZRMEMODULE_COPY_TEMP_PATH = File.separator + "reference" + File.separator + "ZRMEModulesCopy_temp.xml";
	public static final String ZRMEMODULE_REFERENCE_PATH = File.separator + "sync" + File.separator + "conf" + File.separator + "ZRMEModules.xml";
	public static final String ZRME_NEWMODULES_PATH = File.separator + "newmodules";
	public static final String ZRME_MIGRATION_PATH = File.separator + "migration";
	/**
	 * Each processed folder sits directly under its matching newmodules or migration folder.
	 */
	public static final String ZRME_NEWCHANGES_PROCESSED_PATH = File.separator + "newmodules" + File.separator + "processed";
	public static final String ZRME_MIGRATION_PROCESSED_PATH = File.separator + "migration" + File.separator + "processed";
	public static final String ZRME_POPULATE_ALL_MODULES = "AllModules";
	
	public static final String ZREPORTS = File.separator+"zreports";
	/**
	 * Equals ZREPORTS followed by the separator and "reference".
	 */
	public static final String ZREPORTS_TEMPLATE = File.separator + "zreports"+File.separator+"reference";

	public static final String ZCREATOR_APLUSQS_CLIENTID = "ZCreatorQS_ClientId";
	public static final String ZCREATOR_APLUSQS_CLIENTSECRET = "ZCreatorQS_CS";
	public static final String ZCREATOR_APLUSQS_REFRESHTOKEN = "ZCreatorQS_RT";

	public static final String OAUTHAUTHURL = "OAUTH_AUTH_URL";
	public static final String OAUTHTOKENURL = "OAUTH_TOKEN_URL";
	public static final String OAUTHSCOPE = "OAUTH_SCOPE";
	public static final String APLUSOAUTHSCOPE = "APLUS_OAUTH_SCOPE";
	public static final String AE_WORKSPACE_DESC="CalvoDex AssetExplorer Analytics reporting workspace providing insightful reports and dashboards.";
	public static final String APLUSCLOUDOAUTHSCOPE = "APLUSCLOUD_OAUTH_SCOPE";
	/**
	 * Holds the key string exactly as spelled, including "INTERGRATION"; lookups must use the same
	 * spelling.
	 */
	public static final String ENABLE_ZAINTEG 	= "ENABLE_ZA_INTERGRATION";
	
	/**
	 * Relative endpoint paths, joined to an accounts base URL stored under ACCOUNTS_URL.
	 */
	public static final String OAUTHAUTHURL_VALUE = "/oauth/v2/auth";
	public static final String OAUTHTOKENURL_VALUE = "/oauth/v2/token";
	public static final String OAUTHSCOPE_VALUE = "ZohoAnalytics.fullaccess.all";
	/**
	 * Five comma-separated scopes in a single string.
	 */
	public static final String APLUS_OAUTHSCOPE_VALUE = "ZROP.modeling.all,ZROP.metadata.all,ZROP.usermanagement.all,ZROP.share.all,ZROP.data.all";
	public static final String APLUSCLOUD_OAUTHSCOPE_VALUE = "MEAplus.fullaccess.all";
	
	public static final String CLIENTID = "clientid";
	public static final String CLIENTSECRET = "clientsecret";
	public static final String REFRESHTOKEN = "refreshtoken";
	
	/**
	 * Relative servlet URI that already includes the module query parameter.
	 */
	public static final String ZROAUTHINITURI = "/servlet/OauthServlet?module=aainteg";

	public static final String UDF_FIELD_SUFFIX = "UDF_FIELD_SUFFIX";
	
	/**
	 * Stored as an int.
	 */
	public static final int SSO_APLUSBUILD=5060;
}
