/*
 * Service over open gateway deposits; both methods pass their arguments unchanged to
 * PaymentGatewayDao inside a read-only transaction.
 */
package com.bridalio.vault.paymentgateway;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The deposits through payment gateways that are not finished yet.
 */
@Service
@Transactional(readOnly = true)
public class OpenDepositService {

    @Autowired
    private PaymentGatewayDao paymentGatewayDao;

    public List<OpenDeposit> getPendingDepositsForMoneyAccount(Long moneyAccountId) {
        return paymentGatewayDao.getPendingCreatedDeposits(moneyAccountId);
    }

    /**
     * The name, gateway, deposit and transaction arguments and the BaseFilter go to the DAO as
     * they are, and this service adds no checks of its own.
     */
    public FilterResult<OpenDeposit> filterCreatedAndPendingDeposits(String accountName, Long paymentGatewayId, String depositId,
                                                                     String transactionId, BaseFilter filter) {
        return paymentGatewayDao.filterCreatedAndPendingDeposits(accountName, paymentGatewayId, depositId, transactionId, filter);
    }
}
