/*
 * A typed key for a configuration value. Each factory method pairs a name with one of the value
 * types the configuration service converts. The type parameter carries that type through
 * getProperty and updateProperty, so callers need no cast. Equality and hash use the name only.
 */
package com.bridalio.appinfrastructure.business.configuration;

import java.math.BigDecimal;

/**
 * A named configuration value of type T; two properties are equal when their names are.
 */
public final class ConfigurationProperty<T> {

    private final String name;
    private final Class<T> type;

    /**
     * Private so that a property can be made only for String, Integer, Long, Boolean, BigDecimal
     * or an enum type, through the factories below.
     */
    private ConfigurationProperty(final String name, final Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public static ConfigurationProperty<String> stringProperty(final String name) {
        return new ConfigurationProperty<>(name, String.class);
    }

    public static ConfigurationProperty<Integer> integerProperty(final String name) {
        return new ConfigurationProperty<>(name, Integer.class);
    }

    public static ConfigurationProperty<Long> longProperty(final String name) {
        return new ConfigurationProperty<>(name, Long.class);
    }

    public static ConfigurationProperty<Boolean> booleanProperty(final String name) {
        return new ConfigurationProperty<>(name, Boolean.class);
    }

    public static ConfigurationProperty<BigDecimal> bigDecimalProperty(final String name) {
        return new ConfigurationProperty<>(name, BigDecimal.class);
    }

    public static <E extends Enum<E>> ConfigurationProperty<E> enumProperty(final String name, final Class<E> type) {
        return new ConfigurationProperty<>(name, type);
    }

    public String getName() {
        return name;
    }

    public Class<T> getType() {
        return type;
    }

    @Override
    public boolean equals(final Object o) {
        // The type is ignored, so stringProperty("x") equals integerProperty("x"), and in a set or
        // map the two share one entry.
        return this == o || o instanceof ConfigurationProperty && name.equals(((ConfigurationProperty<?>) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
