/*
 * Periodically pings each enabled payment gateway on the schedule set by the
 * payment.gateway.watchdog.cron property. The list of gateways comes from the plugin management
 * service, and each ping goes through the plugin service. A gateway that fails with
 * PaymentGatewayPluginException is logged as a warning and raised as a PAYMENT_GATEWAY error
 * incident, and the loop then moves on to the next gateway.
 */
package com.bridalio.vault.paymentgateway;

import com.bridalio.vault.incident.IncidentService;
import com.bridalio.vault.incident.IncidentSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;

class PaymentGatewayWatchdog {

    private static final Logger LOGGER = LoggerFactory.getLogger(PaymentGatewayWatchdog.class);

    private PaymentGatewayPluginManagementService paymentGatewayPluginManagementService;

    private PaymentGatewayPluginService paymentGatewayPluginService;

    private IncidentService incidentService;

    @Autowired
    PaymentGatewayWatchdog(PaymentGatewayPluginManagementService paymentGatewayPluginManagementService,
            PaymentGatewayPluginService paymentGatewayPluginService, IncidentService incidentService) {
        this.paymentGatewayPluginManagementService = paymentGatewayPluginManagementService;
        this.paymentGatewayPluginService = paymentGatewayPluginService;
        this.incidentService = incidentService;
    }

    @Scheduled(cron = "${payment.gateway.watchdog.cron}")
    public void checkAllGateways() {
        LOGGER.debug("Checking online status of payment gateways");
        for (PaymentGateway gateway : paymentGatewayPluginManagementService.getEnabledPaymentGateways()) {
            // The try sits inside the loop, so one unreachable gateway does not stop the remaining
            // checks; exception types other than PaymentGatewayPluginException are not caught here
            // and end the whole pass.
            try {
                LOGGER.debug("Checking payment gateway '{}'", gateway.getName());
                paymentGatewayPluginService.pingIntegration(gateway);
                LOGGER.debug("Payment gateway '{}' ok", gateway.getName());
            } catch (PaymentGatewayPluginException e) {
                LOGGER.warn("Some of payment gateway instances '{}' are not available, reason: {}",
                        gateway.getName(), e.getMessage());
                incidentService.error(IncidentSource.PAYMENT_GATEWAY, "Payment gateway failed",
                        String.format("Failed to ping payment gateway '%s'. Error reason: '%s'", gateway.getName(), e.getMessage()),
                        null);
            }
        }
    }
}
