package com.bridalio.vault.service.sos;

/**
 * SafeQ Open Services could not be reached or did not answer in time.
 */
public class SOSFacadeException extends RuntimeException
{

    public SOSFacadeException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
