/*
 * Reassigns the users of a changed entitlement to the right entitlement mappings and brings their
 * subjects, quotas or customer accounts in line, reporting progress as it goes. refreshEntitlement
 * opens an EntitlementRefreshDelta, has a java.util.Timer run a ProgressDeltaTimerTask on it every
 * second, then either reassigns every user on the default mapping or walks the entitlement's group
 * and user mappings. Both paths load users in batches of the configured size, delete the users'
 * existing user-to-entitlement mappings before saving new ones, and send personal targets to
 * updateSubjects. The delta is threaded through every call and collects the processed and total
 * counts.
 */
package com.bridalio.vault.entitlement;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.bridalio.appinfrastructure.db.Scroll;
import com.bridalio.appinfrastructure.web.progress.ProgressDeltaTimerTask;
import com.bridalio.appinfrastructure.web.progress.ProgressService;
import com.bridalio.appinfrastructure.web.progress.ProgressTerminatedException;
import com.bridalio.quota.quotasubject.QuotaSubjectAdministrationService;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.PersonalMoneyAccount;
import com.bridalio.vault.domain.recharge.PeriodicRecharge;
import com.bridalio.vault.domain.usermanagement.User;
import com.bridalio.vault.quota.Quota;
import com.bridalio.vault.service.administration.CustomerAdministrationService;
import com.bridalio.vault.service.usermanagement.UserManagement;
import com.bridalio.vault.subject.SharedSubject;
import com.bridalio.vault.subject.SubjectAdministrationService;
import com.bridalio.vault.util.configuration.ApplicationConfiguration;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
class RefreshEntitlementService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RefreshEntitlementService.class);

    private final ReadEntitlementService readEntitlementService;
    private final ApplicationConfiguration applicationConfiguration;
    private final EntitlementDao entitlementDao;
    private final UserManagement userManagement;
    private final QuotaSubjectAdministrationService quotaSubjectAdministrationService;
    private final CustomerAdministrationService customerAdministrationService;
    private final SubjectAdministrationService subjectAdministrationService;
    /**
     * Receives finish and fail for each refresh and is the service the timer task is built with.
     */
    private final ProgressService progressService;

    @Autowired
    RefreshEntitlementService(ReadEntitlementService readEntitlementService,
                              ApplicationConfiguration applicationConfiguration, EntitlementDao entitlementDao,
                              UserManagement userManagement, QuotaSubjectAdministrationService quotaSubjectAdministrationService,
                              CustomerAdministrationService customerAdministrationService, SubjectAdministrationService subjectAdministrationService,
                              ProgressService progressService) {
        this.readEntitlementService = readEntitlementService;
        this.applicationConfiguration = applicationConfiguration;
        this.entitlementDao = entitlementDao;
        this.userManagement = userManagement;
        this.quotaSubjectAdministrationService = quotaSubjectAdministrationService;
        this.customerAdministrationService = customerAdministrationService;
        this.subjectAdministrationService = subjectAdministrationService;
        this.progressService = progressService;
    }

    /**
     * Returns nothing to the caller; the outcome is recorded only through progressService and the
     * log, keyed by refreshProgressId.
     */
    @Async
    public void refreshEntitlement(String entitlementGuid, long refreshProgressId) {
        // One timer per run; it is cancelled in the finally block, so the repeating task stops
        // whatever the outcome.
        Timer refreshProgressStoreTimer = new Timer();
        try {
            LOGGER.debug("Attempting to refresh entitlement [{}].", entitlementGuid);
            EntitlementRefreshDelta progressDelta = startEntitlementRefreshProgressTimer(entitlementGuid,
                    refreshProgressId, refreshProgressStoreTimer);
            EntitlementMapping defaultEntitlement = entitlementDao.getDefaultEntitlementMapping();
            Entitlement entitlement = readEntitlementService.getEntitlement(entitlementGuid);

            // Comparing guids decides the path: the default entitlement is rebuilt from the users
            // currently on it rather than from its mappings.
            boolean refreshingDefaultEntitlement = defaultEntitlement.getEntitlement().getGuid()
                    .equals(entitlement.getGuid());
            List<EntitlementMapping> mappings = entitlementDao.getEntitlementMappings(entitlement);
            if (refreshingDefaultEntitlement) {
                refreshDefaultEntitlement(defaultEntitlement, progressDelta);
            } else if (applicationConfiguration.isAccountCreatedWhenEntitlementChanged() || isSharedEntitlement(mappings)) {
                refreshEntitlement(mappings, progressDelta);
            }
            progressService.finish(progressDelta);
            LOGGER.info("Entitlement [{}] has been refreshed.", entitlementGuid);
        } catch (ProgressTerminatedException e) {
            // A termination is only logged with who terminated it; fail is not called, unlike the
            // generic catch below.
            LOGGER.warn("Entitlement refresh [{}] was terminated by [{}].", refreshProgressId, e.getTerminatedBy());
        } catch (Exception e) {
            // Marks the progress failed with the exception message before rethrowing the same
            // exception.
            progressService.fail(refreshProgressId, e.getMessage());
            LOGGER.error("Entitlement refresh failed: {}.", e.getMessage());
            throw e;
        } finally {
            refreshProgressStoreTimer.cancel();
        }
    }

    /**
     * Refreshes the shared subject of every given mapping without progress tracking or user
     * reassignment.
     */
    void refreshSharedEntitlement(List<EntitlementMapping> mappings) {
        refreshSharedMapping(mappings);
    }

    private EntitlementRefreshDelta startEntitlementRefreshProgressTimer(String entitlementGuid, long refreshProgressId,
                                                                         Timer refreshProgressStoreTimer) {
        EntitlementRefreshDelta progressDelta = new EntitlementRefreshDelta(refreshProgressId, entitlementGuid);
        // The delta is started before the timer is scheduled; with delay 0 the task's first run
        // follows at once, then every 1000 ms.
        progressDelta.startProcessing();
        ProgressDeltaTimerTask refreshDeltaTimerTask = new ProgressDeltaTimerTask(progressService, progressDelta);
        refreshProgressStoreTimer.scheduleAtFixedRate(refreshDeltaTimerTask, 0, 1000);
        return progressDelta;
    }

    private void refreshDefaultEntitlement(EntitlementMapping defaultEntitlement,
                                           EntitlementRefreshDelta progressDelta) {
        // The whole total is added up front from the mapping count, before any user is loaded.
        long countOfUsers = entitlementDao.countUserToEntitlementMappings(defaultEntitlement);
        progressDelta.incrementTotalWithTerminatedCheck(countOfUsers);
        Scroll<String> userIds = entitlementDao.getUserIdsAssignedToMapping(defaultEntitlement);
        UserListScrollIterator users = new UserListScrollIterator(userIds, userManagement, applicationConfiguration.getBatchSize());
        for (List<User> usersBatch : users) {
            List<String> userIdsBatch = usersBatch.stream().map(User::getId).collect(Collectors.toList());
            // The batch's users lose their mappings by user id before updateSpecificUsers creates
            // the new ones.
            entitlementDao.removeUserToEntitlementMappingsByUserIds(userIdsBatch);
            updateSpecificUsers(usersBatch, progressDelta);
        }
    }

    private void updateSpecificUsers(List<User> users, EntitlementRefreshDelta progressDelta) {
        // Users are grouped by cost center id; Collectors.groupingBy throws NullPointerException
        // if a user has a null cost center id.
        Map<String, List<User>> costCenterUsers = users.stream().collect(Collectors.groupingBy(User::getCostCenterId));
        for (String costCenterId : costCenterUsers.keySet()) {
            List<User> usersOfCostCenter = costCenterUsers.get(costCenterId);
            // Each cost center gets its group mapping, falling back to the default mapping; orElse
            // evaluates its argument, so the default mapping is queried for every cost center.
            EntitlementMapping entitlementMapping = entitlementDao.getEntitlementMappingForGroup(costCenterId).orElse(entitlementDao.getDefaultEntitlementMapping());
            createUserToEntitlementMappings(usersOfCostCenter, entitlementMapping);
            // Only personal targets update subjects here; shared targets just get their
            // user-to-entitlement rows.
            if (entitlementMapping.getTargetType() == EntitlementTargetType.PERSONAL) {
                updateSubjects(entitlementMapping, usersOfCostCenter, progressDelta);
            }
        }
    }

    private void refreshSharedMapping(List<EntitlementMapping> mappings) {
        for (EntitlementMapping mapping : mappings) {
            refreshAndGetSharedSubject(mapping);
        }
    }

    private SharedSubject refreshAndGetSharedSubject(EntitlementMapping mapping) {
        // The entitlement is reread through ReadEntitlementService so its recharges or quotas are
        // initialized before being streamed.
        Entitlement entitlement = readEntitlementService.getEntitlement(mapping.getEntitlement().getGuid());
        String value = mapping.getValue();
        EntitlementType entitlementType = entitlement.getType();
        // Unset values stay null: quotas for payment entitlements, balances and recharges for
        // quota ones, and all four for other types.
        BigDecimal initialBalance = null;
        BigDecimal minimumBalance = null;
        List<Long> periodicRecharges = null;
        List<String> quotas = null;

        if (entitlement instanceof PaymentEntitlement) {
            initialBalance = ((PaymentEntitlement) entitlement).getInitialBalance();
            minimumBalance = ((PaymentEntitlement) entitlement).getMinimumBalance();
            periodicRecharges = ((PaymentEntitlement) entitlement).getRecharges().stream().map(PeriodicRecharge::getId)
                    .collect(Collectors.toList());

        } else if (entitlement instanceof QuotaEntitlement) {
            quotas = ((QuotaEntitlement) entitlement).getQuotas().stream().map(Quota::getGuid).collect(Collectors.toList());
        }

        // Passes the mapping value, type and collected ids, with GUI metadata, to get or update
        // the shared subject.
        return subjectAdministrationService.getOrUpdateSharedSubject(value, entitlementType, quotas, initialBalance,
                minimumBalance, periodicRecharges, Metadata.ypsGuiMetadata());
    }

    private void refreshEntitlement(List<EntitlementMapping> mappings, EntitlementRefreshDelta progressDelta) {
        // Mappings are split by type; any type other than USER or GROUP is ignored.
        List<EntitlementMapping> entitlementSpecificUserMappings = mappings.stream()
                .filter(m -> m.getType() == EntitlementMappingType.USER)
                .collect(Collectors.toList());

        List<EntitlementMapping> entitlementGroupMappings = mappings.stream()
                .filter(m -> m.getType() == EntitlementMappingType.GROUP)
                .collect(Collectors.toList());

        // The total grows by the count of user mappings up front; group totals are added page by
        // page in refreshGroupOfEntitlement.
        progressDelta.incrementTotalWithTerminatedCheck(entitlementSpecificUserMappings.size());

        // Groups run before specific users, and each batch removes its users' mappings first, so a
        // user who is in a mapped group and also mapped directly ends up with the direct user
        // mapping.
        for (EntitlementMapping group : entitlementGroupMappings) {
            refreshGroupOfEntitlement(group, progressDelta);
        }
        refreshSpecificUsersOfEntitlement(entitlementSpecificUserMappings, progressDelta);
    }

    private void refreshSpecificUsersOfEntitlement(List<EntitlementMapping> userMappings,
                                                   EntitlementRefreshDelta progressDelta) {

        List<String> entitlementSpecificUsersIds = userMappings.stream().map(EntitlementMapping::getValue)
                .collect(Collectors.toList());
        UserListIterator iterator = new UserListIterator(entitlementSpecificUsersIds, userManagement, applicationConfiguration.getBatchSize());
        StreamSupport.stream(iterator.spliterator(), false)
                .flatMap(Collection::stream)
                .forEach(user -> {
                    // Each loaded user is matched back to its mapping by id; a loaded user with no
                    // matching mapping throws IllegalArgumentException, and ids that load no user
                    // are simply skipped.
                    EntitlementMapping entitlementMapping = userMappings.stream()
                            .filter(mapping -> mapping.getValue().equals(user.getId()))
                            .findFirst()
                            .orElseThrow(() -> new IllegalArgumentException(String.format(
                                    "Entitlement mapping for value '%s' does not exist but it should.", user.getId())));
                    refreshBatchOfUsers(Lists.newArrayList(user), entitlementMapping, progressDelta);
                });
    }

    private void refreshGroupOfEntitlement(EntitlementMapping groupMapping, EntitlementRefreshDelta progressDelta) {
        // Long.valueOf needs the group mapping's value to be a numeric cost center id; anything
        // else throws NumberFormatException.
        UserListOfGroupIterator iterator = new UserListOfGroupIterator(groupMapping.getValue(), userManagement, applicationConfiguration.getBatchSize());
        entitlementDao.removeUserToEntitlementMappings(Lists.newArrayList(groupMapping));
        Iterator<List<User>> iter = iterator.iterator();
        // The first page sets totalPages and lastBatchSize, so getTotalUsers gives
        // batchSize*(totalPages-1)+firstPageSize: batch 100, 3 pages, first page of 100 gives 300;
        // one page of 37 gives 37.
        if (iter.hasNext()) {
            List<User> users = iter.next();
            progressDelta.incrementTotalWithTerminatedCheck(iterator.getTotalUsers());
            refreshBatchOfUsers(users, groupMapping, progressDelta);
        }
        while (iter.hasNext()) {
            List<User> users = iter.next();
            // Each further page adds its size minus the batch size: full pages add 0, and a last
            // page of 20 adds -80, bringing the 300 to 220.
            progressDelta.incrementTotalWithTerminatedCheck(iterator.getLastBatchSize() - iterator.getBatchSize());
            refreshBatchOfUsers(users, groupMapping, progressDelta);
        }
    }

    private void refreshBatchOfUsers(List<User> users, EntitlementMapping entitlementMapping, EntitlementRefreshDelta progressDelta) {
        List<String> userIds = users.stream().map(User::getId).collect(Collectors.toList());
        // Deleting by user id before saving replaces whatever mapping these users held, including
        // one written earlier in the same run.
        entitlementDao.removeUserToEntitlementMappingsByUserIds(userIds);
        createUserToEntitlementMappings(users, entitlementMapping);
        // For personal targets progress is left to updateSubjects; the shared branch adds the
        // whole batch to processed at once.
        if (entitlementMapping.getTargetType() == EntitlementTargetType.PERSONAL) {
            updateSubjects(entitlementMapping, users, progressDelta);
        } else {
            // Update the shared subject
            refreshAndGetSharedSubject(entitlementMapping);
            progressDelta.incrementProcessed(userIds.size());
        }
    }

    private void createUserToEntitlementMappings(List<User> users, EntitlementMapping entitlementMapping) {
        int count = 0;
        for (User user : users) {
            // Before the 1st, 21st, 41st and so on user, pending saves are flushed and the DAO
            // cleared; for 45 users that happens three times, plus the final flush below.
            if (count++ % 20 == 0) {
                entitlementDao.flush();
                entitlementDao.clear();
            }
            UserToEntitlementMapping userToEntitlementMapping = new UserToEntitlementMapping(user.getId(), entitlementMapping);
            entitlementDao.save(userToEntitlementMapping);
        }
        entitlementDao.flush();
    }

    private void updateSubjects(EntitlementMapping entitlementMapping, List<User> users,
                                EntitlementRefreshDelta progressDelta) {
        Entitlement entitlement = readEntitlementService.getEntitlement(entitlementMapping.getEntitlement().getGuid());
        if (entitlement instanceof QuotaEntitlement) {
            quotaSubjectAdministrationService.setUpSubjectsWithQuotas(users,
                    ((QuotaEntitlement) entitlement).getQuotas(), progressDelta);
        } else if (entitlement instanceof PaymentEntitlement) {
            // Payment entitlements touch customers only when accounts are configured to follow
            // entitlement changes.
            if (applicationConfiguration.isAccountCreatedWhenEntitlementChanged()) {
                createOrUpdateCustomers(users, (PaymentEntitlement) entitlement, Metadata.ypsGuiMetadata(), progressDelta);
            }
        } else {
            // Other entitlement types have no subject to set up, so the users are counted as
            // processed directly.
            progressDelta.incrementProcessedWithTerminatedCheck(users.size());
        }
    }

    private void createOrUpdateCustomers(List<User> users, PaymentEntitlement entitlement, Metadata metadata,
                                         EntitlementRefreshDelta progressDelta) {
        List<String> userIds = users.stream().map(User::getId).collect(Collectors.toList());
        // Existing customers are looked up by user id; the filter below then treats a customer's
        // guid as the matching user id.
        List<Customer> customers = customerAdministrationService.findCustomers(userIds);
        updateCustomers(entitlement, customers, progressDelta);

        // Only when fewer customers than users come back are the missing ones created: users a, b,
        // c with customers a and c create one for b.
        if (customers.size() < users.size()) {
            List<String> customerGuids = customers.stream().map(Customer::getGuid).collect(Collectors.toList());
            List<User> newUsers = users.stream().filter(user -> !customerGuids.contains(user.getId()))
                    .collect(Collectors.toList());

            customerAdministrationService.createCustomers(newUsers, entitlement, metadata, progressDelta);
        }
    }

    private void updateCustomers(PaymentEntitlement entitlement, List<Customer> customers,
                                 EntitlementRefreshDelta progressDelta) {
        int count = 0;
        for (Customer customer : customers) {
            // Same batching as createUserToEntitlementMappings: flush and clear before every 20th
            // customer, counted from the first.
            if (count++ % 20 == 0) {
                entitlementDao.flush();
                entitlementDao.clear();
            }
            customer.setPeriodicRecharges(Sets.newHashSet(entitlement.getRecharges()));
            changeMinimumBalanceIfNeeded(customer, entitlement.getMinimumBalance());
            entitlementDao.update(customer);
            progressDelta.incrementProcessedWithTerminatedCheck();
        }
    }

    private void changeMinimumBalanceIfNeeded(Customer customer, BigDecimal minimumBalance) {
        PersonalMoneyAccount personalMoneyAccount = customer.getPersonalMoneyAccount();
        // compareTo ignores scale, so 10.0 and 10.00 count as equal and no update is written.
        if (personalMoneyAccount.getMinimumBalance().compareTo(minimumBalance) != 0) {
            personalMoneyAccount.setMinimumBalance(minimumBalance);
            entitlementDao.update(personalMoneyAccount);
        }
    }

    /**
     * True when at least one mapping targets a shared subject; false for an empty list.
     */
    private boolean isSharedEntitlement(List<EntitlementMapping> mappings) {
        return mappings.stream().anyMatch(mapping -> mapping.getTargetType() == EntitlementTargetType.SHARED);
    }
}
