/*
 * Writes one AdminAuditHistory row, plus one AdminAuditHistoryDiff row for each field diff, in a
 * single DataAccess.add. getParamMapForAdminAudit builds the parameter map that
 * populateAdminAuditHistory reads, taking the user from the current thread. When isCommonData is
 * true, an IS_COMMON_DATA flag is set in MDHThreadLocal for the length of the write and removed
 * afterwards, even if the write throws.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Records configuration changes in the admin audit history: one entry and its changed fields. */
public class AdminAuditHistoryUtil
{
    private static final AdminAuditHistoryUtil adminAuditHistoryUtil = new AdminAuditHistoryUtil();

    public static AdminAuditHistoryUtil getInstance()
    {
        return adminAuditHistoryUtil;
    }

    /**
     * paramMap: module, entityId, operation, userId (the current user when not given), and
     * isCommonData (the entry belongs to no servicedesk instance).
     */
    public void populateAdminAuditHistory(List<FieldDiff> fieldDiffs, Object entity, Map<String, Object> paramMap) throws Exception
    {
        // Boolean.TRUE.equals reads a missing or null isCommonData as false, so only an explicit
        // true sets the flag.
        boolean isCommonData = Boolean.TRUE.equals(paramMap.get("isCommonData"));
        if (isCommonData)
        {
            MDHThreadLocal.setAdditionalInfo("IS_COMMON_DATA", "true");
        }
        // The finally block removes the flag only when this call set it, so later work on the same
        // thread does not inherit it.
        try
        {
            DataObject dObj = DataAccess.constructDataObject();
            Row audit = new Row("AdminAuditHistory");
            audit.set("MODULE", paramMap.get("module"));
            audit.set("ENTITYID", paramMap.get("entityId"));
            audit.set("OPERATION", paramMap.get("operation"));
            // An explicit userId wins; if none is given, the user on the current thread is
            // recorded.
            audit.set("USERID", paramMap.get("userId") != null ? paramMap.get("userId") : MDHThreadLocal.getUserId());
            audit.set("AUDITTIME", System.currentTimeMillis());
            dObj.addRow(audit);
            // A null or empty fieldDiffs still records the audit entry, only with no field rows.
            if (fieldDiffs != null)
            {
                for (FieldDiff diff : fieldDiffs)
                {
                    Row row = new Row("AdminAuditHistoryDiff");
                    // Each diff row copies the audit row's ID as it stands before the add, and all
                    // the rows go into the one data object that is added at the end.
                    row.set("AUDITID", audit.get("ID"));
                    row.set("FIELD", diff.getField());
                    // Old and new values are stored as their toString text, and a null side stays
                    // null rather than becoming the text "null".
                    row.set("OLD_VALUE", diff.getOldValue() == null ? null : diff.getOldValue().toString());
                    row.set("NEW_VALUE", diff.getNewValue() == null ? null : diff.getNewValue().toString());
                    dObj.addRow(row);
                }
            }
            DataAccess.add(dObj);
        }
        finally
        {
            if (isCommonData)
            {
                MDHThreadLocal.removeAdditionalInfo("IS_COMMON_DATA");
            }
        }
    }

    /**
     * The paramMap of populateAdminAuditHistory for the current user: operation, module, entityId,
     * the previous and new values when given, and isCommonData.
     */
    public static HashMap getParamMapForAdminAudit(String operation, String module, Long entityId, Object previousValue, Object newValue, Boolean isCommonData)
    {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("operation", operation);
        paramMap.put("module", module);
        paramMap.put("entityId", entityId);
        paramMap.put("userId", MDHThreadLocal.getUserId());
        // Previous and new values are left out of the map when null, so an absent key means no
        // value was given.
        if (previousValue != null)
        {
            paramMap.put("previousValue", previousValue);
        }
        if (newValue != null)
        {
            paramMap.put("newValue", newValue);
        }
        // isCommonData may be null here, which populateAdminAuditHistory reads as false.
        paramMap.put("isCommonData", isCommonData);
        return paramMap;
    }
}
