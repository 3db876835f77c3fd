package com.bridalio.vault.domain;

public enum TransactionOverdrawStrategy {
    // a settlement greater than the reserved amount is refused
    DENY_OVERDRAW,
    // an overdraw is allowed only while the balances cover it
    ALLOW_OVERDRAW_FOR_SUFFICIENT_BALANCE,
    // an overdraw the balances do not cover is registered as a debt
    ALLOW_OVERDRAW
}
