package com.bridalio.vault.domain.recharge;

public enum RechargeStrategy {
    // the configured amount is added to the virtual balance
    ADD,
    // the virtual balance is topped up to the configured amount
    TOP_UP
}
