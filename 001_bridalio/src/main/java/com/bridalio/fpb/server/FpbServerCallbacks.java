package com.bridalio.fpb.server;

/**
 * What the device server tells about its connections; each does nothing unless overridden.
 */
public class FpbServerCallbacks {

    public void channelConnected(ChannelScope channelScope) {
    }

    public void channelClosed(ChannelScope channelScope) {
    }

    public void deviceAuthenticated(ChannelScope channelScope) {
    }

    public void userAuthenticated(ChannelScope channelScope) {
    }
}
