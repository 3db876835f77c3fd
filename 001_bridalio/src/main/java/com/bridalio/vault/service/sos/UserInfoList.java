/*
 * Holds the result of looking up users by id: a success flag, an error message, and a user list
 * that getUsers returns as empty when none was set.
 */
package com.bridalio.vault.service.sos;

import java.util.List;
import java.util.Optional;

public class UserInfoList
{

    private boolean success;

    private String errorMessage;

    private List<UserInfo> users;

    public boolean isSuccessful()
    {
        return success;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public Optional<List<UserInfo>> getUsers()
    {
        return Optional.ofNullable(users);
    }

}
