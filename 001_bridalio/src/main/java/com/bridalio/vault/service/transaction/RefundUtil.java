/*
 * Decides whether a refund of a given amount may be made against a transaction, using
 * configuration and the transaction's debt records. The configuration covers how many refunds are
 * allowed and how far back a transaction may be refunded. isRefundPossible is the negation of
 * refundNotPossible, which ORs six blocking conditions, each computed by a small helper.
 * Configuration is read fresh on every check, and setConfiguration must have been called first or
 * the first check fails with a NullPointerException.
 */
package com.bridalio.vault.service.transaction;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.vault.domain.administration.RefundPeriodUnitType;
import com.bridalio.vault.domain.audit.DebtRegistrationEvent;
import com.bridalio.vault.domain.audit.DebtWriteOffEvent;
import com.bridalio.vault.util.DateUtil;
import com.bridalio.vault.util.configuration.ConfigurationProperties;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;

public class RefundUtil {
    /**
     * Injected through setConfiguration; every policy value is read from it at call time, not
     * cached.
     */
    private ConfigurationService configuration;

    public boolean isRefundPossible(DateTime date, BigDecimal transactionAmount, BigDecimal alreadyRefundedAmount,
                                    BigDecimal amountToRefund, Optional<DebtRegistrationEvent> debtRegistration,
                                    List<DebtWriteOffEvent> writeOffEvents) {
        return !refundNotPossible(date, transactionAmount, alreadyRefundedAmount, amountToRefund, debtRegistration,
                writeOffEvents);
    }

    /**
     * Any one true condition blocks the refund, and || short-circuits, so later checks and their
     * configuration reads are skipped. For example, a transaction of 100 with 40 already refunded
     * and 70 requested gives 110 > 100, so it is blocked. With a registered debt of 20 the cap
     * becomes 120, but the debt check blocks it unless write-offs total exactly 20.
     */
    public boolean refundNotPossible(DateTime date, BigDecimal transactionAmount, BigDecimal alreadyRefundedAmount,
                                     BigDecimal amountToRefund, Optional<DebtRegistrationEvent> debtRegistration,
                                     List<DebtWriteOffEvent> writeOffEvents) {
        BigDecimal newRefundedAmount = alreadyRefundedAmount.add(amountToRefund);

        // NONE blocks everything and ONE blocks once any nonzero amount has been refunded. Any
        // other NumberOfRefunds value passes both tests. The date test rejects transactions older
        // than the configured window.
        return getNumberOfRefunds() == NumberOfRefunds.NONE
                || (getNumberOfRefunds() == NumberOfRefunds.ONE && transactionHasBeenRefunded(alreadyRefundedAmount))
                || date.isBefore(minimumRefundDate())
                || transactionIsCompletelyRefunded(transactionAmount, alreadyRefundedAmount)
                || refundWillExceedTransactionAmount(transactionAmount, debtRegistration, newRefundedAmount)
                || hasTransactionDebt(debtRegistration, writeOffEvents);
    }

    /**
     * Returns now in UTC minus the configured amount of the configured unit; for example, a value
     * of 3 with MONTHS gives three months before the current instant. The result is recomputed on
     * every call, so the cutoff moves with the clock.
     */
    public DateTime minimumRefundDate() {
        int amount = configuration.getProperty(ConfigurationProperties.ALLOWED_TIME_FOR_REFUND_VALUE);
        RefundPeriodUnitType type = configuration.getProperty(ConfigurationProperties.ALLOWED_TIME_FOR_REFUND_TYPE);

        switch (type) {
            case YEARS:
                return DateUtil.nowUtc().minusYears(amount);
            case MONTHS:
                return DateUtil.nowUtc().minusMonths(amount);
            case WEEKS:
                return DateUtil.nowUtc().minusWeeks(amount);
            case DAYS:
                return DateUtil.nowUtc().minusDays(amount);
            default:
                // Reached only by an enum constant not listed above; a null type already fails
                // with NullPointerException at the switch.
                throw new IllegalStateException("Unknown RefundPeriodUnitType " + type.name());
        }
    }

    /**
     * No registration means no debt, whatever the write-offs. Otherwise each write-off contributes
     * personal plus virtual amount. For example, registered 50 with write-offs (20+10) and (15+5)
     * totals 50, giving false. With an empty write-off list, any nonzero registered debt counts.
     */
    public boolean hasTransactionDebt(Optional<DebtRegistrationEvent> debtRegistration, Collection<DebtWriteOffEvent> writeOffEvents) {
        if (!debtRegistration.isPresent()) {
            return false;
        }

        BigDecimal registeredDebt = debtRegistration.map(DebtRegistrationEvent::getAmount).get();
        BigDecimal totalWriteOff = writeOffEvents.stream()
                .map(writeOff -> writeOff.getPersonalAmount().add(writeOff.getVirtualAmount()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // Any difference, over or under, counts as debt; compareTo ignores scale, so 50 and 50.00
        // match.
        return registeredDebt.subtract(totalWriteOff).compareTo(BigDecimal.ZERO) != 0;
    }

    private boolean transactionHasBeenRefunded(BigDecimal alreadyRefundedAmount) {
        return alreadyRefundedAmount.compareTo(BigDecimal.ZERO) != 0;
    }

    /**
     * The cap is the transaction amount plus any registered debt amount, and reaching the cap
     * exactly is allowed; only going beyond it blocks.
     */
    private boolean refundWillExceedTransactionAmount(BigDecimal transactionAmount,
                                                      Optional<DebtRegistrationEvent> debtRegistration, BigDecimal newRefundedAmount) {
        BigDecimal amountWithDebts = transactionAmount
                .add(debtRegistration.map(DebtRegistrationEvent::getAmount).orElse(BigDecimal.ZERO));

        return amountWithDebts.compareTo(newRefundedAmount) < 0;
    }

    /**
     * Only exact equality, ignoring scale, counts here; totals above the transaction amount are
     * left to the other checks.
     */
    private boolean transactionIsCompletelyRefunded(BigDecimal transactionAmount, BigDecimal alreadyRefundedAmount) {
        return transactionAmount.compareTo(alreadyRefundedAmount) == 0;
    }

    private NumberOfRefunds getNumberOfRefunds() {
        return configuration.getProperty(ConfigurationProperties.NUMBER_OF_ALLOWED_REFUNDS);
    }

    public void setConfiguration(ConfigurationService configuration) {
        this.configuration = configuration;
    }
}
