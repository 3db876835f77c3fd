package com.bridalio.vault.service.sos;

/**
 * A configuration value of a SafeQ subsystem.
 */
public class ConfigurationItem
{

    private String key;

    private String value;

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }

}
