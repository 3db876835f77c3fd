/*
 * Tracks which channels are open for each authenticated device id; every method is synchronized
 * because the HashMap is shared. Empty sets are removed on disconnect, so a device has an entry
 * only while at least one channel remains.
 */
package com.bridalio.spm.services;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jboss.netty.channel.Channel;
import org.springframework.stereotype.Component;

/**
 * The open connections of each authenticated payment machine.
 */
@Component
public class TerminalDeviceInterceptor {

    private final Map<Long, Set<Channel>> channelsByDevice = new HashMap<>();

    public synchronized void deviceChannelConnected(final Channel channel, final long deviceId) {
        channelsByDevice.computeIfAbsent(deviceId, id -> new HashSet<>()).add(channel);
    }

    public synchronized void deviceChannelDisconnected(final Channel channel) {
        // The channel alone does not give its device, so every set is searched. For example,
        // device 7 with channels A and B keeps {B} after A closes and loses its entry after B
        // closes.
        for (Iterator<Set<Channel>> channels = channelsByDevice.values().iterator(); channels.hasNext(); ) {
            Set<Channel> deviceChannels = channels.next();
            if (deviceChannels.remove(channel) && deviceChannels.isEmpty()) {
                channels.remove();
            }
        }
    }

    /** Whether the authenticated machine has no connection left (false for a connection that never authenticated). */
    public synchronized boolean noRemainingConnectionsFrom(final Long deviceId) {
        return deviceId != null && !channelsByDevice.containsKey(deviceId);
    }
}
