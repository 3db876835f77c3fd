/*
 * Drives the cash desk as a signed-in operator, with one MockHttpSession carried on every request
 * so the customer opened at the desk stays open between calls. Setup inserts a closed desk, an
 * operator row tied to a user id and assigned to that desk, and a customer created through the
 * administration service. Each test first opens the desk and then the customer's account. It then
 * posts deposits, withdrawals, refunds, money-box deposits or voucher codes, follows the receipt
 * and closure URLs the responses return, and checks the page text. Failures are read from the
 * flash attribute keyed by the BusinessException class name.
 */
package com.bridalio.vault.web.cashdesk;

import static org.hamcrest.CoreMatchers.allOf;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.bridalio.appinfrastructure.business.BusinessException;
import com.bridalio.appinfrastructure.security.SimpleUserDetails;
import com.bridalio.vault.domain.CustomerState;
import com.bridalio.vault.service.administration.CustomerAdministrationService;
import com.bridalio.vault.service.paymentsystem.TransactionProcessingService;
import com.bridalio.vault.web.WebApplicationTestSupport;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The cash desk as a signed-in operator: the desk's open customer is kept in the session. */
public class CashDeskControllerTest extends WebApplicationTestSupport {

    /**
     * The flash key under which failed requests carry their error message.
     */
    private static final String ERROR = BusinessException.class.getName();

    @Autowired
    private CustomerAdministrationService customerAdministrationService;
    @Autowired
    private TransactionProcessingService transactionProcessingService;

    private final String prefix = UUID.randomUUID().toString().substring(0, 8);
    /**
     * One session per test instance; every request in a test passes it, so the open desk and open
     * customer persist from call to call.
     */
    private final MockHttpSession session = new MockHttpSession();
    private SimpleUserDetails operator;
    private String desk;
    private Long customerId;
    private String customerGuid;

    private String insertUser(String username) {
        jdbcTemplate.update("INSERT INTO users (name, username) VALUES (?, ?)", "User " + username, username);
        // The generated id is read back as a String. It serves as the principal's id, the
        // operator's external_id and the customer's guid.
        return jdbcTemplate.queryForObject("SELECT id FROM users WHERE username = ?", String.class, username);
    }

    /** A desk assigned to the operator, and a customer whose guid is a user id (as the user management wants), 10 with safeq. */
    @Before
    public void insertDeskOperatorAndCustomer() {
        String operatorId = insertUser("op" + prefix);
        operator = new SimpleUserDetails(operatorId, "op" + prefix, "User op" + prefix,
                AuthorityUtils.createAuthorityList("ROLE_CASHDESK_OPERATOR"));
        // desk holds the desk's path. substring(10) removes the ten characters of "/cashdesk/" to
        // recover the id, so "/cashdesk/42" gives 42.
        desk = "/cashdesk/" + jdbcTemplate.queryForObject("SELECT nextval('cash_desk_sequence')", Long.class);
        // The desk starts CLOSED with a balance of 0, so each test must open it before it can
        // serve a customer.
        jdbcTemplate.update("INSERT INTO cash_desk (id, name, type, state, balance) VALUES (?, ?, 'GENERAL', 'CLOSED', 0)",
                Long.valueOf(desk.substring(10)), "Desk " + prefix);
        jdbcTemplate.update("INSERT INTO cash_desk_operator (id, external_id, name, state) "
                + "VALUES (nextval('cash_desk_operator_sequence'), ?, 'Operator', 'ENABLED')", operatorId);
        // The assignment finds the operator by external_id, tying the desk to the signed-in user.
        jdbcTemplate.update("INSERT INTO cash_desk_operator_assignment (operator_id, cash_desk_id) "
                + "SELECT id, ? FROM cash_desk_operator WHERE external_id = ?", Long.valueOf(desk.substring(10)), operatorId);
        customerGuid = insertUser("cu" + prefix);
        // The customer's numeric id, not its guid, is what the open-account form sends as
        // customerId.
        customerId = customerAdministrationService.createCustomer(customerGuid, "Cleo " + prefix, "cu" + prefix,
                CustomerState.ENABLED, null, new BigDecimal("10"), null, Metadata.ypsGuiMetadata()).getId();
    }

    private ResultActions perform(MockHttpServletRequestBuilder request) throws Exception {
        // Every request carries the operator principal, a CSRF token, the shared session and a
        // Referer pointing at the desk page.
        return mvc.perform(request.with(user(operator)).with(csrf()).session(session).header("Referer", "http://localhost" + desk));
    }

    private ResultActions openDeskAndCustomer() throws Exception {
        // Opens the desk first, then identifies the customer by USER_ID with the numeric
        // customerId. The open-account result is returned so callers can assert on it.
        perform(post(desk).param("status", "OPEN")).andExpect(redirectedUrl(desk));
        return perform(post(desk + "/openAccount").param("identifiedBy", "USER_ID").param("customerId", "" + customerId));
    }

    @Test
    public void depositsWithdrawsPrintsTheReceiptAndClosesWithTheSums() throws Exception {
        openDeskAndCustomer().andExpect(redirectedUrl(desk));
        perform(get("/cashdesks")).andExpect(content().string(containsString("Desk " + prefix)));

        // The deposit's receipt URL comes back in the flash map and is fetched later to check the
        // receipt.
        String receipt = (String) perform(post(desk + "/openAccount/deposits").param("amount", "50"))
                .andExpect(redirectedUrl(desk)).andReturn().getFlashMap().get("receiptUrl");
        perform(post(desk + "/openAccount/withdrawals").param("amount", "20"))
                .andExpect(flash().attribute("receiptUrl", containsString("/cashdesk/withdrawal/")));
        // 50 deposited less 20 withdrawn gives the 30.00 the desk page must show.
        perform(get(desk)).andExpect(content().string(allOf(containsString("Cleo " + prefix), containsString("30.00"))));
        perform(get(receipt)).andExpect(content().string(allOf(containsString("Deposit receipt"), containsString("Amount: 50.00"))));

        // The withdrawal must still be listed as unclosed. Posting a closure then redirects to the
        // new closure's page.
        perform(get(desk + "/unclosed-operations")).andExpect(content().string(containsString("<td>Withdrawal</td>")));
        String closure = perform(post(desk + "/closures")).andReturn().getResponse().getRedirectedUrl();
        // The closure shows a sum for each operation type. The match includes the template's
        // newline and eight-space indent, so a change to that whitespace breaks this check.
        perform(get(closure)).andExpect(content().string(allOf(
                containsString("<th>Deposit</th>\n        <td>50.00</td>"), containsString("<th>Withdrawal</th>\n        <td>20.00</td>"))));
        perform(get("/closures")).andExpect(content().string(containsString(closure)));
    }

    @Test
    public void refundsAMerchantsChargeWithAReceipt() throws Exception {
        // The charge is made through the payment service as the API user with this name, under
        // transaction id prefix+"copy". Its audit_event id is the charge that the refund form
        // refers to.
        Long safeq = jdbcTemplate.queryForObject("SELECT id FROM api_user WHERE name = 'safeq'", Long.class);
        transactionProcessingService.pay(customerGuid, null, safeq, prefix + "copy", new BigDecimal("4"), "Copies " + prefix,
                Metadata.ypsGuiMetadata());
        String charge = jdbcTemplate.queryForObject("SELECT id FROM audit_event WHERE transaction_id = ?", String.class, prefix + "copy");
        openDeskAndCustomer();
        perform(get(desk + "/customer/charges")).andExpect(content().string(containsString("Copies " + prefix)));
        // A full refund of the 4 with a reason redirects to the customer's charges page. Its
        // receipt must name the charge and the reason.
        String receipt = (String) perform(post(desk + "/openAccount/refunds").param("charge", charge).param("amount", "4")
                .param("reason", "jammed")).andExpect(redirectedUrl(desk + "/customer/charges")).andReturn().getFlashMap().get("receiptUrl");
        perform(get(receipt)).andExpect(content().string(allOf(containsString("Refund receipt"), containsString("Amount: 4.00"),
                containsString("Charge: Copies " + prefix), containsString("Reason: jammed"))));
    }

    @Test
    public void refusesTooMuchNoAmountAnUnknownCustomerAndAWrongVoucher() throws Exception {
        // The unknown customer is tried before the desk is opened, and the error message names the
        // external ID -1.
        perform(post(desk + "/openAccount").param("identifiedBy", "USER_ID").param("customerId", "-1"))
                .andExpect(flash().attribute(ERROR, "No user with external ID '-1' found."));
        openDeskAndCustomer();
        // A money-box deposit of 100 goes into the desk. The withdrawal of 20 below is still
        // refused for insufficient balance, so desk cash does not fund the customer's account.
        perform(post(desk + "/moneyBoxDeposits").param("amount", "100").param("purpose", "change"))
                .andExpect(flash().attribute("successMessages", hasItem("Deposited 100 into cash desk")));
        perform(post(desk + "/openAccount/withdrawals").param("amount", "20"))
                .andExpect(flash().attribute(ERROR, "Insufficient account balance"));
        // An empty amount is refused with the greater-than-zero message.
        perform(post(desk + "/openAccount/withdrawals").param("amount", ""))
                .andExpect(flash().attribute(ERROR, "Amount has to be greater than 0."));
        // An unknown voucher code is refused, and the error message quotes the code.
        perform(post(desk + "/openAccount/vouchers").param("voucherCode", "abc"))
                .andExpect(flash().attribute(ERROR, "Voucher code 'abc' does not exist."));
    }
}
