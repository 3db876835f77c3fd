/*
 * Reads and writes typed configuration values keyed by ConfigurationProperty.
 */
package com.bridalio.appinfrastructure.business.configuration;

public interface ConfigurationService {

    <T> T getProperty(ConfigurationProperty<T> property);

    <T> void updateProperty(ConfigurationProperty<T> property, T value);
}
