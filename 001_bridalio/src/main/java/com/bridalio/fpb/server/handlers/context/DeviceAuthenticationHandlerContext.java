/*
 * Per-connection state of device authentication, stored in ChannelScope by its class and fetched
 * with getHandlerContext(DeviceAuthenticationHandlerContext.class).
 */
package com.bridalio.fpb.server.handlers.context;

import com.bridalio.vault.domain.spm.DeviceAuthenticationMethod;

/**
 * DeviceAuthenticationHandler's state for one connection.
 */
public class DeviceAuthenticationHandlerContext {

    /**
     * Null until the handler records a requested method.
     */
    private DeviceAuthenticationMethod requestedAuthenticationMethod;
    private boolean helloReceived;

    public DeviceAuthenticationMethod getRequestedAuthenticationMethod() {
        return requestedAuthenticationMethod;
    }

    public void setRequestedAuthenticationMethod(final DeviceAuthenticationMethod requestedAuthenticationMethod) {
        this.requestedAuthenticationMethod = requestedAuthenticationMethod;
    }

    public void setHelloReceived(final boolean helloReceived) {
        this.helloReceived = helloReceived;
    }
}
