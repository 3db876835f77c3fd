package com.bridalio.vault.paymentgateway;

import com.bridalio.appinfrastructure.db.filtering.BaseFilter;
import com.bridalio.appinfrastructure.db.filtering.FilterResult;

import java.math.BigDecimal;
import java.util.List;

/**
 * Service for managing payment gateways.
 */
public interface PaymentGatewayPluginManagementService {

    /**
     * Returns list of enabled payment gateways.
     *
     * @return list of gateways
     */
    List<PaymentGateway> getEnabledPaymentGateways();

    /**
     * Returns active payment gateways.
     *
     * @param filter filter
     * @return filter result
     */
    FilterResult<PaymentGateway> getActivePaymentGateways(BaseFilter filter);

    /**
     * Creates and persists payment gateway.
     *
     * @param name                  name of the payment gateway
     * @param urls                  list of URLs of instances of gateway
     * @param iconUrl               link of icon (URL)
     * @param state                 state of the gateway
     * @param termsAndConditions    terms and conditions, which will be displayed to the customer
     * @param showTermsAndCondition visibility of terms and condition
     * @param minimumDepositAmount  minimum deposit amount for the gateway
     * @return created payment gateway
     */
    PaymentGateway createPaymentGateway(String name,
                                        List<String> urls,
                                        String iconUrl,
                                        PaymentGatewayState state,
                                        String termsAndConditions,
                                        boolean showTermsAndCondition,
                                        BigDecimal minimumDepositAmount);

    /**
     * Gets payment gateway entity.
     * Do not forget to set LockMode to PESSIMISTIC_WRITE on lock of operations on this payment gateway.
     *
     * @param paymentGatewayId PK of gateway
     * @return payment gateway
     */
    PaymentGateway getPaymentGateway(Long paymentGatewayId);

    /**
     * Updates and persists payment gateway.
     *
     * @param paymentGatewayId      PK of payment gateway
     * @param name                  new name of payment gateway
     * @param urls                  new list of URLs of instances of gateway
     * @param iconUrl               new link of icon (URL)
     * @param state                 new state
     * @param termsAndConditions    terms and conditions, which will be displayed to the customer
     * @param showTermsAndConditons visibility of terms and condition
     * @param minimumDepositAmount  minimum deposit amount for the gateway
     */
    void updatePaymentGateway(Long paymentGatewayId,
                              String name,
                              List<String> urls,
                              String iconUrl,
                              PaymentGatewayState state,
                              String termsAndConditions,
                              boolean showTermsAndConditons,
                              BigDecimal minimumDepositAmount);

    /**
     * Removes payment gateway.
     *
     * @param paymentGatewayId PK of gateway to remove
     */
    void removePaymentGateway(Long paymentGatewayId);

    /**
     * Enables payment gateway.
     *
     * @param paymentGatewayId PK of the payment gateway to be enabled.
     */
    void enablePaymentGateway(Long paymentGatewayId);

    /**
     * Disables payment gateway.
     *
     * @param paymentGatewayId PK of the payment gateway to be disabled.
     */
    void disablePaymentGateway(Long paymentGatewayId);

    /**
     * Enables payment gateways.
     *
     * @param paymentGatewayIds list of IDs of payment gateways to enable
     */
    void enablePaymentGateways(List<Long> paymentGatewayIds);

    /**
     * Disables payment gateways.
     *
     * @param paymentGatewayIds list of IDs of payment gateways to disable
     */
    void disablePaymentGateways(List<Long> paymentGatewayIds);

    /**
     * Removes payment gateways.
     *
     * @param paymentGatewayIds list of PKs of gateway to remove
     */
    void removePaymentGateways(List<Long> paymentGatewayIds);

    /**
     * Gets count of enabled payment gateways.
     *
     * @return number of enabled payment gateways.
     */
    int getEnabledPaymentGatewayCount();
}
