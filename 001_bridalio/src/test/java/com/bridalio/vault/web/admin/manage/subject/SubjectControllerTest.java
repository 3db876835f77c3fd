/*
 * Tests the subject screens on subjects the application creates itself. Setup inserts four random
 * group names, a quota and seven users spread over those groups. It then creates and refreshes
 * four entitlements, one for each pairing of personal or shared with quota or payment, each mapped
 * to one group. Because JUnit 4 makes a new instance per test, this state lives in static fields,
 * and a static flag makes setup run once per class. The tests check the list, filter and
 * CSV-export pages, raising a quota and refusing an increment below one, and disabling and
 * removing accounts.
 */
package com.bridalio.vault.web.admin.manage.subject;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.bridalio.appinfrastructure.business.BusinessException;
import com.bridalio.vault.entitlement.EntitlementManagementService;
import com.bridalio.vault.entitlement.EntitlementTargetType;
import com.bridalio.vault.entitlement.EntitlementType;
import com.bridalio.vault.web.WebApplicationTestSupport;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The subject screens, on subjects made by refreshing entitlements. */
public class SubjectControllerTest extends WebApplicationTestSupport {

    // made once: four groups (cost centers) and their users, refreshed into personal and shared entitlements
    private static final String PREFIX = UUID.randomUUID().toString().substring(0, 8);
    /**
     * Guid of the quota row inserted in setup. It also appears in the increase-quota URL and in
     * each QUOTA entitlement's quota list.
     */
    private static final String QUOTA = PREFIX + "-quota";
    /**
     * Filled in setup with random numbers, used both as role names in users_roles and as the group
     * each entitlement maps to. nextLong(1,000,000,000, 9,000,000,000) always yields a ten-digit
     * number.
     */
    private static final String[] GROUPS = new String[4];
    /**
     * Static, so it survives the new instance JUnit builds for each test and stops setup from
     * running twice.
     */
    private static boolean refreshed;

    @Autowired
    private EntitlementManagementService entitlementManagementService;

    private MockHttpServletRequestBuilder asAdmin(MockHttpServletRequestBuilder request) {
        return request.with(user("admin").roles("ADMIN")).with(csrf()).header("Referer", "http://localhost/manage/subjects");
    }

    private String userId(String suffix) {
        // The user id is returned as a String for use in subject URLs. The removal test also
        // compares it with customer.guid.
        return jdbcTemplate.queryForObject("SELECT id FROM users WHERE username = ?", Long.class, PREFIX + suffix).toString();
    }

    private void refresh(EntitlementTargetType target, EntitlementType type, String group) throws Exception {
        // For example, a PERSONAL QUOTA entitlement gets the name prefix+" QUOTA PERSONAL" and the
        // list [QUOTA]. Payment entitlements pass null in place of the quota list. The shared page
        // is later expected to show prefix+" PAYMENT SHARED (PAYMENT)".
        String guid = entitlementManagementService.createEntitlementWithMappings(PREFIX + " " + type + " " + target, target,
                singletonList(group), emptyList(), type, type == EntitlementType.QUOTA ? singletonList(QUOTA) : null,
                new BigDecimal("10.00"), BigDecimal.ZERO, null).getGuid();
        entitlementManagementService.refreshEntitlement(guid, "admin");
        // Polls every 200 ms, up to 100 times (about 20 seconds), until the entitlement has no
        // progress row in NEW or PROCESSING. If the limit is reached the loop ends without
        // failing, so a slow refresh only shows up in later assertions.
        for (int i = 0; i < 100 && jdbcTemplate.queryForObject("SELECT count(*) FROM progress WHERE entitlement_guid = ?"
                + " AND status IN ('NEW', 'PROCESSING')", Integer.class, guid) > 0; i++) {
            Thread.sleep(200);
        }
    }

    /** a, e: personal quota, then payment; b, f: personal payment; g: personal quota; c: shared quota (group 2); d: shared payment (group 3). */
    @Before
    public void refreshEntitlementsOnce() throws Exception {
        // Later tests reuse the users and entitlements made by the first run.
        if (refreshed) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            GROUPS[i] = String.valueOf(ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L));
        }
        // The quota's value is 10. The list shows "Prints <prefix>: 10", and the increase test
        // expects 10 + 5 = 15.
        jdbcTemplate.update("INSERT INTO quota (guid, name, value, period, state) VALUES (?, ?, 10, 'MONTHLY', 'ENABLED')", QUOTA, "Prints " + PREFIX);
        // Element 0 of each array is the user suffix, and the rest are indexes into GROUPS. For
        // example, {"a", "0", "1"} puts user prefix+"a" in GROUPS[0] and GROUPS[1].
        for (String[] userAndGroups : asList(new String[]{"a", "0", "1"}, new String[]{"b", "1"}, new String[]{"c", "2"},
                new String[]{"d", "3"}, new String[]{"e", "0", "1"}, new String[]{"f", "1"}, new String[]{"g", "0"})) {
            // The users row carries only a display name, a username and a placeholder password.
            jdbcTemplate.update("INSERT INTO users (name, username, password) VALUES (?, ?, 'x')", "User " + PREFIX + userAndGroups[0], PREFIX + userAndGroups[0]);
            for (int i = 1; i < userAndGroups.length; i++) {
                // Group membership is stored as a users_roles row whose role is the group number.
                jdbcTemplate.update("INSERT INTO users_roles (username, role) VALUES (?, ?)", PREFIX + userAndGroups[0], GROUPS[Integer.parseInt(userAndGroups[i])]);
            }
        }
        refresh(EntitlementTargetType.PERSONAL, EntitlementType.QUOTA, GROUPS[0]);
        refresh(EntitlementTargetType.PERSONAL, EntitlementType.PAYMENT, GROUPS[1]);
        refresh(EntitlementTargetType.SHARED, EntitlementType.QUOTA, GROUPS[2]);
        refresh(EntitlementTargetType.SHARED, EntitlementType.PAYMENT, GROUPS[3]);
        // The flag is set only after all four refreshes finish, so a failure part-way leaves it
        // false and the next test's setup runs again.
        refreshed = true;
    }

    @Test
    public void listsFiltersAndExportsPersonalAndSharedSubjects() throws Exception {
        // The filter by prefix matches every user made in setup. The page must show personal
        // subjects a, b and g and the quota line with its value of 10.
        mvc.perform(asAdmin(get("/manage/subjects").param("nameOrNames", PREFIX)))
                .andExpect(content().string(containsString("User " + PREFIX + "a (" + PREFIX + "a)")))
                .andExpect(content().string(containsString("User " + PREFIX + "b (" + PREFIX + "b)")))
                .andExpect(content().string(containsString("Prints " + PREFIX + ": 10")))
                .andExpect(content().string(containsString("User " + PREFIX + "g (" + PREFIX + "g)")));
        mvc.perform(asAdmin(get("/manage/subjects-personal").param("nameOrNames", PREFIX).param("entitlementType", "QUOTA")))
                .andExpect(content().string(not(containsString(PREFIX + "a"))));
        // Filtering shared subjects by GROUPS[3] finds the shared payment entitlement's subject
        // and leaves out the shared quota subject of GROUPS[2].
        mvc.perform(asAdmin(get("/manage/subjects-shared").param("nameOrNames", GROUPS[3])))
                .andExpect(content().string(containsString(PREFIX + " PAYMENT SHARED (PAYMENT)")))
                .andExpect(content().string(not(containsString(GROUPS[2]))));

        // Export takes comma-separated names and a subjects type, and returns the file as the
        // response body.
        String csv = mvc.perform(asAdmin(post("/manage/subjects/export-filtered").param("subjectsType", "PERSONAL")
                .param("nameOrNames", PREFIX + "a," + PREFIX + "b"))).andReturn().getResponse().getContentAsString();
        // Trimmed and split on newlines, the export for the two users a and b must give three
        // lines, with b on exactly one of them.
        List<String> lines = asList(csv.trim().split("\n"));
        assertEquals(3, lines.size());
        assertEquals(1, lines.stream().filter(line -> line.contains(PREFIX + "b")).count());
    }

    @Test
    public void increasesAQuotaAndRefusesAnIncrementBelowOne() throws Exception {
        // User e is in GROUPS[0], so the personal quota entitlement gives it the QUOTA quota.
        String subject = userId("e");
        // An increment of 5 on the quota's value of 10 gives the 15 the detail page must then
        // show.
        mvc.perform(asAdmin(post("/manage/subjects/" + subject + "/increase-quota/" + QUOTA).param("increment", "5")))
                .andExpect(redirectedUrl("/manage/subjects/" + subject))
                .andExpect(flash().attribute("successMessages", hasItem("Quota Prints " + PREFIX + " for quota subject User " + PREFIX + "e (" + PREFIX + "e) has been increased by 5.")));
        mvc.perform(asAdmin(get("/manage/subjects/" + subject)))
                .andExpect(content().string(containsString("<td>15</td>")));

        // An increment of 0 is refused, with the message flashed under the BusinessException class
        // name.
        mvc.perform(asAdmin(post("/manage/subjects/" + subject + "/increase-quota/" + QUOTA).param("increment", "0")))
                .andExpect(flash().attribute(BusinessException.class.getName(), "increment: must be greater than or equal to 1"));
    }

    @Test
    public void removingAPrepaidAccountStaysOnASubjectThatKeepsAQuotaAccount() throws Exception {
        String withQuota = userId("e");
        String paymentOnly = userId("f");
        // Disabling f's PAYMENT account sets its customer row to DISABLED. The row is found by
        // guid, which equals the user id.
        mvc.perform(asAdmin(post("/manage/subjects/" + paymentOnly).param("action", "DISABLE").param("account", "PAYMENT")));
        assertEquals("DISABLED", jdbcTemplate.queryForObject("SELECT state FROM customer WHERE guid = ?", String.class, paymentOnly));

        // e still has a quota account, so REMOVE redirects back to its detail page. f has only the
        // payment account, so its removal redirects to the subject list.
        mvc.perform(asAdmin(post("/manage/subjects/" + withQuota).param("action", "REMOVE")))
                .andExpect(redirectedUrl("/manage/subjects/" + withQuota));
        mvc.perform(asAdmin(post("/manage/subjects/" + paymentOnly).param("action", "REMOVE")))
                .andExpect(redirectedUrl("/manage/subjects"));
        // Both customer rows must end in state REMOVED, whichever page each removal redirected to.
        assertEquals(2, (int) jdbcTemplate.queryForObject("SELECT count(*) FROM customer WHERE guid IN (?, ?) AND state = 'REMOVED'",
                Integer.class, withQuota, paymentOnly));
    }
}
