/*
 * Implements the user-management contract over local users and users_roles tables through
 * JdbcTemplate, with customers read through CustomerDao. Every user lookup ends in
 * mapUserWithGroups, which runs a second query for that user's roles, so each returned user costs
 * one extra query. Card, PIN and activation operations throw UnsupportedOperationException,
 * consistent with supportsCardAndPin returning false. Class-level @Transactional puts each public
 * method in a transaction.
 */
package com.bridalio.vault.service.usermanagement;

import com.google.common.collect.Lists;
import com.bridalio.vault.dao.CustomerDao;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.usermanagement.FindByCardNumberResult;
import com.bridalio.vault.domain.usermanagement.PagedResponse;
import com.bridalio.vault.domain.usermanagement.PaginationData;
import com.bridalio.vault.domain.usermanagement.User;
import com.bridalio.vault.domain.usermanagement.UserWithGroups;
import com.bridalio.vault.exception.EntityNotFoundException;
import com.bridalio.vault.exception.ErrorMessageKey;
import com.bridalio.vault.util.Validate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class InternalUserManagement implements UserManagement {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private ShaPasswordEncoder loginPasswordEncoder;

    @Autowired
    private CustomerDao customerDao;

    /**
     * Matches on username and the stored encoded password. The candidate hash is built from the
     * plain password with the login as salt, so stored values must have been encoded with the same
     * username. Only the first matching row is mapped, and null is returned when nothing matches.
     */
    @Override
    public UserWithGroups getUserByLoginAndPassword(String login, String password) {
        return jdbcTemplate.query(
                "select id, name, username, password from users " +
                        "where username = ? and password = ?",
                new Object[]{login, loginPasswordEncoder.encodePassword(password, login)},
                new ResultSetExtractor<InternalUser>() {

                    @Override
                    public InternalUser extractData(ResultSet rs)
                            throws SQLException, DataAccessException {
                        if (!rs.next()) {
                            return null;
                        }
                        return mapUserWithGroups(rs);
                    }
                }
        );
    }

    /**
     * Same mapping as the login lookup but with no password condition; the password column is not
     * selected because the mapper never reads it.
     */
    @Override
    public UserWithGroups getUserAndRolesByUsername(String username) {
        return jdbcTemplate.query(
                "select id, name, username from users " +
                        "where username = ?",
                new Object[]{username},
                rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    return mapUserWithGroups(rs);
                }
        );
    }

    @Override
    public User getUserByLookupKey(String login) {
        return getUser("username = ?", login);
    }

    /**
     * Blank keys are dropped silently. Every remaining key must resolve to a user, otherwise
     * Validate.isTrue receives false with INVALID_USER_LOOKUP_KEY. Input order is kept, and
     * duplicate keys yield duplicate entries.
     */
    @Override
    public List<User> getUsersByLookupKeys(List<String> lookupKeys) {
        return lookupKeys.stream()
                .filter(StringUtils::isNotBlank)
                .map(lookupKey -> {
                    User user = getUserByLookupKey(lookupKey);
                    Validate.isTrue(user != null, ErrorMessageKey.INVALID_USER_LOOKUP_KEY, "User does not exist for username %s.", lookupKey);
                    return user;
                })
                .collect(Collectors.toList());
    }

    @Override
    public User getUserById(String id) {
        // Null, empty or non-digit ids give null without querying. A digit string too long for a
        // long makes Long.valueOf throw NumberFormatException.
        if (!NumberUtils.isDigits(id)) {
            return null;
        }
        return getUser("id = ?", Long.valueOf(id));
    }

    /**
     * A user matches when any of their roles equals the group. Each result still carries all of
     * that user's roles, fetched per user.
     */
    @Override
    public List<User> getUsersInGroup(String group) {
        return jdbcTemplate.query(
                "select u.id, u.name, u.username, u.password from users u join users_roles r on u.username = r.username and r.role = ?",
                (rs, rn) -> mapUserWithGroups(rs),
                group
        );
    }

    /**
     * Null or empty input returns a new empty list. Otherwise the result has the same length and
     * order as the input, with null in place of ids that are not digits or match no user.
     */
    @Override
    public List<User> loadUsersByIds(List<String> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return Lists.newArrayList();
        }
        return userIds.stream()
                .map(this::getUserById)
                .collect(Collectors.toList());
    }

    /**
     * paginationData is not used; the whole membership of the role is returned in one response,
     * for example cost center 42 reads role "42".
     */
    @Override
    public PagedResponse<User> loadUsersInCostCenter(long costCenterId, PaginationData paginationData) {
        // the groups of the internal users are their roles: a cost center is the role of that number
        List<User> users = getUsersInGroup(String.valueOf(costCenterId));
        return new PagedResponse<>(users, 0L, users.size(), 1L);
    }

    @Override
    public boolean supportsCardAndPin() {
        return false;
    }

    @Override
    public User getUserByCardNumber(String cardNumber) {
        throw new UnsupportedOperationException("InternalUserManagement does not support Cards");
    }

    @Override
    public FindByCardNumberResult tryToFindUserByCardNumber(String cardNumber) {
        throw new UnsupportedOperationException("InternalUserManagement does not support Cards");
    }

    @Override
    public User getUserByPin(String pin) {
        throw new UnsupportedOperationException("InternalUserManagement does not support PINs");
    }

    @Override
    public User getUserByCardAndPin(String cardNumber, String pin) {
        throw new UnsupportedOperationException("InternalUserManagement does not support Cards or PINs");
    }

    @Override
    public void activateCardByCAC(String cardType, String cardUin, String cac) {
        throw new UnsupportedOperationException("InternalUserManagement does not support Cards activation");
    }

    @Override
    public void activateCardByLogin(String cardType, String cardUin, String username, String password) {
        throw new UnsupportedOperationException("InternalUserManagement does not support Cards activation");
    }

    /**
     * noRollbackFor keeps this not-found exception from marking the surrounding transaction for
     * rollback, so a caller can catch it and carry on in the same transaction.
     */
    @Override
    @Transactional(noRollbackFor = EntityNotFoundException.class)
    public Customer getCustomerByLookupKey(String lookupKey) {
        Customer customer = customerDao.findByLookupKey(lookupKey);
        if (customer == null) {
            throw new EntityNotFoundException("Customer lookupKey [%s] is invalid", ErrorMessageKey.INVALID_CUSTOMER_LOOKUP_KEY, lookupKey);
        }
        return customer;
    }

    @Override
    @Transactional(noRollbackFor = EntityNotFoundException.class)
    public Customer getCustomerByGuid(String guid) {
        Customer customer = customerDao.findByGuid(guid);
        if (customer == null) {
            throw new EntityNotFoundException("Customer guid [%s] is invalid", ErrorMessageKey.INVALID_CUSTOMER_GUID, guid);
        }
        return customer;
    }

    @Override
    public void ping() {
        //nothing to do for user management
    }

    /**
     * The where fragment is joined into the SQL as text while values are bound from args. Callers
     * pass fixed fragments with ? placeholders. Returns null with no match, otherwise the first
     * row.
     */
    private User getUser(String where, Object... args) {
        return jdbcTemplate.query(
                "select id, name, username, password from users " +
                        "where " + where,
                args,
                new ResultSetExtractor<InternalUser>() {

                    @Override
                    public InternalUser extractData(ResultSet rs)
                            throws SQLException, DataAccessException {
                        if (!rs.next()) {
                            return null;
                        }
                        return mapUserWithGroups(rs);
                    }
                }
        );
    }

    /**
     * Expects the caller to have already advanced rs onto a row. Reads id, name and username, then
     * queries roles by username; a user with no roles gets an empty list.
     */
    private InternalUser mapUserWithGroups(ResultSet rs) throws SQLException {
        long id = rs.getLong("id");
        String name = rs.getString("name");
        String username = rs.getString("username");
        List<String> roles = jdbcTemplate.query(
                "select role from users_roles where username = ?",
                new Object[]{username},
                new SingleColumnRowMapper<>(String.class));
        return new InternalUser(id, username, name, roles);
    }
}
