package com.bridalio.messaging.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Stand-in for SafeQ's messaging library: a generic response type, captured by an anonymous subclass
 * ({@code new TypeToken<List<UserInfo>>() {}}).
 */
public abstract class TypeToken<T> {

    private final Type type;

    protected TypeToken() {
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
