/*
 * Device side of payment machine sign-in, keyed by serial number, with each call in a transaction.
 * connect registers a machine never seen before as NOT_AUTHORIZED, then records the IP, MAC and
 * firmware it reports on every Hello. authenticateBySerial hands out the stored id only for an
 * AUTHORIZED machine, so a newly registered one is refused until its state becomes AUTHORIZED.
 * Serial is the only authentication method offered, and disconnect only logs.
 */
package com.bridalio.spm.services;

import static com.bridalio.vault.domain.spm.SpmAuthorizationState.AUTHORIZED;
import static com.bridalio.vault.domain.spm.SpmAuthorizationState.NOT_AUTHORIZED;

import com.bridalio.vault.dao.SpmDao;
import com.bridalio.vault.domain.spm.DeviceAttributes;
import com.bridalio.vault.domain.spm.DeviceAuthenticationMethod;
import com.bridalio.vault.domain.spm.Spm;
import com.bridalio.vault.domain.spm.TerminalType;
import com.bridalio.vault.exception.DeviceUnauthorizedException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DeviceAuthenticationServiceImpl implements DeviceAuthenticationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DeviceAuthenticationServiceImpl.class);

    @Autowired
    private SpmDao spmDao;

    @Override
    public void connect(final DeviceAttributes deviceAttributes) {
        Spm spm = spmDao.findBySerialNumber(deviceAttributes.getSerialNumber());
        if (spm == null) {
            spm = Spm.of(deviceAttributes.getSerialNumber(), deviceAttributes.getSerialNumber(), NOT_AUTHORIZED);
            spmDao.save(spm);
            LOGGER.info("New payment machine [serial:{}] registered, not authorized", spm.getSerialNumber());
        }
        // Runs for new and known machines alike, after any save, on the object held in this
        // transaction.
        spm.setIpAddress(deviceAttributes.getIpAddress());
        spm.setMacAddress(deviceAttributes.getMacAddress());
        spm.setFirmwareVersion(deviceAttributes.getFirmwareVersion());
    }

    @Override
    public DeviceAuthenticationMethod chooseAuthMethod(final TerminalType terminalType, final List<DeviceAuthenticationMethod> supportedMethods,
            final DeviceAttributes deviceAttributes) {
        // the only method the server has
        return DeviceAuthenticationMethod.SERIAL;
    }

    @Override
    public long authenticateBySerial(final String ipAddress, final String serialNumber) throws DeviceUnauthorizedException {
        Spm spm = spmDao.findBySerialNumber(serialNumber);
        // Unknown and unauthorized machines get the same exception, so the caller cannot tell them
        // apart; the IP appears only in the log.
        if (spm == null || spm.getAuthorizationState() != AUTHORIZED) {
            LOGGER.info("Payment machine [serial:{}, ip:{}] refused: not authorized", serialNumber, ipAddress);
            throw new DeviceUnauthorizedException("Payment machine " + serialNumber + " is not authorized");
        }
        return spm.getId();
    }

    @Override
    public void disconnect(final Long deviceId) {
        // Keeps no record; a null device id is logged as null.
        LOGGER.info("Payment machine [id:{}] disconnected", deviceId);
    }
}
