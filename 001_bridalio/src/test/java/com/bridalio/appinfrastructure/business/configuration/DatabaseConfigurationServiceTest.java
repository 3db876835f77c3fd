/*
 * Checks that the configuration service returns typed values, an Integer, an enum and a
 * BigDecimal, and that updating a property changes both what it returns and the text stored in the
 * configuration table.
 */
package com.bridalio.appinfrastructure.business.configuration;

import static org.junit.Assert.assertEquals;

import com.bridalio.vault.domain.cashdesk.RoundingType;
import com.bridalio.vault.util.configuration.ConfigurationProperties;
import com.bridalio.vault.web.WebApplicationTestSupport;

import java.math.BigDecimal;

import org.junit.After;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/** Configuration values: typed defaults from configuration-defaults.properties, overridden by table CONFIGURATION. */
public class DatabaseConfigurationServiceTest extends WebApplicationTestSupport {

    @Autowired
    @Qualifier("configuration")
    private ConfigurationService configuration;

    /**
     * Deletes the VAT row after each test, so the next run again reads the default of 0.
     */
    @After
    public void removeRow() {
        jdbcTemplate.update("DELETE FROM configuration WHERE name = ?", ConfigurationProperties.VAT.getName());
    }

    @Test
    public void readsTypedDefaultsAndStoredValues() {
        assertEquals(Integer.valueOf(2), configuration.getProperty(ConfigurationProperties.FRACTION_DIGITS));
        assertEquals(RoundingType.HALF_UP, configuration.getProperty(ConfigurationProperties.ROUNDING_TYPE));
        assertEquals(new BigDecimal("0"), configuration.getProperty(ConfigurationProperties.VAT));

        // Two updates in a row: the second must replace the row written by the first instead of
        // adding one, and the later value wins.
        configuration.updateProperty(ConfigurationProperties.VAT, new BigDecimal("21.5"));
        configuration.updateProperty(ConfigurationProperties.VAT, new BigDecimal("20"));
        assertEquals(new BigDecimal("20"), configuration.getProperty(ConfigurationProperties.VAT));
        // The table keeps the value as text, here "20" from BigDecimal 20.
        assertEquals("20", jdbcTemplate.queryForObject("SELECT value FROM configuration WHERE name = ?", String.class,
                ConfigurationProperties.VAT.getName()));
    }
}
