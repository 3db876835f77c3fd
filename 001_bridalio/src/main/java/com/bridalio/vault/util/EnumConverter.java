package com.bridalio.vault.util;

public final class EnumConverter {

    private EnumConverter() {
    }

    /**
     * The constant of the target enum with the same name, or null.
     */
    public static <T extends Enum<T>> T convert(final Enum<?> source, final Class<T> targetType) {
        return source != null ? Enum.valueOf(targetType, source.name()) : null;
    }
}
