/*
 * Drives the payment-machine admin screens through MockMvc as an admin user. Before each test, two
 * machines are inserted as NOT_AUTHORIZED, with ids from spm_sequence and with names and serial
 * numbers built from a random prefix. The tests then post authorization changes and renames and
 * read the stored rows back with JDBC. One test covers authorizing a single machine, a bulk change
 * for both machines and the list page. The other covers a rename and the refusal of a name another
 * machine already has.
 */
package com.bridalio.vault.web.admin.manage.spm;

import static org.junit.Assert.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bridalio.appinfrastructure.business.BusinessException;
import com.bridalio.vault.web.WebApplicationTestSupport;

import java.util.UUID;

import org.hamcrest.CoreMatchers;
import org.junit.Before;
import org.junit.Test;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The payment-machine screens through the application's own contexts. */
public class SpmManagementControllerTest extends WebApplicationTestSupport {

    /**
     * A random eight-character prefix, new for each test instance, so names and serial numbers
     * don't clash with existing machine rows.
     */
    private final String prefix = UUID.randomUUID().toString().substring(0, 8);
    private long first;
    private long second;

    @Before
    public void insertMachines() {
        first = insertMachine("A");
        second = insertMachine("B");
    }

    private long insertMachine(String suffix) {
        // The id is taken from the sequence first so the insert can set it explicitly and the test
        // holds it without querying the row back.
        long id = jdbcTemplate.queryForObject("SELECT nextval('spm_sequence')", Long.class);
        jdbcTemplate.update("INSERT INTO spm (id, name, serial_number, authorization_state) VALUES (?, ?, ?, 'NOT_AUTHORIZED')",
                id, prefix + suffix, "SN-" + prefix + suffix);
        return id;
    }

    private String state(long id) {
        return jdbcTemplate.queryForObject("SELECT authorization_state FROM spm WHERE id = ?", String.class, id);
    }

    private MockHttpServletRequestBuilder asAdmin(MockHttpServletRequestBuilder request) {
        // No Referer is set here; the refusal request adds its own, and the error redirect goes
        // back to that Referer.
        return request.with(user("admin").roles("ADMIN")).with(csrf());
    }

    @Test
    public void authorizesOneAndSeveralMachines() throws Exception {
        // The single-machine form posts newAuthorizationState and redirects to the machine's
        // detail page with a success flash message.
        mvc.perform(asAdmin(post("/manage/spms/" + first).param("newAuthorizationState", "AUTHORIZED")))
                .andExpect(redirectedUrl("/manage/spms/" + first))
                .andExpect(flash().attribute("successMessages", CoreMatchers.hasItem("Authorization has been granted.")));
        assertEquals("AUTHORIZED", state(first));

        // items is given twice, once per machine id, so one request sets both machines. first goes
        // back from AUTHORIZED, while second was already NOT_AUTHORIZED.
        mvc.perform(asAdmin(post("/manage/spms").param("items", "" + first, "" + second).param("newAuthorizationState", "NOT_AUTHORIZED")))
                .andExpect(redirectedUrl("/manage/spms?page=1"));
        assertEquals("NOT_AUTHORIZED", state(first));
        assertEquals("NOT_AUTHORIZED", state(second));

        // A page size of 1000 keeps the prefixed machines on the first page of the list.
        mvc.perform(asAdmin(get("/manage/spms").param("pageSize", "1000")))
                .andExpect(status().isOk())
                .andExpect(content().string(CoreMatchers.containsString(prefix + "A")));
    }

    @Test
    public void renamesAndRefusesANameAlreadyTaken() throws Exception {
        // A post carrying only name renames the machine and redirects to its detail page, which
        // must then show the new name.
        mvc.perform(asAdmin(post("/manage/spms/" + first).param("name", prefix + "C")))
                .andExpect(redirectedUrl("/manage/spms/" + first));
        mvc.perform(asAdmin(get("/manage/spms/" + first)))
                .andExpect(content().string(CoreMatchers.containsString(prefix + "C")));

        // second tries to take the name first now has. The error redirects to the given Referer,
        // with the message flashed under the BusinessException class name.
        mvc.perform(asAdmin(post("/manage/spms/" + second).param("name", prefix + "C"))
                .header("Referer", "http://localhost/manage/spms/" + second + "/rename"))
                .andExpect(redirectedUrl("http://localhost/manage/spms/" + second + "/rename"))
                .andExpect(flash().attribute(BusinessException.class.getName(),
                        "A Payment Machine with the name you have entered already exists."));
        // The refused rename leaves second with its original name, prefix+"B".
        assertEquals(prefix + "B", jdbcTemplate.queryForObject("SELECT name FROM spm WHERE id = ?", String.class, second));
    }
}
