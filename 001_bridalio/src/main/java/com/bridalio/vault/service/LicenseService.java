package com.bridalio.vault.service;

import org.springframework.stereotype.Service;

/**
 * The licence of the payment system: this installation has none, so it never allows what a licence would.
 */
@Service
public class LicenseService {

    public boolean canCreateApiUser() {
        return false;
    }
}
