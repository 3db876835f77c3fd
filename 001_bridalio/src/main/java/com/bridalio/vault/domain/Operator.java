/*
 * Lists the comparison kinds that are passed with a balance to
 * PeriodicRechargeDao.getAssignedCustomers.
 */
package com.bridalio.vault.domain;

public enum Operator {
    EQUALS,
    GREATER_THAN,
    LESS_THAN
}
