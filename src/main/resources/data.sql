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
-- persistence
INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SECURITY_SETTINGS', 'DISABLED_HTTP_METHODS', '');
