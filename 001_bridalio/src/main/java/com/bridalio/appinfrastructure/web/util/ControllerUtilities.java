/*
 * Static helpers that controllers call while a request is bound to the current thread. Success and
 * warning texts accumulate as lists in the output flash map, while a single error text is stored
 * and replaced on each report. Texts are translated with L10n.tr before storing, so a redirect
 * carries finished strings.
 */
package com.bridalio.appinfrastructure.web.util;

import com.bridalio.appinfrastructure.business.BusinessException;
import com.bridalio.gettext.L10n;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.FlashMap;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Helpers for controllers: mapping of entities to view models and the messages shown on the next page
 * (kept in the flash map, so they survive the redirect after a POST).
 */
public final class ControllerUtilities {

    public static final String SUCCESS_MESSAGES = "successMessages";
    public static final String WARNING_MESSAGES = "warningMessages";
    /** Error messages go under the key the cash desk uses for them. */
    public static final String ERROR_MESSAGE = BusinessException.class.getName();

    private ControllerUtilities() {
    }

    /**
     * Keeps the order of items and returns a new list; an empty input gives an empty list.
     */
    public static <T, M> List<M> mapToModel(final List<T> items, final Function<? super T, ? extends M> mapper) {
        return items.stream().map(mapper).collect(Collectors.toList());
    }

    public static void reportSuccess(final String messageId, final Object... args) {
        addMessage(SUCCESS_MESSAGES, L10n.tr(messageId, args));
    }

    public static void reportWarn(final String messageId, final Object... args) {
        addMessage(WARNING_MESSAGES, L10n.tr(messageId, args));
    }

    /**
     * PostRedirectGetExceptionResolver uses the same key, so the last error reported wins: two
     * calls leave only the second text.
     */
    public static void reportError(final String messageId, final Object... args) {
        outputFlashMap().put(ERROR_MESSAGE, L10n.tr(messageId, args));
    }

    @SuppressWarnings("unchecked")
    private static void addMessage(final String key, final String message) {
        FlashMap flashMap = outputFlashMap();
        // The list is created on the first message for a key and appended to afterwards, so three
        // reportSuccess calls give three entries.
        List<String> messages = (List<String>) flashMap.get(key);
        if (messages == null) {
            messages = new ArrayList<>();
            flashMap.put(key, messages);
        }
        messages.add(message);
    }

    private static FlashMap outputFlashMap() {
        // Throws IllegalStateException when no request is bound to the thread, e.g. outside a web
        // request.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        return RequestContextUtils.getOutputFlashMap(request);
    }
}
