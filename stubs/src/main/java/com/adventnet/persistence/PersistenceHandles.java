/* Stand-in for the persistence framework (com.adventnet.persistence): see README, "Stand-ins". */
package com.adventnet.persistence;

/** The two persistence handles: through the interceptor chain, and past it. */
public class PersistenceHandles
{
    public static Persistence intercepted()
    {
        return DataAccess.INTERCEPTED;
    }

    public static Persistence direct()
    {
        return DataAccess.DIRECT;
    }
}
