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

    /** The handle that goes straight to the database, past the interceptors. */
    public static Persistence getPurePersistenceLite()
    {
        return PersistenceHandles.direct();
    }
}
