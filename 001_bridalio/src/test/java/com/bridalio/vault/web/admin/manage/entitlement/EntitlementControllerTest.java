/*
 * Exercises the entitlement screens as an admin principal built from SimpleUserDetails with user
 * name "admin" and display name "Administrator". Tests seed users, periodic recharges, quotas,
 * quota identifiers and progress rows with jdbcTemplate, then post forms through create(). They
 * check flash messages, redirects, page content, the pagination model and the JSON progress
 * endpoint. A refresh runs in the background: the first test polls its progress until the status
 * leaves NEW and PROCESSING, then calls /end. Group mapping values are built from the prefix's
 * hash with a different leading digit per use, so each entitlement gets its own group.
 */
package com.bridalio.vault.web.admin.manage.entitlement;

import static java.util.Collections.singletonList;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.bridalio.appinfrastructure.business.BusinessException;
import com.bridalio.appinfrastructure.security.SimpleUserDetails;
import com.bridalio.appinfrastructure.web.jade.support.PaginationSupport;
import com.bridalio.vault.web.WebApplicationTestSupport;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.UUID;

import org.junit.Test;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The entitlement screens through the application's own contexts. */
public class EntitlementControllerTest extends WebApplicationTestSupport {

    private final String prefix = UUID.randomUUID().toString().substring(0, 8);
    /**
     * A full SimpleUserDetails is used so that the principal carries the display name. The
     * termination warning is expected to read "Administrator (admin)".
     */
    private final SimpleUserDetails admin = new SimpleUserDetails("1", "admin", "Administrator",
            singletonList(new SimpleGrantedAuthority("ROLE_ADMIN")));

    private MockHttpServletRequestBuilder asAdmin(MockHttpServletRequestBuilder request) {
        // The Referer is where refused forms are sent back to, as the duplicate-summary case
        // asserts.
        return request.with(user(admin)).with(csrf()).header("Referer", "http://localhost/manage/entitlements/new");
    }

    private ResultActions create(String summary, String... params) throws Exception {
        // Every entitlement created here has targetType PERSONAL and the given summary, and the
        // remaining fields come from params.
        MockHttpServletRequestBuilder request = post("/manage/entitlements/new").param("summary", summary).param("targetType", "PERSONAL");
        // params are read as name/value pairs. For example ("type", "PAYMENT") adds type=PAYMENT,
        // and an odd count throws at params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return mvc.perform(asAdmin(request));
    }

    private String guid(String summary) {
        // The summary must match exactly one row: queryForObject throws on none and on several.
        return jdbcTemplate.queryForObject("SELECT guid FROM entitlement WHERE summary = ?", String.class, summary);
    }

    private JsonNode progress(String guid, long id) throws Exception {
        // The refresh progress endpoint returns JSON, and the tests read its status, processed,
        // total and createdAt fields.
        String json = mvc.perform(asAdmin(get("/manage/entitlements/" + guid + "/refresh/" + id))).andReturn().getResponse().getContentAsString();
        return new ObjectMapper().readTree(json);
    }

    @Test
    public void createsRefreshesEditsAndRemovesAPaymentEntitlementOfAUser() throws Exception {
        jdbcTemplate.update("INSERT INTO users (name, username, password) VALUES (?, ?, 'x')", "User " + prefix, prefix);
        // The user's numeric id is turned into a String because it is later matched as the
        // customer guid.
        String userId = jdbcTemplate.queryForObject("SELECT id FROM users WHERE username = ?", Long.class, prefix).toString();
        // The periodic recharge belongs to the API user named "safeq", so the entitlement can link
        // customers to it.
        jdbcTemplate.update("INSERT INTO periodic_recharge (id, name, state, merchant_id) SELECT nextval('periodic_recharge_sequence'), ?, 'ENABLED', id"
                + " FROM api_user WHERE name = 'safeq'", "Recharge " + prefix);
        Long recharge = jdbcTemplate.queryForObject("SELECT id FROM periodic_recharge WHERE name = ?", Long.class, "Recharge " + prefix);

        // The username mapping, prefix, picks the user inserted above. The refresh should then
        // give that user's customer a minimum balance of -3 and this recharge.
        create("Pay " + prefix, "type", "PAYMENT", "userMappingValues", prefix, "initialBalance", "12", "minimumBalance", "-3",
                "periodicRecharges", "" + recharge)
                .andExpect(flash().attribute("successMessages", hasItem("An entitlement has been created. Refresh it to propagate changes.")));
        String guid = guid("Pay " + prefix);
        mvc.perform(asAdmin(get("/manage/entitlements").param("assignedTo", prefix).param("summary", prefix)))
                .andExpect(content().string(containsString("Pay " + prefix)));

        mvc.perform(asAdmin(post("/manage/entitlements/" + guid + "/refresh"))).andExpect(redirectedUrl("/manage/entitlements/" + guid));
        // The refresh post leaves one progress row for this entitlement. Its id is used by the
        // progress and end URLs.
        long id = jdbcTemplate.queryForObject("SELECT id FROM progress WHERE entitlement_guid = ?", Long.class, guid);
        JsonNode progress = progress(guid, id);
        // The loop polls at most 100 times, 200 ms apart, which allows about 20 s for the refresh
        // to leave NEW or PROCESSING.
        for (int i = 0; i < 100 && progress.get("status").asText().matches("NEW|PROCESSING"); i++) {
            Thread.sleep(200);
            progress = progress(guid, id);
        }
        assertEquals("FINISHED", progress.get("status").asText());
        // One processed out of a total of one matches the single user named in userMappingValues.
        assertEquals(1, progress.get("processed").asInt());
        assertEquals(1, progress.get("total").asInt());
        assertNotNull(progress.get("createdAt"));
        mvc.perform(asAdmin(get("/manage/entitlements/" + guid + "/refresh/" + id + "/end")))
                .andExpect(flash().attribute("successMessages", hasItem("Entitlement has been refreshed.")));
        // The customer created by the refresh has the user's id as its guid, and its personal
        // account's minimum balance is -3.00.
        assertEquals("-3.00", jdbcTemplate.queryForObject("SELECT a.minimum_balance FROM customer c JOIN money_account a"
                + " ON a.id = c.personal_money_account_id WHERE c.guid = ?", String.class, userId));
        assertEquals(recharge, jdbcTemplate.queryForObject("SELECT r.periodic_recharge_id FROM customer_recharges r"
                + " JOIN customer c ON c.id = r.customer_id WHERE c.guid = ?", Long.class, userId));

        mvc.perform(asAdmin(post("/manage/entitlements/" + guid + "/edit").param("summary", "Paid " + prefix).param("targetType", "PERSONAL")
                .param("type", "PAYMENT").param("userMappingValues", prefix).param("initialBalance", "12").param("minimumBalance", "-8")));
        // The entitlement is looked up again by the new summary, since the summary has changed.
        String edited = guid("Paid " + prefix);
        mvc.perform(asAdmin(get("/manage/entitlements/" + edited))).andExpect(content().string(containsString("-8.00")));
        // show-edit answers with a flash attribute showEdit set to true.
        mvc.perform(asAdmin(get("/manage/entitlements/" + edited + "/show-edit"))).andExpect(flash().attribute("showEdit", true));

        mvc.perform(asAdmin(post("/manage/entitlements/" + edited + "/remove"))).andExpect(redirectedUrl("/manage/entitlements"));
        // The LIKE pattern matches every summary ending in prefix, so this checks that nothing
        // from the test is left.
        assertEquals(0, (int) jdbcTemplate.queryForObject("SELECT count(*) FROM entitlement WHERE summary LIKE ?", Integer.class, "%" + prefix));
    }

    @Test
    public void listingFiltersByTheAssigneeBeforeItSplitsThePages() throws Exception {
        // Leading digits 5 and 6 keep the two groups here distinct from each other and from the 7,
        // 8 and 9 groups in the other tests.
        String group = "6" + Math.abs(prefix.hashCode());
        create("A " + prefix, "type", "NONE", "groupMappingValues", "5" + Math.abs(prefix.hashCode()));
        create("B " + prefix, "type", "NONE", "groupMappingValues", group);
        PaginationSupport<?> pagination = (PaginationSupport<?>) mvc.perform(
                asAdmin(get("/manage/entitlements").param("summary", prefix).param("assignedTo", group).param("pageSize", "1")))
                .andExpect(content().string(containsString("B " + prefix))).andReturn().getModelAndView().getModel().get("pagination");
        // With pageSize 1, a total of 1 shows that the assignee filter is applied before paging.
        // Had A been counted as well, the total would be 2.
        assertEquals(1, pagination.getTotal());
    }

    @Test
    public void refusesATakenSummaryAndRemovingDuringARefreshWhichIsTerminated() throws Exception {
        create("None " + prefix, "type", "NONE", "groupMappingValues", "7" + Math.abs(prefix.hashCode()));
        // A second entitlement with the same summary but another group is refused with the
        // uniqueness message, and the user is redirected to the Referer.
        create("None " + prefix, "type", "NONE", "groupMappingValues", "8" + Math.abs(prefix.hashCode()))
                .andExpect(redirectedUrl("http://localhost/manage/entitlements/new"))
                .andExpect(flash().attribute(BusinessException.class.getName(), "The entitlement summary, group IDs and usernames must be unique."));
        String guid = guid("None " + prefix);

        // a refresh that is still running
        long id = jdbcTemplate.queryForObject("SELECT nextval('progress_sequence')", Long.class);
        jdbcTemplate.update("INSERT INTO progress (id, discriminator, processed, total, status, created_at, updated_at, entitlement_guid)"
                + " VALUES (?, 'REFRESH_ENTITLEMENT', 0, 5, 'PROCESSING', now(), now(), ?)", id, guid);
        mvc.perform(asAdmin(get("/manage/entitlements/" + guid))).andExpect(content().string(containsString("/refresh/" + id + "/terminate")));
        // Removing is refused during the refresh: the request redirects back to the detail page
        // and the entitlement is still found by its summary.
        mvc.perform(asAdmin(post("/manage/entitlements/" + guid + "/remove"))).andExpect(redirectedUrl("/manage/entitlements/" + guid));
        assertEquals(guid, guid("None " + prefix));

        mvc.perform(asAdmin(post("/manage/entitlements/" + guid + "/refresh/" + id + "/terminate")));
        // After terminate, /end shows a warning that names the principal's display name and user
        // name.
        mvc.perform(asAdmin(get("/manage/entitlements/" + guid + "/refresh/" + id + "/end")))
                .andExpect(flash().attribute("warningMessages", hasItem("The entitlement refresh was terminated by Administrator (admin).")));
    }

    @Test
    public void createsAQuotaEntitlementWithAQuotaOfTwoIdentifiers() throws Exception {
        // The quota's guid is prefix, the same value later posted as "quotas".
        jdbcTemplate.update("INSERT INTO quota (guid, name, value, period, state) VALUES (?, ?, 10, 'MONTHLY', 'ENABLED')", prefix, "Prints " + prefix);
        // Each of the two identifiers takes an id from the sequence and is linked to the quota
        // through quota_quota_identifier.
        for (String identifier : new String[]{"color", "mono"}) {
            long identifierId = jdbcTemplate.queryForObject("SELECT nextval('quota_identifier_sequence')", Long.class);
            jdbcTemplate.update("INSERT INTO quota_identifier (id, name) VALUES (?, ?)", identifierId, prefix + identifier);
            jdbcTemplate.update("INSERT INTO quota_quota_identifier (quota_guid, quota_identifier_id) VALUES (?, ?)", prefix, identifierId);
        }
        create("Quota " + prefix, "type", "QUOTA", "groupMappingValues", "9" + Math.abs(prefix.hashCode()), "quotas", prefix)
                .andExpect(redirectedUrl("/manage/entitlements/" + guid("Quota " + prefix)));
        // The edit page is expected to render the selected quota's guid as an input value.
        mvc.perform(asAdmin(get("/manage/entitlements/" + guid("Quota " + prefix) + "/edit")))
                .andExpect(content().string(containsString("value=\"" + prefix + "\"")));
    }
}
