/*
 * Serves the admin pages under /manage for listing, viewing, creating, importing, editing and
 * changing the state of customers, plus their reservations, history and periodic-recharge
 * assignment. GET handlers load domain objects from the administration services, turn them into
 * view models with ControllerUtilities.mapToModel, put them on the Spring Model and return a
 * template name. POST handlers call the services, queue a success or warning message through
 * ControllerUtilities, and return a "servletRelative:" target for the browser to load next.
 * Customer models are built by one shared function that needs the injected balance service.
 * History models need the describer created in initialize, after injection.
 */
package com.bridalio.vault.web.admin.manage.customer;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.appinfrastructure.web.jade.support.PaginationSupport;
import com.bridalio.appinfrastructure.web.spring.postredirectget.Posted;
import com.bridalio.appinfrastructure.web.spring.postredirectget.PostedArgumentMapper;
import com.bridalio.appinfrastructure.web.util.ControllerUtilities;
import com.bridalio.appinfrastructure.web.util.SelectedLongsCommand;
import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.apiuser.ApiUserAdministrationService;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.Debt;
import com.bridalio.vault.domain.OpenTransaction;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEvent;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEventType;
import com.bridalio.vault.domain.recharge.PeriodicRecharge;
import com.bridalio.vault.paymentgateway.OpenDeposit;
import com.bridalio.vault.paymentgateway.OpenDepositService;
import com.bridalio.vault.service.CustomerService;
import com.bridalio.vault.service.administration.CustomerAdministrationService;
import com.bridalio.vault.service.administration.MoneyAccountAdministrationService;
import com.bridalio.vault.service.administration.PeriodicRechargeAdministrationService;
import com.bridalio.vault.service.paymentsystem.CustomerBalanceInfoService;
import com.bridalio.vault.util.CustomerMoneyEventDescriber;
import com.bridalio.vault.util.configuration.ConfigurationProperties;
import com.bridalio.vault.util.pageSupport.BasicFilter;
import com.bridalio.vault.web.admin.manage.apiuser.model.ApiUserModel;
import com.bridalio.vault.web.admin.manage.apiuser.model.DebtsApiUserModel;
import com.bridalio.vault.web.admin.manage.customer.command.CreateCustomerCommand;
import com.bridalio.vault.web.admin.manage.customer.command.EditCustomerCommand;
import com.bridalio.vault.web.admin.manage.customer.model.CustomerDebtModel;
import com.bridalio.vault.web.admin.manage.customer.model.CustomerFilterModel;
import com.bridalio.vault.web.admin.manage.customer.model.CustomerHistoryFilterModel;
import com.bridalio.vault.web.admin.manage.customer.model.CustomerHistoryModel;
import com.bridalio.vault.web.admin.manage.customer.model.CustomerModel;
import com.bridalio.vault.web.admin.manage.customer.model.TransactionModel;
import com.bridalio.vault.web.admin.manage.customer.model.TransactionsFilterModel;
import com.bridalio.vault.web.admin.manage.customer.suggestion.CustomerSuggestion;
import com.bridalio.vault.web.admin.manage.paymentgateway.model.OpenDepositModel;
import com.bridalio.vault.web.admin.manage.periodicrecharge.model.PeriodicRechargeModel;
import com.bridalio.vault.web.util.Metadata;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.ConversionService;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

import static com.google.common.collect.Lists.newArrayList;
import static com.bridalio.appinfrastructure.db.filtering.SortOrder.ASC;
import static com.bridalio.appinfrastructure.web.util.ControllerUtilities.mapToModel;
import static com.bridalio.gettext.L10n.messageId;
import static com.bridalio.vault.domain.audit.CustomerMoneyAccountEventType.values;
import static com.bridalio.vault.util.DateUtil.toUtc;
import static com.bridalio.vault.util.DateUtil.toUtcPlusOneDay;
import static com.bridalio.vault.util.pageSupport.BasicFilter.of5on1DescId;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static java.util.Comparator.comparing;
import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.POST;

/**
 * Each handler is reached only through Spring's request mapping, never by a direct call from code.
 */
@SuppressWarnings("unused")
@Controller
@RequestMapping("/manage")
public class CustomerManagementController {
    @Autowired
    private CustomerAdministrationService customerAdministrationService;
    @Autowired
    private CustomerService customerService;
    @Autowired
    private ApiUserAdministrationService apiUserAdministrationService;
    @Autowired
    private MoneyAccountAdministrationService moneyAccountAdministrationService;
    @Autowired
    private PeriodicRechargeAdministrationService periodicRechargeAdministrationService;
    @Autowired
    private OpenDepositService openDepositService;
    @Autowired
    private ConfigurationService configuration;
    @Autowired
    private ConversionService conversionService;
    @Autowired
    private CustomerBalanceInfoService balanceInfoService;

    /**
     * Stays null until initialize runs, and toHistoryModel depends on it, so history pages only
     * work once the bean is fully initialised.
     */
    private CustomerMoneyEventDescriber moneyEventDescriber;

    /**
     * The lambda reads balanceInfoService each time it is applied, not when the field initialiser
     * runs, so it sees the autowired service even though field injection happens after
     * construction.
     */
    private final Function<Customer, CustomerModel> TO_CUSTOMER_MODEL = customer ->
            new CustomerModel(customer, balanceInfoService);

    @PostConstruct
    public void initialize() {
        moneyEventDescriber = new CustomerMoneyEventDescriber(conversionService, configuration);
    }

    @RequestMapping(value = "/customers/suggestions", method = GET)
    public
    @ResponseBody
    CustomerSuggestion getCustomerSuggestions(@RequestParam String query,
                                              @RequestParam(required = false, defaultValue = "1") int page) {
        // Returns the suggestions as the response body, not as a view. Each page holds 10
        // customers sorted ascending by lookupKey, and page defaults to 1 when the parameter is
        // absent.
        return new CustomerSuggestion(customerService.suggestCustomers(query, BasicFilter.of(page, 10, ASC, "lookupKey")));
    }

    @RequestMapping(value = "/customers", method = GET)
    public String viewCustomers(final CustomerFilterModel filter,
                                final Model model,
                                PostedArgumentMapper mapper) {
        // The filter supplies both the search criteria from its getters and, as the last argument,
        // itself as the paging and sorting filter.
        FilterResult<Customer> customers = customerAdministrationService
                .filterCustomers(filter.getGuid(), filter.getName(), filter.getLookupKey(),
                        filter.getState(), filter.getBalance(), filter.getOperator(), filter);

        // All periodic recharges and all API users are loaded regardless of the filter, to
        // populate the list page's recharge and merchant choices.
        List<PeriodicRecharge> periodicRecharges = periodicRechargeAdministrationService.getAllPeriodicRecharges();
        List<ApiUser> apiUsers = apiUserAdministrationService.getApiUsers();
        model.addAttribute("customers", ControllerUtilities.mapToModel(customers.getResults(), TO_CUSTOMER_MODEL));
        model.addAttribute("recharges", ControllerUtilities.mapToModel(periodicRecharges, PeriodicRechargeModel::new));
        model.addAttribute("merchants", ControllerUtilities.mapToModel(apiUsers, ApiUserModel::new));
        // The create-customer command is seeded with the configured initial account balance and
        // then passed through the post-redirect-get mapper, so the form on the list page starts
        // from those values.
        model.addAttribute("createCustomerCommand", mapper
                .mapPostedValues(new CreateCustomerCommand(configuration.getProperty(ConfigurationProperties.INITIAL_ACCOUNT_BALANCE))));
        // Pagination is built from the same FilterResult whose results fill "customers", so page
        // links match the rows shown.
        model.addAttribute("pagination", new PaginationSupport<>(customers));
        model.addAttribute("filter", filter);

        return "manage/customer/list";
    }

    @RequestMapping(value = "/customers/{customerId}", method = GET)
    public String viewCustomer(@PathVariable Long customerId, final Model model, final Locale locale) {
        Customer customer = customerAdministrationService.getCustomer(customerId);
        // The detail page shows only a short preview of history and open reservations: every
        // criterion is null and the fixed preset of5on1DescId is used. The full, filterable lists
        // are on the /history and /reservations pages.
        FilterResult<CustomerMoneyAccountEvent> history =
                customerAdministrationService.filterCustomerHistory(customerId, null, null, null, null, of5on1DescId());
        FilterResult<OpenTransaction> transactions =
                customerAdministrationService.getCustomerOpenTransactions(customerId, null, null, of5on1DescId());
        // Debts are fetched once and reused three ways: to flag history rows, as a flat list, and
        // grouped by merchant.
        List<Debt> debts = customerAdministrationService.getCustomerDebts(customerId);
        // Pending deposits are looked up by the customer's personal money account id, not by the
        // customer id.
        List<OpenDeposit> pendingDeposits = openDepositService.getPendingDepositsForMoneyAccount(customer.getPersonalMoneyAccount().getId());
        List<PeriodicRecharge> periodicRecharges = periodicRechargeAdministrationService.getPeriodicRechargesForCustomerId(customerId);

        model.addAttribute("customer", TO_CUSTOMER_MODEL.apply(customer));
        model.addAttribute("periodicRecharges", ControllerUtilities.mapToModel(periodicRecharges, PeriodicRechargeModel::new));
        model.addAttribute("history", ControllerUtilities.mapToModel(history.getResults(), toHistoryModel(debts, locale)));
        model.addAttribute("debts", ControllerUtilities.mapToModel(debts, CustomerDebtModel::new));
        // groupDebtsByApiUser sorts the list returned by getApiUsers in place, so that list must
        // be modifiable.
        model.addAttribute("groupedDebts", groupDebtsByApiUser(debts, apiUserAdministrationService.getApiUsers()));
        model.addAttribute("reservations", ControllerUtilities.mapToModel(transactions.getResults(), TransactionModel::new));
        model.addAttribute("deposits", ControllerUtilities.mapToModel(pendingDeposits, OpenDepositModel::new));

        return "manage/customer/detail";
    }

    @RequestMapping(value = "/customers/{customerId}/reservations", method = GET)
    public String viewCustomerReservations(final TransactionsFilterModel filter,
                                           @PathVariable Long customerId,
                                           final Model model) {
        Customer customer = customerAdministrationService.getCustomer(customerId);
        // The two date bounds go through different helpers: from through toUtc and to through
        // toUtcPlusOneDay. The filter again acts as the paging argument.
        FilterResult<OpenTransaction> transactions =
                customerAdministrationService.getCustomerOpenTransactions(customerId,
                        toUtc(filter.getFrom()), toUtcPlusOneDay(filter.getTo()), filter);

        model.addAttribute("customer", TO_CUSTOMER_MODEL.apply(customer));
        model.addAttribute("reservations", ControllerUtilities.mapToModel(transactions.getResults(), TransactionModel::new));
        model.addAttribute("pagination", new PaginationSupport<>(transactions));
        model.addAttribute("filter", filter);

        return "manage/customer/reservations";
    }

    @RequestMapping(value = "/customers/{customerId}/history", method = GET)
    public String viewCustomerHistory(final CustomerHistoryFilterModel filter,
                                      @PathVariable Long customerId,
                                      final Model model, final Locale locale) {
        Customer customer = customerAdministrationService.getCustomer(customerId);
        // Merchant, date range and operation type all come from the bound filter, which is also
        // passed as the paging argument.
        FilterResult<CustomerMoneyAccountEvent> history =
                customerAdministrationService.filterCustomerHistory(customerId, filter.getMerchantId(),
                        toUtc(filter.getFrom()), toUtcPlusOneDay(filter.getTo()), filter.getOperationType(), filter);
        List<Debt> debts = customerAdministrationService.getCustomerDebts(customerId);

        model.addAttribute("customer", TO_CUSTOMER_MODEL.apply(customer));
        // Every event type is offered for the operation filter; the freeMoney and realMoney groups
        // come from static methods on the same enum.
        model.addAttribute("operationTypes", asList(values()));
        model.addAttribute("freeMoney", CustomerMoneyAccountEventType.freeMoney());
        model.addAttribute("realMoney", CustomerMoneyAccountEventType.realMoney());
        model.addAttribute("history", ControllerUtilities.mapToModel(history.getResults(), toHistoryModel(debts, locale)));
        model.addAttribute("pagination", new PaginationSupport<>(history));
        model.addAttribute("filter", filter);

        return "manage/customer/history";
    }

    @RequestMapping(value = "/customers/new", method = GET)
    public String createCustomerModal(@Posted CreateCustomerCommand createCustomerCommand, final Model model) {

        model.addAttribute("createCustomerCommand", createCustomerCommand);

        return "manage/customer/new";
    }

    @RequestMapping(value = "/customers/{customerId}/edit", method = GET)
    public String editCustomerWindow(@PathVariable Long customerId, final Model model) {
        Customer customer = customerAdministrationService.getCustomer(customerId);
        List<PeriodicRecharge> periodicRecharges = periodicRechargeAdministrationService.getPeriodicRechargesForCustomerId(customerId);

        model.addAttribute("customer", TO_CUSTOMER_MODEL.apply(customer));
        model.addAttribute("periodicRecharges", ControllerUtilities.mapToModel(periodicRecharges, PeriodicRechargeModel::new));

        return "manage/customer/edit";
    }

    @RequestMapping(value = "/customers/import", method = GET)
    public String importCustomers(final Model model) {
        model.addAttribute("merchants", ControllerUtilities.mapToModel(apiUserAdministrationService.getApiUsers(), ApiUserModel::new));

        return "manage/customer/import";
    }

    @RequestMapping(value = "/customers/new", method = POST)
    public String createCustomer(@Valid CreateCustomerCommand command) {
        // The metadata from Metadata.ypsGuiMetadata is passed to each state-changing service call
        // in this controller that takes metadata.
        Customer customer = customerAdministrationService.createCustomer(command.getGuid(), command.getName(),
                command.getLookupKey(), command.getState(), command.getMinimumBalance(),
                command.getInitialBalance(), command.getPaymentProviderAccountId(), Metadata.ypsGuiMetadata());
        ControllerUtilities.reportSuccess(messageId("Customer has been created."));

        // The redirect uses the id generated for the new customer: id 42 gives
        // "servletRelative:/manage/customers/42".
        return "servletRelative:/manage/customers/" + customer.getId();
    }

    @RequestMapping(value = "/customers/import", method = POST)
    public String importCustomers(@RequestParam MultipartFile importFile, @RequestParam Long merchantId) throws IOException {
        // An empty upload skips the service entirely and only queues a warning; both branches
        // return to the list.
        if (!importFile.isEmpty()) {
            int importedCustomers = customerAdministrationService.importCustomers(importFile.getInputStream(), merchantId, Metadata.ypsGuiMetadata());
            // The imported count fills the {0} placeholder, so 3 gives "3 customers have been
            // imported.".
            ControllerUtilities.reportSuccess(messageId("{0} customers have been imported."), importedCustomers);
        } else {
            ControllerUtilities.reportWarn(messageId("No file selected."));
        }

        return "servletRelative:/manage/customers";
    }

    @RequestMapping(value = "/customers/{customerId}", method = POST)
    public String updateCustomer(@PathVariable Long customerId, @Valid EditCustomerCommand command) {
        customerAdministrationService.updateCustomer(customerId, command.getName(), command.getLookupKey(),
                command.getState(), command.getMinimumBalance(), command.getPaymentProviderAccountId());
        ControllerUtilities.reportSuccess(messageId("Customer has been updated."));

        // The returned string keeps the {customerId} template instead of appending the id, as
        // createCustomer does.
        return "servletRelative:/manage/customers/{customerId}";
    }

    @RequestMapping(value = "/customers/{customerId}", method = POST, params = "newState=ENABLED")
    public String enableCustomer(@PathVariable Long customerId) {
        // The single id is wrapped in a one-element list so the same batch service methods serve
        // both single and bulk changes.
        customerAdministrationService.enableCustomers(singletonList(customerId));
        ControllerUtilities.reportSuccess(messageId("Customer has been enabled."));

        return "servletRelative:/manage/customers/{customerId}";
    }

    @RequestMapping(value = "/customers/{customerId}", method = POST, params = "newState=DISABLED")
    public String disableCustomer(@PathVariable Long customerId) {
        customerAdministrationService.disableCustomers(singletonList(customerId));
        ControllerUtilities.reportSuccess(messageId("Customer has been disabled."));

        return "servletRelative:/manage/customers/{customerId}";
    }

    @RequestMapping(value = "/customers/{customerId}", method = POST, params = "newState=REMOVED")
    public String removeCustomer(@PathVariable Long customerId) {
        customerAdministrationService.removeCustomers(singletonList(customerId));
        ControllerUtilities.reportSuccess(messageId("Customer has been removed."));

        // After a removal the target is the customer list, not the detail page the other
        // single-customer actions return to.
        return "servletRelative:/manage/customers";
    }

    @RequestMapping(value = "/customers", method = POST, params = "newState=ENABLED")
    public String enableCustomers(SelectedLongsCommand selectedCustomers) {
        // An empty selection calls no service and shows no message, but still redirects to the
        // first list page; the disable and remove handlers below do the same.
        if (!selectedCustomers.getItems().isEmpty()) {
            customerAdministrationService.enableCustomers(selectedCustomers.getItems());
            ControllerUtilities.reportSuccess(messageId("Customers have been enabled."));
        }

        return "servletRelative:/manage/customers?page=1";
    }

    @RequestMapping(value = "/customers", method = POST, params = "newState=DISABLED")
    public String disableCustomers(SelectedLongsCommand selectedCustomers) {
        if (!selectedCustomers.getItems().isEmpty()) {
            customerAdministrationService.disableCustomers(selectedCustomers.getItems());
            ControllerUtilities.reportSuccess(messageId("Customers have been disabled."));
        }

        return "servletRelative:/manage/customers?page=1";
    }

    @RequestMapping(value = "/customers", method = POST, params = "newState=REMOVED")
    public String removeCustomers(SelectedLongsCommand selectedCustomers) {
        if (!selectedCustomers.getItems().isEmpty()) {
            customerAdministrationService.removeCustomers(selectedCustomers.getItems());
            ControllerUtilities.reportSuccess(messageId("Customers have been removed."));
        }

        return "servletRelative:/manage/customers?page=1";
    }

    @RequestMapping(value = "/customers/assign-to-recharge", method = POST)
    public String assignToPeriodicRecharge(SelectedLongsCommand selectedCustomers,
                                           @RequestParam(required = false) Long rechargeId) {
        // The recharge choice is checked before the selection, so when both are missing only the
        // recharge warning appears.
        if (rechargeId == null) {
            ControllerUtilities.reportWarn(messageId("No periodic recharge was selected for assignment."));
        } else if (selectedCustomers.getItems().isEmpty()) {
            ControllerUtilities.reportWarn(messageId("Select at least one customer for periodic recharge assignment."));
        } else {
            // The recharge is loaded both to pass the entity to the assignment call and to put its
            // name into the success message.
            PeriodicRecharge recharge = periodicRechargeAdministrationService.getPeriodicRecharge(rechargeId);
            periodicRechargeAdministrationService.assignCustomersToPeriodicRecharge(recharge, selectedCustomers.getItems());
            ControllerUtilities.reportSuccess(messageId("Selected customers have been assigned to periodic recharge '{0}'"),
                    recharge.getName());
        }

        return "servletRelative:/manage/customers?page=1";
    }

    @RequestMapping(value = "/customers/{customerId}/reservation/cancel", method = POST)
    public String cancelTransaction(@RequestParam Long reservationId) {
        moneyAccountAdministrationService.cancelOpenTransactions(singletonList(reservationId), Metadata.ypsGuiMetadata());
        ControllerUtilities.reportSuccess(messageId("Reservation has been cancelled."));

        return "servletRelative:/manage/customers/{customerId}";
    }

    @RequestMapping(value = "/customers/{customerId}/reservations/cancel", method = POST)
    public String cancelTransactions(SelectedLongsCommand selectedAccounts) {
        // An empty selection returns to page 1 of the reservations without calling the service or
        // showing a message.
        if (!selectedAccounts.getItems().isEmpty()) {
            moneyAccountAdministrationService.cancelOpenTransactions(selectedAccounts.getItems(), Metadata.ypsGuiMetadata());
            ControllerUtilities.reportSuccess(messageId("Reservations have been cancelled."));
        }

        return "servletRelative:/manage/customers/{customerId}/reservations?page=1";
    }

    /**
     * Returns a per-event mapping function so the debt lookup set is built once per page, not once
     * per event.
     */
    private Function<CustomerMoneyAccountEvent, CustomerHistoryModel> toHistoryModel(final List<Debt> transactionsInDebt, final Locale locale) {
        // Collects the transaction ids of all debts into a set for constant-time lookups. For
        // example, debts on transactions 7 and 9 give {7, 9}.
        Set<Long> debtTransactionIds = transactionsInDebt.stream().map(input -> input.getTransaction().getId()).collect(Collectors.toSet());
        // An event is flagged as in debt when its own id is in that set: with {7, 9}, event 9 is
        // flagged and event 8 is not. The locale goes to the describer so each row's text is
        // localised.
        return input -> new CustomerHistoryModel(input, debtTransactionIds.contains(input.getId()),
                moneyEventDescriber.describe(input, locale), this.balanceInfoService);
    }

    /**
     * Builds one group per merchant that has at least one debt, ordered by merchant name. For
     * example, debts for merchants B, A, B with merchant list [B, A] give [A: 1 debt, B: 2 debts].
     * Merchants with no debts are left out. Debts whose merchant account matches no listed API
     * user appear in no group.
     */
    private List<DebtsApiUserModel> groupDebtsByApiUser(List<Debt> debts, List<ApiUser> apiUsers) {
        List<DebtsApiUserModel> groupedDebts = newArrayList();
        sortApiUsersByName(apiUsers);

        for (ApiUser merchant : apiUsers) {
            // Each merchant scans the whole debt list, so the work grows with merchants times
            // debts. Matching uses equals between the API user and the transaction's merchant
            // account.
            List<Debt> apiUserDebts = debts.stream()
                    .filter(input -> merchant.equals(input.getTransaction().getMerchantAccount()))
                    .collect(Collectors.toList());
            if (!apiUserDebts.isEmpty()) {
                groupedDebts.add(new DebtsApiUserModel(new ApiUserModel(merchant), mapToModel(apiUserDebts, CustomerDebtModel::new)));
            }
        }

        return groupedDebts;
    }

    private void sortApiUsersByName(List<ApiUser> merchants) {
        // Sorts the caller's list in place by name. An unmodifiable list throws
        // UnsupportedOperationException, and a null name throws NullPointerException during
        // comparison.
        Collections.sort(merchants, comparing(ApiUser::getName));
    }
}
