/*
 * Serves the SPM admin pages under /manage: a paged list, a detail page with recent closures, a
 * date-filtered closure list, a single closure, and a rename form. It also handles the POST
 * actions that grant or remove authorization and rename an SPM. GET handlers load data through
 * SpmAdministrationService, wrap it in model classes and return a view name. POST handlers call
 * the service, report a localized success message through ControllerUtilities, and return a
 * servletRelative view name that points back at the list or the detail page.
 */
package com.bridalio.vault.web.admin.manage.spm;

import com.google.common.collect.ImmutableList;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;
import com.bridalio.appinfrastructure.web.jade.support.PaginationSupport;
import com.bridalio.appinfrastructure.web.spring.postredirectget.Posted;
import com.bridalio.appinfrastructure.web.util.ControllerUtilities;
import com.bridalio.appinfrastructure.web.util.SelectedLongsCommand;
import com.bridalio.gettext.L10n;
import com.bridalio.vault.domain.spm.Spm;
import com.bridalio.vault.domain.spm.SpmClosure;
import com.bridalio.vault.service.spm.SpmAdministrationService;
import com.bridalio.vault.util.DateUtil;
import com.bridalio.vault.util.pageSupport.BasicFilter;
import com.bridalio.vault.web.admin.manage.spm.command.RenameSpmCommand;
import com.bridalio.vault.web.admin.manage.spm.filter.SpmClosureFilterModel;
import com.bridalio.vault.web.admin.manage.spm.filter.SpmFilterModel;
import com.bridalio.vault.web.admin.manage.spm.model.SpmClosureDetailModel;
import com.bridalio.vault.web.admin.manage.spm.model.SpmClosureModel;
import com.bridalio.vault.web.admin.manage.spm.model.SpmModel;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.POST;

@Controller
@RequestMapping("/manage")
public class SpmManagementController {

    /**
     * This service is the only injected dependency, and every handler reads from it or writes
     * through it.
     */
    @Autowired
    private SpmAdministrationService spmService;

    @RequestMapping(value = "/spms", method = GET)
    public String viewSpms(final SpmFilterModel filter, final Model model) {
        // Spring binds the filter from the request parameters and it goes straight to the service.
        // It is then handed back to the view along with pagination built from the same result.
        FilterResult<Spm> result = spmService.getAllSpms(filter);
        model.addAttribute("spms", ControllerUtilities.mapToModel(result.getResults(), SpmModel::new));
        model.addAttribute("pagination", new PaginationSupport(result));
        model.addAttribute("filter", filter);
        return "manage/spm/list";
    }

    @RequestMapping(value = "/spms/{spmId}", method = GET)
    public String viewSpm(@PathVariable final Long spmId, @Posted final RenameSpmCommand renameSpmCommand, final Model model) {
        // The detail page gets its closures from the same service method as the closure list, but
        // with null for the middle criteria and a fixed BasicFilter on fromDate in place of a user
        // filter. Only the results are kept, so this page has no pagination.
        List<SpmClosure> closures =
                spmService.
                        getSpmClosures(spmId, null, null, null, BasicFilter.of5on1Desc("fromDate")).
                        getResults();

        model.addAttribute("spm", new SpmModel(spmService.getSpm(spmId)));
        model.addAttribute("closures", ControllerUtilities.mapToModel(closures, SpmClosureModel::new));
        model.addAttribute("renameSpmCommand", renameSpmCommand);
        return "manage/spm/detail";
    }

    @RequestMapping(value = "/spms/{spmId}/closures", method = GET)
    public String viewSpmClosures(final SpmClosureFilterModel filter, @PathVariable final Long spmId, final Model model) {
        // The filter's from and to dates pass through two different DateUtil helpers, toUtc and
        // toUtcPlusOneDay, before they become the range. The filter object itself is passed as the
        // last argument.
        FilterResult<SpmClosure> result =
                spmService.
                        getSpmClosures(spmId, null, DateUtil.toUtc(filter.getFrom()), DateUtil.toUtcPlusOneDay(filter.getTo()), filter);
        model.addAttribute("spm", new SpmModel(spmService.getSpm(spmId)));
        model.addAttribute("closures", ControllerUtilities.mapToModel(result.getResults(), SpmClosureModel::new));
        model.addAttribute("pagination", new PaginationSupport(result));
        model.addAttribute("filter", filter);
        return "manage/spm/closures";
    }

    @RequestMapping(value = "/spms/closure/{closureId}", method = GET)
    public String viewClosure(@PathVariable final Long closureId, final Model model) {
        SpmClosure closure = spmService.getSpmClosure(closureId);
        model.addAttribute("closure", new SpmClosureDetailModel(closure));
        return "manage/spm/closure";
    }

    @RequestMapping(value = "/spms/{spmId}/rename", method = GET)
    public String renameSpmWindow(@PathVariable final Long spmId, final Model model) {
        model.addAttribute("spm", new SpmModel(spmService.getSpm(spmId)));
        return "manage/spm/rename";
    }

    /**
     * Three POST handlers share this URL, and Spring picks one by request parameter:
     * newAuthorizationState=AUTHORIZED, newAuthorizationState=NOT_AUTHORIZED, or the presence of
     * name.
     */
    @RequestMapping(value = "/spms/{spmId}", method = POST, params = "newAuthorizationState=AUTHORIZED")
    public String grantAuthorization(@PathVariable final Long spmId) {
        // The single id is wrapped in a one-element list, so the same service method serves this
        // page and the bulk action on the list page.
        spmService.grantAuthorization(ImmutableList.of(spmId));
        ControllerUtilities.reportSuccess(L10n.messageId("Authorization has been granted."));
        return "servletRelative:/manage/spms/{spmId}";
    }

    @RequestMapping(value = "/spms/{spmId}", method = POST, params = "newAuthorizationState=NOT_AUTHORIZED")
    public String removeAuthorization(@PathVariable final Long spmId) {
        spmService.removeAuthorization(ImmutableList.of(spmId));
        ControllerUtilities.reportSuccess(L10n.messageId("Authorization has been removed."));
        return "servletRelative:/manage/spms/{spmId}";
    }

    @RequestMapping(value = "/spms/{spmId}", method = POST, params = "name")
    public String renameSpm(@PathVariable final Long spmId, final RenameSpmCommand command) {
        // Only the name property of the bound command is used.
        spmService.renameSpm(spmId, command.getName());
        ControllerUtilities.reportSuccess(L10n.messageId("{system.paymentMachine.prefix} Payment Machine has been renamed."));
        return "servletRelative:/manage/spms/{spmId}";
    }

    @RequestMapping(value = "/spms", method = POST, params = "newAuthorizationState=AUTHORIZED")
    public String authorizeSpms(final SelectedLongsCommand items) {
        // An empty selection skips the service call and the success message, but the handler still
        // returns the view name for the first page of the list.
        if (!items.getItems().isEmpty()) {
            spmService.grantAuthorization(items.getItems());
            ControllerUtilities.reportSuccess(L10n.messageId("Authorization has been granted."));
        }
        return "servletRelative:/manage/spms?page=1";
    }

    @RequestMapping(value = "/spms", method = POST, params = "newAuthorizationState=NOT_AUTHORIZED")
    public String deAuthorizeSpms(final SelectedLongsCommand items) {
        // The empty-selection rule is the same as in authorizeSpms: nothing is removed and no
        // message is reported when no item is selected.
        if (!items.getItems().isEmpty()) {
            spmService.removeAuthorization(items.getItems());
            ControllerUtilities.reportSuccess(L10n.messageId("Authorization has been removed."));
        }
        return "servletRelative:/manage/spms?page=1";
    }
}
