/*
 * Serializes one preselected value, or a collection mapped to them, into JSON through the getters,
 * e.g. {"id":5,"name":"Blue"} or an array of such objects.
 */
package com.bridalio.appinfrastructure.web.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Writes preselected values of suggestion fields as JSON for the views.
 */
public class PreselectedValueUtility {

    private final ObjectMapper objectMapper = new ObjectMapper();

    public String preselectedValueToJSON(final PreselectedValueModel value) {
        return toJSON(value);
    }

    public <T> String preselectedValuesToJSON(final Collection<T> values, final Function<T, PreselectedValueModel> mapper) {
        return toJSON(values.stream().map(mapper).collect(Collectors.toList()));
    }

    private String toJSON(final Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
