package com.bridalio.quota.system.quotaidentifier;

import com.bridalio.quota.shared.Identifier;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * A stored quota identifier; quotas are labelled with these and operations select quotas by their names.
 */
@Entity
@Table(name = "QUOTA_IDENTIFIER")
public class QuotaIdentifier extends Identifier {

    @Id
    @GeneratedValue(generator = "QUOTA_IDENTIFIER_SEQUENCE")
    @SequenceGenerator(name = "QUOTA_IDENTIFIER_SEQUENCE", sequenceName = "QUOTA_IDENTIFIER_SEQUENCE")
    private Long id;

    protected QuotaIdentifier() {
    }
}
