/*
 * Per-connection state for a payment machine, attached to the Netty channel and read back by
 * SpmChannelHandler.getChannelScope. It holds the enabled protocols, one state object per handler
 * class, the authenticated device id and the heartbeat timeout, all set through its setters as the
 * connection proceeds.
 */
package com.bridalio.fpb.server;

import com.bridalio.fpb.Protocol;
import com.bridalio.spm.services.DeviceConnectionType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jboss.netty.channel.Channel;

/**
 * What the server keeps about one connection of a payment machine.
 */
public class ChannelScope {

    private final Channel channel;
    private final DeviceConnectionType connectionType;
    /**
     * Empty at connect; a protocol counts as enabled only after enableProtocol.
     */
    private final Set<Protocol> enabledProtocols = EnumSet.noneOf(Protocol.class);
    private final Map<Class<?>, Object> handlerContexts = new HashMap<>();
    private Long deviceId;
    private int heartbeatTimeout;

    public ChannelScope(final Channel channel, final DeviceConnectionType connectionType) {
        this.channel = channel;
        this.connectionType = connectionType;
    }

    public Channel getChannel() {
        return channel;
    }

    public DeviceConnectionType getConnectionType() {
        return connectionType;
    }

    public void enableProtocol(final Protocol protocol) {
        enabledProtocols.add(protocol);
    }

    public boolean isProtocolEnabled(final Protocol protocol) {
        return enabledProtocols.contains(protocol);
    }

    /** Keeps a handler's state for this connection, by its class. */
    public void setHandlerContext(final Object handlerContext) {
        // Keyed by the object's runtime class, so a second context of the same class replaces the
        // first.
        handlerContexts.put(handlerContext.getClass(), handlerContext);
    }

    public <T> T getHandlerContext(final Class<T> type) {
        // Lookup is by exact class: asking with a supertype returns null, as does a class never
        // set.
        return type.cast(handlerContexts.get(type));
    }

    /** The id of the authenticated machine (null before). */
    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(final Long deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * 0 until set.
     */
    public int getHeartbeatTimeout() {
        return heartbeatTimeout;
    }

    public void setHeartbeatTimeout(final int heartbeatTimeout) {
        this.heartbeatTimeout = heartbeatTimeout;
    }
}
