/* Stand-in for the sensitive-operation framework (com.calvodex.wsmfw): see README, "Stand-ins". */
package com.calvodex.wsmfw.ids.authn.base.common.sessionmgmt.state;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The second-factor state of each user's sessions: when the user last passed the check for a sensitive operation. */
public class StateManager
{
    private static final Map<Long, Map<String, Long>> STATES = new ConcurrentHashMap<Long, Map<String, Long>>();

    public static void addState(long userId, String sessionId)
    {
        STATES.computeIfAbsent(userId, k -> new ConcurrentHashMap<String, Long>()).put(sessionId, System.currentTimeMillis());
    }

    /** Whether the user passed the check in this session less than the trust period ago. */
    public static boolean isVerified(long userId, String sessionId, long trustMillis)
    {
        Long verifiedAt = STATES.getOrDefault(userId, new ConcurrentHashMap<String, Long>()).get(sessionId);
        return verifiedAt != null && System.currentTimeMillis() - verifiedAt < trustMillis;
    }

    /** Forgets the user's state in all sessions. */
    public static void deleteState(long userId)
    {
        STATES.remove(userId);
    }
}
