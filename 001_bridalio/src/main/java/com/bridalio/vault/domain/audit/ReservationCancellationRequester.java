package com.bridalio.vault.domain.audit;

/**
 * Who cancelled a reservation.
 */
public enum ReservationCancellationRequester {
    API_USER,
    SYSTEM
}
