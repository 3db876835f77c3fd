/*
 * Registers two enabled payment gateways, each pointing at its own local HTTP server that answers
 * /ping, then stops one server and runs one watchdog pass. Log events from IncidentService's
 * logger are captured by a ListAppender that is attached only around that pass. The test then
 * expects exactly one message naming the stopped gateway and none naming the answering one.
 */
package com.bridalio.vault.paymentgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bridalio.vault.incident.IncidentService;
import com.bridalio.vault.web.WebApplicationTestSupport;
import com.sun.net.httpserver.HttpServer;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/** The watchdog: an incident (IncidentService's log) for each enabled gateway whose plug-in is down. */
public class PaymentGatewayWatchdogTest extends WebApplicationTestSupport {

    /**
     * Eight characters of a random UUID are put before each gateway name, so the message checks
     * match only gateways created by this run in the shared database.
     */
    private final String prefix = UUID.randomUUID().toString().substring(0, 8);

    @Autowired
    private PaymentGatewayWatchdog watchdog;

    @Autowired
    private PaymentGatewayPluginManagementService service;

    private static HttpServer plugin() throws IOException {
        // Port 0 lets the OS choose a free port, and create() reads the chosen port back from
        // getAddress(). Responding with 200 and length -1 sends headers and no body.
        HttpServer plugin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plugin.createContext("/ping", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        plugin.start();
        return plugin;
    }

    private PaymentGateway create(String name, HttpServer plugin) {
        // The plug-in list holds a single loopback URL on the server's port, and the gateway is
        // created ENABLED, the state the test's name relies on.
        return service.createPaymentGateway(prefix + name, Collections.singletonList("http://127.0.0.1:" + plugin.getAddress().getPort()),
                "http://localhost/icon.png", PaymentGatewayState.ENABLED, "Terms", false, null);
    }

    @Test
    public void raisesAnIncidentForEachEnabledGatewayThatIsDown() throws Exception {
        HttpServer up = plugin();
        HttpServer down = plugin();
        PaymentGateway answering = create("up", up);
        PaymentGateway failing = create("down", down);
        // The server is stopped only after its gateway exists, so the gateway keeps a URL on which
        // nothing listens any more.
        down.stop(0);

        // The cast to logback's Logger is needed because the SLF4J interface has no addAppender or
        // detachAppender.
        Logger incidents = (Logger) LoggerFactory.getLogger(IncidentService.class);
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        incidents.addAppender(log);
        // The finally block detaches the appender, stops the remaining server and deletes both
        // gateways even if the check throws, so nothing leaks into later tests.
        try {
            watchdog.checkAllGateways();
        } finally {
            incidents.detachAppender(log);
            up.stop(0);
            service.removePaymentGateways(Arrays.asList(answering.getId(), failing.getId()));
        }
        List<String> messages = log.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
        // A count of exactly 1 also fails if the same gateway is reported twice in one pass.
        assertEquals(1, messages.stream().filter(message -> message.contains("Failed to ping payment gateway '" + prefix + "down'")).count());
        assertFalse(messages.stream().anyMatch(message -> message.contains(prefix + "up")));
    }
}
