/*
 * Base class for the integration tests. SpringJUnit4ClassRunner loads a two-level hierarchy: a
 * root context from applicationContext.xml and securityContext.xml, and a child from
 * vault-servlet.xml, with src/main/webapp as the web root. It injects the WebApplicationContext
 * and a JdbcTemplate. Before the class runs, createDatabase connects to the server's postgres
 * database and creates the target database if pg_database has no row for it. Each test then gets a
 * fresh MockMvc with Spring Security's filter chain applied, so form login, CSRF and role checks
 * run as in the deployed app.
 */
package com.bridalio.vault.web;

import static org.springframework.security.test.web.servlet.setup.SecurityMockMvcConfigurers.springSecurity;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Starts the web application's contexts as web.xml does, against the PostgreSQL database named by db.name
 * (bridalio_test in the tests; created here when missing).
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration("src/main/webapp")
@ContextHierarchy({
        // The name "root" lets a subclass override this level by name, as SafeQModeTest does with
        // its own @ContextConfiguration(name = "root").
        @ContextConfiguration(name = "root", locations = {"classpath:applicationContext.xml", "classpath:securityContext.xml"}),
        @ContextConfiguration("file:src/main/webapp/WEB-INF/vault-servlet.xml")
})
public abstract class WebApplicationTestSupport {

    @Autowired
    private WebApplicationContext context;

    @Autowired
    protected JdbcTemplate jdbcTemplate;

    protected MockMvc mvc;

    @BeforeClass
    public static void createDatabase() throws Exception {
        String name = System.getProperty("db.name", "bridalio_test");
        String url = "jdbc:postgresql://" + System.getProperty("db.host", "127.0.0.1") + ":" + System.getProperty("db.port", "5432") + "/postgres";
        try (Connection connection = DriverManager.getConnection(url, System.getProperty("db.user", "bridalio"), System.getProperty("db.password", "bridalio"));
             Statement statement = connection.createStatement();
             ResultSet exists = statement.executeQuery("SELECT 1 FROM pg_database WHERE datname = '" + name + "'")) {
            // CREATE DATABASE runs only when the query returned no row, so later test classes
            // reuse the existing database.
            if (!exists.next()) {
                statement.execute("CREATE DATABASE " + name);
            }
        }
    }

    @Before
    public void setUpMvc() {
        // MockMvc is rebuilt before every test from the shared context, with springSecurity()
        // adding the security filters.
        mvc = MockMvcBuilders.webAppContextSetup(context).apply(springSecurity()).build();
    }
}
