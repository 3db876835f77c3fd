package com.bridalio.appinfrastructure;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;

/**
 * Names scanned beans that carry no explicit name by their class's full name: the vault and quota packages hold
 * classes of the same simple name (EmailDao, EmailServiceImpl).
 */
public class FullyQualifiedBeanNameGenerator extends AnnotationBeanNameGenerator {

    @Override
    protected String buildDefaultBeanName(final BeanDefinition definition) {
        return definition.getBeanClassName();
    }
}
