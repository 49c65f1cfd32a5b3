/*
 * Keeps per-thread request context in one HashMap per thread, created on first access. The typed
 * getters and setters read and write fixed keys in it. The flag readers count only a stored
 * Boolean.TRUE as set. Extra values live in a nested map that is created when first used. Because
 * the map belongs to the thread, clear() has to run before a pooled thread takes new work, or that
 * work sees the previous portal, user and flags.
 */
package com.calvodex.mdh;

import java.util.HashMap;
import java.util.Map;

/**
 * The servicedesk instance (portal) of the current thread, its user, the flags that the
 * persistence interceptor reads and a map of additional values. A web request sets them at its
 * entry (MDHRequestFilter) and clears them when it ends; background work switches the portal and
 * restores it.
 */
public class MDHThreadLocal
{
    private static final String HELPDESKID = "HELPDESKID";
    private static final String USERID = "USERID";
    private static final String ADDITIONAL_INFO = "ADDITIONAL_INFO";

    /**
     * Because of withInitial, get() never returns null, and after clear() the next access starts a
     * new empty map.
     */
    private static final ThreadLocal<Map<String, Object>> details = ThreadLocal.withInitial(HashMap::new);

    public static Map<String, Object> get()
    {
        return details.get();
    }

    public static void clear()
    {
        // Removes the thread's map itself rather than emptying it, so nothing is held for the
        // thread until it is next accessed.
        details.remove();
    }

    public static Long getHelpdesk()
    {
        // Returns null when unset; a non-Long stored under this key through get().put would throw
        // ClassCastException here.
        return (Long) get().get(HELPDESKID);
    }

    public static void setHelpdeskId(Long helpdeskId)
    {
        get().put(HELPDESKID, helpdeskId);
    }

    /**
     * Only stores the id; nothing else is read or loaded.
     */
    public static void loadHelpdeskDetails(Long helpdeskId)
    {
        setHelpdeskId(helpdeskId);
    }

    public static void removeHelpdesk()
    {
        get().remove(HELPDESKID);
    }

    public static Long getUserId()
    {
        return (Long) get().get(USERID);
    }

    public static void setUserId(Long userId)
    {
        get().put(USERID, userId);
    }

    private static boolean isSet(String flag)
    {
        // An absent key, null, Boolean false and any non-Boolean value such as the string "true"
        // all read as false.
        return Boolean.TRUE.equals(get().get(flag));
    }

    public static boolean isOrgAdminOperationEnabled()
    {
        return isSet("IS_ORG_ADMIN_OPERATION_ENABLED");
    }

    public static boolean isEsmAccessAuthorizedByFilter()
    {
        return isSet("IS_ESM_ACCESS_AUTHORIZED_BY_FILTER");
    }

    public static boolean skipUserValidation()
    {
        return isSet("SKIP_USER_VALIDATION");
    }

    public static boolean isOnlyCommonDataToBeFetched()
    {
        return isSet("IS_ONLY_COMMON_DATA_TO_BE_FETCHED");
    }

    public static boolean isRequestFromWeb()
    {
        return isSet("IS_REQUEST_FROM_WEB");
    }

    /**
     * Stores a Boolean so that isRequestFromWeb reads it back through isSet.
     */
    public static void setRequestFromWeb(boolean isRequestFromWeb)
    {
        get().put("IS_REQUEST_FROM_WEB", isRequestFromWeb);
    }

    public static boolean isESMDirectory()
    {
        return isSet("IS_ESM_DIRECTORY");
    }

    public static boolean isRequestFromSDPMobileNative()
    {
        return isSet("IS_REQUEST_FROM_SDP_MOBILE_NATIVE");
    }

    private static Map<String, Object> getAdditionalInfo()
    {
        // computeIfAbsent stores the nested map on first use, so even a lookup or a remove leaves
        // an empty map under ADDITIONAL_INFO.
        return (Map<String, Object>) get().computeIfAbsent(ADDITIONAL_INFO, key -> new HashMap<String, Object>());
    }

    public static Object getAdditionalInfo(String key)
    {
        // Returns null for a key that was never set.
        return getAdditionalInfo().get(key);
    }

    public static void setAdditionalInfo(String key, Object value)
    {
        getAdditionalInfo().put(key, value);
    }

    public static void removeAdditionalInfo(String key)
    {
        getAdditionalInfo().remove(key);
    }
}
