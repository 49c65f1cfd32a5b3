package com.adventnet.servicedesk.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** What the other modules ask of the service desk; loaded by name as AeSdpBridgeImpl. */
public interface AeSdpBridgeInterface
{
    /** The availability of a user of the type ("Technician"): {"status": 1 online | 2 offline}, or null. */
    JSONObject getTechAvailabilityInfo(Long userId, String userType) throws Exception;

    void setTechAvailabilityStatus(Long userId, Long status, String comments) throws Exception;

    /** The index ids "<conversationId>_<requestId>" of the requests' conversations. */
    ArrayList<String> getConversationIndexKeyId(ArrayList<Long> requestIds) throws Exception;

    /** The search index's documents of the requests with the ids (Strings): one object of fields each, with "id". */
    JSONArray getWODataToIndex(ArrayList ids) throws Exception;

    JSONArray getUserDataToIndex(ArrayList ids) throws Exception;

    JSONArray getAssetDataToIndex(ArrayList ids) throws Exception;

    JSONArray getConversationDataToIndex(ArrayList ids) throws Exception;

    JSONArray getArcConversationDataToIndex(ArrayList ids) throws Exception;

    /** The additional (user-defined) text columns of the table, as {"column_name"}, cached under the key. */
    JSONArray getAdditionalFieldsColumns(List tableNames, String table, String key) throws Exception;

    boolean isUserAllowedToViewProjectsTab() throws Exception;

    boolean canRequesterAccessSolution() throws Exception;
    /** Tells the administrator of a system error. */
    void notifySystemError(String subject, String description) throws Exception;

    /** The name of the user's default project role, or "" when the user has none. */
    String getUserDefaultProjectRoleString(Long userId) throws Exception;
}
