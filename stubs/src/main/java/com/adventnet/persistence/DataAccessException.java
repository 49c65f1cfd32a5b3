/* Stand-in for the persistence framework (com.adventnet.persistence): see README, "Stand-ins". */
package com.adventnet.persistence;

public class DataAccessException extends Exception
{
    public DataAccessException(String message)
    {
        super(message);
    }

    public DataAccessException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public DataAccessException(Throwable cause)
    {
        super(cause);
    }
}
