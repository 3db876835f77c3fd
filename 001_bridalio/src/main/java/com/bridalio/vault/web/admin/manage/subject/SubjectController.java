/*
 * Serves the admin pages under /manage for subjects: paged personal and shared subject lists, a
 * per-subject detail page, customer reservation and history pages, a CSV export, and POST actions
 * that remove, enable or disable prepaid accounts, cancel reservations and raise quotas. The list
 * handlers filter subjects through SubjectAdministrationService and add quota figures from the
 * quota engine and virtual accounts from the customer to each row. They then pass to subjectsList,
 * which fills the shared list view. The detail page is built by createSubjectModel, which adds a
 * quota account and a payment account only when a quota subject or customer exists for the guid.
 * Each POST action reports a success message and returns a servletRelative redirect.
 */
package com.bridalio.vault.web.admin.manage.subject;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.appinfrastructure.web.jade.support.PaginationSupport;
import com.bridalio.appinfrastructure.web.util.ControllerUtilities;
import com.bridalio.appinfrastructure.web.util.PreselectedValueModel;
import com.bridalio.appinfrastructure.web.util.PreselectedValueUtility;
import com.bridalio.appinfrastructure.web.util.SelectedLongsCommand;
import com.bridalio.appinfrastructure.web.util.SelectedStringsCommand;
import com.bridalio.quota.quotasubject.QuotaSubject;
import com.bridalio.quota.quotasubject.QuotaSubjectAdministrationService;
import com.bridalio.quota.system.quotaidentifier.QuotaIdentifierService;
import com.bridalio.quota.web.admin.quotasubject.IncrementModel;
import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.apiuser.ApiUserAdministrationService;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.Debt;
import com.bridalio.vault.domain.OpenTransaction;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEvent;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEventType;
import com.bridalio.vault.domain.recharge.PeriodicRecharge;
import com.bridalio.vault.engine.quota.QuotaConsumptionCounter;
import com.bridalio.vault.engine.quota.QuotaEngineService;
import com.bridalio.vault.entitlement.Entitlement;
import com.bridalio.vault.entitlement.EntitlementManagementService;
import com.bridalio.vault.entitlement.EntitlementMapping;
import com.bridalio.vault.entitlement.EntitlementTargetType;
import com.bridalio.vault.entitlement.EntitlementType;
import com.bridalio.vault.paymentgateway.OpenDeposit;
import com.bridalio.vault.paymentgateway.OpenDepositService;
import com.bridalio.vault.quota.Quota;
import com.bridalio.vault.quota.QuotaAdministrationService;
import com.bridalio.vault.service.administration.CustomerAdministrationService;
import com.bridalio.vault.service.administration.MoneyAccountAdministrationService;
import com.bridalio.vault.service.administration.PeriodicRechargeAdministrationService;
import com.bridalio.vault.service.paymentsystem.CustomerBalanceInfoService;
import com.bridalio.vault.subject.SharedSubject;
import com.bridalio.vault.subject.Subject;
import com.bridalio.vault.subject.SubjectAdministrationService;
import com.bridalio.vault.util.CustomerMoneyEventDescriber;
import com.bridalio.vault.util.DateUtil;
import com.bridalio.vault.util.pageSupport.BasicFilter;
import com.bridalio.vault.web.admin.manage.apiuser.model.ApiUserModel;
import com.bridalio.vault.web.admin.manage.apiuser.model.DebtsApiUserModel;
import com.bridalio.vault.web.admin.manage.customer.model.CustomerDebtModel;
import com.bridalio.vault.web.admin.manage.customer.model.CustomerHistoryFilterModel;
import com.bridalio.vault.web.admin.manage.customer.model.CustomerHistoryModel;
import com.bridalio.vault.web.admin.manage.customer.model.CustomerModel;
import com.bridalio.vault.web.admin.manage.customer.model.TransactionModel;
import com.bridalio.vault.web.admin.manage.customer.model.TransactionsFilterModel;
import com.bridalio.vault.web.admin.manage.paymentgateway.model.OpenDepositModel;
import com.bridalio.vault.web.admin.manage.periodicrecharge.model.PeriodicRechargeModel;
import com.bridalio.vault.web.admin.manage.quota.model.QuotaModel;
import com.bridalio.vault.web.admin.manage.subject.filter.SubjectsFilter;
import com.bridalio.vault.web.admin.manage.subject.model.AbstractSubjectsListModel;
import com.bridalio.vault.web.admin.manage.subject.model.EntitlementModel;
import com.bridalio.vault.web.admin.manage.subject.model.PaymentAccountModel;
import com.bridalio.vault.web.admin.manage.subject.model.QuotaAccountModel;
import com.bridalio.vault.web.admin.manage.subject.model.QuotaIdentifierModel;
import com.bridalio.vault.web.admin.manage.subject.model.QuotaSubjectQuotaModel;
import com.bridalio.vault.web.admin.manage.subject.model.SubjectModel;
import com.bridalio.vault.web.admin.manage.subject.model.SubjectPersonalModel;
import com.bridalio.vault.web.admin.manage.subject.model.SubjectSharedModel;
import com.bridalio.vault.web.util.csvresponse.CsvResponseUtil;
import com.bridalio.vault.web.util.csvresponse.ResponseWriter;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.ConversionService;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

import static com.google.common.collect.Lists.newArrayList;
import static com.bridalio.appinfrastructure.web.util.ControllerUtilities.mapToModel;
import static com.bridalio.appinfrastructure.web.util.ControllerUtilities.reportSuccess;
import static com.bridalio.gettext.L10n.messageId;
import static com.bridalio.quota.shared.GuidGenerator.generateGuid;
import static com.bridalio.vault.entitlement.EntitlementTargetType.PERSONAL;
import static com.bridalio.vault.entitlement.EntitlementTargetType.SHARED;
import static com.bridalio.vault.util.DateUtil.toUtc;
import static com.bridalio.vault.util.DateUtil.toUtcPlusOneDay;
import static com.bridalio.vault.web.util.Metadata.ypsGuiMetadata;
import static java.util.Arrays.asList;
import static java.util.Comparator.comparing;
import static org.apache.commons.lang3.StringUtils.isBlank;

/**
 * One controller handles both personal and shared subjects under the class-level /manage prefix.
 * POST handlers on the same path are told apart by the action and account request parameters.
 */
@Controller
@RequestMapping("/manage")
public class SubjectController {

    private static final Logger LOGGER = LoggerFactory.getLogger(SubjectController.class);

    @Autowired
    private SubjectAdministrationService subjectAdministrationService;
    @Autowired
    private EntitlementManagementService entitlementManagementService;
    @Autowired
    private CustomerAdministrationService customerAdministrationService;
    @Autowired
    private PeriodicRechargeAdministrationService periodicRechargeAdministrationService;
    @Autowired
    private OpenDepositService openDepositService;
    @Autowired
    private QuotaSubjectAdministrationService quotaSubjectAdministrationService;
    @Autowired
    private QuotaEngineService quotaEngineService;
    @Autowired
    private QuotaAdministrationService quotaAdministrationService;
    @Autowired
    private QuotaIdentifierService quotaIdentifierService;
    @Autowired
    private ConfigurationService configuration;
    @Autowired
    private ConversionService conversionService;
    @Autowired
    private CustomerBalanceInfoService balanceInfoService;
    /**
     * Despite the field name, this holds the ApiUserAdministrationService. The merchants handled
     * in this class are ApiUser instances.
     */
    @Autowired
    private ApiUserAdministrationService merchantAdministrationService;
    @Autowired
    private MoneyAccountAdministrationService moneyAccountAdministrationService;
    @Autowired
    private PreselectedValueUtility preselectedValueUtility;
    @Autowired
    private CsvResponseUtil csvResponseUtil;

    /**
     * Built in initialize, not at declaration, because it needs the injected conversionService and
     * configuration. Field injection sets these only after the constructor has run.
     */
    private CustomerMoneyEventDescriber moneyEventDescriber;

    @PostConstruct
    public void initialize() {
        moneyEventDescriber = new CustomerMoneyEventDescriber(conversionService, configuration);
    }

    /**
     * Plain /subjects shows the personal list and passes the same filter and model straight
     * through.
     */
    @RequestMapping(value = "/subjects", method = RequestMethod.GET)
    public String subjects(final SubjectsFilter filter, final Model model) {
        return subjectsPersonal(filter, model);
    }


    @RequestMapping(value = "/subjects-personal", method = RequestMethod.GET)
    public String subjectsPersonal(final SubjectsFilter filter, final Model model) {
        // Returns one page of personal subjects plus paging data. The filter is passed field by
        // field as criteria and then again as a whole.
        FilterResult<Subject> subjects = subjectAdministrationService.filter(
                filter.getNameOrNames(), filter.getEntitlementGuid(), filter.getEntitlementType(), filter.getStatus(),
                filter.getOperator(), filter.getBalance(), filter.getDebt(), filter);

        // Both lookups run once for the whole page, not once per subject, and return maps keyed by
        // guid. A subject with no customer or no quota subject has no entry.
        Map<String, List<CustomerModel.VirtualAccountModel>> virtualAccounts = getCustomerVirtualAccounts(subjects.getResults());
        Map<String, List<QuotaSubjectQuotaModel>> quotaSubjects = getQuotasForQuotaSubject(subjects.getResults());

        // getOrDefault turns a missing entry into an empty list, so a subject that has only a
        // quota side or only a payment side still gets a row.
        List<AbstractSubjectsListModel> subjectModels = mapToModel(subjects.getResults(), subject ->
                new SubjectPersonalModel(subject, quotaSubjects.getOrDefault(subject.getSubjectGuid(), newArrayList()), virtualAccounts.getOrDefault(subject.getSubjectGuid(), newArrayList()))
        );

        return subjectsList(subjects, subjectModels, filter, model, PERSONAL);
    }


    @RequestMapping(value = "/subjects-shared", method = RequestMethod.GET)
    public String subjectsShared(final SubjectsFilter filter, final Model model) {
        FilterResult<SharedSubject> subjects = subjectAdministrationService.filterSharedSubjects(
                filter.getNameOrNames(), filter.getEntitlementGuid(), filter.getEntitlementType(), filter.getStatus(),
                filter.getOperator(), filter.getBalance(), filter.getDebt(), filter);

        // Shared subjects carry their QuotaSubject and Customer directly, so each row calls the
        // single-subject helpers. Those helpers return an empty list when either value is null.
        List<AbstractSubjectsListModel> subjectModels = mapToModel(subjects.getResults(), subject ->
                new SubjectSharedModel(subject, getQuotasForQuotaSubject(subject.getQuotaSubject()), getCustomerVirtualAccounts(subject.getCustomer())));

        return subjectsList(subjects, subjectModels, filter, model, SHARED);
    }


    @RequestMapping(value = "/subjects/{subjectGuid}", method = RequestMethod.GET)
    public String subject(@PathVariable String subjectGuid, final Model model, Locale locale) {
        model.addAttribute("subject", createSubjectModel(subjectGuid, locale));
        return "manage/subject/detail";
    }


    @RequestMapping(value = "/subjects/{customerGuid}/reservations", method = RequestMethod.GET)
    public String viewCustomerReservations(TransactionsFilterModel filter, @PathVariable String customerGuid, Model model) {
        // Resolves the path guid to a customer, then queries open transactions by the customer's
        // numeric id. The from date goes through toUtc and the to date through toUtcPlusOneDay.
        Customer customer = customerAdministrationService.getCustomer(customerGuid);
        FilterResult<OpenTransaction> transactions = customerAdministrationService.getCustomerOpenTransactions(
                customer.getId(), toUtc(filter.getFrom()), toUtcPlusOneDay(filter.getTo()), filter
        );
        model.addAttribute("customer", TO_CUSTOMER_MODEL.apply(customer));
        model.addAttribute("reservations", ControllerUtilities.mapToModel(transactions.getResults(), TransactionModel::new));
        model.addAttribute("filter", filter);
        model.addAttribute("pagination", new PaginationSupport(transactions));
        return "manage/subject/customer-reservations";
    }

    @RequestMapping(value = "/subjects/{customerGuid}/history", method = RequestMethod.GET)
    public String viewCustomerHistory(CustomerHistoryFilterModel filter, @PathVariable String customerGuid, Model model, Locale locale) {
        // The merchant filter is optional. A null merchantId yields a null ApiUser, which is
        // passed on as a null id, so the history is not narrowed by merchant.
        ApiUser apiUser = getApiUserNullSafe(filter.getMerchantId());
        Customer customer = customerAdministrationService.getCustomer(customerGuid);
        FilterResult<CustomerMoneyAccountEvent> history = customerAdministrationService.filterCustomerHistory(customer.getId(), apiUser != null ? apiUser.getId() : null, toUtc(filter.getFrom()), toUtcPlusOneDay(filter.getTo()), filter.getOperationType(), filter);
        // Debts are loaded separately so that toHistoryModel can flag which history events belong
        // to a debt.
        List<Debt> debts = customerAdministrationService.getCustomerDebts(customer.getId());
        // Puts the chosen merchant back on the filter as a preselected value. Nothing is set when
        // no merchant was given.
        setPreselectedMerchant(filter, apiUser);
        model.addAttribute("customer", TO_CUSTOMER_MODEL.apply(customer));
        // The view gets every event type for the operation filter, plus the free-money and
        // real-money groupings.
        model.addAttribute("operationTypes", Arrays.asList(CustomerMoneyAccountEventType.values()));
        model.addAttribute("freeMoney", CustomerMoneyAccountEventType.freeMoney());
        model.addAttribute("realMoney", CustomerMoneyAccountEventType.realMoney());
        model.addAttribute("history", mapToModel(history.getResults(), toHistoryModel(debts, locale)));
        model.addAttribute("filter", filter);
        model.addAttribute("pagination", new PaginationSupport(history));
        return "manage/subject/customer-history";
    }


    @RequestMapping(value = "/subjects/increase-quota", method = RequestMethod.GET)
    public String increaseWindow() {
        return "manage/subject/increase-quota";
    }

    @RequestMapping(value = "/subjects/remove-subjects", method = RequestMethod.GET)
    public String removeSubjectsWindow(String subjectsType, Model model) {
        // subjectsType is passed through to the view unchanged.
        model.addAttribute("subjectsType", subjectsType);
        return "manage/subject/remove-subjects";
    }


    @RequestMapping(value = "/subjects/export-filtered", method = RequestMethod.POST)
    public void exportFilteredToFile(final SubjectsFilter filter, final HttpServletResponse response)
            throws IOException {
        // The writer is opened on the response before any subject is read. The file name therefore
        // carries the request time in UTC, to the minute.
        ResponseWriter writer = csvResponseUtil.prepareCsvWriterForResponse(getFilenameWithTimestamp("subjects"), response);

        // If the export fails partway, the message is written as a row into the same CSV and the
        // cause is logged. The finally block closes the writer on both paths.
        try {
            subjectAdministrationService.writeSubjectsToResponse(writer,
                    filter.getSubjectsType(), filter.getNameOrNames(), filter.getEntitlementGuid(),
                    filter.getEntitlementType(), filter.getStatus(), filter.getOperator(),
                    filter.getBalance(), filter.getDebt());
        } catch (Exception e) {
            writer.writeNext(new String[]{"Something went wrong. See logs for more details."});
            LOGGER.error("Something went wrong while exporting subjects.", e);
        } finally {
            writer.close();
        }
    }


    /**
     * Each POST on /subjects-personal and /subjects-shared is chosen by the action parameter and
     * takes the selected subject guids from SelectedStringsCommand. Removal also passes
     * ypsGuiMetadata(), while enable and disable pass only the guids.
     */
    @RequestMapping(value = "/subjects-personal", method = RequestMethod.POST, params = "action=REMOVE")
    public String removePersonalPrepaidAccounts(final SelectedStringsCommand selectedSubjects) {
        subjectAdministrationService.removePrepaidAccounts(selectedSubjects.getItems(), ypsGuiMetadata());
        reportSuccess(messageId("Prepaid accounts have been removed."));
        // After removal, both list routes redirect to page 1. Enable and disable redirect to the
        // list without a page parameter.
        return "servletRelative:/manage/subjects-personal?page=1";
    }


    @RequestMapping(value = "/subjects-personal", method = RequestMethod.POST, params = "action=ENABLE")
    public String enablePersonalPrepaidAccounts(final SelectedStringsCommand selectedSubjects) {
        subjectAdministrationService.enablePrepaidAccounts(selectedSubjects.getItems());
        reportSuccess(messageId("Prepaid accounts have been enabled."));
        return "servletRelative:/manage/subjects-personal";
    }


    @RequestMapping(value = "/subjects-personal", method = RequestMethod.POST, params = "action=DISABLE")
    public String disablePersonalPrepaidAccounts(final SelectedStringsCommand selectedSubjects) {
        subjectAdministrationService.disablePrepaidAccounts(selectedSubjects.getItems());
        reportSuccess(messageId("Prepaid accounts have been disabled."));
        return "servletRelative:/manage/subjects-personal";
    }

    @RequestMapping(value = "/subjects-shared", method = RequestMethod.POST, params = "action=REMOVE")
    public String removeSharedPrepaidAccounts(final SelectedStringsCommand selectedSubjects) {
        subjectAdministrationService.removePrepaidAccounts(selectedSubjects.getItems(), ypsGuiMetadata());
        reportSuccess(messageId("Prepaid accounts have been removed."));
        return "servletRelative:/manage/subjects-shared?page=1";
    }


    @RequestMapping(value = "/subjects-shared", method = RequestMethod.POST, params = "action=ENABLE")
    public String enableSharedPrepaidAccounts(final SelectedStringsCommand selectedSubjects) {
        subjectAdministrationService.enablePrepaidAccounts(selectedSubjects.getItems());
        reportSuccess(messageId("Prepaid accounts have been enabled."));
        return "servletRelative:/manage/subjects-shared";
    }


    @RequestMapping(value = "/subjects-shared", method = RequestMethod.POST, params = "action=DISABLE")
    public String disableSharedPrepaidAccounts(final SelectedStringsCommand selectedSubjects) {
        subjectAdministrationService.disablePrepaidAccounts(selectedSubjects.getItems());
        reportSuccess(messageId("Prepaid accounts have been disabled."));
        return "servletRelative:/manage/subjects-shared";
    }


    /**
     * Removes the prepaid account of one subject, then picks the redirect. It returns to the
     * detail page when hasAnotherAccountThanPrepaid finds something left, and otherwise goes to
     * the subject list.
     */
    @RequestMapping(value = "/subjects/{subjectGuid}", method = RequestMethod.POST, params = "action=REMOVE")
    public String removePrepaidAccount(@PathVariable String subjectGuid, Locale locale) {
        subjectAdministrationService.removePrepaidAccounts(newArrayList(subjectGuid), ypsGuiMetadata());
        reportSuccess(messageId("Prepaid account has been removed."));
        if (this.hasAnotherAccountThanPrepaid(subjectGuid)) {
            return "servletRelative:/manage/subjects/{subjectGuid}";
        }
        return "servletRelative:/manage/subjects";
    }


    /**
     * These handlers match only when account=PAYMENT is also sent, so ENABLE or DISABLE without it
     * does not reach them.
     */
    @RequestMapping(value = "/subjects/{subjectGuid}", method = RequestMethod.POST, params = {"action=ENABLE", "account=PAYMENT"})
    public String enablePrepaidAccount(@PathVariable String subjectGuid) {
        subjectAdministrationService.enablePrepaidAccounts(newArrayList(subjectGuid));
        reportSuccess(messageId("Prepaid account has been enabled."));
        return "servletRelative:/manage/subjects/{subjectGuid}";
    }


    @RequestMapping(value = "/subjects/{subjectGuid}", method = RequestMethod.POST, params = {"action=DISABLE", "account=PAYMENT"})
    public String disablePrepaidAccount(@PathVariable String subjectGuid) {
        subjectAdministrationService.disablePrepaidAccounts(newArrayList(subjectGuid));
        reportSuccess(messageId("Prepaid account has been disabled."));
        return "servletRelative:/manage/subjects/{subjectGuid}";
    }


    /**
     * Cancels a single open transaction by its id. The method does not read the subjectGuid path
     * segment; it appears only in the redirect template.
     */
    @RequestMapping(value = "/subjects/{subjectGuid}/reservation/cancel", method = RequestMethod.POST)
    public String cancelTransaction(@RequestParam Long reservationId) {
        moneyAccountAdministrationService.cancelOpenTransactions(asList(reservationId), ypsGuiMetadata());
        reportSuccess(messageId("Reservation has been cancelled."));
        return "servletRelative:/manage/subjects/{subjectGuid}";
    }


    @RequestMapping(value = "/subjects/{subjectGuid}/reservations/cancel", method = RequestMethod.POST)
    public String cancelTransactions(final SelectedLongsCommand selectedAccounts) {
        // An empty selection skips both the service call and the success message. The redirect to
        // the first reservations page still happens.
        if (!selectedAccounts.getItems().isEmpty()) {
            moneyAccountAdministrationService.cancelOpenTransactions(selectedAccounts.getItems(), ypsGuiMetadata());
            reportSuccess(messageId("Reservations have been cancelled."));
        }
        return "servletRelative:/manage/subjects/{subjectGuid}/reservations?page=1";
    }


    @RequestMapping(value = "/subjects/{quotaSubjectGuid}/increase-quota/{quotaGuid}", method = RequestMethod.POST)
    public String increaseQuota(@PathVariable String quotaSubjectGuid, @PathVariable String quotaGuid, @Valid IncrementModel increment) {
        // Each increase gets a freshly generated GUID and a fixed description. The subject and
        // quota are loaded afterwards only to name them in the success message.
        quotaEngineService.increaseRemainingQuota(quotaSubjectGuid, quotaGuid, increment.getIncrement(), generateGuid(), "Increased quota from UI");
        QuotaSubject subject = quotaSubjectAdministrationService.getByGuid(quotaSubjectGuid);
        Quota quota = quotaAdministrationService.findQuotaByGuid(quotaGuid);
        reportSuccess(messageId("Quota {0} for quota subject {1} has been increased by {2}."), quota.getName(), subject.getName(), increment.getIncrement());
        return "servletRelative:/manage/subjects/{quotaSubjectGuid}";
    }

    /**
     * Yields the prefix, an underscore, a twelve-digit UTC stamp in yyyyMMddHHmm form and a .csv
     * extension, for example subjects_ followed by those twelve digits and .csv.
     */
    private String getFilenameWithTimestamp(String filenamePrefix) {
        return String.format("%s_%s.%s", filenamePrefix, getCurrentTimestamp(), "csv");
    }

    private String getCurrentTimestamp() {
        return DateUtil.nowUtc().toString("yyyyMMddHHmm");
    }

    /**
     * The shared tail of both list handlers. The raw FilterResult supplies the paging data,
     * subjectModels are the rows already built, and type tells the view which list it shows.
     */
    private String subjectsList(final FilterResult filterResult, final List<AbstractSubjectsListModel> subjectModels, final SubjectsFilter filter, final Model model, final EntitlementTargetType type) {
        setPreselectedEntitlement(filter, filter.getEntitlementGuid());
        model.addAttribute("subjects", subjectModels);
        model.addAttribute("filter", filter);
        model.addAttribute("pagination", new PaginationSupport(filterResult));
        model.addAttribute("subjectsType", type);
        return "manage/subject/list";
    }

    private SubjectModel createSubjectModel(String subjectGuid, Locale locale) {
        // A shared subject carries its own entitlement mapping. The mapping is looked up
        // separately only when the guid is not a shared subject.
        Optional<SharedSubject> sharedSubject = subjectAdministrationService.findSharedSubject(subjectGuid);
        Optional<EntitlementMapping> entitlementMapping;
        if (sharedSubject.isPresent()) {
            entitlementMapping = sharedSubject.get().getEntitlementMapping();
        } else {
            entitlementMapping = subjectAdministrationService.findEntitlementMapping(subjectGuid);
        }
        // A missing mapping is passed on to EntitlementModel as null.
        return createSubjectModel(subjectGuid, entitlementMapping.orElse(null), sharedSubject.isPresent(), locale);
    }

    private SubjectModel createSubjectModel(String subjectGuid, EntitlementMapping entitlementMapping, boolean sharedSubject, Locale locale) {
        SubjectModel model = new SubjectModel();

        model.setGuid(subjectGuid);
        model.setShared(sharedSubject);

        // Each add method sets its account on the model only when the matching record exists. A
        // subject can therefore end up with a quota account, a payment account, both, or neither.
        addQuotaSubject(subjectGuid, model);
        addPaymentSubject(subjectGuid, model, locale);

        model.setEntitlement(new EntitlementModel(entitlementMapping));
        return model;
    }

    private void addQuotaSubject(String subjectGuid, SubjectModel model) {
        Optional<QuotaSubject> quotaSubject = quotaSubjectAdministrationService.findByGuid(subjectGuid);
        // The identifier list comes from filter(null), which takes no subject, so every quota
        // account shows the same list.
        List<QuotaIdentifierModel> identifiers = mapToModel(quotaIdentifierService.filter(null).getResults(), QuotaIdentifierModel::new);
        if (quotaSubject.isPresent()) {
            List<QuotaSubjectQuotaModel> quotas = getQuotasForQuotaSubject(quotaSubject.get());
            QuotaAccountModel account = new QuotaAccountModel();
            account.setName(quotaSubject.get().getName());
            account.setStatus(quotaSubject.get().getState());
            account.setQuotas(quotas);
            account.setIdentifiers(identifiers);

            model.setQuotaAccount(account);
        }
    }

    private void addPaymentSubject(String subjectGuid, SubjectModel model, Locale locale) {
        Optional<Customer> customer = customerAdministrationService.findCustomer(subjectGuid);
        if (customer.isPresent()) {
            Long customerId = customer.get().getId();
            // History and open transactions both use BasicFilter.of5on1DescId(), which is built
            // without request input. The detail page therefore shows a fixed slice, unlike the
            // paged history and reservations routes.
            final FilterResult<CustomerMoneyAccountEvent> historyLast5 = customerAdministrationService.filterCustomerHistory(customerId, null, null, null, null, BasicFilter.of5on1DescId());
            final List<Debt> debts = customerAdministrationService.getCustomerDebts(customerId);
            List<CustomerHistoryModel> history = mapToModel(historyLast5.getResults(), toHistoryModel(debts, locale));
            List<CustomerDebtModel> debtsModel = mapToModel(debts, CustomerDebtModel::new);
            // Debts appear twice on the account: as a flat list and grouped per API user.
            List<DebtsApiUserModel> groupedDebts = groupDebtsByApiUser(debts, merchantAdministrationService.getApiUsers());

            FilterResult<OpenTransaction> transactions = customerAdministrationService.getCustomerOpenTransactions(customerId, null, null, BasicFilter.of5on1DescId());
            // Lists.transform returns a lazy view. TransactionModel instances are created when
            // elements are read, not here, and the same holds for the deposits below.
            List<TransactionModel> reservations = Lists.transform(transactions.getResults(), TransactionModel::new);

            // Pending deposits are keyed by the id of the customer's personal money account, not
            // by the customer id.
            final List<OpenDeposit> pendingDeposits = openDepositService.getPendingDepositsForMoneyAccount(customer.get().getPersonalMoneyAccount().getId());
            final List<OpenDepositModel> deposits = Lists.transform(pendingDeposits, OpenDepositModel::new);

            final List<PeriodicRecharge> periodicRecharges = periodicRechargeAdministrationService.getPeriodicRechargesForCustomerId(customerId);
            final List<PeriodicRechargeModel> periodicRechargesModel = mapToModel(periodicRecharges, PeriodicRechargeModel::new);

            // Summary fields are copied one by one from the CustomerModel built by
            // TO_CUSTOMER_MODEL. The lists gathered above fill the rest of the account.
            CustomerModel customerModel = TO_CUSTOMER_MODEL.apply(customer.get());

            PaymentAccountModel account = new PaymentAccountModel();
            account.setId(customerModel.getId());
            account.setName(customerModel.getName());
            account.setLookupKey(customerModel.getLookupKey());
            account.setStatus(customerModel.getState());
            account.setPersonalAccountBalance(customerModel.getPersonalAccountBalance());
            account.setVirtualAccounts(customerModel.getVirtualAccounts());
            account.setPersonalAccountMinimumBalance(customerModel.getPersonalAccountMinimumBalance());
            account.setPaymentProviderAccountId(customerModel.getPaymentProviderAccountId());
            account.setHistory(history);
            account.setPeriodicRecharges(periodicRechargesModel);
            account.setDebts(debtsModel);
            account.setGroupedDebts(groupedDebts);
            account.setReservations(reservations);
            account.setDeposits(deposits);

            model.setPaymentAccount(account);
        }
    }

    /**
     * Collects the transaction ids of all debts into a set once, then returns a mapper. The mapper
     * marks an event as in debt when the event's id is in that set and adds a localized
     * description. For example, debts on transactions 7 and 9 give the set {7, 9}, so an event
     * with id 9 is flagged and one with id 8 is not.
     */
    private Function<CustomerMoneyAccountEvent, CustomerHistoryModel> toHistoryModel(final List<Debt> transactionsInDebt, final Locale locale) {
        final Set<Long> debtTransactionIds = Sets.newHashSet(Lists.transform(transactionsInDebt, debt -> debt.getTransaction().getId()));
        return input -> new CustomerHistoryModel(input, debtTransactionIds.contains(input.getId()), moneyEventDescriber.describe(input, locale), balanceInfoService);
    }

    /**
     * Sorts the API users by name, then for each one collects the debts whose transaction's
     * merchant account equals that user. Users without debts are left out, and a debt whose
     * merchant is not in apiUsers lands in no group. For example, debts d1 and d2 for X and d3 for
     * Y, with users Z, Y, X, give the groups X(d1, d2) and Y(d3).
     */
    private List<DebtsApiUserModel> groupDebtsByApiUser(List<Debt> debts, List<ApiUser> apiUsers) {
        List<DebtsApiUserModel> groupedDebts = newArrayList();
        sortApiUsersByName(apiUsers);
        for (ApiUser merchant : apiUsers) {
            List<Debt> apiUserDebts = debts.stream().filter(input -> merchant.equals(input.getTransaction().getMerchantAccount())).collect(Collectors.toList());
            if (!apiUserDebts.isEmpty()) {
                groupedDebts.add(new DebtsApiUserModel(new ApiUserModel(merchant),
                        mapToModel(apiUserDebts, CustomerDebtModel::new)));
            }
        }
        return groupedDebts;
    }

    /**
     * Sorts the given list in place, so the caller's list is reordered.
     */
    private void sortApiUsersByName(List<ApiUser> merchants) {
        Collections.sort(merchants, comparing(ApiUser::getName));
    }

    /**
     * An instance field, not static, because it uses the injected balanceInfoService. It is
     * initialized at construction, before any handler runs.
     */
    private final Function<Customer, CustomerModel> TO_CUSTOMER_MODEL = new Function<Customer, CustomerModel>() {
        @Override
        public CustomerModel apply(Customer customer) {
            return new CustomerModel(customer, balanceInfoService);
        }
    };

    /**
     * A null id short-circuits to null. Otherwise getActiveApiUser decides which user comes back.
     */
    private ApiUser getApiUserNullSafe(Long apiUserId) {
        if (apiUserId == null) {
            return null;
        }
        return merchantAdministrationService.getActiveApiUser(apiUserId);
    }

    /**
     * A blank guid means no entitlement filter, so nothing is preselected. Otherwise the
     * entitlement's guid and summary are stored on the filter as JSON.
     */
    private void setPreselectedEntitlement(SubjectsFilter filter, String entitlementGuid) {
        if (isBlank(entitlementGuid)) {
            return;
        }
        Entitlement entitlement = entitlementManagementService.getEntitlement(entitlementGuid);
        filter.setPreselectedEntitlement(preselectedValueUtility.preselectedValueToJSON(
                new PreselectedValueModel(entitlement.getGuid(), entitlement.getSummary())
        ));
    }

    private void setPreselectedMerchant(CustomerHistoryFilterModel filter, ApiUser apiUser) {
        if (apiUser == null) {
            return;
        }
        filter.setPreselectedMerchant(preselectedValueUtility.preselectedValueToJSON(
                new PreselectedValueModel(apiUser.getId(), apiUser.getName())
        ));
    }

    /**
     * True when the guid has a quota subject, or an entitlement mapping whose entitlement type is
     * anything other than PAYMENT. False otherwise, including when no mapping exists.
     */
    private boolean hasAnotherAccountThanPrepaid(String subjectGuid) {
        if (quotaSubjectAdministrationService.findByGuid(subjectGuid).isPresent()) {
            return true;
        }

        return subjectAdministrationService.findEntitlementMapping(subjectGuid)
                .filter(m -> m.getEntitlement().getType() != EntitlementType.PAYMENT)
                .isPresent();
    }

    /**
     * Loads all quota subjects for the page in one getByGuids call and maps each guid to its quota
     * rows. Collectors.toMap throws IllegalStateException if two quota subjects share a guid.
     */
    private Map<String, List<QuotaSubjectQuotaModel>> getQuotasForQuotaSubject(List<Subject> subjects) {
        List<String> subjectsGuids = subjects.stream().map(Subject::getSubjectGuid).collect(Collectors.toList());
        List<QuotaSubject> quotaSubjects = quotaSubjectAdministrationService.getByGuids(subjectsGuids);
        return quotaSubjects.stream().collect(Collectors.toMap(QuotaSubject::getGuid, this::getQuotasForQuotaSubject));
    }

    private List<QuotaSubjectQuotaModel> getQuotasForQuotaSubject(QuotaSubject quotaSubject) {
        if (quotaSubject == null) {
            return newArrayList();
        }

        Stream<Quota> quotaFiltered = quotaSubject.getQuotas().stream();
        return quotaFiltered.map(quota -> {
                    // The counter is per quota subject and quota, and the counter's own guid is
                    // the key for the reserved sum.
                    QuotaConsumptionCounter counter = quotaEngineService.getCounter(quotaSubject, quota.getGuid());
                    BigInteger consumption = counter.getConsumption();
                    BigInteger increase = counter.getQuotaIncrease();
                    BigInteger reservedSum = quotaEngineService.getReservedSum(counter.getGuid());
                    // Remaining quota is the base value plus any increase, minus consumption,
                    // minus amounts still reserved. For example, value 100, increase 20,
                    // consumption 50 and reserved 10 give 100 + 20 - 50 - 10 = 60. The result is
                    // not clamped, so it can be negative.
                    BigInteger remaining = quota.getValue().add(increase).subtract(consumption).subtract(reservedSum);
                    return new QuotaSubjectQuotaModel(quota, remaining, consumption, increase);
                })
                .sorted(comparing(QuotaModel::getName))
                .collect(Collectors.toList());
    }

    /**
     * Uses the same batching as for quotas: one findCustomers call for the page, keyed by customer
     * guid. That guid must equal the subject guid for the getOrDefault lookup in subjectsPersonal
     * to find it.
     */
    private Map<String, List<CustomerModel.VirtualAccountModel>> getCustomerVirtualAccounts(List<Subject> subjects) {
        List<String> subjectsGuids = subjects.stream().map(Subject::getSubjectGuid).collect(Collectors.toList());
        return customerAdministrationService.findCustomers(subjectsGuids).stream().collect(
                Collectors.toMap(Customer::getGuid, this::getCustomerVirtualAccounts));
    }

    /**
     * A null customer gives an empty list. Otherwise there is one row per virtual account, ordered
     * by the name of its merchant.
     */
    private List<CustomerModel.VirtualAccountModel> getCustomerVirtualAccounts(Customer customer) {
        if (customer == null) {
            return newArrayList();
        }

        return customer.getVirtualAccounts().stream()
                .map(CustomerModel.VirtualAccountModel::new)
                .sorted(comparing(o -> o.getMerchant().getName()))
                .collect(Collectors.toList());
    }
}
