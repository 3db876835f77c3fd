/*
 * Drives the payment-gateway admin screens through MockMvc as an admin user. Each test runs
 * against a small loopback HTTP server that answers 200 for any path ending in /ping and 404 for
 * every other path. The server starts before each test and stops after it. Plug-in URLs are built
 * from the server's port and a random prefix, and the tests check results in the page text, flash
 * attributes and rows read back with JDBC. One test takes a gateway through create, list, detail,
 * deposit search, edit, a state change and removal. The other checks that an unreachable plug-in
 * or a URL another gateway already uses is refused and leaves no row.
 */
package com.bridalio.vault.web.admin.manage.paymentgateway;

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
import com.bridalio.vault.web.WebApplicationTestSupport;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** The payment-gateway screens through the application's own contexts, against a plug-in answering /ping. */
public class PaymentGatewayManagementControllerTest extends WebApplicationTestSupport {

    /**
     * Eight characters of a random UUID. JUnit 4 makes a new instance for each test method, so
     * each test gets its own prefix, and lookups by name or URL find only the rows that test made.
     */
    private final String prefix = UUID.randomUUID().toString().substring(0, 8);
    private HttpServer plugin;

    @Before
    public void startPlugin() throws Exception {
        // Port 0 lets the operating system choose a free port, which the tests read back through
        // getAddress().getPort(). A backlog of 0 takes the system default.
        plugin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plugin.createContext("/", exchange -> {
            // A response length of -1 means no body is sent, so closing the exchange completes the
            // reply.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/ping") ? 200 : 404, -1);
            exchange.close();
        });
        plugin.start();
    }

    @After
    public void stopPlugin() {
        // A zero delay stops the server at once and releases its port before the next test starts
        // another server.
        plugin.stop(0);
    }

    private MockHttpServletRequestBuilder asAdmin(MockHttpServletRequestBuilder request) {
        // Failed requests redirect back to this Referer, which is why the refusal test expects
        // exactly this URL.
        return request.with(user("admin").roles("ADMIN")).with(csrf()).header("Referer", "http://localhost/manage/payment-gateways/new");
    }

    private ResultActions create(String name, String url) throws Exception {
        // Sends two urls values, the real URL and an empty string, as a form with a blank extra
        // URL row would. The edit request later sends only one.
        return mvc.perform(asAdmin(post("/manage/payment-gateways/new").param("name", name).param("urls", url, "")
                .param("iconUrl", "http://localhost/icon.png").param("state", "ENABLED").param("termsAndConditions", "Terms")));
    }

    private String gateway(String column, String name) {
        // The column name is pasted into the SQL, so callers pass only fixed column names; the
        // gateway name is a bound parameter. Spring's queryForObject throws unless exactly one row
        // matches.
        return jdbcTemplate.queryForObject("SELECT " + column + " FROM payment_gateway WHERE name = ?", String.class, name);
    }

    @Test
    public void createsEditsDisablesAndRemovesAGateway() throws Exception {
        String url = "http://127.0.0.1:" + plugin.getAddress().getPort() + "/" + prefix;
        create(prefix + "A", url + "/a")
                .andExpect(flash().attribute("successMessages", hasItem("Connection with plug-in for payment gateway has been created.")));
        // The id is read as a String because it goes into URL paths. It is converted with
        // Long.valueOf where SQL needs a number.
        String id = gateway("id", prefix + "A");
        // Inserts two PENDING open deposits for the gateway, with deposit ids prefix+"d1" and
        // prefix+"d2" and transaction ids t1 and t2. They feed the deposit count on the detail
        // page and the deposit-id filter below.
        for (String deposit : new String[] {"1", "2"}) {
            jdbcTemplate.update("INSERT INTO open_deposit (id, deposit_id, transaction_id, state, created_date, payment_gateway_id)"
                    + " VALUES (nextval('open_deposit_sequence'), ?, ?, 'PENDING', now(), ?)", prefix + "d" + deposit, "t" + deposit, Long.valueOf(id));
        }
        // A page size of 1000 keeps the new gateway on the first page even when the table holds
        // many other gateways.
        mvc.perform(asAdmin(get("/manage/payment-gateways").param("pageSize", "1000")))
                .andExpect(content().string(containsString(url + "/a")));
        // the gateway's detail with its last deposits names each plug-in URL once
        String detail = mvc.perform(asAdmin(get("/manage/payment-gateways/" + id))).andReturn().getResponse().getContentAsString();
        assertEquals(1, StringUtils.countMatches(detail, url + "/a"));
        // prefix+"d" matches d1 and d2 once each, so a count of 2 means both inserted deposits are
        // listed.
        assertEquals(2, StringUtils.countMatches(detail, prefix + "d"));
        // Filtering by depositId prefix+"d2" must show that deposit and hide d1.
        mvc.perform(asAdmin(get("/manage/payment-gateways/" + id + "/deposits").param("depositId", prefix + "d2")))
                .andExpect(content().string(containsString(prefix + "d2")))
                .andExpect(content().string(not(containsString(prefix + "d1"))));

        // The edit posts the full form with a new name (prefix+"B"), a single URL ending in /b and
        // the state DISABLED. From here on, lookups by name must use prefix+"B".
        mvc.perform(asAdmin(post("/manage/payment-gateways/" + id).param("name", prefix + "B").param("urls", url + "/b")
                .param("iconUrl", "http://localhost/icon.png").param("state", "DISABLED").param("termsAndConditions", "Terms")))
                .andExpect(redirectedUrl("/manage/payment-gateways/" + id));
        assertEquals("DISABLED", gateway("state", prefix + "B"));
        // string_agg joins every instance URL of the gateway with spaces. Equality with url+"/b"
        // alone shows that the /a instance was replaced, not kept beside the new one.
        assertEquals(url + "/b", jdbcTemplate.queryForObject("SELECT string_agg(url, ' ') FROM payment_gateway_instance"
                + " WHERE payment_gateway_id = ?", String.class, Long.valueOf(id)));

        // A post carrying only newState changes the state and leaves the name as prefix+"B", so
        // the next lookup by that name still finds the row.
        mvc.perform(asAdmin(post("/manage/payment-gateways/" + id).param("newState", "ENABLED")));
        assertEquals("ENABLED", gateway("state", prefix + "B"));
        // The bulk endpoint takes the selected ids as items. After REMOVED the row still exists
        // with that state, so removal here is a state change rather than a delete.
        mvc.perform(asAdmin(post("/manage/payment-gateways").param("items", id).param("newState", "REMOVED")))
                .andExpect(redirectedUrl("/manage/payment-gateways?page=1"));
        assertEquals("REMOVED", gateway("state", prefix + "B"));
    }

    @Test
    public void refusesAGatewayWhosePluginDoesNotAnswerOrWhoseUrlAnotherGatewayUses() throws Exception {
        // Binds port 0 to get a free port number, then try-with-resources closes the socket, so
        // nothing is listening there when the create request tries to reach it.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The refusal redirects to the Referer. The message is a flash attribute keyed by the
        // BusinessException class name.
        create(prefix + "C", "http://127.0.0.1:" + port)
                .andExpect(redirectedUrl("http://localhost/manage/payment-gateways/new"))
                .andExpect(flash().attribute(BusinessException.class.getName(), "Plug-in for payment gateway could not be reached."));
        // A count of 0 for prefix+"C" shows the failed create stored nothing.
        assertEquals(Integer.valueOf(0), jdbcTemplate.queryForObject("SELECT count(*) FROM payment_gateway WHERE name = ?",
                Integer.class, prefix + "C"));

        String url = "http://127.0.0.1:" + plugin.getAddress().getPort() + "/" + prefix;
        // The first gateway with this URL is created, so the second create below collides with it.
        create(prefix + "D", url);
        create(prefix + "E", url)
                .andExpect(redirectedUrl("http://localhost/manage/payment-gateways/new"))
                .andExpect(flash().attribute(BusinessException.class.getName(), "Payment gateway connection already exists."));
        // The refused duplicate leaves no prefix+"E" row.
        assertEquals(Integer.valueOf(0), jdbcTemplate.queryForObject("SELECT count(*) FROM payment_gateway WHERE name = ?",
                Integer.class, prefix + "E"));
    }
}
