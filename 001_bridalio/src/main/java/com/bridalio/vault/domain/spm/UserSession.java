/*
 * JPA entity for a customer's session at a payment machine, holding its sequence id and the
 * machine via SPM_ID. RechargingSession points to it, and like that entity it has no setters, so
 * JPA fills its fields.
 */
package com.bridalio.vault.domain.spm;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A customer's session at a payment machine.
 */
@Entity
@Table(name = "USER_SESSION")
public class UserSession {

    @Id
    @GeneratedValue(generator = "USER_SESSION_SEQUENCE")
    @SequenceGenerator(name = "USER_SESSION_SEQUENCE", sequenceName = "USER_SESSION_SEQUENCE")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "SPM_ID")
    private Spm spm;

    protected UserSession() {
    }

    public Long getId() {
        return id;
    }

    public Spm getSpm() {
        return spm;
    }
}
