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
INSERT INTO SDModules (MODULENAME, ISENABLED) VALUES ('Assets', TRUE), ('ProblemModule', TRUE), ('ChangeModule', TRUE),
  ('ServiceCatalog', TRUE), ('Projects', TRUE), ('CMDB', TRUE), ('PurchaseRequest', TRUE), ('Space', FALSE), ('Fos', FALSE);
