/*
 * Reflective glue between controller beans and incoming messages. find collects the annotated
 * public methods of the given controllers, and callControllerMethod invokes one of them with
 * arguments chosen by parameter type.
 */
package com.bridalio.fpb.server.utils;

import com.bridalio.fpb.server.ChannelScope;
import com.bridalio.fpb.server.MethodCallFailedException;
import com.bridalio.fpb.server.controller.ControllerMethodAdapter;
import com.google.protobuf.Message;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Set;

import org.springframework.core.annotation.AnnotationUtils;

public final class ControllerHelper {

    private ControllerHelper() {
    }

    /**
     * The controllers' methods that carry the annotation, with it.
     */
    public static <A extends Annotation> HashMap<ControllerMethodAdapter, A> find(final Set<Object> controllers, final Class<A> annotationType) {
        HashMap<ControllerMethodAdapter, A> methods = new HashMap<>();
        for (Object controller : controllers) {
            // getMethods lists public methods only, inherited ones included; findAnnotation also
            // looks at the declarations the method overrides.
            for (Method method : controller.getClass().getMethods()) {
                A annotation = AnnotationUtils.findAnnotation(method, annotationType);
                if (annotation != null) {
                    // A new adapter is made per method, so two finds over the same controllers
                    // give keys that are not equal.
                    methods.put(new ControllerMethodAdapter(controller, method), annotation);
                }
            }
        }
        return methods;
    }

    /**
     * Calls the method; a ChannelScope parameter gets the channel scope, any other the message.
     */
    public static void callControllerMethod(final ControllerMethodAdapter adapter, final Message message, final ChannelScope channelScope)
            throws MethodCallFailedException {
        Class<?>[] parameterTypes = adapter.getMethod().getParameterTypes();
        Object[] arguments = new Object[parameterTypes.length];
        for (int i = 0; i < parameterTypes.length; i++) {
            // Only a parameter declared exactly as ChannelScope gets the scope, and every other
            // one gets the message: (ChannelScope, Hello) receives scope and message. A mismatched
            // type makes invoke throw IllegalArgumentException, which is not wrapped.
            arguments[i] = parameterTypes[i] == ChannelScope.class ? channelScope : message;
        }
        try {
            // The return value is discarded.
            adapter.getMethod().invoke(adapter.getController(), arguments);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // For an InvocationTargetException, the controller's own exception is the cause's
            // cause.
            throw new MethodCallFailedException("Calling " + adapter.getMethod() + " failed", e);
        }
    }
}
