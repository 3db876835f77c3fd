/*
 * Adapts the SafeQ Open Services facade to the UserManagement contract. It authenticates users by
 * password, card, PIN or card plus PIN, looks them up by login or numeric id, and maps the
 * facade's group ids to role names using group ids read from the configuration service. Facade
 * records are wrapped in UserInfoWrapper, and authenticated users are wrapped again with their
 * roles in UserWrapper. The customer methods keep local Customer rows in step with the facade:
 * they rename, re-key or remove the rows, and they drop payment entitlement mappings through the
 * customer administration service. The five collaborators arrive through setters and must be set
 * before the methods that use them are called.
 */
package com.bridalio.vault.service.usermanagement;

import com.google.common.collect.Lists;
import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.vault.dao.CustomerDao;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.usermanagement.CardRegistrationMethod;
import com.bridalio.vault.domain.usermanagement.FindByCardNumberResult;
import com.bridalio.vault.domain.usermanagement.PagedResponse;
import com.bridalio.vault.domain.usermanagement.PaginationData;
import com.bridalio.vault.domain.usermanagement.User;
import com.bridalio.vault.domain.usermanagement.UserWithGroups;
import com.bridalio.vault.entitlement.Entitlement;
import com.bridalio.vault.entitlement.EntitlementType;
import com.bridalio.vault.exception.EntityNotFoundException;
import com.bridalio.vault.exception.ErrorMessageKey;
import com.bridalio.vault.exception.IllegalInputException;
import com.bridalio.vault.service.administration.CustomerAdministrationService;
import com.bridalio.vault.service.sos.AuthenticationResult;
import com.bridalio.vault.service.sos.AuthenticationStatus;
import com.bridalio.vault.service.sos.CardRegistrationStatus;
import com.bridalio.vault.service.sos.ConfigurationItem;
import com.bridalio.vault.service.sos.SOSFacadeException;
import com.bridalio.vault.service.sos.SOSFacadeExecutionException;
import com.bridalio.vault.service.sos.SafeQOpenServicesFacade;
import com.bridalio.vault.service.sos.UserGroup;
import com.bridalio.vault.service.sos.UserInfo;
import com.bridalio.vault.service.sos.UserInfoList;
import com.bridalio.vault.util.Validate;
import com.bridalio.vault.util.configuration.ApplicationConfiguration;
import com.bridalio.vault.util.configuration.ConfigurationProperties;
import com.bridalio.vault.util.monitoring.Monitor;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class SOSUserManagement implements UserManagement {

	/**
	 * Role names produced by transformGroups; getUsersInGroup accepts only this one and
	 * ROLE_CASHDESK_OPERATOR, not ROLE_USER.
	 */
	private static final String ROLE_ADMIN = "ROLE_ADMIN";

	private static final String ROLE_CASHDESK_OPERATOR = "ROLE_CASHDESK_OPERATOR";

	private static final String ROLE_USER = "ROLE_USER";

	private static final Logger logger = LoggerFactory.getLogger(SOSUserManagement.class);

	/**
	 * Wraps each facade UserInfo in a User view whose getters read the wrapped record on every
	 * call.
	 */
	private static final Function<UserInfo, User> USER_INFO_TRANSFORMER = UserInfoWrapper::new;

	private SafeQOpenServicesFacade sosFacade;
	private ConfigurationService configuration;
	private CustomerDao customerDao;
	private CustomerAdministrationService customerAdministrationService;
	private ApplicationConfiguration applicationConfiguration;

	@Override
	@Monitor
	public UserWithGroups getUserByLoginAndPassword(String login, String password) {
		// Returns null both for a status other than ACCEPTED and for any exception that is not a
		// facade or communication failure. A UserNotFoundException from getUserByLookupKey
		// therefore also ends as null.
		try {
			AuthenticationResult result = sosFacade.authenticateByUsernamePassword(login, password);

			if (result.getAuthenticationStatus() != AuthenticationStatus.ACCEPTED) {
				return null;
			}

			return userForAuthenticationResult(result);

		} catch (UserManagementCommunicationException e) {
			/* rethrow */
			throw e;
		} catch (SOSFacadeException e) {
			throw new UserManagementCommunicationException("SafeQ Open Services authentication not available", e);
		} catch (Exception e) {
			/* exceptions due to invalid request are handled by not having user */
			return null;
		}

	}

	@Override
	@Monitor
	public UserWithGroups getUserAndRolesByUsername(String username) {
		// Null when the login lookup yields no user; the group call below has no try, so its
		// exceptions reach the caller unchanged.
		User user = getUserByLookupKey(username);

		if (user == null) {
			return null;
		}

		return new UserWrapper(user, transformGroups(sosFacade.getUserGroupsByLogin(username)));
	}

	@Override
	@Monitor
	public User getUserByLookupKey(String login) {
		// Translates failures by type: a facade execution failure becomes UserNotFoundException,
		// any other facade failure becomes a communication exception, and anything else is logged
		// at debug and gives null.
		try {
			return new UserInfoWrapper(sosFacade.getUserByLogin(login));
		} catch (SOSFacadeExecutionException e) {
			throw new UserNotFoundException(String.format("SafeQ Open Services do not found user by username %s.", login), e);
		} catch (SOSFacadeException e) {
			throw new UserManagementCommunicationException("SafeQ Open Services authentication not available", e);
		} catch (Exception e) {
			logger.debug("Something happened while getting a user by a lookup key [{}]: {}", login, e.getMessage());
			return null;
		}
	}

	@Override
	@Monitor
	public List<User> getUsersByLookupKeys(List<String> lookupKeys) {
		// Blank keys are skipped, so the result can be shorter than the input while keeping input
		// order. The first key with no user stops the loop with IllegalInputException, and
		// communication exceptions propagate.
		List<User> users = Lists.newArrayList();
		lookupKeys.forEach(lookupKey -> {
			if (StringUtils.isNotBlank(lookupKey)) {
				try {
					User user = getUserByLookupKey(lookupKey);
					Validate.isTrue(user != null, ErrorMessageKey.INVALID_USER_LOOKUP_KEY, "User does not exist for username %s.", lookupKey);
					users.add(user);
				} catch (UserNotFoundException e) {
					throw new IllegalInputException(e, "User does not exist for username: %s", ErrorMessageKey.INVALID_USER_LOOKUP_KEY, lookupKey);
				}
			}
		});
		return users;
	}

	@Override
	@Monitor
	public User getUserById(String id) {
		try {
			// Ids must parse as a long. For example "abc" throws NumberFormatException, which the
			// last catch turns into null, as it does a facade execution failure.
			return new UserInfoWrapper(sosFacade.getUserByExternalId(Long.valueOf(id)));
		} catch (SOSFacadeExecutionException e) {
			return null;
		} catch (SOSFacadeException e) {
			throw new UserManagementCommunicationException("SafeQ Open Services authentication not available", e);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	@Monitor
	public User getUserByCardNumber(String cardNumber) {
		// Every exception, including facade communication failures, is swallowed here and reported
		// as null.
		try {
			AuthenticationResult result = sosFacade.authenticationByCardNumber(cardNumber);

			final UserWithGroups user;
			switch (result.getAuthenticationStatus()) {
				case ACCEPTED: {
					user = userForAuthenticationResult(result);
					break;
				}
				default: {
					return null;
				}
			}

			return user;

		} catch (Exception e) {
			/* exceptions due to invalid request are handled by not having user */
			return null;
		}
	}

	@Override
	@Monitor
	public FindByCardNumberResult tryToFindUserByCardNumber(final String cardNumber) {
		// Returns one of three outcomes. A known card gives the user with roles, a card needing
		// registration gives the registration methods the payment system has enabled, and every
		// other status or any exception gives a failed result.
		try {
			AuthenticationResult result = sosFacade.authenticationByCardNumber(cardNumber);

			final FindByCardNumberResult findResult;
			switch (result.getAuthenticationStatus()) {
				case ACCEPTED: {
					return FindByCardNumberResult.forUser(userForAuthenticationResult(result));
				}
				case REQUIRED_CARD_REGISTRATION: {
					return FindByCardNumberResult.cardRegistrationRequired(getCardRegistrationMethods());
				}
				default: {
					findResult = FindByCardNumberResult.failed();
					break;
				}
			}

			return findResult;

		} catch (Exception e) {
			/* exceptions due to invalid request are handled by not having user */
			logger.warn("Error occured during finding user by card no.", e);
			return FindByCardNumberResult.failed();
		}

	}

	@Override
	@Monitor
	public User getUserByPin(String pin) {
		try {
			// Same pattern as the password login: only an ACCEPTED status yields a user, and every
			// exception becomes null.
			AuthenticationResult result = sosFacade.authenticationByPin(pin);

			if (result.getAuthenticationStatus() != AuthenticationStatus.ACCEPTED) {

				return null;
			}

			return userForAuthenticationResult(result);

		} catch (Exception e) {
			/* exceptions due to invalid request are handled by not having user */
			return null;
		}
	}

	@Override
	@Monitor
	public User getUserByCardAndPin(final String cardNumber, final String pin) {
		try {
			// Card and PIN are checked together in one facade call; only ACCEPTED yields a user.
			AuthenticationResult result = sosFacade.authenticationByCardAndPin(cardNumber, pin);

			if (result.getAuthenticationStatus() != AuthenticationStatus.ACCEPTED) {
				return null;
			}

			return userForAuthenticationResult(result);

		} catch (Exception e) {
			/* exceptions due to invalid request are handled by not having user */
			return null;
		}
	}

	@Override
	@Monitor
	public void activateCardByCAC(final String cardType, final String cardUin, final String cac) {
		// No try block, so facade exceptions propagate. ACCEPTED and any status besides the two
		// failure cases return normally.
		final CardRegistrationStatus result = sosFacade.activateCardByCAC(cardType, cardUin, cac);

		switch (result) {
			case ACCEPTED:
				return;
			case AUTHENTICATION_FAILED:
				throw new CardRegistrationFailedException(CardRegistrationFailedException.Reason.AUTHENTICATION_FAILED);
			case DENIED:
				throw new CardRegistrationFailedException(CardRegistrationFailedException.Reason.DENIED);
			default:
				return;
		}
	}

	@Override
	@Monitor
	public void activateCardByLogin(final String cardType, final String cardUin, final String username, final String password) {
		// Same status mapping as activateCardByCAC, using the user's login and password to bind
		// the card.
		final CardRegistrationStatus result = sosFacade.activateCardByLogin(cardType, cardUin, username, password);

		switch (result) {
			case ACCEPTED:
				return;
			case AUTHENTICATION_FAILED:
				throw new CardRegistrationFailedException(CardRegistrationFailedException.Reason.AUTHENTICATION_FAILED);
			case DENIED:
				throw new CardRegistrationFailedException(CardRegistrationFailedException.Reason.DENIED);
			default:
				return;
		}
	}

	@Override
	@Monitor
	public List<User> getUsersInGroup(String group) {
		try {
			// Maps the role name to the group id configured for it, then wraps each member. Only
			// facade exceptions are translated; the unknown-group exception passes through as is.
			if (ROLE_CASHDESK_OPERATOR.equals(group)) {
				return sosFacade
					.getUsersInGroup(configuration.getProperty(ConfigurationProperties.SAFEQ_AUTHENTICATION_CASH_DESK_OPERATOR_GROUP_ID))
					.stream()
					.map(USER_INFO_TRANSFORMER)
					.collect(Collectors.toList());
			} else if (ROLE_ADMIN.equals(group)) {
				return sosFacade
					.getUsersInGroup(configuration.getProperty(ConfigurationProperties.SAFEQ_AUTHENTICATION_ADMIN_GROUP_ID))
					.stream()
					.map(USER_INFO_TRANSFORMER)
					.collect(Collectors.toList());
			} else {
				throw new UserManagementException("Unknown user group " + group);
			}
		} catch (SOSFacadeException e) {
			throw new UserManagementCommunicationException("SafeQ Open Services authentication not available", e);
		}
	}

	@Override
	public PagedResponse<User> loadUsersInCostCenter(long costCenterNumber, PaginationData paginationData) {
		// Any failure, including a failed page conversion, is logged at debug and rethrown as
		// UserManagementException with the original as cause.
		try {
			PagedResponse<UserInfo> page = sosFacade.loadUsersInCostCenter(costCenterNumber, paginationData);
			return page.convertContent(USER_INFO_TRANSFORMER);
		} catch (Exception e) {
			logger.debug("Error occurred during getting of users for cost center.", e);
			throw new UserManagementException("Error occurred during getting of users for cost center.", e);
		}
	}

	@Override
	public List<User> loadUsersByIds(List<String> userIds) {
		// The SafeQ 6 flag chooses one batch facade call; otherwise each id is fetched separately.
		if (applicationConfiguration.isUsedSafeQ6()) {
			return loadUsersByIdsInBatch(userIds);
		} else {
			return loadUsersByIdsOneByOne(userIds);
		}
	}

	private List<User> loadUsersByIdsInBatch(List<String> userIds) {
		// The two UserManagementExceptions thrown inside this try are caught by the catch below
		// and wrapped again, so callers see the generic message with the specific one as cause.
		try {
			UserInfoList result = sosFacade.getUsersByExternalIds(userIds);
			if (!result.isSuccessful()) {
				throw new UserManagementException(String.format("Error occurred during getting of users by IDs: '%s'", result.getErrorMessage()));
			}

			return result.getUsers()
						 .map(users -> users.stream().map(USER_INFO_TRANSFORMER).collect(Collectors.toList()))
						 .orElseThrow(() -> new UserManagementException("Something went wrong while getting users from user management. There should be a valid result but it is not."));
		} catch (Exception e) {
			logger.debug("Error occurred during getting of users bu IDs.", e);
			throw new UserManagementException("Error occurred during getting of users by IDs.", e);
		}
	}

	private List<User> loadUsersByIdsOneByOne(List<String> userIds) {
		// An id that is not found or not numeric yields a null entry, so the list keeps the
		// input's size and order.
		return userIds.stream().map(this::getUserById).collect(Collectors.toList());
	}

	@Override
	public boolean supportsCardAndPin() {
		return true;
	}

	/**
	 * noRollbackFor keeps the removal written below in place even though EntityNotFoundException
	 * is thrown right after it.
	 */
	@Override
	@Transactional(noRollbackFor = EntityNotFoundException.class)
	public Customer getCustomerByLookupKey(String lookupKey) {
		Customer customer = customerDao.findByLookupKey(lookupKey);

		if (customer == null) {
			// If the customer does not exist, look it up via the ID of the matching user in SOS.
			customer = getSynchronizedCustomerForLookupKey(lookupKey);
		} else {
			// We still try to find the user for the customer.
			User user = safeGetUserByLookupKey(lookupKey);
			if (user == null) {
				user = getUserById(customer.getGuid());
				if (user == null) {
					customer.remove();
					customerDao.update(customer);

					throw new EntityNotFoundException("Customer lookupKey [%s] is invalid", ErrorMessageKey.INVALID_CUSTOMER_LOOKUP_KEY, lookupKey);
				} else {
					updateCustomerWithUserData(customer, user);
				}
			}

			// For example, guid "42" matches a user whose numeric id is 42. When the ids match,
			// only the display name may need syncing.
			if (idMatches(user, customer)) {
				// The IDs in user record and customer record match so we can synchronize the name if it has been renamed.
				maybeUpdateCustomerName(customer, user);
			} else {
				// Update this customer and the customer record belonging to the user.
				updateCustomerByIdAndLookupKey(customer, user);

				// Reload the customer after the synchronization.
				customer = customerDao.findByLookupKey(lookupKey);
			}
		}

		return customer;
	}

	@Override
	public Customer getCustomerByGuid(String guid) {
		// Not transactional, unlike the lookup-key variant.
		Customer customer = customerDao.findByGuid(guid);

		if (customer == null) {
			customer = getSynchronizedCustomerForGuid(guid);
		} else {
			User user = safeGetUserByGuid(guid);
			// When the guid finds no user, the row is refreshed from its login if that login still
			// resolves, and EntityNotFoundException is thrown either way. Here the plain login
			// lookup is used, so its exceptions propagate.
			if (user == null) {
				user = getUserByLookupKey(customer.getLookupKey());
				if (user != null) {
					updateCustomerWithUserData(customer, user);
				}
				throw new EntityNotFoundException("Customer guid [%s] is invalid", ErrorMessageKey.INVALID_CUSTOMER_GUID, guid);
			}

			if (idMatches(user, customer)) {
				maybeUpdateCustomerName(customer, user);
			} else {
				updateCustomerByIdAndLookupKey(customer, user);
				customer = customerDao.findByGuid(guid);
			}
		}

		return customer;
	}

	@Override
	public void ping() {
		// A reply slower than five seconds or a negative reply counts as offline.
		if (!sosFacade.ping(5, TimeUnit.SECONDS)) {
			throw new UserManagementException("User management is offline or in error");
		}
	}

	private UserWithGroups userForAuthenticationResult(AuthenticationResult result) {
		// Makes two facade calls with the authenticated username: one for the user record and one
		// for its groups.
		return new UserWrapper(
			getUserByLookupKey(result.getUsername()),
			transformGroups(sosFacade.getUserGroupsByLogin(result.getUsername()))
		);
	}

	/**
	 * Equality and hash use the id string only. A wrapper therefore equals any User with the same
	 * id, whatever its other fields.
	 */
	private static class UserInfoWrapper extends User {

		private UserInfo delegate;

		public UserInfoWrapper(UserInfo userInfo) {
			this.delegate = userInfo;
		}

		@Override
		public String getId() {
			return Long.toString(delegate.getUserId());
		}

		@Override
		public String getLookupKey() {
			return delegate.getUsername();
		}

		@Override
		public String getDisplayName() {
			return delegate.getDisplayName();
		}

		@Override
		public String getEmail() {
			return delegate.getEmail();
		}

		@Override
		public String getCostCenterId() {
			return Long.toString(delegate.getCostCenter().getCostCenterId());
		}

		@Override
		public String getCostCenterName() {
			return delegate.getCostCenter().getName();
		}

		@Override
		public int hashCode() {
			return getId().hashCode();
		}

		@Override
		public boolean equals(Object object) {
			if (object != null && object instanceof User) {
				return getId().equals(((User) object).getId());
			}

			return false;
		}

	}

	/**
	 * Adds a fixed role collection to a User; every other getter forwards to the wrapped user.
	 */
	private static class UserWrapper extends UserWithGroups {

		private User delegate;

		private Collection<String> groups;

		public UserWrapper(User user, Collection<String> groups) {
			this.delegate = user;
			this.groups = groups;
		}

		@Override
		public String getId() {
			return delegate.getId();
		}

		@Override
		public String getLookupKey() {
			return delegate.getLookupKey();
		}

		@Override
		public String getDisplayName() {
			return delegate.getDisplayName();
		}

		@Override
		public String getEmail() {
			return delegate.getEmail();
		}

		@Override
		public String getCostCenterId() {
			return delegate.getCostCenterId();
		}

		@Override
		public String getCostCenterName() {
			return delegate.getCostCenterName();
		}

		@Override
		public Collection<String> getGroups() {
			return groups;
		}

		@Override
		public int hashCode() {
			return getId().hashCode();
		}

		@Override
		public boolean equals(Object object) {
			if (object != null && object instanceof User) {
				return getId().equals(((User) object).getId());
			}

			return false;
		}

	}

	private Collection<String> transformGroups(Set<UserGroup> groups) {
		// A role is added when its configured id equals one of the user's group identifiers. For
		// example, groups 7 and 12 with the admin id set to 12, and neither other id set to 7 or
		// 12, give only ROLE_ADMIN.
		Set<Long> groupIds = groups
				.stream()
				.map(group -> group.getObjectIdentifier())
				.collect(Collectors.toSet());

		Set<String> result = new HashSet<>();
		if (groupIds.contains(configuration.getProperty(ConfigurationProperties.SAFEQ_AUTHENTICATION_CASH_DESK_OPERATOR_GROUP_ID))) {
			result.add(ROLE_CASHDESK_OPERATOR);
		}
		if (groupIds.contains(configuration.getProperty(ConfigurationProperties.SAFEQ_AUTHENTICATION_ADMIN_GROUP_ID))) {
			result.add(ROLE_ADMIN);
		}
		if (groupIds.contains(configuration.getProperty(ConfigurationProperties.SAFEQ_AUTHENTICATION_USER_GROUP_ID))) {
			result.add(ROLE_USER);
		}
		return result;
	}

	private CardRegistrationMethod[] getCardRegistrationMethods() {
		// A set keeps duplicate config entries from producing repeated methods; the array order is
		// unspecified and empty when neither flag is on.
		final Set<CardRegistrationMethod> methods = new HashSet<>();

		final Set<ConfigurationItem> config = sosFacade.getPaymentSystemConfiguration();
		for (ConfigurationItem item : config) {
			if ("assign-new-card-enabled".equals(item.getKey())) {
				logger.debug("assign-new-card-enabled={}", item.getValue());

				// Only the exact string "true" enables a method; "TRUE" or "yes" do not.
				if ("true".equals(item.getValue())) {
					methods.add(CardRegistrationMethod.LOGIN);
				}
			} else if ("puk-enabled".equals(item.getKey())) {
				logger.debug("puk-enabled={}", item.getValue());

				if ("true".equals(item.getValue())) {
					methods.add(CardRegistrationMethod.CAC);
				}
			}
		}

		return methods.toArray(new CardRegistrationMethod[0]);
	}

	/**
	 * Runs when the user's id differs from the customer's guid. It first refreshes this customer
	 * from the user with its own guid, removing it if there is none. Then it copies the user's
	 * login and name onto the row whose guid is the user's id.
	 */
	private void updateCustomerByIdAndLookupKey(Customer customer, User user) {
		// Find again the user record for the customer.
		User customerUser = getUserById(customer.getGuid());
		updateCustomerWithUserData(customer, customerUser);

		// Find the customer record for the user.
		Customer userCustomer = customerDao.findByGuid(user.getId());

		if (userCustomer == null) {
			// The user has no money account; drop its payment entitlement mapping before failing.
			removePaymentUserToEntitlementMapping(user.getId());

			throw new EntityNotFoundException("Problem during user data synchronization. User with username [%s] from SafeQ does not have Money Account", ErrorMessageKey.INVALID_CUSTOMER_LOOKUP_KEY, user.getLookupKey());
		} else {
			updateCustomerWithUserData(userCustomer, user);
		}

	}

	private void updateCustomerWithUserData(Customer customer, User user) {
		// A missing user, or one with both a blank login and a blank display name, counts as
		// deleted. Otherwise login and name are copied. The row is persisted in both cases.
		if (user == null || (StringUtils.isBlank(user.getLookupKey()) && StringUtils.isBlank(user.getDisplayName()))) {
			// User does not exist, remove username/name from customer
			customer.remove();
			removePaymentUserToEntitlementMapping(customer.getGuid());
		} else {
			customer.changeLookupKey(user.getLookupKey());
			customer.rename(user.getDisplayName());
		}
		customerDao.update(customer);
	}

	private void removePaymentUserToEntitlementMapping(String customerGuid) {
		// Only a PAYMENT entitlement mapping is removed; other types stay, and a missing one is
		// just logged at info.
		Optional<Entitlement> entitlement = customerAdministrationService.findEntitlementByCustomerGuid(customerGuid);

		if (!entitlement.isPresent()) {
			logger.info("Customer 'guid:{}' does not have assigned any entitlement.", customerGuid);
		} else if (entitlement.get().getType() == EntitlementType.PAYMENT) {
			customerAdministrationService.removeUserToEntitlementMapping(customerGuid);
		}
	}

	private void maybeUpdateCustomerName(Customer customer, User user) {
		// Writes only on a change; StringUtils.equals treats two nulls as equal, so a null name
		// over a null name causes no update.
		if (!StringUtils.equals(customer.getName(), user.getDisplayName())) {
			customer.rename(user.getDisplayName());
			customerDao.update(customer);
		}
	}

	private boolean idMatches(User user, Customer customer) {
		// Compares strings exactly. Guid "42" matches user id "42", but guid "042" does not, even
		// though both parse to 42.
		return customer.getGuid().equals(user.getId());
	}

	private Customer getSynchronizedCustomerForLookupKey(String lookupKey) {
		User user = safeGetUserByLookupKey(lookupKey);

		Validate.notNull(user, ErrorMessageKey.INVALID_CUSTOMER_LOOKUP_KEY, "Customer for lookup key [%s] not found", lookupKey);

		// The row is found by the user's id, not by the lookup key, and then takes over the user's
		// login and name.
		Customer customer = customerDao.findByGuid(user.getId());

		if (customer == null) {
			throw new EntityNotFoundException("Customer lookupKey [%s] is invalid", ErrorMessageKey.INVALID_CUSTOMER_LOOKUP_KEY, user.getLookupKey());
		}

		updateCustomerWithUserData(customer, user);
		return customer;
	}

	private Customer getSynchronizedCustomerForGuid(String guid) {
		User user = safeGetUserByGuid(guid);

		Validate.notNull(user, ErrorMessageKey.INVALID_CUSTOMER_GUID, "Customer for guid [%s] not found", guid);

		// Looks up by the user's id string, not the given guid. For example, guid "042" resolves
		// to user 42 and so reads the row with guid "42".
		Customer customer = customerDao.findByGuid(user.getId());

		if (customer == null) {
			throw new EntityNotFoundException("Customer guid [%s] is invalid", ErrorMessageKey.INVALID_CUSTOMER_GUID, user.getId());
		}

		updateCustomerWithUserData(customer, user);
		return customer;
	}

	private User safeGetUserByLookupKey(String login) {
		try {
			// Treats both a communication failure and a missing user as null, so the customer sync
			// can fall back to other lookups.
			return getUserByLookupKey(login);
		} catch (UserManagementCommunicationException | UserNotFoundException e) {
			return null;
		}
	}

	private User safeGetUserByGuid(String guid) {
		try {
			// Only communication failures need catching, since getUserById already returns null
			// for the other cases.
			return getUserById(guid);
		} catch (UserManagementCommunicationException e) {
			return null;
		}
	}

	/**
	 * Setter injection; no null checks are made, and a second call replaces the collaborator.
	 */
	public void setSosFacade(SafeQOpenServicesFacade sosFacade) {
		this.sosFacade = sosFacade;
	}

	public void setConfiguration(ConfigurationService configuration) {
		this.configuration = configuration;
	}

	public void setCustomerDao(CustomerDao customerDao) {
		this.customerDao = customerDao;
	}

	public void setCustomerAdministrationService(CustomerAdministrationService customerAdministrationService) {
		this.customerAdministrationService = customerAdministrationService;
	}

	public void setApplicationConfiguration(ApplicationConfiguration applicationConfiguration) {
		this.applicationConfiguration = applicationConfiguration;
	}

}
