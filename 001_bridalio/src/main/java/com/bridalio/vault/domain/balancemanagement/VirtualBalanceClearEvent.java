/*
 * Records the clearing of a customer's virtual balance, reusing the columns inherited from
 * BalanceEvent under the discriminator "VIRTUAL_BALANCE_CLEAR". The factory fills the row through
 * the inherited setters and stores the negated amount as the balance change.
 */
package com.bridalio.vault.domain.balancemanagement;

import com.bridalio.vault.apiuser.ApiUser;
import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.domain.audit.CustomerMoneyAccountEventType;
import com.bridalio.vault.util.DateUtil;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@Entity
@DiscriminatorValue("VIRTUAL_BALANCE_CLEAR")
public class VirtualBalanceClearEvent extends BalanceEvent {

    /**
     * Read-only view of the discriminator column, since the inheritance mapping writes it. The
     * initializer sets the type on new instances.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "DISCRIMINATOR", insertable = false, updatable = false)
    private CustomerMoneyAccountEventType type = CustomerMoneyAccountEventType.VIRTUAL_BALANCE_CLEAR;


    /**
     * `amount` must be non-null, because it is negated. Both the personal and the virtual balance
     * after the clear are recorded, along with the merchant ApiUser.
     */
    public static VirtualBalanceClearEvent of(
            Customer customer,
            ApiUser apiUser,
            BigDecimal amount,
            BigDecimal personalAccountBalance,
            BigDecimal virtualBalance,
            String requestId,
            String description
    ) {
        VirtualBalanceClearEvent event = new VirtualBalanceClearEvent();
        event.setCustomer(customer);
        event.setMerchantAccount(apiUser);
        event.setRequestId(requestId);
        event.setDate(DateUtil.nowUtc());
        event.setDescription(description);
        event.setVirtualAmount(amount);
        event.setBalanceChange(amount.negate());
        event.setFinalPersonalBalance(personalAccountBalance);
        event.setFinalVirtualBalance(virtualBalance);

        return event;

    }

    @Override
    public CustomerMoneyAccountEventType getType() {
        return type;
    }

    /**
     * Changes only the in-memory value: the column is neither insertable nor updatable, so the
     * stored discriminator stays the same.
     */
    public void setType(final CustomerMoneyAccountEventType type) {
        this.type = type;
    }

    @Override
    public String getDefaultDescription() {
        return type.getDefaultDescription();
    }

}
