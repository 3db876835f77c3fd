package com.bridalio.appinfrastructure.web.spring;

import java.util.Locale;

import org.springframework.core.Ordered;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Resolves view names {@code servletRelative:/path/{variable}} to a redirect to that path of this application;
 * URI template variables are filled from the current request.
 */
public class ServletRelativeViewResolver implements ViewResolver, Ordered {

    public static final String PREFIX = "servletRelative:";

    @Override
    public View resolveViewName(final String viewName, final Locale locale) {
        if (!viewName.startsWith(PREFIX)) {
            return null;
        }
        RedirectView view = new RedirectView(viewName.substring(PREFIX.length()), true);
        view.setExposeModelAttributes(false);
        return view;
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }
}
