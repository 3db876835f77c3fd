/*
 * Lists the user lookups, the password, card and PIN authentication, the card activation and the
 * customer synchronisation offered by a user directory, together with a health check. In
 * SOSUserManagement, lookups that find no user return null, and failed card activation or invalid
 * customer keys throw exceptions.
 */
package com.bridalio.vault.service.usermanagement;

import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.usermanagement.FindByCardNumberResult;
import com.bridalio.vault.domain.usermanagement.PagedResponse;
import com.bridalio.vault.domain.usermanagement.PaginationData;
import com.bridalio.vault.domain.usermanagement.User;
import com.bridalio.vault.domain.usermanagement.UserWithGroups;

import java.util.List;

public interface UserManagement {

    UserWithGroups getUserByLoginAndPassword(String login, String password);

    UserWithGroups getUserAndRolesByUsername(String username);

    User getUserByLookupKey(String lookupKey);

    List<User> getUsersByLookupKeys(List<String> lookupKeys);

    User getUserById(String id);

    List<User> getUsersInGroup(String group);

    PagedResponse<User> loadUsersInCostCenter(long costCenterNumber, PaginationData paginationData);

    List<User> loadUsersByIds(List<String> userIds);

    /**
     * SOSUserManagement always returns true.
     */
    boolean supportsCardAndPin();

    User getUserByCardNumber(String cardNumber);

    /**
     * Reports a rejected card and one that needs registration as separate results instead of
     * returning null.
     */
    FindByCardNumberResult tryToFindUserByCardNumber(String cardNumber);

    User getUserByPin(String pin);

    User getUserByCardAndPin(final String cardNumber, final String pin);

    void activateCardByCAC(final String cardType, final String cardUin, final String cac);

    void activateCardByLogin(final String cardType, final String cardUin, final String username, final String password);

    Customer getCustomerByLookupKey(String lookupKey);

    Customer getCustomerByGuid(String guid);

    void ping();
}
