/*
 * Calls a payment gateway's remote integration over HTTP. It prepares a payment, reads a payment's
 * status and pings the gateway's instances. A single RestTemplate is built in the constructor on
 * an Apache HttpClient whose SSL context trusts the certificates in a configured JKS truststore.
 * If that truststore cannot be loaded, the bean cannot be created. Payment calls send requests to
 * the instance picked by PaymentGatewayInstanceService. The ping visits every instance, records
 * each as online or offline, and then reports all failures together. HTTP and client errors are
 * turned into PaymentGatewayPluginException with an error key.
 */
package com.bridalio.vault.paymentgateway;

import com.google.common.collect.Lists;
import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.vault.exception.ErrorMessageKey;
import com.bridalio.vault.util.configuration.ConfigurationProperties;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.http.client.HttpClient;

import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

class PaymentGatewayPluginService {

    private static Logger LOGGER = LoggerFactory.getLogger(PaymentGatewayPluginService.class);

    private final ConfigurationService configuration;
    private final RestTemplate restTemplate;
    private final PaymentGatewayInstanceService paymentGatewayInstanceService;
    /**
     * Holds the explicitly configured truststore when one is set, and otherwise the default
     * resource.
     */
    private final Resource truststorePath;
    private final char[] truststorePassword;

    @Autowired
    PaymentGatewayPluginService(ConfigurationService configuration,
            PaymentGatewayInstanceService paymentGatewayInstanceService,
            @Value("${truststore.path:#{null}}") FileSystemResource truststorePath,
            @Value("${truststore.path.default}") Resource truststorePathDefault,
            @Value("${truststore.password}") char[] truststorePassword) throws Exception {
        this.configuration = configuration;
        this.paymentGatewayInstanceService = paymentGatewayInstanceService;
        this.truststorePath = Optional.<Resource>ofNullable(truststorePath).orElse(truststorePathDefault);
        this.truststorePassword = truststorePassword;
        // The client is built here, after the truststore fields are set, because createHttpClient
        // reads them.
        this.restTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory(createHttpClient()));
    }

    String preparePayment(PaymentGateway paymentGateway, String depositId, BigDecimal amount, String description,
            String returnUrl, Locale locale) {
        LOGGER.debug("Attempting to prepare payment gateway payment [gateway: {}, depositId: {}]", paymentGateway,
                depositId);

        // Uses commons-lang Validate, so a null argument raises IllegalArgumentException rather
        // than a plugin exception.
        validatePreparePayment(paymentGateway, depositId, amount, returnUrl);

        try {
            Map<String, Object> request = new HashMap<>();
            request.put("depositId", depositId);
            request.put("amount", amount);
            request.put("currency", configuration.getProperty(ConfigurationProperties.CURRENCY));
            request.put("description", description);
            request.put("returnUrl", returnUrl);
            request.put("language", locale);
            // The map is sent as the POST body to the chosen instance's "/payment" endpoint. The
            // result is the Location header of the response, which becomes the redirect URL that
            // is returned.
            String location = restTemplate.postForLocation(paymentGatewayInstanceService.getInstance(paymentGateway).getUrl()
                    + "/payment", new HttpEntity<>(request)).toString();
            LOGGER.debug("Payment gateway payment prepared [gateway: {}, depositId: {}, redirectUrl:{}]",
                    paymentGateway.getName(), depositId, location);
            return location;
        } catch (HttpStatusCodeException e) {
            switch (e.getStatusCode()) {
                // The remote side answers 400 when it rejects the amount, so that status maps to
                // the unsupported-amount key. Every other status counts as a general integration
                // failure.
                case BAD_REQUEST:
                    throw new PaymentGatewayPluginException(e, "Bad request",
                            ErrorMessageKey.PAYMENT_GATEWAY_UNSUPPORTED_AMOUNT);
                default:
                    throw new PaymentGatewayPluginException(e, "Could not prepare payment gateway payment",
                            ErrorMessageKey.PAYMENT_GATEWAY_INTEGRATION_FAILURE);
            }
        } catch (RestClientException e) {
            throw new PaymentGatewayPluginException(e, "Could not prepare payment gateway payment",
                    ErrorMessageKey.PAYMENT_GATEWAY_INTEGRATION_FAILURE);
        }
    }

    Payment getPayment(PaymentGateway paymentGateway, String depositId) {
        LOGGER.debug("Attempting to retrieve payment state [gateway: {}, depositId: {}]", paymentGateway,
                depositId);

        validateGetPayment(paymentGateway, depositId);

        try {
            Map<String, Object> request = new HashMap<>();
            // Here the map supplies URI template variables rather than a body. It fills
            // {depositId} in the query string, with URL encoding.
            request.put("depositId", depositId);
            Payment payment = restTemplate.getForObject(paymentGatewayInstanceService.getInstance(paymentGateway).getUrl()
                    + "/payment?depositId={depositId}", Payment.class, request);
            LOGGER.debug("Payment retrieved [{}]", payment);
            return payment;
        } catch (RestClientException e) {
            throw new PaymentGatewayPluginException(e, "Could not retrieve payment gateway payment status",
                    ErrorMessageKey.PAYMENT_GATEWAY_INTEGRATION_FAILURE);
        }
    }

    void pingIntegration(PaymentGateway paymentGateway) {
        LOGGER.debug("Attempting to ping payment gateway integration [gateway: {}]", paymentGateway);

        Validate.isTrue(paymentGateway != null, "'paymentGateway' cannot be null");

        // Failures are collected instead of thrown at once, so every instance is probed and gets
        // its online or offline status before anything is reported.
        List<UnreachablePaymentGatewayInstance> unreachableInstances = Lists.newArrayList();
        for (PaymentGatewayInstance instance : paymentGateway.getInstances()) {
            try {
                // With the default error handler, 4xx and 5xx responses arrive as
                // HttpStatusCodeException in the catch below. This branch therefore only sees
                // other non-OK codes, such as 204.
                ResponseEntity<Void> response = restTemplate.getForEntity(instance.getUrl() + "/ping", Void.class);
                if (response.getStatusCode() != HttpStatus.OK) {
                    String message = String.format("Payment gateway integration instance '%s' is accessible but experiences problems", instance.getUrl());
                    unreachableInstances.add(new UnreachablePaymentGatewayInstance(instance, message));
                    paymentGatewayInstanceService.setOffline(instance);
                } else {
                    paymentGatewayInstanceService.setOnline(instance);
                }
            } catch (RestClientException e) {
                String message = String.format("Could not ping payment gateway integration instance '%s'", instance.getUrl());
                unreachableInstances.add(new UnreachablePaymentGatewayInstance(instance, message, e));
                paymentGatewayInstanceService.setOffline(instance);
            }
        }

        // One exception lists every unreachable instance through their toString. A gateway with no
        // instances passes without error.
        if (!unreachableInstances.isEmpty()) {
            throw new PaymentGatewayPluginException(unreachableInstances.toString(), ErrorMessageKey.PAYMENT_GATEWAY_INTEGRATION_FAILURE);
        }
    }

    private HttpClient createHttpClient() throws Exception {
        return HttpClientBuilder.create().setSSLContext(
                SSLContexts.custom().loadTrustMaterial(loadTrustStore(), null).build()).build();
    }

    private KeyStore loadTrustStore() throws Exception {
        KeyStore trustStore = KeyStore.getInstance("jks");
        // Both path forms are resolved before opening, so the log lines can show them. getFile()
        // needs a resource that lives on the file system, and it throws before the try when it
        // does not.
        String trustStoreAbsolutePath = truststorePath.getFile().getAbsolutePath();
        String trustStoreCanonicalPath = truststorePath.getFile().getCanonicalPath();

        try (InputStream is = truststorePath.getInputStream()) {
            trustStore.load(is, truststorePassword);
            LOGGER.info("Loaded truststore from: '{}' resolved as '{}'", trustStoreAbsolutePath,
                    trustStoreCanonicalPath);
        } catch (FileNotFoundException e) {
            LOGGER.error("Truststore '{}' resolved as '{}' does not exist or access is denied: {}",
                    trustStoreAbsolutePath, trustStoreCanonicalPath, e.getMessage());
            throw e;
        } catch (IOException e) {
            LOGGER.error("Password to the truststore '{}' resolved as '{}' is probably incorrect: {}", trustStoreAbsolutePath, trustStoreCanonicalPath, e.getMessage());
            throw e;
        }

        return trustStore;
    }

    private void validatePreparePayment(PaymentGateway paymentGateway, String depositId, BigDecimal amount,
            String returnUrl) {
        // Preparing a payment needs the same gateway and deposit id checks as a status read, and
        // it also requires an amount and a return URL.
        validateGetPayment(paymentGateway, depositId);
        Validate.isTrue(amount != null, "'amount' cannot be null");
        Validate.isTrue(returnUrl != null, "'returnUrl' cannot be null");
    }

    private void validateGetPayment(PaymentGateway paymentGateway, String depositId) {
        Validate.isTrue(paymentGateway != null, "'paymentGateway' cannot be null");
        Validate.isTrue(depositId != null, "'depositId' cannot be null");
    }

    /**
     * Records one failed ping: the instance, a readable message and, for transport errors, the
     * exception that caused it. The two-argument constructor leaves the exception null, which is
     * used for non-OK responses.
     */
    static class UnreachablePaymentGatewayInstance {

        private PaymentGatewayInstance instance;
        private String message;
        private Exception exception;

        public UnreachablePaymentGatewayInstance(PaymentGatewayInstance instance, String message) {
            this.instance = instance;
            this.message = message;
        }

        public UnreachablePaymentGatewayInstance(PaymentGatewayInstance instance, String message,
                Exception exception) {
            this.instance = instance;
            this.message = message;
            this.exception = exception;
        }

        public PaymentGatewayInstance getInstance() {
            return instance;
        }

        public String getMessage() {
            return message;
        }

        public Exception getException() {
            return exception;
        }

        /**
         * Only the exception's message is printed rather than its stack. This keeps the combined
         * message in pingIntegration short.
         */
        @Override
        public String toString() {
            return new ToStringBuilder(this)
                    .append("instance", instance)
                    .append("message", message)
                    .append("exception", exception != null ? exception.getMessage() : null)
                    .toString();
        }
    }
}
