package com.bridalio.vault.service.sos;

/**
 * A SafeQ user group.
 */
public class UserGroup
{

    private Long objectIdentifier;

    public Long getObjectIdentifier()
    {
        return objectIdentifier;
    }

}
