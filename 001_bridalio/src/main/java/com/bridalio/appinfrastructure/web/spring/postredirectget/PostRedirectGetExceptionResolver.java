/*
 * Turns a business refusal or a failed form binding into a redirect back to the referring page.
 * The message goes into the output flash map under ControllerUtilities.ERROR_MESSAGE, so the next
 * GET can show it. For a failed binding, the bound command is also flashed under
 * PostedArgumentMapper.key of its class, and PostedArgumentResolver reads it on that GET to refill
 * the form. Any other exception yields null, leaving it to later resolvers.
 */
package com.bridalio.appinfrastructure.web.spring.postredirectget;

import com.bridalio.appinfrastructure.business.BusinessException;
import com.bridalio.appinfrastructure.web.util.ControllerUtilities;
import com.bridalio.gettext.L10n;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.validation.BindException;
import org.springframework.validation.FieldError;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Shows a refused request (a {@link BusinessException} or a form that fails validation) as an error message on the
 * page the request came from; the refused form's command goes along for {@link Posted} arguments.
 */
public class PostRedirectGetExceptionResolver implements HandlerExceptionResolver, Ordered {

    private static final Logger LOGGER = LoggerFactory.getLogger(PostRedirectGetExceptionResolver.class);

    @Override
    public ModelAndView resolveException(final HttpServletRequest request, final HttpServletResponse response,
                                         final Object handler, final Exception ex) {
        if (ex instanceof BusinessException) {
            LOGGER.info("Request {} refused: {}", request.getRequestURI(), ex.getMessage());
            reportError(request, ex.getLocalizedMessage());
        } else if (ex instanceof BindException) {
            BindException bindException = (BindException) ex;
            FieldError error = bindException.getFieldError();
            // Only the first field error is shown, as field name and default message, e.g.
            // "amount: must be positive"; a binding with only global errors falls back to the
            // translated generic text.
            reportError(request, error != null
                    ? error.getField() + ": " + error.getDefaultMessage()
                    : L10n.tr(L10n.messageId("Form contains empty required value.")));
            Object command = bindException.getTarget();
            if (command != null) {
                // Keyed by the runtime class, so only a @Posted parameter of exactly that class
                // picks it up.
                RequestContextUtils.getOutputFlashMap(request).put(PostedArgumentMapper.key(command.getClass()), command);
            }
        } else {
            return null;
        }
        // The Referer is used as given, possibly absolute; a non-GET without one redirects to its
        // own URI, which the redirect turns into a GET of that path.
        String referer = request.getHeader("Referer");
        // a refused GET without a referer would redirect to itself: it goes to the start page
        return new ModelAndView(new RedirectView(referer != null ? referer
                : "GET".equals(request.getMethod()) ? request.getContextPath() + "/" : request.getRequestURI()));
    }

    private static void reportError(final HttpServletRequest request, final String message) {
        RequestContextUtils.getOutputFlashMap(request).put(ControllerUtilities.ERROR_MESSAGE, message);
    }

    @Override
    public int getOrder() {
        // Runs before resolvers of lower precedence, so these two exception types are handled here
        // first.
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
