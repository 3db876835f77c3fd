package com.bridalio.fpb.server.controller;

import com.bridalio.spm.services.DeviceConnectionType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * A controller of the device server for the connections of the given type (found by SpmAdapterControllerScanner).
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Component
public @interface SpmAdapterController {

    DeviceConnectionType value();
}
