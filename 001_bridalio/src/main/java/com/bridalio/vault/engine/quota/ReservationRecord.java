/*
 * JPA entity for one QUOTA_RESERVATION_RECORD row: the amount a reservation holds on one
 * consumption counter, linked to its reservation and its counter by id strings rather than by
 * associations.
 */
package com.bridalio.vault.engine.quota;

import java.math.BigInteger;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * The amount one request of a quota reservation reserves on one consumption counter.
 */
@Entity
@Table(name = "QUOTA_RESERVATION_RECORD")
class ReservationRecord {

    /**
     * The id comes from QUOTA_RESERVATION_RECORD_SEQUENCE when the row is persisted, so a record
     * from of() has a null id until then.
     */
    @Id
    @GeneratedValue(generator = "QUOTA_RESERVATION_RECORD_SEQUENCE")
    @SequenceGenerator(name = "QUOTA_RESERVATION_RECORD_SEQUENCE", sequenceName = "QUOTA_RESERVATION_RECORD_SEQUENCE")
    private Long id;

    @Column(name = "RESERVATION_ID", nullable = false)
    private String reservationId;

    /**
     * The only nullable reference column; of() stores whatever request id it receives, null
     * included.
     */
    @Column(name = "REQUEST_ID")
    private String requestId;

    @Column(name = "COUNTER_GUID", nullable = false)
    private String counterGuid;

    @Column(name = "RESERVED_VALUE", nullable = false)
    private BigInteger reservedValue;

    protected ReservationRecord() {
    }

    static ReservationRecord of(String reservationId, String requestId, String counterGuid, BigInteger reservedValue) {
        ReservationRecord record = new ReservationRecord();
        record.reservationId = reservationId;
        record.requestId = requestId;
        record.counterGuid = counterGuid;
        record.reservedValue = reservedValue;
        return record;
    }

    String getCounterGuid() {
        return counterGuid;
    }

    BigInteger getReservedValue() {
        return reservedValue;
    }
}
