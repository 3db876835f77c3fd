package com.bridalio.vault.domain.audit;

import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.Customer;

import java.math.BigDecimal;

import org.joda.time.DateTime;

/**
 * A finished charge of a customer by an API user; it can be refunded and may have left a debt.
 */
public interface ConcludedTransaction {

    Long getId();

    DateTime getDate();

    Customer getCustomer();

    ApiUser getMerchantAccount();

    String getTransactionId();

    String getDescription();

    // the charged amount (personal and virtual); a debt the transaction left is not included
    BigDecimal getAmount();

    BigDecimal getPersonalAmount();
}
