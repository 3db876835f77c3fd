/*
 * Drives the customer screens over MockMvc as a mock ADMIN that sends a CSRF token and a Referer
 * of the new-customer page. The tests check flash attributes, redirects and page content, and read
 * the customer, money_account and debt rows with jdbcTemplate. Refused input is expected as a
 * BusinessException message under a flash attribute named by that class's name, with a redirect
 * back to the Referer. CSV imports are posted with the id of the API user named "safeq" as
 * merchantId, and a random prefix keeps guids and names apart across runs.
 */
package com.bridalio.vault.web.admin.manage.customer;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.junit.Assert.assertEquals;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.fileUpload;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.bridalio.appinfrastructure.business.BusinessException;
import com.bridalio.vault.web.WebApplicationTestSupport;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Test;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The customer screens through the application's own contexts. */
public class CustomerManagementControllerTest extends WebApplicationTestSupport {

    /**
     * The fully qualified class name is the flash attribute key under which the error messages are
     * asserted.
     */
    private static final String ERROR = BusinessException.class.getName();
    private final String prefix = UUID.randomUUID().toString().substring(0, 8);

    private MockHttpServletRequestBuilder asAdmin(MockHttpServletRequestBuilder request) {
        // The Referer matters for refused input: the duplicate case expects a redirect to exactly
        // this URL.
        return request.with(user("admin").roles("ADMIN")).with(csrf()).header("Referer", "http://localhost/manage/customers/new");
    }

    private ResultActions create(String guid, String name, String lookupKey) throws Exception {
        return mvc.perform(asAdmin(post("/manage/customers/new").param("guid", guid).param("name", name)
                .param("lookupKey", lookupKey).param("state", "ENABLED").param("initialBalance", "10")));
    }

    private String customer(String column, String guid) {
        // column is concatenated into the SQL, and callers pass only fixed column names.
        return jdbcTemplate.queryForObject("SELECT " + column + " FROM customer WHERE guid = ?", String.class, guid);
    }

    private ResultActions importFile(String csv) throws Exception {
        // The merchant is looked up by name, so the import needs an API user named "safeq" in the
        // database.
        Long safeq = jdbcTemplate.queryForObject("SELECT id FROM api_user WHERE name = 'safeq'", Long.class);
        return mvc.perform(asAdmin(fileUpload("/manage/customers/import")
                .file(new MockMultipartFile("importFile", "customers.csv", "text/csv", csv.getBytes(StandardCharsets.UTF_8))))
                .param("merchantId", "" + safeq));
    }

    @Test
    public void createsListsEditsAndDisablesACustomer() throws Exception {
        create(prefix + "g", prefix + " Jane", prefix + "jane")
                .andExpect(flash().attribute("successMessages", hasItem("Customer has been created.")));
        String id = customer("id", prefix + "g");
        // The search term prefix + "jan" is only part of the lookup key prefix + "jane", and the
        // page is still expected to list the customer.
        mvc.perform(asAdmin(get("/manage/customers").param("lookupKey", prefix + "jan")))
                .andExpect(content().string(containsString(prefix + " Jane")));
        // The detail page is expected to show the merchant name and the initial balance of 10 as
        // "10.00".
        mvc.perform(asAdmin(get("/manage/customers/" + id)))
                .andExpect(content().string(containsString("safeq")))
                .andExpect(content().string(containsString("10.00")));

        // The edit posts a minimumBalance of -5 and redirects to the detail page. Name and lookup
        // key are then read back from the table.
        mvc.perform(asAdmin(post("/manage/customers/" + id).param("name", prefix + " Joan").param("lookupKey", prefix + "joan")
                .param("state", "ENABLED").param("minimumBalance", "-5")))
                .andExpect(redirectedUrl("/manage/customers/" + id));
        assertEquals(prefix + " Joan", customer("name", prefix + "g"));
        assertEquals(prefix + "joan", customer("lookup_key", prefix + "g"));

        // The bulk form takes the selected ids in "items" and the target state, then redirects to
        // page 1 of the list.
        mvc.perform(asAdmin(post("/manage/customers").param("items", id).param("newState", "DISABLED")))
                .andExpect(redirectedUrl("/manage/customers?page=1"));
        assertEquals("DISABLED", customer("state", prefix + "g"));
    }

    @Test
    public void importsCustomersForAMerchant() throws Exception {
        // The first line has a guid, a lookup key, a name and a balance of 5. The second adds
        // DISABLED and a further value, with a balance of -3.
        importFile(prefix + "1," + prefix + "ann,Ann,5\n" + prefix + "2," + prefix + "bob,Bob,-3,DISABLED,-10\n")
                .andExpect(flash().attribute("successMessages", hasItem("2 customers have been imported.")));
        assertEquals("5.00", jdbcTemplate.queryForObject("SELECT a.balance FROM customer c JOIN money_account a"
                + " ON a.id = c.personal_money_account_id WHERE c.guid = ?", String.class, prefix + "1"));
        assertEquals("DISABLED", customer("state", prefix + "2"));
        // The balance of -3 on the second line is expected as a debt row of 3.00 for that
        // customer.
        assertEquals("3.00", jdbcTemplate.queryForObject("SELECT d.amount FROM debt d JOIN customer c ON c.id = d.customer_id"
                + " WHERE c.guid = ?", String.class, prefix + "2"));
    }

    @Test
    public void refusesADuplicateAnEmptyNameAndABadImportLine() throws Exception {
        create(prefix + "g", "Jane", prefix + "jane");
        // The same guid posted twice is refused, and the user is sent back to the Referer with the
        // message.
        create(prefix + "g", "Other", prefix + "other")
                .andExpect(redirectedUrl("http://localhost/manage/customers/new"))
                .andExpect(flash().attribute(ERROR, "Customer with the external ID '" + prefix + "g' already exists."));
        // A new guid with an already used lookup key is refused too. The message still names the
        // external ID of the refused customer.
        create(prefix + "h", "Other", prefix + "jane")
                .andExpect(flash().attribute(ERROR, "Customer with the external ID '" + prefix + "h' already exists."));
        // A name of one space counts as empty.
        create(prefix + "i", " ", prefix + "i")
                .andExpect(flash().attribute(ERROR, "Form contains empty required value."));

        // The second line has only two fields, and the whole file is refused with that line
        // quoted. The valid first line is not imported either, as the count below checks.
        importFile(prefix + "3," + prefix + "cid,Cid,0\n" + prefix + "4,Dan\n")
                .andExpect(flash().attribute(ERROR, "Invalid customer import file. Line ['" + prefix + "4,Dan'] is not valid."));
        assertEquals(0, (int) jdbcTemplate.queryForObject("SELECT count(*) FROM customer WHERE guid IN (?, ?, ?)",
                Integer.class, prefix + "h", prefix + "i", prefix + "3"));
    }
}
