/*
 * Wraps a delegate ConfigurationService and keeps property values in a HashMap keyed by each
 * property's hashCode. A read reaches the delegate only the first time a key is requested. An
 * update writes to the delegate first and then replaces the stored value.
 */
package com.bridalio.vault.util;

import com.bridalio.appinfrastructure.business.configuration.ConfigurationProperty;
import com.bridalio.appinfrastructure.business.configuration.ConfigurationService;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;

public class ConfigurationServiceWithCache implements ConfigurationService {

    /**
     * Keyed by the int hash code alone, so properties with equal hash codes share one entry.
     */
    private Map<Integer, Object> cache = new HashMap<>();
    private final ConfigurationService configurationService;

    public ConfigurationServiceWithCache(@Qualifier("configuration") ConfigurationService configurationService) {
        this.configurationService = configurationService;
    }

    @Override
    public <T> T getProperty(ConfigurationProperty<T> valueKey) {

        int hashCode = valueKey.hashCode();
        // The check uses containsKey rather than a null test, so a null value from the delegate is
        // also kept and not fetched again.
        if (!cache.containsKey(hashCode)) {
            cache.put(hashCode, configurationService.getProperty(valueKey));
        }

        return getPropertyValue(hashCode);

    }

    @Override
    public <T> void updateProperty(ConfigurationProperty<T> property, T value) {
        // The delegate is updated first; if it throws, the stored value stays unchanged.
        configurationService.updateProperty(property, value);
        cache.put(property.hashCode(), value);
    }

    public void updateProperties(Map<ConfigurationProperty, Object> configurationValues) {
        // Raw map: each entry goes through updateProperty in the map's iteration order.
        configurationValues.forEach(this::updateProperty);
    }

    private <T> T getPropertyValue(int key) {
        return (T) cache.get(key);
    }
}
