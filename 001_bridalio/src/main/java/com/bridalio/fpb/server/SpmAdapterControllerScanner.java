/*
 * Selects, from the Spring context, the beans annotated @SpmAdapterController whose annotation
 * value equals the requested connection type, giving one set for main connections and one for
 * management connections.
 */
package com.bridalio.fpb.server;

import com.bridalio.fpb.server.controller.SpmAdapterController;
import com.bridalio.spm.services.DeviceConnectionType;

import java.util.HashSet;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * Finds the controllers of each connection type: the beans annotated with @SpmAdapterController.
 */
public class SpmAdapterControllerScanner implements ApplicationContextAware {

    private ApplicationContext applicationContext;

    public HashSet<Object> getMainControllers() {
        return getControllers(DeviceConnectionType.MAIN);
    }

    public HashSet<Object> getManagControllers() {
        return getControllers(DeviceConnectionType.MANAGEMENT);
    }

    /**
     * Each call scans the context again and returns a new set; the context must have been injected
     * first.
     */
    private HashSet<Object> getControllers(final DeviceConnectionType connectionType) {
        HashSet<Object> controllers = new HashSet<>();
        for (Object controller : applicationContext.getBeansWithAnnotation(SpmAdapterController.class).values()) {
            // findAnnotation also searches superclasses and interfaces, so a proxy subclass of an
            // annotated bean still matches.
            if (AnnotationUtils.findAnnotation(controller.getClass(), SpmAdapterController.class).value() == connectionType) {
                controllers.add(controller);
            }
        }
        return controllers;
    }

    @Override
    public void setApplicationContext(final ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }
}
