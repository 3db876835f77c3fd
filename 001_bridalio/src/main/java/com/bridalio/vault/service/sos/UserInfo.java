/*
 * A SafeQ user with its login, display name, email and a nested cost center. The class declares no
 * constructor or setter, so it assigns none of its fields itself.
 */
package com.bridalio.vault.service.sos;

/**
 * A SafeQ user.
 */
public class UserInfo
{

    private long userId;

    private String username;

    private String displayName;

    private String email;

    private CostCenter costCenter;

    public long getUserId()
    {
        return userId;
    }

    public String getUsername()
    {
        return username;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getEmail()
    {
        return email;
    }

    public CostCenter getCostCenter()
    {
        return costCenter;
    }

    /**
     * A static nested class, so a cost center holds no reference to the enclosing UserInfo.
     */
    public static class CostCenter
    {

        private long costCenterId;

        private String name;

        public long getCostCenterId()
        {
            return costCenterId;
        }

        public String getName()
        {
            return name;
        }

    }

}
