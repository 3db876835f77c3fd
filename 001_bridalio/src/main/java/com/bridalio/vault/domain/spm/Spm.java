/*
 * JPA entity for a payment machine, stored in table SPM with ids drawn from SPM_SEQUENCE. It is
 * created through of with a name, serial number and authorization state. Network and firmware
 * details are filled in later through setters, and setAuthorizationState switches between the two
 * SpmAuthorizationState values.
 */
package com.bridalio.vault.domain.spm;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A payment machine. It is registered (NOT_AUTHORIZED) when it first connects to the device server;
 * an administrator authorizes it.
 */
@Entity
@Table(name = "SPM")
public class Spm {

    @Id
    @GeneratedValue(generator = "SPM_SEQUENCE")
    @SequenceGenerator(name = "SPM_SEQUENCE", sequenceName = "SPM_SEQUENCE")
    private Long id;

    /**
     * Name and serial number are both declared unique; where that constraint exists in the
     * database, inserting a second machine with an existing value fails.
     */
    @Column(name = "NAME", unique = true)
    private String name;

    @Column(name = "SERIAL_NUMBER", unique = true)
    private String serialNumber;

    @Column(name = "IP_ADDRESS")
    private String ipAddress;

    @Column(name = "MAC_ADDRESS")
    private String macAddress;

    @Column(name = "FIRMWARE_VERSION")
    private String firmwareVersion;

    /**
     * Stored by constant name (AUTHORIZED or NOT_AUTHORIZED), so renaming a constant would no
     * longer match existing rows.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "AUTHORIZATION_STATE")
    private SpmAuthorizationState authorizationState;

    /**
     * Protected no-argument constructor for JPA; other code builds instances with of.
     */
    protected Spm() {
    }

    /**
     * Leaves id null until the entity is persisted and the sequence assigns one, and leaves IP,
     * MAC and firmware null. The serial number has no setter, so this is the only place it is set.
     */
    public static Spm of(final String name, final String serialNumber, final SpmAuthorizationState authorizationState) {
        Spm spm = new Spm();
        spm.name = name;
        spm.serialNumber = serialNumber;
        spm.authorizationState = authorizationState;
        return spm;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(final String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(final String macAddress) {
        this.macAddress = macAddress;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(final String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public SpmAuthorizationState getAuthorizationState() {
        return authorizationState;
    }

    public void setAuthorizationState(final SpmAuthorizationState authorizationState) {
        this.authorizationState = authorizationState;
    }
}
