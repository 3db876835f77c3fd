package com.bridalio.vault.domain.spm;

// names match the protocol's TerminalType (DeviceAuthenticationHandler converts by name)
public enum TerminalType {
    SPM
}
