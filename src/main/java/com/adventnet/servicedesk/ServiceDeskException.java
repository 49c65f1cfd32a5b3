/*
 * A checked exception that carries only a message, for the service desk's own failures.
 */
package com.adventnet.servicedesk;

public class ServiceDeskException extends Exception
{
    public ServiceDeskException(String message)
    {
        super(message);
    }
}
