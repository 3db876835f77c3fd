/*
 * Ways a device can authenticate; SERIAL is its single constant.
 */
package com.bridalio.vault.domain.spm;

public enum DeviceAuthenticationMethod {
    SERIAL
}
