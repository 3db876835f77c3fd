package com.bridalio.vault.service;

/**
 * The customers' money-account service (MoneyAccountAdministrationService), as the payment-gateway screens know it.
 */
public interface MoneyAccountService {
}
