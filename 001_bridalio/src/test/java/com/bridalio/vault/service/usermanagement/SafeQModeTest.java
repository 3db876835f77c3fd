/*
 * Runs the application with the "safeq" profile against a SafeQServer started once for the class
 * on a free port, and writes that port to the safeq.port system property. The server is fed two
 * temp files: a JSON user list (an admin in group 1, and an operator in group 2 with a card) and a
 * properties file used by the configuration pull. The tests cover sign-in roles, customer lookup
 * by card and by lookup key, the stored result of the pull, and behaviour while the server is
 * stopped. Each test that stops the server restarts it on the same port in finally, and
 * @DirtiesContext closes this class's context afterwards.
 */
package com.bridalio.vault.service.usermanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.authenticated;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.unauthenticated;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;
import com.bridalio.stubs.safeq.SafeQServer;
import com.bridalio.vault.exception.IllegalInputException;
import com.bridalio.vault.service.CustomerService;
import com.bridalio.vault.service.paymentsystem.PullSafeQConfigurationService;
import com.bridalio.vault.util.configuration.ConfigurationProperties;
import com.bridalio.vault.web.WebApplicationTestSupport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;

/** SafeQ mode against the SafeQ stand-in: sign-in, card lookup, configuration pull, SafeQ down. */
@ContextHierarchy(@ContextConfiguration(name = "root"))
@ActiveProfiles("safeq")
@DirtiesContext
public class SafeQModeTest extends WebApplicationTestSupport {

    /**
     * The random ID gives logins admin<ID> and operator<ID+1> and card card<ID+1>, and the range
     * keeps them from matching rows of earlier runs.
     */
    private static final long ID = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L);
    private static Path users;
    private static Path configuration;
    private static SafeQServer safeq;

    @Autowired
    private CustomerService customerService;

    @Autowired
    private PullSafeQConfigurationService pullService;

    @Autowired
    private ConfigurationService configurationService;

    @Autowired
    @Qualifier("configuration")
    private ConfigurationService storedConfiguration;

    @BeforeClass
    public static void startSafeQ() throws IOException {
        // Plain %d takes the arguments in order while %1$d and %2$d reuse them. The admin
        // therefore gets id ID and login admin<ID>, and the operator gets id ID+1, login
        // operator<ID+1> and card card<ID+1>.
        users = Files.write(Files.createTempFile("users", ".json"), String.format(
                "[{\"id\": %d, \"login\": \"admin%1$d\", \"password\": \"secret\", \"groups\": [1]},"
                        + " {\"id\": %d, \"login\": \"operator%2$d\", \"name\": \"Operator\", \"password\": \"secret\", \"card\": \"card%2$d\", \"groups\": [2]}]",
                ID, ID + 1).getBytes(StandardCharsets.UTF_8));
        // These properties are what the pull test checks: the currency, the mail server, the port,
        // SSL_TLS (expected back as protocol "smtps") and the mail password. There is no mail user
        // key.
        configuration = Files.write(Files.createTempFile("safeq", ".properties"), Arrays.asList("YPS.int_currency_name=CZK",
                "YPS.onDemandPaymentAccountCreation=true", "YPS.mailserver=smtp.example.test", "YPS.mailSmtpPort=2525",
                "YPS.mailpass=secret", "YPS.mailSmtpEncryption=SSL_TLS"));
        // Port 0 picks a free port. safeq.port is set only afterwards, ahead of the first test's
        // context load.
        safeq = SafeQServer.start(0, users, configuration);
        System.setProperty("safeq.port", String.valueOf(safeq.getPort()));
    }

    @AfterClass
    public static void stopSafeQ() {
        safeq.stop();
        // Clearing the property keeps later test classes from seeing this class's port.
        System.clearProperty("safeq.port");
    }

    @Test
    public void signInGivesTheRoleOfTheUsersGroupAndRefusesAWrongPassword() throws Exception {
        // The two users differ only in group, and sign-in maps group 1 to ADMIN and group 2 to
        // CASHDESK_OPERATOR. A wrong password redirects to /login?error.
        mvc.perform(formLogin().user("admin" + ID).password("secret")).andExpect(authenticated().withRoles("ADMIN"));
        mvc.perform(formLogin().user("operator" + (ID + 1)).password("secret")).andExpect(authenticated().withRoles("CASHDESK_OPERATOR"));
        mvc.perform(formLogin().user("admin" + ID).password("wrong")).andExpect(redirectedUrl("/login?error")).andExpect(unauthenticated());
    }

    @Test
    public void aCustomerIsFoundByTheCardNumberOfItsUserAndKeptWhileSafeQIsDown() throws IOException {
        // the customer is created on demand (the pulled onDemandPaymentAccountCreation)
        customerService.findByLookupKey("operator" + (ID + 1));
        // The customer's guid is the user's numeric id, ID+1, rendered as a String.
        assertEquals(String.valueOf(ID + 1), customerService.findByCardNumber("card" + (ID + 1)).getGuid());
        assertThrows(IllegalInputException.class, () -> customerService.findByCardNumber("unknown" + ID));

        // without on-demand creation nothing recreates a customer that the lookup removes
        configurationService.updateProperty(ConfigurationProperties.ON_DEMAND_PAYMENT_ACCOUNT_CREATION, false);
        // The port is kept so the server can be restarted where the context already points.
        int port = safeq.getPort();
        safeq.stop();
        try {
            // With the server stopped, looking up the user must fail with
            // UserManagementCommunicationException instead of returning a local result.
            assertThrows(UserManagementCommunicationException.class, () -> customerService.findByLookupKey("operator" + (ID + 1)));
        } finally {
            // Restoring the flag and restarting the server in finally keeps the other tests in
            // this context working even when the assertion fails.
            configurationService.updateProperty(ConfigurationProperties.ON_DEMAND_PAYMENT_ACCOUNT_CREATION, true);
            safeq = SafeQServer.start(port, users, configuration);
        }
        // queryForObject throws when no row matches, so this also checks that the failed lookup
        // left the customer row in place, with deleted at -1.
        assertEquals(-1L, (long) jdbcTemplate.queryForObject("SELECT deleted FROM customer WHERE guid = ?", Long.class, String.valueOf(ID + 1)));
    }

    @Test
    public void theConfigurationPullStoresTheCurrencyAndTheSmtpSettings() {
        try {
            // storedConfiguration is the bean qualified "configuration", separate from the
            // injected configurationService, and is read here for what the pull stored.
            assertEquals("CZK", storedConfiguration.getProperty(ConfigurationProperties.CURRENCY));
            assertEquals("smtp.example.test", storedConfiguration.getProperty(ConfigurationProperties.MAIL_SERVER_ADDRESS));
            assertEquals("2525", storedConfiguration.getProperty(ConfigurationProperties.MAIL_SERVER_PORT));
            assertEquals("smtps", storedConfiguration.getProperty(ConfigurationProperties.MAIL_TRANSPORT_PROTOCOL));
            // without a mail user the stored user name is unset, and a later pull still updates what follows it
            configurationService.updateProperty(ConfigurationProperties.MAIL_SERVER_PASSWORD, "changed");
            pullService.pullConfiguration();
            // The pull overwrites the locally changed password with the file's value.
            assertEquals("secret", storedConfiguration.getProperty(ConfigurationProperties.MAIL_SERVER_PASSWORD));
        } finally {
            // the other tests' contexts keep the defaults
            jdbcTemplate.update("DELETE FROM configuration WHERE name IN ('general.currency', 'general.onDemandPaymentAccountCreation') OR name LIKE 'mail.%'");
        }
    }

    @Test
    public void signInIsRefusedWhileSafeQIsDown() throws Exception {
        int port = safeq.getPort();
        safeq.stop();
        try {
            mvc.perform(formLogin().user("admin" + ID).password("secret")).andExpect(redirectedUrl("/login?error")).andExpect(unauthenticated());
        } finally {
            safeq = SafeQServer.start(port, users, configuration);
        }
    }
}
