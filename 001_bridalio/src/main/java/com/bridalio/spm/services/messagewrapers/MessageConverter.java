package com.bridalio.spm.services.messagewrapers;

import com.bridalio.vault.util.EnumConverter;

import java.util.ArrayList;
import java.util.List;

public final class MessageConverter {

    private MessageConverter() {
    }

    /**
     * The protocol's enum constants as the constants of the target enum with the same names.
     */
    public static <T extends Enum<T>> List<T> convert(final List<? extends Enum<?>> source, final Class<T> targetType) {
        List<T> result = new ArrayList<>();
        for (Enum<?> constant : source) {
            result.add(EnumConverter.convert(constant, targetType));
        }
        return result;
    }
}
