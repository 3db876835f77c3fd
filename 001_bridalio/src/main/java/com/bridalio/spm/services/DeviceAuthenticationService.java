package com.bridalio.spm.services;

import com.bridalio.vault.domain.spm.DeviceAttributes;
import com.bridalio.vault.domain.spm.DeviceAuthenticationMethod;
import com.bridalio.vault.domain.spm.TerminalType;
import com.bridalio.vault.exception.DeviceUnauthorizedException;

import java.util.List;

public interface DeviceAuthenticationService {

    /** A machine said Hello: registers it (not authorized) the first time, else updates what it tells about itself. */
    void connect(DeviceAttributes deviceAttributes);

    DeviceAuthenticationMethod chooseAuthMethod(TerminalType terminalType, List<DeviceAuthenticationMethod> supportedMethods, DeviceAttributes deviceAttributes);

    /** The id of the machine with this serial number; refused unless it is authorized. */
    long authenticateBySerial(String ipAddress, String serialNumber) throws DeviceUnauthorizedException;

    /** The machine's last connection has closed. */
    void disconnect(Long deviceId);
}
