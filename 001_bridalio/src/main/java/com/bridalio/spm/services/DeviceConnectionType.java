package com.bridalio.spm.services;

/**
 * The two connections of a payment machine (spm.mainPort and spm.managementPort).
 */
public enum DeviceConnectionType {
    /**
     * Each type has its own listening server, set through
     * FramedProtocolBuffersServer.setConnectionType.
     */
    MAIN,
    MANAGEMENT
}
