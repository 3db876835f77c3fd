/*
 * Tests the quota engine against the database with one quota subject built before each test: a
 * quota of 10 reached through one identifier. One test raises the remaining amount; the other
 * reserves and settles amounts in two steps and watches the quota e-mail table, which gets a row
 * only once the remaining amount hits zero.
 */
package com.bridalio.vault.engine.quota;

import static java.util.Collections.singleton;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;

import com.bridalio.quota.quotasubject.QuotaSubject;
import com.bridalio.quota.quotasubject.QuotaSubjectAdministrationService;
import com.bridalio.quota.quotasubject.QuotaSubjectState;
import com.bridalio.quota.shared.IdentifierUtil;
import com.bridalio.vault.quota.QuotaAdministrationService;
import com.bridalio.vault.web.WebApplicationTestSupport;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigInteger;
import java.util.Set;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The quota engine: increasing a subject's quota, and the e-mail queued when a settlement uses a quota up. */
public class QuotaEngineServiceTest extends WebApplicationTestSupport {

    /**
     * Random per instance, so the identifier, quota guid and subject guid are new each run and
     * queries by prefix find this test's rows.
     */
    private final String prefix = UUID.randomUUID().toString().substring(0, 8);
    private final String identifier = prefix + "-print";
    private final String quotaGuid = prefix + "-quota";
    private QuotaSubject subject;

    @Autowired
    private QuotaEngineService quotaEngineService;

    @Autowired
    private QuotaSubjectAdministrationService quotaSubjectAdministrationService;

    @Autowired
    private QuotaAdministrationService quotaAdministrationService;

    /** A subject (guid = prefix) with one monthly quota of 10, labelled with one identifier. */
    @Before
    public void createSubjectWithAQuotaOfTen() {
        // The identifier id comes from its sequence, so the row can be inserted by hand and linked
        // to the quota next.
        long identifierId = jdbcTemplate.queryForObject("SELECT nextval('quota_identifier_sequence')", Long.class);
        jdbcTemplate.update("INSERT INTO quota_identifier (id, name) VALUES (?, ?)", identifierId, identifier);
        jdbcTemplate.update("INSERT INTO quota (guid, name, value, period, state) VALUES (?, ?, 10, 'MONTHLY', 'ENABLED')",
                quotaGuid, "Prints " + prefix);
        jdbcTemplate.update("INSERT INTO quota_quota_identifier (quota_guid, quota_identifier_id) VALUES (?, ?)", quotaGuid, identifierId);

        // The subject's guid is the prefix, the same value reservations and increases use to name
        // the subject.
        quotaSubjectAdministrationService.createQuotaSubject(prefix, "Subject " + prefix, QuotaSubjectState.ENABLED,
                singleton(quotaAdministrationService.findQuotaByGuid(quotaGuid)));
        subject = quotaSubjectAdministrationService.getByGuid(prefix);
        // Counters are created before any test reads or changes the remaining quota.
        quotaEngineService.createQuotaSubjectCounters(subject);
    }

    @Test
    public void increasingTheQuotaRaisesTheRemainingQuotaByTheIncrement() {
        assertEquals(BigInteger.valueOf(10), quotaEngineService.getRemainingQuota(subject, quotaGuid));

        // 5 on top of 10 gives 15; the increase carries its own id, prefix + "-increase", and a
        // text.
        quotaEngineService.increaseRemainingQuota(prefix, quotaGuid, BigInteger.valueOf(5), prefix + "-increase", "More prints");

        assertEquals(BigInteger.valueOf(15), quotaEngineService.getRemainingQuota(subject, quotaGuid));
    }

    @Test
    public void onlyASettlementThatUsesTheQuotaUpQueuesANotificationEmail() {
        // Matches rows by subject text containing the prefix, which appears in the quota's name.
        String emailsOfThisQuota = "SELECT subject_guid FROM quota_email WHERE subject LIKE ?";

        // 10 - 4 = 6 left: nothing is queued while some quota remains.
        reserveAndSettle("first", 4);
        assertEquals(BigInteger.valueOf(6), quotaEngineService.getRemainingQuota(subject, quotaGuid));
        assertEquals(0, jdbcTemplate.queryForList(emailsOfThisQuota, String.class, "%" + prefix + "%").size());

        // 6 - 6 = 0: the quota is used up, and a row is queued.
        reserveAndSettle("second", 6);
        assertEquals(BigInteger.ZERO, quotaEngineService.getRemainingQuota(subject, quotaGuid));
        // one e-mail, to the subject's user; no owner copy (notification.quota-owner-email is empty)
        assertEquals(singletonList(prefix), jdbcTemplate.queryForList(emailsOfThisQuota, String.class, "%" + prefix + "%"));
    }

    /**
     * The same selector set, one request for the amount on the identifier, goes to both the
     * reservation and its settlement; the reservation id is prefix-name and its request id that
     * plus "-request".
     */
    private void reserveAndSettle(String reservation, long amount) {
        Set<QuotaOperationRequest> selectors = singleton(QuotaOperationRequest.of(
                IdentifierUtil.fromStringIdentifiers(singleton(identifier)), BigInteger.valueOf(amount)));
        String reservationId = prefix + "-" + reservation;
        quotaEngineService.createReservation(prefix, "user-" + prefix, reservationId, reservationId + "-request", "Print job",
                selectors, Metadata.ypsGuiMetadata());
        quotaEngineService.settleReservation(reservationId, selectors, "Printed", Metadata.ypsGuiMetadata());
    }
}
