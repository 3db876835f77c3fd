/*
 * Composite key of a quota subject, made of the GUID and the creation instant together and
 * compared and hashed on both, as JPA requires of an embedded id class along with Serializable.
 * Its constructor and getters are package-private, so only code in the quotasubject package
 * creates or reads it.
 */
package com.bridalio.quota.quotasubject;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;

/**
 * Key of a quota subject: a GUID may be reused by a new quota subject after the old one was removed.
 */
@Embeddable
public class QuotaSubjectId implements Serializable {

    @Column(name = "GUID", nullable = false)
    private String guid;

    @Column(name = "CREATION_DATE", nullable = false)
    @Type(type = "org.jadira.usertype.dateandtime.threeten.PersistentZonedDateTime")
    private ZonedDateTime creationDate;

    protected QuotaSubjectId() {
    }

    QuotaSubjectId(String guid, ZonedDateTime creationDate) {
        this.guid = guid;
        this.creationDate = creationDate;
    }

    String getGuid() {
        return guid;
    }

    ZonedDateTime getCreationDate() {
        return creationDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QuotaSubjectId that = (QuotaSubjectId) o;
        // ZonedDateTime equality also compares zones, so the same instant stored with different
        // zones gives unequal keys.
        return Objects.equals(guid, that.guid) && Objects.equals(creationDate, that.creationDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(guid, creationDate);
    }
}
