/*
 * Serves the admin pages under /manage for entitlements: listing, detail, create, edit and remove,
 * plus starting, polling and terminating a background refresh. Handlers read and write through
 * EntitlementManagementService, read refresh state through EntitlementProgressService, and either
 * fill the Spring Model for a view or return a "servletRelative:" target after queuing a message
 * with reportSuccess, reportError or reportWarn. Edit, refresh and remove first look up an active
 * refresh for the guid and, if one exists, redirect back to the detail page without acting.
 * Mappings travel as comma-separated strings: getUserMappingValues and getGroupMappingValues join
 * stored mappings for the forms, and getMappingValues splits submitted strings back into lists.
 */
package com.bridalio.vault.web.admin.manage.entitlement;

import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.appinfrastructure.security.SimpleUserDetails;
import com.bridalio.appinfrastructure.web.jade.support.PaginationSupport;
import com.bridalio.appinfrastructure.web.spring.postredirectget.Posted;
import com.bridalio.appinfrastructure.web.util.PreselectedValueModel;
import com.bridalio.appinfrastructure.web.util.PreselectedValueUtility;
import com.bridalio.gettext.L10n;
import com.bridalio.vault.domain.recharge.PeriodicRecharge;
import com.bridalio.vault.entitlement.Entitlement;
import com.bridalio.vault.entitlement.EntitlementManagementService;
import com.bridalio.vault.entitlement.EntitlementMapping;
import com.bridalio.vault.entitlement.EntitlementMappingType;
import com.bridalio.vault.entitlement.EntitlementProgressService;
import com.bridalio.vault.entitlement.EntitlementTargetType;
import com.bridalio.vault.entitlement.EntitlementType;
import com.bridalio.vault.entitlement.PaymentEntitlement;
import com.bridalio.vault.entitlement.QuotaEntitlement;
import com.bridalio.vault.entitlement.RefreshEntitlementProgress;
import com.bridalio.vault.quota.Quota;
import com.bridalio.vault.service.usermanagement.UserManagement;
import com.bridalio.vault.web.admin.manage.entitlement.command.EntitlementCommand;
import com.bridalio.vault.web.admin.manage.entitlement.filter.EntitlementsFilter;
import com.bridalio.vault.web.admin.manage.entitlement.model.EntitlementDetailModel;
import com.bridalio.vault.web.admin.manage.entitlement.model.EntitlementModel;
import com.bridalio.vault.web.admin.manage.entitlement.model.ProgressModel;
import com.bridalio.vault.web.admin.manage.entitlement.suggestion.EntitlementSuggestion;
import com.bridalio.vault.web.admin.manage.periodicrecharge.model.PeriodicRechargeModel;
import com.bridalio.vault.web.admin.manage.quota.model.QuotaModel;

import java.util.List;
import java.util.Optional;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

import static com.google.common.collect.Lists.newArrayList;
import static com.bridalio.appinfrastructure.db.filtering.SortOrder.ASC;
import static com.bridalio.appinfrastructure.web.util.ControllerUtilities.mapToModel;
import static com.bridalio.appinfrastructure.web.util.ControllerUtilities.reportError;
import static com.bridalio.appinfrastructure.web.util.ControllerUtilities.reportSuccess;
import static com.bridalio.appinfrastructure.web.util.ControllerUtilities.reportWarn;
import static com.bridalio.vault.util.pageSupport.BasicFilter.of;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.joining;
import static org.apache.commons.lang3.StringUtils.isBlank;

/**
 * Spring MVC controller whose dependencies are injected into fields; it holds no request state of
 * its own, so every handler works only from its arguments and the services.
 */
@Controller
@RequestMapping("/manage")
public class EntitlementController {

    /**
     * Source of entitlements, their mappings, assignment counts, the default entitlement and all
     * create, edit, delete and refresh actions.
     */
    @Autowired
    private EntitlementManagementService entitlementManagementService;

    /**
     * Used only to build EntitlementDetailModel on the detail page.
     */
    @Autowired
    private UserManagement userManagement;

    /**
     * Turns the quota and recharge lists into JSON for the "selectedQuotas" and
     * "selectedRecharges" attributes.
     */
    @Autowired
    private PreselectedValueUtility preselectedValueUtility;

    /**
     * Finds refresh progress by numeric id or as the active refresh of an entitlement guid, and
     * terminates a refresh.
     */
    @Autowired
    private EntitlementProgressService progressService;

    /**
     * JSON endpoint polled while a refresh runs; the record is looked up by progressId.
     */
    @RequestMapping(value = "/entitlements/{entitlementGuid}/refresh/{progressId}", method = RequestMethod.GET)
    @ResponseBody
    public ProgressModel getEntitlementRefreshProgress(@PathVariable String entitlementGuid,
                                                       @PathVariable long progressId) {
        Optional<RefreshEntitlementProgress> progress = progressService.find(progressId);
        // An unknown progressId yields ProgressModel.failed() instead of an error response, so the
        // caller always receives a progress body.
        return progress.map(ProgressModel::of).orElse(ProgressModel.failed());
    }

    /**
     * Called once a refresh has stopped: it turns the final status into a flash message and
     * returns to the entitlement's detail page.
     */
    @RequestMapping(value = "/entitlements/{entitlementGuid}/refresh/{progressId}/end", method = RequestMethod.GET)
    public String refreshEntitlementEnded(@PathVariable String entitlementGuid,
                                          @PathVariable long progressId) {
        Optional<RefreshEntitlementProgress> progress = progressService.find(progressId);
        if (progress.isPresent()) {
            RefreshEntitlementProgress entitlementProgress = progress.get();
            // The switch has no default branch, so any other status adds no message but still
            // redirects.
            switch (entitlementProgress.getStatus()) {
                case FINISHED:
                    reportSuccess(L10n.messageId("Entitlement has been refreshed."));
                    break;
                case FAILED:
                    reportError(L10n.messageId("The entitlement refresh failed. See logs for more details."));
                    break;
                case TERMINATED:
                    // The {0} placeholder is filled with the value returned by getTerminatedBy.
                    reportWarn(L10n.messageId("The entitlement refresh was terminated by {0}."),
                               entitlementProgress.getTerminatedBy());
                    break;
            }
        } else {
            reportError(L10n.messageId("The entitlement refresh progress does not exist."));
        }
        return "servletRelative:/manage/entitlements/" + entitlementGuid;
    }

    @RequestMapping(value = "/entitlements/suggestion", method = RequestMethod.GET)
    @ResponseBody
    public EntitlementSuggestion getEntitlementSuggestions(@RequestParam String query,
                                                           @RequestParam(required = false, defaultValue = "1") int page) {
        return new EntitlementSuggestion(
                entitlementManagementService.suggestEntitlements(
                        query, of(page, 10, ASC, "summary")));
    }

    @RequestMapping(value = "/entitlements", method = RequestMethod.GET)
    public String entitlements(@Posted EntitlementCommand createCommand, EntitlementsFilter filter, Model model) {
        FilterResult<Entitlement> entitlements
                = entitlementManagementService.getEntitlements(filter.getSummary(), filter.getType(), filter.getAssignedTo(),
                                                                filter.getMappingType(), filter);

        List<EntitlementModel> models = getEntitlementModels(entitlements);

        model.addAttribute("entitlements", models);
        model.addAttribute("createCommand", createCommand);
        model.addAttribute("pagination", new PaginationSupport(entitlements));
        model.addAttribute("filter", filter);
        return "manage/entitlement/list";
    }

    @RequestMapping(value = "/entitlements/{entitlementGuid}", method = RequestMethod.GET)
    public String entitlement(@PathVariable String entitlementGuid, Model model) {
        Entitlement entitlement = entitlementManagementService.getEntitlement(entitlementGuid);
        List<EntitlementMapping> entitlementMappings = entitlementManagementService.findEntitlementMappings(
                entitlement);
        Optional<RefreshEntitlementProgress> refreshProgress = progressService.findActiveForEntitlement(
                entitlementGuid);
        model.addAttribute("entitlement",
                           new EntitlementDetailModel(entitlement, entitlementMappings, userManagement));
        model.addAttribute("editCommand", getEntitlementCommand(entitlement, entitlementMappings));
        if (entitlement.getType() == EntitlementType.QUOTA
                && !((QuotaEntitlement) entitlement).getQuotas().isEmpty()) {
            addQuotaEntitlementRelatedAttributes(model, (QuotaEntitlement) entitlement);
        } else if (entitlement.getType() == EntitlementType.PAYMENT) {
            addPaymentEntitlementRelatedAttributes(model, (PaymentEntitlement) entitlement);
        }
        model.addAttribute("isDefault", entitlementMappings.stream()
                                                           .anyMatch(mapping -> mapping.getValue().equals("*")));
        model.addAttribute("progress", refreshProgress.map(ProgressModel::of).orElse(null));
        return "manage/entitlement/detail";
    }

    /**
     * The flash attribute survives the redirect, so the detail page receives showEdit=true for
     * exactly one following request.
     */
    @RequestMapping(value = "/entitlements/{entitlementGuid}/show-edit", method = RequestMethod.GET)
    public String entitlementDetailAndEdit(RedirectAttributes attributes) {
        attributes.addFlashAttribute("showEdit", true);
        return "servletRelative:/manage/entitlements/{entitlementGuid}";
    }

    @RequestMapping(value = "/entitlements/new", method = RequestMethod.GET)
    public String newBody(Model model) {
        model.addAttribute("createCommand", new EntitlementCommand());
        return "manage/entitlement/new";
    }

    /**
     * Loads the entitlement twice: once inside getEntitlementCommand and again below for the
     * type-specific attributes.
     */
    @RequestMapping(value = "/entitlements/{entitlementGuid}/edit", method = RequestMethod.GET)
    public String editBody(@PathVariable String entitlementGuid, Model model) {
        EntitlementCommand command = getEntitlementCommand(entitlementGuid);
        model.addAttribute("editCommand", command);
        // Unlike the detail page, which checks every mapping, this checks only the group mapping
        // string; for example "*, staff" splits to ["*", "staff"] and yields true, while a "*"
        // among user mappings is not counted.
        model.addAttribute("isDefault",
                           getMappingValues(command.getGroupMappingValues()).stream()
                                   .anyMatch(value -> value.equals("*")));
        Entitlement entitlement = entitlementManagementService.getEntitlement(entitlementGuid);
        // The && short-circuits, so the QuotaEntitlement cast runs only when the type is QUOTA; a
        // quota entitlement with no quotas gets no quota attributes at all.
        if (entitlement.getType() == EntitlementType.QUOTA
                && !((QuotaEntitlement) entitlement).getQuotas().isEmpty()) {
            addQuotaEntitlementRelatedAttributes(model, (QuotaEntitlement) entitlement);
        } else if (entitlement.getType() == EntitlementType.PAYMENT) {
            addPaymentEntitlementRelatedAttributes(model, (PaymentEntitlement) entitlement);
        }
        return "manage/entitlement/edit";
    }

    @RequestMapping(value = "/entitlements/new", method = RequestMethod.POST)
    public String createEntitlement(@Valid EntitlementCommand createCommand) {

        // Both mapping strings are split into lists here, so the service receives individual
        // values rather than the raw form text.
        Entitlement entitlement = entitlementManagementService.createEntitlementWithMappings(
                createCommand.getSummary(),
                createCommand.getTargetType(),
                getMappingValues(createCommand.getGroupMappingValues()),
                getMappingValues(createCommand.getUserMappingValues()),
                createCommand.getType(),
                createCommand.getQuotas(),
                createCommand.getInitialBalance(),
                createCommand.getMinimumBalance(),
                createCommand.getPeriodicRecharges());

        reportSuccess(L10n.messageId(
                "An entitlement has been created. Refresh it to propagate changes."));
        return "servletRelative:/manage/entitlements/" + entitlement.getGuid();
    }

    /**
     * Uses the same command type as create; validation failures again raise before the body runs.
     */
    @RequestMapping(value = "/entitlements/{entitlementGuid}/edit", method = RequestMethod.POST)
    public String editEntitlement(@PathVariable String entitlementGuid,
                                  @Valid EntitlementCommand editCommand) {

        Optional<RefreshEntitlementProgress> runningRefresh
                = progressService.findActiveForEntitlement(entitlementGuid);

        // While a refresh is active the submitted changes are discarded without any message and
        // the user lands on the detail page.
        if (runningRefresh.isPresent()) {
            return "servletRelative:/manage/entitlements/{entitlementGuid}";
        }

        // Note the argument order: target type comes before summary here, the reverse of
        // createEntitlementWithMappings.
        Entitlement entitlement = entitlementManagementService.editEntitlementMappings(
                entitlementGuid,
                editCommand.getTargetType(),
                editCommand.getSummary(),
                getMappingValues(editCommand.getGroupMappingValues()),
                getMappingValues(editCommand.getUserMappingValues()),
                editCommand.getType(),
                editCommand.getQuotas(),
                editCommand.getInitialBalance(),
                editCommand.getMinimumBalance(),
                editCommand.getPeriodicRecharges());

        reportSuccess(L10n.messageId(
                "An entitlement has been updated. Refresh it to propagate changes."));
        return "servletRelative:/manage/entitlements/" + entitlement.getGuid();
    }

    /**
     * Starts a refresh unless one is already active for this guid; the acting user is recorded as
     * a "Name (username)" label.
     */
    @RequestMapping(value = "/entitlements/{entitlementGuid}/refresh", method = RequestMethod.POST)
    public String refreshEntitlement(@PathVariable String entitlementGuid,
                                     SimpleUserDetails userDetails) {
        Optional<RefreshEntitlementProgress> runningRefresh
                = progressService.findActiveForEntitlement(entitlementGuid);

        if (runningRefresh.isPresent()) {
            return "servletRelative:/manage/entitlements/{entitlementGuid}";
        }

        // After this call the detail page can find the new run through findActiveForEntitlement
        // and show it as "progress".
        entitlementManagementService.refreshEntitlement(entitlementGuid, getUserName(userDetails));
        return "servletRelative:/manage/entitlements/{entitlementGuid}";
    }

    /**
     * Unlike edit, refresh and remove, this handler does not check for an active refresh before
     * acting; progressId is a boxed Long here.
     */
    @RequestMapping(value = "/entitlements/{entitlementGuid}/refresh/{progressId}/terminate",
                    method = RequestMethod.POST)
    public String terminateRefresh(@PathVariable String entitlementGuid,
                                   @PathVariable Long progressId,
                                   SimpleUserDetails userDetails) {
        // The label of the terminating user is passed to the progress service along with the id.
        progressService.terminate(progressId, getUserName(userDetails));
        reportSuccess(L10n.messageId("The entitlement refresh has been terminated."));
        return "servletRelative:/manage/entitlements/" + entitlementGuid;
    }

    /**
     * Builds the user label from display name and login, e.g. name "Admin User" and username
     * "admin" give "Admin User (admin)".
     */
    private String getUserName(SimpleUserDetails userDetails) {
        return String.format("%s (%s)", userDetails.getName(), userDetails.getUsername());
    }

    /**
     * Refuses to delete while a refresh of the same entitlement is active; otherwise deletes and
     * returns to the list, since the detail page no longer exists.
     */
    @RequestMapping(value = "/entitlements/{entitlementGuid}/remove", method = RequestMethod.POST)
    public String removeEntitlement(@PathVariable String entitlementGuid) {
        Optional<RefreshEntitlementProgress> runningRefresh
                = progressService.findActiveForEntitlement(entitlementGuid);

        if (runningRefresh.isPresent()) {
            return "servletRelative:/manage/entitlements/{entitlementGuid}";
        }

        entitlementManagementService.deleteEntitlement(entitlementGuid);
        reportSuccess(L10n.messageId(
                "An entitlement has been removed. "
                        + "All subjects have been assigned to the default entitlement. "
                        + "Refresh it to update the subjects' statuses."));
        return "servletRelative:/manage/entitlements";
    }

    /**
     * Fills payment-specific view data: balances, recharge rows and the JSON used to preselect
     * recharges in the form.
     */
    private void addPaymentEntitlementRelatedAttributes(Model model,
                                                        PaymentEntitlement entitlement) {
        List<PeriodicRecharge> recharges = entitlement.getRecharges();
        List<PeriodicRechargeModel> rechargeModels
                = mapToModel(recharges, PeriodicRechargeModel::new);

        // The dotted names are literal model keys, not nested properties of the "entitlement"
        // attribute.
        model.addAttribute("entitlement.initialBalance", entitlement.getInitialBalance());
        model.addAttribute("entitlement.minimumBalance", entitlement.getMinimumBalance());
        model.addAttribute("recharges", rechargeModels);
        // Serialized from the same recharge list as the rows above, as id and name pairs.
        model.addAttribute("selectedRecharges", selectedRechargesToJson(recharges));
    }

    /**
     * Fills quota-specific view data: quota rows plus the JSON of guid and name pairs used to
     * preselect quotas.
     */
    private void addQuotaEntitlementRelatedAttributes(Model model,
                                                      QuotaEntitlement entitlement) {
        List<Quota> quotas = entitlement.getQuotas();
        List<QuotaModel> quotaModels = mapToModel(quotas, QuotaModel::new);

        model.addAttribute("quotas", quotaModels);
        model.addAttribute("selectedQuotas", selectedQuotasToJson(quotas));
    }

    /**
     * Builds one list row per entitlement on the current page.
     */
    private List<EntitlementModel> getEntitlementModels(FilterResult<Entitlement> entitlements) {
        // Fetched once before the loop so each row only compares guids; a page of 20 entitlements
        // still costs 60 further service calls for counts and target types.
        Entitlement defaultEntitlement = entitlementManagementService.getDefaultEntitlement().getEntitlement();
        List<EntitlementModel> models = newArrayList();
        // the page holds only entitlements with a mapping that matches the filter
        entitlements.getResults().forEach(entitlement -> {
            long countOfUsers = entitlementManagementService.countOfAssignedUsers(entitlement);
            long countOfGroups = entitlementManagementService.countOfAssignedGroups(entitlement);
            EntitlementTargetType targetType =
                    entitlementManagementService.getTargetTypeForEntitlement(entitlement);
            // Compared by guid, not by object identity, so a separately loaded instance of the
            // default entitlement still matches.
            boolean isDefaultEntitlement = defaultEntitlement.getGuid().equals(entitlement.getGuid());

            models.add(new EntitlementModel(entitlement, countOfUsers, countOfGroups, targetType,
                                            isDefaultEntitlement));
        });
        return models;
    }

    /**
     * Blank input (null, empty or whitespace only) gives an empty mutable list. Otherwise the text
     * is trimmed and split on commas with any surrounding whitespace, e.g. " a , b,c " gives ["a",
     * "b", "c"]. An inner empty entry survives ("a,,b" gives ["a", "", "b"]), while trailing
     * empties are dropped by String.split ("a," gives ["a"]). The non-blank result from asList is
     * fixed-size.
     */
    private List<String> getMappingValues(@Valid String mappingValuesString) {
        if (isBlank(mappingValuesString)) {
            return newArrayList();
        }
        return asList(mappingValuesString.trim().split("\\s*,\\s*"));
    }

    /**
     * Convenience overload that loads the entitlement and its mappings, then delegates.
     */
    private EntitlementCommand getEntitlementCommand(String entitlementGuid) {
        Entitlement entitlement = entitlementManagementService.getEntitlement(entitlementGuid);
        List<EntitlementMapping> entitlementMappings = entitlementManagementService.findEntitlementMappings(
                entitlement);
        return getEntitlementCommand(entitlement, entitlementMappings);
    }

    /**
     * Rebuilds a form command from stored state; only type, both mapping strings, summary, target
     * type and, for payment entitlements, the two balances are copied.
     */
    private EntitlementCommand getEntitlementCommand(Entitlement entitlement,
                                                     List<EntitlementMapping> entitlementMappings) {
        EntitlementCommand command = new EntitlementCommand();
        command.setType(entitlement.getType());
        command.setGroupMappingValues(getGroupMappingValues(entitlementMappings));
        command.setUserMappingValues(getUserMappingValues(entitlementMappings));
        command.setSummary(entitlement.getSummary());
        // SHARED if any mapping is shared, otherwise PERSONAL, including when there are no
        // mappings; e.g. mappings [PERSONAL, SHARED] give SHARED.
        command.setTargetType(entitlementMappings.stream().anyMatch(
                mapping -> mapping.getTargetType() == EntitlementTargetType.SHARED)
                              ? EntitlementTargetType.SHARED : EntitlementTargetType.PERSONAL);
        if (entitlement instanceof PaymentEntitlement) {
            command.setInitialBalance(((PaymentEntitlement) entitlement).getInitialBalance());
            command.setMinimumBalance(((PaymentEntitlement) entitlement).getMinimumBalance());
        }
        return command;
    }

    /**
     * Stored user mapping values are converted with getUserLookupKey before joining with ", ", so
     * the form shows lookup keys that getMappingValues splits apart again on submit.
     */
    private String getUserMappingValues(List<EntitlementMapping> entitlementMappings) {
        return entitlementMappings.stream()
                .filter(mapping -> mapping.getType() == EntitlementMappingType.USER)
                .map(mapping -> entitlementManagementService.getUserLookupKey(mapping.getValue()))
                .collect(joining(", "));
    }

    /**
     * Group values are joined as stored, e.g. values "*" and "staff" become "*, staff", which
     * getMappingValues turns back into two entries.
     */
    private String getGroupMappingValues(List<EntitlementMapping> entitlementMappings) {
        return entitlementMappings.stream()
                .filter(mapping -> mapping.getType() == EntitlementMappingType.GROUP)
                .map(EntitlementMapping::getValue)
                .collect(joining(", "));
    }

    /**
     * Each quota becomes a preselected entry keyed by its guid and labelled with its name.
     */
    private String selectedQuotasToJson(List<Quota> quotas) {
        return preselectedValueUtility.preselectedValuesToJSON(quotas,
                                                               quota -> new PreselectedValueModel(quota.getGuid(),
                                                                                                  quota.getName()));
    }

    /**
     * Recharges are keyed by id rather than guid, labelled with their name.
     */
    private String selectedRechargesToJson(List<PeriodicRecharge> recharges) {
        return preselectedValueUtility.preselectedValuesToJSON(recharges,
                                                               recharge -> new PreselectedValueModel(recharge.getId(),
                                                                                                     recharge.getName()));
    }
}
