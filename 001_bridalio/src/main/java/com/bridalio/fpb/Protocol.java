package com.bridalio.fpb;

/**
 * The protocols a payment machine speaks; each is enabled per connection (ChannelScope.enableProtocol).
 * On the wire a protocol is its ordinal + 1 (0: none).
 */
public enum Protocol {
    DEVICE_AUTHENTICATION
}
