/*
 * Mutable holder for what a payment machine reports in its Hello message: IP address, firmware
 * version, serial number and MAC address. It has no persistence mapping of its own. Spm has
 * columns for the same four values, but its serial number can only be set through Spm.of, the
 * other three through setters.
 */
package com.bridalio.vault.domain.spm;

/**
 * What a payment machine tells about itself when it connects (Hello message).
 */
public class DeviceAttributes {

    /**
     * Every field starts as null and stays null until its setter is called.
     */
    private String ipAddress;
    private String firmwareVersion;
    private String serialNumber;
    private String macAddress;

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(final String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(final String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(final String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(final String macAddress) {
        this.macAddress = macAddress;
    }
}
