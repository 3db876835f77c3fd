/*
 * Holds Spring-injected services for the Netty handlers, which receive this bean through their
 * constructor (SpmChannelHandler keeps it as bridge) and call its getters.
 */
package com.bridalio.fpb.server;

import com.bridalio.spm.services.DeviceAuthenticationService;
import com.bridalio.spm.services.TerminalDeviceInterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The Spring beans the Netty handlers (which are not beans) call.
 */
@Component
public class SpringToNettyChainBridge {

    /**
     * Field injection; both fields stay null until Spring has populated the bean.
     */
    @Autowired
    private DeviceAuthenticationService deviceAuthenticationService;

    @Autowired
    private TerminalDeviceInterceptor terminalDeviceInterceptor;

    public DeviceAuthenticationService getDeviceAuthenticationService() {
        return deviceAuthenticationService;
    }

    public TerminalDeviceInterceptor getTerminalDeviceInterceptor() {
        return terminalDeviceInterceptor;
    }
}
