package com.bridalio.vault.paymentgateway;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.apache.commons.lang3.Validate;

/**
 * Represents payment gateway entity.
 */
@Entity
@Table(name = "PAYMENT_GATEWAY")
public class PaymentGateway {

    /**
     * The PK.
     */
    @Id
    @GeneratedValue(generator = "PAYMENT_GATEWAY_SEQUENCE")
    @SequenceGenerator(name = "PAYMENT_GATEWAY_SEQUENCE", sequenceName = "PAYMENT_GATEWAY_SEQUENCE")
    private Long id;

    /**
     * Name of payment getaway.
     */
    @Column(name = "NAME")
    private String name;

    /**
     * Instances of payment gateway.
     */
    @OneToMany(targetEntity = PaymentGatewayInstance.class, mappedBy = "paymentGateway", fetch = FetchType.EAGER, orphanRemoval = true,
            cascade = CascadeType.ALL)
    private List<PaymentGatewayInstance> instances = Lists.newArrayList();

    /**
     * Logo URL of payment gateway.
     */
    @Column(name = "ICON_URL")
    private String iconUrl;

    /**
     * State of the payment gateway.
     */
    @Enumerated(EnumType.STRING)
    private PaymentGatewayState state;

    /**
     * states of the deleted flag: -1 not deleted, the PK of the gateway when deleted.
     */
    @Column(name = "DELETED")
    private Long deleted = -1L;

    /**
     * Terms and conditions text.
     */
    @Column(name = "TERMS_AND_CONDITIONS")
    private String termsAndConditions;

    /**
     * Flag of the visibility of terms and condition for payment gateway.
     */
    @Column(name = "SHOW_TERMS_CONDITIONS")
    private boolean showTermsAndConditions;

    /**
     * Minimum amount allowed for a deposit through this gateway.
     */
    @Column(name = "MINIMUM_DEPOSIT_AMOUNT")
    private BigDecimal minimumDepositAmount;

    /**
     * REMOVED is terminal: enable, disable and remove all throw IllegalStateException once the
     * gateway is removed.
     */
    void enable() {
        Validate.validState(this.state != PaymentGatewayState.REMOVED, "payment gateway cannot be in removed state");
        this.state = PaymentGatewayState.ENABLED;
    }

    void disable() {
        Validate.validState(this.state != PaymentGatewayState.REMOVED, "payment gateway cannot be in removed state");
        this.state = PaymentGatewayState.DISABLED;
    }

    void remove() {
        Validate.validState(this.state != PaymentGatewayState.REMOVED, "payment gateway cannot be in removed state");
        this.state = PaymentGatewayState.REMOVED;
        // Live rows keep -1, and a removed row takes its own PK, so removed rows differ from live
        // ones and from each other. If the entity has no id yet, DELETED becomes null.
        this.deleted = id;
    }

    /**
     * Adds instance
     *
     * @param instance instance to add
     */
    void addInstance(PaymentGatewayInstance instance) {
        // Adding to the list does not set the instance's paymentGateway back-reference, which is
        // the owning side of the mapping.
        instances.add(instance);
    }

    /**
     * Deletes instance
     *
     * @param instance instance to delete
     */
    void deleteInstance(PaymentGatewayInstance instance) {
        // The instance is matched by its equals. Because of orphanRemoval, the removed instance's
        // row is deleted on flush.
        instances.remove(instance);
    }

    /**
     * Returns the PK, may be <code>null</code> in case that transient entity.
     *
     * @return id PK
     */
    public Long getId() {
        return id;
    }

    /**
     * Returns name.
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    /**
     * Returns logo URL.
     *
     * @return instance logo URL
     */
    public String getIconUrl() {
        return iconUrl;
    }

    void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * Returns state.
     *
     * @return state state
     */
    public PaymentGatewayState getState() {
        return state;
    }

    /**
     * Bypasses the REMOVED check done by enable, disable and remove, and leaves deleted untouched.
     */
    void setState(PaymentGatewayState state) {
        this.state = state;
    }

    /**
     * Returns terms and conditions.
     *
     * @return terms and conditions
     */
    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    /**
     * Returns visibility of terms and conditions.
     *
     * @return <code>true</code> in case that they should be displayed, <code>false</code> otherwise
     */
    public boolean getShowTermsAndConditions() {
        return showTermsAndConditions;
    }

    void setShowTermsAndConditions(boolean showTermsAndConditions) {
        this.showTermsAndConditions = showTermsAndConditions;
    }

    public BigDecimal getMinimumDepositAmount() {
        return minimumDepositAmount;
    }

    public void setMinimumDepositAmount(BigDecimal minimumDepositAmount) {
        this.minimumDepositAmount = minimumDepositAmount;
    }

    /**
     * @return gateway instances
     */
    public List<PaymentGatewayInstance> getInstances() {
        return instances;
    }

    /**
     * With orphanRemoval, Hibernate rejects a managed entity whose collection reference was
     * swapped. On a persisted gateway, change the contents of the existing list instead.
     */
    public void setInstances(List<PaymentGatewayInstance> instances) {
        this.instances = instances;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PaymentGateway that = (PaymentGateway) o;
        // Identity is the PK alone. Two unsaved gateways (both id null) compare equal, and
        // hashCode changes once an id is assigned, so don't keep unsaved gateways in hash-based
        // collections.
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "PaymentGateway{"
                + "id=" + id
                + ", name='" + name + '\''
                + '}';
    }
}
