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
-- login
INSERT INTO AaaService (NAME) VALUES ('System');
INSERT INTO AaaRole (NAME) VALUES ('SDAdmin'), ('SDOrgAdmin');
INSERT INTO AaaPasswordProfile (NAME, CHPASSWD_ONFL, FACTOR) VALUES ('Default', FALSE, 12);
INSERT INTO AaaUser (FIRST_NAME) VALUES ('administrator');
INSERT INTO SDUser (USERID, STATUS) SELECT USER_ID, 'ACTIVE' FROM AaaUser WHERE FIRST_NAME = 'administrator';
INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) SELECT USER_ID, 'administrator', '-' FROM AaaUser WHERE FIRST_NAME = 'administrator';
INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID) SELECT LOGIN_ID, SERVICE_ID FROM AaaLogin, AaaService WHERE AaaLogin.NAME = 'administrator' AND AaaService.NAME = 'System';
INSERT INTO AaaPassword (PASSWORD, ALGORITHM, SALT, FACTOR, PASSWDPROFILE_ID, CREATEDTIME) SELECT '$2a$12$ZDAeMBPtLfT1HnLWuQx9P.QOZ.T95C3gd4xLQCfxVy23PGmwL3MHi', 'bcrypt', '$2a$12$ZDAeMBPtLfT1HnLWuQx9P.', 12, PASSWDPROFILE_ID, 0 FROM AaaPasswordProfile WHERE NAME = 'Default';
INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) SELECT ACCOUNT_ID, PASSWORD_ID FROM AaaAccount, AaaPassword WHERE AaaPassword.PASSWORD LIKE '$2a$12$ZDAeMBPtLfT1HnLWuQx9P.%';
INSERT INTO AaaPasswordStatus (ACCOUNT_ID, STATUS) SELECT ACCOUNT_ID, 'ACTIVE' FROM AaaAccount;
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT ACCOUNT_ID, ROLE_ID FROM AaaAccount, AaaRole;
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SECURITY', 'IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED', 'false'), ('SECURITY', 'IS_GUEST_ACCOUNT_PASSWORD_CHANGED', 'false'), ('Tech_availability_marking', 'isEnabled', 'false');
INSERT INTO ADSTFAConfig (IS_ENABLED) VALUES (FALSE);
-- portals: the administrator uses the default portal as its technician
INSERT INTO PortalUsers (USERID, HELPDESKID, STATUS) SELECT USER_ID, 1, 'ACTIVE' FROM AaaUser WHERE FIRST_NAME = 'administrator';
INSERT INTO PortalTechnicians (ID, USERID) SELECT ID, USERID FROM PortalUsers WHERE USERID = (SELECT USER_ID FROM AaaUser WHERE FIRST_NAME = 'administrator');

-- reporting integration
INSERT INTO DONotificationModule (MODULEID, NAME, ISENABLED) VALUES (1, 'Portals', TRUE), (2, 'Portal Users', TRUE);
