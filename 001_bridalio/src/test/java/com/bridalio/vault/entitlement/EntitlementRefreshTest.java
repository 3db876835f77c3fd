package com.bridalio.vault.entitlement;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;

import com.bridalio.vault.domain.Customer;
import com.bridalio.vault.service.administration.CustomerAdministrationService;
import com.bridalio.vault.web.WebApplicationTestSupport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Refreshing a PAYMENT entitlement mapped to a group: the users of the group become customers. */
public class EntitlementRefreshTest extends WebApplicationTestSupport {

    /**
     * A random prefix keeps the usernames, entitlement names and quota guids apart between tests
     * and runs.
     */
    private final String prefix = UUID.randomUUID().toString().substring(0, 8);
    // group mappings accept only digits (cost-center ids), so the role shared by the inserted users is a number
    private final String group = String.valueOf(ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L));

    @Autowired
    private EntitlementManagementService entitlementManagementService;

    @Autowired
    private CustomerAdministrationService customerAdministrationService;

    private String insertUserInGroup(String suffix) {
        String username = prefix + suffix;
        jdbcTemplate.update("INSERT INTO users (name, username, password) VALUES (?, ?, 'x')", "User " + username, username);
        jdbcTemplate.update("INSERT INTO users_roles (username, role) VALUES (?, ?)", username, group);
        // The id is returned as a string, the form used to look up customers and in
        // user_entitlement_mapping.user_id.
        return jdbcTemplate.queryForObject("SELECT id FROM users WHERE username = ?", Long.class, username).toString();
    }

    /**
     * The refresh runs in the background. This polls the newest progress row up to 100 times, 200
     * ms apart (about 20 s), until the status is neither NEW nor PROCESSING. After a timeout it
     * returns the last row read, so the caller's FINISHED check fails.
     */
    private Map<String, Object> refresh(String entitlementGuid) throws InterruptedException {
        entitlementManagementService.refreshEntitlement(entitlementGuid, "admin");
        Map<String, Object> progress = null;
        for (int i = 0; i < 100; i++) {
            // queryForMap throws when no progress row exists yet, so refreshEntitlement must have
            // written one before the first poll.
            progress = jdbcTemplate.queryForMap("SELECT status, processed, total FROM progress WHERE entitlement_guid = ?"
                    + " ORDER BY id DESC LIMIT 1", entitlementGuid);
            if (!"NEW".equals(progress.get("status")) && !"PROCESSING".equals(progress.get("status"))) {
                break;
            }
            Thread.sleep(200);
        }
        return progress;
    }

    @Test
    public void refreshCreatesACustomerForEachUserOfTheGroup() throws Exception {
        List<String> userIds = new ArrayList<>();
        for (String suffix : new String[]{"a", "b", "c"}) {
            userIds.add(insertUserInGroup(suffix));
        }
        // The arguments include an initial balance of 25.00 and a minimum balance of -5.00, as the
        // checks below expect.
        Entitlement entitlement = entitlementManagementService.createEntitlementWithMappings("Refresh " + prefix,
                EntitlementTargetType.PERSONAL, singletonList(group), emptyList(), EntitlementType.PAYMENT, null,
                new BigDecimal("25.00"), new BigDecimal("-5.00"), null);

        Map<String, Object> progress = refresh(entitlement.getGuid());
        assertEquals("FINISHED", progress.get("status"));
        // processed and total come back from the database as Long, hence 3L.
        assertEquals(3L, progress.get("processed"));
        assertEquals(3L, progress.get("total"));

        // Customers are looked up by the user ids as strings. All three users of the group must
        // now be customers.
        List<Customer> customers = customerAdministrationService.findCustomers(userIds);
        assertEquals(3, customers.size());
        for (Customer customer : customers) {
            assertEquals(new BigDecimal("-5.00"), customer.getPersonalMoneyAccount().getMinimumBalance());
            // the initial balance is credited to a virtual account of the merchant 'safeq'
            assertEquals(new BigDecimal("25.00"), jdbcTemplate.queryForObject(
                    "SELECT balance FROM money_account WHERE type = 'VIRTUAL' AND customer_id = ?", BigDecimal.class, customer.getId()));
        }
    }

    @Test
    public void refreshingTheDefaultEntitlementMovesAUserOfARemovedEntitlementToItsGroupsEntitlement() throws Exception {
        String userId = insertUserInGroup("d");
        // The group's own entitlement, which the user should end up with after the Default
        // refresh.
        entitlementManagementService.createEntitlementWithMappings("Group " + prefix, EntitlementTargetType.PERSONAL,
                singletonList(group), emptyList(), EntitlementType.NONE, null, null, null, null);
        Entitlement byUsername = entitlementManagementService.createEntitlementWithMappings("User " + prefix,
                EntitlementTargetType.PERSONAL, emptyList(), singletonList(prefix + "d"), EntitlementType.NONE, null, null, null, null);
        // Refreshing the username entitlement maps the user to it.
        assertEquals("FINISHED", refresh(byUsername.getGuid()).get("status"));
        // an entitlement of usernames is edited without a group list
        byUsername = entitlementManagementService.editEntitlementMappings(byUsername.getGuid(), EntitlementTargetType.PERSONAL,
                "User " + prefix, null, singletonList(prefix + "d"), EntitlementType.NONE, null, null, null, null);
        // Deleting the entitlement moves its user to Default, not to the group's entitlement.
        entitlementManagementService.deleteEntitlement(byUsername.getGuid());
        String summary = "SELECT e.summary FROM user_entitlement_mapping m JOIN entitlement_mapping em ON em.id = m.entitlement_mapping_id"
                + " JOIN entitlement e ON e.guid = em.entitlement_id WHERE m.user_id = ?";
        assertEquals("Default", jdbcTemplate.queryForObject(summary, String.class, userId));

        // users of the SafeQ-mode test, mapped to Default as well, are not in the users table
        jdbcTemplate.update("DELETE FROM user_entitlement_mapping WHERE user_id NOT IN (SELECT CAST(id AS varchar) FROM users)");
        // Refreshing Default moves each of its users to the entitlement of the user's group.
        assertEquals("FINISHED", refresh(entitlementManagementService.getDefaultEntitlement().getEntitlement().getGuid()).get("status"));
        assertEquals("Group " + prefix, jdbcTemplate.queryForObject(summary, String.class, userId));
    }

    @Test
    public void refreshingAnEditedQuotaEntitlementLeavesItsSubjectsCountersOfTheNewQuotaOnly() throws Exception {
        String userId = insertUserInGroup("q");
        // Two quotas of 10 each, with guid and name both set to the prefixed string.
        for (String quota : new String[]{prefix + "old", prefix + "new"}) {
            jdbcTemplate.update("INSERT INTO quota (guid, name, value, period, state) VALUES (?, ?, 10, 'MONTHLY', 'ENABLED')", quota, quota);
        }
        Entitlement entitlement = entitlementManagementService.createEntitlementWithMappings("Quota " + prefix, EntitlementTargetType.PERSONAL,
                singletonList(group), emptyList(), EntitlementType.QUOTA, singletonList(prefix + "old"), null, null, null);
        assertEquals("FINISHED", refresh(entitlement.getGuid()).get("status"));
        // The edit swaps the old quota for the new one and keeps the same group.
        Entitlement edited = entitlementManagementService.editEntitlementMappings(entitlement.getGuid(), EntitlementTargetType.PERSONAL,
                "Quota " + prefix, singletonList(group), emptyList(), EntitlementType.QUOTA, singletonList(prefix + "new"), null, null, null);

        assertEquals("FINISHED", refresh(edited.getGuid()).get("status"));
        // The quota subject's guid is the user id. After the refresh, only the new quota has a
        // counter, and the old quota's counter is gone.
        assertEquals(singletonList(prefix + "new"), jdbcTemplate.queryForList(
                "SELECT quota_guid FROM quota_consumption_counter WHERE quota_subject_guid = ?", String.class, userId));
    }
}
