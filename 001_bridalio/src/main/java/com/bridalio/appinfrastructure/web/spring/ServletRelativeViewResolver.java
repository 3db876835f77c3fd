package com.bridalio.appinfrastructure.web.spring;

import java.util.Locale;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.ViewNameMethodReturnValueHandler;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Resolves view names {@code servletRelative:/path/{variable}} to a redirect to that path of this application;
 * URI template variables are filled from the current request.
 */
public class ServletRelativeViewResolver implements ViewResolver, Ordered, BeanPostProcessor {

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

    @Override
    public Object postProcessBeforeInitialization(final Object bean, final String beanName) {
        return bean;
    }

    /**
     * These names are redirects, as "redirect:" ones are: the controller's RedirectAttributes flash attributes
     * then go along to the next page.
     */
    @Override
    public Object postProcessAfterInitialization(final Object bean, final String beanName) {
        if (bean instanceof RequestMappingHandlerAdapter) {
            for (HandlerMethodReturnValueHandler handler : ((RequestMappingHandlerAdapter) bean).getReturnValueHandlers()) {
                if (handler instanceof ViewNameMethodReturnValueHandler) {
                    ((ViewNameMethodReturnValueHandler) handler).setRedirectPatterns(PREFIX + "*");
                }
            }
        }
        return bean;
    }
}
