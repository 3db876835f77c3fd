/*
 * Lets a GET handler receive the command that a refused POST left in the flash attributes. A
 * @Posted parameter gets that command when one of its exact class was flashed, otherwise a fresh
 * instance. A PostedArgumentMapper parameter gets the mapper itself, so the handler can supply its
 * own default.
 */
package com.bridalio.appinfrastructure.web.spring.postredirectget;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.BeanUtils;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * Resolves {@link Posted} arguments and {@link PostedArgumentMapper} arguments from the flash attributes of the request.
 */
public class PostedArgumentResolver implements HandlerMethodArgumentResolver {

    @Override
    public boolean supportsParameter(final MethodParameter parameter) {
        return parameter.hasParameterAnnotation(Posted.class) || PostedArgumentMapper.class.equals(parameter.getParameterType());
    }

    @Override
    public Object resolveArgument(final MethodParameter parameter, final ModelAndViewContainer mavContainer,
                                  final NativeWebRequest webRequest, final WebDataBinderFactory binderFactory) {
        // The input flash map is null when the previous request flashed nothing; the mapper then
        // always returns the default.
        PostedArgumentMapper mapper = new PostedArgumentMapper(
                RequestContextUtils.getInputFlashMap(webRequest.getNativeRequest(HttpServletRequest.class)));
        if (PostedArgumentMapper.class.equals(parameter.getParameterType())) {
            return mapper;
        }
        // BeanUtils.instantiateClass needs a usable no-arg constructor, and the fresh instance is
        // built even when a posted command replaces it.
        return mapper.mapPostedValues(BeanUtils.instantiateClass(parameter.getParameterType()));
    }
}
