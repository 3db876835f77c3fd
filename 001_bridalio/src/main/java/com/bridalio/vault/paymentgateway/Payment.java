package com.bridalio.vault.paymentgateway;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A payment as the payment gateway plug-in reports it (GET /payment?depositId=...).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Payment {
}
