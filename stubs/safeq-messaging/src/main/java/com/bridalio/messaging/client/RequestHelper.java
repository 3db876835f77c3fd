package com.bridalio.messaging.client;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for SafeQ's messaging library: a request to an address with named parameters. Immutable: a prepared
 * request is shared, each withParam gives a new one.
 */
public final class RequestHelper<T> {

    private final String address;
    private final Type responseType;
    private final Map<String, Object> params;

    RequestHelper(String address, Type responseType, Map<String, Object> params) {
        this.address = address;
        this.responseType = responseType;
        this.params = Collections.unmodifiableMap(params);
    }

    public RequestHelper<T> withParam(String name, Object value) {
        Map<String, Object> copy = new LinkedHashMap<>(params);
        copy.put(name, value);
        return new RequestHelper<>(address, responseType, copy);
    }

    /**
     * Several parameters: name, value, name, value...
     */
    public RequestHelper<T> withParams(Object... namesAndValues) {
        RequestHelper<T> request = this;
        for (int i = 0; i < namesAndValues.length; i += 2) {
            request = request.withParam((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return request;
    }

    public String getAddress() {
        return address;
    }

    Type getResponseType() {
        return responseType;
    }

    Map<String, Object> getParams() {
        return params;
    }
}
