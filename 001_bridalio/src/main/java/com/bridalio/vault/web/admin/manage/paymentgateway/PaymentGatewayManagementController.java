/*
 * Serves the admin pages for payment-gateway plug-in connections under /manage/payment-gateways.
 * GET handlers fill the Spring model from the gateway and open-deposit services and return a view
 * name. POST handlers change gateways, report a localized success message, then return a
 * servletRelative: redirect. POSTs to the same path are routed by the newState request parameter:
 * ENABLED, DISABLED or REMOVED selects a state-change handler, and a POST without it reaches the
 * plain edit handler.
 */
package com.bridalio.vault.web.admin.manage.paymentgateway;

import static com.bridalio.appinfrastructure.web.util.ControllerUtilities.mapToModel;
import static com.bridalio.appinfrastructure.web.util.ControllerUtilities.reportSuccess;

import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.appinfrastructure.web.jade.support.PaginationSupport;
import com.bridalio.appinfrastructure.web.spring.postredirectget.Posted;
import com.bridalio.appinfrastructure.web.util.SelectedLongsCommand;
import com.bridalio.gettext.L10n;
import com.bridalio.vault.paymentgateway.OpenDeposit;
import com.bridalio.vault.paymentgateway.OpenDepositService;
import com.bridalio.vault.paymentgateway.PaymentGateway;
import com.bridalio.vault.paymentgateway.PaymentGatewayPluginManagementService;
import com.bridalio.vault.service.MoneyAccountService;
import com.bridalio.vault.util.pageSupport.BasicFilter;
import com.bridalio.vault.web.admin.manage.paymentgateway.command.CreatePaymentGatewayCommand;
import com.bridalio.vault.web.admin.manage.paymentgateway.command.EditPaymentGatewayCommand;
import com.bridalio.vault.web.admin.manage.paymentgateway.filter.DepositFilterModel;
import com.bridalio.vault.web.admin.manage.paymentgateway.filter.PaymentGatewayFilterModel;
import com.bridalio.vault.web.admin.manage.paymentgateway.model.OpenDepositModel;
import com.bridalio.vault.web.admin.manage.paymentgateway.model.PaymentGatewayModel;

import javax.validation.Valid;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/manage")
public class PaymentGatewayManagementController {

	@Autowired
	private PaymentGatewayPluginManagementService paymentGatewayService;

	@Autowired
	private OpenDepositService depositService;

	@Autowired
	private MoneyAccountService moneyAccountService;

	/**
	 * One filter object is used both to query active gateways and to echo the criteria back to the
	 * page. The pagination is built from the same FilterResult, so the page links match the rows
	 * shown. The bound create command is also handed to the view as createPaymentGatewayCommand.
	 */
	@RequestMapping(value = "/payment-gateways", method = RequestMethod.GET)
	public String viewPaymentGatewayIntegrations(@Posted CreatePaymentGatewayCommand createPaymentGatewayCommand, PaymentGatewayFilterModel filter, Model model) {
		FilterResult<PaymentGateway> result = paymentGatewayService.getActivePaymentGateways(filter);
		model.addAttribute("paymentGateways", mapToModel(result.getResults(), PaymentGatewayModel::new));
		model.addAttribute("createPaymentGatewayCommand", createPaymentGatewayCommand);
		model.addAttribute("pagination", new PaginationSupport(result));
		model.addAttribute("filter", filter);
		return "manage/payment-gateway/list";
	}

	@RequestMapping(value = "/payment-gateways/{paymentGatewayId}", method = RequestMethod.GET)
	public String viewPaymentGatewayIntegration(@PathVariable Long paymentGatewayId, Model model) {
		// The detail page shows only a short preview of deposits. The account, deposit id and
		// transaction id criteria are null, and a fixed BasicFilter from of5on1DescId() sets
		// paging and order instead of any request filter.
		FilterResult<OpenDeposit> deposits = depositService.filterCreatedAndPendingDeposits(null, paymentGatewayId, null, null, BasicFilter.of5on1DescId());

		model.addAttribute("paymentGateway",
				new PaymentGatewayModel(paymentGatewayService.getPaymentGateway(paymentGatewayId)));
		model.addAttribute("deposits",
				mapToModel(deposits.getResults(), OpenDepositModel::new));
		return "manage/payment-gateway/detail";
	}

	@RequestMapping(value = "/payment-gateways/{paymentGatewayId}/deposits", method = RequestMethod.GET)
	public String viewAllPendingDeposits(@PathVariable Long paymentGatewayId, DepositFilterModel filter, Model model) {
		// Unlike the detail page, this handler passes the request's account, deposit id and
		// transaction id. The same DepositFilterModel is also passed as the paging filter, so a
		// single object carries both the search criteria and the page state.
		FilterResult<OpenDeposit> result = depositService.filterCreatedAndPendingDeposits(filter.getAccount(),
				paymentGatewayId, filter.getDepositId(), filter.getTransactionId(), filter);

		PaymentGateway paymentGateway = paymentGatewayService.getPaymentGateway(paymentGatewayId);

		model.addAttribute("pendingDeposits", mapToModel(result.getResults(), OpenDepositModel::new));
		model.addAttribute("paymentGateway", new PaymentGatewayModel(paymentGateway));
		model.addAttribute("pagination", new PaginationSupport(result));
		model.addAttribute("filter", filter);

		return "manage/payment-gateway/pending-deposits";
	}

	/**
	 * Returns the form view without adding anything to the model.
	 */
	@RequestMapping(value = "/payment-gateways/new", method = RequestMethod.GET)
	public String createPaymentGateway() {
		return "manage/payment-gateway/new";
	}

	@RequestMapping(value = "/payment-gateways/{paymentGatewayId}/edit", method = RequestMethod.GET)
	public String paymentGatewayIntegrationEditWindow(@PathVariable Long paymentGatewayId, Model model) {
		model.addAttribute("paymentGateway",
				new PaymentGatewayModel(paymentGatewayService.getPaymentGateway(paymentGatewayId)));
		return "manage/payment-gateway/edit";
	}

	@RequestMapping(value = "/payment-gateways/new", method = RequestMethod.POST)
	public String registerNewPaymentGatewayIntegration(@Valid CreatePaymentGatewayCommand command) {
		// trimToNull stores a blank icon URL as null and trims the others; for example "  "
		// becomes null and " a.png " becomes "a.png". The remaining fields are passed exactly as
		// the command holds them.
		PaymentGateway paymentGateway = paymentGatewayService.createPaymentGateway(
				command.getName(),
				command.getUrls(),
				StringUtils.trimToNull(command.getIconUrl()),
                command.getState(),
				command.getTermsAndConditions(),
				command.isShowTermsAndConditions(),
				command.getMinimumDepositAmount());

		reportSuccess(L10n.messageId("Connection with plug-in for payment gateway has been created."));

		// The redirect uses the id the service returned for the new gateway, so an id of 42 leads
		// to servletRelative:/manage/payment-gateways/42.
		return "servletRelative:/manage/payment-gateways/" + paymentGateway.getId();
	}

	/**
	 * This mapping has no params condition. Spring therefore sends a POST carrying
	 * newState=ENABLED, DISABLED or REMOVED to the more specific handlers below, and only a POST
	 * without newState is treated as an edit.
	 */
	@RequestMapping(value = "/payment-gateways/{paymentGatewayId}", method = RequestMethod.POST)
	public String editPaymentGatewayIntegration(@PathVariable Long paymentGatewayId, @Valid EditPaymentGatewayCommand command) {
		paymentGatewayService.updatePaymentGateway(
				paymentGatewayId,
				command.getName(),
				command.getUrls(),
				StringUtils.trimToNull(command.getIconUrl()),
				command.getState(),
				command.getTermsAndConditions(),
				command.isShowTermsAndConditions(),
				command.getMinimumDepositAmount());

		reportSuccess(L10n.messageId("Connection with plug-in for payment gateway has been updated."));

		return "servletRelative:/manage/payment-gateways/{paymentGatewayId}";
	}

	/**
	 * This handler wins over the edit handler when newState=ENABLED is present. It uses only the
	 * path id, so no command is bound or validated.
	 */
	@RequestMapping(value = "/payment-gateways/{paymentGatewayId}", method = RequestMethod.POST, params = "newState=ENABLED")
	public String enablePaymentGateway(@PathVariable Long paymentGatewayId) {
		paymentGatewayService.enablePaymentGateway(paymentGatewayId);

		reportSuccess(L10n.messageId("Connection with plug-in for payment gateway has been enabled."));

		return "servletRelative:/manage/payment-gateways/{paymentGatewayId}";
	}

	/**
	 * Routed by newState=DISABLED, and like enabling it needs nothing but the path id.
	 */
	@RequestMapping(value = "/payment-gateways/{paymentGatewayId}", method = RequestMethod.POST, params = "newState=DISABLED")
	public String disablePaymentGateway(@PathVariable Long paymentGatewayId) {
		paymentGatewayService.disablePaymentGateway(paymentGatewayId);

		reportSuccess(L10n.messageId("Connection with plug-in for payment gateway has been disabled."));

		return "servletRelative:/manage/payment-gateways/{paymentGatewayId}";
	}

	/**
	 * After removal the redirect goes to the list rather than to the detail page of the gateway
	 * that was just removed.
	 */
	@RequestMapping(value = "/payment-gateways/{paymentGatewayId}", method = RequestMethod.POST, params = "newState=REMOVED")
	public String removePaymentGateway(@PathVariable Long paymentGatewayId) {
		paymentGatewayService.removePaymentGateway(paymentGatewayId);

		reportSuccess(L10n.messageId("Connection with plug-in for payment gateway has been removed."));

		return "servletRelative:/manage/payment-gateways";
	}

	/**
	 * An empty selection skips both the service call and the success message but still redirects,
	 * so a submit with nothing ticked simply returns to the list.
	 */
	@RequestMapping(value = "/payment-gateways", method = RequestMethod.POST, params = "newState=ENABLED")
	public String enablePaymentGateways(SelectedLongsCommand selectedGateways) {
		if (!selectedGateways.getItems().isEmpty()) {
			paymentGatewayService.enablePaymentGateways(selectedGateways.getItems());
			reportSuccess(L10n.messageId("Connections with plug-in for payment gateway have been enabled."));
		}

		// The redirect carries only page=1, so the list reloads on its first page without the
		// filter that was in use.
		return "servletRelative:/manage/payment-gateways?page=1";
	}

	/**
	 * Uses the same empty-selection guard as bulk enabling, and disables every selected id in one
	 * service call.
	 */
	@RequestMapping(value = "/payment-gateways", method = RequestMethod.POST, params = "newState=DISABLED")
	public String disablePaymentGateways(SelectedLongsCommand selectedGateways) {
		if (!selectedGateways.getItems().isEmpty()) {
			paymentGatewayService.disablePaymentGateways(selectedGateways.getItems());
			reportSuccess(L10n.messageId("Connections with plug-in for payment gateway have been disabled."));
		}

		return "servletRelative:/manage/payment-gateways?page=1";
	}

	/**
	 * Every selected id is removed in a single bulk call. With nothing selected, nothing is
	 * removed and no message is reported before the redirect to page 1.
	 */
	@RequestMapping(value = "/payment-gateways", method = RequestMethod.POST, params = "newState=REMOVED")
	public String removePaymentGateways(SelectedLongsCommand selectedGateways) {
		if (!selectedGateways.getItems().isEmpty()) {
			paymentGatewayService.removePaymentGateways(selectedGateways.getItems());
			reportSuccess(L10n.messageId("Connections with plug-in for payment gateway have been removed."));
		}

		return "servletRelative:/manage/payment-gateways?page=1";
	}

}
