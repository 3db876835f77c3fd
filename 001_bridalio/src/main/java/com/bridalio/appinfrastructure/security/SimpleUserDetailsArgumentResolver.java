/*
 * A Spring MVC argument resolver that fills any controller parameter of type SimpleUserDetails, or
 * a subtype of it, from the current security context.
 */
package com.bridalio.appinfrastructure.security;

import org.springframework.core.MethodParameter;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Hands the signed-in {@link SimpleUserDetails} to controller methods that take one.
 */
public class SimpleUserDetailsArgumentResolver implements HandlerMethodArgumentResolver {

    @Override
    public boolean supportsParameter(final MethodParameter parameter) {
        // Matched by the declared type, so a parameter typed as a subclass is matched too.
        return SimpleUserDetails.class.isAssignableFrom(parameter.getParameterType());
    }

    @Override
    public Object resolveArgument(final MethodParameter parameter, final ModelAndViewContainer mavContainer,
                                  final NativeWebRequest webRequest, final WebDataBinderFactory binderFactory) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // When nobody is authenticated the parameter receives null. The principal is passed as it
        // is, without a check against the parameter's type.
        return authentication == null ? null : authentication.getPrincipal();
    }
}
