/*
 * Persists one URL of a payment gateway as its own row, linked many-to-one to its PaymentGateway
 * through the PAYMENT_GATEWAY_ID column. The URL column is unique across all rows, so a URL can be
 * stored only once, whichever gateway it belongs to. Ids come from a database sequence, so getId
 * returns null until the entity has been persisted.
 */
package com.bridalio.vault.paymentgateway;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * One running instance (URL) of a payment gateway integration.
 */
@Entity
@Table(name = "PAYMENT_GATEWAY_INSTANCE")
public class PaymentGatewayInstance {

    @Id
    @GeneratedValue(generator = "PAYMENT_GATEWAY_INSTANCE_SEQUENCE")
    @SequenceGenerator(name = "PAYMENT_GATEWAY_INSTANCE_SEQUENCE", sequenceName = "PAYMENT_GATEWAY_INSTANCE_SEQUENCE")
    private Long id;

    // a connection (URL) belongs to one gateway only: saving a second one fails as "connection already exists"
    @Column(name = "URL", unique = true)
    private String url;

    @ManyToOne
    @JoinColumn(name = "PAYMENT_GATEWAY_ID")
    private PaymentGateway paymentGateway;

    /**
     * No-argument constructor that JPA needs to create instances for loaded rows; application code
     * uses the two-argument constructor.
     */
    protected PaymentGatewayInstance() {
    }

    public PaymentGatewayInstance(String url, PaymentGateway paymentGateway) {
        this.url = url;
        this.paymentGateway = paymentGateway;
    }

    public Long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public PaymentGateway getPaymentGateway() {
        return paymentGateway;
    }

    @Override
    public String toString() {
        return "PaymentGatewayInstance{"
                + "id=" + id
                + ", url='" + url + '\''
                + '}';
    }
}
