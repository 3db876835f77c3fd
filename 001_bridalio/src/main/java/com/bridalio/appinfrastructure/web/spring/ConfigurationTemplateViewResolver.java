/*
 * Claims view names starting with template: before other resolvers. For each one it returns a view
 * that, at render time, reads the template text from the configuration property named by the full
 * view name and renders it with Jade4J. Other names return null, so the next resolver in order
 * handles them.
 */
package com.bridalio.appinfrastructure.web.spring;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationProperty;
import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;

import java.io.StringReader;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import de.neuland.jade4j.Jade4J;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.view.AbstractView;

/**
 * Resolves view names {@code template:name} (e.g. the cash desk receipts) to the Jade template stored under that
 * configuration property, rendered with the model.
 */
public class ConfigurationTemplateViewResolver implements ViewResolver, Ordered {

    public static final String PREFIX = "template:";

    private ConfigurationService configuration;

    @Override
    public View resolveViewName(final String viewName, final Locale locale) {
        // Returning null lets Spring try the remaining resolvers.
        if (!viewName.startsWith(PREFIX)) {
            return null;
        }
        AbstractView view = new AbstractView() {
            @Override
            protected void renderMergedOutputModel(final Map<String, Object> model, final HttpServletRequest request,
                                                   final HttpServletResponse response) throws Exception {
                // The property name includes the prefix, e.g. template:receipt. It is read on
                // every render, so a template changed through updateProperty is used on the next
                // request.
                String template = configuration.getProperty(ConfigurationProperty.stringProperty(viewName));
                if (template == null) {
                    throw new IllegalStateException("No configuration property " + viewName);
                }
                // The view name is also passed to Jade4J as the template's name.
                String html = Jade4J.render(new StringReader(template), viewName, model);
                response.setContentType(getContentType());
                response.getWriter().write(html);
            }
        };
        view.setContentType("text/html;charset=UTF-8");
        return view;
    }

    @Override
    public int getOrder() {
        // Highest precedence so that template: names are caught before any other resolver sees
        // them.
        return Ordered.HIGHEST_PRECEDENCE;
    }

    @Required
    public void setConfiguration(final ConfigurationService configuration) {
        this.configuration = configuration;
    }
}
