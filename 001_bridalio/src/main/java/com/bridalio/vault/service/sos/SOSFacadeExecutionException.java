package com.bridalio.vault.service.sos;

/**
 * SafeQ Open Services answered a request with an error (e.g. an unknown user).
 */
public class SOSFacadeExecutionException extends SOSFacadeException
{

    public SOSFacadeExecutionException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
