/*
 * Reads a named value from CONFIGURATION, falls back to the defaults loaded from a UTF-8
 * properties file, and converts the text to the property's type. Writes convert the value back to
 * text, then update the row or insert one. getProperty needs both setters called first, and
 * updateProperty needs the template.
 */
package com.bridalio.appinfrastructure.business.configuration;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Configuration values in the table CONFIGURATION (NAME, VALUE); a property without a row has the value of the
 * defaults file.
 */
public class DatabaseConfigurationService implements ConfigurationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseConfigurationService.class);

    private JdbcTemplate jdbcTemplate;
    private Properties defaults;

    @Override
    public <T> T getProperty(final ConfigurationProperty<T> property) {
        List<String> values = jdbcTemplate.queryForList("SELECT VALUE FROM CONFIGURATION WHERE NAME = ?",
                String.class, property.getName());
        // The default is used only when no row exists, so a row whose VALUE is null yields null,
        // not the default. With several rows for the name, the first returned is used.
        String text = values.isEmpty() ? defaults.getProperty(property.getName()) : values.get(0);
        return toValue(text, property.getType());
    }

    @Override
    public <T> void updateProperty(final ConfigurationProperty<T> property, final T value) {
        String text = toText(value);
        // An update that touches zero rows means the name has no row yet, so a row is inserted
        // instead.
        if (jdbcTemplate.update("UPDATE CONFIGURATION SET VALUE = ? WHERE NAME = ?", text, property.getName()) == 0) {
            jdbcTemplate.update("INSERT INTO CONFIGURATION (NAME, VALUE) VALUES (?, ?)", property.getName(), text);
        }
        LOGGER.info("Configuration property '{}' updated", property.getName());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> T toValue(final String text, final Class<T> type) {
        // Blank text is null for every type except String, where it is returned as stored: "  "
        // stays "  " for a string property but is null for an Integer one.
        if (text == null || type != String.class && StringUtils.isBlank(text)) {
            return null;
        }
        if (type == String.class) {
            return (T) text;
        }
        // The text is trimmed so that " 42 " parses as 42. Unparsable numbers throw
        // NumberFormatException, and an unknown enum name throws IllegalArgumentException.
        // Boolean.valueOf gives false for anything other than "true" in any case.
        String value = text.trim();
        if (type == Integer.class) {
            return (T) Integer.valueOf(value);
        }
        if (type == Long.class) {
            return (T) Long.valueOf(value);
        }
        if (type == Boolean.class) {
            return (T) Boolean.valueOf(value);
        }
        if (type == BigDecimal.class) {
            return (T) new BigDecimal(value);
        }
        if (type.isEnum()) {
            return (T) Enum.valueOf((Class) type, value);
        }
        throw new IllegalArgumentException("Unsupported configuration type " + type.getName());
    }

    private static String toText(final Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            // toPlainString stores 1E+3 as "1000", so the stored text has no exponent.
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Enum) {
            // The constant's name is stored so that Enum.valueOf in toValue reads it back.
            return ((Enum<?>) value).name();
        }
        return value.toString();
    }

    @Required
    public void setJdbcTemplate(final JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Required
    public void setDefaults(final Resource defaults) {
        try {
            // An unreadable defaults file fails configuration with IllegalStateException.
            this.defaults = PropertiesLoaderUtils.loadProperties(new EncodedResource(defaults, "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read configuration defaults " + defaults, e);
        }
    }
}
