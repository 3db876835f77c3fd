/*
 * Before each test, two users are written straight into users and users_roles, with passwords
 * hashed by the context's ShaPasswordEncoder, salted with the username. The tests then sign in
 * through the form login and request an admin screen, both anonymously and as a mock operator. ON
 * CONFLICT DO NOTHING lets setup run before every test and across runs, and rows that already
 * exist are kept unchanged.
 */
package com.bridalio.vault.web;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestBuilders.formLogin;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.authenticated;
import static org.springframework.security.test.web.servlet.response.SecurityMockMvcResultMatchers.unauthenticated;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.user;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;

/** Sign-in through the form login and InternalUserManagement (tables users / users_roles). */
public class SignInTest extends WebApplicationTestSupport {

    @Autowired
    private ShaPasswordEncoder loginPasswordEncoder;

    @Before
    public void addUsers() {
        addUser("test-admin", "ROLE_ADMIN");
        addUser("test-operator", "ROLE_CASHDESK_OPERATOR");
    }

    private void addUser(String username, String role) {
        // encodePassword takes the username as salt. The successful sign-in below only works if
        // the login check hashes "secret" the same way for that username.
        jdbcTemplate.update("INSERT INTO users (name, username, password) VALUES (?, ?, ?) ON CONFLICT DO NOTHING",
                "Test " + role, username, loginPasswordEncoder.encodePassword("secret", username));
        jdbcTemplate.update("INSERT INTO users_roles (username, role) VALUES (?, ?) ON CONFLICT DO NOTHING", username, role);
    }

    @Test
    public void administratorSignsInWithRightPasswordOnly() throws Exception {
        // A wrong password must redirect to /login?error and leave the request unauthenticated,
        // before the right one is tried.
        mvc.perform(formLogin().user("test-admin").password("wrong"))
                .andExpect(redirectedUrl("/login?error"))
                .andExpect(unauthenticated());
        // The granted role comes from the users_roles row, ROLE_ADMIN, which is checked without
        // its ROLE_ prefix.
        mvc.perform(formLogin().user("test-admin").password("secret"))
                .andExpect(authenticated().withUsername("test-admin").withRoles("ADMIN"));
    }

    @Test
    public void adminScreensNeedAnAdministrator() throws Exception {
        // An anonymous request is sent to the login page, while an authenticated operator without
        // ADMIN gets 403 instead of a redirect.
        mvc.perform(get("/manage/spms")).andExpect(redirectedUrlPattern("**/login"));
        mvc.perform(get("/manage/spms").with(user("test-operator").roles("CASHDESK_OPERATOR"))).andExpect(status().isForbidden());
    }
}
