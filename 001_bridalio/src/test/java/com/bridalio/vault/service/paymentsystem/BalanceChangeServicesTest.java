/*
 * Before each test, the setup opens a fresh cash desk holding 100, assigned to a new operator, and
 * takes the id of the API user named "safeq" to act as the merchant. Tests create customers
 * through CustomerAdministrationService and move money with CashDeskService,
 * VirtualAccountManagementService and TransactionProcessingService. They read the results straight
 * from the money_account, debt and cash_desk tables. Amounts are compared with compareTo, so a
 * stored 15.00 equals the expected 15 whatever its scale.
 */
package com.bridalio.vault.service.paymentsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bridalio.appinfrastructure.business.BusinessException;
import com.bridalio.vault.apiuser.ApiUserAdministrationService;
import com.bridalio.vault.domain.CustomerState;
import com.bridalio.vault.service.administration.CustomerAdministrationService;
import com.bridalio.vault.service.cashdesk.CashDeskService;
import com.bridalio.vault.web.WebApplicationTestSupport;
import com.bridalio.vault.web.util.Metadata;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The services that change a customer's balances, through the application's context: the rules the money screens rest on. */
public class BalanceChangeServicesTest extends WebApplicationTestSupport {

    @Autowired
    private CustomerAdministrationService customerAdministrationService;
    @Autowired
    private CashDeskService cashDeskService;
    @Autowired
    private VirtualAccountManagementService virtualAccountManagementService;
    @Autowired
    private TransactionProcessingService transactionProcessingService;
    @Autowired
    private ApiUserAdministrationService apiUserAdministrationService;

    /**
     * A per-instance random prefix keeps usernames, customer guids and the strings passed to
     * balance changes apart from rows left by other tests or runs.
     */
    private final String prefix = UUID.randomUUID().toString().substring(0, 8);
    private final Metadata metadata = Metadata.ypsGuiMetadata();
    private String operator;
    private long cashDesk;
    private long safeq;

    /** An open cash desk with cash in it, manned by an operator. */
    @Before
    public void openCashDesk() {
        jdbcTemplate.update("INSERT INTO users (name, username) VALUES (?, ?)", "Operator " + prefix, "op" + prefix);
        // The id is read back as a String because the cash desk service methods take the operator
        // as a String.
        operator = jdbcTemplate.queryForObject("SELECT id FROM users WHERE username = ?", String.class, "op" + prefix);
        // The id comes from the sequence first so that the insert below can set it explicitly and
        // the tests can refer to it.
        cashDesk = jdbcTemplate.queryForObject("SELECT nextval('cash_desk_sequence')", Long.class);
        jdbcTemplate.update("INSERT INTO cash_desk (id, name, type, state, balance) VALUES (?, ?, 'GENERAL', 'CLOSED', 0)", cashDesk, "Desk " + prefix);
        // This call must come before the assignment insert. That insert finds the operator by
        // external_id in cash_desk_operator, and if no such row exists, the INSERT ... SELECT
        // inserts nothing.
        cashDeskService.getAssignedCashDesks(operator);
        jdbcTemplate.update("INSERT INTO cash_desk_operator_assignment (operator_id, cash_desk_id) "
                + "SELECT id, ? FROM cash_desk_operator WHERE external_id = ?", cashDesk, operator);
        cashDeskService.openCashDesk(cashDesk, operator);
        // After opening, the desk holds 100, which is the base of the 115 checked later.
        cashDeskService.depositMoneyIntoCashDesk(cashDesk, new BigDecimal("100"), "change", operator, metadata);
        safeq = apiUserAdministrationService.getApiUserByName("safeq").getId();
    }

    private String createCustomer(String name, BigDecimal initialBalance) {
        String guid = prefix + name;
        customerAdministrationService.createCustomer(guid, name, guid, CustomerState.ENABLED, null, initialBalance, null, metadata);
        return guid;
    }

    /**
     * accountType is matched against money_account.type, for example "PERSONAL" or "VIRTUAL".
     * queryForObject throws if the customer has no account of that type.
     */
    private BigDecimal balance(String guid, String accountType) {
        return jdbcTemplate.queryForObject("SELECT a.balance FROM money_account a JOIN customer c ON a.customer_id = c.id "
                + "WHERE c.guid = ? AND a.type = ?", BigDecimal.class, guid, accountType);
    }

    private void deposit(String guid, String amount) {
        cashDeskService.depositMoneyIntoCustomerPersonalAccount(cashDesk, guid, new BigDecimal(amount), operator, metadata);
    }

    @Test
    public void createsCustomerWithInitialBalanceAndDepositsAndWithdraws() {
        // The initial balance of 10 is expected on the VIRTUAL account, while PERSONAL stays at 0.
        String guid = createCustomer("anna", new BigDecimal("10"));
        assertEquals(0, balance(guid, "PERSONAL").signum());
        assertEquals(0, new BigDecimal("10").compareTo(balance(guid, "VIRTUAL")));

        deposit(guid, "20");
        cashDeskService.withdrawMoneyFromCustomerAccount(cashDesk, guid, new BigDecimal("5"), operator, metadata);
        // The personal balance is 0 + 20 deposited - 5 withdrawn = 15.
        assertEquals(0, new BigDecimal("15").compareTo(balance(guid, "PERSONAL")));

        // A withdrawal of 50 against 15 must raise BusinessException with this exact message and
        // leave both the customer's and the desk's balances untouched.
        try {
            cashDeskService.withdrawMoneyFromCustomerAccount(cashDesk, guid, new BigDecimal("50"), operator, metadata);
            fail("a withdrawal beyond the balance was accepted");
        } catch (BusinessException e) {
            assertEquals("Insufficient account balance", e.getLocalizedMessage());
        }
        assertEquals(0, new BigDecimal("15").compareTo(balance(guid, "PERSONAL")));
        // The desk balance is 100 + 20 deposited - 5 paid out = 115; the refused withdrawal of 50
        // took nothing.
        assertEquals(0, new BigDecimal("115").compareTo(jdbcTemplate.queryForObject(
                "SELECT balance FROM cash_desk WHERE id = ?", BigDecimal.class, cashDesk)));
    }

    @Test
    public void chargeBeyondTheBalancesLeavesADebtThatTheNextDepositSettles() {
        // A null initial balance is allowed, and the balance changes below start from it.
        String guid = createCustomer("bert", null);
        virtualAccountManagementService.increaseBalance(guid, safeq, new BigDecimal("30"), prefix + "up", "recharge", metadata);
        virtualAccountManagementService.decreaseBalance(guid, safeq, new BigDecimal("10"), prefix + "down", "correction", metadata);
        // The virtual balance is 30 recharged - 10 corrected = 20.
        assertEquals(0, new BigDecimal("20").compareTo(balance(guid, "VIRTUAL")));

        // Paying 50 with only 20 available empties the virtual account and records the remaining
        // 30 as debt.
        transactionProcessingService.payWithDebt(guid, null, safeq, prefix + "print", new BigDecimal("50"), "printing", metadata);
        assertEquals(0, balance(guid, "VIRTUAL").signum());
        assertEquals(0, new BigDecimal("30").compareTo(jdbcTemplate.queryForObject(
                "SELECT d.amount FROM debt d JOIN customer c ON d.customer_id = c.id WHERE c.guid = ?", BigDecimal.class, guid)));

        // The deposit of 40 first settles the debt of 30, leaving 10 on the personal account and
        // no debt row for the customer.
        deposit(guid, "40");
        assertEquals(0, new BigDecimal("10").compareTo(balance(guid, "PERSONAL")));
        assertEquals(Integer.valueOf(0), jdbcTemplate.queryForObject(
                "SELECT count(*) FROM debt d JOIN customer c ON d.customer_id = c.id WHERE c.guid = ?", Integer.class, guid));
    }
}
