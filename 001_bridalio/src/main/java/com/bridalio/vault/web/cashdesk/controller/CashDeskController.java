/*
 * Serves the cash desk operator screens in Spring MVC: listing assigned desks, opening and closing
 * a desk, attaching a customer account to a desk, money operations, receipts, closures and account
 * history. The state shared across requests is the session map "openAccounts", which maps a cash
 * desk id to the GUID of the customer currently attached there. createSessionStore creates it and
 * @SessionAttributes keeps it between requests. Customer-facing handlers check it with
 * rejectEmptyNullOpenAccounts and resolve the customer through getCustomer. GET handlers fill the
 * Model and return a view name, while POST handlers call CashDeskService and redirect back,
 * passing receipt links or messages through flash attributes or ControllerUtilities.
 */
package com.bridalio.vault.web.cashdesk.controller;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.bridalio.appinfrastructure.business.BusinessException;
import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.appinfrastructure.db.filtering.SortOrder;
import com.bridalio.appinfrastructure.security.SimpleUserDetails;
import com.bridalio.appinfrastructure.web.jade.support.PaginationSupport;
import com.bridalio.appinfrastructure.web.util.ControllerUtilities;
import com.bridalio.appinfrastructure.web.util.UriComponentsBuilderSupplier;
import com.bridalio.gettext.L10n;
import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.apiuser.ApiUserAdministrationService;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.CustomerState;
import com.bridalio.vault.domain.Debt;
import com.bridalio.vault.domain.PersonalMoneyAccount;
import com.bridalio.vault.domain.VirtualMoneyAccount;
import com.bridalio.vault.domain.audit.AuditEvent;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEvent;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEventType;
import com.bridalio.vault.domain.cashdesk.CashDesk;
import com.bridalio.vault.domain.cashdesk.CashDeskClosure;
import com.bridalio.vault.domain.cashdesk.CashDeskType;
import com.bridalio.vault.domain.cashdesk.Charge;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskDepositEvent;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskEvent;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskEventType;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskRefundEvent;
import com.bridalio.vault.domain.cashdesk.audit.CashDeskWithdrawalEvent;
import com.bridalio.vault.exception.EntityNotFoundException;
import com.bridalio.vault.exception.ErrorMessageKey;
import com.bridalio.vault.service.CustomerService;
import com.bridalio.vault.service.administration.CustomerAdministrationService;
import com.bridalio.vault.service.cashdesk.CashDeskService;
import com.bridalio.vault.service.paymentsystem.PersonalDepositAndWithdrawalService;
import com.bridalio.vault.service.transaction.RefundUtil;
import com.bridalio.vault.util.CustomerMoneyEventDescriber;
import com.bridalio.vault.util.configuration.ConfigurationProperties;
import com.bridalio.vault.util.pageSupport.BasicFilter;
import com.bridalio.vault.voucher.VoucherRedemptionEvent;
import com.bridalio.vault.web.admin.manage.apiuser.model.ApiUserModel;
import com.bridalio.vault.web.admin.manage.apiuser.model.DebtsApiUserModel;
import com.bridalio.vault.web.admin.manage.customer.model.CustomerDebtModel;
import com.bridalio.vault.web.admin.manage.customer.suggestion.CustomerSuggestion;
import com.bridalio.vault.web.cashdesk.CashDeskConfiguration;
import com.bridalio.vault.web.cashdesk.command.DecreaseVirtualBalanceCommand;
import com.bridalio.vault.web.cashdesk.command.DepositMoneyCommand;
import com.bridalio.vault.web.cashdesk.command.IncreaseVirtualBalanceCommand;
import com.bridalio.vault.web.cashdesk.viewmodel.AccountModel;
import com.bridalio.vault.web.cashdesk.viewmodel.CashDeskModel;
import com.bridalio.vault.web.cashdesk.viewmodel.ChargeModel;
import com.bridalio.vault.web.cashdesk.viewmodel.ClosureDetailModel;
import com.bridalio.vault.web.cashdesk.viewmodel.ClosureFilterModel;
import com.bridalio.vault.web.cashdesk.viewmodel.ClosureModel;
import com.bridalio.vault.web.cashdesk.viewmodel.CustomerHistoryModel;
import com.bridalio.vault.web.cashdesk.viewmodel.CustomerModel;
import com.bridalio.vault.web.cashdesk.viewmodel.HistoryFilterModel;
import com.bridalio.vault.web.cashdesk.viewmodel.MerchantAccountModel;
import com.bridalio.vault.web.cashdesk.viewmodel.OpenCashDeskModel;
import com.bridalio.vault.web.cashdesk.viewmodel.OperationModel;
import com.bridalio.vault.web.cashdesk.viewmodel.OperatorModel;
import com.bridalio.vault.web.cashdesk.viewmodel.RefundFilterModel;
import com.bridalio.vault.web.cashdesk.viewmodel.UnclosedOperationsFilterModel;
import com.bridalio.vault.web.cashdesk.viewmodel.VirtualAccountModel;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.ConversionService;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.FlashMap;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Spring MVC controller whose handlers share the per-session "openAccounts" map. Several POST
 * mappings use the same path and differ only by request parameters (status, identifiedBy, close),
 * so renaming a form field changes which handler runs.
 */
@Controller
@SessionAttributes("openAccounts")
public class CashDeskController {

	/**
	 * Converts a domain Customer into the CustomerModel shown in the charges and history pages.
	 */
	private static final Function<Customer, CustomerModel> TO_CUSTOMER_MODEL = CustomerModel::new;

	private static final Logger LOGGER = LoggerFactory.getLogger(CashDeskController.class);

	@Autowired
	private CashDeskService cashDeskService;

	@Autowired
	private CustomerService customerService;

	@Autowired
	private PersonalDepositAndWithdrawalService personalDepositAndWithdrawalService;

	@Autowired
	private ApiUserAdministrationService merchantAdministrationService;

	@Autowired
	private CustomerAdministrationService customerAdministrationService;

	@Autowired
	private ConversionService conversionService;

	@Autowired
	private CashDeskConfiguration cashDeskConfiguration;

	@Autowired
	private ConfigurationService configuration;

	@Autowired
	private RefundUtil refundUtil;

	/**
	 * Built in initialize rather than here, because it needs conversionService and configuration,
	 * which are still null while field initializers run.
	 */
	private CustomerMoneyEventDescriber moneyEventDescriber;

	@PostConstruct
	public void initialize() {
		// @PostConstruct runs after field injection, so both injected services are already set
		// when the describer is built.
		moneyEventDescriber = new CustomerMoneyEventDescriber(conversionService, configuration);
	}

	@RequestMapping(value = "/payment-system/cash-desk", method = RequestMethod.GET)
	public String indexNoTrailingSlash() {
		// Delegates so that the path without a trailing slash redirects to the same desk list as
		// "/".
		return index();
	}

	@RequestMapping(value = "/", method = RequestMethod.GET)
	public String index() {
		return "servletRelative:/cashdesks";
	}

	@RequestMapping(value = "/cashdesks", method = RequestMethod.GET)
	public String cashdesks(final CashDeskModel filter,
			@ModelAttribute("openAccounts") Map<Long, String> openAccounts,
			final SimpleUserDetails operator, final Model model) {
		// Paged and filtered desks for the table; the unfiltered call below supplies every
		// assigned desk so the manned list does not depend on the current page or filter.
		FilterResult<CashDesk> result = cashDeskService.getAssignedCashDesks(operator.getId(), filter);
		List<CashDeskModel> assignedCashDesks = Lists.transform(result.getResults(), CashDeskModel.TO_CASH_DESK_MODEL);
		List<CashDeskModel> allAssignedCashDesks = Lists
				.transform(cashDeskService.getAssignedCashDesks(operator.getId()),
						CashDeskModel.TO_CASH_DESK_MODEL);
		// Copied into an ArrayList so the mannedBy predicate runs once here, rather than on each
		// access to a lazy Guava view.
		List<CashDeskModel> mannedCashDesks = Lists.newArrayList(Iterables.filter(allAssignedCashDesks,
				CashDeskModel.mannedBy(operator.getId())));
		model.addAttribute("operator", operator);
		model.addAttribute("cashDesks", assignedCashDesks);
		model.addAttribute("mannedCashDesks", mannedCashDesks);
		model.addAttribute("pagination", new PaginationSupport(result));
		model.addAttribute("filter", filter);
		return "cash-desk/cashdesks";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}", method = RequestMethod.GET)
	public String cashDesk(
			@PathVariable long cashDeskId,
			@ModelAttribute("openAccounts") Map<Long, String> openAccounts,
			HttpServletRequest request,
			SimpleUserDetails operator,
			Model model) {
		// Loads the desk through the open-desk lookup for this operator, the same lookup used by
		// every dialog and by the money operations.
		CashDesk cashDesk = cashDeskService.getOpenCashDesk(cashDeskId, operator.getId());
		// The null date and type arguments leave those criteria unset; BasicFilter.of5on1Desc with
		// "event.id" controls paging and order for the short list of unclosed operations shown on
		// the desk page.
		List<CashDeskEvent> unclosedOperations = cashDeskService.getUnclosedEvents(cashDesk, null, null, null,
				BasicFilter.of5on1Desc("event.id")).getResults();
		model.addAttribute("operator", operator);
		model.addAttribute("merchants", Lists.transform(merchantAdministrationService.getApiUsers(),
				MerchantAccountModel.TO_MERCHANT_MODEL));
		model.addAttribute("refundingAllowed", cashDeskConfiguration.isRefundingAllowed());
		model.addAttribute("depositAllowed", cashDeskConfiguration.isDepositAllowed());
		model.addAttribute("withdrawalAllowed", cashDeskConfiguration.isWithdrawalAllowed());
		model.addAttribute("voucherCodeLength", cashDeskConfiguration.getVoucherCodeLength());
		model.addAttribute("unclosedOperations",
				Lists.transform(unclosedOperations, OperationModel.toOperationModel(conversionService,
						UriComponentsBuilderSupplier.relativePathBuilder(request, "/cashdesk"))));
		OpenCashDeskModel cashDeskModel;
		// A session entry for this desk means a customer is attached, so the customer-specific
		// attributes are added only in that branch.
		if (openAccounts.containsKey(cashDeskId)) {

			// Can throw when the stored GUID no longer resolves; getCustomer then drops the stale
			// session entry before rethrowing.
			Customer customer = getCustomer(cashDeskId, openAccounts);
			List<Debt> customerDebts = customerAdministrationService.getCustomerDebts(customer.getId());
			model.addAttribute("maximalAccountDeposit", getMaxAmountForDeposit(customer));
			model.addAttribute("hasDebts", !customerDebts.isEmpty());
			model.addAttribute("totalDebt", getCustomerTotalDebt(customerDebts));
			// The merchant list is fetched again here because groupDebtsByMerchant sorts the list
			// it receives in place.
			model.addAttribute("groupedDebts",
					groupDebtsByMerchant(customerDebts, merchantAdministrationService.getApiUsers()));
			model.addAttribute("paymentEntitlement",
					customerService.isPrepaidAccountCurrentlyActiveEntitlement(customer));
			// A disabled account still opens; the operator only sees a warning.
			if (customer.getState() == CustomerState.DISABLED) {
				ControllerUtilities
						.reportWarn(L10n.messageId("Warning. Account is disabled."));
			}
			cashDeskModel = getOpenCashDeskModel(cashDesk, customer);
			model.addAttribute("cashDesk", cashDeskModel);
		} else {
			cashDeskModel = new OpenCashDeskModel(cashDesk);
			model.addAttribute("cashDesk", cashDeskModel);
		}
		// The view is chosen from the model rather than from the map, so the account page appears
		// only when OpenCashDeskModel reports an open account.
		return cashDeskModel.hasOpenAccount() ? "cash-desk/user-account" : "cash-desk/empty-cashdesk";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}/openAccount/deposits", method = RequestMethod.GET)
	public String depositMoneyDialog(
			@PathVariable long cashDeskId,
			SimpleUserDetails operator,
			Model model,
			@ModelAttribute("openAccounts") Map<Long, String> openAccounts) {
		// Dialogs share updateModelWithCashDesk, so each dialog shows the same desk and customer
		// header as the main desk page.
		updateModelWithCashDesk(cashDeskId, operator, model, openAccounts);
		return "cash-desk/deposit";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}/openAccount", method = RequestMethod.GET)
	public String identifyByCard() {
		return "cash-desk/card-identification";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}/openAccount/withdrawals", method = RequestMethod.GET)
	public String withdrawDialog(@PathVariable long cashDeskId,
			SimpleUserDetails operator, Model model,
			@ModelAttribute("openAccounts") Map<Long, String> openAccounts) {
		updateModelWithCashDesk(cashDeskId, operator, model, openAccounts);
		return "cash-desk/withdraw";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}/openAccount/increase-virtual", method = RequestMethod.GET)
	public String increaseVirtualBalanceDialog(@PathVariable long cashDeskId,
			SimpleUserDetails operator, Model model,
			@ModelAttribute("openAccounts") Map<Long, String> openAccounts) {

		updateModelWithCashDesk(cashDeskId, operator, model, openAccounts);
		// The increase dialog alone needs the merchant list, because on GENERAL desks the operator
		// picks the merchant whose virtual account is credited.
		model.addAttribute("merchants", Lists.transform(merchantAdministrationService.getApiUsers(),
				MerchantAccountModel.TO_MERCHANT_MODEL));
		return "cash-desk/increase-virtual-balance";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}/openAccount/decrease-virtual", method = RequestMethod.GET)
	public String decreaseVirtualBalanceDialog(@PathVariable long cashDeskId,
			SimpleUserDetails operator, Model model,
			@ModelAttribute("openAccounts") Map<Long, String> openAccounts) {
		updateModelWithCashDesk(cashDeskId, operator, model, openAccounts);
		return "cash-desk/decrease-virtual-balance";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}/openAccount/vouchers", method = RequestMethod.GET)
	public String voucherDialog() {
		return "cash-desk/redeem-voucher";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}/customer/charges", method = RequestMethod.GET)
	public String viewTransactionsToRefund(RefundFilterModel filter, @PathVariable long cashDeskId,
			@ModelAttribute("openAccounts") Map<Long, String> openAccounts,
			RedirectAttributes redirectAttributes,
			Model model) {

		// Without a customer attached to this desk there are no charges to list, so the handler
		// redirects with an error message.
		if (rejectEmptyNullOpenAccounts(cashDeskId, openAccounts)) {
			return "servletRelative:/cashdesk/{cashDeskId}";
		}

		CashDeskModel cashdesk = new CashDeskModel(cashDeskService.getCashDesk(cashDeskId));
		Customer customer = getCustomer(cashDeskId, openAccounts);

		// The desk is fetched a second time to get its merchant, so charges are limited to that
		// merchant. The to-date goes through toUtcPlusOneDay so charges made on the last selected
		// day are included.
		FilterResult<Charge> charges =
				cashDeskService.getChargesForCurrentPeriod(customer,
						cashDeskService.getCashDesk(cashDeskId).getMerchant(),
						toUtc(filter.getFrom()), toUtcPlusOneDay(filter.getTo()), filter.getOperation(), filter);

		model.addAttribute("cashDesk", cashdesk);
		model.addAttribute("customer", TO_CUSTOMER_MODEL.apply(customer));
		model.addAttribute("charges", Lists.transform(charges.getResults(), ChargeModel.TO_CHARGE_MODEL));
		// The view uses this date to decide which charges are still old enough or recent enough to
		// offer for refund.
		model.addAttribute("minimumRefundDate", refundUtil.minimumRefundDate());
		model.addAttribute("filter", filter);
		model.addAttribute("pagination", new PaginationSupport(charges));

		return "cash-desk/charges";
	}

	@RequestMapping(value = "/cashdesk/customer/charge", method = RequestMethod.GET)
	public String chargeBody() {
		return "cash-desk/charge";
	}

	@RequestMapping(value = "/cashdesk/deposit/{receiptId}", method = RequestMethod.GET)
	public String depositReceipt(@PathVariable long receiptId, Model model) {
		// The receipt handlers look up the event by id only; the open account map and operator are
		// not consulted, so a receipt link from a flash attribute stays usable after the account
		// is closed.
		CashDeskDepositEvent receipt = cashDeskService.getDepositReceipt(receiptId);
		fillDepositReceiptModel(model, receipt);
		return "template:depositReceipt";
	}

	@RequestMapping(value = "/cashdesk/withdrawal/{receiptId}", method = RequestMethod.GET)
	public String withdrawalReceipt(@PathVariable long receiptId, Model model) {
		CashDeskWithdrawalEvent receipt = cashDeskService.getWithdrawalReceipt(receiptId);
		fillWithdrawalReceiptModel(model, receipt);
		return "template:withdrawalReceipt";
	}

	@RequestMapping(value = "/cashdesk/refund/{receiptId}", method = RequestMethod.GET)
	public String refundReceipt(@PathVariable long receiptId, Model model) {
		CashDeskRefundEvent receipt = cashDeskService.getRefundReceipt(receiptId);
		fillRefundReceiptModel(model, receipt);
		return "template:refundReceipt";
	}

	@RequestMapping(value = "/closures", method = RequestMethod.GET)
	public String closures(
			ClosureFilterModel filter,
			@RequestParam(required = false) String submit,
			Model model,
			HttpServletRequest request,
			SimpleUserDetails operator) {
		// "submit" is absent on the first visit, so the filter defaults to the current operator's
		// own closures. After the form is submitted, the operator id is left as the user chose,
		// including empty.
		if (submit == null) {
			// The session user id is a GUID, while the filter needs the operator entity id, so the
			// operator is looked up first.
			filter.setOperatorId(cashDeskService.getOperatorByGuid(operator.getId()).getId());
		}
		FilterResult<CashDeskClosure> result = cashDeskService.getClosures(
				filter.getCashdeskId(), filter.getOperatorId(),
				toUtc(filter.getFrom()), toUtcPlusOneDay(filter.getTo()), filter);
		model.addAttribute("operator", operator);
		model.addAttribute("operators",
				new TreeSet<>(Lists.transform(cashDeskService.getOperators(), OperatorModel.TO_OPERATOR_MODEL)));
		model.addAttribute("cashdesks",
				Lists.transform(cashDeskService.getCashDesks(BasicFilter.ofAsc("name")).getResults(),
						CashDeskModel.TO_CASH_DESK_MODEL));
		model.addAttribute("closures",
				Lists.transform(result.getResults(),
						ClosureModel.toClosureModel(
								UriComponentsBuilderSupplier.relativePathBuilder(request, "/cashdesk"))));
		model.addAttribute("filter", filter);
		model.addAttribute("pagination", new PaginationSupport(result));
		return "cash-desk/closures";
	}

	@RequestMapping(value = "/cashdesk/closure/{closureId}", method = RequestMethod.GET)
	public String closure(@PathVariable long closureId, HttpServletRequest request,
			SimpleUserDetails operator, Model model) {
		CashDeskClosure closure = cashDeskService.getClosure(closureId);
		model.addAttribute("operator", operator);
		model.addAttribute("closure", new ClosureDetailModel(
				closure, conversionService, UriComponentsBuilderSupplier.relativePathBuilder(request, "/cashdesk")));
		return "cash-desk/closure";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}/moneyBoxDeposits", method = RequestMethod.GET)
	public String depositMoneyIntoMoneyBoxDialog(@PathVariable long cashDeskId, SimpleUserDetails operator, Model model,
			@ModelAttribute("openAccounts") final Map<Long, String> openAccounts) {
		updateModelWithCashDesk(cashDeskId, operator, model, openAccounts);
		return "cash-desk/money-box-deposit";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}/moneyBoxWithdrawals", method = RequestMethod.GET)
	public String withdrawMoneyFromMoneyBox(@PathVariable long cashDeskId, SimpleUserDetails operator, Model model,
			@ModelAttribute("openAccounts") Map<Long, String> openAccounts) {
		updateModelWithCashDesk(cashDeskId, operator, model, openAccounts);
		return "cash-desk/money-box-withdrawal";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}/closures", method = RequestMethod.GET)
	public String performClosureDialog(@PathVariable long cashDeskId,
			SimpleUserDetails operator, Model model,
			@ModelAttribute("openAccounts") final Map<Long, String> openAccounts) {
		updateModelWithCashDesk(cashDeskId, operator, model, openAccounts);
		return "cash-desk/perform-closures";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}/customer/history", method = RequestMethod.GET)
	public String viewAccountHistory(HistoryFilterModel filter, @PathVariable long cashDeskId,
			@ModelAttribute("openAccounts") Map<Long, String> openAccounts,
			RedirectAttributes redirectAttributes, Model model, SimpleUserDetails operator,
			Locale locale) {

		if (rejectEmptyNullOpenAccounts(cashDeskId, openAccounts)) {
			return "servletRelative:/cashdesk/{cashDeskId}";
		}

		CashDeskModel cashdesk = new CashDeskModel(cashDeskService.getCashDesk(cashDeskId));

		// The history view is available only on desks with history enabled; otherwise the operator
		// is sent back to the desk page with an error.
		if (cashdesk.isHistoryEnabled()) {
			// The merchant filter arrives as a name; when no merchant matches, getMerchantId turns
			// the null into a null id for the history query.
			ApiUser merchant = merchantAdministrationService.getApiUserByName(filter.getMerchant());
			Customer customer = getCustomer(cashDeskId, openAccounts);
			FilterResult<CustomerMoneyAccountEvent> history = customerAdministrationService.filterCustomerHistory(
					customer.getId(), getMerchantId(merchant), toUtc(filter.getFrom()), toUtcPlusOneDay(filter.getTo()),
					filter.getOperationType(), filter);
			// Debts are loaded so toHistoryModel can flag history rows belonging to transactions
			// that are still owed.
			List<Debt> debts = customerAdministrationService.getCustomerDebts(customer.getId());

			model.addAttribute("operator", operator);
			model.addAttribute("cashdesk", cashdesk);
			model.addAttribute("customer", TO_CUSTOMER_MODEL.apply(customer));
			model.addAttribute("operationTypes",
					Arrays.asList(CustomerMoneyAccountEventType.values()));
			// The free and real money type groups let the view style each row by money kind.
			model.addAttribute("freeMoney", CustomerMoneyAccountEventType.freeMoney());
			model.addAttribute("realMoney", CustomerMoneyAccountEventType.realMoney());
			model.addAttribute("history", Lists.transform(history.getResults(), toHistoryModel(debts, locale)));
			model.addAttribute("filter", filter);
			model.addAttribute("pagination", new PaginationSupport(history));
			return "cash-desk/account-history";
		}

		ControllerUtilities.reportError(ErrorMessageKey.SHOW_ACCOUNT_HISTORY_DISABLED.getMessageId());
		return "servletRelative:/cashdesk/{cashDeskId}";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}/unclosed-operations", method = RequestMethod.GET)
	public String unclosedOperations(UnclosedOperationsFilterModel filter, @PathVariable long cashDeskId,
			Model model,
			HttpServletRequest request,
			SimpleUserDetails operator) {
		// Unlike the desk page, this listing applies the user's date range and operation type, and
		// it paginates with the submitted filter.
		CashDesk cashDesk = cashDeskService.getOpenCashDesk(cashDeskId, operator.getId());
		FilterResult<CashDeskEvent> operations =
				cashDeskService.getUnclosedEvents(cashDesk, toUtc(filter.getFrom()), toUtcPlusOneDay(filter.getTo()),
						filter.getOperationType(), filter);
		model.addAttribute("cashdesk", cashDesk);
		model.addAttribute("operationTypes",
				Arrays.asList(CashDeskEventType.values()));
		model.addAttribute("unclosedOperations",
				Lists.transform(operations.getResults(),
						OperationModel.toOperationModel(conversionService,
								UriComponentsBuilderSupplier.relativePathBuilder(request, "/cashdesk"))));
		model.addAttribute("filter", filter);
		model.addAttribute("pagination", new PaginationSupport(operations));
		return "cash-desk/unclosed-operations";
	}

	@RequestMapping(value = "/customers/suggestions", method = RequestMethod.GET)
	@ResponseBody
	public CustomerSuggestion getCustomerSuggestions(
			@RequestParam String query,
			@RequestParam(required = false, defaultValue = "1") int page) {
		// Serves the customer search autocomplete as a response body; page defaults to 1 when the
		// parameter is absent, and suggestions are ordered ascending by lookupKey.
		return new CustomerSuggestion(
				customerService.suggestCustomers(query, BasicFilter.of(page, 10, SortOrder.ASC, "lookupKey")));
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}", method = RequestMethod.POST, params = "status=OPEN")
	public String openCashDesk(
			@PathVariable long cashDeskId,
			SimpleUserDetails operator) {
		cashDeskService.openCashDesk(cashDeskId, operator.getId());
		return "servletRelative:/cashdesk/{cashDeskId}";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}", method = RequestMethod.POST, params = "status=CLOSE")
	public String closeCashDesk(@PathVariable long cashDeskId,
			@ModelAttribute("openAccounts") Map<Long, String> openAccounts,
			SimpleUserDetails operator) {
		// The session entry is removed before the service call, so even if closing the desk fails,
		// no customer stays attached to it in this session.
		openAccounts.remove(cashDeskId);
		cashDeskService.closeCashDesk(cashDeskId, operator.getId());
		return "servletRelative:/cashdesks";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}/openAccount", method = RequestMethod.POST, params = "identifiedBy=USER_ID")
	public String openCustomerAccountById(@RequestParam long customerId,
			@RequestParam(required = false) String username,
			@PathVariable long cashDeskId,
			@ModelAttribute("openAccounts") Map<Long, String> openAccounts,
			SimpleUserDetails operator) {
		Customer customer;
		// A non-blank username takes precedence; customerId is still a required request parameter
		// but is used only when username is blank.
		if (StringUtils.isBlank(username)) {
			customer = customerService.getSynchronizedCustomer(customerId);
		} else {
			customer = customerService.getSynchronizedCustomer(username);
		}
		// put replaces any customer already attached to this desk; only one customer per desk is
		// held per session.
		openAccounts.put(cashDeskId, customer.getGuid());
		LOGGER.info(
				"Customer account [id:{}, guid:{}] has been opened in cash desk id [{}] by operator id [{}]",
				customer.getId(), customer.getGuid(), cashDeskId, operator.getId());
		return "servletRelative:/cashdesk/{cashDeskId}";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}/openAccount", method = RequestMethod.POST, params = "identifiedBy=CARD_NUMBER")
	public String openCustomerAccountByCardNumber(
			@RequestParam String cardNumber,
			@PathVariable long cashDeskId,
			@ModelAttribute("openAccounts") Map<Long, String> openAccounts,
			SimpleUserDetails operator) {

		Customer customer = customerService.findByCardNumber(cardNumber);

		// An unknown card leaves the map unchanged and reports the error through the flash map, so
		// the message survives the redirect back to the desk page.
		if (customer == null) {
			LOGGER.info("Customer not found for cardnumber {}", cardNumber);
			// The current request is taken from RequestContextHolder because this handler has no
			// HttpServletRequest parameter.
			FlashMap outputFlashMap = RequestContextUtils.getOutputFlashMap(
					((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest());
			outputFlashMap.put(BusinessException.class.getName(),
					L10n.tr(ErrorMessageKey.NO_PAYMENT_ACCOUNT_FOR_CARD_NUMBER.getMessageId(), cardNumber));
		} else {
			openAccounts.put(cashDeskId, customer.getGuid());
			LOGGER.info(
					"Customer account [id:{}, guid:{}] has been opened in cash desk id [{}] by operator id [{}]",
					customer.getId(), customer.getGuid(), cashDeskId, operator.getId());
		}
		return "servletRelative:/cashdesk/{cashDeskId}";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}/openAccount", method = RequestMethod.POST, params = "close")
	public String closeCustomerAccount(@PathVariable long cashDeskId,
			@ModelAttribute("openAccounts") Map<Long, String> openAccounts,
			SimpleUserDetails operator) {

		if (rejectEmptyNullOpenAccounts(cashDeskId, openAccounts)) {
			return "servletRelative:/cashdesk/{cashDeskId}";
		}

		// remove returns the GUID it detached, and that GUID is looked up only so the log line can
		// record the customer's id.
		Customer customer = customerService.findByGuid(openAccounts.remove(cashDeskId));
		LOGGER.info(
				"Customer account [id:{}, guid:{}] has been closed in cash desk id [{}] by operator id [{}]",
				customer.getId(), customer.getGuid(), cashDeskId, operator.getId());
		return "servletRelative:/cashdesk/{cashDeskId}";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}/openAccount/deposits", method = RequestMethod.POST)
	public String depositMoney(@PathVariable long cashDeskId,
			@Valid DepositMoneyCommand depositMoneyCommand,
			@ModelAttribute("openAccounts") Map<Long, String> openAccounts,
			SimpleUserDetails operator,
			HttpServletRequest request,
			RedirectAttributes attributes) {

		if (rejectEmptyNullOpenAccounts(cashDeskId, openAccounts)) {
			return "servletRelative:/cashdesk/{cashDeskId}";
		}

		Customer customer = getCustomer(cashDeskId, openAccounts);
		CashDesk cashDesk = cashDeskService.getOpenCashDesk(cashDeskId, operator.getId());
		// Only GENERAL desks perform a personal deposit; on any other type the handler redirects
		// without depositing and without a message.
		if (cashDesk.getType() == CashDeskType.GENERAL) {
			AuditEvent event =
					cashDeskService.depositMoneyIntoCustomerPersonalAccount(cashDeskId, customer.getGuid(),
							depositMoneyCommand.getAmount(), operator.getId(), Metadata.ypsGuiMetadata());
			// The receipt link travels as a flash attribute so the desk page can offer the deposit
			// receipt once after the redirect.
			addReceiptUrl(attributes, request, event);
		}
		return "servletRelative:/cashdesk/{cashDeskId}";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}/openAccount/increase-virtual", method = RequestMethod.POST)
	public String increaseVirtualBalance(
			@PathVariable long cashDeskId,
			@Valid IncreaseVirtualBalanceCommand increaseVirtualBalanceCommand,
			@ModelAttribute("openAccounts") Map<Long, String> openAccounts,
			SimpleUserDetails operator) {

		if (rejectEmptyNullOpenAccounts(cashDeskId, openAccounts)) {
			return "servletRelative:/cashdesk/{cashDeskId}";
		}

		Customer customer = getCustomer(cashDeskId, openAccounts);
		CashDesk cashDesk = cashDeskService.getOpenCashDesk(cashDeskId, operator.getId());
		// GENERAL desks credit the merchant chosen in the form. Any other desk type always uses
		// its own merchant, ignoring the merchant id in the command.
		long merchantId = cashDesk.getType() == CashDeskType.GENERAL
				? increaseVirtualBalanceCommand.getMerchantId() : cashDesk.getMerchant().getId();
		cashDeskService.depositMoneyIntoCustomerVirtualAccount(cashDeskId, customer.getGuid(), merchantId,
				increaseVirtualBalanceCommand.getAmount(), operator.getId(), Metadata.ypsGuiMetadata());
		return "servletRelative:/cashdesk/{cashDeskId}";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}/openAccount/decrease-virtual", method = RequestMethod.POST)
	public String decreaseVirtualBalance(@PathVariable long cashDeskId,
			@Valid DecreaseVirtualBalanceCommand decreaseVirtualBalanceCommand,
			@ModelAttribute("openAccounts") Map<Long, String> openAccounts,
			SimpleUserDetails operator) {

		if (rejectEmptyNullOpenAccounts(cashDeskId, openAccounts)) {
			return "servletRelative:/cashdesk/{cashDeskId}";
		}

		Customer customer = getCustomer(cashDeskId, openAccounts);
		CashDesk cashDesk = cashDeskService.getOpenCashDesk(cashDeskId, operator.getId());
		// Same merchant rule as increaseVirtualBalance: the form's merchant counts only on GENERAL
		// desks.
		long merchantId = cashDesk.getType() == CashDeskType.GENERAL
				? decreaseVirtualBalanceCommand.getMerchantId() : cashDesk.getMerchant().getId();
		cashDeskService.withdrawMoneyFromCustomerVirtualAccount(cashDeskId, customer.getGuid(), merchantId,
				decreaseVirtualBalanceCommand.getAmount(),
				operator.getId(), Metadata.ypsGuiMetadata());
		return "servletRelative:/cashdesk/{cashDeskId}";
	}

	/**
	 * Shared by the dialog GET handlers. It fills "cashDesk" with either the customer-aware model
	 * or the bare desk model, depending on whether a customer is attached to this desk in the
	 * session.
	 */
	private void updateModelWithCashDesk(@PathVariable final long cashDeskId, final SimpleUserDetails operator,
			final Model model,
			@ModelAttribute("openAccounts") final Map<Long, String> openAccounts) {
		CashDesk cashDesk = cashDeskService.getOpenCashDesk(cashDeskId, operator.getId());
		if (openAccounts.containsKey(cashDeskId)) {
			Customer customer = getCustomer(cashDeskId, openAccounts);
			model.addAttribute("cashDesk", getOpenCashDeskModel(cashDesk, customer));
		} else {
			model.addAttribute("cashDesk", new OpenCashDeskModel(cashDesk));
		}
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}/openAccount/withdrawals", method = RequestMethod.POST)
	public String withdrawMoney(@PathVariable long cashDeskId,
			@RequestParam(required = false) BigDecimal amount,
			@ModelAttribute("openAccounts") Map<Long, String> openAccounts,
			SimpleUserDetails operator,
			RedirectAttributes redirectAttributes,
			HttpServletRequest request) {
		// The amount is validated before the open account check, so a missing or non-positive
		// amount is reported even when no customer is attached.
		if (rejectInvalidAmount(amount)) {
			return "servletRelative:/cashdesk/{cashDeskId}";
		}
		if (rejectEmptyNullOpenAccounts(cashDeskId, openAccounts)) {
			return "servletRelative:/cashdesk/{cashDeskId}";
		}
		Customer customer = getCustomer(cashDeskId, openAccounts);
		CashDeskEvent withdrawal = cashDeskService.withdrawMoneyFromCustomerAccount(cashDeskId, customer.getGuid(),
				amount, operator.getId(), Metadata.ypsGuiMetadata());
		// Builds the receipt link from the servlet mapping, so it stays correct when the
		// application is deployed under a context path.
		String receiptUrl = ServletUriComponentsBuilder.fromServletMapping(request)
				.path("/cashdesk/withdrawal/{id}").buildAndExpand(withdrawal.getId()).encode().toUriString();
		redirectAttributes.addFlashAttribute("receiptUrl", receiptUrl);
		return "servletRelative:/cashdesk/{cashDeskId}";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}/openAccount/refunds", method = RequestMethod.POST)
	public String refundCharge(@PathVariable long cashDeskId,
			@RequestParam(required = false) BigDecimal amount,
			@RequestParam String reason,
			@ModelAttribute("openAccounts") Map<Long, String> openAccounts,
			@RequestParam("charge") long chargeId,
			SimpleUserDetails operator,
			RedirectAttributes redirectAttributes,
			HttpServletRequest request) {

		// Amount errors return to the charges list so the operator can retry the refund, while a
		// missing account returns to the desk page.
		if (rejectInvalidAmount(amount)) {
			return "servletRelative:/cashdesk/{cashDeskId}/customer/charges";
		}

		if (rejectEmptyNullOpenAccounts(cashDeskId, openAccounts)) {
			return "servletRelative:/cashdesk/{cashDeskId}";
		}

		// The refund passes the GUID straight from the session map instead of resolving a Customer
		// first.
		CashDeskRefundEvent refund =
				cashDeskService.refundCharge(cashDeskId, openAccounts.get(cashDeskId), chargeId,
						amount, operator.getId(), reason, Metadata.ypsGuiMetadata());
		String receiptUrl = ServletUriComponentsBuilder.fromServletMapping(request)
				.path("/cashdesk/refund/{id}").buildAndExpand(refund.getId()).encode().toUriString();
		redirectAttributes.addFlashAttribute("receiptUrl", receiptUrl);
		return "servletRelative:/cashdesk/{cashDeskId}/customer/charges";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}/openAccount/vouchers", method = RequestMethod.POST)
	public String redeemVoucher(@PathVariable long cashDeskId,
			@ModelAttribute("openAccounts") Map<Long, String> openAccounts,
			@RequestParam String voucherCode,
			SimpleUserDetails operator) {

		if (rejectEmptyNullOpenAccounts(cashDeskId, openAccounts)) {
			return "servletRelative:/cashdesk/{cashDeskId}";
		}

		Customer customer = getCustomer(cashDeskId, openAccounts);
		VoucherRedemptionEvent voucherRedemptionEvent = cashDeskService.redeemVoucher(voucherCode, customer.getId(),
				cashDeskId, operator.getId(), Metadata.ypsGuiMetadata());

		// The success message shows the redeemed voucher's code and the balance change recorded by
		// the redemption event.
		ControllerUtilities.reportSuccess(L10n.messageId("Voucher '{0}' has been redeemed for {1}."),
				voucherRedemptionEvent.getVoucher().getCode(), voucherRedemptionEvent.getBalanceChange());

		return "servletRelative:/cashdesk/{cashDeskId}";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}/moneyBoxDeposits", method = RequestMethod.POST)
	public String depositMoneyIntoMoneyBox(
			@PathVariable long cashDeskId,
			@RequestParam(required = false) BigDecimal amount,
			@RequestParam String purpose,
			SimpleUserDetails operator) {
		// Money box operations move cash in or out of the desk itself, so only the amount is
		// checked and no attached customer is required.
		if (rejectInvalidAmount(amount)) {
			return "servletRelative:/cashdesk/{cashDeskId}";
		}
		cashDeskService.depositMoneyIntoCashDesk(cashDeskId, amount, purpose,
				operator.getId(), Metadata.ypsGuiMetadata());
		ControllerUtilities.reportSuccess(L10n.messageId("Deposited {0} into cash desk"), amount);
		return "servletRelative:/cashdesk/{cashDeskId}";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}/moneyBoxWithdrawals", method = RequestMethod.POST)
	public String withdrawMoneyFromMoneyBox(
			@PathVariable long cashDeskId,
			@RequestParam(required = false) BigDecimal amount,
			@RequestParam String purpose,
			SimpleUserDetails operator) {
		if (rejectInvalidAmount(amount)) {
			return "servletRelative:/cashdesk/{cashDeskId}";
		}
		cashDeskService.withdrawMoneyFromCashDesk(cashDeskId, amount, purpose,
				operator.getId(), Metadata.ypsGuiMetadata());
		ControllerUtilities.reportSuccess(L10n.messageId("Withdrawn {0} from cash desk"), amount);
		return "servletRelative:/cashdesk/{cashDeskId}";
	}

	@RequestMapping(value = "/cashdesk/{cashDeskId}/closures", method = RequestMethod.POST)
	public String performClosure(@PathVariable long cashDeskId,
			@ModelAttribute("openAccounts") Map<Long, String> openAccounts,
			SimpleUserDetails operator) {
		// The closure is performed first; only then does closeCashDesk drop the attached customer
		// and close the desk. The redirect then shows the new closure's detail page.
		CashDeskClosure closure = cashDeskService.performCashDeskClosure(cashDeskId, operator.getId());
		closeCashDesk(cashDeskId, openAccounts, operator);
		return "servletRelative:/cashdesk/closure/" + closure.getId();
	}

	@ModelAttribute("openAccounts")
	public Map<Long, String> createSessionStore() {
		return new ConcurrentHashMap<>();
	}

	/**
	 * Maps a missing merchant to a null id, which the history query receives as its merchant
	 * argument.
	 */
	private Long getMerchantId(ApiUser merchant) {
		return merchant != null ? merchant.getId() : null;
	}

	/**
	 * Resolves the customer attached to a desk. A GUID that no longer resolves is removed from the
	 * session so the desk shows as empty next time. The exception is rethrown with the
	 * OPEN_ACCOUNT_CLOSED key, keeping the cause.
	 */
	private Customer getCustomer(long cashDeskId, Map<Long, String> openAccounts) {
		String openGuid = openAccounts.get(cashDeskId);
		try {
			return customerService.findByGuid(openGuid);
		} catch (EntityNotFoundException ex) {
			openAccounts.remove(cashDeskId);
			throw new EntityNotFoundException(ex, ex.getMessage(), ErrorMessageKey.OPEN_ACCOUNT_CLOSED);
		}
	}

	/**
	 * Builds the desk model for an attached customer. GENERAL desks list every virtual account of
	 * the customer. Other desks show only the account for the desk's merchant, or none when the
	 * customer has no account there.
	 */
	private OpenCashDeskModel getOpenCashDeskModel(CashDesk cashDesk, Customer customer) {
		PersonalMoneyAccount personalAccount = customer.getPersonalMoneyAccount();
		BigDecimal personalAccountBalance = getPersonalAccountBalance(customer);
		AccountModel personalAccountModel = new AccountModel(personalAccount, personalAccountBalance,
				calculateMaximumWithdrawAmount(personalAccountBalance));
		Collection<VirtualAccountModel> virtualAccountModels = Lists.newArrayList();
		if (cashDesk.getType() == CashDeskType.GENERAL) {
			// Collections2.transform returns a lazy read-only view, so add must not be called on
			// it; the add below runs only in the other branch, where the ArrayList is still in
			// place.
			virtualAccountModels = Collections2.transform(customer.getVirtualAccounts(), VirtualAccountModel.TO_MODEL);
		} else {
			VirtualMoneyAccount virtualAccount = customer.getVirtualAccountFor(cashDesk.getMerchant());
			if (virtualAccount != null) {
				virtualAccountModels.add(new VirtualAccountModel(virtualAccount, virtualAccount.getBalance()));
			}
		}

		return new OpenCashDeskModel(cashDesk, customer, personalAccountModel, virtualAccountModels);
	}

	/**
	 * A personal account that cannot be found yields null instead of failing the page.
	 * calculateMaximumWithdrawAmount then returns null, and getMaxAmountForDeposit returns zero.
	 */
	private BigDecimal getPersonalAccountBalance(Customer customer) {
		try {
			return personalDepositAndWithdrawalService.getPersonalAccountBalance(customer, Metadata.ypsGuiMetadata());
		} catch (EntityNotFoundException e) {
			return null;
		}
	}

	/**
	 * Rounds the withdrawable amount down to a whole multiple of the configured smallest
	 * withdrawable amount. With balance 47.35 and step 5, the remainder is 2.35, giving 45.00. A
	 * negative balance such as -3 is first raised to 0, giving 0. The step must not be zero,
	 * because BigDecimal.remainder throws ArithmeticException for a zero divisor.
	 */
	private BigDecimal calculateMaximumWithdrawAmount(BigDecimal balance) {
		if (balance == null) {
			return null;
		}
		BigDecimal smallestWithdrawableAmount =
				configuration.getProperty(ConfigurationProperties.SMALLEST_WITHDRAWABLE_AMOUNT);
		BigDecimal availableBalance = balance.max(BigDecimal.ZERO);
		return availableBalance.subtract(availableBalance.remainder(smallestWithdrawableAmount));
	}

	/**
	 * Formats the amount for the error message through the conversion service; a null amount
	 * becomes an empty string argument.
	 */
	private Object[] params(BigDecimal amount) {
		if (amount == null) {
			return new Object[] { "" };
		} else {
			return new Object[] { conversionService.convert(amount, String.class) };
		}
	}

	/**
	 * Accepts only amounts strictly above zero: null, 0 and -5 are rejected and reported as
	 * AMOUNT_TOO_LOW. Callers redirect when this returns true.
	 */
	private boolean rejectInvalidAmount(BigDecimal amount) {
		final boolean invalidAmount = amount == null || amount.compareTo(BigDecimal.ZERO) <= 0;
		if (invalidAmount) {
			ControllerUtilities.reportError(ErrorMessageKey.AMOUNT_TOO_LOW.getMessageId(), params(amount));
		}
		return invalidAmount;
	}

	/**
	 * True when no customer is attached to this desk in the session. The error message is queued
	 * here, so callers only need to redirect.
	 */
	private boolean rejectEmptyNullOpenAccounts(long cashDeskId, Map<Long, String> openAccounts) {
		final boolean emptyAccounts = openAccounts == null || !openAccounts.containsKey(cashDeskId);
		if (emptyAccounts) {
			ControllerUtilities.reportError(ErrorMessageKey.EMPTY_OPENED_ACCOUNTS.getMessageId());
		}

		return emptyAccounts;
	}

	private void addReceiptUrl(RedirectAttributes attributes, HttpServletRequest request, AuditEvent event) {
		String receiptUrl = ServletUriComponentsBuilder.fromServletMapping(request)
				.path("/cashdesk/deposit/{id}").buildAndExpand(event.getId()).encode().toUriString();
		attributes.addFlashAttribute("receiptUrl", receiptUrl);
	}

	/**
	 * Deposit receipts show the booked amount as is; the withdrawal receipt below is the one that
	 * splits out rounding.
	 */
	private void fillDepositReceiptModel(final Model model, CashDeskDepositEvent receipt) {
		addCommonReceiptAttributes(model, receipt);
		model.addAttribute("operatorName", receipt.getOperator().getName());
		model.addAttribute("amount", conversionService.convert(receipt.getAmount(), String.class));
		model.addAttribute("customerName", receipt.getCustomer().getName());
	}

	private void fillWithdrawalReceiptModel(final Model model, CashDeskWithdrawalEvent receipt) {
		addCommonReceiptAttributes(model, receipt);
		model.addAttribute("operatorName", receipt.getOperator().getName());
		model.addAttribute("customerName", receipt.getCustomer().getName());
		model.addAttribute("rounding", conversionService.convert(receipt.getRounding(), String.class));
		// The displayed "amount" is the event amount minus rounding, and "actualWithdrawnAmount"
		// is the full event amount. For an amount of 50.00 and rounding 0.40, the receipt shows
		// 49.60 and 50.00.
		model.addAttribute("amount",
				conversionService.convert(receipt.getAmount().subtract(receipt.getRounding()), String.class));
		model.addAttribute("actualWithdrawnAmount",
				conversionService.convert(receipt.getAmount(), String.class));
	}

	private void fillRefundReceiptModel(final Model model, CashDeskRefundEvent receipt) {
		addCommonReceiptAttributes(model, receipt);
		model.addAttribute("operatorName", receipt.getOperator().getName());
		model.addAttribute("amount", conversionService.convert(receipt.getAmount(), String.class));
		model.addAttribute("customerName", receipt.getCustomer().getName());
		// defaultString turns a missing reason or transaction description into an empty string, so
		// the template never receives null for these fields.
		model.addAttribute("reason", org.apache.commons.lang3.StringUtils.defaultString(receipt.getReason()));
		model.addAttribute("claim",
				org.apache.commons.lang3.StringUtils.defaultString(receipt.getConcludedTransaction().getDescription()));
	}

	/**
	 * Common header for every receipt type: the id as a string, the date formatted by the
	 * conversion service, and the desk name.
	 */
	private void addCommonReceiptAttributes(Model model, CashDeskEvent receipt) {
		model.addAttribute("receiptId", String.valueOf(receipt.getId()));
		model.addAttribute("date", conversionService.convert(receipt.getDate(), String.class));
		model.addAttribute("cashDesk", receipt.getCashDesk().getName());
	}

	/**
	 * Headroom left before the configured maximum balance, never negative. With a maximum of 1000
	 * and a balance of 850 it returns 150. With a balance of 1200 the difference is -200, so it
	 * returns 0, as it does when the balance cannot be read.
	 */
	private BigDecimal getMaxAmountForDeposit(Customer customer) {
		BigDecimal maximumBalanceFromConfiguration = cashDeskConfiguration.getMaximumBalance();
		BigDecimal personalAccountBalance = getPersonalAccountBalance(customer);
		if (personalAccountBalance == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal maxAmountForDeposit = maximumBalanceFromConfiguration.subtract(personalAccountBalance);
		// BigDecimal.compareTo returns -1, 0 or 1, so this tests for a strictly positive
		// difference; a balance exactly at the maximum gives 0.
		boolean isActualAccountBalanceBellowMaximumBalance = maxAmountForDeposit.compareTo(BigDecimal.ZERO) == 1;
		return isActualAccountBalanceBellowMaximumBalance ? maxAmountForDeposit : BigDecimal.ZERO;
	}

	/**
	 * Collects the transaction ids of the debts once into a HashSet, so each history row's lookup
	 * is a constant-time contains. A row is flagged as in debt when its event id is in that set.
	 */
	private Function<CustomerMoneyAccountEvent, CustomerHistoryModel> toHistoryModel(
			final List<Debt> transactionsInDebt, final Locale locale) {
		final Set<Long> debtTransactionIds = Sets.newHashSet(Lists.transform(transactionsInDebt,
				(input) -> input.getTransaction().getId()));
		return (CustomerMoneyAccountEvent event) -> new CustomerHistoryModel(event,
				debtTransactionIds.contains(event.getId()), moneyEventDescriber.describe(event, locale));
	}

	/**
	 * Builds one group per merchant, in merchant name order, holding that merchant's debts.
	 * Merchants without debts are skipped, and debts whose merchant account is not in the given
	 * list appear in no group. Each merchant scans all debts, so the work grows with merchants
	 * times debts.
	 */
	private List<DebtsApiUserModel> groupDebtsByMerchant(List<Debt> debts, List<ApiUser> merchants) {
		List<DebtsApiUserModel> groupedDebts = Lists.newArrayList();
		sortMerchantAccountsByName(merchants);
		for (final ApiUser merchant : merchants) {
			Collection<Debt> merchantDebts = Collections2.filter(debts, (Debt debt)
					-> (merchant.equals(debt.getTransaction().getMerchantAccount())));
			if (!merchantDebts.isEmpty()) {
				groupedDebts.add(new DebtsApiUserModel(
						new ApiUserModel(merchant), Collections2.transform(merchantDebts, CustomerDebtModel::new)));
			}
		}
		return groupedDebts;
	}

	/**
	 * Sorts the caller's list in place by name, so the caller's list order changes too.
	 */
	private void sortMerchantAccountsByName(List<ApiUser> merchants) {
		Collections.sort(merchants, (ApiUser o1, ApiUser o2)
				-> o1.getName().compareTo(o2.getName()));
	}

	/**
	 * Sums the debt amounts starting from zero, so an empty list gives a total of 0.
	 */
	private BigDecimal getCustomerTotalDebt(List<Debt> debts) {
		BigDecimal totalDebt = BigDecimal.ZERO;
		for (Debt debt : debts) {
			totalDebt = totalDebt.add(debt.getAmount());
		}
		return totalDebt;
	}

	/**
	 * Turns a filter's start date into midnight UTC on that day; a missing date stays null, so the
	 * range is open on that side.
	 */
	protected DateTime toUtc(LocalDate date) {
		return date != null
				? date.toDateTimeAtStartOfDay(DateTimeZone.UTC)
				: null;
	}

	/**
	 * Makes the end date inclusive by returning midnight UTC at the start of the next day. A
	 * to-date of the 10th becomes midnight on the 11th, which covers every event on the 10th.
	 */
	protected DateTime toUtcPlusOneDay(LocalDate date) {
		return date != null
				? date.toDateTimeAtStartOfDay(DateTimeZone.UTC).plusDays(1)
				: null;
	}

	/**
	 * These setters let the services be replaced without relying on Spring's field injection.
	 */
	public void setCashDeskService(CashDeskService cashDeskService) {
		this.cashDeskService = cashDeskService;
	}

	public void setCustomerService(CustomerService customerService) {
		this.customerService = customerService;
	}

	public void setConversionService(ConversionService conversionService) {
		this.conversionService = conversionService;
	}

}
