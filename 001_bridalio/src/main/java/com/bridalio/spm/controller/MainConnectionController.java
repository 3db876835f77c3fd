/*
 * Logs each machine that completes device authentication on a main connection, with its device id
 * and the channel's remote address taken from the ChannelScope. It is bound to
 * DeviceConnectionType.MAIN through SpmAdapterController, and its method is marked
 * DeviceAuthenticated; it keeps no state and returns nothing.
 */
package com.bridalio.spm.controller;

import com.bridalio.fpb.server.ChannelScope;
import com.bridalio.fpb.server.controller.DeviceAuthenticated;
import com.bridalio.fpb.server.controller.SpmAdapterController;
import com.bridalio.spm.services.DeviceConnectionType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The device server's controller of the machines' main connections (device authentication only).
 */
@SpmAdapterController(DeviceConnectionType.MAIN)
public class MainConnectionController {

    private static final Logger LOGGER = LoggerFactory.getLogger(MainConnectionController.class);

    @DeviceAuthenticated
    public void deviceAuthenticated(final ChannelScope channelScope) {
        LOGGER.info("Payment machine [id:{}] connected on the main connection from {}", channelScope.getDeviceId(),
                channelScope.getChannel().getRemoteAddress());
    }
}
