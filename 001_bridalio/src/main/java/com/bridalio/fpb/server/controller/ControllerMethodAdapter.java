/*
 * Pairs a controller bean with one of its methods, so ControllerHelper can invoke it reflectively;
 * equality is identity, as no equals is defined.
 */
package com.bridalio.fpb.server.controller;

import java.lang.reflect.Method;

/**
 * A method of a controller.
 */
public class ControllerMethodAdapter {

    private final Object controller;
    private final Method method;

    public ControllerMethodAdapter(final Object controller, final Method method) {
        this.controller = controller;
        this.method = method;
    }

    public Object getController() {
        return controller;
    }

    public Method getMethod() {
        return method;
    }
}
