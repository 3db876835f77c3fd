package com.bridalio.appinfrastructure.web.spring;

import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;
import org.springframework.web.servlet.mvc.method.annotation.ViewNameMethodReturnValueHandler;

/**
 * Makes Spring MVC treat the view names {@code servletRelative:...} as redirects, as it does {@code redirect:...}: the
 * flash attributes a handler adds to its {@code RedirectAttributes} then reach the next page.
 */
public class ServletRelativeRedirects implements BeanPostProcessor {

    @Override
    public Object postProcessBeforeInitialization(final Object bean, final String beanName) {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(final Object bean, final String beanName) {
        if (bean instanceof RequestMappingHandlerAdapter) {
            for (HandlerMethodReturnValueHandler handler : ((RequestMappingHandlerAdapter) bean).getReturnValueHandlers()) {
                if (handler instanceof ViewNameMethodReturnValueHandler) {
                    ((ViewNameMethodReturnValueHandler) handler).setRedirectPatterns(ServletRelativeViewResolver.PREFIX + "*");
                }
            }
        }
        return bean;
    }
}
