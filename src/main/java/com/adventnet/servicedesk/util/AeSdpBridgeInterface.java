package com.adventnet.servicedesk.util;

import org.json.JSONObject;

/** What the other modules ask of the service desk; loaded by name as AeSdpBridgeImpl. */
public interface AeSdpBridgeInterface
{
    /** The availability of a user of the type ("Technician"): {"status": 1 online | 2 offline}, or null. */
    JSONObject getTechAvailabilityInfo(Long userId, String userType) throws Exception;

    void setTechAvailabilityStatus(Long userId, Long status, String comments) throws Exception;

    /** The name of the user's default project role, or "" when the user has none. */
    String getUserDefaultProjectRoleString(Long userId) throws Exception;
}
