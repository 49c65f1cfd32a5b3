/* Stand-in for the task engine (com.adventnet.taskengine): see README, "Stand-ins". */
package com.adventnet.taskengine.util;

import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceHandles;

public class PersistenceUtil
{
    /** The persistence handle whose calls pass through the interceptors, as DataAccess's do. */
    public static Persistence getPersistence()
    {
        return PersistenceHandles.intercepted();
    }

    /** The plain persistence handle; its calls pass through the interceptors too, so its reads are scoped to the current portal. */
    public static Persistence getPurePersistenceLite()
    {
        return PersistenceHandles.intercepted();
    }
}
