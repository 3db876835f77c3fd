/*
 * Spring service that manages subjects, which are personal or shared. Lookups, filtering and
 * mapping removal go straight to SubjectDao. Prepaid customer accounts are enabled, disabled or
 * removed by subject GUID. A shared subject for a group can be created or updated and given either
 * a payment account (Customer) or a quota account (QuotaSubject). A group's shared entitlement
 * mapping must already exist before its shared subject can be built. Shared subjects are removed,
 * and subjects exported to CSV, by scrolling results in batches so that neither the session nor
 * memory grows with the result size.
 */
package com.bridalio.vault.subject;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.bridalio.appinfrastructure.db.Scroll;
import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.quota.quotasubject.QuotaSubject;
import com.bridalio.quota.quotasubject.QuotaSubjectAdministrationService;
import com.bridalio.quota.quotasubject.QuotaSubjectState;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.CustomerState;
import com.bridalio.vault.domain.Operator;
import com.bridalio.vault.domain.PersonalMoneyAccount;
import com.bridalio.vault.engine.quota.QuotaEngineService;
import com.bridalio.vault.entitlement.EntitlementMapping;
import com.bridalio.vault.entitlement.EntitlementTargetType;
import com.bridalio.vault.entitlement.EntitlementType;
import com.bridalio.vault.exception.EntitlementNotFoundException;
import com.bridalio.vault.exception.EntityNotFoundException;
import com.bridalio.vault.exception.ErrorMessageKey;
import com.bridalio.vault.exception.IllegalInputException;
import com.bridalio.vault.quota.Quota;
import com.bridalio.vault.quota.QuotaAdministrationService;
import com.bridalio.vault.service.administration.CustomerAdministrationService;
import com.bridalio.vault.service.recharge.RechargeService;
import com.bridalio.vault.web.util.Metadata;
import com.bridalio.vault.web.util.csvresponse.ResponseWriter;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SubjectAdministrationServiceImpl implements SubjectAdministrationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SubjectAdministrationServiceImpl.class);
    /**
     * Number of subject GUIDs gathered from the scroll before their export data is loaded and
     * written as one group of rows.
     */
    private static int SUBJECTS_BATCH_SIZE = 1000;
    private final SubjectDao subjectDao;
    private final CustomerAdministrationService customerAdministrationService;
    private final SubjectsExportUtil subjectsExportUtil;
    private final QuotaSubjectAdministrationService quotaSubjectAdministrationService;
    private final QuotaAdministrationService quotaAdministrationService;
    private final QuotaEngineService quotaEngineService;
    private final RechargeService rechargeService;

    @Autowired
    public SubjectAdministrationServiceImpl(SubjectDao subjectDao,
        CustomerAdministrationService customerAdministrationService,
        SubjectsExportUtil subjectsExportUtil,
        QuotaSubjectAdministrationService quotaSubjectAdministrationService,
        QuotaAdministrationService quotaAdministrationService, QuotaEngineService quotaEngineService,
        RechargeService rechargeService) {
        this.subjectDao = subjectDao;
        this.customerAdministrationService = customerAdministrationService;
        this.subjectsExportUtil = subjectsExportUtil;
        this.quotaSubjectAdministrationService = quotaSubjectAdministrationService;
        this.quotaAdministrationService = quotaAdministrationService;
        this.quotaEngineService = quotaEngineService;
        this.rechargeService = rechargeService;
    }

    @Override
    public FilterResult<Subject> filter(List<String> nameOrNames, String entitlementGuid, EntitlementType entitlementType, String status,
            Operator operator, BigDecimal personalBalance, Boolean debt, BaseFilter filter) {
        return subjectDao.filter(nameOrNames, entitlementGuid, entitlementType, status, operator, personalBalance, debt, filter);
    }

    @Override
    public FilterResult<SharedSubject> filterSharedSubjects(List<String> nameOrNames, String entitlementGuid,
            EntitlementType entitlementType, String status, Operator operator, BigDecimal personalBalance, Boolean debt,
            BaseFilter filter) {
        return subjectDao.filterSharedSubjects(nameOrNames, entitlementGuid, entitlementType, status,
                operator, personalBalance, debt, filter);
    }

    /**
     * Unlike findEntitlementMapping, a missing mapping is an error here and raises
     * IllegalInputException with ENTITLEMENT_MAPPING_NOT_FOUND.
     */
    @Override
    public EntitlementMapping getEntitlementMapping(String subjectGuid) {
        return subjectDao.findEntitlementMapping(subjectGuid).orElseThrow(() -> new IllegalInputException("Entitlement mapping not found for subject guid "
                + "'%s'.", ErrorMessageKey.ENTITLEMENT_MAPPING_NOT_FOUND, subjectGuid));
    }

    @Override
    public Optional<EntitlementMapping> findEntitlementMapping(String subjectGuid) {
        return subjectDao.findEntitlementMapping(subjectGuid);
    }

    @Override
    public Optional<SharedSubject> findSharedSubject(String guid) {
        return subjectDao.findSharedSubject(guid);
    }

    @Override
    public SharedSubject findSharedSubjectByExternalId(String externalId) {
        SharedSubject sharedSubject = subjectDao.findSharedSubjectByExternalId(externalId).orElseThrow(()
                -> new EntityNotFoundException("Shared subject does not exist for external ID '%s'.", ErrorMessageKey.INVALID_SUBJECT_GUID, externalId));
        // Forces the customer's lazy periodic recharges and debts to load while the session is
        // open, so callers can read them after the transaction ends; a subject without a customer
        // is returned unchanged.
        if (sharedSubject.getCustomer() != null) {
            Hibernate.initialize(sharedSubject.getCustomer().getPeriodicRecharges());
            Hibernate.initialize(sharedSubject.getCustomer().getDebts());
        }
        return sharedSubject;
    }

    @Override
    public Optional<SharedSubject> findSharedSubject(QuotaSubject quotaSubject) {
        return subjectDao.findSharedSubject(quotaSubject);
    }

    @Override
    public void enablePrepaidAccounts(List<String> subjectGuids) {
        updatePrepaidAccountStatus(subjectGuids, Customer::enable);
    }

    @Override
    public void disablePrepaidAccounts(List<String> subjectGuids) {
        updatePrepaidAccountStatus(subjectGuids, Customer::disable);
    }

    /**
     * Each GUID is handled on its own, and a GUID with no matching customer is skipped without
     * error.
     */
    @Override
    public void removePrepaidAccounts(List<String> subjectGuids, Metadata metadata) {
        for (String guid : subjectGuids) {
            removePrepaidAccounts(guid, metadata);
        }
    }

    @Override
    public ResponseWriter writeSubjectsToResponse(ResponseWriter writer, EntitlementTargetType targetType, List<String> nameOrNames,
            String entitlementGuid, EntitlementType entitlementType, String status, Operator operator, BigDecimal balance,
            Boolean debt) {
        // The header row must be written before any subject rows; the same writer is returned for
        // chaining.
        writer.writeNext(subjectsExportUtil.getHeader());
        writeAllSubjectsToWriter(writer, targetType, nameOrNames, entitlementGuid, entitlementType, status, operator, balance, debt);
        return writer;
    }

    @Override
    public void removeSharedSubjects(List<String> externalIds) {
        // A null or empty list returns at once without querying.
        if (externalIds == null || externalIds.isEmpty()) {
            return;
        }
        int count = 0;

        Optional<Scroll<SharedSubject>> sharedSubjects = subjectDao.findSharedSubjectsByExternalId(externalIds);
        if (!sharedSubjects.isPresent()) {
            LOGGER.warn("There are no shared subjects to remove for external IDs [{}]", externalIds);
            return;
        }

        for (SharedSubject sharedSubject : sharedSubjects.get()) {
            sharedSubject.remove();
            subjectDao.update(sharedSubject);
            count++;
            // Periodically flush and detach to keep the session small while scrolling
            if (count % 20 == 0) {
                subjectDao.flush();
                subjectDao.clear();
            }
        }

        // Flushes and detaches the last partial group; with 45 subjects, the loop flushes after 20
        // and 40, and this call writes the last 5.
        subjectDao.flush();
        subjectDao.clear();
        LOGGER.info("Shared subjects [{}] have been removed based on external IDs.", externalIds);
    }

    @Override
    public SharedSubject getOrUpdateSharedSubject(String groupId, EntitlementType type,
            List<String> quotas, BigDecimal initialBalance, BigDecimal minimumBalance, List<Long> periodicRecharges,
            Metadata metadata) {
        // The shared entitlement mapping must exist; otherwise EntitlementNotFoundException is
        // raised before any subject is created or changed.
        EntitlementMapping entitlementMapping = subjectDao.findSharedEntitlementMapping(groupId)
                .orElseThrow(() -> new EntitlementNotFoundException("Share entitlement mapping for group ID [%s] does not exist",
                        ErrorMessageKey.ENTITLEMENT_MAPPING_NOT_FOUND, groupId));
        SharedSubject subject = ensureSharedSubject(groupId, entitlementMapping);

        // PAYMENT builds or updates a customer, QUOTA a quota subject; any other type leaves only
        // the shared subject and its mapping saved.
        switch (type) {
            case PAYMENT:
                createOrUpdatePaymentAccount(subject, initialBalance, minimumBalance, periodicRecharges,
                        metadata);
                break;
            case QUOTA:
                createOrUpdateQuotaAccount(subject, quotas);
                break;
            default:
                break;
        }

        return subject;
    }

    @Override
    public SharedSubject getSharedSubject(String groupId) {
        // Unlike findSharedSubjectByExternalId, the customer's lazy collections are not loaded
        // here, and the error uses SHARED_SUBJECT_FOR_GROUP_NOT_FOUND.
        return subjectDao.findSharedSubjectByExternalId(groupId).orElseThrow(()
                            -> new EntityNotFoundException("Shared subject does not exist for external ID '%s'",
                                    ErrorMessageKey.SHARED_SUBJECT_FOR_GROUP_NOT_FOUND, groupId));
    }

    @Override
    public void removeEntitlementMapping(List<String> externalIds) {
        subjectDao.removeEntitlementMappings(externalIds);
    }

    private void createOrUpdatePaymentAccount(SharedSubject subject, BigDecimal initialBalance,
            BigDecimal minimumBalance, List<Long> periodicRechargeIds, Metadata metadata) {
        Customer customer = subject.getCustomer();
        // For an existing customer only the minimum balance changes; initialBalance is used only
        // when a new customer is created.
        if (customer != null) {
            PersonalMoneyAccount personalMoneyAccount = customer.getPersonalMoneyAccount();
            personalMoneyAccount.setMinimumBalance(minimumBalance);
        } else {
            // A new customer takes the subject's GUID, name and external ID, starts ENABLED, and
            // is saved before the recharges below are attached.
            customer = customerAdministrationService.createCustomer(subject.getGuid(), subject.getName(), subject
                    .getExternalId(), CustomerState.ENABLED, minimumBalance, initialBalance, subject.getExternalId(),
                    metadata);
            subjectDao.save(customer);
        }

        // Periodic recharges are replaced, not merged: a null list clears them, and a list sets
        // exactly the recharges loaded for those IDs.
        if (periodicRechargeIds != null) {
            customer.setPeriodicRecharges(Sets.newHashSet(rechargeService.getPeriodicRecharges(periodicRechargeIds)));
        } else {
            customer.setPeriodicRecharges(Sets.newHashSet());
        }

        subjectDao.update(customer);
        // Links the customer to the shared subject and persists both sides.
        subject.setCustomer(customer);
        subjectDao.update(subject);
    }

    private void createOrUpdateQuotaAccount(SharedSubject subject, List<String> quotas) {
        QuotaSubject quotaSubject = subject.getQuotaSubject();
        // Falls back to a quota subject stored under the shared subject's GUID when none is linked
        // yet.
        if (quotaSubject == null) {
            quotaSubject = quotaSubjectAdministrationService.findByGuid(subject.getGuid()).orElse(null);
        }

        // Quotas are loaded before the comparison so that either branch below can use them.
        List<Quota> quotaList = quotaAdministrationService.findQuotasByGuids(quotas);

        if (quotaSubject != null) {
            List<String> currentQuotas = quotaSubject.getQuotas().stream().map(e -> e.getGuid()).collect(Collectors
                    .toList());
            // Mutual containsAll compares the GUID lists as sets: current [a, b] against requested
            // [b, a, a] counts as equal, and nothing changes.
            if (!(currentQuotas.containsAll(quotas) && quotas.containsAll(currentQuotas))) {
                // Old quotas and their counters are removed first, then the new quotas are added
                // and counters are created for the new set.
                quotaSubject.removeAllQuotas();
                quotaEngineService.removeAllQuotaSubjectCounters(quotaSubject);

                quotaSubject.addQuotas(quotaList);
                quotaEngineService.createQuotaSubjectCounters(quotaSubject);
                subjectDao.update(quotaSubject);
            }
        } else {
            // A new quota subject shares the subject's GUID and name, which lets the findByGuid
            // fallback above find it on later calls.
            quotaSubject = quotaSubjectAdministrationService.createQuotaSubject(subject.getGuid(), subject.getName(),
                    QuotaSubjectState.ENABLED, Sets.newHashSet(quotaList));
            subjectDao.save(quotaSubject);
        }
        subject.setQuotaSubject(quotaSubject);
        subjectDao.update(subject);
    }

    private SharedSubject ensureSharedSubject(String externalId, EntitlementMapping newEntitlementMapping) {
        // Reuses the shared subject with this external ID, or builds a new SHARED subject with the
        // external ID as its first two arguments.
        SharedSubject subject = subjectDao.findSharedSubjectByExternalId(externalId).orElse(new SharedSubject
                (externalId, externalId, SubjectType.SHARED, newEntitlementMapping));
        // The given mapping replaces any earlier one even on an existing subject, and the subject
        // is saved in both cases.
        subject.setEntitlementMapping(newEntitlementMapping);
        subjectDao.save(subject);
        return subject;
    }

    private void updatePrepaidAccountStatus(List<String> customerGuids, Consumer<Customer> consumer) {
        // Only customers found for the GUIDs are changed, each by the given consumer and then
        // updated.
        List<Customer> customers = customerAdministrationService.findCustomers(customerGuids);
        for (Customer customer : customers) {
            consumer.accept(customer);
            subjectDao.update(customer);
        }
    }

    private void writeAllSubjectsToWriter(ResponseWriter writer, EntitlementTargetType targetType, List<String> nameOrNames,
            String entitlementGuid, EntitlementType entitlementType, String status, Operator operator, BigDecimal balance,
            Boolean debt) {

        // PERSONAL queries personal subject GUIDs; every other target type queries shared subject
        // GUIDs with the same filters.
        if (targetType == EntitlementTargetType.PERSONAL) {
            writeSubjects(writer, () -> subjectDao.filterSubjectsGuids(nameOrNames, entitlementGuid, entitlementType, status, operator,
                    balance, debt));
        } else {
            writeSubjects(writer, () -> subjectDao.filterSharedSubjectsGuids(nameOrNames, entitlementGuid, entitlementType,
                    status, operator, balance, debt));
        }
    }

    /**
     * GUIDs are read lazily from the scroll and written in batches: 2500 GUIDs give batches of
     * 1000, 1000 and a final 500.
     */
    private void writeSubjects(ResponseWriter writer, Supplier<Scroll<String>> subjects) {
        Scroll<String> scroll = subjects.get();
        List<String> buffer = Lists.newArrayList();
        for (String guid : scroll) {
            buffer.add(guid);
            if (buffer.size() == SUBJECTS_BATCH_SIZE) {
                writeSubjects(writer, subjectsExportUtil, buffer);
                buffer.clear();
            }
        }
        // Writes whatever is left after the loop; when the count is an exact multiple of the batch
        // size, this call receives an empty list.
        writeSubjects(writer, subjectsExportUtil, buffer);
    }

    private void writeSubjects(ResponseWriter writer, SubjectsExportUtil export, List<String> buffer) {
        // The DAO can return several DTO rows per GUID, so they are grouped by GUID and merged
        // into one ExportSubject each; groupingBy gives no order guarantee, so rows in a batch
        // need not follow scroll order.
        List<ExportSubject> exportSubjects = subjectDao.subjectsToExport(buffer).stream().collect(Collectors.groupingBy
                (ExportSubjectDto::getGuid)).entrySet().stream().map(e -> ExportSubject.mergeDbDataForExport(e
                        .getValue())).collect(Collectors.toList());

        // Each merged subject is transformed and converted to CSV rows, then written for the whole
        // batch in one call.
        writer.writeAll(exportSubjects.stream().map(export::transformSubjects).map(export.CONVERT_CSV_ROWS).iterator());
    }

    private void removePrepaidAccounts(String guid, Metadata metadata) {
        // A GUID with no customer is ignored; otherwise the customer is cleared and removed with
        // the given metadata.
        customerAdministrationService.findCustomer(guid)
                .ifPresent(customer -> customerAdministrationService.clearAndRemoveCustomer(customer, metadata));
    }
}
