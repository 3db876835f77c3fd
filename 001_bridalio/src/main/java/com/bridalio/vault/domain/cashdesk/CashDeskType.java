package com.bridalio.vault.domain.cashdesk;

public enum CashDeskType {
    // serves the personal accounts and the virtual accounts of every merchant
    GENERAL,
    // serves only the virtual accounts of the cash desk's merchant
    MERCHANT
}
