-- persistence
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SECURITY_SETTINGS', 'DISABLED_HTTP_METHODS', '');

-- schedules, notifications and the admin utilities
INSERT INTO TaskEngine_Task (TASK_NAME) VALUES ('RequestAgingTemplate'), ('ScheduleWorkstation'), ('RediscoverWorkstation'),
  ('CleanupAudit'), ('DataArchiveTemplate'), ('FosReplicationTemplate'), ('ComplianceCalculationTemplate'),
  ('OPToODZipCreationTemplate'), ('OPToODDataUploadTemplate'), ('ZRScheduleDataUploaderTemplate'), ('ZRCleanUpScheduleTemplate');
INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('RequestAgingSchedule'), ('WorkstationSchedule'), ('WorkstationRediscovery'),
  ('CleanupAuditSchedule'), ('DataArchiveSchedule'), ('FosSchedule'), ('ComplianceCalculation'),
  ('OPToODZipCreationSchedule'), ('OPToODDataUploadSchedule');
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME) SELECT SCHEDULE_ID, 1, 'Days' FROM Schedule;
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('BACKUPSCHEDULE', 'CLEANUP', '30'),
  ('IsRemoteServer', 'IsRemoteServer', 'false'), ('OPtoODMigration', 'isEnabled', 'false'), ('CustomModule', 'enabled', 'false'),
  ('Notification', 'HtmlNotification', 'true'), ('Notification', 'IntelligentNotification', 'false'),
  ('FileAttachment', 'MaxSize', '10');
INSERT INTO Connectivity_Status (STATUS) VALUES (NULL);
INSERT INTO ProjectRoles (ROLENAME) VALUES ('Project Admin'), ('Project Manager'), ('Team Leader'), ('Team Member');
INSERT INTO SDModules (MODULENAME, ISENABLED) VALUES ('Assets', TRUE), ('ProblemModule', TRUE), ('ChangeModule', TRUE),
  ('ServiceCatalog', TRUE), ('Projects', TRUE), ('CMDB', TRUE), ('PurchaseRequest', TRUE), ('Space', FALSE), ('Fos', FALSE);
-- portals
INSERT INTO HelpDeskStatusDefinition (ID, NAME, INTERNAL_NAME) VALUES (1, 'New', 'New'), (2, 'Pre-Production', 'Pre-Production'), (3, 'Production', 'Production'), (4, 'Retired', 'Retired'), (5, 'License expired', 'License expired');
INSERT INTO HelpDeskTypeDefinition (ID, NAME, SHORT_NAME, INTERNAL_NAME) VALUES (1, 'IT', 'it', 'IT'), (2, 'Facilities', 'facility', 'Facilities');
INSERT INTO HelpDeskDetails (NAME, DISPLAYNAME, TYPEID, STATUSID, IS_ALLUSER_AS_REQUESTER, DESCRIPTION) VALUES ('IT Service Desk', 'IT Service Desk', 1, 3, TRUE, 'The default service desk');
INSERT INTO ESMSequenceConfig (HELPDESKID, START_SEQUENCE, END_SEQUENCE) VALUES (1, 1, 1000000);
INSERT INTO UserCriteriaFields (ID, NAME, TABLENAME, COLUMNNAME) VALUES (1, 'Site', 'UserCriteriaSiteValues', 'VALUEID'), (2, 'Department', 'UserCriteriaDepartmentValues', 'VALUEID');
INSERT INTO UserCriteriaType (ID, NAME) VALUES (1, 'is'), (2, 'is not');
INSERT INTO AaaUser (FIRST_NAME) VALUES ('System');
INSERT INTO SDUser (USERID, STATUS) SELECT USER_ID, 'ACTIVE' FROM AaaUser WHERE FIRST_NAME = 'System';
INSERT INTO TableDetails (TABLE_NAME) SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_TYPE = 'BASE TABLE';
-- ssl
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('importssl', 'enabled', 'true');
-- search
INSERT INTO SearchModule (MODULEID, NAME, BASETABLE) VALUES (1, 'Request', 'WorkOrder'), (2, 'Solution', 'Solution'), (3, 'User', 'SDUser'),
  (4, 'Asset', 'Resources'), (5, 'Announcement', 'Announcement'), (6, 'ArcRequest', 'Arc_WorkOrder'),
  (7, 'Conversation', 'RequestNotification'), (8, 'ArcConversation', 'Arc_Notification');
INSERT INTO IndexTable (INDEXTABLEID, MODULEID, NAME, PARENTTABLEID, JOINWITH, ALIAS) VALUES
  (1, 1, 'WorkOrder', NULL, NULL, NULL), (2, 1, 'WorkOrderToDescription', 1, NULL, NULL), (3, 1, 'WorkOrderStates', 1, NULL, NULL),
  (4, 1, 'StatusDefinition', 3, NULL, NULL), (5, 1, 'PriorityDefinition', 3, NULL, NULL), (6, 1, 'CategoryDefinition', 3, NULL, NULL),
  (7, 1, 'AaaUser', 1, NULL, NULL),
  (10, 2, 'Solution', NULL, NULL, NULL), (11, 2, 'KB_Topics', 10, NULL, NULL), (12, 2, 'Sol_StatusDefinition', 10, NULL, NULL),
  (13, 2, 'Solution_Keywords', 10, NULL, NULL),
  (20, 3, 'SDUser', NULL, NULL, NULL), (21, 3, 'AaaUser', 20, NULL, NULL),
  (30, 4, 'Resources', NULL, NULL, NULL), (31, 4, 'ComponentDefinition', 30, NULL, NULL), (32, 4, 'Resource_Fields', 30, NULL, NULL),
  (33, 4, 'Workstation_Fields', 30, NULL, NULL),
  (40, 5, 'Announcement', NULL, NULL, NULL),
  (50, 6, 'Arc_WorkOrder', NULL, NULL, NULL), (51, 6, 'AaaUser', 50, NULL, NULL),
  (60, 7, 'RequestNotification', NULL, NULL, NULL), (61, 7, 'Notification', 60, NULL, NULL), (62, 7, 'NotificationToDesc', 61, NULL, NULL),
  (70, 8, 'Arc_Notification', NULL, NULL, NULL);
INSERT INTO IndexColumn (INDEXCOLUMNID, INDEXTABLEID, NAME) VALUES
  (1, 1, 'WORKORDERID'), (2, 1, 'TITLE'), (3, 1, 'HELPDESKID'), (4, 2, 'FULLDESCRIPTION'), (5, 4, 'STATUSNAME'), (6, 5, 'PRIORITYNAME'),
  (7, 6, 'CATEGORYNAME'), (8, 7, 'FIRST_NAME'),
  (10, 10, 'SOLUTIONID'), (11, 10, 'TITLE'), (12, 10, 'DESCRIPTION'), (13, 10, 'HELPDESKID'), (14, 11, 'TOPICNAME'), (15, 12, 'STATUSNAME'),
  (16, 13, 'KEYWORD'),
  (20, 20, 'USERID'), (21, 20, 'EMPLOYEEID'), (22, 20, 'JOBTITLE'), (23, 21, 'FIRST_NAME'),
  (30, 30, 'RESOURCEID'), (31, 30, 'RESOURCENAME'), (32, 30, 'SERIALNO'), (33, 30, 'ASSETTAG'), (34, 30, 'HELPDESKID'), (35, 31, 'COMPONENTNAME'),
  (36, 32, '*'), (37, 33, '*'),
  (40, 40, 'ANNOUNCEID'), (41, 40, 'TITLE'), (42, 40, 'MESSAGE'), (43, 40, 'HELPDESKID'),
  (50, 50, 'WORKORDERID'), (51, 50, 'TITLE'), (52, 50, 'HELPDESKID'), (53, 51, 'FIRST_NAME'),
  (60, 60, 'NOTIFICATIONID'), (61, 60, 'WORKORDERID'), (62, 61, 'NOTIFICATIONTITLE'), (63, 62, 'DESCRIPTION'),
  (70, 70, 'NOTIFICATIONID'), (71, 70, 'NOTIFICATIONTITLE'), (72, 70, 'DESCRIPTION');
INSERT INTO AuditOperation (OPERATION, OPERATIONSTRING) VALUES (1, 'Insert'), (2, 'Update'), (3, 'Delete');
INSERT INTO LuceneSettings (CATEGORY, "VALUE") VALUES ('EnableSearch', 'true'), ('Ismigrationcompleted', 'true'), ('IsDescendingOrder', 'true'),
  ('Resultrowsize', '1000'), ('IsExactSearch', 'true'), ('IndexquerySize', '500'), ('IsConversationIndex', 'true'),
  ('IsArcConversationIndex', 'true'), ('RequestIndexDocCount', '0'), ('ArcRequestIndexDocCount', '0'),
  ('ConversationIndexDocCount', '0'), ('ArcConversationIndexDocCount', '0');
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('LuceneIndexTask', 'com.calvodex.servicedesk.lucene.util.LuceneIndexTask');
INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('LuceneIndexSchedule');
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME) SELECT SCHEDULE_ID, 1, 'Minutes' FROM Schedule WHERE SCHEDULE_NAME = 'LuceneIndexSchedule';
INSERT INTO Task_Input (TASK_ID, SCHEDULE_ID, ADMIN_STATUS, POOL_NAME, SCHEDULE_TIME)
  SELECT TASK_ID, SCHEDULE_ID, 3, 'LuceneIndex', TIMESTAMP '1970-01-01 00:00:00' FROM TaskEngine_Task, Schedule WHERE TASK_NAME = 'LuceneIndexTask' AND SCHEDULE_NAME = 'LuceneIndexSchedule';
-- login
INSERT INTO AaaService (NAME) VALUES ('System');
INSERT INTO AaaRole (NAME) VALUES ('SDAdmin'), ('SDOrgAdmin');
INSERT INTO AaaPasswordProfile (NAME, CHPASSWD_ONFL, FACTOR) VALUES ('Default', FALSE, 12);
INSERT INTO AaaUser (FIRST_NAME) VALUES ('administrator');
INSERT INTO SDUser (USERID, STATUS) SELECT USER_ID, 'ACTIVE' FROM AaaUser WHERE FIRST_NAME = 'administrator';
INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) SELECT USER_ID, 'administrator', '-' FROM AaaUser WHERE FIRST_NAME = 'administrator';
INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID) SELECT LOGIN_ID, SERVICE_ID FROM AaaLogin, AaaService WHERE AaaLogin.NAME = 'administrator' AND AaaService.NAME = 'System';
INSERT INTO AaaPassword (PASSWORD, ALGORITHM, SALT, FACTOR, PASSWDPROFILE_ID, CREATEDTIME) SELECT '$2a$12$ZDAeMBPtLfT1HnLWuQx9P.QOZ.T95C3gd4xLQCfxVy23PGmwL3MHi', 'bcrypt', '$2a$12$ZDAeMBPtLfT1HnLWuQx9P.', 12, PASSWDPROFILE_ID, 0 FROM AaaPasswordProfile WHERE NAME = 'Default';
INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) SELECT (SELECT ACCOUNT_ID FROM AaaAccount JOIN AaaLogin ON AaaAccount.LOGIN_ID = AaaLogin.LOGIN_ID WHERE AaaLogin.NAME = 'administrator'), PASSWORD_ID FROM AaaPassword WHERE PASSWORD LIKE '$2a$12$ZDAeMBPtLfT1HnLWuQx9P.%';
INSERT INTO AaaPasswordStatus (ACCOUNT_ID, STATUS) VALUES ((SELECT ACCOUNT_ID FROM AaaAccount JOIN AaaLogin ON AaaAccount.LOGIN_ID = AaaLogin.LOGIN_ID WHERE AaaLogin.NAME = 'administrator'), 'ACTIVE');
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT (SELECT ACCOUNT_ID FROM AaaAccount JOIN AaaLogin ON AaaAccount.LOGIN_ID = AaaLogin.LOGIN_ID WHERE AaaLogin.NAME = 'administrator'), ROLE_ID FROM AaaRole WHERE NAME IN ('SDAdmin', 'SDOrgAdmin');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SECURITY', 'IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED', 'false'), ('SECURITY', 'IS_GUEST_ACCOUNT_PASSWORD_CHANGED', 'false'), ('Tech_availability_marking', 'isEnabled', 'false');
INSERT INTO ADSTFAConfig (IS_ENABLED) VALUES (FALSE);
INSERT INTO AaaRole (NAME) VALUES ('ViewRequests'), ('ViewTechnician'), ('ViewRequester'), ('ViewInventoryWS'), ('ViewSolutions'), ('ViewAnnouncements');
-- portals: the administrator uses the default portal as its technician
INSERT INTO PortalUsers (USERID, HELPDESKID, STATUS) SELECT USER_ID, 1, 'ACTIVE' FROM AaaUser WHERE FIRST_NAME = 'administrator';
INSERT INTO PortalTechnicians (ID, USERID) SELECT ID, USERID FROM PortalUsers WHERE USERID = (SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = 'administrator');

-- reporting integration
INSERT INTO DONotificationModule (MODULEID, NAME, ISENABLED) VALUES (1, 'Portals', TRUE), (2, 'Portal Users', TRUE);
UPDATE TaskEngine_Task SET CLASS_NAME = 'com.calvodex.zrmeinteg.sync.ZRScheduleDataUploader' WHERE TASK_NAME = 'ZRScheduleDataUploaderTemplate';

-- two-factor and sensitive operations
UPDATE ADSTFAConfig SET AUDIT_CLASS = 'com.calvodex.adsf.impl.SDAuthFactorConfigAuditImpl';
INSERT INTO ADSTFAProviderModes (MODE_ID, MODE_NAME, ENABLED, MODE_DISPLAY_NAME, HANDLER_CLASS) VALUES
  (1, 'TFA_GOOGLE_AUTHENTICATOR', FALSE, 'Google Authenticator', NULL),
  (2, 'TFA_MAIL_AUTHENTICATOR', FALSE, 'Email Verification', 'com.calvodex.adsf.authfactor.impl.SDMailAuthenticator'),
  (3, 'TFA_BACKUP_VERIFICATION_CODE_AUTHENTICATOR', FALSE, 'Backup Verification Codes', NULL);
INSERT INTO ADSTFAModeParams (MODE_ID, PARAM_NAME, PARAM_VALUE) VALUES
  (2, 'SUBJECT', 'Your verification code'),
  (2, 'MESSAGE', '<p>Dear $userName,</p><p>Your verification code to log in is <b>$secretCode</b>.</p><p>Domain: $domainName</p>'),
  (2, 'SUBJECT_ENROLLMENT', 'Verify your e-mail address'),
  (2, 'MESSAGE_ENROLLMENT', '<p>Dear $userName,</p><p>Enter <b>$secretCode</b> to use this address for two-factor authentication.</p><p>Domain: $domainName</p>'),
  (2, 'SUBJECT_SENSITIVE_RESOURCES', 'Verification code for a protected operation'),
  (2, 'MESSAGE_SENSITIVE_RESOURCES', '<p>Dear $userName,</p><p>Your verification code for the protected operation is <b>$secretCode</b>.</p><p>Domain: $domainName</p>');
INSERT INTO IDSFwEndpointModule (NAME) VALUES ('SensitiveResources');
INSERT INTO IDSAuthnFwFactor (NAME) VALUES ('GoogleAuthenticator'), ('EmailAuthenticator'), ('BackupCodeAuthenticator');
INSERT INTO IDSAuthnFwFactorConfig (AUTHN_FACTOR_ID) SELECT FACTOR_ID FROM IDSAuthnFwFactor ORDER BY FACTOR_ID;
INSERT INTO IDSFwEndpointAccessRule (DISPLAY_NAME, ACCESS_TYPE_FLAG, IS_ENABLED, PRIORITY, ENDPOINT_MODULE_ID)
  SELECT 'OPERATION_TFA', 2, FALSE, 1, ENDPOINT_MODULE_ID FROM IDSFwEndpointModule WHERE NAME = 'SensitiveResources';
INSERT INTO IDSFwEndpointAccessRuleAuthnSettings (ENDPOINT_ACCESS_RULE_ID, AUTHN_TOKEN_TIMEOUT, AUTHN_TOKEN_TIMEOUT_UNIT_TYPE, TXN_IDLE_TIMEOUT, TXN_SESSION_TIMEOUT, MFA_TRUST_PERIOD, MFA_TRUST_PERIOD_UNIT_TYPE)
  SELECT ACCESS_RULE_ID, 1, 2, 120, 300, 5, 2 FROM IDSFwEndpointAccessRule WHERE DISPLAY_NAME = 'OPERATION_TFA';
INSERT INTO IDSFwEndpointAccessRuleVsResources (ENDPOINT_ACCESS_RULE_ID, RESOURCE_NAME)
  SELECT ACCESS_RULE_ID, RESOURCE_NAME FROM IDSFwEndpointAccessRule, (VALUES ('saveAdminConfigTFA'), ('field_form_rules'), ('Security_Settings'), ('saveTwoFactorModeConfig'), ('deleteEnrolledUsers')) R (RESOURCE_NAME)
  WHERE DISPLAY_NAME = 'OPERATION_TFA';

-- multi-level approvals
INSERT INTO ApprovalStatusDefinition (STATUSID, STATUSNAME) VALUES (1, 'Pending Approval'), (2, 'Approved'), (3, 'Denied'),
  (4, 'To Be Sent'), (5, 'Pending Clarification'), (6, 'Deleted');
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ServiceCost', 'UserTypesToView', 'None');
INSERT INTO ReportConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Query_Reports_API', 'Display_Null_Columns', 'false');
